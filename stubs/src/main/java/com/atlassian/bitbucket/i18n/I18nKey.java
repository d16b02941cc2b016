// Stand-in for the Bitbucket API type com.atlassian.bitbucket.i18n.I18nKey: only the members the plugin calls.
package com.atlassian.bitbucket.i18n;

import java.io.Serializable;

public class I18nKey {
    private final String key;
    private final Serializable[] arguments;

    public I18nKey(String key, Serializable... arguments) {
        this.key = key;
        this.arguments = arguments;
    }

    public String getKey() {
        return key;
    }

    public Serializable[] getArguments() {
        return arguments;
    }
}
