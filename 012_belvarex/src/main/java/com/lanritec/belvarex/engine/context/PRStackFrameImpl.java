/*
 * Implements a doubly linked runtime stack of frames, each holding a label, parameter map,
 * processing status, step page and primary page, inheriting any of these from the frame below when
 * not given its own. A frame is pushed by initializing it on the current top, which links it as
 * that frame's successor. pop and flush unlink frames from the top, fold each frame's own status
 * into its predecessor's, and hand the frames back to StackFrameFactory for pooling. Only an
 * active frame with no successor counts as the top, and only the top may be pushed onto or popped.
 */
package com.lanritec.belvarex.engine.context;

import com.lanritec.belvarex.engine.factory.ProcessingStatusFactory;
import com.lanritec.belvarex.engine.factory.StackFrameFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRStackFrameNotTopException;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 *
 * The runtime stack frame implementation
 *
 */
public class PRStackFrameImpl implements PRStackFrame
  {
    // CONSTANTS
    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";

    /**
     * Registers the revision string with ModuleVersion when the class loads.
     */
    public static final String VERSION =
            ModuleVersion.register("$Id: PRStackFrameImpl.java,v 1.12 2006/04/26 21:10:55 devuser Exp $");

    // The currently active logger.
    //
    private static final LogHelper oLog = new LogHelper(PRStackFrameImpl.class);

    // VARIABLES
    private PRStackFrameImpl mPrev;
    private PRStackFrameImpl mNext;
    private PRThreadImpl     mThread;
    private String           mLabel;
    private StringMap        mParam;
    private ProcessingStatusImpl mStatus;
    private ClipboardPage    mStepPage;
    private ClipboardPage    mPrimPage;
    /**
     * True only for frames made by the push overload that copies the predecessor's step page,
     * which lets setStepPage propagate downward through them.
     */
    private boolean          mSamePrev;
    /**
     * True when the primary page should follow the step page during setStepPage.
     */
    private boolean          mSamePrim;
    private boolean          mActive; ///// i.e., not-yet-popped

    public PRStackFrameImpl()
      {
      }

    public PRStackFrameImpl(PRThreadImpl aThread, String aLabel)
      {
        initialize(aThread, aLabel);
      }

    public PRStackFrameImpl(PRStackFrameImpl aTopOfStack, String aLabel, ParameterPage aNewParam, ClipboardPage aStepPage,
        boolean aSetPrimary, boolean aNewStatus) throws PRException
      {
        initialize(aTopOfStack, aLabel, aNewParam, aStepPage, aSetPrimary, aNewStatus);
      }

    public PRStackFrameImpl(PRStackFrameImpl aTopOfStack, String aLabel, ParameterPage aNewParam, boolean aSetPrimary,
        boolean aNewStatus) throws PRException
      {
        initialize(aTopOfStack, aLabel, aNewParam, aSetPrimary, aNewStatus);
      }

    // CLOSE AND CLEAR ANY STATE INFORMATION WHICH COULD PREVENT
    // THIS OBJECT FROM BEING SAFELY POOLED AND REUSED
    public void clearForReuse()
      {
        // The status is released only when this frame owns it; a status that is the same object as
        // the predecessor's belongs to a lower frame. mPrev must still be set here, so this check
        // has to run before the fields are nulled.
        if (mStatus != null && (mPrev == null || mPrev.mStatus != mStatus))
          ProcessingStatusFactory.release(mStatus);
        mPrev = null;
        mNext = null;
        mThread = null;
        mLabel = null;
        mParam = null;
        mStatus = null;
        mStepPage = null;
        mPrimPage = null;
        mSamePrev = false;
        mSamePrim = true;
        mActive = false;
      }

    public void initialize(PRThreadImpl aThread, String aLabel)
      {
        // A root frame has no predecessor and always acquires a fresh status for its thread.
        clearForReuse();
        mThread = aThread;
        mLabel = aLabel;
        mStatus = ProcessingStatusFactory.acquire(mThread);
        mActive = true;
      }

    public void initialize(PRStackFrameImpl aTopOfStack, String aLabel, ParameterPage aNewParam,
        ClipboardPage aStepPage, boolean aSetPrimary, boolean aNewStatus)
            throws PRException
      {
        // Precondition: the frame pushed onto must be the current top; otherwise PRException is
        // thrown and nothing is linked.
        if (aTopOfStack.isTop())
          {
            clearForReuse();
            mPrev = aTopOfStack;
            mNext = null;
            mThread = mPrev.mThread;
            mLabel = aLabel;
            // A null parameter page shares the predecessor's map object, so edits through either
            // frame are visible to both.
            mParam = (aNewParam == null) ? mPrev.mParam : aNewParam;

            if (aNewStatus)
              mStatus = ProcessingStatusFactory.acquire(mThread);
            else
              mStatus = mPrev.mStatus;
            mStepPage = aStepPage;
            // With aSetPrimary the given step page also becomes the primary page; otherwise the
            // predecessor's primary page is kept.
            mPrimPage = (aSetPrimary) ? aStepPage : mPrev.mPrimPage;
            mSamePrev = false;
            mSamePrim = aSetPrimary;
            mActive = true;

            // Linking here makes aTopOfStack stop being the top, so it can no longer be pushed
            // onto or popped.
            aTopOfStack.mNext = this;
          }
        else
          {
            throw new PRException("PRStackFrameImpl-BadTopOfStack");
          }
      }

    public void initialize(PRStackFrameImpl aTopOfStack, String aLabel, ParameterPage aNewParam, boolean aSetPrimary,
        boolean aNewStatus)
            throws PRException
      {
        if (aTopOfStack.isTop())
          {
            clearForReuse();
            mPrev = aTopOfStack;
            mNext = null;
            mThread = mPrev.mThread;
            mLabel = aLabel;
            mParam = (aNewParam == null) ? mPrev.mParam : aNewParam;

            if (aNewStatus)
              mStatus = ProcessingStatusFactory.acquire(mThread);
            else
              mStatus = mPrev.mStatus;
            // Step and primary pages are inherited rather than supplied, so the frame is marked as
            // sharing its predecessor's step page.
            mStepPage = mPrev.mStepPage;
            mPrimPage = mPrev.mPrimPage;
            mSamePrev = true;
            // The primary page tracks the step page if asked, or if the predecessor's already
            // does.
            mSamePrim = (aSetPrimary || mPrev.mSamePrim);
            mActive = true;

            aTopOfStack.mNext = this;
          }
        else
          {
            throw new PRException("PRStackFrameImpl-BadTopOfStack");
          }
      }

    public final PRStackFrame pop() throws PRException
      {
        PRStackFrameImpl prev;
        if (isTop())
          {
            // The frame is deactivated before release so any stray reference sees it as neither
            // top nor root.
            mActive = false;
            if (mPrev != null)
              {
                try
                  {
                    // A frame with its own status merges it into the predecessor's, except frames
                    // labelled "Transitions". The finally block unlinks the predecessor even if
                    // the merge throws, so it becomes the top again.
                    if (mStatus != mPrev.mStatus && !mLabel.equals("Transitions"))
                      mPrev.mStatus.add(mStatus);
                  }
                finally
                  {
                    mPrev.mNext = null;
                  }
              }
            // The predecessor is read before the frame goes back to the pool, and it is the value
            // returned.
            prev = mPrev;
            StackFrameFactory.release(this);
          }
        else
          {
            throw new PRStackFrameNotTopException(
                    "This frame ("+getLabel()+") is not the top of the stack ("+getTopOfStack().getLabel()+")");
          }
        return prev;
      }

    /**
     * Pops every frame above this one, leaving this frame on top, and returns how many were
     * removed. It returns 0 if this frame is already the top and -1 if it is inactive. Example:
     * for stack A-B-C-D, A.flush() removes D, C and B and returns 3.
     */
    public final int flush()
      {
        int  levels = 0;
        if (!mActive)
          {
            oLog.error("StackFrame.flush() called for inactive frame", new Throwable());
            return -1;
          }
        if (mNext == null)
          {
            levels = 0;
          }
        else
          {
            PRStackFrameImpl frame = (PRStackFrameImpl)getTopOfStack();
            while (frame != this)
              {
                levels++;
                frame.mActive = false;
                try
                  {
                    if (frame.mStatus != frame.mPrev.mStatus && !frame.mLabel.equals("Transitions"))
                      frame.mPrev.mStatus.add(frame.mStatus);
                  }
                finally
                  {
                    // The loop steps down before releasing, so it keeps a live reference. The
                    // frame just processed is then reached as frame.mNext.
                    frame = frame.mPrev;
                    StackFrameFactory.release(frame.mNext);
                    frame.mNext = null;
                  }
              }
          }
        return levels;
      }

    /**
     * Follows mPrev links to the bottom; for an inactive frame it logs an error and returns null.
     */
    public final PRStackFrame getRootOfStack()
      {
        PRStackFrame ps;
        if (mActive)
          {
            if (mPrev == null)
              {
                ps = this;
              }
            else
              {
                ps = mPrev;
                while (((PRStackFrameImpl)ps).mPrev != null)
                  ps = ((PRStackFrameImpl)ps).mPrev;
              }
          }
        else
          {
            oLog.error("Attempt to traverse stack from non-active frame", new Throwable());
            ps = null;
          }
        return ps;
      }

    /**
     * Follows mNext links upward from an active frame; it logs an error and returns null when the
     * frame is inactive.
     */
    public final PRStackFrame getTopOfStack()
      {
        PRStackFrame ps;
        if (isTop())
          {
            ps = this;
          }
        else if (mActive)
          {
            ps = mNext;
            while (((PRStackFrameImpl)ps).mNext != null)
              ps = ((PRStackFrameImpl)ps).mNext;
          }
        else
          {
            oLog.error("Attempt to traverse stack from non-active frame", new Throwable());
            ps = null;
          }
        return ps;
      }

    public final PRStackFrame getPrevious()
      {
        return mPrev;
      }

    public final PRStackFrame getNext()
      {
        return mNext;
      }

    public final PRThreadImpl getThread()
      {
        return mThread;
      }

    public final String getLabel()
      {
        return mLabel;
      }

    public final StringMap getParameterPage()
      {
        return mParam;
      }

    public final ProcessingStatus
    getStatus()
      {
        return mStatus;
      }

    public final ClipboardPage getStepPage()
      {
        return mStepPage;
      }

    public final ClipboardPage getPrimaryPage()
      {
        return mPrimPage;
      }

    public final boolean isActive()
      {
        return mActive;
      }

    /**
     * Both isRoot and isTop require the frame to be active, so popped or pooled frames are
     * neither.
     */
    public final boolean isRoot()
      {
        return mActive && (mPrev == null);
      }

    public final boolean isTop()
      {
        return mActive && (mNext == null);
      }

    /**
     * If a step page exists, its contents are replaced in place, so every frame holding that same
     * page object sees the change. Otherwise the new page is assigned down the stack while frames
     * share their predecessor's step page, and the primary page is also set where mSamePrim holds.
     * The first frame without mSamePrev is still assigned, then the walk stops.
     */
    public final void setStepPage(ClipboardPage aNewPage)
      {
        if (mStepPage != null)
          {
            mStepPage.replace(aNewPage);
          }
        else
          {
            // Walk the stack, possibly setting multiple frames
            // to the new page.
            PRStackFrameImpl ps = this;
            while (ps != null)
              {
                ps.mStepPage = aNewPage;
                if (ps.mSamePrim)
                   ps.mPrimPage = aNewPage;
                if (ps.mSamePrev)
                   ps = ps.mPrev;
                else
                   ps = null;
              }
          }
      }

    /**
     * Only this frame's reference changes; lower frames that shared the old map keep it.
     */
    public final void setParameterPage(StringMap aNewPage)
      {
        mParam = aNewPage;
      }
  }
