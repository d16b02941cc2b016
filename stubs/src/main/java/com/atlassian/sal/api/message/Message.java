// Stand-in for the SAL API type com.atlassian.sal.api.message.Message: only the members the plugin calls.
package com.atlassian.sal.api.message;

public interface Message {
}
