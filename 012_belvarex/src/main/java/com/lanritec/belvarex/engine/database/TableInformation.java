package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.DatabaseStateToken;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.Types;
import java.util.Collection;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

final class TableInformation
{

  public  static final   String   COPYRIGHT    = "Copyright (c) 2003  Example Vendor";
  public  static final   String   VERSION      = ModuleVersion.register("$Id: TableInformation.java,v 1.11 2006/04/26 21:10:32 jdoe Exp $");

  private static final   LogHelper oLog = new LogHelper(TableInformation.class);

    private final   DatabaseTableImpl   mName;
    /**
     * The map is keyed by each column name exactly as it was supplied, and sorted
     * case-sensitively, so getColumn finds a column only by its stored case.
     */
    private final   SortedMap       mColumnTable = new TreeMap();
    private final   boolean         mHasStream;
    private final   int             mStreamType;
    private final   boolean         mMayMarkDeleted;
    private final   boolean         mAlwaysUpperCaseColumnNames;
    private final   DatabaseStateToken   mStateToken;


    TableInformation(DatabaseTableImpl aName, DatabaseStateToken aStateToken, Collection aColumns, boolean aAlwaysUpperCaseColumnNames)
    {
        mName = aName;
        mStateToken = aStateToken;
        mAlwaysUpperCaseColumnNames = aAlwaysUpperCaseColumnNames;

        boolean hasStream = false;
        boolean mayMarkDeleted = false;
        // Types.OTHER stays the stream type for a table without a pzPVStream column; callers
        // should check hasStream before trusting this value.
        int streamType = Types.OTHER;

        for (Iterator columnIter = aColumns.iterator(); columnIter.hasNext();) {
            Column column = (Column) columnIter.next();
            // The stream and deleted markers match names in any case, but the map below keeps the
            // original case; with duplicate names the last column replaces the earlier one.
            if (column.getName().equalsIgnoreCase( "pzPVStream" )) {
                hasStream = true;
                streamType = column.getType();

            } // if
            else if (column.getName().equalsIgnoreCase( "pzDeleted" )) {
                mayMarkDeleted = true;
            }

            mColumnTable.put(column.getName(), column);
        }

        mStreamType = streamType;
        mHasStream = hasStream;
        mMayMarkDeleted = mayMarkDeleted;
    }


    DatabaseTableImpl getName()
    {
        return(mName);
    } // getName


    protected DatabaseStateToken getStateToken()
    {
        return(mStateToken);
    } // getStateToken


    /**
     * Indicates whether or not this DB Table entry points to a Table
     * which stores Streams.
     */
    boolean hasStream()
    {
        return( mHasStream );
    } // hasStream


    /**
     * Indicates whether or not this DB Table entry points to a Table
     * which may be marked as deleted.
     */
    boolean hasDeletedColumn()
    {
        return( mMayMarkDeleted );
    } // hasDeletedColumn


    // Whether this database stores column names in upper-case.
    boolean storesColumnNamesInUpperCase()
    {
        return( mAlwaysUpperCaseColumnNames );
    } // storesColumnNamesInUpperCase


    Collection getColumnList()
    {
        return(mColumnTable.values());
    } // getColumnList


    Column getColumn(String aColumnName)
    {
        // If the database always stores keys in uppercase, we must translate
        // this key to uppercase to find the table entry.

        return((Column) mColumnTable.get(mAlwaysUpperCaseColumnNames ? StringUtils.toUpperCase(null, aColumnName): aColumnName));
    } // getColumn


    /**
     * This method returns the column type for the database table 'stream'
     * column.
     */
    int getStreamType()
    {
        return( mStreamType );
    } // getStreamType


    /**
     * Indicates whether or not this DB Table entry points to a Table which is
     * external to BelvaRex, i.e. it lacks the pzInsKey or the pxObjClass
     * column.
     */
    boolean isExternal()
    {
        // A table counts as external when either key column is missing, and this lookup follows
        // the same case rules as getColumn.
        return( getColumn("pzInsKey") == null || getColumn("pxObjClass") == null );
    } // isExternal

}
