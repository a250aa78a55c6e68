package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.monitor.eventlogger.MethodExecutionTraceController;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.InteractionRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class RequestorTrace extends RequestorPassivation
{
  
  private static final String VERSION = ModuleVersion.register("$Id: RequestorTrace.java 96379 2014-07-03 10:51:56Z jsmith $");
  
  private static final LogHelper oLog = new LogHelper(RequestorTrace.class);

  private final Object mObjectLock = new Object(); // dedicated lock for the trace and diagnostic data

  /**
   * retrieve the last command from the thread.
   * 
   */
  final public String getLastInputForDiagnostic ()
  {
    // Multi-threaded requestors keep the last input on the current thread, and this falls back to
    // the requestor's own field when there is no thread.
    if ((((IPRRequestor)mThisImpl).isMultiThreadRequestor()) && (getThread() != null))
    {
      return ((IPRThread) getThread()).getLastInputForDiagnostic();
    }
    return (mLastInputForDiag);
  }

  final public String getLastActivityStepForDiagnostic ()
  {
    // Step labels of 18 characters or fewer give an empty result rather than failing in substring.
    if (mLastActivityStep != null && mLastActivityStep.length() > 18)
    {
      // skip the first 18 characters of the step label
      return mLastActivityStep.substring(18);
    }
    return "";
  }

  /**
   * Saves a command in this thread.
   * 
   * @param aLastCommand
   *            The saved command.
   */
  final public void setLastInputForDiagnostic (String aLastCommand)
  {
    if ((((IPRRequestor) mThisImpl).isMultiThreadRequestor()) && (getThread() != null))
    {
      ((IPRThread) getThread()).setLastInputForDiagnostic(aLastCommand);
    }
    // The requestor field is always updated, even after the value has been forwarded to the
    // thread.
    mLastInputForDiag = aLastCommand;
    return;
  }

  /**
   * Retrieves the entire diagnostic map.
   * 
   * @return The HashMap that represents this diagnostic map.
   */
  final public Map getDiagnosticMap ()
  {
    String oneDate;
    
    Map diags = new HashMap();
    DateTimeUtils dtu = PREngineProvider.getExec().getDateTimeUtils();
    
    // lock so that all values are caught at the same time
    synchronized(mObjectLock)
    {
      // A zero timestamp means unset and is reported as an empty string instead of the epoch date.
      if (mFirstActivityStart == 0L)
      {
        oneDate = "";
      }
      else
      {
        oneDate = dtu.formatDateTimeStamp(new Date(mFirstActivityStart));
      }
      diags.put("firstActivityStart", oneDate);
      if (mLastActivityStart == 0L)
      {
        oneDate = "";
      }
      else
      {
        oneDate = dtu.formatDateTimeStamp(new Date(mLastActivityStart));
      }
      diags.put("lastActivityStart", oneDate);
      
      // substring(11) drops the leading part of the formatted label. It fails if that text is
      // shorter than 11 characters.
      diags.put("firstActivity", PRStackFrame.Type.ACTIVITY_START.toString(mFirstActivityID).substring(11));
      diags.put("lastActivity", PRStackFrame.Type.ACTIVITY_START.toString(mLastActivityID).substring(11));
      diags.put("lastStep", getLastActivityStepForDiagnostic());
    }
    
    return diags;
  }

  /**
   * Saves an element of selected trace data into trace list.
   * 
   * @param aString
   *            Trace data.
   */
  final public void addTraceElement (String aString)
  {
    // A zero list size turns tracing off entirely, and no array is ever allocated in that case.
    if (InteractionRequestor.gTraceListSize == 0)
    {
      return; // no operation
    }
    // lock on the dedicated object rather than on this instance
    synchronized(mObjectLock)
    {
      int i;
      String noteString;
  
      // Null, empty and the literal text "null" are dropped, so they never take a slot or raise
      // the sequence count.
      if ((aString == null) || aString.equals("") || aString.equals("null"))
      {
        return;
      }
      // The ring buffer is allocated lazily on the first element that is kept, with gTraceListSize
      // slots of {sequence, text}.
      if (mTraceList == null)
      {
        mTraceList = new String[InteractionRequestor.gTraceListSize][];
        for (i = 0; i < InteractionRequestor.gTraceListSize; i++)
        {
          mTraceList[i] = new String[2];
        }
        mTraceListStart = 0;
        mTraceListEnd = 0;
        mTraceListCnt = 0;
      }
      mTraceList[mTraceListEnd][0] = Integer.toString(mTraceListCnt);
      // Sequence, separator and text must fit in gTraceListMaxData. For example, with max 20 and
      // sequence "7", the text is cut to 18 characters and "+" is appended.
      if ((mTraceList[mTraceListEnd][0].length() + 1 + aString.length()) > InteractionRequestor.gTraceListMaxData)
      {
        noteString = StringUtils.concat(0, aString.substring(0, InteractionRequestor.gTraceListMaxData - mTraceList[mTraceListEnd][0].length() - 1), "+");
      }
      else
      {
        noteString = aString;
      }
      mTraceList[mTraceListEnd][1] = noteString;
      mTraceListEnd++;
      mTraceListCnt++;
      if (mTraceListEnd == InteractionRequestor.gTraceListSize)
      {
        mTraceListEnd = 0;
      }
      // When the end index catches up with the start, the buffer is full and the oldest slot is
      // dropped by advancing start, with wraparound.
      if (mTraceListStart == mTraceListEnd)
      {
        mTraceListStart ++;
        if (mTraceListStart == InteractionRequestor.gTraceListSize)
        {
          mTraceListStart = 0;
        }
      }
    }
    return;
  }

  /**
   * Saves an element of stack trace data into trace list.
   * 
   * @param aFrame
   *            Stack frame data.
   */
  final public void addTraceElement (PRStackFrame aFrame)
  {

    // ACTIVITY_START and ACTIVITY_STEP frames update the diagnostic fields under the same lock
    // that addTraceElement takes, so the fields and the list change together.
    switch (aFrame.getType())
    {
    case ACTIVITY_START:
      // need to lock 
      synchronized(mObjectLock)
      {
        mLastActivityStart = System.currentTimeMillis();
        mLastActivityID[0] = aFrame.getLabelVariable(0);
        mLastActivityID[1] = aFrame.getLabelVariable(1);
        // A zero first-start time marks "no activity seen yet" since the last clearTraceList, so
        // the first activity is recorded only once.
        if (mFirstActivityStart == 0L)
        {
          mFirstActivityStart = mLastActivityStart;
          mFirstActivityID[0] = mLastActivityID[0];
          mFirstActivityID[1] = mLastActivityID[1];
        }
        if (InteractionRequestor.gTraceListSize != 0)
        {
          addTraceElement(aFrame.getLabel());
        }
      }
      break;
    case ACTIVITY_STEP:
      synchronized(mObjectLock)
      {
        mLastActivityStep = aFrame.getLabelVariable(0);
        if (InteractionRequestor.gTraceListSize != 0)
        {
          addTraceElement(aFrame.getLabel());
        }
      }
      break;
    default:
      // only trace when the trace list is enabled
      if (InteractionRequestor.gTraceListSize != 0)
      {
        addTraceElement(aFrame.getLabel());
      }
      break;
    }
  }

  public final MethodExecutionTraceController getMethodExecutionTraceController() 
  {
    // lock so that value is caught at a defined time
    synchronized(mObjectLock)
    {
      return mMethodExecutionTraceController;
    }
  }

  public final void clearTraceList()
  {
    synchronized(mObjectLock)
    {
      // The buffer is kept and only its indices are reset, so getTraceList afterwards returns an
      // empty list rather than null.
      if (mTraceList != null)
      {
        mTraceListStart = 0;
        mTraceListEnd = 0;
      }
      mFirstActivityStart = 0L;
      mLastActivityStart = 0L;
      Arrays.fill(mFirstActivityID, "");
      Arrays.fill(mLastActivityID, "");
      mLastActivityStep = "";
      mTraceListCnt = 0;
    }
  }

  /**
   * Retrieves the entire trace list.
   * 
   * @return The list that represents this trace list, or null if no trace list exists.
   */
  final public List getTraceList ()
  {
    synchronized(mObjectLock) 
    {
      if (mTraceList == null)
      {
        return null;
      }
  
      String[] resultList = null;
      int ii;
      int oo = 0;
      
      // Before the buffer wraps, start stays at 0 and only the entries up to end exist. After it
      // wraps, every slot is filled.
      resultList = new String[(mTraceListStart == 0) ? mTraceListEnd : InteractionRequestor.gTraceListSize];
  
      if (mTraceListStart == 0)
      {
        for (ii = 0; ii < mTraceListEnd; ii++)
        {
          resultList[ii] = StringUtils.concat(0, mTraceList[ii][0], ":", mTraceList[ii][1]);
        }
      }
      else
      {
        oo = 0;
        // Copying starts at start-1 and goes to the array end, then continues from 0 to end,
        // giving the oldest-to-newest order as "count:text".
        for (ii = mTraceListStart - 1; ii < mTraceList.length; ii++)
        {
          resultList[oo++] = StringUtils.concat(0, mTraceList[ii][0], ":", mTraceList[ii][1]);
        }
        for (ii = 0; ii < mTraceListEnd; ii++)
        {
          resultList[oo++] = StringUtils.concat(0, mTraceList[ii][0], ":", mTraceList[ii][1]);
        }
      }
      // The returned list is a fixed-size view of a new array, so callers cannot modify the
      // internal buffer through it.
      return Arrays.asList(resultList);
    }
  }
  
  /**
   * Starts a recording, using the specified page as the root page for recording.
   * 
   * @param aRecordingPage
   *          The page that will be used to save the recorded information.
   *          
   */
  public void startRecording(ClipboardPage aRecordingPage)
  {
    // All recording calls are passed to the requestor's exec state object.
    mExecRequestorState.startRecording(aRecordingPage);
  }

  /**
   * Returns a recording snapshot without stopping the recording.
   * 
   * @param aNewRecordingPage The new root page for the recording.
   * 
   * @return ClipboardPage   The snapshot of the recording.
   */
  public ClipboardPage getSnapshot(final ClipboardPage aNewRecordingPage)
  {
    return mExecRequestorState.getSnapshot(aNewRecordingPage);
  }

  /**
   * Stops the current recording. See also
   * {@link #addInputs(String, String)} and
   * {@link #addCommittedPage(String, ClipboardPage)}.
   * 
   * @return ClipboardPage
   *         The page holding the current recording.
   *         
   */
  public ClipboardPage stopRecording() {
    return mExecRequestorState.stopRecording();
  }

  /**
   * Test if a recording is in progress.
   * 
   * @return boolean
   *         True if recording is in progress.
   */
  public boolean isRecording()
  {
    return mExecRequestorState.isRecording();
  }

  /**
   * Adds an input property to the current recording.
   * 
   * @param aPropertyName
   *          The name of the input property.
   * @param aPropertyValue
   *          The value of the input property.
   */
  public void addInputs(String aPropertyName, String aPropertyValue)
  {
    mExecRequestorState.addInputs(aPropertyName, aPropertyValue);
  }
  
  /**
   * Adds a committed page to the current recording.
   * 
   * @param aDBOperation
   *          The database operation performed on the page.
   * @param aCommittedPage
   *          The committed page.
   */  
  public void addCommittedPage(String aDBOperation,ClipboardPage aCommittedPage)
  {
    mExecRequestorState.addCommittedPage(aDBOperation , aCommittedPage);
  }

}
