/*
 * Named writer that is handed LogHelper metrics messages to write.
 */
package com.lanritec.platform.diagnostic;

import com.lanritec.belvarex.priv.LogHelper;

public interface MetricsLogWriter {
    public String getName();

    public void writeLogMessage(LogHelper oLog);

}
