// Stand-in for the xwork API type com.atlassian.xwork.HttpMethod: only the members the plugin calls.
package com.atlassian.xwork;

public enum HttpMethod {
    GET
}
