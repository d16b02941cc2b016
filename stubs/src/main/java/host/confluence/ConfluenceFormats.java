// Stand-in Confluence: the format settings (the site's date format) and the locale manager.
package host.confluence;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;

public class ConfluenceFormats implements FormatSettingsManager, LocaleManager {
    private volatile String dateFormat = "MMM dd, yyyy";

    @Override
    public void setDateFormat(String pattern) {
        dateFormat = pattern;
    }
}
