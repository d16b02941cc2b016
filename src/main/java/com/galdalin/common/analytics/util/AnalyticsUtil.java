/*
 * Builds the maps sent to Keen: event payloads wrapped under eventInfo, global properties holding
 * host and plugin data, and, in deprecated form, flat host and plugin maps from typed beans.
 */
package com.galdalin.common.analytics.util;

import com.galdalin.common.analytics.bean.EventDetails;
import com.galdalin.common.analytics.bean.GlobalEventData;
import com.galdalin.common.analytics.bean.HostData;
import com.galdalin.common.analytics.bean.PluginData;
import com.galdalin.common.analytics.core.EventKeys;
import com.galdalin.common.analytics.core.GlobalDataKeys;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsUtil {

    /**
     * Leaves out eventInfo when the event data is null or empty, so such an event yields an empty
     * map; a null eventDetails throws NullPointerException.
     */
    public static Map<String, Object> buildEventDataMap(EventDetails eventDetails) {
        Map<String, Object> data = new HashMap<String, Object>();
        if (eventDetails.getEventData() != null && eventDetails.getEventData().size() > 0) {

            data.put(EventKeys.EVENT_INFO.getValue(), eventDetails.getEventData());
        }
        return data;
    }

    /**
     * Always adds the key, even for null or empty input; for example, {count=3} becomes
     * {eventInfo={count=3}}.
     */
    public static Map<String, Object> buildEventDataMap(Map<String, Object> eventsData) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put(EventKeys.EVENT_INFO.getValue(), eventsData);
        return data;
    }

    /**
     * globalData must not be null, while either map may be null and is then stored as a null
     * value.
     */
    public static Map<String, Object> buildGlobalProps(GlobalEventData globalData) {
        Map<String, Object> globalProperties = new HashMap<String, Object>();
        globalProperties.put(EventKeys.HOST_INFO.getValue(), globalData.getHostData());
        globalProperties.put(EventKeys.PLUGIN_INFO.getValue(), globalData.getPluginData());
        return globalProperties;
    }


    /**
     * Copies three plugin fields into a map keyed by GlobalDataKeys; pluginData must not be null.
     */
    @Deprecated
    public static Map<String, Object> getPluginMap(PluginData pluginData) {
        Map<String, Object> pluginMap = new HashMap<String, Object>();
        pluginMap.put(GlobalDataKeys.PLUGIN_KEY_KEY.getValue(), pluginData.getPluginKey());
        pluginMap.put(GlobalDataKeys.PLUGIN_LICENSE_KEY.getValue(), pluginData.getPluginLicense());
        pluginMap.put(GlobalDataKeys.PLUGIN_VERSION_KEY.getValue(), pluginData.getPluginVersion());
        return pluginMap;

    }

    /**
     * Copies four host fields into a map keyed by GlobalDataKeys; the server ID key is not filled
     * here.
     */
    @Deprecated
    public static Map<String, Object> getHostMap(HostData hostData) {
        Map<String, Object> hostMap = new HashMap<String, Object>();
        hostMap.put(GlobalDataKeys.HOST_SEN_KEY.getValue(), hostData.getHostSEN());
        hostMap.put(GlobalDataKeys.HOST_LICENSE_LEVEL_KEY.getValue(), hostData.getHostLicenseLevel());
        hostMap.put(GlobalDataKeys.HOST_LICENSE_TYPE_KEY.getValue(), hostData.getHostLicenseType());
        hostMap.put(GlobalDataKeys.HOST_VERSION_KEY.getValue(), hostData.getHostVersion());

        return hostMap;
    }
}
