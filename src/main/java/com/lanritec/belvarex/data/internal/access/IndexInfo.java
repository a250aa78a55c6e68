package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * This class is used to store table indexes information.
 */
public class IndexInfo {
    private static final String VERSION = ModuleVersion.register("$Id: IndexInfo.java 155019 2015-09-23 13:50:11Z SamRivera $");

    private String mColumnName;
    private String mOrder;
    private String mIndexName;
    private int mOrdinalPosition;
    private boolean mIsUnique;
    private boolean mIsExpressionBased;

    /**
     * Convenience constructor.
     *
     * @param aIndexName
     *            index name
     * @param aColumnName
     *            column name
     * @param aOrder
     *            order; Typically ASC or DESC or ""
     */
    public IndexInfo(String aIndexName, String aColumnName, String aOrder) {
        mColumnName = aColumnName;
        mOrder = aOrder;
        mIndexName = aIndexName;
    }

    /**
     * Constructor without expression flag
     *
     * @param aIndexName
     *            index name
     * @param aColumnName
     *            column name
     * @param aOrder
     *            order; Typically ASC or DESC or ""
     * @param aOrdinalPostion
     *            Ordinal position of column within index definition
     * @param aIsUnique
     *            Uniqueness indicator
     */
    public IndexInfo(String aIndexName, String aColumnName, String aOrder, int aOrdinalPostion, boolean aIsUnique) {
        // Delegates with the expression flag false, so the column name is treated as a property
        // needing translation.
        this(aIndexName, aColumnName, aOrder, aOrdinalPostion, aIsUnique, false);
    }

    /**
     * Constructor with expression flag
     *
     * @param aIndexName
     *            index name
     * @param aColumnName
     *            column name
     * @param aOrder
     *            order; Typically ASC or DESC or ""
     * @param aOrdinalPostion
     *            Ordinal position of column within index definition
     * @param aIsUnique
     *            Uniqueness indicator
     * @param aIsExpressionBased
     *            boolean indicating an index criterion is based on an expression rather than a
     *            property name
     */
    public IndexInfo(String aIndexName, String aColumnName, String aOrder, int aOrdinalPostion, boolean aIsUnique, boolean aIsExpressionBased) {
        // Fields are set once here and have no setters, so an instance does not change after
        // construction.
        mColumnName = aColumnName;
        mOrder = aOrder;
        mIndexName = aIndexName;
        mOrdinalPosition = aOrdinalPostion;
        mIsUnique = aIsUnique;
        mIsExpressionBased = aIsExpressionBased;
    }

    /**
     * Use this method to get column name of the table
     *
     * @return Column name
     */
    public String getColumnName() {
        return mColumnName;
    }

    /**
     * This method will return the order of index. Possible values are: ASC or DESC or "" The result
     * of this method can be used in SQL statement to get the data ORDER BY column_name ASC/DESC
     *
     * @return Order of index : value could be ASC, DESC or ""
     */
    public String getOrder() {
        return mOrder;
    }

    /**
     * Use this method to get index name.
     *
     * @return Index name
     */
    public String getIndexName() {
        return mIndexName;
    }

    /**
     * This method will return the ordinal position of the column in the index definition.
     *
     * @return Ordinal Position
     */
    public int getOrdinalPosition() {
        return mOrdinalPosition;
    }

    /**
     * This method will return the uniqueness indicator for this index
     *
     * @return Indicator of index uniqueness
     */
    public boolean isUnique() {
        return mIsUnique;
    }

    /**
     * This method returns an indicator of whether the column reference is based on a property
     * needing to be transformed into a column reference by calling getColumnName() or if it is
     * based on an expression and this operation is not required.
     *
     * @return boolean indicating whether the methods getColumnName() and/or getOrder() are
     *         expression based or normal column/asc/desc values
     */
    public boolean isExpressionBased() {
        return mIsExpressionBased;
    }

    /**
     * Produces the column and order joined by one space, so an empty order leaves a trailing
     * space, for example "pyID ".
     */
    @Override
    public String toString() {
        return StringUtils.concat(0, mColumnName, " ", mOrder);
    }
}
