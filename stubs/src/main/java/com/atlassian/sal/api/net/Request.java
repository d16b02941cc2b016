// Stand-in for the SAL API type com.atlassian.sal.api.net.Request: only the members the plugin calls.
package com.atlassian.sal.api.net;

public interface Request {
    enum MethodType {
        /**
         * Only GET here; SAL's enum also has POST, PUT and DELETE.
         */
        GET
    }

    void setSoTimeout(int soTimeout);

    void setConnectionTimeout(int connectionTimeout);

    String execute() throws ResponseException;
}
