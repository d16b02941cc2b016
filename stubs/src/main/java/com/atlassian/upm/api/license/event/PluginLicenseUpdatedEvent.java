// Stand-in for the UPM API event com.atlassian.upm.api.license.event.PluginLicenseUpdatedEvent: the plugin only listens for it.
package com.atlassian.upm.api.license.event;

public final class PluginLicenseUpdatedEvent {
}
