package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.internal.clipboard.VirtualClipboardPropertyImpl;
import com.lanritec.belvarex.exec.external.util.MemoryEstimation;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * A special-purpose data structure that stores rows of data in memory, with named columns and a
 * current row cursor.
 */
public class InMemoryStringTable implements Serializable {
    private static final long serialVersionUID = 7526482295622876147L;
    private static final String VERSION = ModuleVersion.register("$Id: InMemoryStringTable.java 121673 2015-01-23 07:18:00Z jdoe $");

    /**
     * The "physical" data we will store and retrieve
     */
    private List<List<Object>> mData = null;

    /**
     * Index to current row in data table
     */
    private int mCurrentRowCursor = -1;

    /**
     * Ordered column name list
     */
    private List<String> mColumnNames = null;

    /**
     * Column name to index map
     */
    private Map<String, Integer> mColumnNamesAndIndex = null;

    /**
     * Used to perform less expensive inserts
     */
    private List<Object> mRepresentativeRow = null;

    /**
     * Construct this object from a list of column names.
     */
    public InMemoryStringTable(List<String> aColumnNames)
    {
        // The initial capacity is sized from the column count, not from any expected row count;
        // rows are added later by insertRow.
        mData = new ArrayList<>(aColumnNames.size());
        // The column names are copied so that later addColumn calls change only this table's list,
        // not the caller's.
        mColumnNames = new ArrayList<>(aColumnNames);
        populateColumnNamesAndIndex();
    }

    /**
     * Rebuilds the name-to-index map from mColumnNames; with a duplicate name, the later position
     * wins because put overwrites, so getColumnIndex returns the last occurrence.
     */
    private void populateColumnNamesAndIndex()
    {
        mColumnNamesAndIndex = new HashMap<>(mColumnNames.size());
        for(int i=0; i<mColumnNames.size(); i++)
            mColumnNamesAndIndex.put(mColumnNames.get(i), i);
    }

    /**
     * Construct this object from the passed list of column names and passed list of list of data that will be
     * loaded in to the object.
     */
    public InMemoryStringTable(List<String> aColumnNames, List<List<Object>> aData)
    {
        // A non-null aData is stored as given, not copied, so the caller and this table share the
        // same row lists and changes through either are visible to both.
        mData = aData != null ? aData : new ArrayList<List<Object>>(aColumnNames.size());
        mColumnNames = new ArrayList<>(aColumnNames);
        populateColumnNamesAndIndex();
    }

    /**
     * Return the number of "rows" in the table.
     */
    public int size()
    {
        return mData.size();
    }

    /**
     * Return the number of columns.
     */
    public int getColumnCount() { return mColumnNames.size(); }

    /**
     * Get the value of a <I>1-based</I> column in the current row, or null if it is not a String.
     */
    public String getString(int aOneBasedColumnIdx)
    {
        // Reads the row under the cursor; with the cursor before the first or after the last row,
        // the list get throws IndexOutOfBoundsException rather than returning null.
        Object stringValue = getDataRow(mCurrentRowCursor).get(aOneBasedColumnIdx-1);
        if(stringValue instanceof String) {
            return (String)stringValue;
        }
        // A cell holding a non-String object, for example a VirtualClipboardPropertyImpl, reads as
        // null here.
        return (String)null;
    }

    /**
     * Get the column name given a <I>1-based</I> column index.
     *
     * @param aOneBasedColumnIdx Must be >= 1 and <= the value returned from {@link #getColumnCount}.
     */
    public String getColumnName(int aOneBasedColumnIdx)
    {
        return mColumnNames.get(aOneBasedColumnIdx-1);
    }

    /**
     * Get the <I>0-based</I> column index given a column name, or -1 if there is no such column.
     */
    public int getColumnIndex(String columnName)
    {
        Integer index = mColumnNamesAndIndex.get(columnName);
        return index == null ? -1 : index.intValue();
    }

    /**
     * Return the ColumnNamesAndIndex Map.  CANNOT, ever, be modified by calling code.
     */
    public Map<String, Integer> getColumnNamesAndIndex()
    {
        return mColumnNamesAndIndex;
    }

    /**
     * Return a list of the column names.  CANNOT, ever, be modified by calling code.
     */
    public List<String> getColumnNames()
    {
        return mColumnNames;
    }

    /**
     * Return set of the column names.  CANNOT, ever, be modified by calling code.
     */
    public Set<String> getColumnNamesSet()
    {
        return mColumnNamesAndIndex.keySet();
    }

    /**
     * Add a column, filling it with empty strings in every existing row.
     * @return false if the column already exists
     */
    public boolean addColumn(String columnName)
    {
        // Every existing row gets one more cell so that row width keeps matching getColumnCount,
        // which updateValue(List, int, Object) checks.
        if (!mColumnNamesAndIndex.containsKey(columnName)) {
            mColumnNames.add(columnName);
            mColumnNamesAndIndex.put(columnName, mColumnNames.size()-1);
            for (List<Object> row : mData) {
                row.add("");
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Update the value of a cell based on <I>1-based</I> row and column indexes.
     *
     * @param oneBasedRowIdx Must be >= 1 and <= the value returned from {@link #size}.
     * @param oneBasedColumnIdx Must be >= 1 and <= the value returned from {@link #getColumnCount}.
     */
    public boolean updateValue(int oneBasedRowIdx, int oneBasedColumnIdx, Object aValue)
    {
        if(oneBasedRowIdx < 1 || oneBasedColumnIdx < 1) {
            return false;
        }
        // Only values below 1 are rejected; an index past the last row or column throws
        // IndexOutOfBoundsException from the list.
        getDataRow(oneBasedRowIdx - 1).set(oneBasedColumnIdx - 1, aValue);
        return true;
    }

    /**
     * Update the value of a cell in the passed row based on  <I>1-based</I> column index.
     * <p>
     * This routine DOES NOT update the value of Representative Row.
     *
     * @param oneBasedColumnIdx Must be >= 1 and <= the value returned from {@link #getColumnCount}.
     */
    public boolean updateValue(List<Object> aRow, int oneBasedColumnIdx, Object aValue)
    {
        if(oneBasedColumnIdx < 1) {
            return false;
        }

        // A row whose width differs from the current column count, such as one built before
        // addColumn, is left unchanged and false is returned.
        if(aRow.size() == getColumnCount())
        {
            aRow.set(oneBasedColumnIdx - 1, aValue);
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Insert a copy of the given row at the current row position and move the cursor past it.
     * <p>
     * If the current row index is negative, then the row will be appended to the end of the table.
     */
    public void insertRow(List<Object> aValues)
    {
        // The cursor is the insertion point, so after an insert it points at the row that follows
        // the new one; repeated inserts therefore keep their call order.
        if(mCurrentRowCursor < 0) {
            // A negative position would insert at the beginning of the table; append instead.
            mCurrentRowCursor = mData.size();
        }

        // The row is copied so the caller may reuse aValues, including the shared scratch row from
        // getRepresentativeRowWithEmptyStrings.
        List<Object> rowToInsert = deepCopyList(aValues);

        mData.add(mCurrentRowCursor, rowToInsert);
        // Example: cursor 2 on a 5-row table inserts at zero-based 2, moves the old row 2 to 3,
        // and leaves the cursor at 3.
        mCurrentRowCursor++;
    }

    /**
     * Insert the given row at the specified 1-based position.
     * <p>
     * Passed index must be valid position for insertion.
     */
    public void insertRow(int oneBasedIdx, List<Object> aValues)
    {
        setPositionForRowInsert(oneBasedIdx);
        insertRow(aValues);
    }

    /**
     * Insert the values of the given map as a row at the current row position.
     * Columns missing from the map are filled with empty strings.
     */
    public void insertRow(StringMap row)
    {
        insertRow(row, null);
    }

    @SuppressWarnings("deprecation")
    private void insertRow(StringMap row, String aClassName)
    {
        // This is the shared scratch row; insertRow(List) copies it, so the next call may clear
        // and reuse it.
        List<Object> newRow = getRepresentativeRowWithEmptyStrings();

        if (row != null) {

            Set<String> columnNames = row.keySet();

            for (String columnName : columnNames) {

                // If we're adding a row from the class table, don't add pxObjClass to the row
                if ("pxObjClass".equalsIgnoreCase(columnName) &&
                        aClassName != null && aClassName.equalsIgnoreCase(row.getString(columnName))) {
                    continue;
                } else {
                    // A map key that is not a column gives index -1 and set throws
                    // IndexOutOfBoundsException; call addUnknownColumnsFromPotentialRow first to
                    // add such keys.
                    int columnNumberForColumnName = getColumnIndex(columnName);
                    newRow.set(columnNumberForColumnName, row.getString(columnName));
                }

            }
        }

        this.insertRow(newRow);
    }

    public void insertRow(int oneBasedIdx, StringMap row)
    {
        setPositionForRowInsert(oneBasedIdx);
        insertRow(row, null);
    }

    public void insertRow(int oneBasedIdx, StringMap row, String aClassName)
    {
        setPositionForRowInsert(oneBasedIdx);
        insertRow(row, aClassName);
    }

    private void setPositionForRowInsert(int oneBasedIdx)
    {
        int zeroBasedIdx = oneBasedIdx -1;

        // Valid one-based positions are 1 through size()+1, where size()+1 appends.
        if (!isIndexAValidRowForInsert(zeroBasedIdx)) {
            throw new IndexOutOfBoundsException("Specified index " + oneBasedIdx + "is outside the valid range for this table.");
        }

        mCurrentRowCursor = zeroBasedIdx;
    }

    /**
     * Copies the elements of the input list into a new row for internal use.
     */
    private List<Object> deepCopyList(List<Object> aListToCopy)
    {
        List<Object> rowToInsert = getUnitializedRow();
        // This is a shallow copy: the new list holds the same cell objects, not copies of them.
        rowToInsert.addAll(aListToCopy);

        return rowToInsert;
    }

    /**
     * Remove the given row from the table.
     * <p>
     * The current row index is decremented, if necessary.
     *
     * @param aOneBasedIdx
     * @return true if successfully removed.
     */
    public boolean remove(int aOneBasedIdx)
    {
        if (!isIndexAValidRow(aOneBasedIdx-1)) {
            return false;
        }
        mData.remove(aOneBasedIdx-1);
        // The one-based index equals the zero-based index of the row after the removed one, so the
        // cursor steps back only when it was on or past the removed row, keeping it on the same
        // row or on the row that took the removed row's place.
        if (mCurrentRowCursor >= aOneBasedIdx) {
            mCurrentRowCursor--;
        }
        return true;
    }

    /**
     * Return true if there is at least one more row after the current row.  Return
     * false otherwise.
     */
    public boolean hasNext()
    {
        // On an empty table isLast compares the cursor with -1, so the empty check stops a cursor
        // of -1 from counting as last.
        return !isTableEmpty() && !isLast() && !isAfterLast();
    }

    /**
     * Returns a copy of the current row, to prevent calling code from modifying the internal data.
     */
    public List<Object> asObjectList()
    {
        List<Object> tempRow = new ArrayList<>();

        for(int colIdx = 0; colIdx < mColumnNames.size(); colIdx++)
        {
            // Only the first getColumnCount cells are copied; a wider row has its extra cells left
            // out.
            tempRow.add(getDataRow(mCurrentRowCursor).get(colIdx));
        }

        return tempRow;
    }

    /**
     * Return a map for this row
     */
    public StringMap asMap()
    {
        StringMap instancePage = null;

        // Outside a valid row, null is returned instead of throwing, unlike getString.
        if (isTableEmpty() || isBeforeFirst() || isAfterLast()) {
            return null;
        }
        instancePage = new HashStringMap();
        for (int columnIdx = 0; columnIdx < mColumnNames.size(); columnIdx++) {
            instancePage.putString(mColumnNames.get(columnIdx), getString(columnIdx+1));
        }

        return instancePage;
    }

    public List<Object> asList()
    {
        if (isTableEmpty() || isBeforeFirst() || isAfterLast()) {
            return null;
        }
        else {
            // This returns the live row, not a copy, so changes to it change the table.
            return getDataRow(mCurrentRowCursor);
        }
    }

    public Object[] asArray()
    {
        if (isTableEmpty() || isBeforeFirst() || isAfterLast()) {
            return null;
        }
        Object[] tempArray = new Object[mColumnNames.size()];
        // The array is sized to the column count; toArray allocates a new array if the row is
        // longer, and that new array is then ignored.
        getDataRow(mCurrentRowCursor).toArray(tempArray);
        return tempArray;
    }

    public void clear()
    {
        mData.clear();
        mCurrentRowCursor = -1;
    }

    public boolean isTableEmpty()
    {
        return mData.isEmpty();
    }

    public boolean absolute(int oneBasedIdx)
    {
        // isIndexAValidRow takes a zero-based index, hence the -1 here.
        if (!isIndexAValidRow(oneBasedIdx - 1)) {
            return false;
        }

        mCurrentRowCursor = oneBasedIdx - 1;
        return true;
    }

    private boolean isIndexAValidRow(int aIdx)
    {
        return !isTableEmpty() && aIdx >= 0 && aIdx < mData.size();
    }

    private boolean isIndexAValidRowForInsert(int aIdx)
    {
        return aIdx >= 0 && aIdx <= mData.size();
    }

    public boolean first()
    {
        if (isTableEmpty()) {
            return false;
        }
        mCurrentRowCursor = 0;
        return true;
    }

    public boolean last()
    {
        if (isTableEmpty()) {
            return false;
        }
        mCurrentRowCursor = mData.size() - 1;
        return true;
    }

    public boolean beforeFirst()
    {
        // On an empty table the cursor is left unchanged and false is returned, the same as in
        // first, last and afterLast.
        if (isTableEmpty()) {
            return false;
        }
        mCurrentRowCursor = -1;
        return true;
    }

    public boolean afterLast()
    {
        if (isTableEmpty()) {
            return false;
        }
        mCurrentRowCursor = mData.size();
        return true;
    }

    public boolean isAfterLast()
    {
        return mCurrentRowCursor >= mData.size();
    }

    public boolean isBeforeFirst()
    {
        return mCurrentRowCursor < 0;
    }

    public boolean isLast()
    {
        return mCurrentRowCursor == mData.size() - 1;
    }

    public boolean prev()
    {
        // The cursor never goes below -1, so repeated prev calls stay before the first row.
        if (mCurrentRowCursor >= 0) {
            mCurrentRowCursor--;
        }
        return ! isBeforeFirst();
    }

    public boolean next()
    {
        // The cursor never goes past size(), so repeated next calls stay after the last row.
        if (mCurrentRowCursor < mData.size()) {
            mCurrentRowCursor++;
        }
        return ! isAfterLast();
    }

    public List<Object> getRepresentativeRowWithEmptyStrings()
    {
        // The returned list is the shared mRepresentativeRow; a second call clears and refills the
        // same list, changing what the first caller holds.
        List<Object> rowToInitialized = getScratchRow();
        for (int colIdx = 0; colIdx < getColumnCount(); colIdx++) {
            rowToInitialized.add(colIdx,"");
        }

        return rowToInitialized;
    }

    /**
     * Helper method to return the row list stored in the mData structure
     */
    private List<Object> getDataRow(int aIdx)
    {
        return mData.get(aIdx);
    }

    /**
     * Given a row, return its 1-based position in the table.  Return -1 if not an element of the
     * table.
     */
    public int indexOf(List<Object> aCurrentInMemoryRow)
    {
        for(int i = 0; i< mData.size(); i++) {
            // This matches by reference, not equals, so it finds only row lists taken from this
            // table, such as those from asList.
            if(aCurrentInMemoryRow == mData.get(i)) {
                return i+1;
            }
        }
        return -1;
    }

    /**
     * Get the shared scratch row, emptied.
     * <p>
     * Don't inadvertently use this routine twice!  If you do, you'll get back the same list both times!
     */
    private List<Object> getScratchRow()
    {
        if (mRepresentativeRow == null) {
            mRepresentativeRow = getUnitializedRow();
        } else {
            mRepresentativeRow.clear();
        }
        return mRepresentativeRow;
    }

    /**
     * Get an empty row with capacity for all columns.
     */
    private List<Object> getUnitializedRow()
    {
        return new ArrayList<>(getColumnCount());
    }

    public void sort()
    {
        // Orders rows by the value of their first column
        class RowComparator implements Comparator
        {
            @Override
            public int compare(Object o1, Object o2)
            {
                List<String> row1 = (List<String>)o1;
                List<String> row2 = (List<String>)o2;

                // The sort compares first cells as Strings; a non-String first cell throws
                // ClassCastException, and a null one throws NullPointerException.
                return row1.get(0).compareTo(row2.get(0));
            }
        }
        Collections.sort(mData, new RowComparator());
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // The hash uses only the row data, matching equals, which ignores column names and cursor
        // position.
        result = prime * result + ((mData == null) ? 0 : mData.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object aObj)
    {
        if(aObj instanceof InMemoryStringTable)
        {
            InMemoryStringTable that = (InMemoryStringTable) aObj;

            if (this.mData.size() != that.mData.size()) {
                return false;
            }

            // Loop through the rows
            //
            for (int rowIdx = 0; rowIdx < this.mData.size(); rowIdx++) {
                List<Object> lh_row = this.mData.get(rowIdx);
                List<Object> rh_row = that.mData.get(rowIdx);

                if (lh_row.size() != rh_row.size()) {
                    return false;
                }

                // Loop through the columns
                //
                for (int colIdx = 0; colIdx < lh_row.size(); colIdx++) {
                    // A null cell in this table throws NullPointerException here instead of
                    // comparing as unequal.
                    if (!(lh_row.get(colIdx)).equals(rh_row.get(colIdx))) {
                        return false;
                    }
                }
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    Set<String> findColumnsNotInPotentialRow(StringMap potentialRow,
                                             String aClassName)
    {
        Set<String> newColumnNames = new HashSet<>();
        Iterator iter = potentialRow.entrySet().iterator();

        while(iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            String columnName = (String)entry.getKey();

            // Only names that are not yet columns are collected, so the returned set holds the
            // columns to add.
            if(!getColumnNamesSet().contains(columnName)){
                // If we're adding a row from the class table, don't add pxObjClass to the row:
                if(!("pxObjClass".equalsIgnoreCase(columnName) &&
                        aClassName != null &&
                        entry.getValue().toString().equalsIgnoreCase(aClassName))) {
                    newColumnNames.add(columnName);
                }
            } else {
                continue;
            }
        }
        return newColumnNames;
    }

    public Set<String> addUnknownColumnsFromPotentialRow(StringMap potentialRow)
    {
        // With a null class name the class-column exclusion never applies, so a pxObjClass key is
        // added like any other new column.
        Set<String> newColumns = findColumnsNotInPotentialRow(potentialRow, null);
        for(String newColumn : newColumns) {
            this.addColumn(newColumn);
        }
        return newColumns;
    }

    /**
     * Calculates the estimated memory usage for this table. ArrayList capacity
     * is not taken into account, so this calculation isn't very accurate.
     *
     * Only String and VirtualClipboardPropertyImpl cell values are counted;
     * other objects only add their list entry overhead.
     */
    public int estimateDataSize()
    {
        MemoryEstimation estimator = PREngineProvider.getExec().getMemoryEstimator();
        int estimatedSize = 0;

        // object header
        estimatedSize += 32;

        // column names: the names themselves are not counted, only the
        // ArrayList overhead and the cost of the pointers to the objects
        if(mColumnNames != null) {
            estimatedSize += estimator.getArrayListOverhead(); // underlying array

            // underlying array pointers
            int size = mColumnNames.size();
            estimatedSize += estimator.getArrayListEntryOverhead() * size;
        }

        if(mColumnNamesAndIndex != null){
            // the map is estimated with hash set overheads instead of a precise calculation
            estimatedSize += estimator.getHashSetOverhead();

            int size = mColumnNamesAndIndex.size();
            estimatedSize += estimator.getHashSetEntryOverhead() * size;
        }

        // same rules as columns, only for the representative row
        if(mRepresentativeRow != null) {
            estimatedSize += estimator.getArrayListOverhead(); // underlying array

            for(Iterator<Object> itr = mRepresentativeRow.listIterator();itr.hasNext();) {
                estimatedSize += estimator.getArrayListEntryOverhead();

                Object obj = itr.next();
                if(obj instanceof String) {
                    estimatedSize += estimator.estimateString((String) obj, true, true);
                } else if (obj instanceof VirtualClipboardPropertyImpl) {
                    estimatedSize += ((VirtualClipboardPropertyImpl)obj).estimateDataSize();
                }
            }
        }
        // the outer data list and all of its inner row lists
        if(mData != null){
            estimatedSize += estimator.getArrayListOverhead(); // underlying array
            for(ListIterator<List<Object>> itr = mData.listIterator();itr.hasNext();) {
                estimatedSize += estimator.getArrayListEntryOverhead();

                // same rules as arraylist
                estimatedSize += estimator.getArrayListOverhead();
                int nextIndex = itr.nextIndex();
                List<Object> li = itr.next();
                if (li == null) {
                    // The exception names the index and columns so that a row inserted as null
                    // through the shared aData list can be traced.
                    throw new NullPointerException(String.format("Null row list at index: %s, column names: %s", nextIndex, mColumnNames));
                }
                for(java.util.Iterator<Object> innerIter = li.listIterator();innerIter.hasNext();) {
                    estimatedSize += estimator.getArrayListEntryOverhead();
                    Object obj = innerIter.next();
                    if(obj instanceof String) {
                        estimatedSize += estimator.estimateString((String) obj, true, true);
                    } else if (obj instanceof VirtualClipboardPropertyImpl) {
                        estimatedSize += ((VirtualClipboardPropertyImpl)obj).estimateDataSize();
                    }
                }
            }
        }

        return estimatedSize;
    }

    /**
     * Moves a row from the source index to the target index.
     * @param aSourceIndex 1-based, inclusive index of row that will be moved to the target index
     * @param aTargetIndex 1-based, inclusive index into which row will be inserted.
     */
    public void reorder(int aSourceIndex, int aTargetIndex) {
        if(aSourceIndex == aTargetIndex) {
            return;
        }

        // Only the target index is checked; an out-of-range source throws from remove. The cursor
        // is not adjusted, so it may now point at a different row.
        if (!isIndexAValidRow(aTargetIndex-1)) {
            throw new IndexOutOfBoundsException();
        }

        List<Object> rowToBeInserted = mData.remove(aSourceIndex - 1);
        // The target is taken in the list after removal. Example: moving 1 to 3 in [A,B,C] gives
        // [B,C,A].
        mData.add(aTargetIndex - 1, rowToBeInserted);
    }

    public List<List<Object>> asTable() {
        // This returns the live list of rows, not a copy.
        return mData;
    }


}
