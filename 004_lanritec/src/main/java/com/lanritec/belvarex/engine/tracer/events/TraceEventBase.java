/*
 * Builds one trace event as a set of fields and renders it as a single TraceEvent XML string.
 * Callers fill the event through setters; some setters derive stored text from their argument,
 * such as a page's XML, a status's latest severity and message, or an exception's stack trace.
 * Others hold references that are only read later by getTraceMessage, such as the PAL page, the
 * access snapshot page and the watch-change vector. The TracerSettings given at construction
 * decide whether page serialization expands Java pages and whether parameter pages and stack
 * traces are pruned to placeholders. approximateSize gives a rough character count of the stored
 * text.
 */
package com.lanritec.belvarex.engine.tracer.events;

import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.infengine.InferenceEngine;
import com.lanritec.belvarex.engine.tracer.TraceWatch;
import com.lanritec.belvarex.engine.tracer.TracerSessionState;
import com.lanritec.belvarex.engine.tracer.TracerSettings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.XMLUtils;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class TraceEventBase {

	public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: TraceEventBase.java,v 1.6 2007/01/25 22:28:20 devuser Exp $");
	private static final LogHelper oLog = new LogHelper(TraceEventBase.class);

	// -- Fields
	private String mDateTime = PRDateTimeUtils.getInstance().getCurrentTimeStamp();
	private String mJavaStackTrace;
	private String mThreadName;
	private String mActivityNumber;
	private String mEventKey;
	private String mEventType;
	private String mEventName;
	private String mStepPageName;
	private String mActivityName;
	private String mStepNumber;
	private String mStepMethod;
	private String mStepStatusText;
	private String mStepStatusInfo;
	private String mPrimaryPageName;
	private String mPrimaryPageClass;
	private String mPrimaryPageContent;
	private String mParameterPageName;
	private String mParameterPageContent;
	private int mSequence;
	private Boolean mWhenStatus;
	private TracerSessionState mSessionState;
	private Vector mWatchChanges;
	private Throwable mException;
	private String mOptionalPropertiesContent;
	private String mOptionalPropertiesDescription;
	private ClipboardPage mPalPage = null;
	/**
	 * -1 marks "not set": getTraceMessage then leaves the elapsed attribute empty and writes no
	 * Elapsed element.
	 */
	private long mElapsed = -1;
	private ClipboardPage mAccessDumpPage = null;
	private String mAccessDesc = null;
	/**
	 * Read by setPrimaryPage, setParameterPage and setStackTrace(), so it must be non-null before
	 * those are called.
	 */
	TracerSettings mSettings;

	// -- Construction
	protected TraceEventBase() {
		// Without supplied settings the event uses a fresh TracerSettings, so pruning and page
		// expansion follow that object's defaults.
		mSettings = new TracerSettings();
	}

	protected TraceEventBase(TracerSettings aSettings) {
		mSettings = aSettings;
	}

	// -- Services

	/**
	 * Gets the content as an XML string
	 */
	public String getTraceMessage() {
		// Pooled buffer; the outer finally returns it to StringBufferFactory on every exit path,
		// including exceptions thrown mid-build.
		StringBuffer message = StringBufferFactory.acquire(32*1024);
		try {
			String value;
			// The root element repeats key values as attributes, and the child elements below
			// carry the full detail; null fields give empty attribute values rather than being
			// left out.
			message.append("<TraceEvent ");
			message.append("sequence=\"");
			message.append(mSequence);
			message.append("\" ");
			message.append("ruleNumber=\"");
			if (mActivityNumber != null) {
				message.append(mActivityNumber);
			}
			message.append("\" ");
			message.append("stepMethod=\"");
			if (mStepMethod != null) {
				message.append(XMLUtils.encodeString(mStepMethod));
			}
			message.append("\" ");
			message.append("stepPage=\"");
			if (mStepPageName != null) {
				message.append(XMLUtils.encodeString(mStepPageName));
			}
			message.append("\" ");
			message.append("step=\"");
			if (mStepNumber != null) {
				message.append(mStepNumber);
			}
			message.append("\" ");
			message.append("stepStatus=\"");
			if (mStepStatusText != null) {
				message.append(XMLUtils.encodeString(mStepStatusText));
			}
			message.append("\" ");
			message.append("eventType=\"");
			if (mEventType != null) {
				message.append(XMLUtils.encodeString(mEventType));
			}
			message.append("\" ");
			message.append("elapsed=\"");
			if (mElapsed != -1) {
				message.append(mElapsed);
			}
			message.append("\" ");
			message.append("name=\"");
			if (mEventKey != null) {
				message.append(XMLUtils.encodeString(mEventKey));
			}
			message.append("\" ");
			message.append(">");

			XMLUtils.simpleAddElement(message, "Sequence", Integer.toString(mSequence));
			XMLUtils.simpleAddElement(message, "DateTime", mDateTime);
			XMLUtils.simpleAddElement(message, "JavaStackTrace", mJavaStackTrace);
			XMLUtils.simpleAddElement(message, "ThreadName", mThreadName);
			XMLUtils.simpleAddElement(message, "ActivityNumber", mActivityNumber);
			if (mElapsed != -1) {
				XMLUtils.simpleAddElement(message, "Elapsed", mElapsed);
			}
			// A Break element is written only while the cloned session state reports itself
			// suspended.
			if (mSessionState != null && mSessionState.isSuspended()) {
				XMLUtils.simpleAddElement(message, "Break", mSessionState.breakText());
			}
			XMLUtils.simpleAddElement(message, "EventKey", mEventKey);
			XMLUtils.simpleAddElement(message, "StepMethod", mStepMethod);
			XMLUtils.simpleAddElement(message, "EventType", mEventType);
			XMLUtils.simpleAddElement(message, "EventName", mEventName);
			XMLUtils.simpleAddElement(message, "StepPageName", mStepPageName);

			// Main Exception Output
			if (mException != null) {
				XMLUtils.simpleAddElement(message, "ExceptionTrace", mException.toString());
			}


			XMLUtils.simpleAddElement(message, "ActivityName", mActivityName);
			XMLUtils.simpleAddElement(message, "StepNumber", mStepNumber);

			if (mWhenStatus != null) {
				if (mWhenStatus.booleanValue()) {
					XMLUtils.simpleAddElement(message, "WhenStatus", "True");
				} else {
					XMLUtils.simpleAddElement(message, "WhenStatus", "False");
				}
			}

			// Status and status info are written together, and only when a status text exists; a
			// status info with a null text is dropped.
			if (mStepStatusText != null) {
				XMLUtils.simpleAddElement(message, "mStepStatus", mStepStatusText);
				XMLUtils.simpleAddElement(message, "mStepStatusInfo", mStepStatusInfo);
			}

			XMLUtils.simpleAddElement(message, "PrimaryPageName", mPrimaryPageName);
			XMLUtils.simpleAddElement(message, "PrimaryPageClass", mPrimaryPageClass);
			XMLUtils.simpleEmbedElements(message, "PrimaryPageContent", mPrimaryPageContent);
			XMLUtils.simpleAddElement(message, "ParameterPageName", mParameterPageName);
			XMLUtils.simpleEmbedElements(message, "ParameterPageContent", mParameterPageContent);
			// OptionalProperties is always emitted, even when empty; pagedata appears only with a
			// PAL page or with non-empty optional content.
			message.append("<OptionalProperties>");
			if (mPalPage != null) {
				message.append("<pagedata>");
				message.append("<PAL>");
				// The PAL page's XML has its header and root element stripped so its children sit
				// directly inside the PAL element.
				message.append(XMLUtils.simpleStripRoot(XMLUtils.simpleStripHeader(mPalPage.getXML())));
				message.append("</PAL>");
				message.append(mOptionalPropertiesContent);
				message.append("</pagedata>");
			} else if (mOptionalPropertiesContent != null && mOptionalPropertiesContent.length() > 0) {
				message.append("<pagedata>");
				message.append(mOptionalPropertiesContent);
				message.append("</pagedata>");
			}
			XMLUtils.simpleAddElement(message, "OptionalPropertiesDescription", mOptionalPropertiesDescription);
			message.append("</OptionalProperties>");
	
			// The access denial fields are written only when a snapshot page is set; a reason set
			// without a page does not appear.
			if (mAccessDumpPage != null) {
				String AccessSnapshotContent = XMLUtils.simpleStripHeader(mAccessDumpPage.getXML());
				XMLUtils.simpleAddElement(message, "AccessDenialReason", mAccessDesc);
				XMLUtils.simpleAddElement(message, "AccessSnapshotPageName", mAccessDumpPage.getName());
				XMLUtils.simpleAddElement(message, "AccessSnapshotPageClass", mAccessDumpPage.getClassName());
				XMLUtils.simpleEmbedElements(message, "AccessSnapshotPageContent", AccessSnapshotContent);
			}
			if (mWatchChanges != null && mWatchChanges.size() > 0) {
				// Separate pooled buffers collect all rows and each single row; both are released
				// in the inner finally even if a watch entry fails to cast.
				StringBuffer watchChangesXml = StringBufferFactory.acquire(4026);
				StringBuffer row = StringBufferFactory.acquire(1024);
				try {
					for (int indx = 0; indx < mWatchChanges.size(); indx++) {
						// Each element must be a TraceWatch; another type throws
						// ClassCastException and aborts the whole message.
						TraceWatch watch = (TraceWatch) mWatchChanges.elementAt(indx);
						// Clearing the row buffer each pass keeps earlier watches out of later
						// rowdata elements.
						row.setLength(0);
						XMLUtils.simpleAddElement(row, "Reference", watch.getKey());
						XMLUtils.simpleAddElement(row, "OldValue", watch.priorValue);
						XMLUtils.simpleAddElement(row, "NewValue", watch.currentValue);
						XMLUtils.simpleEmbedElements(watchChangesXml, "rowdata", row);
					}
					XMLUtils.simpleEmbedElements(message, "WatchChanges", watchChangesXml);
				} finally {
					StringBufferFactory.release(row);
					StringBufferFactory.release(watchChangesXml);
				}
			}
			message.append("</TraceEvent>");
			// substring copies the text into a new String before finally hands the buffer back to
			// the pool for reuse.
			value = message.substring(0,message.length());
			return value;
		} finally {
			StringBufferFactory.release(message);
		}
	}

	// -- Inspection Services

	public void setThreadName(String threadName) {
		mThreadName = threadName;
	}

	public void setActivityNumber(String activityNumber) {
		mActivityNumber = activityNumber;
	}

	public void setEventKey(String eventKey) {
		mEventKey = eventKey;
	}

	public void setEventName(String eventName) {
		mEventName = eventName;
	}

	public void setEventType(String eventType) {
		mEventType = eventType;
	}

	public void setSessionState(TracerSessionState value) {
		// Stores what value.clone() returns instead of the caller's object; a null argument throws
		// NullPointerException.
		mSessionState = (TracerSessionState) value.clone();
	}

	/**
	 * The vector is kept by reference, so its contents are read only when getTraceMessage runs.
	 */
	public void setWatchChanges(Vector value) {
		mWatchChanges = value;
	}

	public void setStackTrace(String value) {
		mJavaStackTrace = value;
	}

	public void setStepMethod(String stepMethod) {
		mStepMethod = stepMethod;
	}

	public void setStepNumber(int value) {
		// For example, 3 is stored as "3" and rendered unescaped in the step attribute and
		// StepNumber element.
		mStepNumber = Integer.toString(value);
	}

	public void setElapsed(long value) {
		mElapsed = value;
	}

	public void setException(Throwable value) {
		mException = value;
		// Overwrites any stack trace set earlier with the trace of this exception.
		mJavaStackTrace = StackTrace.getStackTrace(mException);
	}

	public void setSequence(int value) {
		mSequence = value;
	}

	public void setStepStatus(ProcessingStatus value) {
		// Keeps only the latest severity text and message from the status; a null status throws
		// NullPointerException.
		mStepStatusText = value.getLatestSeverityText();
		mStepStatusInfo = value.getLatestMessage();
	}

	public void setStepStatusTextInfo(String text, String info) {
		mStepStatusText = text;
		mStepStatusInfo = info;
	}

	public void setPalPage(ClipboardPage value) {
		mPalPage = value;
	}

	public void setAccessDumpPage(ClipboardPage aAccessDumpPage) {
		mAccessDumpPage = aAccessDumpPage;
	}

	public void setAccessDesc(String aAccessDesc) {
		mAccessDesc = aAccessDesc;
	}

	public void setStepPageName(String value) {
		mStepPageName = value;
	}

	public void setWhenStatus(boolean value) {
		mWhenStatus = new Boolean(value);
	}

	/**
	 * Adds the character lengths of the stored strings, skipping nulls; for example, a
	 * 19-character timestamp plus a 10-character event key gives 29. Page references, the
	 * exception, watch changes, the optional description and XML markup are not counted.
	 */
	public long approximateSize() {
		long size = 0;
		if (mDateTime != null) {
			size += mDateTime.length();
		}
		if (mJavaStackTrace != null) {
			size += mJavaStackTrace.length();
		}
		if (mThreadName != null) {
			size += mThreadName.length();
		}
		if (mActivityNumber != null) {
			size += mActivityNumber.length();
		}
		if (mEventKey != null) {
			size += mEventKey.length();
		}
		if (mEventType != null) {
			size += mEventType.length();
		}
		if (mEventName != null) {
			size += mEventName.length();
		}
		if (mActivityName != null) {
			size += mActivityName.length();
		}
		if (mStepNumber != null) {
			size += mStepNumber.length();
		}
		if (mStepMethod != null) {
			size += mStepMethod.length();
		}
		if (mStepStatusText != null) {
			size += mStepStatusText.length();
		}
		if (mStepStatusInfo != null) {
			size += mStepStatusInfo.length();
		}
		if (mPrimaryPageName != null) {
			size += mPrimaryPageName.length();
		}
		if (mPrimaryPageClass != null) {
			size += mPrimaryPageClass.length();
		}
		if (mPrimaryPageContent != null) {
			size += mPrimaryPageContent.length();
		}
		if (mParameterPageName != null) {
			size += mParameterPageName.length();
		}
		if (mParameterPageContent != null) {
			size += mParameterPageContent.length();
		}
		if (mAccessDesc != null) {
			size += mAccessDesc.length();
		}
		if (mOptionalPropertiesContent != null) {
			size += mOptionalPropertiesContent.length();
		}
		return size;
	}

	public void setPrimaryPageName(String primaryPageName) {
		mPrimaryPageName = primaryPageName;
	}

	/**
	 * A null page leaves the primary page fields unchanged; an empty or null page name is recorded
	 * as "=unnamed=".
	 */
	public void setPrimaryPage(ClipboardPage page) {
		if (page != null) {
			mPrimaryPageName = page.getName();
			if (mPrimaryPageName == null || mPrimaryPageName.length() == 0) {
				mPrimaryPageName = "=unnamed=";
			}
			mPrimaryPageClass = page.getClassName();
			// The page is serialized now, so later changes to the page do not show up in this
			// event.
			mPrimaryPageContent = getPageXML(page, mSettings.isExpandJavaPage());
		}
	}

	/**
	 * Returns "" for a null page; otherwise the page's XML with its header stripped, produced
	 * while the current thread has inference and auto-chaining switched off.
	 */
	public static String getPageXML(ClipboardPage page, boolean expandJavaPages) {
		String pageContent;
		if (page == null) {
			return "";
		}
		PRThread thread = ThreadContainer.get();
		// setActive returns the previous flag so the outer finally can put it back exactly as
		// found.
		boolean oldInferenceEngineActiveValue = InferenceEngine.setActive(thread, false);
		try {
			// The thread object must be a PRThreadImpl; any other implementation throws
			// ClassCastException here.
			boolean oldAutoChainValue = ((PRThreadImpl) thread).getDisableAutoChaining();
			try {
				((PRThreadImpl) thread).setDisableAutoChaining(true);
				if (expandJavaPages) {
					pageContent = XMLUtils.simpleStripHeader(page.getXML((byte) 42, true));
				} else {
					pageContent = XMLUtils.simpleStripHeader(page.getXML((byte) 42, false));
				}
			} finally {
				((PRThreadImpl) thread).setDisableAutoChaining(oldAutoChainValue);
			}
		} finally {
			// Restored last, after auto-chaining, so the two switches are undone in the reverse
			// order from how they were set.
			InferenceEngine.setActive(thread, oldInferenceEngineActiveValue);
		}
		return pageContent;
	}

	public void setParameterPageName(String parameterPageName) {
		// Null or empty names become "=unnamed=" so the ParameterPageName element always has text.
		if (parameterPageName == null || parameterPageName.length() == 0) {
			mParameterPageName = "=unnamed=";
		} else {
			mParameterPageName = parameterPageName;
		}
	}

	public void setActivityName(String activityName) {
		mActivityName = activityName;
	}

	public void setParameterPage(StringMap aParameterPage) {
		if (aParameterPage != null) {
			// When events are abbreviated only the name "=pruned=" is recorded and no content is
			// built; a null map leaves both fields unchanged.
			if (mSettings.isAbbreviateEvents()) {
				setParameterPageName("=pruned=");				
			} else {
				setParameterPageName(aParameterPage.getString("Name"));
				String buffer = mapToXml(aParameterPage);
				// Only the first Password element is masked. For example,
				// "<A>1</A><Password>abc</Password>" gives idx1 8 and idx2 21; part1 runs to 8 +
				// 10 (the length of "<Password>"), so the result is
				// "<pagedata><A>1</A><Password>*********</Password></pagedata>".
				int idx1 = buffer.indexOf("<Password>");
				int idx2 = buffer.indexOf("</Password>");
				if (idx1 >= 0 && idx2 > idx1) {
					String part1 = buffer.substring(0, idx1 + 10);
					String part2 = buffer.substring(idx2);
					mParameterPageContent = "<pagedata>".concat(part1).concat("*********").concat(part2)
							.concat("</pagedata>");
				} else {
					mParameterPageContent = "<pagedata>" + buffer + "</pagedata>";
				}
			}
		}
	}

	public void setOptionalPropertiesContent(String optionalPropertiesContent) {
		mOptionalPropertiesContent = optionalPropertiesContent;
	}

	public void setStackTrace() {
		// Abbreviated events store a fixed placeholder instead of capturing the current call
		// stack.
		if (mSettings.isAbbreviateEvents()) {
			setStackTrace("stack trace pruned");			
		} else {
			setStackTrace(StackTrace.getStackTrace());
		}
	}

	/**
	 * Entries are written in the map's own iteration order, each key turned into a legal tag by
	 * cleanTagName; null values are passed on as null.
	 */
	protected String mapToXml(Map map) {
		Set entrySet = map.entrySet();
		Iterator it = entrySet.iterator();
		StringBuffer xml = StringBufferFactory.acquire(4096);
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String tag = cleanTagName(entry.getKey().toString());
			Object objValue = entry.getValue();
			String value = objValue == null ? null : objValue.toString();
			XMLUtils.simpleAddElement(xml, tag, value);
		}
		String value = xml.substring(0, xml.length());
		// The buffer is released only on normal return; an exception thrown while adding elements
		// skips the release.
		StringBufferFactory.release(xml);
		return value;
	}

	/**
	 * Tags are numbered from 1, so a three-item list gives listelem1, listelem2 and listelem3;
	 * null items become empty text.
	 */
	protected String listToXml(List list) {
		int size = list.size();
		StringBuffer xml = StringBufferFactory.acquire(4096);
		for (int indx = 0; indx < size; indx++) {
			Object entry = list.get(indx);
			String value = entry == null ? "" : entry.toString();
			XMLUtils.simpleAddElement(xml, "listelem" + (indx+1), value);
		}
		String value = StringBufferFactory.exchangeForString(xml);
		return value;
	}

	/**
	 * Drops characters that cannot appear in an XML name: for example "1st name" loses the leading
	 * digit and the space and becomes "stname". An empty result becomes "EMPTY".
	 */
	private String cleanTagName(String name) {
		StringBuffer nameBuff = StringBufferFactory.acquire(128);
		for (int indx = 0; indx < name.length(); indx++) {
			char ch = name.charAt(indx);
			// Only the first kept position is checked for a letter or underscore; once it is
			// skipped, later characters are still tested with the looser rule.
			if (indx == 0) {
				if (Character.isLetter(ch) || ch == '_') {
					nameBuff.append(ch);
				}
			} else {
				if (Character.isLetter(ch) || Character.isDigit(ch) || ch == '_' || ch == '-' || ch == '.') {
					nameBuff.append(ch);
				}
			}
		}
		if (nameBuff.length() == 0) {
			nameBuff.append("EMPTY");
		}
		String value = nameBuff.substring(0, nameBuff.length());
		StringBufferFactory.release(nameBuff);
		return value;
	}

	public void setOptionalPropertiesDescription(String value) {
		mOptionalPropertiesDescription = value;
	}
}
