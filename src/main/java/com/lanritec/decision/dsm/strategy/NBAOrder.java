/*
 * Pairs a component name, a driver output page and an optional driver index with a sort key that
 * is either a double or a string, and orders instances by that key in descending order. The
 * numeric constructors leave stringValue null, and that null is what makes compareTo compare
 * doubles; the string constructor leaves value at 0.0. Both comparisons reverse the operands, so
 * sorting a list puts the highest value first.
 */
package com.lanritec.decision.dsm.strategy;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Utility class to implement simple ordering purposes.
 */
public class NBAOrder implements Comparable<NBAOrder> {

    public static final String COPYRIGHT = "Copyright (c) 2013  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: NBAOrder.java 0 2019-10-10 14:59:39Z - $");
    private final String componentName;

    private double value;
    private String stringValue;
    private final ClipboardPage driverOutputPage;
    private String driverIndex;

    public NBAOrder(String componentName, ClipboardPage driverOutputPage, double value) {
        this.componentName = componentName;
        this.driverOutputPage = driverOutputPage;
        this.value = value;
        driverIndex = null;
    }

    public NBAOrder(String componentName, ClipboardPage driverOutputPage, String driverIndex, double value) {
        this.componentName = componentName;
        this.driverOutputPage = driverOutputPage;
        this.driverIndex = driverIndex;
        this.value = value;
    }

    /**
     * With this constructor value stays 0.0, and the non-null string selects string comparison in
     * compareTo.
     */
    public NBAOrder(String componentName, ClipboardPage driverOutputPage, String driverIndex, String strValue) {
        this.componentName = componentName;
        this.driverOutputPage = driverOutputPage;
        this.driverIndex = driverIndex;
        this.stringValue = strValue;
    }

    @Override
    public int compareTo(NBAOrder o) {
        // Reversed operands give descending order: with values 0.8 and 0.3, the 0.8 entry sorts
        // first.
        if (stringValue == null) {
            return Double.compare(o.value, value);
        }

        // This is also reversed, so "b" sorts before "a".
        return o.stringValue.compareTo(stringValue);
    }

    /**
     * @return the componentName
     */
    public String getComponentName() {
        return componentName;
    }

    /**
     * @return the driverOutputPage
     */
    public ClipboardPage getDriverOutputPage() {
        return driverOutputPage;
    }

    /**
     * @return the value
     */
    public double getValue() {
        return value;
    }

    public String getStringValue() {
        return stringValue;
    }

    public String getDriverIndex() {
        return driverIndex;
    }


}
