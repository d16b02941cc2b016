// Stand-in for the Confluence API type com.atlassian.confluence.util.GeneralUtil: only the members the plugin calls.
package com.atlassian.confluence.util;

import com.atlassian.confluence.util.i18n.I18NBean;

public final class GeneralUtil {
    private GeneralUtil() {
    }

    public static I18NBean getI18n() {
        // Every caller gets the same bean here, whereas Confluence picks the bean for the current
        // user's locale.
        return host.Registry.get(I18NBean.class);
    }
}
