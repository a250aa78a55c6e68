/*
 * Presents a flat table of rows and named columns as a clipboard page list, so each row can be
 * read as a page without building page objects for it. adoptToFlatDataSource stores the rows and
 * column names and builds one shared template page whose leaf scalars hold column positions
 * instead of values; get(i) pairs row i with that template. Scalar and page lists nested inside a
 * row are served by FlatListDataProviderEmbeddedListNode, and its cells are read and written
 * through ScalarDataProviderForFlatPage. Adding to a nested scalar list appends a column to the
 * whole table and pads every non-null row. Per-node metadata is kept as alternating key and value
 * entries in a scalar list named pxListNodeMetaData.
 */
package com.lanritec.platform.clipboard.dataproviders.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.clipboard.adapters.internal.ComplexQueryResolver;
import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.dataproviders.visitor.DataProviderVisitor;
import com.lanritec.platform.clipboard.factories.internal.Values;
import com.lanritec.platform.clipboard.feature.UnsupportedClipboardOperationException;
import com.lanritec.platform.clipboard.functions.ComputeDataProviderFunction;
import com.lanritec.platform.clipboard.functions.internal.ComputeValueFunctionDefaults;
import com.lanritec.platform.clipboard.types.ValueType;

import java.util.ArrayList;
import java.util.List;

public class FlatListDataProviderImpl<W extends PageDataProvider> implements ListDataProvider<W>, FlatListDataProvider {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(FlatListDataProviderImpl.class);
	/**
	 * Column names in table order; a name's position is the cell index used in every row, as the
	 * pxObjClass lookup below relies on.
	 */
	private List<String> mColumns;
	/**
	 * One list per row, indexed by column position; a row can be shorter than mColumns until
	 * addColumn pads it.
	 */
	private List<List<Object>> mTable;
	/**
	 * Template page shared by every row view; its leaves store column indices rather than cell
	 * values.
	 */
	private PageDataProvider mFlatProviderSingleFrame;
	private boolean mIsImmutable;

	public FlatListDataProviderImpl() {
		mColumns = new ArrayList<>();
		mTable = new ArrayList<>();
		mFlatProviderSingleFrame = new MapProvider();
	}

	/**
	 * The row's pxObjClass cell is the key searched in the frame's metadata pairs; a row holding
	 * "A-B" returns the value paired with key "A-B".
	 */
	@Override
	public <T, S> T getMetaDataForGivenRow(PageDataProvider aCurrentFrame, List<S> aCurrentRow) {
		String className = readMetadatakeyFromCurrentRow(aCurrentRow);
		return readMetadataKeyValueFromSingleFrame(aCurrentFrame, className);
	}

	private <T> T readMetadataKeyValueFromSingleFrame(PageDataProvider aCurrentFrame, String className) {
		ListDataProvider<ScalarDataProvider<Object>> list = aCurrentFrame.getScalarList("pxListNodeMetaData");
		// Entries alternate key, value, so the loop steps by two; for [k1, v1, k2, v2] and key k2
		// it returns v2.
		for (int idx = 0; list != null && idx < list.size(); idx += 2) {
			String metaDataKey = (String) list.get(idx).getValue();
			if (className.equals(metaDataKey)) {
				return (T) list.get(idx + 1).getValue();
			}
		}
		// no matching key, fall back to the first metadata value
		if (list != null && list.size() >= 2) {
			return (T) list.get(1).getValue();
		}
		// With no metadata list or fewer than two entries the result is an empty string, cast to
		// T.
		return (T) "";
	}

	private <S> String readMetadatakeyFromCurrentRow(List<S> aCurrentRow) {
		int idx = 0;
		// Finds the position of pxObjClass in mColumns and reads that position from the row;
		// columns [Name, pxObjClass] and row [x, A-B] give A-B, and no such column gives an empty
		// string.
		for (String column : mColumns) {
			if (column.equals("pxObjClass")) {
				return (String) aCurrentRow.get(idx);
			}
			++idx;
		}
		return "";
	}

	/**
	 * Cell view over one row: reads and writes go straight into the row list at mValIndex, so
	 * changes show in the table itself.
	 */
	static public class ScalarDataProviderForFlatPage<T> extends ScalarProvider<T> {
		private final List<Object> mRowData;
		private final Integer mValIndex;

		ScalarDataProviderForFlatPage(List<Object> aRowData, Integer aValIndex) {
			mRowData = aRowData;
			mValIndex = aValIndex;
		}

		@Override
		protected T value() {
			// A null index, a null row or an index past the row's end reads as null instead of
			// failing, which covers rows not yet padded to the column count.
			return (mValIndex != null && mRowData != null && mValIndex < mRowData.size()) ? (T) mRowData.get(mValIndex)
					: null;
		}

		@Override
		protected void writeValue(T aVal) {
			// A write outside the row's current length is dropped; the row is not grown here.
			if (mValIndex != null && mRowData != null && mValIndex < mRowData.size()) {
				mRowData.set(mValIndex, aVal);
			}
		}

	}

	/**
	 * View of a list nested in one row. providerSingleFrame is its template list: for scalar lists
	 * each element's value is a column index into the row, for page lists each element is a
	 * template page paired with the row.
	 */
	static public class FlatListDataProviderEmbeddedListNode<S> implements ListDataProvider<DataProvider> {

		private final ListDataProvider<DataProvider> providerSingleFrame;
		private final List<S> currRow;
		private final boolean isScalar;
		private final FlatListDataProvider flatListDataProvider;
		private final int rowIndex;

		FlatListDataProviderEmbeddedListNode(FlatListDataProvider aFlatListDataProvider, int aRowIndex,
				ListDataProvider<?> aSingleFrame, boolean aIsScalarList) {
			ValueType listType = aIsScalarList ? ValueType.SCALARLIST : ValueType.PAGELIST;
			// Without a template a new empty list of the matching type is used, so the node starts
			// with size zero.
			providerSingleFrame = aSingleFrame == null ? new ListProvider<>(listType)
					: (ListDataProvider<DataProvider>) aSingleFrame;
			flatListDataProvider = aFlatListDataProvider;
			rowIndex = aRowIndex;
			// The row list is fetched once here; later writes go to this same list object.
			currRow = (List<S>) flatListDataProvider.getRow(rowIndex);
			isScalar = aIsScalarList;
		}

		@Override
		public DataProvider get(int aIndex) {
			DataProvider provider = null;
			if (isScalar) {
				// The template element's value is the column index that becomes the cell view's
				// position in the row.
				Object index = ((ScalarDataProvider<?>) providerSingleFrame.get(aIndex)).getValue();
				provider = new ScalarDataProviderForFlatPage<>((List) currRow, (Integer) index);
			} else {
				provider = new FlatPageDataProvider<>(flatListDataProvider, rowIndex,
						(PageDataProvider) providerSingleFrame.get(aIndex));
			}
			return provider;
		}

		@Override
		public int size() {
			return providerSingleFrame.size();
		}

		@Override
		public ValueType type() {
			return isScalar ? ValueType.SCALARLIST : ValueType.PAGELIST;
		}

		@Override
		public boolean isEmpty() {
			return size() == 0;
		}

		@Override
		public boolean contains(DataProvider aValue) {
			throw new UnsupportedClipboardOperationException(
					"This operation is not supported by this clipboard implementation");
		}

		@Override
		public void accept(DataProviderVisitor aVisitor) {
			aVisitor.visitStart(this);
			// Each element is fetched twice, giving two separate wrappers; positions handed to the
			// visitor start at 1.
			for (int i = 0; i < size(); i++) {
				if (get(i) != null) { // skip missing elements
					get(i).accept(i + 1, aVisitor);
				}
			}
			aVisitor.visitEnd(this);
		}

		@Override
		public void accept(String aKey, DataProviderVisitor aVisitor) {
			aVisitor.visitStart(aKey, this);

			for (int i = 0; i < size(); i++) {
				if (get(i) != null) { // skip missing elements
					get(i).accept(i + 1, aVisitor);
				}
			}

			aVisitor.visitEnd(aKey, this);
		}

		@Override
		public ListDataProvider<DataProvider> copy() {
			// Each element's copy goes into a standalone ListProvider of the same type, so the
			// result no longer refers to the row or table.
			ListProvider copiedProvider = new ListProvider(type());

			for (int i = 0; i < size(); ++i) {
				copiedProvider.add(get(i).copy());
			}

			return copiedProvider;
		}

		@Override
		public void clear() {
			// This operation is not supported by this clipboard implementation
		}

		@Override
		public void add(DataProvider aValue) {
			if (isScalar) {
				// Appending a scalar adds a table column named after the list's current size,
				// records the new column's index in a new template element and writes the value
				// into that cell. With 5 columns and 2 elements, column "2" is added, index 5 is
				// stored and row[5] gets the value; addColumn has already padded the row, so the
				// set stays in range.
				flatListDataProvider.addColumn(String.valueOf(providerSingleFrame.size()), rowIndex);
				ScalarDataProvider singleFrameNode = Values.acquireDefaultScalarProvider();
				singleFrameNode.setValue(flatListDataProvider.numberOfColumns() - 1);
				providerSingleFrame.add(singleFrameNode);
				// aValue must be a ScalarDataProvider; only its value is stored, not the object.
				currRow.set(flatListDataProvider.numberOfColumns() - 1, (S) ((ScalarDataProvider) aValue).getValue());
			} else {
				PageDataProvider singleFrameNode = Values.acquireDefaultPageDataProvider();
				providerSingleFrame.add(singleFrameNode);
			}

		}

		@Override
		public void add(int aIndex, DataProvider aValue) {
			// An index equal to size is accepted as an insert at the end; a larger index throws.
			if (aIndex <= providerSingleFrame.size()) {
				if (isScalar) {
					flatListDataProvider.addColumn(String.valueOf(aIndex), rowIndex);
					ScalarDataProvider singleFrameNode = Values.acquireDefaultScalarProvider();
					singleFrameNode.setValue(flatListDataProvider.numberOfColumns() - 1);
					providerSingleFrame.add(aIndex, singleFrameNode);
					currRow.set(flatListDataProvider.numberOfColumns() - 1,
							(S) ((ScalarDataProvider) aValue).getValue());
				} else {
					PageDataProvider singleFrameNode = Values.acquireDefaultPageDataProvider();
					providerSingleFrame.add(singleFrameNode);
				}
			} else {
				throw new ArrayIndexOutOfBoundsException();
			}

		}

		@Override
		public DataProvider set(int aIndex, DataProvider aValue) {
			// Replacing a scalar moves no data: the template element is repointed to the column
			// index of aValue, which must be a ScalarDataProviderForFlatPage, and the returned
			// view reads the previously referenced column.
			if (isScalar) {
				ScalarDataProvider singleFrameNode = (ScalarDataProvider) providerSingleFrame.get(aIndex);
				Object previousIndex = singleFrameNode.getValue();
				singleFrameNode.setValue(((ScalarDataProviderForFlatPage<?>) aValue).mValIndex);
				return new ScalarDataProviderForFlatPage<>((List) currRow, (Integer) previousIndex);
			} else {
				// aValue must be a FlatPageDataProvider whose template is a MapProvider; that
				// template replaces the element.
				MapProvider provider = (MapProvider) (((FlatPageDataProvider) aValue).singleFrame);
				return providerSingleFrame.set(aIndex, provider);
			}
		}

		@Override
		public boolean isImmutable() {
			return flatListDataProvider.isImmutable();
		}

		@Override
		public DataProvider remove(int aIndex) {
			// This operation is not supported by this clipboard implementation
			return null;
		}

		@Override
		public <P extends ListDataProvider, R extends DataProvider> R computeIfAbsent(int aIndex,
				ComputeDataProviderFunction<P, R, Integer> aComputeFunction) {
			// This operation is not supported by this clipboard implementation
			return null;
		}

		@Override
		public void accept(int aIndex, DataProviderVisitor aVisitor) {
			// This operation is not supported by this clipboard implementation
			throw new UnsupportedClipboardOperationException("accept is unsupported");
		}
	}

	/**
	 * The table and column lists are kept by reference, so later changes through getRow or
	 * addColumn alter the caller's lists. Each entry of aDigestedListElementStructure is the
	 * segment path of one column.
	 */
	@Override
	public void adoptToFlatDataSource(List<String> aColumns, List<List<Object>> aDataTable,
			List<List<String[]>> aDigestedListElementStructure, boolean aIsImmutable) {
		// step 1 - add the data table
		mTable = aDataTable;

		// step 2 - add columns
		mColumns = aColumns;

		// step 3 - create single frame
		mFlatProviderSingleFrame = new SingleFramePopulator()
				.createSingleFrameFromColumns(aDigestedListElementStructure);
		mIsImmutable = aIsImmutable;
	}

	/**
	 * Builds the template page from per-column paths. Each segment is a String array of name,
	 * subscript and then optional metadata key and value pairs; a running counter hands out column
	 * indices to value-holding leaves in processing order.
	 */
	class SingleFramePopulator {
		PageDataProvider singleFrame = null;

		PageDataProvider createSingleFrameFromColumns(List<List<String[]>> aColumns) {
			int idx = 0;
			singleFrame = new MapProvider();
			// Every path starts at the root page, but the counter carries over between paths, so
			// the third value leaf overall gets index 2.
			for (int i = 0; i < aColumns.size(); i++) {
				PageDataProvider currentDataProvider = singleFrame;
				idx = processComplexReferences(idx, aColumns.get(i), currentDataProvider);
			}
			return singleFrame;
		}

		private int processComplexReferences(int idx, List<String[]> aNameList, PageDataProvider aCurrentDataProvider) {
			PageDataProvider currentDataProvider = aCurrentDataProvider;
			int idx2 = idx;
			List<String[]> nameList = aNameList;
			// Every segment but the last descends into a page, created when absent; the last
			// segment is the leaf.
			for (int i = 0; i < nameList.size(); i++) {
				if (isLeafNode(nameList, i)) {
					idx2 = processLeafNode(idx2, currentDataProvider, nameList.get(i));
				} else {
					currentDataProvider = processIntermediateNodes(currentDataProvider, nameList.get(i));
				}
			}
			return idx2;
		}

		private boolean isLeafNode(List<String[]> nameList, int i) {
			return i == nameList.size() - 1;
		}

		private PageDataProvider processIntermediateNodes(PageDataProvider aCurrentDataProvider, String[] aName) {
			PageDataProvider currDataProvider = aCurrentDataProvider;
			String sub = aName[1];
			// A blank subscript means a plain child page; otherwise the segment names a page list
			// element or a page inside a page group.
			if (!StringUtils.isBlank(sub)) { // we encounter a page list or page group
				currDataProvider = processPageGroupAndList(aCurrentDataProvider, aName);
			} else { // this is a page
				currDataProvider = aCurrentDataProvider.computeIfAbsent(aName[0],
						ComputeValueFunctionDefaults.CREATE_PAGE_PROVIDER);
				addNodeMetadata(aName, currDataProvider);
			}
			return currDataProvider;
		}

		private PageDataProvider processPageGroupAndList(PageDataProvider aCurrentDataProvider, String[] aName) {
			PageDataProvider currentDataProvider;
			String elementName = aName[0];
			String subscript = aName[1];
			// A numeric subscript selects a page list element, so {"Items","2"} gives element 2 of
			// list Items; any other subscript names a page under the page group page.
			if (ComplexQueryResolver.isIndex(subscript)) { // page list
				/*
				 * Get the page list data provider, first check if it exists
				 */
				ListDataProvider<?> listDataProvider = aCurrentDataProvider.computeIfAbsent(elementName,
						ComputeValueFunctionDefaults.CREATE_LIST_PROVIDER);
				currentDataProvider = listDataProvider.computeIfAbsent(Integer.parseInt(subscript),
						ComputeValueFunctionDefaults.CREATE_PAGELIST_ElEMENT_PROVIDER);
			}

			else {
				/*
				 * If page group just get the page
				 */
				currentDataProvider = aCurrentDataProvider.computeIfAbsent(elementName,
						ComputeValueFunctionDefaults.CREATE_PAGE_PROVIDER);
				// now get the page group from the page
				currentDataProvider = currentDataProvider.computeIfAbsent(subscript,
						ComputeValueFunctionDefaults.CREATE_PAGE_PROVIDER);
			}
			addNodeMetadata(aName, currentDataProvider);
			return currentDataProvider;
		}

		private void addNodeMetadata(String[] aName, PageDataProvider aCurrentDataProvider) {
			ListDataProvider<?> listDataProvider;
			ScalarDataProvider<String> provider;
			// update metadata accordingly
			listDataProvider = aCurrentDataProvider.computeIfAbsent("pxListNodeMetaData",
					ComputeValueFunctionDefaults.CREATE_SCALAR_LIST_PROVIDER);
			// Metadata starts at aName[2] and fills consecutive list positions:
			// {"P","","k1","v1","k2","v2"} gives [k1, v1, k2, v2]. idx advances once in the body
			// and once in the loop header, so each pass consumes one pair.
			for (int idx = 2; idx < aName.length; ++idx) {
				// add the metadata key
				provider = listDataProvider.computeIfAbsent(idx - 2,
						ComputeValueFunctionDefaults.CREATE_SCALARLIST_ElEMENT_PROVIDER);
				provider.setValue(aName[idx++]);
				// add the metadata value
				provider = listDataProvider.computeIfAbsent(idx - 2,
						ComputeValueFunctionDefaults.CREATE_SCALARLIST_ElEMENT_PROVIDER);
				provider.setValue(aName[idx]);
			}
		}

		private int processLeafNode(int aIdx, PageDataProvider aCurrentDataProvider, String[] aName) {
			PageDataProvider currentDataProvider = aCurrentDataProvider;
			int idx = aIdx;
			String sub = aName[1];
			String propName = aName[0];
			// A numeric subscript stores the index in a scalar list element, any other subscript
			// stores it as a scalar named by the subscript in a page group page, and a blank
			// subscript stores it as scalar propName on the current page. Paths Name, Tags(1) and
			// Addr(Home) yield Name=0, Tags element 1 = 1 and Addr.Home = 2.
			if (!StringUtils.isBlank(sub)) { // scalar list or page group
				if (ComplexQueryResolver.isIndex(sub)) { // scalar list
					ListDataProvider<?> listDataProvider = aCurrentDataProvider.computeIfAbsent(propName,
							ComputeValueFunctionDefaults.CREATE_SCALAR_LIST_PROVIDER);
					@SuppressWarnings("unchecked")
					ScalarDataProvider<Integer> provider = listDataProvider.computeIfAbsent(Integer.parseInt(sub),
							ComputeValueFunctionDefaults.CREATE_SCALARLIST_ElEMENT_PROVIDER);
					provider.setValue(idx++);

				} else { // page group leaf node
					PageDataProvider pageDataProvider = aCurrentDataProvider.computeIfAbsent(propName,
							ComputeValueFunctionDefaults.CREATE_PAGE_PROVIDER);
					pageDataProvider.putScalarValue(sub, idx++);

				}
			} else {
				// scalar node or page group that
				if (StringUtils.isBlank(propName)) // contains just meta data in this object
				{
					// Takes no column index, so the next value leaf gets the counter unchanged.
					addNodeMetadata(aName, currentDataProvider);
				} else { // can hold a value
					currentDataProvider.putScalarValue(propName, idx++);
				}
			}
			return idx;
		}

	}

	@Override
	public W get(int aIndex) {
		// Each call builds a new view over row aIndex that shares the single template.
		DataProvider provider = new FlatPageDataProvider(this, aIndex, mFlatProviderSingleFrame);
		return (W) provider;
	}

	@Override
	public ValueType type() {
		return ValueType.PAGELIST;
	}

	@Override
	public int size() {
		// A null table counts as empty.
		return mTable == null ? 0 : mTable.size();
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	@Override
	public void accept(DataProviderVisitor aVisitor) {
		aVisitor.visitStart(this);
		for (int i = 0; i < mTable.size(); ++i) {
			get(i).accept(i + 1, aVisitor);
		}
		aVisitor.visitEnd(this);
	}

	@Override
	public void accept(String aKey, DataProviderVisitor aVisitor) {
		aVisitor.visitStart(aKey, this);
		for (int i = 0; i < mTable.size(); ++i) {
			get(i).accept(i + 1, aVisitor);
		}
		aVisitor.visitEnd(aKey, this);
	}

	@Override
	public void accept(int aIndex, DataProviderVisitor aVisitor) {
		throw new UnsupportedClipboardOperationException("Embedded flat list is unsupported.");
	}

	@Override
	public boolean contains(W aValue) {
		throw new UnsupportedClipboardOperationException(
				"This operation is not supported by this clipboard implementation");
	}

	/**
	 * The new row is an empty list; it has no cells until addColumn pads it with empty strings.
	 */
	@Override
	public void add(W aValue) {
		// create a new row
		mTable.add(new ArrayList<Object>());
	}

	@Override
	public void add(int aIndex, W aValue) {
		// An index equal to size is accepted.
		if (aIndex > mTable.size()) {
			throw new IndexOutOfBoundsException();
		}
		add(aValue);

	}

	@Override
	public W set(int aIndex, W aValue) {
		// Only an existing row can be replaced.
		if (aIndex >= mTable.size()) {
			throw new IndexOutOfBoundsException();
		}
		FlatPageDataProvider provider = (FlatPageDataProvider) aValue;
		W ret = get(aIndex);
		// The table stores aValue's row list itself, so both share it; the returned view was built
		// before the replacement.
		mTable.set(aIndex, provider.currRow);
		return ret;
	}

	@Override
	public W remove(int aIndex) {
		return null; // remove row is not supported
	}

	@Override
	public ListDataProvider<W> copy() {
		// Each row view's copy goes into a standalone ListProvider, detached from the table.
		ListProvider copiedProvider = new ListProvider(type());

		for (int i = 0; i < size(); ++i) {
			copiedProvider.add(get(i).copy());
		}

		return copiedProvider;
	}

	@Override
	public void clear() {
		// This operation is not supported by this clipboard implementation
	}

	@Override
	public <P extends ListDataProvider, R extends DataProvider> R computeIfAbsent(int aIndex,
			ComputeDataProviderFunction<P, R, Integer> aComputeFunction) {
		// This operation is not supported by this clipboard implementation
		return null;
	}

	@Override
	public void addColumn(String aColumn, int aCurrentRowIndex) {
		// Every row grows, not just the current one: with 3 columns and rows of length 3 and 1,
		// adding a column gives 4 columns and pads both rows to 4 with empty strings. Null rows
		// are skipped.
		mColumns.add(aColumn);

		// resize the table
		for (List<Object> row : mTable) {
			if (row == null) {
				continue; // keep processing the rest of the rows
			}
			while (row.size() < mColumns.size()) {
				row.add(""); // pad the rest of the column with an empty string
			}
		}
	}

	@Override
	public List<Object> getRow(int aIndex) {
		// Returns the table's own list, so changes write through; an out-of-range index fails as
		// List.get does.
		return mTable.get(aIndex);
	}

	@Override
	public int numberOfColumns() {
		return mColumns.size();
	}

	@Override
	public boolean isImmutable() {
		return mIsImmutable;
	}
}
