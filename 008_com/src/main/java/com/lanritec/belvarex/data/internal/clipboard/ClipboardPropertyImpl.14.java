package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.VirtualPageList;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyEncryptor;
import com.lanritec.belvarex.data.external.clipboard.ClipboardSettings;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.data.internal.access.VirtualPageListImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.RowSet;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class ClipboardPropertyImpl extends ClipboardPropertyBase implements ClipboardPropertyAPI, Serializable {

	protected static final LogHelper oLog = new LogHelper(
			ClipboardPropertyImpl.class);
	protected String mStringValue;

	private ClipboardPageImpl mPageValue;

	PropertyInfoAPI.I mInfo;

	ImmutablePropertyInfo mInfoFromDictionary;
	private StorageStream mPropertyStream;

	/**
	 * Collects the names of parameters whose third entry is "-1". Returns an empty set when the
	 * requestor or definition is null. Each non-null entry with a name needs at least three
	 * elements.
	 */
	private Set<String> getRequiredDeclarePageParameterNames(IPRThread aThread, DeclarativePageDefinition aDef, String aDeclarePageName) {
		Set<String> declarePageParamNames = new HashSet<String>();
		if (aThread.getRequestor() != null && aDef != null) {
			String[][] parameterDetailsList = aDef.getParameterDetails();
			for (String[] parameterDetails : parameterDetailsList) {
				if (parameterDetails != null && parameterDetails[0] != null) {
					if ("-1".equals(parameterDetails[2])) {
						declarePageParamNames.add(parameterDetails[0]);
					}
				}
			}
		}

		return declarePageParamNames;
	}

	/**
	 * Each flag is one bit of a shared long. A getter and its setter must use the same mask, and
	 * masks must not overlap.
	 */
	public boolean isDefinedAsLightweightFlag() {
		return getBooleanFlag(256L);
	}

	public void setIsDefinedAsLightweightFlag(boolean aFlag) {
		setBooleanFlag(256L, aFlag);
	}


	public void setAttrEncryptedFlag(boolean aFlag) {
		setBooleanFlag(35184372088832L, aFlag);
	}

	public boolean isAttrEncryptedFlag() {
		return getBooleanFlag(35184372088832L);
	}

	public boolean isAttrErrorFlag() {
		return getBooleanFlag(512L);
	}

	public void setAttrErrorFlag(boolean aFlag) {
		setBooleanFlag(512L, aFlag);
	}

	public boolean isAttrIncompatibleFlag() {
		return getBooleanFlag(1024L);
	}

	public void setAttrIncompatibleFlag(boolean aFlag) {
		setBooleanFlag(1024L, aFlag);
	}

	public boolean isAttrProtectedFlag() {
		return getBooleanFlag(2048L);
	}

	public void setAttrProtectedFlag(boolean aFlag) {
		setBooleanFlag(2048L, aFlag);
	}

	public boolean isAttrUndefinedFlag() {
		return getBooleanFlag(4096L);
	}

	public void setAttrUndefinedFlag(boolean aFlag) {
		setBooleanFlag(4096L, aFlag);
	}

	public boolean isUseAssocKeyAtRuntimeFlag() {
		return getBooleanFlag(262144L);
	}

	public void setUseAssocKeyAtRuntimeFlag(boolean aFlag) {
		setBooleanFlag(262144L, aFlag);
	}

	public boolean isValueHasBeenSetFlag() {
		return getBooleanFlag(16384L);
	}

	public void setValueHasBeenSetFlag(boolean aFlag) {
		setBooleanFlag(16384L, aFlag);
	}

	public boolean isFromDictionaryFlag() {
		return getBooleanFlag(32768L);
	}

	public void setFromDictionaryFlag(boolean aFlag) {
		setBooleanFlag(32768L, aFlag);
	}

	public boolean isReferenceFlag() {
		return getBooleanFlag(65536L);
	}

	@Override
	public boolean isReferenceIsValidFlag() {
		return getBooleanFlag(131072L);
	}

	public void setReferenceIsValidFlag(boolean aFlag) {
		setBooleanFlag(131072L, aFlag);
	}

	public boolean isReadOnlyFlag() {
		return getBooleanFlag(8192L);
	}

	public void setIsReadOnlyFlag(boolean aFlag) {
		setBooleanFlag(8192L, aFlag);
	}

	/**
	 * Return the name of the class of the attached page for a page, page list
	 * or page group property. For any other mode "" will be returned.
	 */
	@Override
	public String getClassName() {
		String c = "";
		// Only page (S), page list (L) and page group (G) modes return the embedded class; all
		// other modes return "".
		switch (checkMode()) {
		case 'G':
		case 'L':
		case 'S':
			c = mInfo.getEmbeddedPageClass();
			break;
		default:
			break;
		}
		return c;
	}

	@Override
	public void adoptLightweightList(String aDataTransFormName) {
		if (getMode() == 'L') {
			// Only an empty page list can adopt a lightweight list; any other mode throws
			// WrongModeException.
			if (this.size() > 0) {
				throw new InvalidParameterException("this",
						this.getClass().getName(),
						"adoptVirtualList(String)",
						"This method cannot be invoked on a non empty page list");
			}
			PRThread thread = ThreadContainer.get();
			ClipboardPage mappings = thread.createPage("Code-Pega-List", "");
			PublicAPI tools = null;
			if (null != thread) {
				tools = thread.getPublicAPI();
			}
			tools.applyModel(mappings, null, aDataTransFormName);
			ClipboardProperty mappingsProp = mappings.getProperty("pyMapping");
			RowSet rowSet = new RowSet(mappingsProp);
			VirtualPageList vList = new VirtualPageListImpl(rowSet);
			String className = mappings.getString("pyObjClass");
			// A blank pyObjClass falls back to this property's class.
			className = StringUtils.isBlank(className) ? this.getClassName()
					: className;
			this.adoptVirtualPageList(thread, vList, mappingsProp, false, className);
			// The mapping is stored on the parent as pxMapping plus the property name, and the VL
			// then points at that stored property.
			if (this.getParentPage() != null) {
				this.getParentPage()
						.getProperty("pxMapping" + this.getName())
						.setValue(mappingsProp);
				this.getmVL().mMapping = this.getParentPage().getProperty(
						"pxMapping" + this.getName());
			}

		} else {
			throw new WrongModeException(this.getReference(),
					this.getModeName(), this.getClass().getName(),
					"adoptVirtualList(String)", "Page List");
		}
	}

	/**
	 * Copy the mVL from the source property to a new mVL for this property. The
	 * container of the mVL is aContainer
	 */
	private void copyVirtualPageList(VirtualPageList aContainer,
			ClipboardPropertyImpl aSource) {
		// An existing mVL is reused, and only its container and class pages are replaced.
		if (this.getmVL() == null) {
			this.setmVL(new VL(aSource.getmVL()));
		}
		VL newVL = this.getmVL();
		newVL.mVirtualListContainer = aContainer;
		Iterator<String> groupIter = aSource.getmVL().mVirtualClassPages
				.keySet().iterator();
		while (groupIter.hasNext()) {
			String className = groupIter.next();
			VirtualClassPage sourceClassPg = aSource.getmVL().mVirtualClassPages
					.get(className);
			VirtualClassPage cpg = new VirtualClassPage(sourceClassPg, this);
			for (VirtualClipboardPropertyImpl prop : sourceClassPg.mColumns) {
				ClipboardPropertyAPI copyProp = null;
				if (prop != null) {
					VirtualClipboardPageImpl parent = (VirtualClipboardPageImpl) sourceClassPg.mVirtualClipboardPage
							.getPageValue();
					// Mode 's' columns are rebuilt on the new class page from the source
					// reference; other columns are copied and adopted by the new page.
					if (prop.getMode() == 's') {
						copyProp = VirtualClipboardPropertyImpl
								.constructVirtualProperty(
										null,
										false,
										(VirtualClipboardPageImpl) cpg.mVirtualClipboardPage
												.getPageValue(),
										prop.getClassName(),
										prop.getReference(parent), false,
										prop.getMode());
					} else {
						copyProp = prop.copyVirtual(null);
						copyProp.setParent((ClipboardObject) cpg.mVirtualClipboardPage
								.getPageValue());
						((VirtualClipboardPageImpl) cpg.mVirtualClipboardPage
								.getPageValue()).adoptVirtualProperty(
								copyProp.getName(),
								(VirtualClipboardPropertyImpl) copyProp);
					}
				}
				// Null source columns leave copyProp null, so they are not added to mColumns.
				if (copyProp instanceof VirtualClipboardPropertyImpl) {
					cpg.mColumns.add((VirtualClipboardPropertyImpl) copyProp);
				}
			}

			newVL.mVirtualClassPages.put(className, cpg);
		}
	}

	public void adoptListStreamToVirtualList(ClipboardPage aTargetPage,
			StorageStream aStream) {
		try {
			ClipboardProperty mappingProp = aTargetPage
					.getIfPresent(".pxMapping" + this.getName());
			if (mappingProp == null) {
				mappingProp = aTargetPage.getIfPresent(".pyMapping");
			}
			boolean hasEmptyPyPropertyName = false;
			if (mappingProp != null && mappingProp.size() > 0) {
				List<String> columnNames = new ArrayList<String>(
						mappingProp.size());
				String columnName = null;
				// Mapping pages are 1-based; the loop runs up to and including size().
				for (int mapColIdx = 1; mapColIdx <= mappingProp.size(); mapColIdx++) {
					ClipboardPageAPI idxPage = (ClipboardPageAPI) mappingProp
							.getPageValue(mapColIdx);
					columnName = idxPage.getRawString("pyPropertyName", false);
					String groupName = idxPage.getRawString("pyGroupName",
							false);
					// A grouped column is qualified by its group, so "Amount" in group "G1"
					// becomes "pxPages(G1).Amount".
					if (groupName != null && groupName.length() > 0) {
						if (!columnName.startsWith(".")) {
							columnName = StringUtils.concat(0, ".", columnName);
						}
						columnName = StringUtils.concat(0, "pxPages(", groupName,
								")", columnName);
					}
					// A leading dot is dropped, so ".Amount" becomes "Amount".
					if (columnName.startsWith(".")) {
						columnName = columnName.substring(1);
					}
					// A blank column name stops the loop, and no virtual list is adopted.
					if (StringUtils.isBlank(columnName)) {
						hasEmptyPyPropertyName = true;
						break;
					} else {
						columnNames.add(columnName);
					}
				}
				if (columnNames.size() > 0 && !hasEmptyPyPropertyName) {

					String className = aTargetPage.getString("pyObjClass");
					className = StringUtils.isBlank(className) ? this
							.getClassName() : className;
					this.adoptVirtualPageList(ThreadContainer.get(),
							aStream.getVL(this, columnNames), mappingProp,
							false, className);

					// The stream is cleared only after a successful adoption; otherwise the list
					// keeps its stream.
					mPropertyStream = null;
				}
			}
		} catch (InvalidStreamError e) {
			throw new PRRuntimeException(
					"invalid stream error while trying to expand property \""
							+ mName + "\": " + e.getMessage());
		}
	}

	@Override
	public boolean isNewGenProperty() {
		return false;
	}

	protected void setPropertyInfoFromDictionary(
			ImmutablePropertyInfo aPropertyInfo) {
		mInfoFromDictionary = aPropertyInfo;
	}

	// -------------------------------------------------------------------------
	// METHODS ONLY AVAILABLE ON PAGE LIST PROPERTIES
	// -------------------------------------------------------------------------

	/**
	 * Reorders the collection at position aSourceIndex to position
	 * aTargetIndex. All intervening notes are moved along to accommodate
	 * 
	 * @param aSourceIndex
	 *            the index of the item to be moved
	 * @param aTargetIndex
	 *            the index to which the item to be moved is to be moved
	 * @exception IndexOutOfBoundsException
	 *                when aSourceIndex < 1 or > size of list when aTargetIndex <
	 *                1 or > size of list
	 */
	@Override
	public void reorder(int aSourceIndex, int aTargetIndex) {
		// Positions are 1-based and count from the resolved property, so a reference property
		// reorders its target.
		ClipboardPropertyAPI prop = getThis(false, false);
		if (!prop.isList()) {
			throw new WrongModeException(this.getReference(),
					this.getModeName(), prop.getClass().getName(),
					"reorder(int, int)", "Page List");
		}
		if (isReferringAnotherPropertyImplementation(prop)) {
			prop.reorder(aSourceIndex, aTargetIndex);
		} else {
			if (prop.isIndistinctList()) {
				lookupDictionaryDefinition();
			}
			ClipboardPropertyImpl lThis = (ClipboardPropertyImpl) prop;
			// Lightweight lists are handed to their container before the read-only and bounds
			// checks below, so those checks do not apply to them.
			if (lThis.isLightWeightList()) {
				lThis.getmVL().mVirtualListContainer.reorder(aSourceIndex,
						aTargetIndex);
			} else {
				if (prop.isReadOnly()) {
					throw new ReadOnlyException(this.getReference(), prop.getClass()
							.getName(), "reorder(int, int)");
				}
				// The stream is expanded before the bounds checks because the length must come
				// from the expanded values.
				prop.expandStream();
				int listLength = prop.getListValues().size();
				if (aSourceIndex < 1 || aSourceIndex > listLength) {
					throw new IndexOutOfBoundsException(
							String.format(
									"Invalid reference to element %d on list %s which has %d element(s)",
									aSourceIndex, this.getReference(),
									listLength));
				}
				if (aTargetIndex < 1 || aTargetIndex > listLength) {
					throw new IndexOutOfBoundsException(
							String.format(
									"Invalid reference to element %d on list %s which has %d element(s)",
									aTargetIndex, this.getReference(),
									listLength));
				}
				// Equal indexes return before any wrapper call, subscript change or change
				// tracking.
				if (aSourceIndex == aTargetIndex) {
					return;
				}

				if (lThis.isSpecialJavaProperty()
				// Call prReorder for any, not yet populated, autopopulate
				// property
						|| (ClipboardSettings.gEnableAutoPopulate && lThis
								.getmIsDefinedAsAutoPopulate())) {
					PRObjectWrapper wrapper = lThis.getJavaPageWrapper();
					if (wrapper == null) {
						wrapper = lThis.getParentJavaObject();
					}

					if (wrapper != null
							&& (wrapper instanceof PRObjectWrapperExtended)) {
						if (oLog.isDebugEnabled()) {
							oLog.debug("Calling reorder on Wrapper "
									+ this.getReference());
						}
						PublicAPI tools = null;
						boolean isExecutableCreated = false;
						try {
							PRThread thread = this.getThread();
							if (null != thread) {
								tools = thread.getPublicAPI();
								// An executable is made only when the thread has no PublicAPI;
								// isExecutableCreated makes sure the finally block pops only one
								// that was made here.
								if (tools == null) {

									tools = PREngineProvider
											.getSession()
											.getExecutableInstance(
													(IPRThread) thread);
									isExecutableCreated = true;
								}
							}
							((PRObjectWrapperExtended) wrapper).prReorder(
									tools, this, lThis.getName(),
									aSourceIndex - 1, aTargetIndex - 1);
						} catch (PRRuntimeException ex) {
							throw ex;
						} catch (Exception ex) {
							throw new PRRuntimeException(
									"exception caught during invocation of PRObjectWrapperExtended.prReorder(ContentPage) for Java Page "
											+ this.getReference()
											+ ".  Message: " + ex.getMessage(),ex);
						} finally {
							if (isExecutableCreated && tools != null) {
								((IExecutable) tools).pop();
							}

						}

					}
				}
				// reorder the collection
				Object sourceProperty = lThis.mListValues
						.remove(aSourceIndex - 1);
				lThis.mListValues.add(aTargetIndex - 1, sourceProperty);

				// Keys are reindexed after the move so key lookups match the new positions.
				reindexPagesByKeys();

				// compute the range of notes that need adjusting
				int lowerIndex = aSourceIndex;
				int higherIndex = aTargetIndex;
				if (aSourceIndex > aTargetIndex) {
					lowerIndex = aTargetIndex;
					higherIndex = aSourceIndex;
				}
				// Lightweight lists return here, before any change tracking or per-page marking.
				if (isLightweight()) {
					if (gAutoListSubscript) {
						// adjust the subscript on all of the notes
						lThis.adjustListSubScriptInLightweightList(
								lowerIndex - 1, higherIndex - 1);
					}
					return;
				}

				if (gAutoListSubscript) {
					// adjust the subscript on all of the notes
					lThis.adjustListSubScriptInPageList(lowerIndex - 1,
							higherIndex - 1);
				}
				lThis.trackChangesForStorageStream(lThis.getParentPage(), false);
				// mark affected pages as modified
				for (int i = lowerIndex; i <= higherIndex; i++) {
					ClipboardProperty aProperty = (ClipboardProperty) lThis.mListValues.get(i - 1);
					((ClipboardPropertyImpl) aProperty).trackChange(null);
				}
			}
		}
	}

	/**
	 * Adds a ClipboardPage / Property value to the end of the collection
	 * 
	 * @param aValue
	 *            the item to be moved to this list property
	 * @exception InvalidParameterException
	 *                when a value is not provided
	 */
	@Override
	public void moveToList(Object aValue) {
		if (aValue == null) {
			throw new InvalidParameterException("aValue", this.getClass()
					.getName(), "add()", "cannot be null");
		}
		// Appending means inserting at size() + 1 in the 1-based list.
		moveToList(size() + 1, aValue);
	}

	/**
	 * Adds a ClipboardPage / Property value to the collection at position
	 * aAtPosition.
	 * 
	 * @param aValue
	 *            the item to be moved to this list property
	 * @param aAtPosition
	 *            the index in the collection at which the object is to be
	 *            added.
	 * @exception InvalidParameterException
	 *                when a value is not provided
	 * @exception UnsupportedOperationException
	 *                when aValue is neither a page, a page list nor a page
	 *                property, or is the parent page of this list
	 */
	@Override
	public void moveToList(int aAtPosition, Object aValue) {
		if (aValue == null) {
			throw new InvalidParameterException("aValue", this.getClass()
					.getName(), "add()", "cannot be null");
		}
		ClipboardPropertyAPI lThis = this.getThis();
		if (aValue instanceof ClipboardPage) {
			// A virtual page wrapper is copied into a new page, and the wrapper is then removed
			// from the clipboard.
			if (aValue instanceof VirtualClipboardPageImplWrapper) {
				ClipboardPage pageToAdd = ClipboardPageFactoryImpl
						.acquire();
				pageToAdd.putAll(((VirtualClipboardPageImplWrapper) aValue));
				((VirtualClipboardPageImplWrapper) aValue).removeFromClipboard();
				lThis.addToList(true, aAtPosition, pageToAdd, false, true,
						false);
			} else {
				ClipboardPage pageToAdd = (ClipboardPage) aValue;
				// Moving the parent page into its own child list is rejected.
				if(pageToAdd == lThis.getParentPage()){
					throw new UnsupportedOperationException("move of parent page to a child list is not supported");
				}
				ClipboardProperty parentProp = ((ClipboardPage) aValue)
						.getParentProperty();
				// The page is detached from its old property and parent before it is added, so it
				// has a single owner.
				if (parentProp != null) {
					parentProp.removeFromClipboard();
				}
				((ClipboardPageAPI) aValue).setParent(null);
				lThis.addToList(true, aAtPosition, aValue, false, true, false);
			}
		} else if (aValue instanceof ClipboardProperty
				&& ((ClipboardProperty) aValue).getMode() == 'L') {

			if (((ClipboardPropertyAPI) aValue).isLightWeightList()) {
				// Lightweight elements are copied into fresh pages, not moved, and the source list
				// is removed once all are copied.
				for (int i = 1; i <= ((ClipboardPropertyAPI) aValue).size(); i++) {
					ClipboardPage pageToAdd = ClipboardPageFactoryImpl
							.acquire();
					pageToAdd.putAll(((ClipboardPropertyAPI) aValue)
							.getPageValue(i));
					// The position is advanced after each insert so the copied pages keep their
					// source order.
					lThis.addToList(true, aAtPosition++, pageToAdd, false, true,
							false);
					pageToAdd = null;
				}
				((ClipboardPropertyAPI) aValue).removeFromClipboard();
			} else {
				boolean isAutoPopulateProperty = ((ClipboardPropertyAPI) aValue)
						.isDefinedAsAssociation();
				ClipboardProperty iSourcePageListProperty = ((ClipboardPropertyBase) aValue)
						.getThis();
				boolean iIsSourceReference = !(aValue == iSourcePageListProperty);
				ArrayList<ClipboardPropertyImpl> array = (ArrayList<ClipboardPropertyImpl>) ((ClipboardPropertyAPI) iSourcePageListProperty)
						.getListValues();

				// The count is taken first because the source list shrinks as elements leave it,
				// and each pass takes index 0 as the next element.
				int to = array.size();
				if (iIsSourceReference || isAutoPopulateProperty) {
					for (int i = 1; i <= to; i++) {
						ClipboardPropertyAPI currentElement = array.get(0);
						lThis.addToList(true, aAtPosition++, currentElement, false,
								true, false);
					}
					((ClipboardPropertyBase) aValue).removeFromClipboard();
				} else {
					// A plain source keeps ownership of its elements, so each element is detached
					// before it is added here.
					for (int i = 1; i <= to; i++) {
						ClipboardPropertyAPI currentElement = array.get(0);
						currentElement.removeFromClipboard();
						lThis.addToList(true, aAtPosition++, currentElement, false,
								true, false);
					}
					((ClipboardPropertyBase) aValue).removeFromClipboard();
				}
			}
		} else if (aValue instanceof ClipboardProperty
				&& ((ClipboardProperty) aValue).getMode() == 'S') {

			if (aValue instanceof VirtualListPropertyElementWrapper) {
				ClipboardPage pageToAdd = ClipboardPageFactoryImpl
						.acquire();
				pageToAdd.putAll(((VirtualListPropertyElementWrapper) aValue)
						.getPageValue());
				((VirtualListPropertyElementWrapper) aValue).removeFromClipboard();
				lThis.addToList(true, aAtPosition, pageToAdd, false, true,
						false);
			} else {
				boolean isAutoPopulateProperty = ((ClipboardPropertyBase) aValue)
						.isDefinedAsAssociation();
				ClipboardProperty iSourcePageProperty = ((ClipboardPropertyBase) aValue)
						.getThis();
				boolean isNotReference = aValue == iSourcePageProperty;
				// A plain, non-autopopulate property is detached before its page is added;
				// references and autopopulate properties are detached only after their resolved
				// target has been added.
				if(isNotReference && !isAutoPopulateProperty){
					((ClipboardProperty) aValue).removeFromClipboard();
				}
				lThis.addToList(true, aAtPosition, iSourcePageProperty, false, true,
						false);
				if (!isNotReference || isAutoPopulateProperty) {
					((ClipboardPropertyBase) aValue).removeFromClipboard();
				}
			}
		} else {
			// Any value that is not a page, a page list or a single page property is rejected.
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Resolves this reference property without passing a thread.
	 */
	@Override
	public void resolveReferenceProperty() {
		resolveReferenceProperty((IPRThread) null);
	}

	public boolean isAssociatedPropertyDirty() {

		// This is true only for a special Java page whose attached object is a
		// PropertyDataPageWrapper reporting a dirty status.
		if (mPageValue != null
				&& mPageValue.getAttachedJavaObject() instanceof PropertyDataPageWrapper
				&& mPageValue.isSpecialJavaPage()) {
			PropertyDataPageWrapper wrapper = (PropertyDataPageWrapper) mPageValue
					.getAttachedJavaObject();
			return wrapper.isAssociatedPropertyStatusDirty();

		}
		return false;
	}

	@Override
	public boolean supportsDictionartValidations() {
		return true;
	}
	

	@Override
	public List<String[]> getMessageListInternal() {
		ClipboardPropertyAPI lThis = this.getThis();
		// A reference returns its target's messages, not its own.
		if (isReferringAnotherPropertyImplementation(lThis)) {
			return lThis.getMessageListInternal();
		} else {
			return ((ClipboardPropertyBase) lThis).getmMessages();
		}
	}
	
	@Override
	public ClipboardPropertyAPI getFailSafeProperty() {
		return this;
	}
	
	@Override
	public void encrypt(ClipboardPropertyEncryptor aEncryptable) {
		// Only scalars are encrypted, and only once; the flag set afterwards keeps a second call
		// from encrypting the value again.
		if (isScalar() && !getBooleanFlag(35184372088832L)) {
				mStringValue = aEncryptable.encrypt(mStringValue);
				setAttrEncryptedFlag(true);
		}
	}
	
	@Override
	public boolean isEncryptionSupported() {
		return true;
	}
}
