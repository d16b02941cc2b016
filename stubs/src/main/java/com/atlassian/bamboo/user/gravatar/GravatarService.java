// Stand-in for the Bamboo API type com.atlassian.bamboo.user.gravatar.GravatarService: only the members the plugin calls.
package com.atlassian.bamboo.user.gravatar;

public interface GravatarService {
    String getGravatarUrl(String email, int size);
}
