package com.lanritec.belvarex.data.internal.store.rdbms;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.internal.access.InMemoryStringTable;
import com.lanritec.belvarex.data.internal.clipboard.MemoryTableComparator;
import com.lanritec.belvarex.data.internal.clipboard.PropertyReferenceImpl;
import com.lanritec.belvarex.data.internal.store.DataStoreRowSet;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class contains the SQL ResultSet information from a JDBC query in a format that is both serializable and presentable.
 */
public class RowSet implements DataStoreRowSet, Serializable
{
  private static final String VERSION = ModuleVersion.register("$Id: RowSet.java 191442 2016-05-06 13:18:56Z JordanBlake $");
  private static final long serialVersionUID = 7526472395622876147L;

  /** Logger for the class */
  private static final LogHelper oLog = new LogHelper(RowSet.class);

  /** The memory table to store the information */
  protected InMemoryStringTable mMemoryTable;

  /** Boolean that will be set to true when sort() is called */
  private boolean mIsSorted = false;

  /**
   * This method creates a new RowSet object
   */
  public RowSet()
  {
    super();
    // The table stays null until a constructor assigns it, so every delegating method below throws
    // NullPointerException on a RowSet built with the no-argument constructor or after clear() or
    // close().
    clear();
  }

  /**
   * This method creates a new RowSet object
   * @param aMapping pages whose pyPropertyName values give the column names
   */
  public RowSet(ClipboardProperty aMapping)
  {
    super();
    clear();

    ClipboardPageAPI idxPage = null;
    String columnName = null;

    // Format the array to hold the column names
    List<String> columnNames = new ArrayList<String>(aMapping.size());
    // Clipboard page lists are one-based, so the loop runs from 1 through size() inclusive; a list
    // of N mapping pages yields N columns in the same order.
    for (int mapColIdx = 1; mapColIdx <= aMapping.size(); mapColIdx++) 
    {    
      idxPage = (ClipboardPageAPI)aMapping.getPageValue(mapColIdx);
      // A page without pyPropertyName still adds an entry, so column positions always match
      // mapping positions.
      columnName = idxPage.getRawString("pyPropertyName", false);
      columnNames.add(columnName);
    }
    mMemoryTable = new InMemoryStringTable(columnNames);
  }

  /**
   * This method creates a new RowSet object
   * @param columnNames
   * @param aData 
   */
  public RowSet(List<String> columnNames, List<List<Object>> aData) 
  {
    super();
    clear();
    mMemoryTable = new InMemoryStringTable(columnNames, aData);
  }

  /**
   * This method resets the RowSet
   */
  public void clear()
  {
    // Only drops the reference; unlike close() it does not empty the table first.
    mMemoryTable = null;
  }

  /**
   * This method returns the current row as a List of Objects.
   */
  List<Object> asObjectList() 
  {
    return mMemoryTable.asObjectList();
  }

  /**
   * This advances the internal position cursor to the next row in the RowSet.
   * @return true if there remain more rows in the RowSet, false otherwise. 
   */
  public boolean next()
  {
    return mMemoryTable.next();
  }

  /**
   * This attempts to move the internal position cursor to a previous row in the RowSet.
   * @return true if there remain more rows in the RowSet that are prior to the current row, false otherwise.
   */
  public boolean prev() 
  {
    return mMemoryTable.prev();
  }

  /**
   * This method is called to close a RowSet. The in memory representation of the text data is discarded.
   */
  public void close()
  {
    // The table is emptied before the reference is dropped, so other holders of the same table
    // also see it empty; a second close() throws NullPointerException.
    mMemoryTable.clear();
    mMemoryTable = null;
  }

  /**
   * This method returns a row from a RowSet as a StringMap of the form <Column Name, Value>.
   * @return current row as a map of <Column Name, Object>.
   */
  public StringMap asMap() 
  {
    return mMemoryTable.asMap();
  }

  /**
   * This method returns a row from a RowSet as a List of Objects, in the same order as the columns are given.
   * @return current row as a list of objects.
   */
  public List<Object> asList() 
  {
    return mMemoryTable.asList();
  }

  /**
   * This method returns a row from a RowSet as an Array of objects, in the same order as the columns are given.
   * @return current row as an Array of objects.
   */
  public Object[] asArray() 
  {
    return mMemoryTable.asArray();
  }

  /** 
   * Moves the cursor to the given row number in this RowSet object.
   * @param aRow
   * @return true if the cursor is moved to a position, false otherwise
   */
  public boolean absolute(int aRow) 
  {
    // Row numbers are passed through unchanged; the table decides whether they are one-based and
    // how out-of-range values are reported.
    return mMemoryTable.absolute(aRow);
  }

  /**
   * Moves the cursor to the front of this RowSet object, just before the first row.
   * @return the result reported by the memory table
   */
  public boolean beforeFirst() 
  {
    return mMemoryTable.beforeFirst();
  }

  /**
   * Moves the cursor to the last row in this RowSet object.
   * @return true if the cursor is on a valid row; false if there are no rows.
   */
  boolean last()
  {
    return mMemoryTable.last();
  }

  /**
   * This method returns the number of rows in a RowSet.
   * @return total number of rows in the result set 
   */
  @Override
  public int size()
  {
    return mMemoryTable.size();
  }

  /**
   * This method adds the column columnName to the RowSet.
   * @param columnName
   * @return false if column already exists, else true.
   */
  public boolean addColumn(String columnName) 
  {
    return mMemoryTable.addColumn(columnName);
  }

  /**
   * This method adds a row to a RowSet. The position is defined by aPos, where the first row is at position 1.
   * @param aPos target position for writing values
   * @param aValues is a StringMap of <Column Name, Object>
   */
  public void addRow(int aPos, StringMap aValues)
  {
    // Positions start at 1, so inserting at 1 places the row ahead of every existing row.
    mMemoryTable.insertRow(aPos, aValues);
  }

  /**
   * This method adds a row to a RowSet. The position is defined by aPos, where the first row is at position 1.
   * @param aPos target position for writing values
   * @param aValues is a StringMap of <Column Name, Object>
   * @param aClassName class name passed to the memory table along with the row
   */
  public void addRow(int aPos, StringMap aValues, String aClassName)
  {
    mMemoryTable.insertRow(aPos, aValues, aClassName);
  }

  /**
   * This method checks if there are any unknown column names in the potential row and adds them to the memory table
   * @param aPotentialRow the potential row
   * @return set of newly added column names
   */
  public Set<String> addUnknownColumnsFromPotentialRow(StringMap aPotentialRow)
  {
    return mMemoryTable.addUnknownColumnsFromPotentialRow(aPotentialRow);
  }

  /**
   * This method updates a specific cell in the memory table based off of the row number and column number. Returns true if the update was successful;
   * false otherwise.
   * @param aRow count starts at one.
   * @param aCol count starts at one.
   * @param aValue value that should be saved for the cell determined by the parameters.
   * @return true if the value was saved, false otherwise.
   */
  public boolean updateProperty(int aRow, int aCol, Object aValue)
  {
    // Both indexes are one-based; row 1, column 2 addresses the second cell of the first row.
    return mMemoryTable.updateValue(aRow, aCol, aValue);
  }

  /**
   * This method is like {@link #updateProperty(int, int, Object)}, but locates the row based on the given row list.
   * 
   * @param aRow row which should be updated.
   * @param aCol index of column which should be updated, count starts at one.
   * @param aValue value that should be saved for the cell determined by the parameters.
   * @return true if the value was saved, false otherwise
   */
  public boolean updateProperty(List<Object> aRow, int aCol, Object aValue)
  {
    return mMemoryTable.updateValue(aRow, aCol, aValue);
  }

  /**
   * This method removes a specific row from a RowSet.
   * @param aRow row to be removed
   * @return true if the row was removed, false otherwise
   */
  public boolean remove(int aRow) 
  {
    return mMemoryTable.remove(aRow);
  }

  /**
   * This method returns the location of a certain column from the RowSet.
   * @param columnName Is the column name
   * @return the location of the column
   */
  public int getColumnIndex(String columnName) 
  {
    return mMemoryTable.getColumnIndex(columnName);
  }
  
  /**
   * This method returns the position of the passed in list of Objects (ie. row).
   * 
   * @param mCurrentInMemoryRow List of row objects to be looked up.
   * @return The position that the row was found at.
   */
  public int indexOf(List<Object> mCurrentInMemoryRow)
  {
    return mMemoryTable.indexOf(mCurrentInMemoryRow);
  }

  /**
   * This method returns the column name at position oneBasedIndex
   * @param oneBasedIndex
   * @return the column name at position oneBasedIndex.
   */
  public String getColumnName(int oneBasedIndex) 
  {
    return mMemoryTable.getColumnName(oneBasedIndex);
  }

  /**
   * This method returns the number of columns in a RowSet.
   * @return number of columns in the RowSet.
   */
  public int getColumnCount()
  {
    return mMemoryTable.getColumnCount();
  }

  /**
   * This method returns a list of column names.
   * @return list of column names in the RowSet
   */
  public List<String> getColumnNames() 
  {
    return mMemoryTable.getColumnNames();
  }

  /**
   * This method returns a set of column names.
   * @return set of column names in the RowSet
   */
  public Set<String> getColumnNamesSet() 
  {
    return mMemoryTable.getColumnNamesSet();
  }

  /**
   * This method returns a Map(ColumnName, Index (ZeroBased)) of column names.
   * @return map of column names to their indexes in the RowSet
   */
  public Map<String, Integer> getColumnNamesAndIndex() 
  {
    return mMemoryTable.getColumnNamesAndIndex();
  }

  /**
   * This method sorts the RowSet on the given attributes.
   * Will return false in case no sorting is done.
   * @param aSortKey The keys may either be a full property name or short aliases.
   * @param aSortOrder true is sort ascending, false for descending
   * @param aComparators comparator methods passed on to the row comparator
   * @return true if sort completed normally
   */
  public boolean sort(String[] aSortKey, boolean[] aSortOrder, Method[] aComparators) 
  {
    //If no sort key, sort order or comparator is provided, rows are left as is.
    if( aSortKey == null && aSortOrder == null && aComparators == null )
    {
      mIsSorted = false;
      return false;
    }

    //Array which will correspond to the column index for sortKey
    int sortKeys[] = new int[aSortKey.length];
    // Keys with no matching column keep the value -1, so the comparator can tell them apart from
    // column 0.
    Arrays.fill(sortKeys, -1); 

    for(int idx = 0; idx < aSortKey.length; idx++ )
    {   
      boolean foundKey = false;
      for( int i = 0; i < mMemoryTable.getColumnCount(); i++ )
      {
        // getColumnName is one-based while sortKeys holds zero-based positions, hence i + 1 here
        // and plain i when stored.
        String columnName = mMemoryTable.getColumnName(i + 1);

        // first, test against the column name prefixed with "."
        if( aSortKey[idx].equalsIgnoreCase(StringUtils.concat(0, ".", columnName)) )
        {
          sortKeys[idx] = i;
          foundKey = true;
          break;
        }
        // otherwise match the first property of the sort key against the column
        else if ( PropertyReferenceImpl.getFirstProperty(aSortKey[idx]).equalsIgnoreCase(columnName) )
        {
          sortKeys[idx] = i;
          foundKey = true;
          break;
        }
      }
      // An unmatched key only logs a warning and the sort still goes ahead using the remaining
      // keys.
      if(!foundKey)
        oLog.warn("Tried sorting on a property - " + aSortKey[idx] + " which is not selected as data for this light weight list. Will ignore this sort key.");
    }
    Comparator comp = new MemoryTableComparator(sortKeys, aSortKey, aSortOrder, aComparators);
    ArrayList rowSetAL = new ArrayList();

    // The cursor is reset first so the copy includes every row whatever its previous position.
    mMemoryTable.beforeFirst();
    while( mMemoryTable.next() ) 
    {
      rowSetAL.add( mMemoryTable.asList() );
    }
    // Collections.sort is stable, so rows that compare equal keep their original relative order.
    Collections.sort(rowSetAL, comp);

    // The table is cleared and refilled in sorted order, leaving the cursor wherever the cleared
    // table puts it.
    mMemoryTable.clear();
    for( Object row : rowSetAL )
    {
      mMemoryTable.insertRow((List<Object>)row);
    }
    mIsSorted = true;
    
    return true;
  } 

  /**
   * @see com.lanritec.belvarex.data.internal.store.DataStoreRowSet#estimateDataSize()
   * @return Returns the size of the image in bytes( which is an estimate, not exact).
   */
  public int estimateDataSize()
  {
    int size = 0;

    // Returns 0 for a cleared or closed RowSet rather than throwing, unlike the other methods.
    if( mMemoryTable != null )
      size += mMemoryTable.estimateDataSize();
    return size;
  }

  /**
   * This method moves a row to a new position.
   * @param aSourceIndex
   * @param aTargetIndex
   */
  public void reorder(int aSourceIndex, int aTargetIndex) 
  {
    mMemoryTable.reorder(aSourceIndex, aTargetIndex);
  }

  /**
   * This method returns the table.
   * @return list of the table
   */
  public List<List<Object>> asTable()
  {
    return mMemoryTable.asTable();
  }
}
