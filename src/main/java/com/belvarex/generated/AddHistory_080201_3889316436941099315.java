/*
 * Records a history entry for a work object. The static method reads reference and flow values
 * from a temporary page, checks that the referenced work class exists and that history is enabled
 * for the message key, fills a new history page from requestor, node and flow data, queues it for
 * a deferred save and removes it from the clipboard. invoke unpacks a five-element argument array
 * into that method. Each library function is reached through a private invoke helper that links a
 * call site on first use and caches it, or its linkage error, in a slot of CallLinkage.cells, so
 * later calls skip the lookup.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

// Generated class for rule AddHistory, instance RULE-UTILITY-FUNCTION FLOW ADDHISTORY--(ACTIVITY,CLIPBOARDPAGE,CHAR,CLIPBOARDPAGE,STRING), ruleset-name Pega-ProCom:08-02-01
public class AddHistory_080201_3889316436941099315 extends pega_procom_flow implements Function {

	/**
	 * Used only to write save failures at debug level.
	 */
	private static final LogHelper oLog = new LogHelper(pega_procom_flow.class);

	@Override
	public Object invoke(final java.lang.Object[] aArgs) throws Exception {
		// Arguments must come in the order API, work page, type, temp page, message key. A null
		// third element fails when the Character is unboxed to char. The call always yields null.
		AddHistory08_02_01((com.lanritec.belvarex.pub.runtime.PublicAPI) aArgs[0], (com.lanritec.belvarex.pub.clipboard.ClipboardPage) aArgs[1], (java.lang.Character) aArgs[2], (com.lanritec.belvarex.pub.clipboard.ClipboardPage) aArgs[3], (java.lang.String) aArgs[4]);
			return null;
	}
	/**
	 * tempPage must be non-null; WorkPage may be null, which switches the history check to one by
	 * class name and skips the cover key. Each early exit returns silently, with no message.
	 */
	public static final void AddHistory08_02_01(final PublicAPI aTools, final ClipboardPage WorkPage, final char Type, final ClipboardPage tempPage, final String msgKey) {
		String pyWorkClass = "";
		String tmpMsgKey = "";
		// Nothing to record without a referenced work object
		if (tempPage.getString("pxRefObjectInsName").equals("")) {
			return;
		}
		pyWorkClass = tempPage.getString("pxRefObjectClass");
		// ---------[make sure the work class exists]-----------
		ClassInfo ci = aTools.getDictionary().getClassInfo(pyWorkClass);
		// An unknown work class stops here, before any page is created.
		if (ci == null)
			return;
		// ---------[message key up to the first tab]-----------
		tmpMsgKey = invokeWhatComesBeforeFirst(msgKey, '\t');
		// ---------[check to see if history is available]-----------
		if (WorkPage == null) {
			// Only the part of the key before the first tab is checked; for example "Done\tx" is
			// checked as "Done".
			if (!invokeIsHistoryAvailable(aTools, pyWorkClass, "pyHistoryMemo", tmpMsgKey)) {
				return;
			}
		} else {
			if (!invokeIsHistoryAvailable2(aTools, WorkPage, "pyHistoryMemo", tmpMsgKey)) {
				return;
			}
		}
		// ---------[get classgroup]-----------
		String classGroup = "";
		classGroup = ci.fromDefinition("pyClassGroup");
		// For a class group "Grp" the page class is "History-Grp". A failed create adds a message
		// to tempPage instead of throwing.
		ClipboardPage histPg = aTools.createPage("History-" + classGroup, "");
		if (histPg == null) {
			tempPage.addMessage("Could not create a History page with class : History-" + classGroup);
			return;
		}
		// ---------[Build up the History page]-----------
		String key = aTools.getProperty("pxRequestor.pxUserIdentifier").getStringValue();
		histPg.putString("pxAddedByID", key);
		key = aTools.getProperty("pxRequestor.pxUserName").getStringValue();
		histPg.putString("pyPerformer", key);
		key = aTools.getRequestor().getNode().getSystemName();
		histPg.putString("pxAddedBySystem", key);
		key = tempPage.getString(".pxTimeFlowStarted");
		histPg.putString("pxTimeFlowStarted", key);
		// The type char is stored as a one-character string.
		histPg.putString("pyHistoryType", new StringBuilder().append(Type).toString());
		// This is the timestamp for the History entry.
		key = invokeCurrentTimeStamp();
		histPg.putString("pxTimeCreated", key);
		key = tempPage.getString("pxRefObjectKey");
		histPg.putString("pxHistoryForReference", key);
		key = tempPage.getString("pxRefObjectClass");
		histPg.putString("pyWorkClass", key);
		key = tempPage.getString("pxFlowName");
		histPg.putString("pyFlowName", key);
		key = tempPage.getString("pyFlowType");
		histPg.putString("pyFlowType", key);
		key = tempPage.getString("pxFlowInsKey");
		histPg.putString("pyFlowKey", key);
		// Truncate the task label to the column size, 128 when unknown
		int nTaskNamelen = invokeColumnSize(histPg.getClassName(), "pyTaskName");
		// -1 means the column size is unknown, so 128 is used instead.
		if (nTaskNamelen == -1)
			nTaskNamelen = 128;
		key = tempPage.getString("pxTaskLabel");
		// A 200-character label is cut to its first 128 characters when the size is 128; shorter
		// labels are copied whole.
		if (key.length() > nTaskNamelen)
			histPg.putString("pyTaskName", key.substring(0, nTaskNamelen));
		else
			histPg.putString("pyTaskName", key);
		key = tempPage.getString("pxTaskName");
		histPg.putString("pyTaskID", key);
		key = tempPage.getString("pxAssignedOperatorID");
		histPg.putString("pyAssignedTo", key);
		key = tempPage.getString("pxWorkGroup");
		histPg.putString("pyAssignedToWorkGroup", key);
		key = tempPage.getString("pxObjClass");
		histPg.putString("pyAssignmentClass", key);
		// Message key qualified with the work class and history memo property
		tmpMsgKey = new StringBuilder().append("\t[").append(pyWorkClass).append(".pyHistoryMemo]").append(msgKey).toString();
		histPg.putString("pyMessageKey", tmpMsgKey);
		// ------- [ Set the Cover key when a work page is given ]
		if (WorkPage != null) {
			key = WorkPage.getString(".pxCoverInsKey");
			histPg.putString("pxCoverInsKey", key);
		}
		// get some data for geo-location tracking
		boolean bGeoTrackingEnabled = false;
		// WorkPage is passed through as given and may be null here.
		bGeoTrackingEnabled = invokeCallWhen(aTools, "pyGeolocationTrackingIsEnabled", WorkPage);
		if (bGeoTrackingEnabled) {
			key = aTools.getProperty("pxRequestor.pyLatitude").getStringValue();
			// Longitude is copied only when latitude is non-empty, so the two fields are written
			// together.
			if (!(key.equals(""))) {
				histPg.putString("pxLatitude", key);
				key = aTools.getProperty("pxRequestor.pyLongitude").getStringValue();
				histPg.putString("pxLongitude", key);
			}
		}
		// A failed save is swallowed and logged only when debug is on; removal from the clipboard
		// still runs afterwards.
		try {
			aTools.getDatabase().saveDeferred(histPg, true, false);
		}
		catch (Exception e) {
			if (oLog.isDebugEnabled()) {
				oLog.debug(e);
			}
		}
		histPg.removeFromClipboard();
	}
	/**
	 * getRuleSetForUnqualifiedVersion reads elements 4 and 2 of this array.
	 */
	private static final String[] pzMetadataString = new String[]{"AddHistory", "RULE-UTILITY-FUNCTION FLOW ADDHISTORY--(ACTIVITY,CLIPBOARDPAGE,CHAR,CLIPBOARDPAGE,STRING) #20181025T195011.772 GMT", "08-02-01", "20181115T122349.688 GMT", "Pega-ProCom", "Final"};

	@Override
	public final String[] pzGetMetaData() {
		// Returns the same array instance on every call.
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion() {
			// Yields the ruleset name followed by its version.
			return new String[]{pzMetadataString[4], pzMetadataString[2]};
		}

	private static String invokeWhatComesBeforeFirst(final java.lang.String text, final char separator) {
			CallLinkage linkage;
			// Slot 0 is checked first, so linking happens only on the first call or after a race.
			if ((linkage = CallLinkage.cells.get(0)) == null) {
				try {
					linkage = CallLinkage.keep(0, CallLinkage.site(linkFunctionHandle(), MethodHandles.lookup(), "whatComesBeforeFirst", whatComesBeforeFirstType(), "pega_rules_string", "whatComesBeforeFirst--(String,char)"), null);
				}
				catch (LinkageError e) {
					// A linkage failure is cached too, so every later call rethrows the same error
					// without retrying.
					linkage = CallLinkage.keep(0, null, e);
				}
			}
			try {
				// invokeExact requires the cast and argument types to match the linked method type
				// exactly, here (String, char) to String.
				return (java.lang.String) ((CallSite) linkage.get()).getTarget().invokeExact(text, separator);
			}
			catch (Throwable t) {
				// pass rethrows whatever the target threw, checked exceptions included, without
				// wrapping.
				throw CallLinkage.<RuntimeException>pass(t);
			}
		}

	/**
	 * Slot 1 holds the bootstrap handle that every other helper passes to CallLinkage.site.
	 */
	private static MethodHandle linkFunctionHandle() {
			CallLinkage linkage;
			if ((linkage = CallLinkage.cells.get(1)) == null) {
				try {
					linkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
				}
				catch (ReflectiveOperationException e) {
					// Reflective lookup failures are turned into matching linkage errors before
					// they are cached.
					linkage = CallLinkage.keep(1, null, CallLinkage.failure(e));
				}
				catch (LinkageError e) {
					linkage = CallLinkage.keep(1, null, e);
				}
			}
			return (MethodHandle) linkage.get();
		}

	private static MethodType linkFunctionType() {
			// Bootstrap signature: lookup, name, method type and trailing arguments, returning a
			// CallSite.
			return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class});
		}

	private static MethodType whatComesBeforeFirstType() {
			return MethodType.methodType(java.lang.String.class, new Class<?>[]{java.lang.String.class, Character.TYPE});
		}

	private static boolean invokeIsHistoryAvailable(final com.lanritec.belvarex.pub.runtime.PublicAPI tools, final java.lang.String workClass, final java.lang.String propertyName, final java.lang.String value) {
			CallLinkage linkage;
			if ((linkage = CallLinkage.cells.get(2)) == null) {
				try {
					// Same lazy pattern as the helper above, using slot 2 and a (PublicAPI,
					// String, String, String) to boolean type.
					linkage = CallLinkage.keep(2, CallLinkage.site(linkFunctionHandle(), MethodHandles.lookup(), "isHistoryAvailable", isHistoryAvailableType(), "pega_procom_pegaprocomutilities", "isHistoryAvailable--(PublicAPI,String,String,String)"), null);
				}
				catch (LinkageError e) {
					linkage = CallLinkage.keep(2, null, e);
				}
			}
			try {
				return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(tools, workClass, propertyName, value);
			}
			catch (Throwable t) {
				throw CallLinkage.<RuntimeException>pass(t);
			}
		}

	private static MethodType isHistoryAvailableType() {
			return MethodType.methodType(boolean.class, new Class<?>[]{com.lanritec.belvarex.pub.runtime.PublicAPI.class, java.lang.String.class, java.lang.String.class, java.lang.String.class});
		}

	private static boolean invokeIsHistoryAvailable2(final com.lanritec.belvarex.pub.runtime.PublicAPI tools, final com.lanritec.belvarex.pub.clipboard.ClipboardPage page, final java.lang.String propertyName, final java.lang.String value) {
			CallLinkage linkage;
			if ((linkage = CallLinkage.cells.get(3)) == null) {
				try {
					linkage = CallLinkage.keep(3, CallLinkage.site(linkFunctionHandle(), MethodHandles.lookup(), "isHistoryAvailable2", isHistoryAvailable2Type(), "pega_procom_pegaprocomutilities", "isHistoryAvailable2--(PublicAPI,ClipboardPage,String,String)"), null);
				}
				catch (LinkageError e) {
					linkage = CallLinkage.keep(3, null, e);
				}
			}
			try {
				return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(tools, page, propertyName, value);
			}
			catch (Throwable t) {
				throw CallLinkage.<RuntimeException>pass(t);
			}
		}

	private static MethodType isHistoryAvailable2Type() {
			return MethodType.methodType(boolean.class, new Class<?>[]{com.lanritec.belvarex.pub.runtime.PublicAPI.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class, java.lang.String.class, java.lang.String.class});
		}

	private static java.lang.String invokeCurrentTimeStamp() {
			CallLinkage linkage;
			if ((linkage = CallLinkage.cells.get(4)) == null) {
				try {
					linkage = CallLinkage.keep(4, CallLinkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pxGetCurrentTimeStampThreadUnique", currentTimeStampType(), "pega_rules_datetime", "pxGetCurrentTimeStampThreadUnique--()"), null);
				}
				catch (LinkageError e) {
					linkage = CallLinkage.keep(4, null, e);
				}
			}
			try {
				return (java.lang.String) ((CallSite) linkage.get()).getTarget().invokeExact();
			}
			catch (Throwable t) {
				throw CallLinkage.<RuntimeException>pass(t);
			}
		}

	private static MethodType currentTimeStampType() {
			return MethodType.methodType(java.lang.String.class, new Class<?>[0]);
		}

	private static int invokeColumnSize(final java.lang.String className, final java.lang.String propertyName) {
			CallLinkage linkage;
			if ((linkage = CallLinkage.cells.get(5)) == null) {
				try {
					linkage = CallLinkage.keep(5, CallLinkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pxGetColumnSize", columnSizeType(), "pega_rules_utilities", "pxGetColumnSize--(String,String)"), null);
				}
				catch (LinkageError e) {
					linkage = CallLinkage.keep(5, null, e);
				}
			}
			try {
				return (int) ((CallSite) linkage.get()).getTarget().invokeExact(className, propertyName);
			}
			catch (Throwable t) {
				throw CallLinkage.<RuntimeException>pass(t);
			}
		}

	private static MethodType columnSizeType() {
			return MethodType.methodType(int.class, new Class<?>[]{java.lang.String.class, java.lang.String.class});
		}

	private static boolean invokeCallWhen(final com.lanritec.belvarex.pub.runtime.PublicAPI tools, final java.lang.String whenName, final com.lanritec.belvarex.pub.clipboard.ClipboardPage page) {
			CallLinkage linkage;
			if ((linkage = CallLinkage.cells.get(6)) == null) {
				try {
					linkage = CallLinkage.keep(6, CallLinkage.site(linkFunctionHandle(), MethodHandles.lookup(), "callWhen", callWhenType(), "pega_rules_utilities", "callWhen--(PublicAPI,String,ClipboardPage)"), null);
				}
				catch (LinkageError e) {
					linkage = CallLinkage.keep(6, null, e);
				}
			}
			try {
				return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(tools, whenName, page);
			}
			catch (Throwable t) {
				throw CallLinkage.<RuntimeException>pass(t);
			}
		}

	private static MethodType callWhenType() {
			return MethodType.methodType(boolean.class, new Class<?>[]{com.lanritec.belvarex.pub.runtime.PublicAPI.class, java.lang.String.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class});
		}

	private static final class CallLinkage {
		/**
		 * Seven slots: 1 holds the bootstrap handle, and 0 and 2 to 6 hold one call site each.
		 */
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(7);
		final Object value;
		final LinkageError error;

		CallLinkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallLinkage keep(final int index, final Object value, final LinkageError error) {
			// compareAndSet keeps the first entry stored, and reading the slot back hands racing
			// threads that same entry.
			cells.compareAndSet(index, null, new CallLinkage(value, error));
			return cells.get(index);
		}

		Object get() {
			if (error != null) {
				// The cached error is thrown again on every call that hits a failed slot.
				throw error;
			}
			else {
				return value;
			}
		}

		/**
		 * args[2] is the expected MethodType; a returned site whose target type differs is
		 * rejected.
		 */
		static Object site(final MethodHandle bsm, final Object... args) {
			try {
				Object callSite = bsm.invokeWithArguments(args);
				if (!(callSite instanceof CallSite)) {
					throw new ClassCastException();
				}
				else if (!(((CallSite) callSite).getTarget().type().equals(args[2]))) {
					throw new WrongMethodTypeException();
				}
				else {
					return callSite;
				}
			}
			catch (Error cause) {
				throw cause;
			}
			catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		static Object constant(final MethodHandle bsm, final Object... args) {
			try {
				// The bootstrap must take a Lookup first and at least two parameters; the identity
				// handle for the class in args[2] casts the result to that class.
				if (bsm.type().parameterCount() >= 2 && bsm.type().parameterType(0) == MethodHandles.Lookup.class) {
					return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
				}
				else {
					throw new BootstrapMethodError();
				}
			}
			catch (Error cause) {
				throw cause;
			}
			catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		static LinkageError failure(final ReflectiveOperationException cause) {
			LinkageError error;
			// The checks run in order and later matches override earlier ones; a cause that is
			// already a LinkageError is returned as is.
			if (cause.getCause() instanceof LinkageError) {
				error = (LinkageError) cause.getCause();
			}
			else {
				error = new IncompatibleClassChangeError(cause.getMessage());
				if (cause instanceof IllegalAccessException) {
					error = new IllegalAccessError(cause.getMessage());
				}
				if (cause instanceof NoSuchMethodException) {
					error = new NoSuchMethodError(cause.getMessage());
				}
				if (cause instanceof NoSuchFieldException) {
					error = new NoSuchFieldError(cause.getMessage());
				}
				error.initCause(cause.getCause() == null ? cause : cause.getCause());
			}
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable cause) throws T {
			throw (T) cause;
		}

	}

}
