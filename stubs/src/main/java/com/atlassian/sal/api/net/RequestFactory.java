// Stand-in for the SAL API type com.atlassian.sal.api.net.RequestFactory: only the members the plugin calls.
package com.atlassian.sal.api.net;

public interface RequestFactory {
    Request createRequest(Request.MethodType methodType, String url);
}
