package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * <p>
 * This is the model class for number format in charts.
 * </p>
 */
public class NumberFormat
    extends Format {

    public static final String COPYRIGHT =
            "Copyright (c) 2015  Example Corp.";

    /**
     * VERSION.
     */
    public static final String VERSION = ModuleVersion.register("$Id: NumberFormat.java 0 2019-10-10 14:59:44Z - $");


    /**
     * Number of decimals.
     */
    private int decimals = -1;

    /**
     * Number prefix symbol.
     */
    private String symbol;

    /**
     * Prefix value before scaling.
     */
    private String symbolValue;

    /**
     * Whether number is formatted with comma separators.
     */
    private boolean seperators;

    /**
     * Number scale.
     */
    private String scaleValue = "1000,1000,1000,1000";

    /**
     * Units of each scale.
     */
    private String scaleUnit = "K,M,B,T";

    /**
     * The currency and position fields default to an empty string rather than null, so callers can
     * compare them without a null check.
     */
    private String symbolPosition = "";

    private String currencyType = "";

    private String otherCurrencySymbol = "";

    private String currencyDisplayAs = "";

    private String currencyPosition = "";

    /**
     * @return decimals
     */
    public int getDecimals() {
        return decimals;
    }


    /**
     * @param aDecimals - value of decimals
     */
    public void setDecimals(final int aDecimals) {
        decimals = aDecimals;
    }


    /**
     * @return symbol to be appended/prepended. (e.g. '$', '£').
     */
    public String getSymbol() {
        return symbol;
    }


    /**
     * @param aSymbol - symbol to be appended/prepended. (e.g. '$', '£')
     */
    public void setSymbol(final String aSymbol) {
        symbol = aSymbol;
    }


    /**
     * @return symbol prefix or suffix
     */
    public String getSymbolValue() {
        return symbolValue;
    }


    /**
     * @param aSymbolValue - symbol prefix or suffix
     */
    public void setSymbolValue(final String aSymbolValue) {
        symbolValue = aSymbolValue;
    }


    /**
     * @return boolean if the formatting is seperated by comma.
     */
    public boolean isSeperators() {
        return seperators;
    }


    /**
     * @param aSeperators - separation by comma.
     */
    public void setSeperators(final boolean aSeperators) {
        seperators = aSeperators;
    }


    /**
     * @return number scaling.
     */
    public String getScaleValue() {
        return scaleValue;
    }


    /**
     * @param aScaleValue - unit of each scale
     */
    public void setScaleValue(final String aScaleValue) {
        // Keep the number of entries the same as in scaleUnit, since the two lists are paired by
        // position.
        scaleValue = aScaleValue;
    }


    /**
     * @return number scale.
     */
    public String getScaleUnit() {
        return scaleUnit;
    }


    /**
     * @param aScaleUnit - units of each scale
     */
    public void setScaleUnit(final String aScaleUnit) {
        scaleUnit = aScaleUnit;
    }


    /**
     * @return the aSymbolPosition
     */
    public String getSymbolPosition() {
        return symbolPosition;
    }


    /**
     * @param aSymbolPosition - position of symbol
     */
    public void setSymbolPosition(final String aSymbolPosition) {
        symbolPosition = aSymbolPosition;
    }


    /**
     * @return the currencyType
     */
    public String getCurrencyType() {
        return currencyType;
    }


    /**
     * @param aCurrencyType - type of currency
     */
    public void setCurrencyType(final String aCurrencyType) {
        currencyType = aCurrencyType;
    }


    /**
     * @return the currencyDisplayAs
     */
    public String getCurrencyDisplayAs() {
        return currencyDisplayAs;
    }


    /**
     * @param aCurrencyDisplayAs - display of currency
     */
    public void setCurrencyDisplayAs(final String aCurrencyDisplayAs) {
        currencyDisplayAs = aCurrencyDisplayAs;
    }


    /**
     * @return get other currency symbol
     */
    public String getOtherCurrencySymbol() {
        return otherCurrencySymbol;
    }


    /**
     * @param aOtherCurrencySymbol other currency symbol
     */
    public void setOtherCurrencySymbol(final String aOtherCurrencySymbol) {
        otherCurrencySymbol = aOtherCurrencySymbol;
    }


    public String getCurrencyPosition() {
        return currencyPosition;
    }


    public void setCurrencyPosition(final String aCurrencyPosition) {
        currencyPosition = aCurrencyPosition;
    }

}
