// Stand-in Stash: the list of the stand-in Stash's service implementations the host registers on Stash.
package host.stash;

import java.util.List;

public final class StashServices {
    private StashServices() {
    }

    public static List<Class<?>> services() {
        return List.of(
                UserServiceImpl.class,
                PermissionServiceImpl.class,
                ProjectServiceImpl.class,
                LicenseServiceImpl.class,
                AvatarServiceImpl.class,
                RequestManagerImpl.class,
                StashAuthenticationContextImpl.class,
                NavBuilderImpl.class,
                StashHooks.class,
                MailServiceImpl.class);
    }
}
