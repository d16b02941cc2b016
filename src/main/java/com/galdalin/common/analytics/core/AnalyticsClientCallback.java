/*
 * Receives completion notices from the Keen client for one posted event and holds that event's
 * wrapped data map; the success and failure hooks both have empty bodies.
 */
package com.galdalin.common.analytics.core;

import io.keen.client.java.KeenCallback;

import java.util.Map;

public class AnalyticsClientCallback implements KeenCallback {

    Map<String, Object> data;

    public AnalyticsClientCallback(Map<String, Object> data) {
        this.data = data;
    }

    public AnalyticsClientCallback() {
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onFailure(Exception e) {
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
