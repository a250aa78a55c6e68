/*
 * Holds the settings for showing a numeric chart value as plain fields with getters and setters,
 * and does no formatting itself. The decimal count starts at -1 and the scale steps and units
 * start as comma-separated text. The symbol and currency settings are kept as raw strings for
 * whatever code turns them into output.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Formatting information for a numeric value.
 */
public class NumberFormat extends Format {

    /**
     * Registers the revision stamp with ModuleVersion once, when the class is first loaded.
     */
    private static final String VERSION = ModuleVersion.register("$Id: NumberFormat.java 183591 2016-03-24 11:16:41Z JordanBlake $");

    /**
     * -1 is the value until setDecimals is called, so a reader can tell an unset count apart from
     * an explicit 0.
     */
    private int decimals = -1;

    /**
     * symbol and symbolValue have no initializer and stay null until set, unlike the currency
     * fields below, which start as empty strings.
     */
    private String symbol;
    private String symbolValue;
    private boolean seperators;

    // Comma separated scale steps and their matching units
    private String scaleValue = "1000,1000,1000,1000";
    /**
     * Nothing here parses or checks these strings, so the setters accept text whose step and unit
     * counts differ.
     */
    private String scaleUnit = "K,M,B,T";
    /**
     * Empty strings, not null, mark these settings as unset, so callers can call string methods on
     * them without a null check.
     */
    private String symbolPosition = "";
    private String currencyType = "";
    private String otherCurrencySymbol = "";
    private String currencyDisplayAs = "";
    private String currencyPosition = "";

    public int getDecimals() {
        return decimals;
    }

    public void setDecimals(int aDecimals) {
        this.decimals = aDecimals;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String aSymbol) {
        this.symbol = aSymbol;
    }

    public String getSymbolValue() {
        return symbolValue;
    }

    public void setSymbolValue(String aSymbolValue) {
        this.symbolValue = aSymbolValue;
    }

    public boolean isSeperators() {
        return seperators;
    }

    public void setSeperators(boolean aSeperators) {
        this.seperators = aSeperators;
    }

    public String getScaleValue() {
        return scaleValue;
    }

    public void setScaleValue(String aScaleValue) {
        this.scaleValue = aScaleValue;
    }

    public String getScaleUnit() {
        return scaleUnit;
    }

    public void setScaleUnit(String aScaleUnit) {
        this.scaleUnit = aScaleUnit;
    }

    public String getSymbolPosition() {
        return symbolPosition;
    }

    public void setSymbolPosition(String aSymbolPosition) {
        this.symbolPosition = aSymbolPosition;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public void setCurrencyType(String aCurrencyType) {
        this.currencyType = aCurrencyType;
    }

    public String getCurrencyDisplayAs() {
        return currencyDisplayAs;
    }

    public void setCurrencyDisplayAs(String aCurrencyDisplayAs) {
        this.currencyDisplayAs = aCurrencyDisplayAs;
    }

    public String getOtherCurrencySymbol() {
        return otherCurrencySymbol;
    }

    public void setOtherCurrencySymbol(String aOtherCurrencySymbol) {
        this.otherCurrencySymbol = aOtherCurrencySymbol;
    }

    public String getCurrencyPosition() {
        return currencyPosition;
    }

    public void setCurrencyPosition(String aCurrencyPosition) {
        this.currencyPosition = aCurrencyPosition;
    }

}
