// Stand-in Stash: the project service over the host data file's projects.
package host.stash;

import com.atlassian.stash.project.Project;
import com.atlassian.stash.project.ProjectService;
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
        return StashProject.of(data.project(key));
    }
}
