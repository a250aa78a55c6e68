package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Set;

/**
 * Raw Comparable: candidates order by how many report definitions use the column, most used first,
 * so sorting puts the best index candidates at the front.
 */
public class IndexCandidates implements Comparable {
    public static final String COPYRIGHT = "Copyright (c) 2010  Example Corp."; //$NON-NLS-1$

    public static final String VERSION = ModuleVersion.register("$Id: IndexCandidates.java 0 2019-10-10 14:59:42Z - $"); //$NON-NLS-1$

    /** Table name */
    private String tableName;

    /** Column name */
    private String columnName;

    /** Number Count for column */
    private int count;

    /** number of indexes on column */
    private int existingIndexCount;

    /** Report definition names ( using this column ) */
    private Set<StringMap> reportDefNames;


    /**
     * Constructor for the IndexCandidates object
     *
     * @param aTableName
     *     Table Name
     * @param aColumnName
     *     Column Name
     * @param aReportDefHandles
     *     Set of Report Definition Name
     * @param aIndexCount
     *     Number of indexes on column
     */
    public IndexCandidates( String aTableName, String aColumnName,
                            Set<StringMap> aReportDefHandles,
                            int aIndexCount ) {
        this.tableName = aTableName;
        this.columnName = aColumnName;
        this.existingIndexCount = aIndexCount;
        // The report set is stored by reference, not copied, and must not be null, because
        // compareTo calls size() on it.
        this.reportDefNames = aReportDefHandles;
    }


    @Override
    public int compareTo( Object aCompareTo ) {
        // Any other type, null included, sorts before this one, so the ordering is not symmetric
        // across types.
        if ( !(aCompareTo instanceof  IndexCandidates ) ) {
            return -1;
        }

        IndexCandidates aComp = (IndexCandidates) aCompareTo;
        // Equal report counts compare as 0 even for different tables or columns, so a sorted set
        // would keep just one of them.
        if ( aComp.reportDefNames.size() == reportDefNames.size() ) {
            return 0;
        }
        // With 5 references against 2 the result is -1: more report usage sorts first.
        if ( reportDefNames.size() > aComp.reportDefNames.size() ) {
            return -1;
        }
        return 1;
    }


    public String getTableName() {
        return tableName;
    }


    public String getColumnName() {
        return columnName;
    }


    /**
     * count is never assigned here, so this always returns 0.
     */
    public int getCount() {
        return count;
    }


    public int getExistingIndexCount() {
        return existingIndexCount;
    }


    public Set<StringMap> getReportDefReferences() {
        return reportDefNames;
    }
}
