// Stand-in Confluence: the format settings (the site's date format), the locale manager, and
// Confluence's own texts (GeneralUtil.getI18n()) for the dates it tells.
package host.confluence;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Map;

public class ConfluenceFormats implements FormatSettingsManager, LocaleManager, I18NBean {
    private static final Map<String, String> TEXTS = Map.of("friendly.date.minutes.ago", "{0} min ago", "friendly.date", "{0}");
    private volatile String dateFormat = "MMM dd, yyyy";

    @Override
    public void setDateFormat(String pattern) {
        dateFormat = pattern;
    }

    /** Dates in the site's date format. */
    DateFormatter dateFormatter() {
        String pattern = dateFormat;
        return date -> new SimpleDateFormat(pattern).format(date);
    }

    @Override
    public String getText(String key, Object[] args) {
        // Only the two keys above have texts; any other key comes back as itself, formatted with
        // the arguments.
        return MessageFormat.format(TEXTS.getOrDefault(key, key), args);
    }
}
