package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.conclusions.ClassResolvableDatum;
import com.lanritec.belvarex.exec.external.declare.infengine.InfEngUtilsAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRStackFrameNotTopException;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRStackFrame;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.base.MultiThreadHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * PRStackFrameImpl is a class that represents a sequence of processing contexts
 * that are stacked on top of each other in a processing stack using a linked
 * list. Each frame has a context type indicating the scope of the processing.
 * Each stack frame contains a reference to the parameter page, the previous
 * stack frame, an optional reference to the step page, and an optional
 * reference to the primary page for that frame.
 * </p>
 * 
 */
public class PRStackFrameImpl implements PRStackFrame, IPRStackFrame
{

	private final static String VERSION = ModuleVersion.register("$Id: PRStackFrameImpl.java 183783 2016-03-25 16:46:19Z AlexTaylor $");
	/**
	 * Frames form a doubly linked list; the top frame has mNext null and the root has mPrev null.
	 */
	private PRStackFrameImpl mPrev, mNext;
	private IPRThread mThread;
	private Type mType;
	private final String[] mLabelVars = new String[3];
	private StringMap mParam;
	/**
	 * The status may be shared with mPrev; it is released only by the frame that acquired it.
	 */
	private ProcessingStatusImpl mStatus;
	private ClipboardPage mStepPage;
	private ClipboardPage mPrimPage;
	/**
	 * Set when step and primary pages were inherited from the previous frame, so setStepPage
	 * writes its change back down the stack.
	 */
	private boolean mSamePrev;
	/**
	 * Set when the primary page follows the step page, so setStepPage updates both.
	 */
	private boolean mSamePrim;
	private boolean mActive;
	
    // Per-frame cache of conclusion match results, keyed by conclusion and then by class name.
    private HashMap<Conclusion,HashMap<String,ClassResolvableDatum>> mConclusionIndexCacheInfo;
    
    //This is list of the threads locks acquired within a StackFrame
    private List<IPRThread> mThreadslockHeld = new ArrayList<IPRThread>(3);
    
    //keep track shared pages lock with a requestor
    private int mReqSharedPagesLocksHeld;
    
	/**
	 * <p>
	 * Per-frame flags: index 0 marks user-disabled auto chaining, index 1 marks
	 * enforced relative paths in static tags. Both are ended when the frame is popped.
	 * </p>
	 */
	private boolean[] mFlags = new boolean[2];
	
	/**
	 * oLog is a static logging resource specific to this class.
	 */
	private static final LogHelper oLog = new LogHelper(PRStackFrameImpl.class);
	
	/**
	 * <p>
	 * A simple constructor that does nothing.
	 * </p>
	 */
	public PRStackFrameImpl()
	{
	}
	
	/**
	 * <p>
	 * Constructs a minimal PRStackFrameImpl instance.
	 * The new instance owns its own processing status object.
	 * </p>
	 * 
	 * @param aThread - the thread that owns this frame
	 * @param aType - scope identifier for the new frame
	 * @param aLabel - unique identifier for the label
	 */
	public PRStackFrameImpl(IPRThread aThread, Type aType, String aLabel)
	{
		initialize(aThread, aType, aLabel, null, null);
	}
	
	/**
	 * <p>
	 * Constructs a simple PRStackFrameImpl instance.
	 * The new instance owns its own processing status object.
	 * </p>
	 * 
	 * @param aThread - the thread that owns this frame
	 * @param aLabel - unique identifier for the label
	 */
	public PRStackFrameImpl(IPRThread aThread, String aLabel)
	{
		initialize(aThread, Type.DEFAULT, aLabel, null, null);
	}
	
	/**
	 * <p>
	 * Constructs a new PRStackFrameImpl object with the specified parameters
	 * and pushes it onto the top of the stack.
	 * </p>
	 * 
	 * @param aTopOfStack
	 *            - the current top of the stack
	 * @param aNewParam
	 *            - the new parameter page to be used in this scope
	 * @throws PRException
	 */
	public PRStackFrameImpl(PRStackFrame aTopOfStack, String aLabel, ParameterPage aNewParam, ClipboardPage aStepPage, boolean aSetPrimary, boolean aNewStatus) throws PRException
	{
		initialize(aTopOfStack, aNewParam, aStepPage, aSetPrimary, aNewStatus, Type.DEFAULT, aLabel, null, null);
	}
	
	/**
	 * <p>
	 * Constructs a new PRStackFrameImpl object with the specified parameters
	 * and pushes it onto the top of the stack. The step and primary pages are
	 * inherited from the current top of the stack.
	 * </p>
	 * 
	 * @param aTopOfStack
	 *            - the current top of the stack
	 * @param aNewParam
	 *            - the new parameter page to be used in this scope
	 * @throws PRException
	 */
	public PRStackFrameImpl(PRStackFrame aTopOfStack, String aLabel, ParameterPage aNewParam, boolean aSetPrimary, boolean aNewStatus) throws PRException
	{
	    initialize(aTopOfStack, aNewParam, aSetPrimary, aNewStatus, Type.DEFAULT, aLabel, null, null);
	}
	
	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.pub.context.PRStackFrame#setFlag(int, boolean)
	 */
	@Override
	public void setFlag(int aFlagIndex, boolean aValue)
	{
		mFlags[aFlagIndex] = aValue;
	}

	public boolean getFlag(int aFlagIndex)
	{
		return mFlags[aFlagIndex];
	}
	
	/**
	 * <p>
	 * This method sets all of the instance variables to null or false,
	 * as appropriate, so that this frame can be reused.
	 * </p>
	 */
	public void clearForReuse()
	{
		// A status equal to mPrev's status belongs to the parent frame and must not go back to the
		// pool here.
		if (mStatus != null && (mPrev == null || mPrev.mStatus != mStatus))
		{
		    //this StackFrame might be using parent frame's processingstatus; only release a status this frame owns.
			ProcessingStatusFactory.release(mStatus);
		}
		mPrev = mNext = null;
		mType = null;
		Arrays.fill(mLabelVars, null);
		mParam = null;
		mStatus = null;
		mStepPage = null;
		mPrimPage = null;
		mSamePrev = false;
		// Reset to true, not false; a frame reused without initialize then treats the step page as
		// primary.
		mSamePrim = true;
		mActive = false;
		if(mConclusionIndexCacheInfo != null)
		{
			mConclusionIndexCacheInfo.clear();
		}
		
		for (int i=0;i<mFlags.length;i++)
		{
			mFlags[i] = false;
		}
		
		// Locks taken on other threads and shared-page locks are counted only for multi-thread
		// requestors; this releases any a frame still holds if it was never popped.
		if ((mThread != null) && (mThread.getRequestor().isMultiThreadRequestor()))
		{
			if (MultiThreadHelper.mtLog.isDebugEnabled())
			{
				MultiThreadHelper.mtLog.debug("Releasing the locks in clearForReuse that were acquired but not released during stackframe pop"); //$NON-NLS-1$
			}
			releaseThreadsLockAcqWithinStackFrame();
			
			releaseReqSharedPagesLocks();
		}

		mThread = null;
	}
	
	/**
	 * <p>
	 * Initializes state for this stack frame, clearing any previous state first.
	 * </p>
	 * 
	 * @param aThread - the thread that owns this frame
	 * @param aStatus - processing status object that this frame should use
	 * @param aType - scope identifier for the new frame
	 * @param aSub0 - first of up to three substitution variables used to generate the label
	 * @param aSub1 - second of up to three substitution variables used to generate the label
	 * @param aSub2 - third of up to three substitution variables used to generate the label
	 */
	private void initialize(IPRThread aThread, ProcessingStatusImpl aStatus, Type aType, String aSub0, String aSub1, String aSub2)
	{
		// Clearing first releases any status this pooled frame still owned from its last use.
		clearForReuse();
		mThread = aThread;
		mStatus = aStatus;
		mActive = true;
		mType = aType;
		mLabelVars[0] = aSub0;
		mLabelVars[1] = aSub1;
		mLabelVars[2] = aSub2;
	}
	
	/**
	 * <p>
	 * Initializes state for a new attached stack frame.
	 * The resulting stack frame is attached to the top of the previous stack before this method returns.
	 * </p>
	 * 
	 * @param aTopOfStack - the current top of stack when this new subordinate frame is created
	 * @param aNewParam - the new parameter page specified for the new frame.
	 *                    Null argument results in inheriting the parameter page from the previous frame.
	 * @param aStepPage - the step page for the new frame.
	 * @param aPrimPage - the primary page for the new frame.
	 * @param aNewStatus - specifies whether the new frame should use a new processing status or continue using
	 *                     the same processing status as the previous frame.
	 * @param aType - scope identifier for the new frame
	 * @param aSub0 - first of up to three substitution variables used to generate the label
	 * @param aSub1 - second of up to three substitution variables used to generate the label
	 * @param aSub2 - third of up to three substitution variables used to generate the label
	 */
	private void initialize(PRStackFrameImpl aTopOfStack, ParameterPage aNewParam, ClipboardPage aStepPage, ClipboardPage aPrimPage, boolean aNewStatus, Type aType, String aSub0, String aSub1, String aSub2) throws PRException
	{
		// A new frame may only be pushed on the active top frame; otherwise the chain would
		// branch.
		if (!aTopOfStack.isTop())
			throw new PRException("PRStackFrameImpl-BadTopOfStack");
		// With aNewStatus false the frame reuses the parent's status, which clearForReuse and pop
		// check by identity.
		initialize(aTopOfStack.mThread, aNewStatus ? ProcessingStatusFactory.acquire(aTopOfStack.mThread) : aTopOfStack.mStatus, aType, aSub0, aSub1, aSub2);
		mPrev = aTopOfStack;
		mNext = null;
		// A null parameter page means the page is shared with the previous frame.
		mParam = aNewParam==null ? mPrev.mParam : aNewParam;
		mStepPage = aStepPage;
		mPrimPage = aPrimPage;
		// Linking the parent to this frame ends the parent's time as top, so the parent's isTop
		// becomes false.
		aTopOfStack.mNext = this;
	}
	
	/**
	 * A public initialization method.
	 * The new frame owns its own processing status object.
	 * The resulting stack frame is not automatically attached by this method.
	 * 
	 * @param aThread - the thread that owns this frame
	 * @param aType - scope identifier for the new frame
	 * @param aSub0 - first of up to three substitution variables used to generate the label
	 * @param aSub1 - second of up to three substitution variables used to generate the label
	 * @param aSub2 - third of up to three substitution variables used to generate the label
	 */
	public void initialize(IPRThread aThread, Type aType, String aSub0, String aSub1, String aSub2)
	{
		initialize(aThread, ProcessingStatusFactory.acquire(aThread), aType, aSub0, aSub1, aSub2);
	}

	/**
	 * A public initialization method.
	 * The resulting stack frame is automatically attached (assigned as the new top of the parent's stack) by this method.
	 * 
	 * @param aTopOfStack - the current top of stack when this new subordinate frame is created
	 * @param aNewParam - the new parameter page specified for the new frame.
	 *                    Null argument results in inheriting the parameter page from the previous frame.
	 * @param aStepPage - the step page for the new frame.
	 * @param aSetPrimary - specifies whether the step page should also be set as the primary page of the new frame;
	 * 						otherwise the primary page is inherited from the previous frame
	 * @param aNewStatus - specifies whether the new frame should use a new processing status or continue using
	 *                     the same processing status as the previous frame.
	 * @param aType - scope identifier for the new frame
	 * @param aSub0 - first of up to three substitution variables used to generate the label
	 * @param aSub1 - second of up to three substitution variables used to generate the label
	 * @param aSub2 - third of up to three substitution variables used to generate the label
	 */
	public void initialize(PRStackFrame aTopOfStack, ParameterPage aNewParam, ClipboardPage aStepPage, boolean aSetPrimary, boolean aNewStatus, Type aType, String aSub0, String aSub1, String aSub2) throws PRException
	{
		PRStackFrameImpl aTopImpl = (PRStackFrameImpl) aTopOfStack;
		initialize(aTopImpl, aNewParam, aStepPage, aSetPrimary ? aStepPage : aTopImpl.mPrimPage, aNewStatus, aType, aSub0, aSub1, aSub2);
		mSamePrim = aSetPrimary;
		mSamePrev = false;
	}
	
	/**
	 * A public initialization method.
	 * The step and primary pages are inherited from the previous frame.
	 * This method REQUIRES the passed stack frame to be an instance of PRStackFrameImpl.
	 * The resulting stack frame is automatically attached (assigned as the new top of the parent's stack) by this method.
	 * 
	 * @param aTopOfStack - the current top of stack when this new subordinate frame is created
	 * @param aNewParam - the new parameter page specified for the new frame.
	 *                    Null argument results in inheriting the parameter page from the previous frame.
	 * @param aSetPrimary - specifies whether the step page is treated as the primary page of this frame;
	 * 						also true if the previous frame does so
	 * @param aNewStatus - specifies whether the new frame should use a new processing status or continue using
	 *                     the same processing status as the previous frame.
	 * @param aType - scope identifier for the new frame
	 * @param aSub0 - first of up to three substitution variables used to generate the label
	 * @param aSub1 - second of up to three substitution variables used to generate the label
	 * @param aSub2 - third of up to three substitution variables used to generate the label
	 */
	public void initialize(PRStackFrame aTopOfStack, ParameterPage aNewParam, boolean aSetPrimary, boolean aNewStatus, Type aType, String aSub0, String aSub1, String aSub2) throws PRException
	{
		PRStackFrameImpl aTopImpl = (PRStackFrameImpl) aTopOfStack;
		initialize(aTopImpl, aNewParam, ((PRStackFrameImpl)aTopOfStack).mStepPage, ((PRStackFrameImpl)aTopOfStack).mPrimPage, aNewStatus, aType, aSub0, aSub1, aSub2);
		// Primary tracking is inherited, so a step-page change can still reach the primary page of
		// a lower frame.
		mSamePrim = aSetPrimary || mPrev.mSamePrim;
		mSamePrev = true;
	}
	
	/**
	 * <p>
	 * This is the implementation of {@link PRStackFrame#pop} and does most of
	 * the heavy lifting. The caller must be the top of the stack as determined
	 * by {@link #getTopOfStack()}.
	 * </p>
	 * 
	 * @return reference to the new top of stack after the pop is performed:
	 *         generally the previous stack frame.
	 */
	@Override
	public final PRStackFrame pop() throws PRException
	{
		if (!isTop())
		{
			throw new PRStackFrameNotTopException("This frame (" + this.getLabel() + ") is not the top of the stack (" + this.getTopOfStack().getLabel() + ")");
		}
		
		// The frame is marked inactive first, so lookups from it during unwinding are refused.
		mActive = false;

		if (mFlags[0])
		{
			((InfEngUtilsAPI)mThread.getPublicAPI().getInfEngUtils()).endUserDisabledAutoChaining(this);
		}
		if (mFlags[1])
		{
			PREngineProvider.getExec().getStaticContentUtils().endEnforceRelativePathInStaticTag(this);
		}

		if (mPrev != null)
		{
			try 
			{
				// A status the frame owns is merged into the parent's status before release;
				// TRANSITIONS frames are excluded from the merge.
				if ((mStatus != mPrev.mStatus) && (getType() != Type.TRANSITIONS))
				{
					mPrev.mStatus.add(mStatus);
				}
			}
			finally
			{
				// The parent is unlinked even if the merge throws, so it becomes top again.
				mPrev.mNext = null;
			}
		}
		
		if ((mThread != null) && (mThread.getRequestor().isMultiThreadRequestor()))
		{
			releaseThreadsLockAcqWithinStackFrame();
			releaseReqSharedPagesLocks();
			
		}
		
		PRStackFrame prev = mPrev;
		// The frame goes back to the pool; prev is saved first because release clears mPrev.
		StackFrameFactoryImpl.getInstance().release(this);
		return prev;
	}

	/**
	 * <p>
	 * Flush the current stack frame and pop off all intermediate stack frames atop this frame, leaving this as the new top of stack.
	 * </p>
	 */
	@Override
	public final int flush()
	{

		// Returns -1 for an inactive frame, 0 when already top, and otherwise the number of frames
		// removed.
		if (!mActive)
		{
			oLog.error("StackFrame.flush() called for inactive frame", new Throwable());	// Exception generated to include traceback for debugging.
			return -1;
		}
		
		if (mNext == null)
		{
			return 0;
		}
		
		int i = 0;
		PRStackFrameImpl top = (PRStackFrameImpl) getTopOfStack();
		// Frames are unwound from the top downward, each getting the same end-of-frame handling as
		// pop, except for lock release.
		while (top != this)
		{
			++i;
			top.mActive = false;

			if (top.mFlags[0])
			{
				((InfEngUtilsAPI)mThread.getPublicAPI().getInfEngUtils()).endUserDisabledAutoChaining(top);
			}
			if (top.mFlags[1])
			{
				PREngineProvider.getExec().getStaticContentUtils().endEnforceRelativePathInStaticTag(top);
			}
	
			try 
			{
				if (top.mStatus != top.mPrev.mStatus && top.getType() != Type.TRANSITIONS)
				{
					top.mPrev.mStatus.add(top.mStatus);
				}
			}
			finally
			{
				// Stepping down before release keeps a reference to the parent, since release
				// clears the child's links.
				top = top.mPrev;
				StackFrameFactoryImpl.getInstance().release(top.mNext);
				top.mNext = null;
			}
		}
		
		return i;
	}

	/**
	 * <p>
	 * This method iterates along the stack frames from the calling frame up to
	 * the first frame.
	 * </p>
	 * 
	 * @return the context of the first stack frame.
	 */
	@Override
	public final PRStackFrame getRootOfStack()
	{
		if (!mActive)
		{
			oLog.error("Attempt to traverse stack from non-active frame", new Throwable());	// Exception generated to include traceback for debugging.
			return null;
		}
		PRStackFrameImpl frame;
		if (mPrev == null)
		{
			return this;
		}
		else
		{
			// Walks down to the frame whose mPrev is null.
			for (frame = mPrev; frame.mPrev != null; frame = frame.mPrev)
				; // empty loop body!
			return frame;
		}
	}
	
	@Override
	public final PRStackFrame getTopOfStack()
	{
		if (isTop())
			return this;
		if (mActive)
		{
			PRStackFrameImpl frame;
			// Reached only when mNext is not null, so the walk starts from a real frame.
			for (frame = mNext; frame.mNext != null; frame = frame.mNext)
				; // empty loop body!
			return frame;
		}
		else
		{
			oLog.error("Attempt to traverse stack from non-active frame", new Throwable());	// Exception generated to include traceback for debugging.
			return null;
		}
	}
	
	@Override
	public final PRStackFrame getPrevious()
	{
		return mPrev;
	}
	
	@Override
	public final PRStackFrame getNext()
	{
		return mNext;
	}
	
	/**
	 * <p>
	 * Public access to the current scope type.
	 * </p>
	 * 
	 * @return the scope type of the current stack frame
	 */
	@Override
	public Type getType()
	{
		return mType;
	}
	
	@Override
	public final IPRThread getThread()
	{
		return mThread;
	}
	
	/**
	 * <p>
	 * Returns a String label identifier to be used to describe the nature of
	 * the processing context.
	 * </p>
	 * 
	 * @return the current stack frame's label
	 */
	@Override
	public final String getLabel()
	{
		return (mType == null) ? null : mType.toString(mLabelVars);
	}
	
	/**
	 * <p>
	 * Returns a reference to the current stack frame's parameter page for the
	 * current processing context.
	 * </p>
	 * 
	 * @return the current stack frame's parameter page
	 */
	@Override
	public final StringMap getParameterPage()
	{
		return mParam;
	}
	
	/**
	 * <p>
	 * Returns a reference to the processing status object being used in the
	 * current processing context.
	 * </p>
	 * 
	 * @return the processing status object associated with the current stack
	 *         frame
	 */
	@Override
	public final ProcessingStatus getStatus()
	{
		return mStatus;
	}
	
	/**
	 * <p>
	 * Returns a reference to the current stack frame's step page.
	 * </p>
	 * 
	 * @return the current stack frame's step page
	 */
	@Override
	public final ClipboardPage getStepPage()
	{
	    return mStepPage;
	}
	
	/**
	 * <p>
	 * Returns a reference to the current stack frame's primary page.
	 * </p>
	 * 
	 * @return the current stack frame's primary page
	 */
	@Override
	public final ClipboardPage getPrimaryPage()
	{
	    return mPrimPage;
	}
	
	@Override
	public final boolean isActive()
	{
		return mActive;
	}
	
	/**
	 * <p>
	 * Returns a logical indication of whether or not the current stack frame
	 * is the root of a particular stack.
	 * </p>
	 * 
	 * @return true iff this stack frame is active and is the root of its stack
	 */
	@Override
	public final boolean isRoot()
	{
		return mActive && mPrev==null;
	}
	
	/**
	 * <p>
	 * Returns a logical indication of whether or not the current stack frame
	 * is the top of a particular stack.
	 * </p>
	 * 
	 * @return true iff this stack frame is active and is the top of its stack
	 */
	@Override
	public final boolean isTop()
	{
		return mActive && mNext==null;
	}
	
	/**
	 * <p>
	 * Sets the current stack frame's step page to the specified value.
	 * </p>
	 * 
	 * @param aNewPage the replacement page for the current step page
	 */
	@Override
	public final void setStepPage(ClipboardPage aNewPage)
	{
		// An existing step page has its contents replaced in place, so all frames sharing that
		// page see the change.
		if (mStepPage != null)
		{
			mStepPage.replace(aNewPage);
		}
		else
		{
			// With no step page, the new page is assigned down the stack through frames that
			// inherited their pages, stopping at the first frame that set its own.
			for (PRStackFrameImpl frame = this; frame != null; frame = frame.mPrev)
			{
				frame.mStepPage = aNewPage;
				
				if (frame.mSamePrim)
				{
					frame.mPrimPage = aNewPage;
				}

				if (!frame.mSamePrev)
				{
					break;
				}
			}
		}
	}
	
	/**
	 * <p>
	 * Sets the current stack frame's parameter page to the specified value.
	 * </p>
	 * 
	 * @param aNewPage the replacement page for the current parameter page
	 */
	@Override
	public final void setParameterPage(StringMap aNewPage)
	{
		mParam = aNewPage;
	}
	
    @Override
    public void cacheMatch(Conclusion aConclusion, String aClassName, ClassResolvableDatum aMatch)
    {
    	// The cache is created on first use; clearConclusionIndexCache drops it entirely, while
    	// clearForReuse only empties it.
    	if(mConclusionIndexCacheInfo == null)
    	{
    		mConclusionIndexCacheInfo = new HashMap<Conclusion,HashMap<String,ClassResolvableDatum>>();
    	}
    	
    	HashMap<String,ClassResolvableDatum> hmResultsForConclusion = mConclusionIndexCacheInfo.get(aConclusion);
    	
    	if(hmResultsForConclusion == null)
    	{
    		hmResultsForConclusion = new HashMap<String,ClassResolvableDatum>();
    		mConclusionIndexCacheInfo.put(aConclusion, hmResultsForConclusion);
    	}
    	
    	hmResultsForConclusion.put(aClassName, aMatch);
    }
    
    @Override
    public ClassResolvableDatum getCachedMatch(Conclusion aConclusion, String aClassName)
    {
    	if(mConclusionIndexCacheInfo == null)
    	{
    		return null;
    	}
    	
    	HashMap<String,ClassResolvableDatum> hmResults = mConclusionIndexCacheInfo.get(aConclusion);
    	
    	if (hmResults == null)
    	{
    		return null;
    	}
    	
    	return hmResults.get(aClassName);
    }
    
	public void clearConclusionIndexCache()
	{
		mConclusionIndexCacheInfo = null;
	}
	
	public void holdLockOfOtherThread(IPRThread prThread)
	{
		if (mThreadslockHeld == null)
		{
			mThreadslockHeld = new ArrayList<IPRThread>(3);
		}
		
		mThreadslockHeld.add(prThread);
	}
	
	public void incrReqSharedPagesLockHeld()
	{
		mReqSharedPagesLocksHeld++;
		if (MultiThreadHelper.mtLog.isWarnEnabled())
		{
			MultiThreadHelper.mtLog.warn("A shared page lock has been incremented to the PRStackFrame");
		}
	}
	
	public void decrReqSharedPagesLockHeld()
	{
		mReqSharedPagesLocksHeld--;
		if (MultiThreadHelper.mtLog.isWarnEnabled())
		{
			MultiThreadHelper.mtLog.warn("A shared page lock has been decremented to the PRStackFrame");
		}
	}

	public void releaseReqSharedPagesLocks()
	{
		// The count is copied at loop start; the counter is reset once the locks are released.
		for (int i = 0, reqSharedPagesLocksHeld = mReqSharedPagesLocksHeld; i < reqSharedPagesLocksHeld; i++)
		{	
			mThread.getRequestor().releaseReqSharedPagesLock();
			if (MultiThreadHelper.mtLog.isWarnEnabled())
			{
				MultiThreadHelper.mtLog.warn("Released a Requestor Shared Page's Lock");
			}
		}
		mReqSharedPagesLocksHeld = 0;
	}

	@Override
	public void releaseThreadsLockAcqWithinStackFrame()
	{
		if (mThreadslockHeld != null && mThreadslockHeld.size() > 0)
		{
			IPRThread prThread = null;
			Iterator<IPRThread> iterator = mThreadslockHeld.iterator();
			
			while (iterator.hasNext())
			{
				prThread = iterator.next();
				prThread.lockRelease();
				// Each entry is removed after release so a second call, from pop and then
				// clearForReuse, does not release it twice.
				iterator.remove();
				
				if (MultiThreadHelper.mtLog.isInfoEnabled())
				{
					MultiThreadHelper.mtLog.info("Released lock on PRThread during stack frame pop, and removed from list "+ prThread.getName()); //$NON-NLS-1$
				}
			}
		}
	}
	
	@Override
	public List<IPRThread> getThreadslockHeld()
	{
		return mThreadslockHeld;
	}
	
	@Override
	public String getLabelVariable(int aIndex) {
		return mLabelVars[aIndex];
	}

}
