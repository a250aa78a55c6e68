package com.lanritec.belvarex.priv.desktop.reporting.chart.data;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Factory to retrieve the data generator based on the charting type and library to use.
 * 
 */
public class DataGeneratorFactory {

    private static final String VERSION = ModuleVersion.register("$Id: DataGeneratorFactory.java 169404 2015-12-29 11:49:07Z SamPorter $");
    public DataGeneratorFactory() {
    }

    /**
     * Retrieves a new data generator given the specified chart options.
     * 
     * @param type            The type of chart.
     * @param subType         The specific controlType for the chart.
     * @param library         The library to use (fusion or somaria).
     * @param format          The format of the chart data. Only json charts are supported for the fusion library.
     * @return The supporting data generator, or null if the chart is not supported.
     */
    public DataGenerator newGenerator(String type, String subType, String library, String format) {
        // The somaria library takes precedence: it returns the same generator whatever the type,
        // subtype or format.
        if ("somaria".equalsIgnoreCase(library)) {
            return new SomariaJsonDataGenerator();
        } else if ("fusion".equalsIgnoreCase(library) && "json".equalsIgnoreCase(format)) {
            if ("bar".equalsIgnoreCase(type) || "column".equalsIgnoreCase(type)) {
                return new FusionJsonBarColumnDataGenerator();
            } else if ("line".equalsIgnoreCase(type) || "area".equalsIgnoreCase(type)) {
                return new FusionJsonLineAreaDataGenerator();
            } else if ("gauge".equalsIgnoreCase(type)) {
                // Angular gauge subtypes share one generator.
                if ("halfarch".equalsIgnoreCase(subType) 
                    || "dial".equalsIgnoreCase(subType) 
                    || "halfdial".equalsIgnoreCase(subType) 
                    || "270degreearch".equalsIgnoreCase(subType)
                    || "speedometer".equalsIgnoreCase(subType)) {
                    return new FusionJsonAngularGaugeDataGenerator();
                }if("progress".equalsIgnoreCase(subType)){
                    return new FusionJsonPieDoughnutDataGenerator();
                }
                else {
                    return null; // chart type not supported gauge
                }
            } else if ("pie".equalsIgnoreCase(type)) {
                return new FusionJsonPieDoughnutDataGenerator();
            }else {
                return null; // chart type not supported
            }
        }
        // An unknown library also yields null, so callers must check the result.
        return null;
    }
}
