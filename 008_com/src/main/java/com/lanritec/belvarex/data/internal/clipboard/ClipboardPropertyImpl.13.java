package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardSettings;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoDatumImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.clipboard.PegaClipboardPage;
import com.lanritec.belvarex.priv.context.PegaThread;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A clipboard property that can fill itself from a declare page, or from a database list query,
 * when it is defined as an association.
 */
class ClipboardPropertyImpl extends ClipboardPropertyBase implements ClipboardPropertyAPI, Serializable
{
	protected static final LogHelper oLog = new LogHelper(ClipboardPropertyImpl.class);
	private ClipboardPageImpl mPageValue;
	PropertyInfoAPI.I mInfo;

	/**
	 * Returns the declare page's source property when this property was linked to it as a
	 * reference. Returns null for a direct embed or when nothing was found.
	 */
	private ClipboardPropertyAPI handleAutoPopulateSimpleWithDeclarePage(IPRThread thread, ClipboardPage aSourcePage, boolean aIsDefinedAsReference, StringMap keyPage)
	{
		ClipboardPropertyAPI predeterminedSourceProperty = null;

		if (oLog.isDebugEnabled())
			oLog.debug("- establishing link to Declare Page Template");

		// Get (or create) a "public" API.

		IExecutable api = (IExecutable) thread.getPublicAPI();

		// The initial executable is popped in the outer finally only when it was created here. An
		// executable the caller already had is left in place.
		boolean createdInitial = false;

		if (api == null)
		{
			api = PREngineProvider.getSession().getInitialExecutable(thread);
			createdInitial = true;
		}

		try
		{
			String declarePageName = generateReferencePageName(keyPage, getmAssocDeclareTemplate(), true);
            // The frame carries pzDeclareKeyParams while the declare page is fetched. The inner
            // finally pops it before the executable is popped.
            PRStackFrame sf = api.pushStackFrame(PREngineProvider.getSession().ctorParameterPage(), false,false,PRStackFrame.Type.DECLARE_PAGE_REFERENCE,"");
            try
            {
                ParameterPage pp = (ParameterPage) sf.getParameterPage();
                pp.putObject("pzDeclareKeyParams", keyPage);

                ClipboardPage wrapPage = thread.getPageForAutoPopulate(declarePageName, true);
                ClipboardProperty sourceProp = ((ClipboardPageAPI) wrapPage).getIfPresent(".pxSourcePage", true, true);
    
                boolean traceEnabled = isAutoPopulateTraceEnabled(thread);
    
                // A missing or empty .pxSourcePage leaves this property unpopulated and returns
                // null, with only a tracer warning.
                if (sourceProp != null && !sourceProp.isEmpty())
                {
                    // reference the source page, or embed its content
    
                    if (aIsDefinedAsReference)
                    {
                        if (oLog.isDebugEnabled())
                            oLog.debug("- establishing link");
    
                        if (traceEnabled)
                            logAutoPopulateTracerEvent(thread, true, "Populated Using " + getmAssocDeclareTemplate(), "Reference from " + getReference() + " to " + sourceProp.getReference(), keyPage);
    
                        setAsReference(thread, sourceProp, keyPage);
    
                        // setAsReference may leave the reference flag off. In that case null is
                        // returned even though a source existed.
                        if (isReferenceFlag())
                        {
                            predeterminedSourceProperty = (ClipboardPropertyAPI) sourceProp;
                            ClipboardPageAPI sourcePage = (ClipboardPageAPI) sourceProp.getPageValue();
    
                            // careful here, so we dont try to copy over a readOnly page
                            if (!sourcePage.isReadOnly())
                            {
                                if (mPageValue == null)
                                    mPageValue = (ClipboardPageImpl) createInternalPage();
                                mPageValue.putAll(keyPage, (byte) 1, true, mPageValue, true, DoNothing_ReferencePropertyDuplicator.getInstance());
                            }
    
                            if (traceEnabled)
                                logAutoPopulateTracerEvent(thread, true, "Established link", "From " + getReference() + " to " + sourceProp.getReference(), keyPage);
                        }
                    }
                    else
                    {
                        if (traceEnabled)
                            logAutoPopulateTracerEvent(thread, true, "Populated Using " + getmAssocDeclareTemplate(), "Direct embed into to " + getReference(), keyPage);
                        if (oLog.isDebugEnabled())
                            oLog.debug("- direct embed into: " + aSourcePage.getReference());
    
                        // association is switched off while the source page is filled
                        setmIsDefinedAsAssociation('n');
                        try
                        {
                            ((ClipboardPageImpl) aSourcePage).expandAll(true);
                            if (oLog.isDebugEnabled())
                                oLog.debug("*** " + keyPage.keySet());
    
                            // Only the key properties survive on the target page before the
                            // declare page content is copied over it.
                            aSourcePage.retainAll(keyPage.keySet());
    
                            ((ClipboardPageImpl) aSourcePage).putAll(sourceProp.getPageValue(), (byte) 0, false, (ClipboardPageBase) aSourcePage, true, DoNothing_ReferencePropertyDuplicator.getInstance());
                        }
                        finally
                        {
                            setmIsDefinedAsAssociation('y');
                        }
    
                        // Establish links to our datastream
    
                        setRuntimeDataObjectParams(keyPage);
    
                        setmValueIs('I');
                    }
                }
                else
                {
                    oLogReferenceInformation.debug("-- Unable to establish link: " + wrapPage.getXML());
    
                    if (traceEnabled)
                        logAutoPopulateTracerEvent(thread, false, "Using " + getmAssocDeclareTemplate(), "Unable to auto-populate " + getReference(), keyPage);
                }
            }
            finally
            {
                api.popStackFrame(sf,false);
            }
		}
		finally
		{
			// pop the executable created above

			if (createdInitial)
				api.pop();
		}

		return predeterminedSourceProperty;
	}

	/**
	 * Fills keysForHistory as a side effect, keyed by the parent's key-value property names.
	 * keyValueList is paired by index with the class key list, so it must not be longer than that
	 * list.
	 */
	private ClipboardPropertyImpl handleAdvancedAutoPopulatePageList(IPRThread thread, boolean aIsDefinedAsReference, ClipboardPage parentPage, EngineDictionary.I dict, String parentClass, StringMap keysForHistory)
	{
		ClipboardPropertyImpl predeterminedSourceProperty = null;

		// if we have a valid key
		boolean haveKey = false;

		ClassDefinition cd = thread.getDatabase().getClassDef(getPropertyInfo().getEmbeddedPageClass());

		StringMap keysForName = new HashStringMap();

		List<String> keyList =  cd.getKeyPropertyList();

		String[] keyValueList = dict.getAssocReferenceManyKeyList(parentClass, getName());


		// Read the appropriate properties

		for (int i = 0; i < keyValueList.length; i++)
		{
			String keyValueProp = keyValueList[i];

			//if there is a corresponding keyValueProp
			if (keyValueProp != null && keyValueProp.length() != 0)
			{
				// add that to the key list
				String keyName = keyList.get(i);

				String keyValue = parentPage.getString(keyValueProp);

				// An empty value is still put into both maps but does not count as a key. If all
				// values are empty, nothing is looked up and null is returned.
				if (keyValue.length() > 0)
					haveKey = true;

				keysForName.putString(keyName, keyValue);

				keysForHistory.putString(keyValueProp, keyValue);
			}
		}

		if (haveKey)
		{
			boolean traceEnabled = isAutoPopulateTraceEnabled(thread);
			if (traceEnabled)
				logAutoPopulateTracerEvent(thread, true, "Auto-Populate List Attempt", "Getting instance list for " + getReference(), keysForName);


			// Added after the tracer event, so the class name becomes part of the declare page
			// name and of the SQL filter.
			keysForName.putString("pxObjClass", cd.getName());

			// look for declaratePageTemplate

			String assocDeclareTemplate = getmAssocDeclareTemplate();

			if (assocDeclareTemplate != null && assocDeclareTemplate.length() > 0)
			{
				if (oLog.isDebugEnabled())
					oLog.debug("- establishing link to Declare Page Template");

				// Get (or create) a "public" API.

				IExecutable api = (IExecutable) thread.getPublicAPI();

				boolean createdInitial = false;

				if (api == null)
				{
                    api = PREngineProvider.getSession().getInitialExecutable(thread);
					createdInitial = true;
				}

				try
				{
					String declarePageName = generateReferencePageName(keysForName, getmAssocDeclareTemplate(), false);
                    PRStackFrame sf = api.pushStackFrame(PREngineProvider.getSession().ctorParameterPage(), false,false,PRStackFrame.Type.DECLARE_PAGE_REFERENCE,"");
                    try
                    {
                        ParameterPage pp = (ParameterPage) sf.getParameterPage();
                        // List mode makes the lookup read .pxSourcePages rather than the single
                        // .pxSourcePage.
                        pp.putString("pzReferenceIsList", "true");
                        pp.putObject("pzDeclareKeyParams", keysForName);
                        ClipboardPage wrapPage = thread.getPageForAutoPopulate(declarePageName, true);
                        ClipboardProperty sourceProp = wrapPage.getIfPresent(".pxSourcePages");
                        if (sourceProp == null || sourceProp.isEmpty())
                        {
                            if (traceEnabled)
                                logAutoPopulateTracerEvent(thread, false, "Using " + getmAssocDeclareTemplate(), "Unable to auto-populate " + getReference(), keysForName);
                        }
                        else
                        {
                            if (aIsDefinedAsReference)
                            {
                                if (oLog.isDebugEnabled())
                                    oLog.debug("- establishing link");

                                setAsReference(thread, sourceProp, keysForHistory);


                                if (isReferenceFlag())
                                {
                                    predeterminedSourceProperty = (ClipboardPropertyImpl) sourceProp;
                                }
                            }
                            else
                            {
                                initContainer();

                                // copy that list into my page
                                int size = sourceProp.size();

                                // Clipboard list indexes run from 1 to size inclusive.
                                for (int idx = 1; idx <= size; idx++)
                                {
                                    ClipboardPropertyAPI val = (ClipboardPropertyAPI) sourceProp.getPropertyValue(idx);
                                    mListValues.add(val.copy());
                                }

                                // Establish links to our datastream
                                setRuntimeDataObjectParams(keysForHistory);

                                setmValueIs('I');
                            }
                        }
                    }
                    finally
                    {
                        api.popStackFrame(sf,false);
                    }
				}
				finally
				{
					// pop the executable created above

					if (createdInitial)
						api.pop();
				}
			}
			else
			{
				ClipboardPage listPage = thread.createPage("Code-Pega-List", "listPage");

				int maxRecords = 0;

				listPage.putString("pyObjClass", getPropertyInfo().getEmbeddedPageClass());
				listPage.putString("pyMaxRecords", "" + maxRecords);

				StringBuilder sqlQuery_stringBuilder = new StringBuilder();
				String className = getPropertyInfo().getEmbeddedPageClass();
				sqlQuery_stringBuilder.append("SELECT pzPVStream , pxCommitDateTime from {CLASS: " + className + "} where ");
				// The pooled array is released once its keys have been turned into query
				// conditions.
				Object[] keyArray = ObjectArrayFactory.acquire(keysForName.size());
				keysForName.keySet().toArray(keyArray);

				int indexOfFilterValuesToQuery = 1;
				for (int keyIdx = 0; keyIdx < keyArray.length; keyIdx++) {
					String key = (String) keyArray[keyIdx];
					if (key != null) {
						String value = keysForName.getString(key);
						String columnNameFromDB = key;
						try {
							// If the column lookup fails, the error is logged and the property
							// name itself is used as the column, so the query still runs.
							columnNameFromDB = thread.getDatabase().getColumnForProperty(className, key);
						} catch (DatabaseException e) {
							oLog.error("Error getting column names for property from database. Key = " + key + " Class = " + className, e);
						}

						// Only the column name goes into the SQL text. Each value is bound through
						// listPage.pyPreparedValues, with indexes counted from 1 and kept
						// consecutive even when a null key is skipped.
						sqlQuery_stringBuilder.append(columnNameFromDB + " = {listPage.pyPreparedValues(" + indexOfFilterValuesToQuery + ")} AND ");
						listPage.putString(".pyPreparedValues(" + indexOfFilterValuesToQuery + ")", value);
						indexOfFilterValuesToQuery++;
					}
				}
				ObjectArrayFactory.release(keyArray);

				// pxObjClass is always added to keysForName above, so the WHERE clause has at
				// least one condition and the last "AND" is always the trailing one cut off here.
				// For example, keys {CustomerID=42, pxObjClass=Data-Customer} give "... where
				// custid = {listPage.pyPreparedValues(1)} AND pxobjclass =
				// {listPage.pyPreparedValues(2)} order by pzInsKey". The condition order follows
				// the map's key order.
				String sqlQuery_string = sqlQuery_stringBuilder.substring(0, sqlQuery_stringBuilder.lastIndexOf("AND")) + " order by pzInsKey";

				boolean hadContext = false;
				try
				{
					if (oLog.isDebugEnabled())
						oLog.debug(getReference() + ": list associated records: " + listPage.getXML());

					// Remember whether a context existed before executeRDB, so the finally block
					// pops only a context that the query created.
					hadContext = thread.retrieveContext() != null;

					thread.getDatabase().executeRDB(sqlQuery_string, listPage);

					int resultCount = listPage.getInteger("pxResultCount");

					if (resultCount > 0)
					{
						if (aIsDefinedAsReference)
						{
							if (oLog.isDebugEnabled())
								oLog.debug("- establishing link");

							// create a wrapper wrapPage for the sourcePages list

							ClipboardPage actualWrapPage = thread.createPage("Code-Pega-Reference", generateReferencePageName(keysForName, null, false), true);

							// copy listPage's results into the wrapper

							actualWrapPage.getProperty(".pxSourcePages").setValue(listPage.getProperty(".pxResults"));

							// change Reference to wrapPage .pxSourcePages

							ClipboardProperty sourceProp = actualWrapPage.getProperty(".pxSourcePages");

							setAsReference(thread, actualWrapPage.getProperty(".pxSourcePages"), keysForHistory);

							if (isReferenceFlag())
							{
								if (traceEnabled)
									logAutoPopulateTracerEvent(thread, false, "Populated with " + resultCount + " results", "Reference from " + getReference() + " to " + sourceProp.getReference(), keysForName, actualWrapPage);

								predeterminedSourceProperty = (ClipboardPropertyImpl) sourceProp;

								((ClipboardPageAPI) listPage).expandAll(true);// Initialize all properties
							}
						}
						else
						{
							initContainer();

							ClipboardProperty sourceProp = listPage.getProperty(".pxResults");

							// copy that list into my page
							int size = sourceProp.size();

							for (int idx = 1; idx <= size; idx++)
							{
								ClipboardPropertyAPI val = (ClipboardPropertyAPI) sourceProp.getPropertyValue(idx);
								mListValues.add(val.copy());
							}

							// Establish links to our datastream
							setRuntimeDataObjectParams(keysForHistory);
							setmValueIs('I');

							if (traceEnabled)
								logAutoPopulateTracerEvent(thread, true, "Populated with " + size + " results", "Direct embed into " + getReference(), keysForName);
						}
					}
					else
					{
						if (isAutoPopulateTraceEnabled(thread) && traceEnabled)
							logAutoPopulateTracerEvent(thread, false, "No results return", "Unable to auto-populate " + getReference(), keysForName, listPage);
					}
				}
				catch (DatabaseException ex)
				{
					oLog.error("error executing auto-populate list for " + getReference(), ex);

					if (traceEnabled)
						logAutoPopulateTracerEvent(thread, false, "Problem listing instances", "Auto-Populating " + getReference(), keysForName);
				}
				finally
				{
					// The list page is removed on every path. This is why the reference branch
					// points at a separate Code-Pega-Reference wrapper page holding the results,
					// not at listPage.
					listPage.removeFromClipboard();
					if (!hadContext && thread.retrieveContext() != null)
						(thread.retrieveContext()).pop();
				}
			}
		}
		return predeterminedSourceProperty;
	}
	/**
	 * The answer is cached in the association flag, and 'u' means not yet decided. When
	 * auto-populate is globally off, the cache is neither read nor written. A null parent, or a
	 * parent that does not use dictionary lookup, returns false without caching, so the check runs
	 * again later.
	 */
	@Override
	public boolean isDefinedAsAssociation()
	{
		if(!ClipboardSettings.gEnableAutoPopulate)
			return false;

		if (getmIsDefinedAsAssociation() == 'u')
		{
			switch (mInfo.getMode())
			{
			case ' ':// initialization codes
			case '?':
			case 'L':// list
			case 'S':// single definition
			case 'u':
				if (mName == null)
				{
					setmIsDefinedAsAssociation('n');

					return false;
				}

				ClipboardPageImpl parent = (ClipboardPageImpl) getParentPage();

				if (parent == null)
				{
					// no parent page yet -- too early to consider this a valid property
					return false;
				}

				// by-pass all autoPopulate inquiries if the parent page does not use dictionary lookup
				if (!parent.useDictionaryLookup())
					return false;

				String parentClass = parent.getClassName();

				if (parentClass.length() > 0)
				{
					// We are associated IFF we are being used for a list and the list is associated

					ClipboardPropertyAPI linkProp = (ClipboardPropertyAPI) getParentProperty();

					// Elements of a list or group follow the containing property, and copy its
					// runtime-key flag and declare template.
					if (linkProp != null && (linkProp.isList() || linkProp.isGroup()))
					{
						setmIsDefinedAsAssociation(linkProp.isDefinedAsAssociation() ? 'y' : 'n');

						if (getmIsDefinedAsAssociation() == 'y')
						{
							setUseAssocKeyAtRuntimeFlag(((ClipboardPropertyImpl) linkProp).isUseAssocKeyAtRuntimeFlag());
							setmAssocDeclareTemplate(((ClipboardPropertyImpl) linkProp).getmAssocDeclareTemplate());

							if (linkProp.isList())
							{
								// A list element stays associated only when the list uses keys at
								// runtime. It still inherits the list's auto-populate setting
								// either way.
								if (!((ClipboardPropertyImpl) linkProp).isUseAssocKeyAtRuntimeFlag())
								{
									// back it off to 'n' again
									setmIsDefinedAsAssociation('n');
								}

								// but we inherit Autopopulate
								setmIsDefinedAsAutoPopulate(((ClipboardPropertyBase) linkProp).getmIsDefinedAsAutoPopulate());

							}
						}

						break;
					}

					// if the Declare Property isnt explicit then lookup the dictionary
					setmIsDefinedAsAssociation(getDictionary().isAssociation(parentClass, mName) ? 'y' : 'n');

					if (getmIsDefinedAsAssociation() == 'y')
					{
						setUseAssocKeyAtRuntimeFlag(getDictionary().assocUseKeyAtRuntime(parentClass, mName));
						setmAssocDeclareTemplate(getDictionary().assocDeclareTemplateName(parentClass, mName));

						// Also, retrieve the back end information

						setmDataObjectName(getDictionary().getDataObjectUsedIfAny(parentClass, mName));
						setmDataObjectParams(getDictionary().getDataObjectParamsIfAny(parentClass, mName));
						setIsDefAsRetrieveEachPageSeperately(getDictionary().isRetrieveEachPageSeperately(parentClass, mName) ? 'y' : 'n');

						setmDataObjectKeys(getDictionary().getDataObjectKeysIfAny(parentClass, mName));
						setmDataTransform(getDictionary().getDataTransformUsedIfAny(parentClass, mName));
						setmDataTransformParams(getDictionary().getDataTransformParamsIfAny(parentClass, mName));

						// Auto-populate is turned on only when a data object is named. It is never
						// turned off here.
						if (!StringUtils.isBlank(getmDataObjectName()))
							setmIsDefinedAsAutoPopulate(true);

					}

					break;
				}
				else
				{
					// parent page has no object class

					setmIsDefinedAsAssociation('n');
				}

				break;
			// Any other mode is cached as not associated.
			default:
				setmIsDefinedAsAssociation('n');
				return false;
			}
		}

		return getmIsDefinedAsAssociation() == 'y';
	}

	/**
	 * Copies association and data-source settings from a property definition instead of looking
	 * them up in the dictionary. Nothing is set when auto-populate is globally off.
	 */
	public void setIsDefinedAsAssociation(PropertyInfoDatumImpl propInfoDatum)
	{
		if(!ClipboardSettings.gEnableAutoPopulate)
			return;

		switch (propInfoDatum.getPropertyInfo().getMode())
		{
		case ' ':// initialization codes
		case '?':
		case 'L':// list
		case 'S':// single definition
		case 'u':
			break;

		default:
			setmIsDefinedAsAssociation('n');
		}

		setmIsDefinedAsAssociation(propInfoDatum.isAssociation() ? 'y' : 'n');

		if (propInfoDatum.isAssociation())
		{
			setUseAssocKeyAtRuntimeFlag(propInfoDatum.getAssocUseKeyAtRuntime());
			setmAssocDeclareTemplate(propInfoDatum.getAssocDeclareTemplate());

			// Also, retrieve the back end information

			setmDataObjectName(propInfoDatum.getDataObjectUsedIfAny());
			setmDataObjectParams(propInfoDatum.getDataObjectParamsIfAny());
			setmDataObjectKeys(propInfoDatum.getDataObjectKeysIfAny());
			setmDataTransform(propInfoDatum.getDataTransformUsedIfAny());
			setmDataTransformParams(propInfoDatum.getTransformParamsIfAny());

			setIsDefAsRetrieveEachPageSeperately(propInfoDatum.isDefinedAsRetrieveEachPageSeperately() ? 'y' : 'n');

			// AutoPopulate == a Data Page property

			if (!StringUtils.isBlank(getmDataObjectName()))
				setmIsDefinedAsAutoPopulate(true);
		}
	}

	private boolean isAutoPopulateTraceEnabled(IPRThread thread)
	{
		if (thread != null)
		{
			PegaAPI pega = (PegaAPI) thread.getPublicAPI();
			if (pega != null)
				if (pega.isTraceEnabled("AutoPopulate Properties", (String) null))
					return true;
		}
		return false;
	}

	private void logAutoPopulateTracerEvent(IPRThread thread, boolean aGood, String aAction, String aDetails, StringMap aKeys)
	{
		logAutoPopulateTracerEvent(thread, aGood, aAction, aDetails, aKeys, ClipboardPageFactoryImpl.acquire());
	}

	/**
	 * While the event is logged, association is forced to 'n' and auto-populate is disabled on the
	 * thread, so that reading pages for the tracer cannot start another auto-populate. Both are
	 * restored in the finally, even if logging throws.
	 */
	private void logAutoPopulateTracerEvent(IPRThread thread, boolean aGood, String aAction, String aDetails, StringMap aKeys, ClipboardPage aPrimaryPage)
	{
		if (thread != null)
		{
			PegaAPI pega = (PegaAPI) thread.getPublicAPI();
			if (pega != null)
			{
				if (pega.isTraceEnabled("AutoPopulate Properties", (String) null))
				{
					isReferenceFlag();

					char ap = getmIsDefinedAsAssociation();
					boolean disable = thread.getDisableAutoPopulate();
					thread.setDisableAutoPopulate(true);
					try
					{
						setmIsDefinedAsAssociation('n');
						pega.logTraceEvent("AutoPopulate Properties", "AutoPopulate Properties", aGood ? "GOOD" : "WARN", (String) null, aDetails, aAction, true, aPrimaryPage, aKeys, null);
					}
					finally
					{
						setmIsDefinedAsAssociation(ap);
						thread.setDisableAutoPopulate(disable);
					}
				}
			}
		}
	}
  
  /**
   * Returns "" for a null page or a page with no class. It also returns "" when the resolved page
   * exists but is not a gateway page. If no page exists under the resolved name, the name is
   * returned unchanged.
   */
  @Override
	public String getGatewayPageName(ClipboardPage aPage,String aGatewayClass)
	{
		if (aPage==null)
			return "";
		
		String className = aPage.getString("pxObjClass");
		if (className == null || "".equals(className))
			return "";

		
		PegaThread thread = (PegaThread) ThreadContainer.get();

		Map gatewayMap= thread.getDictionary().getGatewayPropertyMap(className, this.getName());
		Map cookedMap=PropertyReferenceImpl.cookGatewayMap(aPage, gatewayMap);
		String pageName = thread.getGatewayPageName(aGatewayClass, cookedMap);

		// verify that the pageName is for a page for the appropriate gateway class
		PegaClipboardPage page = (PegaClipboardPage) thread.getPage(pageName);
		if (page != null && !page.isGatewayPage())
			pageName = "";

		return pageName;
	}
}
