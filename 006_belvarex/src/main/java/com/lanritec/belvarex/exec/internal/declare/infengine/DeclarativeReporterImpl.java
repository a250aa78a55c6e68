/*
 * Writes declarative-engine events as comma-separated rows to a diagnostic log file, and passes
 * most event kinds on to registered listeners. capture(int) is the switch. A nonzero bitmask opens
 * the file once, writes a header row and sets one capture flag per bit. Zero closes the file and
 * clears every flag. Each note method checks its own flag before calling write, so nothing is
 * written or forwarded until capture turns that event on. A write failure drops the writer and
 * clears all flags, which stops output until capture is called again with a nonzero mask.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeReporter;
import com.lanritec.belvarex.exec.external.declare.infengine.IndexDefinition;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.AtomicChangeReference;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.AtomicChangeReferenceImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeCacheManagerImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.EagerDeclarativeCacheManagerMember;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Logs declarative engine events to a file.
 */
public class DeclarativeReporterImpl extends EagerDeclarativeCacheManagerMember implements DeclarativeReporter {

	/**********************
	  Static Variables
	 **********************/

	public static final String COPYRIGHT = "Copyright (c) 2006  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: DeclarativeReporterImpl.java 0 2019-10-10 14:59:00Z - $");
	
	private static final LogHelper            oLog                    = new LogHelper(DeclarativeReporterImpl.class);

	/**********************
	  Global Variables
	 **********************/

	private List<DeclarativeReporter>         mListeners              = null;

	/**
	 * Thread whose requestor id and name go into the report file name.
	 */
	private PRThread                        mThread;
	/**
	 * The open report file, or null when capturing is off or after an I/O failure. While any
	 * capture flag is true this is non-null, because capture and write clear the flags whenever
	 * they drop the writer.
	 */
	private PRWriter                        mWriter;

	/**
	 * One flag per event kind, each set from one bit of the mask passed to capture; the index flag
	 * covers both index writes and deletes.
	 */
	private boolean                           mCapturePropertyChange   = false;
	private boolean                           mCapturePropertyMayTrack = false;
	private boolean                           mCapturePropertyTracked  = false;
	private boolean                           mCapturePropertyRead     = false;
	private boolean                           mCapturePropertyAutoChain = false;
	private boolean                           mCaptureForwardChainExec = false;
	private boolean                           mCaptureBackwardChainExec = false;
	private boolean                           mCaptureForwardIndex     = false;
	
	/**
	 * The last mask capture accepted, or 0 after disableAll or a failed file open, so callers read
	 * back what actually took effect.
	 */
	private int                               mCurrentSettings         = 0;

	/**********************
	  Constructor
	 **********************/

	protected DeclarativeReporterImpl(PRThread aThread, DeclarativeCacheManagerImpl aManager) { 
		super(aManager);
		mThread = aThread;
	}

	/**********************
	  Public
	 **********************/

	private void disableAll() {
		// Called by capture(0) and by write after an I/O error, both of which have already dropped
		// mWriter; this method leaves the writer field alone.
		mCapturePropertyChange    = false;
		mCapturePropertyMayTrack  = false;
		mCapturePropertyTracked   = false;
		mCapturePropertyRead      = false;
		mCapturePropertyAutoChain = false;
		mCaptureForwardChainExec  = false;
		mCaptureBackwardChainExec = false;
		mCaptureForwardIndex      = false;
		mCurrentSettings          = 0;
	}

	public void capture(int aSettings) {
		if (aSettings == 0) {
			// Closes only when a file is open; a close failure is logged and the writer is still
			// dropped.
			if (mWriter != null) {
				try {
					mWriter.close();
				} catch (IOException ioEx) { 
					oLog.error("Declarative reporting terminated due to exception", ioEx);
				}
				mWriter = null;
			}

			disableAll();
		} else {
			// An already-open file is kept, so changing the mask mid-run keeps appending to the
			// same report rather than starting a new one.
			if (mWriter == null) {
				try {
					// The name joins requestor id, thread name and current milliseconds, so two
					// reports from one thread get different names unless opened in the same
					// millisecond.
					String sFileName = "file://diagnostic:/DeclarativeReports/" + mThread.getRequestor().getId() + "-" + mThread.getName() + "-" + System.currentTimeMillis() + ".log";
					mWriter = new PRWriter(new PRFileInternal(sFileName), "UTF8");

					writeHeader();
					
					oLog.infoForced("Started Declarative Reporting to: " + sFileName);
				} catch (IOException ioEx) {
					oLog.error("Declarative reporting terminated due to exception", ioEx);

					mWriter = null;
					// Forcing the mask to 0 makes the bit tests below clear every flag, so no note
					// method reaches write with a null writer.
					aSettings = 0;
				}
			}
		}

		// 0x0001 sets property-set, 0x0002 may-track, 0x0004 tracked, 0x0008 read, 0x0010
		// auto-chain, 0x0020 forward rule execution, 0x0040 backward rule execution and 0x0080
		// index. For example, 0x0021 captures property sets and forward rule runs only. Higher
		// bits set no flag but are still kept in mCurrentSettings.
		mCapturePropertyChange    = (aSettings & 0x0001) != 0;
		mCapturePropertyMayTrack  = (aSettings & 0x0002) != 0;
		mCapturePropertyTracked   = (aSettings & 0x0004) != 0;
		mCapturePropertyRead      = (aSettings & 0x0008) != 0;
		mCapturePropertyAutoChain = (aSettings & 0x0010) != 0;
		mCaptureForwardChainExec  = (aSettings & 0x0020) != 0;
		mCaptureBackwardChainExec = (aSettings & 0x0040) != 0;
		mCaptureForwardIndex      = (aSettings & 0x0080) != 0;

		mCurrentSettings          = aSettings;
	}

	public int getCurrentSettings() {
		return mCurrentSettings;
	}
	
	public void notePropertyChange(String aPropertyName) {
		// Listeners are called only while this reporter's own flag is on, so they see the same
		// subset of events as the file.
		if (mCapturePropertyChange) {
			write("Forward", "Property-Set", aPropertyName, null, null);

			if ( mListeners != null )
			{ for( DeclarativeReporter eachListener : mListeners)
			  { eachListener.notePropertyChange(aPropertyName);
	
			  }
			}
		}
	}

	public void notePropertyChangeMayTrack(String aPropertyName, String aOnClass) {
		if (mCapturePropertyMayTrack) {
			write("Forward", "Property-Set-May-Track", aPropertyName, aOnClass, null);

			if ( mListeners != null )
			{ for( DeclarativeReporter eachListener : mListeners)
			  { eachListener.notePropertyChangeMayTrack(aPropertyName, aOnClass);
	
			  }
			}
		}
	}

	public void notePropertyChangeTracked(String aPropertyName, AtomicChangeReference aChangeRef) {
		if (mCapturePropertyTracked) {
			// The change reference must be an AtomicChangeReferenceImpl, because its change class
			// and rule key fill the Context and Details columns; any other implementation fails
			// the cast.
			write("Forward", "Property-Set-Tracked-Change", aPropertyName, ((AtomicChangeReferenceImpl)aChangeRef).getChangeClass(), ((AtomicChangeReferenceImpl) aChangeRef).getRuleInsKey());

			if ( mListeners != null )
			{ for( DeclarativeReporter eachListener : mListeners)
			  { eachListener.notePropertyChangeTracked(aPropertyName, aChangeRef);
	
			  }
			}
		}
	}

	public void noteAutoChainCheck(String aPropertyName) {
		// Property reads are gated by the read flag (0x0008), not the auto-chain flag.
		if (mCapturePropertyRead) {
			write("Backward", "Property-Get", aPropertyName, null, null);

			if ( mListeners != null )
			{ for( DeclarativeReporter eachListener : mListeners)
			  { eachListener.noteAutoChainCheck(aPropertyName);
	
			  }
			}
		}
	}

	public void noteAutoChainPerformed(String aPropertyName, AtomicChangeReference aChangeRef) {
		if (mCapturePropertyAutoChain) {
			write("Backward", "Property-Get-AutoChain", aPropertyName, ((AtomicChangeReferenceImpl)aChangeRef).getChangeClass(), ((AtomicChangeReferenceImpl)aChangeRef).getRuleInsKey());

			if ( mListeners != null )
			{ for( DeclarativeReporter eachListener : mListeners)
			  { eachListener.noteAutoChainPerformed(aPropertyName, aChangeRef);
	
			  }
			}
		}
	}

	public void noteForwardChainRuleExecuted(ChainingRuleDesignation aRule) {
		if (mCaptureForwardChainExec) {
			// The Event column is the flavor name supplied by the manager's inference engine, and
			// the rule key goes in Details; these rule-execution events are written to the file
			// only and are not passed to listeners.
			write("Forward", mManager.getInferenceEngine().getFlavorName(aRule.mFlavor), null, null, aRule.mRuleKey);
		}
	}

	public void noteBackwardChainRuleExecuted(ChainingRuleDesignation aRule) {
		if (mCaptureBackwardChainExec) {
			write("Backward", mManager.getInferenceEngine().getFlavorName(aRule.mFlavor), null, null, aRule.mRuleKey);
		}
	}

	public void noteIndexWrite(IndexDefinition aIndexDef) {
		if (mCaptureForwardIndex) {
			// Index writes and deletes share one flag and differ only in the event name.
			write("Forward", "Index-Write", null, null, aIndexDef.getRuleKey());

			if ( mListeners != null )
			{ for( DeclarativeReporter eachListener : mListeners)
			  { eachListener.noteIndexWrite(aIndexDef);
	
			  }
			}
		}
	}

	public void noteIndexDelete(IndexDefinition aIndexDef) {
		if (mCaptureForwardIndex) {
			write("Forward", "Index-Delete", null, null, aIndexDef.getRuleKey());

			if ( mListeners != null )
			{ for( DeclarativeReporter eachListener : mListeners) 
			  { eachListener.noteIndexDelete(aIndexDef);
	
			  }
			}
		}
	}

	/**********************
	  Private
	 **********************/

	private void writeHeader() throws IOException {
		// The column names match the six fields that write emits, in the same order.
		mWriter.write("Timestamp");
		mWriter.write(", ");

		mWriter.write("Category");
		mWriter.write(", ");

		mWriter.write("Event");
		mWriter.write(", ");

		mWriter.write("Property");
		mWriter.write(", ");

		mWriter.write("Context");
		mWriter.write(", ");

		mWriter.write("Details");
		mWriter.write('\n');
	}
	
	private void write(String aCategory, String aEvent, String aPropertyName, String aClassContext, String aDetails) {
		try {
			// The first column is wall-clock time in milliseconds; a null property, context or
			// details value becomes an empty field, so every row keeps six columns.
			mWriter.write(Long.toString(System.currentTimeMillis()));
			mWriter.write(", ");

			mWriter.write(aCategory);
			mWriter.write(", ");

			mWriter.write(aEvent);
			mWriter.write(", ");

			mWriter.write((aPropertyName == null) ? "" : aPropertyName);
			mWriter.write(", ");

			mWriter.write((aClassContext == null) ? "" : aClassContext);
			mWriter.write(", ");

			mWriter.write((aDetails == null) ? "" : aDetails);
			mWriter.write('\n');
		} catch (IOException ioEx) {
			// Any failure ends reporting for this instance: the writer is dropped without closing
			// and all flags are cleared, so later note calls return early.
			oLog.error("Declarative reporting terminated due to exception", ioEx);

			mWriter = null;
			disableAll();
		}
	}

	/**
	 * The list is created on the first registration, and a listener added twice is called twice
	 * for each event.
	 */
	public void addDeclarativeEventListener(DeclarativeReporter aDeclarativeReporter) {
		if ( mListeners == null )
		{ mListeners = new ArrayList();

		}
		mListeners.add(aDeclarativeReporter);
	}

}
