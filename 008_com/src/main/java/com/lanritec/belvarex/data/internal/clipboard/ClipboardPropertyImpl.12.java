package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardSettings;
import com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@SuppressWarnings("rawtypes")
class ClipboardPropertyImpl extends ClipboardPropertyBase implements ClipboardPropertyAPI, Serializable {

	protected static final LogHelper oLog = new LogHelper(
			ClipboardPropertyImpl.class);

	private ClipboardPageImpl mPageValue;

	@SuppressWarnings("unchecked")
	private boolean checkKeys(ClipboardPage aSourcePage, boolean aUseQuickGet) {
		if (getRuntimeDataObjectParams() == null || aSourcePage == null)
			return false;

		// A read-only page under a top-level page named with the "Declare_Ref_" prefix is accepted
		// without comparing any key and without clearing the stored parameters.
		if (aSourcePage.isReadOnly())
			if (aSourcePage.getTopLevelPage().getName().startsWith(
					"Declare_Ref_"))
				return true;

		if (ReferencePropertyLink.oLog.isDebugEnabled())
			ReferencePropertyLink.oLog.debug("checkKeys: "
					+ getRuntimeDataObjectParams().keySet());

		boolean result = checkKeysValidate(aSourcePage, aUseQuickGet);
		// On a mismatch the stored parameters are dropped, so later calls return false at the null
		// check instead of comparing stale keys again.
		if (!result)
			setRuntimeDataObjectParams(null);

		return result;
	}

	@SuppressWarnings("unchecked")
	private boolean checkKeysValidate(ClipboardPage aSourcePage,
			boolean aUseQuickGet) {
		boolean result = true;

		for (Iterator keyItr = getRuntimeDataObjectParams().keySet().iterator(); keyItr
				.hasNext();) {
			String key = (String) keyItr.next();
			// The class entry is not a property of the source page, so it is never compared.
			if (key.equals("pxObjClass"))
				continue;

			String expectedValue = (String) getRuntimeDataObjectParams().get(
					key);
			String actualValue = aUseQuickGet ? ((ClipboardPageAPI) aSourcePage)
					.getRawString(key, true)
					: ((ClipboardPageAPI) aSourcePage).getStringIfPresent(key,
							true);

			// Objects.equals treats a null expected value and an absent property as a match; any
			// other difference ends the loop at the first mismatched key.
			if (!Objects.equals(expectedValue, actualValue)) {
				result = false;
				break;
			}
		}

		return result;
	}

	private ClipboardPropertyImpl attemptToOpenRuntimeKeyAssociation(
			IPRThread thread, ClipboardPage aSourcePage,
			boolean aIsDefinedAsReference) {
		ClipboardPropertyAPI predeterminedSourceProperty = null;
		if (!ClipboardSettings.gEnableAutoPopulate) {
			return null;
		}
		if (thread == null)
			return null;

		// Returns this rather than null when auto-populate is disabled on the thread, unlike the
		// global switch and null-thread checks above, which return null.
		if (thread.getDisableAutoPopulate())
			return this;

		boolean traceEnabled = isAutoPopulateTraceEnabled(thread);
		if (oLog.isDebugEnabled())
			oLog.debug("attemptToOpenRuntimeKeyAssociation: " + getName());

		if (this.getmIsDefinedAsAutoPopulate()) {
			// New, structured auto-populate, backed by a java page wrapper
			// for page lists.

			if (oLog.isDebugEnabled())
				oLog.debug("New Generation auto-populate for property: "
						+ getName());

			if ('L' == getMode()) {
				// Only page lists that are not retrieved page by page get a wrapper; it is created
				// once, guarded by the special-property flag, and refreshed on every call.
				if (!this.isDefinedAsRetrieveEachPageSeperately()) {
					if ((getJavaPageWrapper() == null)
							&& (!isSpecialJavaProperty())) {
						setJavaPageWrapper(new PropertyDataPageWrapper(thread,
								this));
						setAsSpecialJavaProperty(true);
					}
					if (getJavaPageWrapper() != null)
						getJavaPageWrapper().refresh(thread);
				}
			}
			predeterminedSourceProperty = this;
		} else if (aSourcePage != null) {
			if (getMode() == 'S') {
				// OLD STYLE AUTO-POPULATE.
				//
				// Try and automatically set the reference from the
				// property
				// given what the keys of the source page are.

				if (oLog.isDebugEnabled())
					oLog.debug("Old Generation auto-populate for property: "
							+ getName());

				boolean haveKeys = true;
				StringMap keyPage = null;
				String val;
				String className = aSourcePage.getClassName();
				ClassDefinition cd = thread.getDatabase()
						.getClassDef(className);

				// Without a class definition no keys can be read, so auto-populate is skipped.
				if (cd == null)
					return null;

				List<String> keyList = cd.getKeyPropertyList();
				for (int i = 0; i < keyList.size(); i++) {
					String key = (String) keyList.get(i);
					if (oLog.isDebugEnabled())
						oLog.debug("- Checking " + key);
					val = ((ClipboardPageAPI) aSourcePage)
							.getRawString(key, true);
					// Any missing or empty key aborts the open; no partial key set is used.
					if ((val == null) || (val.length() <= 0)) {
						haveKeys = false;
						if (oLog.isDebugEnabled())
							oLog.debug("-- Missing value");
						break;
					}
					if (keyPage == null)
						keyPage = new HashStringMap();
					keyPage.putString(key, val);
				}
				if (haveKeys) {
					// The class added here is the source page's class, not the property's embedded
					// class, and it is added only after every key value was found.
					keyPage.putString("pxObjClass", className);

					if (traceEnabled)
						logAutoPopulateTracerEvent(thread, true,
								"Auto-Populate Load Attempt",
								"Opening instance for " + getReference(),
								keyPage);
					String assocDeclareTemplate = getmAssocDeclareTemplate();
					if (assocDeclareTemplate != null
							&& assocDeclareTemplate.length() > 0) {
						predeterminedSourceProperty = handleAutoPopulateSimpleWithDeclarePage(
								thread, aSourcePage, aIsDefinedAsReference,
								keyPage);
					} else {
						String pageName = generateReferencePageName(keyPage,
								null, true);
						ClipboardPage assocPage = null;

						// Only a context that did not exist before the open is popped, so a
						// caller's existing context is left on the thread even when open throws.
						boolean hadContext = false;
						try {
							hadContext = thread.retrieveContext() != null;
							if (oLog.isDebugEnabled())
								oLog.debug(getReference()
										+ ": open associated record: "
										+ keyPage.toString());

							assocPage = thread.getDatabase()
									.open(keyPage, true);
						} catch (DatabaseException ex) {
							if (traceEnabled)
								logAutoPopulateTracerEvent(
										thread,
										false,
										"Problem opening instance",
										"Auto-Populating " + getReference(),
										keyPage);
							oLog.error("error executing auto-populate for "
									+ getReference(), ex);
						} finally {
							if (!hadContext) {
								if (thread.retrieveContext() != null) {
									thread.retrieveContext().pop();
								}
							}
						}

						if (assocPage == null) {
							if (aIsDefinedAsReference)
								setmReferenceInformation(null);

							// This event is logged even when tracing is off, unlike the other
							// tracer calls.
							logAutoPopulateTracerEvent(thread, false,
									"Instance Not Found",
									"Unable to auto-populate " + getReference(),
									keyPage);
						} else if (aIsDefinedAsReference) {
							// Established a link to a "Special" page.
							if (oLog.isDebugEnabled())
								oLog.debug("- establishing link");

							// The opened instance is held in .pxSourcePage of a
							// Code-Pega-Reference page named from the keys, and this property
							// becomes a reference to it.
							ClipboardPage wrapPage = thread.createPage(
									"Code-Pega-Reference", pageName, true);
							ClipboardPropertyAPI sourceProp = (ClipboardPropertyAPI) ((ClipboardPageAPI) wrapPage)
									.getProperty(".pxSourcePage");
							
							if (traceEnabled)
								logAutoPopulateTracerEvent(
										thread,
										true,
										"Populated from opened instance",
										"Reference from "
												+ getReference()
												+ " to "
												+ sourceProp.getReference(),
										keyPage);

							sourceProp.setValue(assocPage, true);

							setAsReference(thread, sourceProp, keyPage);

							// The wrapper's source property is returned only if setAsReference
							// left the reference flag set.
							if (isReferenceFlag())
								predeterminedSourceProperty = (ClipboardPropertyImpl) sourceProp;
						} else {
							// Just bring the record in as an embedded page, so
							// that the page itself is not a *.pxsourcepage, but
							// instead is just like the page as if it was opened
							// by load-data-page, ie, it is like, embed-as-page,
							// set.
							if (traceEnabled)
								logAutoPopulateTracerEvent(thread, true,
										"Populated from opened instance",
										"Direct embed  into: " + getReference(),
										keyPage);

							if (oLog.isDebugEnabled())
								oLog.debug("- direct embed into: "
										+ aSourcePage.getReference());

							// The association flag is 'n' only while the opened instance is copied
							// in; the finally block puts it back to 'y' even if the copy throws.
							setmIsDefinedAsAssociation('n');
							try {
								((ClipboardPageImpl) aSourcePage)
										.expandAll(true);

								// make sure other property values are deleted

								if (oLog.isDebugEnabled())
									oLog.debug("*** " + keyPage.keySet());

								// Only the key properties survive on the source page before the
								// opened instance's values are copied over it, so values from an
								// earlier instance do not linger.
								aSourcePage.retainAll(keyPage.keySet());
								((ClipboardPageImpl) aSourcePage).putAll(
										assocPage,
										(byte) 0,
										false,
										(ClipboardPageBase) aSourcePage,
										true,
										DoNothing_ReferencePropertyDuplicator
												.getInstance());
							} finally {
								setmIsDefinedAsAssociation('y');
							}
							// Recording the keys lets checkKeys later tell whether the source page
							// still matches the instance that was embedded.
							setRuntimeDataObjectParams(keyPage);
							setmValueIs('I');
						}
					}
				}
			}
		}

		return (ClipboardPropertyImpl) predeterminedSourceProperty;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private ClipboardPropertyImpl attemptToOpenAdvancedAssociation(
			IPRThread thread, boolean aIsDefinedAsReference)
			throws InvalidReferenceException {
		ClipboardPropertyImpl predeterminedSourceProperty = null;
		if (oLog.isDebugEnabled())
			oLog.debug("attemptToEstablishAssociation: "
					+ aIsDefinedAsReference);

		if (thread != null) {
			ClipboardPage parentPage = getParentPage();

			if (parentPage != null) {

				// Here a thread-level disable returns null, whereas the runtime-key path returns
				// this.
				if (thread.getDisableAutoPopulate())
					return null;

				boolean traceEnabled = isAutoPopulateTraceEnabled(thread);

				EngineDictionary.I dict = thread.getDictionary();
				String parentClass = parentPage.getClassName();
				StringMap keysForHistory = new HashStringMap();

				boolean useReferenceKey = false;
				if (getMode() == 'S') {
					StringMap keysForAssoc = new HashStringMap();
					// Stays false if the association list is empty; becomes true only after every
					// listed value is present and non-empty.
					boolean haveKeys = false;
					String instanceHandle = "";
					// Opens by instance handle when the dictionary names a reference key,
					// otherwise by class plus the mapped key values.
					if (dict.assocUseReferenceKey(parentClass, getName())) {
						useReferenceKey = true;
						String key = dict.getAssocReferenceKey(parentClass,
								getName());
						ClipboardProperty keyProp = parentPage
								.getIfPresent(key);
						if (keyProp != null) {
							instanceHandle = keyProp.getStringValue();
							haveKeys = instanceHandle.length() > 0;

							if (haveKeys) {
								keysForAssoc.putString("pxInsHandle",
										instanceHandle);

								keysForHistory.putString(key, instanceHandle);
							}
						}
					} else {
						keysForAssoc.putString("pxObjClass",
								getPropertyInfo().getEmbeddedPageClass());

						// Get the associations key values for the instance of
						// the data class.
						ClassDefinition cd = thread.getDatabase().getClassDef(
								getPropertyInfo().getEmbeddedPageClass());
						String val;
						if (cd != null) {
							List<String> keyList = cd.getKeyPropertyList();
							String key, valProp;

							String[] keyValueList = dict
									.getAssocReferenceOneKeyList(parentClass,
											getName());
							// Pairs the i-th class key with the i-th parent property in the
							// association list; the class key list must be at least as long. For
							// class keys [A, B] and list [.X, .Y], keysForAssoc gets A=value of .X
							// and B=value of .Y, while keysForHistory is keyed by .X and .Y.
							for (int i = 0; i < keyValueList.length; i++) {
								key = (String) keyList.get(i);
								valProp = keyValueList[i];
								ClipboardProperty keyProp = parentPage
										.getIfPresent(valProp);
								if (keyProp != null) {
									val = keyProp.getStringValue();
									if (val.length() <= 0) {
										haveKeys = false;
										break;
									}
									haveKeys = true;
									keysForAssoc.put(key, val);

									keysForHistory.putString(valProp, val);
								} else {
									haveKeys = false;
									break;
								}
							}
						}
					}
					if (haveKeys) {
						if (traceEnabled)
							logAutoPopulateTracerEvent(thread, true,
									"Auto-Populate Load Attempt",
									"Opening instance for " + getReference(),
									keysForAssoc);
						if (!useReferenceKey) {
							keysForAssoc.putString("pxObjClass", keysForAssoc
									.getString("pxObjClass")); // force
							// pxObjClass
						}
						String assocDeclareTemplate = getmAssocDeclareTemplate();

						if (assocDeclareTemplate != null
								&& assocDeclareTemplate.length() > 0) {
							predeterminedSourceProperty = handleAutoPopulateAdvancedWithDeclarePage(
									thread, aIsDefinedAsReference,
									keysForHistory, keysForAssoc);
						} else {
							try {
								ClipboardPage assocPage = null;
								boolean hadContext = false;
								try {
									hadContext = thread.retrieveContext() != null;

									// The handle is non-empty only on the reference-key path.
									if (instanceHandle.length() > 0) {
										oLog.debug(getReference()
												+ ": open associated record by key: "
												+ instanceHandle);
										assocPage = thread.getDatabase().open(
												instanceHandle, true);
									} else {
										oLog.debug(getReference()
												+ ": open associated record: "
												+ keysForAssoc.toString());
										assocPage = thread.getDatabase().open(
												keysForAssoc, true);
									}
								} finally {
									if (!hadContext)
										if (thread.retrieveContext() != null)
											thread.retrieveContext().pop();
								}
								if (assocPage != null) {
									if (aIsDefinedAsReference) { // reference
																	// needs to
																	// be
																	// bound to
																	// a page
																	// reference
																	// page
										if (oLog.isDebugEnabled())
											oLog.debug("- establishing link");

										ClipboardPage wrapPage = thread
												.createPage(
														"Code-Pega-Reference",
														generateReferencePageName(
																keysForAssoc,
																null, false),
														true);
										ClipboardProperty sourceProp = wrapPage
												.getProperty(".pxSourcePage");

										sourceProp.setValue(assocPage);

										setAsReference(thread, sourceProp,
												keysForHistory);
										if (isReferenceFlag()) {
											if (traceEnabled)
												logAutoPopulateTracerEvent(
														thread,
														true,
														"Populated From Opened Instance",
														"Reference from "
																+ getReference()
																+ " to "
																+ sourceProp
																		.getReference(),
														keysForAssoc);
											predeterminedSourceProperty = (ClipboardPropertyImpl) sourceProp;
										}
									} else { // embedded on same page as value
										if (mPageValue == null)
											mPageValue = (ClipboardPageImpl) createInternalPage();

										if (oLog.isDebugEnabled())
											oLog.debug("- direct embed into: "
													+ mPageValue
															.getReference());

										setmIsDefinedAsAssociation('n');
										try {
											if (traceEnabled)
												logAutoPopulateTracerEvent(
														thread,
														true,
														"Populated From Opened Instance",
														"Direct embed into "
																+ getReference(),
														keysForAssoc);

											mPageValue.expandAll(true);
											if (mPageValue == null)
												mPageValue = (ClipboardPageImpl) createInternalPage();

											mPageValue
													.putAll(
															assocPage,
															(byte) 1,
															true,
															mPageValue,
															true,
															DoNothing_ReferencePropertyDuplicator
																	.getInstance());
											setRuntimeDataObjectParams(keysForHistory);
											setmValueIs('I');
										} finally {
											setmIsDefinedAsAssociation('y');
										}
									}
								} else {
									if (traceEnabled)
										logAutoPopulateTracerEvent(
												thread,
												false,
												"Instance Not Found",
												"Unable to auto-populate "
														+ getReference(),
												keysForAssoc);
									// A reference that found no instance has its reference
									// information cleared.
									if (aIsDefinedAsReference)
										setmReferenceInformation(null);
								}
							} catch (DatabaseException ex) {
								oLog.error("error executing auto-populate for "
										+ getReference(), ex);

								if (traceEnabled)
									logAutoPopulateTracerEvent(thread, false,
											"Problem opening instance",
											"Auto-Populating " + getReference(),
											keysForAssoc);
							}
						}
					}
				} else if (getMode() == 'L') {

					predeterminedSourceProperty = handleAdvancedAutoPopulatePageList(
							thread, aIsDefinedAsReference, parentPage, dict,
							parentClass, keysForHistory);
				}
			}
		}
		return predeterminedSourceProperty;
	}

	@SuppressWarnings("unchecked")
	public Map getDataobjectParams() {
		Map dataObjectParams = null;

		ClipboardPropertyAPI parentProp = (ClipboardPropertyAPI) getParentProperty();

		if (parentProp != null && parentProp.isList()
				&& parentProp.isDefinedAsAssociation()
				&& ((ClipboardPropertyImpl) parentProp)
						.isDefinedAsRetrieveEachPageSeperately()) {
			dataObjectParams = ((ClipboardPropertyImpl) parentProp)
					.getmDataObjectParams();
		} else {
			dataObjectParams = getmDataObjectParams();
		}

		return dataObjectParams;
	}

	@SuppressWarnings("unchecked")
	public void setDataObjectParams(Map dataObjectParams) {
		ClipboardPropertyImpl parentProp = (ClipboardPropertyImpl) getParentProperty();
		if (parentProp != null && parentProp.isList()
				&& parentProp.isDefinedAsAssociation()
				&& parentProp.isDefinedAsRetrieveEachPageSeperately()) {
			// Delegates to the parent so every element of such a list shares one parameter map.
			parentProp.setDataObjectParams(dataObjectParams);
		} else {
			setmDataObjectParams(dataObjectParams);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private ClipboardPropertyImpl handleAutoPopulateAdvancedWithDeclarePage(
			IPRThread thread, boolean aIsDefinedAsReference,
			StringMap keysForHistory, StringMap keysForAssoc) {
		ClipboardPropertyImpl predeterminedSourceProperty = null;
		if (oLog.isDebugEnabled())
			oLog.debug("- establishing link to Declare Page Template");

		// If the thread has no public executable, one is created here and popped in the outer
		// finally; an existing one is never popped.
		IExecutable api = (IExecutable) thread.getPublicAPI();
		boolean createdInitial = false;

		// createdInitial records whether an initial executable was created
		// here; if so, it is popped below.

		if (api == null) {
			api = PREngineProvider.getSession().getInitialExecutable(thread);
			createdInitial = true;
		}

		try {
			String declarePageName = generateReferencePageName(keysForAssoc,
					getmAssocDeclareTemplate(), false);

			// The keys reach the declare page through pzDeclareKeyParams on a fresh parameter page
			// in this frame; the frame is popped before the executable it was pushed on.
			PRStackFrame sf = api.pushStackFrame(PREngineProvider.getSession()
					.ctorParameterPage(), false, false,
					PRStackFrame.Type.DECLARE_PAGE_REFERENCE, "");
			try {
				ParameterPage pp = (ParameterPage) sf.getParameterPage();
				pp.putObject("pzDeclareKeyParams", keysForAssoc);

				boolean traceEnabled = isAutoPopulateTraceEnabled(thread);

				ClipboardPage wrapPage = thread.getPageForAutoPopulate(
						declarePageName, true);
				ClipboardProperty sourceProp = ((ClipboardPageAPI) wrapPage)
						.getIfPresent(".pxSourcePage", true, true);
				// A missing or empty source page leaves the result null and logs no tracer event.
				if (sourceProp != null && !sourceProp.isEmpty()) {
					if (aIsDefinedAsReference) {
						if (oLog.isDebugEnabled())
							oLog.debug("- establishing link");

						setAsReference(thread, sourceProp, keysForHistory);
						if (isReferenceFlag()) {
							if (traceEnabled)
								logAutoPopulateTracerEvent(
										thread,
										true,
										"Populated Using "
												+ getmAssocDeclareTemplate(),
										"Reference from " + getReference()
												+ " to "
												+ sourceProp.getReference(),
										keysForAssoc);
							predeterminedSourceProperty = (ClipboardPropertyImpl) sourceProp;

							if (mPageValue == null)
								mPageValue = (ClipboardPageImpl) createInternalPage();

							// Besides the reference, the key values are copied into the local page
							// value.
							mPageValue.putAll(keysForAssoc);
						}
					} else {
						if (traceEnabled)
							logAutoPopulateTracerEvent(thread, true,
									"Populated Using "
											+ getmAssocDeclareTemplate(),
									"Direct embed into " + getReference(),
									keysForAssoc);

						if (mPageValue == null)
							mPageValue = (ClipboardPageImpl) createInternalPage();

						if (oLog.isDebugEnabled())
							oLog.debug("- direct embed into: "
									+ mPageValue.getReference());

						mPageValue
								.putAll(sourceProp.getPageValue(), (byte) 1,
										false, mPageValue, true,
										DoNothing_ReferencePropertyDuplicator
												.getInstance());
						// The parent-side keys are stored, not the instance keys, so later
						// comparisons use the parent's property names.
						setRuntimeDataObjectParams(keysForHistory);
						setmValueIs('I');
					}
				}
			} finally {
				api.popStackFrame(sf, false);
			}
		} finally {
			if (createdInitial) {
				api.pop(); // pop the executable created above
			}
		}

		return predeterminedSourceProperty;
	}

}
