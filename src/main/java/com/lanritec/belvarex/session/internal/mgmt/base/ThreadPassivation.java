package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.PRDataThreadState;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.clipboard.ClipboardUtilities;
import com.lanritec.belvarex.data.external.clipboard.PageMetaData;
import com.lanritec.belvarex.deploy.external.PRDeployThreadState;
import com.lanritec.belvarex.exec.external.PRExecThreadState;
import com.lanritec.belvarex.generation.external.PRGenThreadState;
import com.lanritec.belvarex.monitor.external.PRMonThreadState;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.DataPageAccessDetail;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.QueueProcessorOperations;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRNodeSettings;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.IPRThreadForModules;
import com.lanritec.belvarex.session.external.mgmt.PageCannotBeSerializedForPassivationException;
import com.lanritec.belvarex.session.external.mgmt.PassivationException;
import com.lanritec.belvarex.session.internal.async.agent.QueueManagerImpl;
import com.lanritec.belvarex.session.internal.authorization.Authorization;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.belvarex.session.internal.mgmt.PRThreadBase;
import com.lanritec.belvarex.session.internal.mgmt.PRThreadFactory;
import com.lanritec.belvarex.session.internal.mgmt.ThreadLifeCycleEventHandler;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.StreamChangeTracker;
import com.lanritec.belvarex.session.internal.mgmt.base.handler.AbstractPageHandler;
import com.lanritec.belvarex.session.internal.mgmt.util.CSRFUtil;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.web.session.security.urltamp.QueryParamRegistrar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ThreadPassivation extends ThreadPageDir {
	private static final String VERSION = ModuleVersion
			.register("$Id: ThreadPassivation.java 199694 2016-06-22 10:57:10Z devuser $");
	static final LogHelper oLog = new LogHelper(ThreadPassivation.class);

	static final LogHelper oLifeCycle = new LogHelper("com.lanritec.TRACE.requestor_lifecycle");

	final IPassivator pagePassivator = new ThreadPagePassivator();
	final IActivator pageActivator = new ThreadPageActivator();

	private ThreadLifeCycleEventHandler mThreadLifeCycleEventHandler = ThreadLifeCycleEventHandler.getInstance();
	private QueueProcessorOperations.Passivation queueProcessorPassivationOperations;

	@Deprecated
	private static final String sThreadFamilyPrefix = "pyNS_";
	private static final String DBOPENTIME = "pxDBOpenTime";

	/**
	 * Initialize a Thread taking a Context argument -- used during Requestor
	 * activation
	 * 
	 * @param aRequestor
	 *            the Requestor that owns this Thread
	 * @param aName
	 *            the name of this Thread
	 * @param aContext
	 *            an opaque Object used to prepare the Thread for activation
	 */
	protected final void configureThreadImpl(IPRRequestor aRequestor, String aName, Map aContext) {
		configureThreadImpl(aRequestor, aName, aContext, false);
	}

	/**
	 * Initialize a Thread, using the Context Map as necessary for Activation.
	 * 
	 * @param aRequestor
	 *            the Requestor that owns this Thread
	 * @param aName
	 *            the name of this Thread
	 * @param aContext
	 *            an opaque Object used to prepare the Thread for activation
	 * @param aSkipAuth
	 *            flag to tell if we can skip authorization.
	 */
	protected final void configureThreadImpl(IPRRequestor aRequestor, String aName, Map aContext, boolean aSkipAuth) {
		mName = (aName == null) ? "" : aName;
		mNode = (IPRNode) aRequestor.getNode();
		mNodePage = ((com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl) aRequestor.getNode()).mNodePage;
		mRequestor = aRequestor;
		mRequestorPage = aRequestor.getRequestorPage();

		// attempt to extract the "thread family name" from the aName argument:
		// the text between the prefix and the next '_'
		if (ClipboardUtilities.enableThreadFamilySupport()) {
			// The family name is the text between "pyNS_" and the next '_'; for example
			// "pyNS_Batch_1" gives "Batch", while "pyNS__1" and a name with no later '_' give
			// none.
			int startFamilyName = mName.indexOf(sThreadFamilyPrefix);
			if (startFamilyName >= 0) {
				startFamilyName += sThreadFamilyPrefix.length();
				int endFamilyName = mName.indexOf('_', startFamilyName);
				if (endFamilyName > startFamilyName) {
					String familyName = mName.substring(startFamilyName, endFamilyName);
					if (familyName.length() > 0) {
						mThreadFamily = familyName;
					}
				}
			}
		}

		// While creating the DB instance, if the "requestor page"
		// instance is null then we will end up with a NPE.
		// The idea here is to log
		try {
			if (mRequestorPage == null) {
				oLog.error("problem with activation/initialization - mRequestorPage is null");
			}
			// The database is created before the context is activated so that deferred operations
			// can be restored and the thread states can use it.
			mDatabase = PREngineProvider.getData().ctorDatabaseImpl((IPRThread) mThisImpl, aSkipAuth);

			// restore any deferred database operations at the time of
			// activation
			if (aContext != null) {
				Object deferredOperations = aContext.get("pzDeferredOperations");
				((EngineDatabase) mDatabase).restoreSerializedForm(deferredOperations);
			}
		} catch (DatabaseException ex) {
			oLog.fatal("There was a problem initializing the Database Interface: " + ex.getMessage(), ex);
			throw new PRRuntimeError(ex);
		} catch (NullPointerException npe) {
			oLog.error("Error creating database instance for Thread", npe);
			throw npe;
		}

		// With a context the Thread is rebuilt from passivated state; without one a new pxThread
		// page and Authorization are created, and the family count on the Requestor goes up.
		if (aContext != null) {
			activateThread(aContext);
		} else {

			// No context supplied -- construct anew
			mThreadPage = createPage("Code-Pega-Thread", "pxThread", true,
					com.lanritec.belvarex.session.external.mgmt.IPRThread.LEGACY_CREATE_PAGE_FUNCTION);
			mThreadPage.putString("pxThreadName", mName);
			if (mThreadFamily != null) {
				mThreadPage.putString("pxFamilyName", mThreadFamily);
				// increment count of Threads in family attached to Requestor
				aRequestor.incrementThreadFamilyConsumerCount(mThreadFamily);
			}
			mAuthorization = com.lanritec.belvarex.session.internal.authorization.Authorization
					.acquireForSessionBootstrap((IPRThread) this.mThisImpl);
			mMonThreadState.configureThread();
			mLastAccess = System.currentTimeMillis();
		}

		// The exception is thrown and caught at once only to print the caller stack in debug mode.
		if (aSkipAuth && oLog.isDebugEnabled()) {
			try {
				// The below exception will just give us some useful stack trace
				// while debugging. It won't fail anything or throw exception in
				// production mode. We need this as we need just the callers for
				// this failure.
				oLog.debug("[configureThreadImpl] the skip authorization flag is set to true", aSkipAuth);
				throw new Exception();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// do not do Authorization check if aSkipAuth flag is true
		if (!aSkipAuth) {
			/*
			 * set this thread on the ThreadContainer when checking authorization
			 */
			PRThread prtExisting = ThreadContainer.get();
			// Authorization is checked with this Thread in the ThreadContainer; the caller's
			// previous Thread, or none, is put back afterwards.
			try {
				ThreadContainer.put((PRThread) mThisImpl);

				try {
					mAuthorization.onBeforeThreadUse();
				} catch (BadRulesetException brsEx) {
					throw new PRSecurityException("Unable to construct thread due to authorization failure", brsEx);
				} catch (InvalidConfigurationException icEx) {
					throw new PRSecurityException("Unable to construct thread due to authorization failure", icEx);
				}
			} finally {
				// make sure we clean up the ThreadContainer, let the creator
				// set it
				if (prtExisting == null) {
					ThreadContainer.clear();
				} else {
					ThreadContainer.put(prtExisting);
				}
			}
		}
	} // configureThreadImpl

	/**
	 * Dispose of this Thread's resources. Unless the requestor type is "BATCH":
	 * if aDestroy is 0 and the Passivation setting is not "Never", the Thread
	 * is deleted from the Requestor; if aDestroy is 2, the Thread is saved.
	 */
	public final void cleanup(int aDestroy, IPRThread aPassivationThread) throws PassivationException {
		try {
			/*
			 * Passivation logic does not apply if the requestor type is "Batch"
			 */
			boolean isTest = mRequestor.getTypeName().equals("BATCH");
			// For BATCH requestors nothing is deleted or saved, but the Thread is still released.
			if (!isTest) {
				// aDestroy 0 deletes the saved Thread unless passivation is set to "Never", 2
				// saves it, and any other value only releases it.
				if (aDestroy == 0) {
					if (!IPRNodeSettings.oPassivationSetting.equalsIgnoreCase("Never")) {
						mThreadLifeCycleEventHandler.triggerEvent(ThreadLifeCycleEventListener.Event.BEFORE_DESTROY,
								(IPRThread) mThisImpl);
						PRNodeImpl.deleteThread(mRequestor, mName);
					}
				} else if (aDestroy == 2) {
					PREngineProvider.getSession().static_PRNodeImpl().saveThread((IPRThread) mThisImpl,
							aPassivationThread);
				}
			}
		} finally {
			if (oLog.isDebugEnabled()) {
				String requestorID = "<unknown>";
				if (mRequestor != null && mRequestor.getId() != null) {
					requestorID = mRequestor.getId();
				}
				oLog.debug("Cleaning up Thread " + requestorID + "/" + ((mName == null) ? "<unknown>" : mName));
			}

			// The finally block releases the Thread to PRThreadFactory, or clears it when there is
			// no base, even if deleting or saving throws.
			PRThreadBase thisBase = mThisBase;
			if (thisBase != null) {
				PRThreadFactory.release(thisBase);
			} else
				clearForDisposal();
		}
	}

	/**
	 * Passivate the Thread: save the Thread's Pages and state into a context
	 * Map.
	 */
	public final Map passivateThread(boolean aSaveAllPages, boolean aDelete, IPRThread aPassivationThread) {
		try {
			// The keys written here are the ones activateThread reads back, so adding or renaming
			// a key means changing both methods.
			Map theContext = new java.util.HashMap();
			String threadID = aPassivationThread.getName();

			oLifeCycle.debug("Preparing thread page for passivation");
			// Recording of data page access is stopped with this Thread in the ThreadContainer,
			// and the flag saved in the context makes activateThread start it again.
			if (mDataPageAccessListener != null) {
				PRThread prtExisting = null;
				try {
					prtExisting = ThreadContainer.get();
					ThreadContainer.put((PRThread) mThisImpl);
					stopRecordingDataPageAccess();
				} finally {
					// make sure we clean up the ThreadContainer, let the
					// creator set it
					if (prtExisting == null) {
						ThreadContainer.clear();
					} else {
						ThreadContainer.put(prtExisting);
					}
				}
				theContext.put("mIsRecordingingDataPageAccess", Boolean.TRUE);
			}
			if (mDataPageAccessDetails != null) {
				// save the data connector access history
				List passivatedData = new ArrayList();
				for (DataPageAccessDetail currAccessDetail : mDataPageAccessDetails) {

					Map dataPageDetails = DataPageAccessDetail.passivate(currAccessDetail);
					passivatedData.add(dataPageDetails);
					// extra diagnostics
					if (PassivationSerializationDiagnostics.oLog.isDebugEnabled()) {
						PassivationSerializationDiagnostics.oLog
								.debug("Attempting to serialize data page: " + currAccessDetail.toString());
						PassivationSerializationDiagnostics.checkMapIsSerializable(threadID + ":Thread:DataPage",
								dataPageDetails);
					}
				}
				theContext.put("mRecordedDataPageAccessDetails", passivatedData);
			}

			// save the Pages
			Map pageMap = new java.util.HashMap();
			// Each page handler gets its own map under its own passivation key, and pagePassivator
			// gets its state before the first handler runs so that shouldPassivate and passivate
			// can read it.
			theContext.put(mUserPageHandler.getPassivationKey(), pageMap);
			theContext.put("mFamilyName", mThreadFamily);

			Map<String, String> ruleReloadInfoMap = new HashMap<String, String>(4); // 4
																					// =
																					// a
																					// small
																					// initial
																					// map
																					// size
			pagePassivator.addState("passivationThread", aPassivationThread);
			pagePassivator.addState("ruleReloadInfoMap", ruleReloadInfoMap);
			pagePassivator.addState("saveAllPages", aSaveAllPages);
			mUserPageHandler.passivate(pageMap, pagePassivator);

			// extra diagnostics
			PassivationSerializationDiagnostics.checkMapIsSerializable(threadID + ":Thread:UserPageHandler", pageMap);

			pageMap = new java.util.HashMap();
			theContext.put(mEditableDataPagehandler.getPassivationKey(), pageMap);
			mEditableDataPagehandler.passivate(pageMap, pagePassivator);

			// extra diagnostics
			PassivationSerializationDiagnostics.checkMapIsSerializable(threadID + ":Thread:EditableDataPageHandler",
					pageMap);

			pageMap = new java.util.HashMap();
			theContext.put(mReadOnlyDataPagehandler.getPassivationKey(), pageMap);
			mReadOnlyDataPagehandler.passivate(pageMap, pagePassivator);

			// extra diagnostics
			PassivationSerializationDiagnostics.checkMapIsSerializable(threadID + ":Thread:ReadOnlyDataPageHandler",
					pageMap);

			if (ruleReloadInfoMap.size() > 0) {
				theContext.put("RuleReloadInfoMap", ruleReloadInfoMap);

				// extra diagnostics
				PassivationSerializationDiagnostics.checkMapIsSerializable(threadID + ":Thread:RuleReloadInfo",
						ruleReloadInfoMap);
			}

			theContext.put("mFrameTransactionMap", mFrameTransactionMap);

			// extra diagnostics
			PassivationSerializationDiagnostics.checkMapIsSerializable(threadID + ":Thread:FrameTransactionMap",
					mFrameTransactionMap);

			// save deferred database operations in the Thread Context;
			// 'mDatabase' may be null
			if (mDatabase != null) {
				Object deferredOperations = ((EngineDatabase) mDatabase).getSerializedForm();
				theContext.put("pzDeferredOperations", deferredOperations);
			}

			/*
			 * When deleting, check that no changed property lists remain.
			 */
			if (aDelete) {
				if (mDBThreadState.getChangeLists() != null && !mDBThreadState.getChangeLists().isEmpty())
					oLog.error("mChangedPropertyLists not empty at passivation");
			}

			/*
			 * The activity lists should be empty as well.
			 */
			if (aDelete) {
				for (int i = 0; i < mActivityLists.length; i++)
					if (!mActivityLists[i].isEmpty()) {
						oLog.error("Activity list not empty at passivation");
					}
			}

			/*
			 * There should be no pending "mExecutable".
			 */
			if (aDelete && mExecutable != null)
				oLog.error("mExecutable not null at passivation");

			/*
			 * And no "mPageAliases".
			 */
			if (aDelete && !mPageAliases.isEmpty())
				oLog.error("mPageAliases not empty at passivation");

			/*
			 * instance state
			 */

			Map authorizationPage = mAuthorization.passivateData();
			theContext.put("mAuthorization", authorizationPage);
			// extra diagnostics
			PassivationSerializationDiagnostics.checkMapIsSerializable(threadID + ":Thread:Authorization",
					authorizationPage);

			theContext.put("mFrameName", mFrameName);
			// Primitive counters are boxed so that activateThread can unbox them; a missing
			// mLastAccess, mSavedPulseCounter or mFrameTransactionMapSize key would fail there.
			theContext.put("mLastAccess", new Long(mLastAccess));
			theContext.put("mLastWorkItemForFlowInvocation", mLastWorkItemForFlowInvocation);
			theContext.put("mSavedPulseCounter", new Long(mSavedPulseCounter));
			theContext.put("mFrameTransactionMapSize", IntegerPool.get(mFrameTransactionMapSize));

			/*
			 * also save off the sub-engine thread states
			 */

			Map threadState = mDBThreadState.passivate();
			theContext.put("mDBThreadState", threadState);
			// extra diagnostics
			PassivationSerializationDiagnostics.checkMapIsSerializable(threadID + ":Thread:ThreadState", threadState);

			Map genThreadState = mGenThreadState.passivate();
			theContext.put("mGenThreadState", genThreadState);
			// extra diagnostics
			PassivationSerializationDiagnostics.checkMapIsSerializable(threadID + ":Thread:GenThreadState",
					genThreadState);

			Map execThreadState = mExecThreadState.passivate();
			theContext.put("mExecThreadState", execThreadState);
			// extra diagnostics
			PassivationSerializationDiagnostics.checkMapIsSerializable(threadID + ":Thread:ExecThreadState",
					execThreadState);

			Map monThreadState = mMonThreadState.passivate();
			theContext.put("mMonThreadState", monThreadState);
			// extra diagnostics
			PassivationSerializationDiagnostics.checkMapIsSerializable(threadID + ":Thread:MonThreadState",
					monThreadState);

			Map deployThreadState = mDeployThreadState.passivate();
			theContext.put("mDeployThreadState", deployThreadState);
			// extra diagnostics
			PassivationSerializationDiagnostics.checkMapIsSerializable(threadID + ":Thread:DeployThreadState",
					deployThreadState);

			theContext.put("mStreamChangeTrackerMap", mStreamChangeTrackerMap);
			// extra diagnostics
			PassivationSerializationDiagnostics.checkObjIsSerializable(threadID + ":Thread:StreamChangeTracker",
					mStreamChangeTrackerMap);

			theContext.put("mRegisteredQueryParams", mQueryParamRegistrar);
			// extra diagnostics
			PassivationSerializationDiagnostics.checkObjIsSerializable(threadID + ":Thread:RegisteredQueryParams",
					mQueryParamRegistrar);

			theContext.put("mDisableBACValidation", mDisableBACValidation);

			/*
			 * save off the current CSRF token
			 */
			theContext.put("mCSRFToken", CSRFUtil.getInstance().getToken((PRThread) mThisImpl));

			theContext.put("mLastInputForDiag", mLastInputForDiag);
			if (mInitOnlyOnceNames != null) {
				theContext.put("mInitOnlyOnceNames", mInitOnlyOnceNames);
			}

			if (mOnlyOnceNames != null) {
				theContext.put("mOnlyOnceNames", mOnlyOnceNames);
			}

			if (mPassivatedPages != null) {
				theContext.put("mPassivatedPages", mPassivatedPages);
			}

			if (mThreadPagesHistoricalMetaData != null) {
				theContext.put("mThreadPagesHistoricalMetaData", mThreadPagesHistoricalMetaData);
				// extra diagnostics
				PassivationSerializationDiagnostics.checkMapIsSerializable(
						threadID + ":Thread:ThreadHistoricalMetadata", mThreadPagesHistoricalMetaData);
			}

			theContext.put("mThreadPagesMetaData", mThreadPagesMetaData);
			// extra diagnostics
			PassivationSerializationDiagnostics.checkMapIsSerializable(threadID + ":Thread:ThreadMetadata",
					mThreadPagesMetaData);

			if (mQueueManager != null) {
				Map passivatedQueueData = ((QueueManagerImpl) mQueueManager).passivateData();
				theContext.put("mQueueManager", passivatedQueueData);
				// extra diagnostics
				PassivationSerializationDiagnostics.checkMapIsSerializable(threadID + ":Thread:QueueManager",
						passivatedQueueData);
			}

			passivateQueueProcessorMessageManager(theContext);

			oLifeCycle.debug("Finished adding thread passivation data to page");
			return (theContext);
		} finally {
			((IPRThread) mThisImpl).handleActivatedPagesDuringPassivation();
		}
	} // passivateThread

	private void passivateQueueProcessorMessageManager(Map theContext) {
		if (queueProcessorMessageManager != null) {
			Map queueProcessorSerializedForm = queueProcessorMessageManager.getSerializedForm();
			theContext.put("mQueueProcessorMessageManager", queueProcessorSerializedForm);
			// extra diagnostics
			PassivationSerializationDiagnostics.checkMapIsSerializable("QueueProcessorMessageManager",
					queueProcessorSerializedForm);
		}
	}

	/**
	 * Return the contents of the named Page as a XML byte array.
	 */
	public byte[] getPageBytes(String aPageName, StringBuffer aFromCacheKey,
			ClipboardPageAPI.GetStreamFormParameter aParameters) throws InvalidStreamError, Exception {
		return getPageBytes(aPageName, aFromCacheKey, aParameters, false);
	}

	/**
	 * Return the contents of the named Page as a XML byte array.
	 */
	public byte[] getPageBytes(String aPageName, StringBuffer aFromCacheKey,
			ClipboardPageAPI.GetStreamFormParameter aParameters, boolean aPassivateDBOpenTime)
			throws InvalidStreamError, Exception {
		// When no parameters are given, a default is built from this requestor's id.
		ClipboardPageAPI.GetStreamFormParameter myParameter = aParameters != null ? aParameters
				: new ClipboardPageAPI.GetStreamFormParameter(true, mRequestor.getId());

		// find the named Page
		ClipboardPageAPI page = (ClipboardPageAPI) getPage(aPageName, false);

		byte[] pageData = null;
		// A missing page gives null rather than an exception; callers must check for it.
		if (page == null) {
			return pageData;
		}

		try {
			// The DB open time is written as a property only for the length of the stream call;
			// the outer finally removes it even when streaming fails.
			if (aPassivateDBOpenTime && (page.getDBOpenTime() != null))
				page.putString(DBOPENTIME, page.getDBOpenTime().toGMTString() + "");
		} catch (Exception e) {
			oLog.error("Exception while passivating DB Open Time of the page", e);
		}

		try {
			boolean oldValue = mExecThreadState.getDisableAutoChaining();
			try {
				// Auto-chaining is turned off on this Thread and on the Thread in the
				// ThreadContainer while streaming, and the inference engine on the latter, so
				// reading the page does not fire declarative logic that changes it; each prior
				// value is put back in its own finally block.
				mExecThreadState.setDisableAutoChaining(true);
				/*
				 * Also disable auto-chaining and the inference engine on the
				 * thread in the ThreadContainer while the stream is generated.
				 */
				IPRThread threadContainerThread = (IPRThread) ThreadContainer.get();

				boolean previousAutoChainSettingForContainerThread = false;
				boolean previousInferenceEngineEnabled = false;
				if (threadContainerThread != null) {
					previousAutoChainSettingForContainerThread = threadContainerThread.getDisableAutoChaining();
					previousInferenceEngineEnabled = PREngineProvider.getExec().getInferenceEngine()
							.isEnabled(threadContainerThread);
					threadContainerThread.setDisableAutoChaining(true);
					threadContainerThread.setInferenceEngineEnabled(false);
				}
				try {
					PageMetaData.I pageMetaData = getPageMetaData(page.getName());
					pageMetaData.recordPassivation((IPRThread) mThisImpl, page);

					// if the Page came from the rule cache and its stream still
					// matches the cached one, record the reload info so it can
					// be reloaded from cache on activation; otherwise we will
					// just serialize the whole page

					if (page.isStreamInRuleCache()) {
						boolean useCacheOnActivation = false;
						// A page adopted from the rule cache can still be reloaded from cache if
						// its current stream is byte for byte equal to the cached one; otherwise
						// the full stream is what gets stored.
						if (page.modifiedSinceStreamAdoption()) {
							// in case page has been modified after adoption,
							// looking to see if the data still matches the cache
							// stream. If it does, can use cache upon activation
							pageData = page.getStreamForm(myParameter);
							// Only the full stream comparison shows whether the edits left the
							// content as it was, for example a value changed and then changed
							// back.
							if (Arrays.equals(pageData, page.getOriginalStream())) {
								useCacheOnActivation = true;
								if (oLog.isInfoEnabled()) {
									oLog.info("page " + aPageName
											+ " is in rule cache and has been modified, but stream still matches cache "
											+ "so we will reload from cache");
								}
							} else {
								if (oLog.isInfoEnabled()) {
									oLog.info("page " + aPageName
											+ " is in rule cache but has been modified, so we will not reload from cache");
								}
							}
						} else {
							// An unmodified cached page reuses its active stream, so the page is
							// not serialized again.
							pageData = page.getActiveStream();
							useCacheOnActivation = true;
							if (oLog.isInfoEnabled()) {
								oLog.info("page " + aPageName
										+ " is in rule cache and has not been modified so we will reload from cache");
							}
						}
						if (useCacheOnActivation) {
							// The reload key has the form "insKey:updateDateTime", for example
							// "RULE-X ABC:20160101T000000"; ThreadPageActivator passes it to
							// tryToReloadPassivatedRulePage.
							aFromCacheKey.append(page.getString("pzInsKey")).append(':')
									.append(page.getString("pxUpdateDateTime"));
							if (oLog.isInfoEnabled()) {
								oLog.info("passivating page " + aPageName + " with rule reload info " + aFromCacheKey);
							}
						}
					} else {
						// if not from the rule cache, use the stream form of the
						// page, and log as much
						pageData = page.getStreamForm(myParameter);
						if (oLog.isInfoEnabled()) {
							oLog.info("page " + aPageName
									+ " is not in rule cache so we will not attempt to reload from cache");
						}
					}
					// pageData is set on every path that reaches here, so the estimated size is
					// the length of the stored stream, even when the page will later be reloaded
					// from cache.
					pageMetaData.setEstimatedSize(pageData.length);

					// detailed lifecycle log
					if (oLifeCycle.isDebugEnabled()) {
						String pageInfo = StringUtils.concat(0, "(name: ", page.getName(), ", size: ",
								Integer.valueOf(pageData.length), " bytes, class: ", page.getClassName(), ", thread: ",
								mName, ", reload info: ",
								((aFromCacheKey == null) || (aFromCacheKey.length() == 0)) ? "<none>" : aFromCacheKey);
						String message = StringUtils.concat(0, "Requestor ID: ", mRequestor.getId(),
								"; Passivating thread page ", pageInfo);
						oLifeCycle.debug(message);
					}

				} finally {
					if (threadContainerThread != null) {
						threadContainerThread.setDisableAutoChaining(previousAutoChainSettingForContainerThread);
						threadContainerThread.setInferenceEngineEnabled(previousInferenceEngineEnabled);
					}
				}
			} finally {
				mExecThreadState.setDisableAutoChaining(oldValue);
			}
		} finally {
			if (aPassivateDBOpenTime) {
				// remove the temporary DB open time property again
				page.remove(DBOPENTIME);
			}
		}
		return pageData;
	}

	/**
	 * Activation Context Map unpacks the state of the Thread that had been
	 * passivated
	 */
	public final void activateThread(Map aContext) {
		// Auto-chaining and inference settings are saved at entry and put back in the outer
		// finally, whatever activation does in between.
		boolean previousAutoChainSetting = ((IPRThread) mThisImpl).getDisableAutoChaining();
		boolean previousInfEngineEnabled = ((IPRThread) mThisImpl).getInferenceEngineEnabled();

		try {
			if (aContext == null)
				return;
			// These two fields keep their current values when the key is missing, unlike the
			// fields below, which are overwritten with null.
			if (aContext.containsKey("mThreadPagesHistoricalMetaData"))
				mThreadPagesHistoricalMetaData = (Map) aContext.get("mThreadPagesHistoricalMetaData");
			if (aContext.containsKey("mPassivatedPages"))
				mPassivatedPages = (Set) aContext.get("mPassivatedPages");

			/*
			 * restore transient state
			 */

			// Thread family, if used
			mThreadFamily = (String) aContext.get("mFamilyName");

			mThreadPagesMetaData = (Map) aContext.get("mThreadPagesMetaData");

			// restore pages
			Map ruleReloadInfoMap = (Map) aContext.get("RuleReloadInfoMap");
			Map pageMap = (Map) aContext.get(mUserPageHandler.getPassivationKey());

			pageActivator.addState("ruleReloadInfoMap", ruleReloadInfoMap);
			mUserPageHandler.activate(pageMap, pageActivator);

			pageMap = (Map) aContext.get(mEditableDataPagehandler.getPassivationKey());
			mEditableDataPagehandler.activate(pageMap, pageActivator);

			pageMap = (Map) aContext.get(mReadOnlyDataPagehandler.getPassivationKey());
			mReadOnlyDataPagehandler.activate(pageMap, pageActivator);

			mFrameTransactionMap = (Map) aContext.get("mFrameTransactionMap");
			// page-related instance state has been restored

			/*
			 * instance state
			 */

			mFrameName = (String) aContext.get("mFrameName");
			mLastAccess = ((Long) aContext.get("mLastAccess")).longValue();
			mLastWorkItemForFlowInvocation = (String) aContext.get("mLastWorkItemForFlowInvocation");
			mSavedPulseCounter = ((Long) aContext.get("mSavedPulseCounter")).longValue();
			mFrameTransactionMapSize = ((Integer) aContext.get("mFrameTransactionMapSize")).intValue();

			/*
			 * the following "states" need to be reinstated from the particular
			 * state blocks associated w/each sub-engine
			 */
			mDBThreadState = (PRDataThreadState) PREngineProvider.getData().ctorPRThreadState((IPRThread) mThisImpl);
			mExecThreadState = (PRExecThreadState) PREngineProvider.getExec().ctorPRThreadState((IPRThread) mThisImpl);
			mGenThreadState = (PRGenThreadState) PREngineProvider.getGen().ctorPRThreadState((IPRThread) mThisImpl);
			mMonThreadState = (PRMonThreadState) PREngineProvider.getMon().ctorPRThreadState((IPRThread) mThisImpl);
			mDeployThreadState = (PRDeployThreadState) PREngineProvider.getDeploy()
					.ctorPRThreadState((IPRThread) mThisImpl);

			mGenThreadState.activate((Map) aContext.get("mGenThreadState"));
			mExecThreadState.activate((Map) aContext.get("mExecThreadState"));
			mDBThreadState.activate((Map) aContext.get("mDBThreadState"));
			mMonThreadState.activate((Map) aContext.get("mMonThreadState"));
			mDeployThreadState.activate((Map) aContext.get("mDeployThreadState"));

			/*
			 * keep a reference to the GW pages info for this Thread
			 */
			mGWThreadPages = PREngineProvider.getData().getGWPagesInfo();

			/*
			 * populate the rest of the data structures
			 */

			mStreamChangeTrackerMap = (StreamChangeTracker.StreamChangeTrackerMap) aContext
					.get("mStreamChangeTrackerMap");
			mQueryParamRegistrar = (QueryParamRegistrar) aContext.get("mRegisteredQueryParams");
			mDisableBACValidation = (Boolean) aContext.get("mDisableBACValidation");
			
			// put the CSRF token (if it was included in the passivation)
			mRequestor.addCSRFToken(mName, (String) aContext.get("mCSRFToken"));

			mInitOnlyOnceNames = (Set) aContext.get("mInitOnlyOnceNames");
			mOnlyOnceNames = (Set) aContext.get("mOnlyOnceNames");

			// restore any deferred database operations from the Thread Context;
			// 'mDatabase' may be null
			Object deferredOperations = aContext.get("pzDeferredOperations");
			if (deferredOperations != null && mDatabase != null) {
				((EngineDatabase) mDatabase).restoreSerializedForm(deferredOperations);
			}

			// restore the last input gathered when the Thread was last
			// passivated
			mLastInputForDiag = (String) aContext.get("mLastInputForDiag");

			// The ThreadContainer value is captured before the queue processor manager is built,
			// so the finally block below restores what the caller had.
			PRThread prtExi = ThreadContainer.get();
			
			activateQueueProcessorMessageManager(aContext);
			
			/*
			 * activate Queue Manager -- we have to set the ThreadContainer when
			 * creating the Manager since it dereferences the Thread
			 * 
			 * NOTE: there may not be a Queue Manager attached to the Thread
			 * context
			 */
			if (aContext.containsKey("mQueueManager")) {
				try {
					ThreadContainer.put((PRThread) mThisImpl);

					// QueueManagerImpl reads the current Thread while it is built, so this Thread
					// must be in the ThreadContainer first.
					mQueueManager = new QueueManagerImpl((IPRThread) mThisImpl);

					Map mapQueueManagerContents = (Map) aContext.get("mQueueManager");
					if (mapQueueManagerContents != null) {
						((QueueManagerImpl) mQueueManager).activate(mapQueueManagerContents);
					}
				} catch (DatabaseException Ex) {
					oLog.error("Failed to restore the queue manager during activation; queued items may be lost", Ex);
				} finally {
					// make sure we clean up the ThreadContainer, let the
					// creator set it
					if (prtExi == null) {
						ThreadContainer.clear();
					} else {
						ThreadContainer.put(prtExi);
					}
				}
			}

			/*
			 * set this thread on the ThreadContainer when creating the
			 * Authorization object
			 */
			PRThread prtExisting = ThreadContainer.get();
			try {
				ThreadContainer.put((PRThread) mThisImpl);

				// Authorization is acquired with this Thread in the ThreadContainer; without
				// passivated data it is reset instead of activated.
				mAuthorization = com.lanritec.belvarex.session.internal.authorization.Authorization
						.acquireForSessionBootstrap((IPRThread) mThisImpl);

				// if no Authorization data was passivated, explicitly reset
				// the Authorization instance
				Map mapAuthContents = (Map) aContext.get("mAuthorization");
				if (mapAuthContents == null) {
					try {
						mAuthorization.reset();
					} catch (BadRulesetException brsEx) {
						throw new PRSecurityException(
								"Unable to reset on requestor activation with missing auth definition", brsEx);
					} catch (InvalidConfigurationException icEx) {
						throw new PRSecurityException(
								"Unable to reset on requestor activation with missing auth definition", icEx);
					}
				} else {
					mAuthorization.activate(mapAuthContents);
				}

				// if Data Page Access Listener was enabled during the passivate,
				// then continue to record data page access
				Boolean dataPageAccessListenerEnabled = (Boolean) aContext.get("mIsRecordingingDataPageAccess");
				if (dataPageAccessListenerEnabled != null && dataPageAccessListenerEnabled) {
					startRecordingDataPageAccess();
				}
				mEditableDataPagehandler.recordDataPageTelemetryAfterActivation();

				// activate Data Page access list

				List passivatedDataPageAccessDetails = (List) aContext.get("mRecordedDataPageAccessDetails");

				// The stored list is rebuilt as a set; a null or empty list leaves
				// mDataPageAccessDetails unchanged.
				if (passivatedDataPageAccessDetails != null && !passivatedDataPageAccessDetails.isEmpty()) {
					Set activatedData = new HashSet();
					for (Object currAccessDetail : passivatedDataPageAccessDetails) {
						activatedData.add(DataPageAccessDetail.activate((Map) currAccessDetail));
					}
					mDataPageAccessDetails = activatedData;
				}
			} finally {
				// make sure we clean up the ThreadContainer, let the creator
				// set it
				if (prtExisting == null) {
					ThreadContainer.clear();
				} else {
					ThreadContainer.put(prtExisting);
				}
			}
		} finally {
			((IPRThread) this.mThisImpl).setInferenceEngineEnabled(previousInfEngineEnabled);
			((IPRThread) this.mThisImpl).setDisableAutoChaining(previousAutoChainSetting);
		}
	} // activateThread

	private void activateQueueProcessorMessageManager(Map aContext) {

		// A new manager is always created, even when the context holds no serialized form for it.
		queueProcessorMessageManager = PRModulesProvider.get().getPegaExecutor().getQueueProcessorManager()
				.createQueueProcessorMessageManager((IPRThreadForModules) this.mThisImpl);

		Map mapQueueManagerContents = (Map) aContext.get("mQueueProcessorMessageManager");

		if (mapQueueManagerContents != null) {
			queueProcessorMessageManager.adoptSerializedForm(mapQueueManagerContents);
		}
	}

	/**
	 * Saves the Thread's live data (activity lists, executable and page
	 * aliases) into a Map for later restoration with restoreLiveData.
	 */
	public final Map saveLiveData() {
		// Only references are stored, so the Map shares the live lists and objects with the
		// Thread.
		Map theContext = new HashMap();
		theContext.put("mActivtyLists", mActivityLists);
		theContext.put("mExecutable", mExecutable);
		theContext.put("mPageAliases", mPageAliases);
		return (theContext);
	} // saveLiveData

	/**
	 * Similar to saveLiveData, this method will logically re-activate the data
	 * put into the Map by saveLiveData in the Thread.
	 * 
	 * @param aContext
	 *            the context produced by saveLiveData.
	 */
	public final void restoreLiveData(Map aContext) {
		// The key must match the spelling "mActivtyLists" used in saveLiveData.
		mActivityLists = (List[]) aContext.get("mActivtyLists");
		mExecutable = (IExecutable) aContext.get("mExecutable");
		mPageAliases = (Map) aContext.get("mPageAliases");
	} // restoreLiveData

	/**
	 * Gets the Authorization object for this Thread.
	 */
	public Authorization getAuthorization() {
		return mAuthorization;
	}

	/*
	 * passivation and activation of pages
	 */
	private class ThreadPagePassivator extends AbstractPassivatorActivator {

		protected ThreadPagePassivator() {
		}

		@Override
		public boolean shouldPassivate(ClipboardPage page) {
			String pageName = page.getName();
			// saveAllPages is set by passivateThread before each handler runs; reading it unboxes
			// the value, so it must be in the state map.
			boolean saveAllPages = (Boolean) getState("saveAllPages");
			if (!saveAllPages) {
				if (pageName.equals("pxThread")) {
					/*
					 * discard these properties -- EXPLICITLY -- before
					 * passivating
					 */
					page.remove("pzChangeFrameID");
					page.remove("pzLastMergeFrame");
					return true;
				} else if (pageName.equals("pxRequestor")) {
					/*
					 * the requestor page is not a Thread page
					 */
					oLog.error("Found 'pxRequestor' in list of Thread pages -- ignoring");
					return false;
				} else if (page.getClassName().startsWith("Code-")) {
					return false;
				}
			}
			if (((IPRThread) mThisImpl).isReadOnlyDeclarativePageName(pageName)
					|| pageName.startsWith("LINKED_"))
				return false;
			return true;

		}

		@Override
		public void passivate(ClipboardPage page, Map pageMap) {
			String pageName = page.getName();
			IPRThread passivationThread = (IPRThread) getState("passivationThread");
			if (oLog.isInfoEnabled()) {
				oLog.info("saving user page " + pageName + " of class " + page.getClassName() + " for thread " + mName
						+ " in requestor " + mRequestor.getId());
			}

			try {
				PREngineProvider.getSession().static_PRNodeImpl().savePage((IPRThread) mThisImpl, pageName,
						passivationThread, true);
				// Check whether the page may be directly passivated.
				if (!NodeRequestorMgt.isValidForPassivation(pageName)) {
					if (oLifeCycle.isDebugEnabled()) {
						oLog.debug("Marking page for auto-reload on activation page: " + mRequestor.getId() + " "
								+ ((IPRThread) mThisImpl).getName() + " " + pageName);
					}
					// an empty entry marks the page for auto-reload on
					// activation
					pageMap.put(pageName, new byte[0]);
				} else {
					if (oLifeCycle.isDebugEnabled()) {
						oLog.debug("Page individual passivated: " + mRequestor.getId() + " "
								+ ((IPRThread) mThisImpl).getName() + " " + pageName);
					}
					pageMap.remove(pageName);
				}
			} catch (PageCannotBeSerializedForPassivationException e) {
				// error to provide feedback to the developer
				oLog.error(
						"Thread was unable to passivate page. Data contained on the page has been lost.",
						e);
			} catch (PassivationException e) {
				oLog.error(
						"Thread was unable to passivate page. Data contained on the page has been lost.",
						e);
			}
		}
	}

	private class ThreadPageActivator extends AbstractPassivatorActivator {

		protected ThreadPageActivator() {
		}

		@Override
		public void activate(AbstractPageHandler handler, Map pageMap) {
			if (pageMap != null) {
				Iterator itr = pageMap.keySet().iterator();
				while (itr.hasNext()) {
					String name = (String) itr.next();
					byte[] pageData = null;
					pageData = (byte[]) pageMap.get(name);
					ClipboardPageAPI thePage = null;

					// If Length = 0, the page was directly passivated
					if (pageData.length == 0) {
						// Attempt to read auto-reloaded page
						if (oLifeCycle.isDebugEnabled()) {
							oLog.debug("Force auto-reload of page: " + mRequestor.getId() + " "
									+ ((IPRThread) mThisImpl).getName() + " " + name);
						}
						thePage = NodeRequestorMgt.readPage(mRequestor.getId(),
								((IPRThread) mThisImpl).getName(), name);

						// Once a page has been read back on its own it is no longer counted as
						// passivated.
						if (mPassivatedPages != null) {
							mPassivatedPages.remove(name);
						}

						// If we're not able to load the page, note it
						if (thePage == null) {
							oLog.error(mRequestor.getId()
									+ ": Cannot restore page during activation of Thread "
									+ ((IPRThread) mThisImpl).getName() + ": " + name);
						}
					}

					// otherwise, reconstruct the page from what's been gathered
					Map<String, String> ruleReloadInfoMap = (Map) getState("ruleReloadInfoMap");

					// A page that could not be auto-reloaded falls back to the rule cache key
					// first, and only then to the stream bytes; an empty stream is never adopted,
					// so an auto-reload that fails leaves the page absent.
					if (thePage == null) {
						String ruleKeyAndUpdateTime = ruleReloadInfoMap == null ? null : ruleReloadInfoMap.get(name);
						if (ruleKeyAndUpdateTime != null) {
							thePage = NodeRequestorMgt.tryToReloadPassivatedRulePage(name, ruleKeyAndUpdateTime,
									mDatabase);
						} // end if pass activation from rule cache info
						try {
							// The length check keeps a failed auto-reload from adopting an empty
							// stream as a page.
							if ((thePage == null) && (pageData.length > 0)) {
								thePage = (ClipboardPageAPI) ClipboardPageFactory.acquire();
								thePage.adoptStreamForm(pageData,
										((IPRThread) mThisImpl).getRequestor().getId());
								// DBOPENTIME is a temporary property that getPageBytes adds before
								// streaming; it is removed here so it never shows up as page data,
								// and its value is turned back into the page's DB open time.
								ClipboardProperty iDate = thePage.getIfPresent(DBOPENTIME, true, true);
								if (iDate != null) {
									thePage.remove(DBOPENTIME);
									Date iDBOpenTime = new Date(iDate.getStringValue());
									thePage.setDBOpenTime(iDBOpenTime);
								}
							}
						} catch (InvalidStreamError ise) {
							oLog.error("Error restoring page '" + name + "' -- invalid XML stream", ise);
						}
					}

					// if page was successfully reconstructed...
					if (thePage != null) {
						// The page is renamed to its map key because the key is the name the
						// handler and the page metadata use.
						thePage.setName(name);
						handler.putPage(name, thePage, false);
						PageMetaData.I pageMetaData = getPageMetaData(name);

						// restore any change lists associated w/the current Page
						deserializeChangeList(thePage, (IPRThread) mThisImpl);
						pageMetaData.recordActivation();

						// pxThread is the Thread's own page; mThreadPage must point at the
						// reactivated instance, not at the one built in configureThreadImpl.
						if (name.equals("pxThread")) {
							mThreadPage = thePage;
						}
						// detailed lifecycle log
						if (oLifeCycle.isDebugEnabled()) {
							String pageInfo = StringUtils.concat(0, "(name: ", name, ", size: ",
									Integer.valueOf(pageData.length), " bytes, class: ", thePage.getClassName(),
									", thread: ", mName, ")");
							String message = StringUtils.concat(0, "Requestor ID: ", mRequestor.getId(),
									"; Activating thread page ", pageInfo);
							oLifeCycle.debug(message);
						}
					} // end page reconstruct block
				} // end while
			}

		}
	}

}
