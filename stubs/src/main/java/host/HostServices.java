// Stand-in host: the host services each product offers the plugin.
package host;

import host.ao.HostActiveObjects;
import host.bamboo.BambooUserManagerImpl;
import host.bamboo.GravatarServiceImpl;
import host.bitbucket.BitbucketServices;
import host.cache.HostCacheManager;
import host.crowd.HostCrowdService;
import host.event.HostEventPublisher;
import host.confluence.ConfluenceServices;
import host.jira.JiraServices;
import host.mail.HostMail;
import host.stash.StashServices;
import host.sal.HostWebSudoManager;
import host.sal.HostXsrfTokenAccessor;
import host.scheduler.HostCompatibilityPluginScheduler;
import host.templates.HostTemplateRenderer;
import host.web.HostWebResources;
import host.web.WebFragments;
import host.plugin.HostPluginAccessor;
import host.sal.HostApplicationProperties;
import host.sal.HostI18nResolver;
import host.sal.HostPluginSettingsFactory;
import host.sal.HostRequestFactory;
import host.sal.HostTransactionTemplate;
import host.sal.HostUserManager;
import host.scheduler.HostSchedulerService;
import host.upm.HostLicensing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class HostServices {
    private HostServices() {
    }

    static List<Class<?>> of(String product) {
        List<Class<?>> services = new ArrayList<>(List.of(HostActiveObjects.class, HostCacheManager.class, HostCrowdService.class,
                HostEventPublisher.class, HostPluginAccessor.class, HostApplicationProperties.class, HostI18nResolver.class,
                HostPluginSettingsFactory.class, HostTransactionTemplate.class, HostUserManager.class, HostSchedulerService.class,
                HostLicensing.class, HostTemplateRenderer.class, HostWebSudoManager.class, WebFragments.class, HostWebResources.class,
                HostCompatibilityPluginScheduler.class, HostRequestFactory.class, HostXsrfTokenAccessor.class));
        switch (product) {
            case "jira":
                services.addAll(JiraServices.services());
                services.add(HostMail.class);
                break;
            case "confluence":
                services.addAll(ConfluenceServices.services());
                services.add(HostMail.class);
                break;
            case "bitbucket":
                services.addAll(BitbucketServices.services());
                services.add(HostMail.class);
                break;
            case "stash":
                services.addAll(StashServices.services());
                services.add(HostMail.class);
                break;
            case "bamboo":
                services.addAll(List.of(BambooUserManagerImpl.class, GravatarServiceImpl.class));
                break;
            case "fisheye":
                break;
            default:
                throw new IllegalArgumentException("No stand-in host for the product " + product);
        }
        return services;
    }

    /** The names a product's container gives some of its services (name to service). */
    static Map<String, Class<?>> names(String product) {
        return product.equals("confluence") ? ConfluenceServices.names() : Map.of();
    }
}
