/*
 * Turns announcement content into HTML for a numeric format code. Once the host reports startup, a
 * platform cache sits in front of FormattedCacheLoader. Before onStart, and after onStop clears
 * the field, formatThis calls the loader directly, so only caching differs. The cache is local to
 * the node, holds at most 50 entries, drops entries an hour after writing and can be flushed.
 */
package com.norsabex.format;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormatServiceImpl implements FormatService, LifecycleAware {

    private final CacheManager cacheManager;
    private Cache<NotificationFormat, String> theCache;
    private static final Logger logger = LoggerFactory.getLogger(FormatServiceImpl.class);
    private final FormattedCacheLoader formattedCacheLoader;

    public FormatServiceImpl(final CacheManager cacheManager, final PluginSettingsFactory pluginSettingsFactory) {
        this.cacheManager = cacheManager;
        formattedCacheLoader = new FormattedCacheLoader(pluginSettingsFactory);
    }

	/**
	 * The codes listed here must stay in step with the branches of FormattedCacheLoader.format,
	 * which picks its conversion by the same numbers.
	 */
	public List<Format> getFormats()
    {
		List<Format> formats = new ArrayList<Format>();
		formats.add(new Format("HTML", 0));
		formats.add(new Format("Mark Down", 1));
		formats.add(new Format("Plain Text", 2));
		return formats;

	}

    @Override
    public String formatThis(int format, String content) {
    	// Read the field once so the null check and the lookup see the same reference even if
    	// onStop clears it in between.
    	Cache<NotificationFormat, String> cache = theCache;
        NotificationFormat nf = new NotificationFormat(format, content);
        if (cache != null) {
            return cache.get(nf);
        } else {
            return formattedCacheLoader.format(nf);
        }
    }

    public void onStart() {
        if (logger.isDebugEnabled()) {
            logger.debug("Starting FormatService");
        }

        theCache = cacheManager.getCache("norsabex-announcer-formatted", formattedCacheLoader,
                new CacheSettingsBuilder()
                        .flushable()
                        .local()
                        .maxEntries(50)
                        .expireAfterWrite(1, TimeUnit.HOURS)
                        .build());
    }

    public void onStop() {
        if (logger.isDebugEnabled()) {
            logger.debug("Stopping FormatService");
        }

        // The stored entries are emptied, then the field is nulled so later calls fall back to the
        // loader.
        theCache.removeAll();
        theCache = null;
    }
}
