// Stand-in for the Stash API type com.atlassian.stash.avatar.AvatarRequest: only the members the plugin calls.
package com.atlassian.stash.avatar;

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
