/*
 * Builds the column list for a SELECT against one table, choosing between specific columns and the
 * whole row. Callers register properties through add, which looks each one up in the table
 * information and either records it as a column or switches the set into everything mode, noting
 * which properties must then come from the blob. getSelectList builds the list lazily from that
 * state and caches it. In everything mode the list is the blob column plus tenant and commit
 * columns, a star, or every mapped column with its property alias, depending on the table and the
 * property map.
 */
package com.lanritec.belvarex.data.internal.dictionary;

import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.internal.access.DelimitedStrings;
import com.lanritec.belvarex.data.internal.store.DataStoreTableInformation;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.database.BadTableMappingException;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
   SelectColumnSet builds the select list of columns for a table.  
 */
public class SelectColumnSet
{
    private static final String COPYRIGHT = "Copyright (c) 2013  Example Corp.";
    private static final String VERSION = ModuleVersion.register("$Id: SelectColumnSet.java 163550 2015-11-16 19:36:10Z DevThree $");

    protected final DataStoreTableInformation mTableInfo;
    protected ColumnPropertyMap mPropertyMap;
    protected ClassSQL mSQL;
    /**
     * Names passed to add that resolved to a column; this is used only while not in everything
     * mode.
     */
    private Set mColumnSet = new HashSet();
    /**
     * Set at construction by the map-taking constructor, or later by add when a property has no
     * column but the table has a blob; once true it is never cleared.
     */
    protected boolean mNeedEverything = false;
    private boolean mIncludeTenantQualifier = false;
    /**
     * Cached result of computeSelectList; null means it must be rebuilt on the next getSelectList
     * call.
     */
    private String mSelectList = null;

    private final boolean mRequestedEverything;
    /**
     * Properties with no column of their own, which the caller has to read from the blob instead.
     */
    private Set mPropertiesFromBlob = new HashSet();
    private ColumnCategorizer.ColumnDecorator columnDecorator = null;



    protected SelectColumnSet(final DataStoreTableInformation aTableInfo, final boolean aRequestedEverything,
                              final boolean aIncludeTenantQualifier)
    {
        mRequestedEverything = aRequestedEverything;
        mIncludeTenantQualifier = aIncludeTenantQualifier;
        mTableInfo = aTableInfo;
    }

    /**
     * Everything mode from the start: the whole row is requested, so add never tracks blob-only
     * properties for this instance.
     */
    protected SelectColumnSet(final DataStoreTableInformation aTableInfo, final ColumnPropertyMap aPropertyMap,
                              final boolean aIncludeTenantQualifier)
          throws ConfigurationException, DatabaseException
    {
        this(aTableInfo, true, aIncludeTenantQualifier);
        mPropertyMap = aPropertyMap;
        mNeedEverything = true;
    }


    public Column add(final String aPropertyName)
      throws BadTableMappingException
    {
      final Column column = mTableInfo.getColumn(aPropertyName);
      if (mNeedEverything)
      {
        // Only a partial request records unresolved properties here; when everything was requested
        // up front, the blob already covers them.
        if (!mRequestedEverything && column == null)
        {
          if (mPropertiesFromBlob == null)
          {
              mPropertiesFromBlob = new HashSet();
          }
          mPropertiesFromBlob.add(aPropertyName);
        }
      }
      else
      {
        // Dropping the cache makes the next getSelectList call include this property or the switch
        // to everything mode.
        mSelectList = null;
        if (column == null)
        {
          //property not found
          if (!mTableInfo.hasStream())
          {
            // With no blob column, a property missing from the columns cannot be read at all, so
            // the mapping is rejected rather than ignored.
            throw new BadTableMappingException(
              "trying to retrieve property "+aPropertyName+" from a fully exposed table that does not contain it");
          }
          else
          {
            //we need everything anyway,
            // we will track the extra useless property for later without adding it to the select list
            mNeedEverything = true;
            mPropertiesFromBlob.add(aPropertyName);
          }
        }
        else
        {
          mColumnSet.add(aPropertyName);
        }

      }
      return column;
    }


    /**
       Returns true iff this is going to get the blob column rather than
       individual columns; the select will be of the form select pzPVStream
    */

    public boolean gettingBlob()
    {
        // A table without a stream can still be in everything mode, but then the select lists
        // columns or a star, not the blob.
        return mNeedEverything && mTableInfo.hasStream();
    }

    public String getSelectList()
      throws DatabaseException
    {
        if (mSelectList == null)
        {
            computeSelectList();
        }
        return mSelectList;
    }

    private void computeSelectList()
    {
        final DelimitedStrings selectList = new DelimitedStrings();
        if (mNeedEverything)
        {
            addEverythingToSelectList(selectList);
        }
        else
        {
            addSelectedColumnsToSelectList(selectList);
        }

        mSelectList = selectList.toString();
    }

    private void addSelectedColumnsToSelectList(final DelimitedStrings aSelectList)
    {

      // Each entry becomes "decorated column as "alias"", for example pyLabel with no map entry
      // gives the decorated pyLabel aliased as "pyLabel"; entries come out in HashSet order.
      final ColumnCategorizer.ColumnDecorator columnDecorator = new ColumnCategorizer.ColumnDecorator(mTableInfo);

      final Iterator columnIterator = mColumnSet.iterator();

      while (columnIterator.hasNext())
      {
          final String columnName = (String)columnIterator.next();
          final StringBuilder columnSpec = StringBuilderFactory.acquire(256);
          // pxIdentity is never selected by name, in this path or in addAllColumnsToSelectList.
          if (columnName.equalsIgnoreCase("pxIdentity"))
          {
              continue;
          }

          String propertyName = columnName;



          // The map is keyed by the name in the table's identifier case, so the raw name is
          // converted before the lookup; the raw name is still what gets decorated.
          final String formattedColumnName = DatabaseInformationImpl.formatDBIdentifierWithCorrectCase(columnName,
                                                                                                       mTableInfo.getIdentifierCase());

          if (mPropertyMap.get(formattedColumnName) != null)
          {
              propertyName = mPropertyMap.get(formattedColumnName);
          }


          columnSpec.append(columnDecorator.decorateColumnName(columnName))
                    .append(" as \"")
                    .append(propertyName)
                    .append("\"");

          aSelectList.add(StringBuilderFactory.exchangeForString(columnSpec));
      }
      if (mIncludeTenantQualifier && mTableInfo.hasTenantId())
      {
          aSelectList.add("pzTenantId");
      }
    }

    private void addEverythingToSelectList(final DelimitedStrings aSelectList)
    {
        if (mTableInfo.hasStream())
        {
            // The blob already holds every property, so only the blob, tenant and commit columns
            // are needed beside it.
            aSelectList.add("pzPVStream");
            if (mIncludeTenantQualifier && mTableInfo.hasTenantId())
            {
                aSelectList.add("pzTenantId");
            }
            if(mTableInfo.hasCommitDateTime() && !mTableInfo.isExternal())
            {
                aSelectList.add("pxCommitDateTime");
            }
        }
        else if (mPropertyMap.isTrivial())
        {
            aSelectList.add("*");
        }
        else
        {
            addAllColumnsToSelectList(aSelectList);
        }
    }

    private void addAllColumnsToSelectList(final DelimitedStrings aSelectList)
    {

        final ColumnCategorizer.ColumnDecorator columnDecorator = new ColumnCategorizer.ColumnDecorator(mTableInfo);

        final Iterator columnIter = mTableInfo.getColumnList().iterator();
        while (columnIter.hasNext())
        {
            final Column column = (Column)columnIter.next();
            if (column.getName().equalsIgnoreCase("pxIdentity"))
            {
                continue;
            }

            final StringBuilder columnSpec = StringBuilderFactory.acquire(256);

            final String columnName = column.getName();
            // Columns with no property mapping are left out, and their builder goes back to the
            // factory, since it was never turned into a string.
            if (mPropertyMap.isColumnInMap(columnName))
            {
                columnSpec.append(columnDecorator.decorateColumnName(columnName)).append(" as \"")
                    .append(mPropertyMap.get(columnName)).append("\"");

                aSelectList.add(StringBuilderFactory.exchangeForString(columnSpec));
            }
            else
            {
                StringBuilderFactory.release(columnSpec);
            }
        }
        if (mIncludeTenantQualifier && mTableInfo.hasTenantId())
        {
            aSelectList.add("pzTenantId as \"pzTenantId\"");
        }
        if(mTableInfo.hasCommitDateTime() && !mTableInfo.isExternal())
        {
            aSelectList.add("pxCommitDateTime as \"pxCommitDateTime\"");
        }
    }

    /**
     * Package-private view of everything mode, which may be true even when the blob is not being
     * read; see gettingBlob.
     */
    boolean gettingEverything()
    {
        return mNeedEverything;
    }

    public boolean requestedEverything()
    {
        return mRequestedEverything;
    }

    /**
     * Returns the live set, so any properties added later also show up in what the caller already
     * holds.
     */
    public Set getPropertiesNeededFromBlob()
    {
        return mPropertiesFromBlob;
    }
}
