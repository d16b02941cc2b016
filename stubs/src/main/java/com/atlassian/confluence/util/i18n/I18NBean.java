// Stand-in for the Confluence API type com.atlassian.confluence.util.i18n.I18NBean: only the members the plugin calls.
package com.atlassian.confluence.util.i18n;

public interface I18NBean {
    String getText(String key, Object[] args);
}
