// Stand-in host: the host product's own data (users with numeric ids, groups, admins, projects with
// categories, roles and repositories, which Confluence serves as spaces, licences), read from one
// small JSON file (stubs/src/main/resources/host-data.json unless the setting hostData points at
// another).
package host;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class HostData {
    public String serverId = "";
    public String version = "";
    /** The sender address of the outgoing mail server; null when none is configured. */
    public String mailFrom;
    /** Members of these groups are site administrators. */
    public List<String> adminGroups = new ArrayList<>();
    /** Members of these groups hold a product licence. */
    public List<String> licensedGroups = new ArrayList<>();
    public List<User> users = new ArrayList<>();
    /** Group name to the names of its members. */
    public Map<String, List<String>> groups = new LinkedHashMap<>();
    public List<String> projectRoles = new ArrayList<>();
    public List<String> categories = new ArrayList<>();
    public List<Project> projects = new ArrayList<>();
    public List<License> licenses = new ArrayList<>();

    public static class User {
        /** The numeric id (Bitbucket's user id). */
        public int id;
        public String name;
        public String key;
        public String password;
        public String fullName;
        public String email;
        /** The user's account id on the cloud site a migration moves to. */
        public String cloudId;
        public boolean active = true;
        /** Logins made before this start; each login through the host adds one. */
        public long loginCount;
        /** The date of the user's latest login before this start (Confluence); null when he never logged in. */
        public Date lastLogin;

        public String key() {
            return key == null ? name : key;
        }
    }

    public static class Project {
        public String key;
        public String name;
        public String category;
        /** Role name to the names of the users in it. */
        public Map<String, List<String>> roles = new LinkedHashMap<>();
        public List<Repository> repositories = new ArrayList<>();

        /** The project's repository with this slug, or null. */
        public Repository repository(String slug) {
            return repositories.stream().filter(r -> r.slug.equals(slug)).findFirst().orElse(null);
        }
    }

    public static class Repository {
        public String slug;
        public String name;
    }

    public static class License {
        public String application;
        public String type;
        public String sen;
        public int maxUsers;
        /** The licence's format version. */
        public int version;
    }

    public static HostData load(String file) throws IOException {
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        if (file != null && !file.isEmpty()) {
            return mapper.readValue(Files.readAllBytes(Path.of(file)), HostData.class);
        }
        try (InputStream in = HostData.class.getResourceAsStream("/host-data.json")) {
            return mapper.readValue(in, HostData.class);
        }
    }

    public User user(String name) {
        return name == null ? null : users.stream().filter(u -> u.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public User userByKey(String key) {
        return key == null ? null : users.stream().filter(u -> u.key().equals(key)).findFirst().orElse(null);
    }

    /** The group's name as the data spells it (group names ignore case), or null when there is none. */
    public String groupName(String name) {
        return name == null ? null : groups.keySet().stream().filter(g -> g.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public List<String> groupsOf(String userName) {
        return groups.entrySet().stream().filter(g -> g.getValue().stream().anyMatch(m -> m.equalsIgnoreCase(userName)))
                .map(Map.Entry::getKey).collect(Collectors.toList());
    }

    /** The active members of the group (its name in any case); none when there is no such group. */
    public List<User> activeMembers(String groupName) {
        String group = groupName(groupName);
        return group == null ? List.of() : groups.get(group).stream().map(this::user).filter(u -> u != null && u.active).collect(Collectors.toList());
    }

    public boolean isInGroup(String userName, String group) {
        return userName != null && groups.containsKey(group) && groups.get(group).stream().anyMatch(m -> m.equalsIgnoreCase(userName));
    }

    public boolean isAdmin(String userName) {
        return adminGroups.stream().anyMatch(g -> isInGroup(userName, g));
    }

    /** Active users that are members of a licensed group. */
    public List<User> licensedUsers() {
        return users.stream().filter(u -> u.active && licensedGroups.stream().anyMatch(g -> isInGroup(u.name, g)))
                .collect(Collectors.toList());
    }

    public Project project(String key) {
        return key == null ? null : projects.stream().filter(p -> p.key.equals(key)).findFirst().orElse(null);
    }

    public boolean isInRole(String userName, String role, Project project) {
        List<String> members = project == null ? null : project.roles.get(role);
        return userName != null && members != null && members.stream().anyMatch(m -> m.equalsIgnoreCase(userName));
    }

    /** Site admins and the users in any role of the project may browse it. */
    public boolean canBrowse(String userName, Project project) {
        // Browsing and administering rest on role membership alone here, while in Jira the
        // project's permission scheme decides who may browse or administer a project.
        return isAdmin(userName) || project.roles.keySet().stream().anyMatch(r -> isInRole(userName, r, project));
    }

    /** Site admins and the project's Administrators may administer it. */
    public boolean canAdminister(String userName, Project project) {
        return isAdmin(userName) || isInRole(userName, "Administrators", project);
    }
}
