/*
 * Pairs a format's display label with its int code. Both are fixed at construction and are only
 * exposed through getters.
 */
package com.norsabex.format;

/**
 * One entry of FormatService.getFormats: the label shown for a format and the int code that is
 * stored on notifications and handed back to formatThis.
 */
public class Format {

    private final String label;
    private final int type;

    public Format(String label, int type) {
        this.label = label;
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public int getType() {
        return type;
    }
}
