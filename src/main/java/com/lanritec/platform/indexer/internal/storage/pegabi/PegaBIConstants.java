/*
 * Gathers the fixed values the BI storage wiring shares: the indexing strategy value, a date
 * formatter, and a processor name paired with a queue item class for each of the control, batch
 * and incremental queues.
 */
package com.lanritec.platform.indexer.internal.storage.pegabi;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Constants for the Pega BI storage.
 */
public final class PegaBIConstants {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private PegaBIConstants() {
        // prohibit instantiation
    }

    public static final String PEGA_BI_INDEXING_STRATEGY_VAL = "biIndexing";

    /**
     * The zone override makes formatting an instant produce the GMT calendar date, independent of
     * the server's default zone.
     */
    public static final DateTimeFormatter PEGA_BI_DATE_FORMATTER = DateTimeFormatter.ISO_DATE.withZone(ZoneId.of("GMT"));

    public static final String CONTROL_QUEUE_PROCESSOR_NAME = "pyBIBatchIndexClassesProcessor";
    public static final String CONTROL_QUEUE_ITEM_CLASS = "System-Queue-BIClassToBatchIndexer";

    public static final String BATCH_QUEUE_PROCESSOR_NAME = "pyBIBatchIndexProcessor";
    public static final String BATCH_QUEUE_ITEM_CLASS = "System-Queue-BIBatchIndexer";

    public static final String INCREMENTAL_QUEUE_PROCESSOR_NAME = "pyBIIncrementalIndexer";
    public static final String INCREMENTAL_QUEUE_ITEM_CLASS = "System-Queue-BIIncrementalIndexer";

}
