// Stand-in Bitbucket: the project service over the host data's projects.
package host.bitbucket;

import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectService;
import host.HostData;

import java.util.stream.Collectors;

public class ProjectServiceImpl implements ProjectService {
    private final HostData data;

    public ProjectServiceImpl(HostData data) {
        this.data = data;
    }

    @Override
    public Iterable<String> findAllKeys() {
        return data.projects.stream().map(p -> p.key).collect(Collectors.toList());
    }

    @Override
    public Project getByKey(String key) {
        HostData.Project project = data.project(key);
        return project == null ? null : new BitbucketProject(project);
    }
}
