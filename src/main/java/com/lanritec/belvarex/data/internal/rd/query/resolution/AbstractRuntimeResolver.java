/*
 * Supplies runtime values to resolver scopes. Its one helper chooses the query timeout from the
 * report or, when the report leaves it at 0, from the requestor's report settings.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution;

import com.lanritec.belvarex.data.internal.rd.query.resolution.es.ESLegacyResolvedQuery;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;

/**
 * Contain runtime values for resolved query
 */
public abstract class AbstractRuntimeResolver<T extends ResolvedQuery> extends AbstractResolver<T> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    protected AbstractRuntimeResolver() {
    }

    public static abstract class AbstractRuntimeProcessingScope<T extends ResolvedQuery> extends AbstractProcessingScope<T> {

        protected AbstractRuntimeProcessingScope(ReportExecutionContext<ESLegacyResolvedQuery> context) {
            super(context);
        }

        protected long getQueryTimeoutInterval() {
            // Any non-zero report value, including a negative one, is returned as is.
            long timeout = getBasicInfo().getQueryTimeout();
            // if timeout is set in report then use it
            if (timeout != 0) {
                return timeout;
            }else {
                // The fallback reads .pyReportSettings.pyQueryTimeOutInterval from the pxRequestor
                // page. A blank value gives 0, and a non-numeric value makes Long.parseLong throw
                // NumberFormatException. Example: report timeout 0 with setting "30" returns 30.
                String defaultTimeout = getThread().getPublicAPI().findPage("pxRequestor").getString(".pyReportSettings.pyQueryTimeOutInterval");
                return !StringUtils.isBlank(defaultTimeout) ? Long.parseLong(defaultTimeout) : 0L;
            }
        }
    }
}
