/*
 * Forwards a KPI alert, its message, measured duration and limit to AlertUtils.alert, with null as
 * the final argument.
 */
package com.lanritec.decision.adm.service;

import com.lanritec.decision.dsm.util.AlertUtils;

public class AlertLogger {

    public  void log(AlertUtils.KeyPerformanceIndicator kpi, String alertMessage, long milestoneDuration, int milestoneLimit) {
        AlertUtils.alert(kpi, alertMessage, milestoneDuration, milestoneLimit, null);
    }
}
