// Stand-in for the Confluence API type com.atlassian.confluence.spaces.SpacesQuery: only the members the plugin calls.
package com.atlassian.confluence.spaces;

import com.atlassian.user.User;

public final class SpacesQuery {
    private final User user;
    private final SpaceType spaceType;

    private SpacesQuery(User user, SpaceType spaceType) {
        this.user = user;
        this.spaceType = spaceType;
    }

    public static Builder newQuery() {
        return new Builder();
    }

    public User getUser() {
        return user;
    }

    public SpaceType getSpaceType() {
        return spaceType;
    }

    public static final class Builder {
        private User user;
        private SpaceType spaceType;

        public Builder forUser(User user) {
            this.user = user;
            return this;
        }

        public Builder withSpaceType(SpaceType spaceType) {
            this.spaceType = spaceType;
            return this;
        }

        public SpacesQuery build() {
            return new SpacesQuery(user, spaceType);
        }
    }
}
