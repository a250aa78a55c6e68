package com.lanritec.belvarex.priv.desktop.reporting.chart.translate;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.chart.config.Configuration;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * Translates a report definition's chart configuration. Each subclass handles either the v5 or the
 * v6 layout and rejects the other.
 */
public abstract class AbstractRdChartConfigTranslator implements ConfigurationTranslator {

    /**
     * To identify the class source file, version and check in details.
     */
    public static final String COPYRIGHT = "Copyright (c) 2015  Example Software Corp.";

    /**
     * To identify the class source file, version and check in details.
     */
    public static final String VERSION = ModuleVersion.register("$Id: AbstractRdChartConfigTranslator.java 0 2019-10-10 14:59:44Z - $");

    private static final LogHelper oLog = new LogHelper(AbstractRdChartConfigTranslator.class);

    @Override
    public final Configuration translate(ClipboardPage pgMode) {
        String className = pgMode.getString(".pxObjClass");
        if ("Embed-ReportGraph".equals(className)) {
            // An Embed-ReportGraph page sits two levels below its report definition, so the walk
            // goes to the grandparent.
            pgMode = pgMode.getParentPage().getParentPage();
            className = pgMode.getString(".pxObjClass");
        }
        if (!"Rule-Obj-Report-Definition".equals(className)) {
            throw new PRRuntimeException("incorrect class expected <Rule-Obj-Report-Definition> actual <" + className + ">");
        }

        ClipboardPage pgChart = pgMode.getPage(".pyUI").getPage(".pyChart");
        if (forV5()) {
            if (!isV5(pgChart))
                throw new PRRuntimeException("this is a version v6.x configuration, expected a v5.x configuration");
        } else {
            if (isV5(pgChart))
                throw new PRRuntimeException("this is a version v5.x configuration, expected a v6.x configuration");
        }

        // translateInner may return null. In that case null is returned and no class, source or
        // type is set.
        Configuration cx = translateInner(pgChart);
        if (cx != null) {
            cx.setDataClassName(pgMode.getString(".pyClassName"));
            cx.setSource(new Configuration.RDSource());
            // Type and subtype are stored lower-cased.
            cx.setType(pgChart.getString(".pyGraphType").toLowerCase());
            cx.setSubType(pgChart.getString(".pySubType").toLowerCase());
        }
        return cx;
    }

    protected abstract Configuration translateInner(ClipboardPage pgChart);

    /**
     * A chart counts as v5 when its data axis is missing or empty. A non-gauge chart also counts
     * as v5 when its category axis is missing or empty; a gauge needs only the data axis.
     */
    public static final boolean isV5(ClipboardPage pgMode) {
        // V6 is determined as follows:
        // 1. If it isn't a gauge AND category axis is null OR data axis is null then false
        // 2. If it is not a gauge AND category axis has zero length OR data axis is zero length then false
        boolean isGauge = "gauge".equalsIgnoreCase(pgMode.getString(".pyGraphType"));
        ClipboardProperty cpCatAxis = pgMode.getIfPresent(".pyCategoryAxis");
        ClipboardProperty cpDatAxis = pgMode.getIfPresent(".pyDataAxis");

        if (!isGauge && cpCatAxis == null)
            return true;
        if (cpDatAxis == null)
            return true;
        if (!isGauge && cpCatAxis.size() == 0)
            return true;
        if (cpDatAxis.size() == 0)
            return true;

        return false;
    }

    protected abstract boolean forV5();

}
