/*
 * Compares the config's alert configurations with the pyAlertsConfiguration property on the
 * embedded pyDataFlowFactoryPage and returns true on the first difference. Each config entry is
 * looked up in that property by its map key, then checked by alert ID and by equality with a
 * config rebuilt from the alert page.
 */
package com.lanritec.platform.executor.queueprocessor.internal.config.updaterules;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.AlertConfig;
import com.lanritec.platform.executor.internal.config.AlertConfigTransformer;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;

import java.util.Map;

public class AlertsConfigChanged implements QPUpdateRule {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public boolean test(QueueProcessorConfig qpConfig, ClipboardPage clipboardPage) {
        ClipboardPage factoryPage = clipboardPage.getPage("pyDataFlowFactoryPage");
        ClipboardProperty alertsProperties = factoryPage.getProperty("pyAlertsConfiguration");
        // Differing counts settle it without any lookup; for example, two configured alerts
        // against three pages returns true.
        if (qpConfig.getAlertConfigs().size() != alertsProperties.size()) {
            return true;
        }
        for (Map.Entry<String, AlertConfig> alertConfigEntry : qpConfig.getAlertConfigs().entrySet()) {
            ClipboardPage alertPage = alertsProperties.getPageValue(alertConfigEntry.getKey());
            AlertConfig alertConfig = alertConfigEntry.getValue();
            // The pyID check comes first and skips the rebuild through AlertConfigTransformer when
            // the IDs already differ.
            if (!alertConfig.getAlertId().equals(alertPage.getStringIfPresent("pyID"))
                    || !alertConfig.equals(AlertConfigTransformer.fromPage(alertPage))) {
                return true;
            }
        }
        return false;
    }
}
