/*
 * Presents a row set as a page list, with random access to rows and columns, sorting and edits,
 * plus an optional per-row store of message lists. Row access is cursor-based: getRow and
 * getRowAsList first move the row set to the requested row, so they share its current position.
 * Messages are keyed by the row list object itself, so callers pass the List returned by
 * getRowAsList to setMessages, getMessages and clearMessages. remove clears a row's messages after
 * removing the row.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.VirtualPageList;
import com.lanritec.belvarex.data.internal.store.DataStoreRowSet;
import com.lanritec.belvarex.data.internal.store.rdbms.RowSet;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An implementation of a VirtualPageList, which operates on an internal DataStoreRowSet.
 */
public class VirtualPageListImpl implements VirtualPageList, Serializable
{
  /**
   * <p>Object fingerprint, based on ID, maintained by the version control system.</p>
   */
  @SuppressWarnings("unused")
  private final static String VERSION = ModuleVersion.register("$Id: VirtualPageListImpl.java 91390 2014-05-30 07:54:15Z DevUserD $");

  private static final long serialVersionUID = 7637472295622997257L;
  
  /**
   * Typed as DataStoreRowSet, but almost every method casts it to RowSet, so a row set of any
   * other type supports only size().
   */
  private final DataStoreRowSet mRowSet;
  /**
   * Maps each row list to its message slots. It is created lazily as an IdentityHashMap, so rows
   * match by instance rather than by equal contents; the second constructor may supply any map
   * instead.
   */
  Map<List<Object>, List<List>> mMessages;
  
  public VirtualPageListImpl(DataStoreRowSet aRowSet)
  {
    mRowSet = aRowSet;
  }

  public VirtualPageListImpl(RowSet aRowSet, Map aMessages)
  {
    mRowSet = aRowSet;
    mMessages = aMessages;
  }

  public int getColumnIndex(String columnName)
  {
    return ((RowSet)mRowSet).getColumnIndex(columnName);
  }

  public String getColumnName(int oneBasedIndex)
  {
    return ((RowSet)mRowSet).getColumnName(oneBasedIndex);
  }

  /**
   * Stores aMsgs in slot aIndex of the row's slot list, which is padded with nulls to
   * aRow.size()+2 entries. For example, a row of 3 values gets slots 0 to 4, and a larger index
   * throws IndexOutOfBoundsException. The map is created only when aMsgs is non-null, and a
   * negative index stores nothing.
   */
  public void setMessages(List<Object> aRow, List aMsgs, int aIndex)
  {
    if (mMessages == null && aMsgs != null)
    {
      mMessages = new IdentityHashMap<List<Object>, List<List>>();
    }
    if (mMessages != null && aIndex>=0)
    {
      List<List> rowMessageList = mMessages.get(aRow);
      if (rowMessageList==null)
      {
        rowMessageList = new ArrayList<List>(aRow.size()+2);
        mMessages.put(aRow, rowMessageList);
      }
      if (rowMessageList.size() < aRow.size()+2)
      {
        for (int i= rowMessageList.size();i < aRow.size()+2; i++)
          rowMessageList.add(null);
      }
      rowMessageList.set(aIndex, aMsgs);
    }    
  }

  /**
   * Returns null when there is no map, no entry for the row, or the index falls outside the row's
   * slots.
   */
  public List getMessages(List<Object> aRow, int aIndex)
  {
    if (mMessages != null)
    {
      List<List> messageList = mMessages.get(aRow);
      if (messageList != null && messageList.size()>aIndex && aIndex>=0)
      {
        return messageList.get(aIndex);
      }
    }
    return null;
  }

  // aRow is the instance of List<Object> returned by getRowAsList(), not an integer
  public void clearMessages(List<Object> aRow)
  {
    if (mMessages!=null)
    {
      mMessages.remove(aRow);
    }
  }

  public List<Object> getRowAsList(int aRow)
  {
    ((RowSet) mRowSet).absolute(aRow);
    return ((RowSet) mRowSet).asList();
  }

  public Object[] getRow(int aRow)
  {
    ((RowSet) mRowSet).absolute(aRow);
    return ((RowSet) mRowSet).asArray();
  }
  
  public int estimateDataSize()
  {
    int estimatedSize = 16; // A couple of object headers
    estimatedSize += ((RowSet) mRowSet).estimateDataSize();
    return estimatedSize;
  }
  
  public int getColumnCount()
  {
    return ((RowSet)mRowSet).getColumnCount();
  }
  
  public List<String> getColumnNames()
  {
    return ((RowSet)mRowSet).getColumnNames();
  }

  public Set<String> getColumnNamesSet()
  {
    return ((RowSet)mRowSet).getColumnNamesSet();
  }
  
  public Map<String, Integer> getColumnNamesAndIndex()
  {
    return ((RowSet)mRowSet).getColumnNamesAndIndex();
  }
  
  public int size()
  {
    return mRowSet.size();
  }

  public void close()
  {
    ((RowSet)mRowSet).close();
  }
  
  public boolean sort(String[] aSortKey, boolean[] aSortOrder, Method[] aComparators)
  {
    return ((RowSet)mRowSet).sort(aSortKey, aSortOrder, aComparators);
  }

  public boolean remove(int aRow)
  {
    // The row is read before it is removed so that its messages can be cleared afterwards; this
    // method always returns true.
    List<Object> removedRow = getRowAsList(aRow);
    ((RowSet)mRowSet).remove(aRow);
    clearMessages(removedRow);
    return true;
  }

  public boolean updateProperty(int aRow, int aCol, Object aValue)
  {
    return ((RowSet)mRowSet).updateProperty(aRow, aCol, aValue);
  }

  public boolean updateProperty(List<Object> aRow, int aCol, Object aValue)
  {
    return ((RowSet)mRowSet).updateProperty(aRow, aCol, aValue);
  }

  public boolean addColumn(String aColumnName)
  {
    return ((RowSet)mRowSet).addColumn(aColumnName);
  }

  public void addRow(int aPos, StringMap aValues)
  {
    ((RowSet)mRowSet).addRow(aPos, aValues);
  }

  public void addRow(int aPos, StringMap aValues, String aClassName)
  {
    ((RowSet)mRowSet).addRow(aPos, aValues, aClassName);
  }

  public Set<String> addUnknownColumnsFromPotentialRow(StringMap aPotentialRow)
  {
    return ((RowSet)mRowSet).addUnknownColumnsFromPotentialRow(aPotentialRow);
  }

  public int indexOf(List<Object> mCurrentInMemoryRow)
  {
    return ((RowSet)mRowSet).indexOf(mCurrentInMemoryRow);
  }

  public void reorder(int aSourceIndex, int aTargetIndex)
  {
    ((RowSet)mRowSet).reorder(aSourceIndex, aTargetIndex);
  }

  public List<List<Object>> getDataAsTable()
  {
    return ((RowSet)mRowSet).asTable();
  }
  
  public boolean hasMessage()
  {
    // Counts rows that have a message entry, so a row whose slots are all null still makes this
    // return true.
    if (mMessages==null || mMessages.size()<=0)
      return false;
    else
      return true;
  }

}
