// Stand-in for the Bitbucket API type com.atlassian.bitbucket.avatar.AvatarRequest: only the members the plugin calls.
package com.atlassian.bitbucket.avatar;

public class AvatarRequest {
    private final boolean secure;
    private final int size;

    public AvatarRequest(boolean secure, int size) {
        this.secure = secure;
        this.size = size;
    }

    public boolean isSecure() {
        return secure;
    }

    public int getSize() {
        return size;
    }
}
