/*
 * Presents a list of DSM clipboard pages as a table: each row is a page, and each column is a
 * named property read as a string. cachedReferences holds one slot per page for that page's row
 * values, and each row is built on first read. addRow, remove and sort change both lists at the
 * same position, so slot i always belongs to page i. Rows and updateProperty columns are 1-based,
 * while getColumnIndex and getColumnName use 0-based column positions. Message handling is not
 * supported.
 */
package com.lanritec.decision.dsm.strategy.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.VirtualPageList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.StringMap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * DSM implementation of a virtual page list vehicle
 */
class DSMVirtualPageList implements VirtualPageList
{

	public static final String				COPYRIGHT	= "Copyright (c) 2013  Pegasystems Inc.";

	public static final String				VERSION		= ModuleVersion.register("$Id: DSMVirtualPageList.java 0 2019-10-10 14:59:40Z - $");

	private String							pyObjClass;

	private List<DSMClipboardPage>			pagesContainer;

	private ArrayList<List<Object>>			cachedReferences;

	private ArrayList<String>				attributeNames;

	private Set<String>					mColumnNamesSet	= null;

	private final static LogHelper			oLog			= new LogHelper(DSMClipboardPage.class);

	private final DSMPropertyInfoProvider	propertyInfoProvider;

	/**
	 * Convert a page list into a DSM VPL.
	 * Rows are 1-based.
	 *
	 * @param pyObjClass DSM class to be used
	 * @param list of dsm clipboard pages
	 * @param attributeNames attributes exposed as columns
	 * @param propertyInfoProvider property metadata for newly added pages
	 */
	DSMVirtualPageList(String pyObjClass, List<DSMClipboardPage> list, String[] attributeNames, DSMPropertyInfoProvider propertyInfoProvider)
	{
		this.pyObjClass = pyObjClass;
		this.propertyInfoProvider = propertyInfoProvider;
		// An empty class name falls back to @baseclass, which addRow then uses when no class is
		// given.
		if (pyObjClass.length() == 0)
		{
			this.pyObjClass = "@baseclass";
		}
		// The caller's list is kept rather than copied, so sort, remove and addRow change it in
		// place.
		pagesContainer = list;
		cachedReferences = new ArrayList<List<Object>>(list.size());
		// Pads the cache with one null per page so that cache positions line up with page
		// positions from the start.
		while (cachedReferences.size() < list.size())
			cachedReferences.add(null);
		// Copied into a mutable list so that addColumn can append to it; the set mirrors the list
		// for fast membership checks.
		this.attributeNames = new ArrayList<String>(Arrays.asList(attributeNames));
		mColumnNamesSet = new HashSet<String>(this.attributeNames);
	}

	public int estimateDataSize()
	{
		int estimatedSize = 0;
		int colCount = getColumnCount();
		// Each row costs 96, plus 24 per cell, plus the estimated string size. For example, 2 rows
		// of 3 columns give 192 + 144 = 336 before string sizes. Calling getRow also builds and
		// caches every row.
		for (int i = 1; i <= pagesContainer.size(); i++)
		{
			String[] row = getRow(i);
			estimatedSize += 96;
			for (int col = 0; col < colCount; col++)
			{
				estimatedSize += 24 + PREngineProvider.getExec().getMemoryEstimator().estimateString(row[col], false);
			}
		}
		return estimatedSize;
	}

	@Override
	public String[] getRow(int aRow)
	{
		List<Object> list = getRowAsList(aRow);
		return list.toArray(new String[list.size()]);
	}

	public List<Object> getRowAsList(int aRow)
	{
		// The row is built once, one string per column in column order. The same list object is
		// returned afterwards, so later updateProperty calls show up in lists already handed out.
		if (cachedReferences.get(aRow - 1) == null)
		{
			DSMClipboardPage dsmClipboardPage = pagesContainer.get(aRow - 1);
			List<Object> results = new ArrayList<Object>();
			for (int i = 0; i < attributeNames.size(); i++)
			{
				results.add(dsmClipboardPage.getString(attributeNames.get(i)));
			}
			cachedReferences.set(aRow - 1, results);
		}

		return cachedReferences.get(aRow - 1);

	}

	public boolean updateProperty(List<Object> aRow, int aCol, Object aValue)
	{
		int indexOfARow = indexOf(aRow);
		if (indexOfARow >= 1)
		{
			return updateProperty(indexOfARow, aCol, aValue);
		}
		return false;
	}

	public int indexOf(List<Object> aCurrentInMemoryRow)
	{
		// List.indexOf compares contents, so it finds the first built row with equal values. Rows
		// never read are null and never match.
		int j = cachedReferences.indexOf(aCurrentInMemoryRow);
		if (j < 0)
			return j;
		return j + 1;
	}

	public int size()
	{
		return pagesContainer.size();
	}

	public int getColumnCount()
	{
		return attributeNames.size();
	}

	public void close()
	{
		if (oLog.isDebugEnabled())
			oLog.debug("############# DSMVirtualPageList::close() called");
	}

	public boolean sort(final String[] aSortKey, final boolean[] aSortOrder, final Method[] aComparators)
	{
		// Returns false without sorting when any array is null or the three lengths differ.
		if (aSortKey == null || aSortOrder == null || aComparators == null || aSortKey.length != aSortOrder.length
				|| aSortOrder.length != aComparators.length)
		{
			return false;
		}

		// Sort the pagesContainer. Mirror the list changes in the cachedReferences. 
		final IdentityHashMap<DSMClipboardPage, List<Object>> map = new IdentityHashMap<DSMClipboardPage, List<Object>>();
		// Pairs each page with its cached row by identity before sorting, so the cache can be put
		// in the new page order afterwards.
		for (int i = 0; i < pagesContainer.size(); i++)
		{
			map.put(pagesContainer.get(i), cachedReferences.get(i));
		}

		Collections.sort(pagesContainer, new Comparator<DSMClipboardPage>()
		{
			@Override
			public int compare(DSMClipboardPage o1, DSMClipboardPage o2)
			{
				int comparison = 0;
				int i = 0;
				Object[] args = new Object[2];
				// Sort keys are tried in order until one gives a non-zero result. Each comparator
				// is a static method called with the two string values and must return an Integer.
				// A false order flag negates the result: -1 with order false becomes 1, which puts
				// o1 after o2.
				while (comparison == 0 && i < aSortKey.length)
				{
					args[0] = o1.getString(aSortKey[i]);
					args[1] = o2.getString(aSortKey[i]);
					try
					{
						comparison = (aSortOrder[i] ? 1 : -1) * ((Integer) aComparators[i].invoke(null, args)).intValue();
						i++;
					}
					catch (Exception e)
					{
						// Any failure is rethrown as PRRuntimeException, including an instance
						// method invoked with a null target or a result that is not an Integer.
						throw new PRRuntimeException("Comparator " + aComparators[i].getName() + " failed: " + e.toString(), e);
					}
				}
				return comparison;
			}
		});

		for (int i = 0; i < pagesContainer.size(); i++)
		{
			cachedReferences.set(i, map.get(pagesContainer.get(i)));
		}
		return true;
	}

	public boolean remove(int aRow)
	{
		// Removes the page and its cache slot at the same position so the two lists stay aligned.
		pagesContainer.remove(aRow - 1);
		cachedReferences.remove(aRow - 1);
		return true;
	}

	/**
	 * Both row and column are 1-based. The page gets the value and any cached row gets the page's
	 * string for it, so the cache stays in sync.
	 */
	public boolean updateProperty(int aRow, int aCol, Object aValue)
	{
		pagesContainer.get(aRow - 1).getProperty(attributeNames.get(aCol - 1)).setValue(aValue);
		if (cachedReferences.get(aRow - 1) != null)
			cachedReferences.get(aRow - 1).set(aCol - 1, pagesContainer.get(aRow - 1).getString(attributeNames.get(aCol - 1)));
		return true;
	}

	public boolean addColumn(final String aColumnName)
	{
		// If the list of columns does not contain this column yet, then it gets added.
		if (!mColumnNamesSet.contains(aColumnName))
		{
			attributeNames.add(aColumnName);
			mColumnNamesSet.add(aColumnName);

			// Also extend the cached rows (if they exist)
			for (List<Object> l : cachedReferences)
			{
				if (l != null)
				{
					// Built rows gain an empty cell so that their length matches the column count.
					// Rows not yet built will read the real value when they are built.
					l.add("");
				}
			}

			return true;
		}
		return false;
	}

	public void addRow(int aPos, StringMap aValues)
	{
		addRow(aPos, aValues, null);
	}

	public void addRow(int aPos, StringMap aValues, String aClassName)
	{
		if (aClassName == null || "".equals(aClassName))
		{
			aClassName = pyObjClass;
		}
		DSMClipboardPage page = new DSMClipboardPageInternal(aClassName, "", propertyInfoProvider);

		if (aValues != null)
		{
			for (String attName : attributeNames)
			{
				String value = aValues.getString(attName);
				// Only non-empty values for existing columns are copied; other keys in aValues are
				// ignored.
				if (value != null && value.length() > 0)
				{
					page.putString(attName, value);
				}
			}
		}

		// aPos is 1-based. With 3 pages, aPos 2 inserts at index 1, and aPos 4 or more appends.
		// The null cache slot means the row is built on its first read.
		if (aPos <= pagesContainer.size())
		{
			pagesContainer.add(aPos - 1, page);
			cachedReferences.add(aPos - 1, null);
		}
		else
		{
			pagesContainer.add(page);
			cachedReferences.add(null);
		}
	}

	public Set<String> addUnknownColumnsFromPotentialRow(final StringMap aPotentialRow)
	{
		final Set<String> potRowProps = aPotentialRow.keySet();
		// A TreeSet returns the added names in sorted order.
		final Set<String> addedProps = new TreeSet<String>();
		// Add all previously unknown properties to the set of columns,
		for (final String potRowProp : potRowProps)
		{
			if (!mColumnNamesSet.contains(potRowProp))
			{
				addColumn(potRowProp);
				addedProps.add(potRowProp);
			}
		}
		return addedProps;
	}

	public Set<String> addUnknownColumnsFromPotentialRow(StringMap aPotentialRow, String aClassName)
	{
		// The class name is ignored.
		return addUnknownColumnsFromPotentialRow(aPotentialRow);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<?> getMessages(final List<Object> aRow)
	{
		// DSM Clipboard does not support this
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void clearMessages(final List<Object> aRow)
	{
		// DSM Clipboard does not support this
	}

	/**
	 * {@inheritDoc}
	 */
	public void setMessages(final List<Object> aRow, final LinkedList aMsgs)
	{
		// DSM Clipboard does not support this
	}

	public int getColumnIndex(String columnName) {
		// Returns -1 when the column is absent.
		return attributeNames.indexOf(columnName);
	}

	public String getColumnName(int columnIndex) {
		return attributeNames.get(columnIndex);
	}

	public List<String> getColumnNames() {
		// Returns a copy, so callers cannot change the columns through it.
		return new ArrayList<String>(attributeNames);
	}

	@Override
	public void reorder(int aSourceIndex, int aTargetIndex)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setMessages(List<Object> aRow, List aMsgs, int idx)
	{
		// DSM doesn't support messages
	}

	@Override
	public List getMessages(List<Object> aRow, int idx)
	{
		return null;
	}

	@Override
	public List<List<Object>> getDataAsTable()
	{
		return null;
	}

	@Override
	public boolean hasMessage()
	{
		return false;
	}

	@Override
	public Map<String, Integer> getColumnNamesAndIndex()
	{
		return null;
	}
}
