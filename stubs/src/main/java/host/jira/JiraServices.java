// Stand-in Jira: the list of the stand-in Jira's service implementations the host registers on Jira.
package host.jira;

import java.util.List;

public final class JiraServices {
    private JiraServices() {
    }

    public static List<Class<?>> services() {
        return List.of(
                UserManagerImpl.class,
                GroupManagerImpl.class,
                PermissionManagerImpl.class,
                ProjectManagerImpl.class,
                ProjectRoleManagerImpl.class,
                ApplicationRoleManagerImpl.class,
                GroupPickerSearchServiceImpl.class,
                LoginServiceImpl.class,
                DateTimeFormatterImpl.class,
                JiraAuthenticationContextImpl.class,
                AvatarServiceImpl.class,
                JiraLicenseServiceImpl.class,
                ApplicationPropertiesImpl.class,
                XsrfTokenGeneratorImpl.class);
    }
}
