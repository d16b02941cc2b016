/*
 * Keeps a change token in the global plugin settings along with an in-memory copy that is dropped
 * every minute. updateToken writes a fresh token and caches it, and getToken serves the copy or
 * falls back to settings, creating a token if none is stored.
 */
package com.norsabex.services;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.UUID;

public class TokenChangeServiceImpl implements TokenChangeService {
    private final PluginSettingsFactory pluginSettingsFactory;
    private String currentToken;
    /**
     * Epoch millis after which the copy is dropped; -1 makes the first getToken start a one-minute
     * window.
     */
    private long invalidateTime;

    public TokenChangeServiceImpl(PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        currentToken = null;
        invalidateTime = -1;
    }

    @Override
    public String updateToken() {
        long currentTime = System.currentTimeMillis();
        String newToken = UUID.randomUUID().toString();
        newToken = newToken + "-" + currentTime;
        pluginSettingsFactory.createGlobalSettings().put("norsabex.announcer.changeToken", newToken);
        currentToken = newToken;
        return currentToken;
    }

    @Override
    public String getToken() {
        long currentTime = System.currentTimeMillis();
        // the in-memory token is dropped once a minute and re-read from the plugin settings
        if (currentTime > invalidateTime) {
            currentToken = null;
            invalidateTime = currentTime + 60000;
        }
        if (currentToken != null) {
            return currentToken;
        } else {
            // A value read here is returned without being cached, so until updateToken runs, each
            // call reads settings again.
            String token = (String) pluginSettingsFactory.createGlobalSettings().get("norsabex.announcer.changeToken");
            if (token == null) {
                return updateToken();
            } else {
                return token;
            }
        }
    }

    @Override
    public void clearToken() {
        // Only the memory copy is cleared; the stored token stays for the next getToken.
        currentToken = null;
    }

}
