// Stand-in for the mail API: static access to the host's mail server manager.
package com.atlassian.mail;

import host.Registry;

public final class MailFactory {
    private MailFactory() {
    }

    public static MailServerManager getServerManager() {
        return Registry.get(MailServerManager.class);
    }
}
