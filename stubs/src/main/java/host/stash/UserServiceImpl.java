// Stand-in Stash: the user service over the host data file's users and groups.
package host.stash;

import com.atlassian.stash.user.StashUser;
import com.atlassian.stash.user.UserService;
import com.atlassian.stash.util.Page;
import com.atlassian.stash.util.PageRequest;
import host.HostData;

import java.util.List;
import java.util.stream.Collectors;

public class UserServiceImpl implements UserService {
    private final HostData data;

    public UserServiceImpl(HostData data) {
        this.data = data;
    }

    @Override
    public StashUser getUserByName(String name) {
        return StashUserImpl.of(data.user(name));
    }

    @Override
    public Page<StashUser> findUsersByGroup(String groupName, PageRequest pageRequest) {
        List<StashUser> members = data.activeMembers(groupName).stream().map(StashUserImpl::of).collect(Collectors.toList());
        return page(members, pageRequest);
    }

    @Override
    public boolean existsGroup(String groupName) {
        return data.groupName(groupName) != null;
    }

    /** The values of the requested page. */
    static <T> Page<T> page(List<T> values, PageRequest request) {
        List<T> page = values.stream().skip(request.getStart()).limit(request.getLimit()).collect(Collectors.toList());
        // Only the values are kept, although a Stash page also reports its start, its size and
        // whether it is the last page.
        return () -> page;
    }
}
