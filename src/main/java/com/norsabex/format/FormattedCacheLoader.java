/*
 * Converts a NotificationFormat's content to HTML according to its format code, then passes it to
 * AnnouncerHelper.getContentWithWhitelistedTagsOnly with the plugin settings. The cache calls
 * load, and FormatServiceImpl calls format directly when no cache exists.
 */
package com.norsabex.format;

import com.atlassian.cache.CacheLoader;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.norsabex.AnnouncerHelper;

import javax.validation.constraints.NotNull;

import org.pegdown.PegDownProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormattedCacheLoader implements CacheLoader<NotificationFormat, String>{
    private final PluginSettingsFactory pluginSettingsFactory;
    private static final Logger logger = LoggerFactory.getLogger(FormattedCacheLoader.class);

    public FormattedCacheLoader(final PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

	@Override
	public String load(@NotNull final NotificationFormat entry) {
        return format(entry);
	}

    public String format(NotificationFormat entry) {
        logger.debug("Generating new entry " + entry.getContent());
        String contents = entry.getContent();
        // 0 = HTML, 1 = Mark Down, 2 = Plain Text
        if (entry.getFormat() == 0) {

            contents = entry.getContent();

        } else if (entry.getFormat() == 2) {
            // Each newline closes one paragraph and opens the next, so "a\nb" becomes
            // "<p>a</p><p>b</p>". Any other, unknown format code leaves the content unchanged.
            contents = "<p>" + entry.getContent().replaceAll("\n", "</p><p>")  + "</p>";
        } else if (entry.getFormat() == 1) {
            PegDownProcessor processor = new PegDownProcessor();
            contents = processor.markdownToHtml(entry.getContent());
        }
        logger.debug("Returning " + contents);
        // Every branch, including HTML and unknown codes, goes through this call, and its return
        // value is the result.
        return AnnouncerHelper.getContentWithWhitelistedTagsOnly(pluginSettingsFactory, contents);
    }
}
