// Stand-in host: the Crowd user directory over the host data file; searches are evaluated
// against its users and group memberships.
package host.crowd;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import host.HostData;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class HostCrowdService implements CrowdService {
    private final HostData data;

    public HostCrowdService(HostData data) {
        this.data = data;
    }

    @Override
    public User getUser(String name) {
        HostData.User user = data.user(name);
        return user == null ? null : new CrowdUser(user);
    }

    @Override
    public <T> Iterable<T> search(Query<T> query) {
        Stream<HostData.User> users = data.users.stream();
        // Every membership query gives the members of any named group, as users; Crowd can also
        // ask for a user's groups, which this never answers.
        if (query instanceof MembershipQuery) {
            List<String> groups = ((MembershipQuery<T>) query).getEntityNamesToMatch();
            users = users.filter(u -> groups.stream().anyMatch(g -> data.isInGroup(u.name, g)));
        } else if (query instanceof EntityQuery) {
            SearchRestriction restriction = ((EntityQuery<T>) query).getSearchRestriction();
            users = users.filter(matches(restriction));
        }
        users = users.sorted((a, b) -> a.name.compareToIgnoreCase(b.name)).skip(query.getStartIndex());
        if (query.getMaxResults() != EntityQuery.ALL_RESULTS) {
            users = users.limit(query.getMaxResults());
        }
        return users.map(u -> query.getReturnType() == String.class ? query.getReturnType().cast(u.name)
                : query.getReturnType().cast(new CrowdUser(u))).collect(Collectors.toList());
    }

    private static Predicate<HostData.User> matches(SearchRestriction restriction) {
        if (restriction == null) {
            return u -> true;
        }
        if (restriction instanceof BooleanRestriction) {
            BooleanRestriction combined = (BooleanRestriction) restriction;
            List<Predicate<HostData.User>> parts = combined.getRestrictions().stream().map(HostCrowdService::matches).collect(Collectors.toList());
            return combined.getBooleanLogic() == BooleanRestriction.BooleanLogic.AND
                    ? u -> parts.stream().allMatch(p -> p.test(u)) : u -> parts.stream().anyMatch(p -> p.test(u));
        }
        PropertyRestriction<?> property = (PropertyRestriction<?>) restriction;
        return u -> {
            Object value = value(u, property.getProperty().getPropertyName());
            // Only CONTAINS is honoured; any other match mode, such as STARTS_WITH, is tested as
            // equality, unlike Crowd.
            if (property.getMatchMode() == MatchMode.CONTAINS) {
                return value != null && value.toString().toLowerCase().contains(String.valueOf(property.getValue()).toLowerCase());
            }
            return value instanceof String ? ((String) value).equalsIgnoreCase(String.valueOf(property.getValue()))
                    : value != null && value.equals(property.getValue());
        };
    }

    private static Object value(HostData.User user, String property) {
        switch (property) {
            case "name":
                return user.name;
            case "email":
                return user.email;
            case "displayName":
                return user.fullName;
            case "active":
                return user.active;
            // Only these four properties are known; Crowd also searches properties such as
            // firstName and lastName, which throw here.
            default:
                throw new IllegalArgumentException("Unknown user property " + property);
        }
    }

    static final class CrowdUser implements User {
        private final HostData.User user;

        CrowdUser(HostData.User user) {
            this.user = user;
        }

        @Override
        public String getName() {
            return user.name;
        }

        @Override
        public String getDisplayName() {
            return user.fullName;
        }

        @Override
        public String getEmailAddress() {
            return user.email;
        }

        @Override
        public boolean isActive() {
            return user.active;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof CrowdUser && ((CrowdUser) other).user.name.equals(user.name);
        }

        @Override
        public int hashCode() {
            return user.name.hashCode();
        }
    }
}
