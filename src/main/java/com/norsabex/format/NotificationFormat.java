/*
 * Holds a format code and raw content. It is passed as the key to the formatting cache and as
 * input to FormattedCacheLoader, and only getters are exposed after construction.
 */
package com.norsabex.format;

public class NotificationFormat {
    private int format;
    private String content;

    public NotificationFormat(final int format, final String content) {
        this.format = format;
        this.content = content;
    }

    public int getFormat() {
        return format;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "NotificationFormat{" +
                "format=" + format +
                ", content='" + content + '\'' +
                '}';
    }
}
