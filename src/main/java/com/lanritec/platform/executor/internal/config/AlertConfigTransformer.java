/*
 * Converts alert settings between AlertConfig objects and clipboard pages, each page holding an
 * ID, an enabled flag and a threshold. fromPageGroup looks up one alert by ID inside the parent's
 * pyAlertsConfiguration property and returns empty unless that entry passes validation.
 * fromPageList turns every entry of that property into a map keyed by alert ID. Both paths end in
 * fromPage, so the property names here and in toPage must stay aligned.
 */
package com.lanritec.platform.executor.internal.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.AlertConfig;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;

/**
 * Transforms {@link com.lanritec.belvarex.pub.context.AlertConfig} to and from {@link ClipboardPage}
 */
public final class AlertConfigTransformer {

    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private AlertConfigTransformer() {
    }

    /**
     * Transforms {@link AlertConfig} instance to {@link ClipboardPage}
     */
    public static ClipboardPage toPage(
            BiFunction<String, String, ClipboardPage> pageFactory, AlertConfig alertConfig) {
        ClipboardPage page = pageFactory.apply(null, null);
        page.putString("pyID", alertConfig.getAlertId());
        // The flag and threshold are set through the property's typed setValue rather than
        // putString, so they keep their boolean and integer types. fromPage reads them back with
        // getBoolean and getInteger.
        page.getProperty("pyIsEnabled").setValue(alertConfig.isAlertEnabled());
        page.getProperty("pyThreshold").setValue(alertConfig.getThreshold());
        return page;
    }

    /**
     * Transform {@link ClipboardPage} to {@link AlertConfig} instance
     */
    public static AlertConfig fromPage (ClipboardPage page) {
        return new AlertConfig (
                page.getString("pyID"),
                page.getBoolean("pyIsEnabled"),
                page.getInteger("pyThreshold"));
    }


    /**
     * Transform page group clipboard property to {@link Optional}({@link AlertConfig})
     * if alert with given ID is defined within pyAlertsConfiguration property
     */
    public static Optional<AlertConfig> fromPageGroup(ClipboardPage parentPage, String alertID) {
        // Validation runs before any conversion, so a missing or partially filled alert page
        // yields Optional.empty instead of an AlertConfig with blank or default fields.
        if (!pageGroupContainsAlertConfig(parentPage, alertID)) {
            return Optional.empty();
        }
        ClipboardProperty alertsConfigProperty = parentPage.getProperty("pyAlertsConfiguration");
        ClipboardPage alertPage = alertsConfigProperty.getPageValue(alertID);
        return Optional.of(fromPage(alertPage));
    }

    private static boolean pageGroupContainsAlertConfig(ClipboardPage page, String alertId) {
        if (!page.containsKey("pyAlertsConfiguration")) {
            return false;
        }
        // The group entry is looked up by the alert ID itself. The entry is only checked here;
        // fromPageGroup fetches it again to convert it.
        ClipboardPage alertConfigPage = page.getProperty("pyAlertsConfiguration").getPageValue(alertId);
        return isValidAlertConfigPage(alertConfigPage);
    }

    private static boolean isValidAlertConfigPage(ClipboardPage alertConfigPage) {
        if (alertConfigPage.isEmpty())
            return  false;

        // All three checks must pass. For example, a page with pyID "A1" and pyIsEnabled set but
        // no pyThreshold is rejected.
        return  StringUtils.isNotBlank(alertConfigPage.getString("pyID")) &&
                !alertConfigPage.isEmpty("pyIsEnabled") &&
                !alertConfigPage.isEmpty("pyThreshold");
    }

    /**
     * Transform page list clipboard property to alert ID {@link AlertConfig} map
     */
    public static Map<String, AlertConfig> fromPageList(ClipboardPage parentPage) {
        Map<String, AlertConfig> alertConfigs = new HashMap<>();

        ClipboardProperty alertsConfigProperty = parentPage.getProperty("pyAlertsConfiguration");
        // Entries are converted without the validity check that fromPageGroup applies. If two
        // entries carry the same pyID, the later one replaces the earlier in the map.
        for (ClipboardProperty property : alertsConfigProperty) {
            AlertConfig config = fromPage(property.getPageValue());
            alertConfigs.put(config.getAlertId(), config);
        }
        return alertConfigs;
    }

}
