package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * StringBuilder pool reporting
 */
public class StringBuilderFactoryReport implements Serializable {

    /**
     * Keep this fixed while the field set is unchanged, so that serialized reports stay
     * compatible.
     */
    private static final long serialVersionUID = 4217598826098658555L;
    public final static String COPYRIGHT = "Copyright (c) 2017  Pegasystems Inc.";
    public final static String VERSION = ModuleVersion.register("$Id: StringBuilderFactoryReport.java 0 2019-10-10 14:59:46Z - $");

    /**
     * Sizes are held as strings, unparsed and unchecked. Any field never set stays null.
     */
    private String defaultArraySize;
    private String maxPoolSize;
    private String productName;

    /**
     * @return the defaultArraySize
     */
    public String getDefaultArraySize() {
        return defaultArraySize;
    }

    /**
     * @param defaultArraySize the defaultArraySize to set
     */
    public void setDefaultArraySize(String defaultArraySize) {
        this.defaultArraySize = defaultArraySize;
    }

    /**
     * @return the maxPoolSize
     */
    public String getMaxPoolSize() {
        return maxPoolSize;
    }

    /**
     * @param maxPoolSize the maxPoolSize to set
     */
    public void setMaxPoolSize(String maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    /**
     * @return the productName
     */
    public String getProductName() {
        return productName;
    }

    /**
     * @param productName the productName to set
     */
    public void setProductName(String productName) {
        this.productName = productName;
    }

}
