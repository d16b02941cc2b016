// Stand-in Bitbucket: the user service over the host data's users and groups.
package host.bitbucket;

import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import host.HostData;

import java.util.List;
import java.util.stream.Collectors;

public class UserServiceImpl implements UserService {
    private final HostData data;

    public UserServiceImpl(HostData data) {
        this.data = data;
    }

    @Override
    public ApplicationUser getUserByName(String name) {
        return BitbucketUser.of(data.user(name));
    }

    @Override
    public Page<ApplicationUser> findUsersByGroup(String groupName, PageRequest pageRequest) {
        List<ApplicationUser> members = data.activeMembers(groupName).stream().map(BitbucketUser::of).collect(Collectors.toList());
        return page(members, pageRequest);
    }

    @Override
    public boolean existsGroup(String groupName) {
        return data.groupName(groupName) != null;
    }

    /** The values of the requested page. */
    static <T> Page<T> page(List<T> values, PageRequest request) {
        // The page holds only its values, whereas a Bitbucket page also tells its start, its size
        // and whether it is the last.
        List<T> page = values.stream().skip(request.getStart()).limit(request.getLimit()).collect(Collectors.toList());
        return () -> page;
    }
}
