package com.lanritec.belvarex.priv.compare;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.List;

/**
 * A top-level interface for a difference between two clipboard pages.
 */
public interface Difference
{
    /**
     * Registers this file's revision string with ModuleVersion when the interface is first
     * initialized.
     */
    public static final String VERSION = ModuleVersion.register("$Id: Difference.java 174397 2016-02-04 19:41:09Z devuser1 $");

    /**
     * Property names used on the pages built by generateAsPage and generateAsPageList.
     */
    public static final String PX_CHANGE_LIST = "pxChangeList";
    public static final String PZ_CHANGE_KEY = "pzChangeKey";
    public static final String PX_PREVIOUS_REFERENCE = "pxPreviousReference";
    public static final String PX_CURRENT_REFERENCE = "pxCurrentReference";
    public static final String PX_CHANGE_TYPE = "pxChangeType";
    public static final String PX_CURRENT_INDEX = "pxCurrentIndex";
    public static final String PX_PREVIOUS_INDEX = "pxPreviousIndex";
    public static final String PX_PAGE_LABEL = "pxPageLabel";
    public static final String PX_PROPERTY_LABEL = "pxPropertyLabel";

    /**
     * type of change for a given property
     */
    public Change getChangeType();

    /**
     * label of the current property
     */
    public String getLabel();

    /**
     * reference to the page in which this change occurred
     */
    public String getCurrentReference();

    /**
     * reference to the previous page in which this change occurred
     */
    public String getPreviousReference();

    /**
     * string value of the current property
     */
    public String getCurrentValue();

    /**
     * string value of the previous property
     */
    public String getPreviousValue();

    /**
     * set a label for the context of this change (i.e. what page or collection this property belongs to)
     *
     * @param aLabel - context label for this change
     */
    public void setContextLabel(String aLabel);

    /**
     * generate this difference as a page
     * @return the page representing this difference
     */
    public ClipboardPage generateAsPage();

    /**
     * generate this difference as a page list
     * @return the page representing this difference
     */
    public ClipboardPage generateAsPageList();

    /**
     * Nested differences beneath this one; the wildcard lets each subtype return a list of its own
     * element type.
     */
    public List<? extends Difference> getChildren();
}
