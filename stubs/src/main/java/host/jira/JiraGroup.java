// Stand-in Jira: a group of the host data seen through the crowd Group type.
package host.jira;

import com.atlassian.crowd.embedded.api.Group;

final class JiraGroup implements Group {
    private final String name;

    JiraGroup(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JiraGroup && ((JiraGroup) o).name.equalsIgnoreCase(name);
    }

    @Override
    public int hashCode() {
        return name.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
