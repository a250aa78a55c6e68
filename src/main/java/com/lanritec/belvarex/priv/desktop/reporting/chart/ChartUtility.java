package com.lanritec.belvarex.priv.desktop.reporting.chart;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

public class ChartUtility {

    public static final String COPYRIGHT = "Copyright (c) 2016  Acme Corp";
    public static final String VERSION = ModuleVersion.register("$Id: ChartUtility.java 0 2019-10-10 14:59:43Z - $");
    private static final LogHelper oLog = new LogHelper(ChartUtility.class);

    /**
     * Method setDataValue given a string reference to a property on a page this method will set the value.
     * List items up to a numeric subscript are created when they do not exist yet. <br/>
     * @param page to set data on
     * @param reference page reference to a value to set
     * @param value value to set
     */
    public static void setDataValue(ClipboardPage page, String reference, String value) {

        int openIndex = reference.indexOf("(");
        int closeIndex = reference.indexOf(")");

        // Each pass consumes one "name(subscript)" segment of tmpProp and steps current into that
        // page, so the list entries exist before the final put.
        String tmpProp = reference;
        ClipboardPage current = page;
        while (openIndex > -1) { //process propLookup

            String propertyName = tmpProp.substring(0, openIndex);
            String subscript = tmpProp.substring(openIndex + 1, closeIndex).trim();

            ClipboardProperty cpList = current.getProperty(propertyName);
            ClipboardProperty cp = null;
            try {
                int index = Integer.parseInt(subscript);
                // size starts one past the last entry, so the loop touches every missing index
                // below the target. Example: 2 entries and index 5 touch 3 and 4, then 5 is read
                // below.
                int size = cpList.size() + 1;
                for (; size < index; size++) { //create new list items if needed
                    cpList.getPropertyValue(size);
                }
                cp = cpList.getPropertyValue(index);
                if (!cp.isPage()) {
                    // A numeric subscript on a non-page list stops descending; the put below still
                    // uses the full reference.
                    break;
                }
            } catch (NumberFormatException e) { //is not a number so maybe a prop reference
                // A non-numeric subscript is taken as a group key and passed through unchanged.
                cp = cpList.getPropertyValue(subscript);
            }
            current = cp.getPageValue();
            tmpProp = tmpProp.substring(closeIndex + 1);

            openIndex = tmpProp.indexOf("(");
            closeIndex = tmpProp.indexOf(")");
        }
            /* store the value at the full reference */
        page.putString(reference, value);
    }

    /**
     * Method getDataValue given a string reference to a property on a page this method will return the value.
     * An empty string is returned when a numeric subscript is out of range. <br/>
     * @param page to get data from
     * @param reference page reference to a value to get
     * @return String value
     */
    public static String getDataValue(ClipboardPage page, String reference) {
        // An empty reference yields "" without reading the page.
        if (reference.length() == 0) return "";
        int openIndex = reference.indexOf("(");
        int closeIndex = reference.indexOf(")");

        String tmpProp = reference;
        ClipboardPage current = page;

        while (openIndex > -1) { //process pages
            String propertyName = tmpProp.substring(0, openIndex);
            String subscript = tmpProp.substring(openIndex + 1, closeIndex).trim();

            ClipboardProperty cpList = current.getProperty(propertyName);
            try {
                int index = Integer.parseInt(subscript);
                int size = cpList.size();
                // Numeric subscripts are 1-based; 0, negatives or anything past the list size
                // return "" instead of reading a missing entry.
                if (index < 1 || index > size) {
                    return "";
                }
            } catch (NumberFormatException e) { //is not a number so maybe a prop reference
            }
            // The property is looked up by the whole "name(subscript)" text consumed so far, which
            // covers both list and group subscripts.
            ClipboardProperty cp = current.getProperty(tmpProp.substring(0, closeIndex + 1));
            if (!cp.isPage()) break;
            current = cp.getPageValue();
            tmpProp = tmpProp.substring(closeIndex + 1);

            openIndex = tmpProp.indexOf("(");
            closeIndex = tmpProp.indexOf(")");

        }
        // The value is always read with the full original reference from the top page; the walk
        // above only screens out-of-range indices.
        return page.getString(reference);
    }
}
