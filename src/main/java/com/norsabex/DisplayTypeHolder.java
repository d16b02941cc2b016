/*
 * Turns a notification's int display code into the type name, CSS class and icon markup the views
 * use. getCss and getIconHtml both go through getBannerType, so a change to the mapping there
 * changes all three outputs.
 */
package com.norsabex;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps a notification's display code to how it looks: 1 warning, 2 info, 3 error. Any other code,
 * including 0 for "not set", is shown as info.
 */
public class DisplayTypeHolder {

    private static final String WARNING = "warning";
    private static final String INFO = "info";
    private static final String ERROR = "error";

    /**
     * The codes offered on the edit page with their labels, in display order.
     */
    public Map<Integer, String> getDisplayTypes() {
        // A new LinkedHashMap on each call keeps the order 1, 2, 3 and lets each caller change its
        // own copy.
        Map<Integer, String> displayTypes = new LinkedHashMap<>();
        displayTypes.put(1, "Warning");
        displayTypes.put(2, "Info");
        displayTypes.put(3, "Error");
        return displayTypes;
    }

    /**
     * The message or flag type name: "warning", "info" or "error".
     */
    public static String getBannerType(int displayType) {
        // Code 2 has no case of its own; it reaches INFO through the default, just as 0 or 7
        // would.
        switch (displayType) {
            case 1:
                return WARNING;
            case 3:
                return ERROR;
            default:
                return INFO;
        }
    }

    /**
     * The CSS class of the message box, e.g. "aui-message-warning" for code 1.
     */
    public static String getCss(int displayType) {
        return "aui-message-" + getBannerType(displayType);
    }

    /**
     * A small icon span for the type, with the type name as its text.
     */
    public static String getIconHtml(int displayType) {
        String bannerType = getBannerType(displayType);
        // Code 3, for example, gives <span class="aui-icon aui-icon-small
        // aui-iconfont-error">error</span>.
        return "<span class=\"aui-icon aui-icon-small aui-iconfont-" + bannerType + "\">" + bannerType + "</span>";
    }
}
