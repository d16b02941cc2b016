// Stand-in Bitbucket: the list of the stand-in Bitbucket's service implementations the host
// registers on Bitbucket.
package host.bitbucket;

import java.util.List;

public final class BitbucketServices {
    private BitbucketServices() {
    }

    public static List<Class<?>> services() {
        return List.of(
                UserServiceImpl.class,
                ProjectServiceImpl.class,
                PermissionServiceImpl.class,
                LicenseServiceImpl.class,
                AvatarServiceImpl.class,
                RequestManagerImpl.class,
                AuthenticationContextImpl.class,
                DateFormatterImpl.class,
                NavBuilderImpl.class,
                BitbucketMail.class,
                BitbucketHooks.class,
                BitbucketLogout.class);
    }
}
