// Stand-in Confluence: the space manager, permission manager and label manager over the host data.
// The data's projects are Confluence's spaces: the users in any of a space's roles may view it, its
// Administrators (and the site admins) administer it, and its category is its team label.
package host.confluence;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpacesQuery;
import com.atlassian.user.User;
import host.HostData;

import java.util.List;
import java.util.stream.Collectors;

public class ConfluenceSpaces implements SpaceManager, PermissionManager, LabelManager {
    private final HostData data;

    public ConfluenceSpaces(HostData data) {
        this.data = data;
    }

    @Override
    public Space getSpace(String key) {
        return SpaceImpl.of(data.project(key));
    }

    /** The spaces the query's user may view (all global spaces here). */
    @Override
    public List<Space> getAllSpaces(SpacesQuery query) {
        // Uses only the query's user and ignores its space type, status and key restrictions,
        // which Confluence applies.
        return data.projects.stream().filter(p -> data.canBrowse(ConfluenceUserImpl.name(query.getUser()), p)).map(SpaceImpl::of).collect(Collectors.toList());
    }

    @Override
    public boolean hasPermission(User user, Permission permission, Object target) {
        // Only ADMINISTER on a Space can be true; VIEW and every other permission give false,
        // unlike Confluence.
        return user != null && permission == Permission.ADMINISTER && target instanceof Space
                && data.canAdminister(ConfluenceUserImpl.name(user), data.project(((Space) target).getKey()));
    }

    @Override
    public List<Label> getTeamLabels() {
        return data.categories.stream().<Label>map(name -> () -> name).collect(Collectors.toList());
    }

    @Override
    public List<Label> getLabelsByDetail(String labelName, String namespace, String spaceKey, String owner) {
        HostData.Project space = data.project(spaceKey);
        return getTeamLabels().stream().filter(label -> Namespace.TEAM.toString().equals(namespace) && space != null
                && label.getName().equalsIgnoreCase(labelName) && label.getName().equals(space.category)).collect(Collectors.toList());
    }

    static final class SpaceImpl implements Space {
        private final HostData.Project project;

        private SpaceImpl(HostData.Project project) {
            this.project = project;
        }

        static Space of(HostData.Project project) {
            return project == null ? null : new SpaceImpl(project);
        }

        @Override
        public String getKey() {
            return project.key;
        }

        @Override
        public String getName() {
            return project.name;
        }
    }
}
