/*
 * Tracks usage metadata for one clipboard page: creation time and stack, use hits, passivation and
 * activation counts and timestamps, and on deletion totals merged in from another record. The
 * page-and-thread constructor records when and from where the page was made, and hit() updates
 * last use. recordPassivation and recordActivation each bump a counter and call
 * setPreviousOperation before overwriting their own timestamp, so the comparison sees the times
 * from before the current event. Class description and extra info are captured at passivation only
 * when the thread enables metadata collection, and activation clears them. StaticHelper exposes
 * the constructors and static extractors through PageMetaData.StaticI.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.PageMetaData;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * @see PageMetaData
 */
public class PageMetaDataImpl implements Serializable, PageMetaData.I
{
  private static final String VERSION = ModuleVersion.register("$Id: PageMetaDataImpl.java 134017 2015-04-27 05:30:32Z JanardhanProdduturi $");

  private long mLastUseTimestamp;
  private long mCreatedTimestamp;
  private long mUseCount;
  private String mPageName;
  private String mCreationStack;

  private long mLastActivationTimestamp = 0;
  private long mActivationCount;

  private long mLastPassivationTimestamp = 0;
  private long mPassivationCount;

  private long mDeletionCount;
  private String mDeletionStack;
  private long mEstimatedSize;

  private String mClassDescription;
  private String mAdditionalInfo;
  private long mDeletionTimestamp;

  /**
   * Which of passivation or activation came later before the latest event, as decided by
   * setPreviousOperation; NEVER_PASSIVATED stays until the two timestamps first differ.
   */
  private enum Operation
  {

    NEVER_PASSIVATED,

    PASSIVATED,

    ACTIVATED
  };

  private Operation mPreviousOperation = Operation.NEVER_PASSIVATED;

  private static final long serialVersionUID = 4208563459360846166L;
  /**
   * Most rule stack frames getStack writes; a deeper stack is marked with a trailing " ...".
   */
  private static final int DEPTH_OF_STACK_RECORDED = 6;

/**
 * Creates metadata for the given page, recording its creation time and stack
 */
public PageMetaDataImpl(ClipboardPage aPage, IPRThread aThread)
{
    this(aPage.getName());
    mCreatedTimestamp = System.currentTimeMillis();
    // Null when the thread has metadata collection off; getCreationStack reports that as "".
    mCreationStack = getStack(aThread);
}

/**
 * @param aPageName name of the page for this instance
 */
public PageMetaDataImpl(String aPageName)
{
    mPageName = aPageName;
}

/**
 * Handles regular, top level DataPages, as well as Global Code-Pega-List*
 * @param aPage the container page
 * @return human-readable title
 */
public static String extractClassDescription(ClipboardPage aPage)
{
    // For a "Code-Pega-List" page whose .pxResults first page has class Code-File, this yields
    // "Code-Pega-List(Code-File)"; any other class name, or an empty or missing result list, is
    // returned unchanged.
    String className = aPage.getClassName();
    // There are these cases:
    // "DirectoryByLastName"
    // "Code-Pega-List"
    // "Code-Pega-List(Code-File)"
    if (className.equals("Code-Pega-List"))
    {
        ClipboardPropertyAPI results = (ClipboardPropertyAPI) aPage.getIfPresent(".pxResults");
        if (results != null && results.size() > 0)
        {
            // Here use first element as a representative of the list
            String firstElementClass =  results.getPageValue(1).getClassName();
            className += '(' + firstElementClass + ')';
        }
    }
    return className;
}


/**
 * Extracts some useful metadata from a given page
 * @param aPage page
 * @return the additional info
 */
public static String extractAdditionalInfo(ClipboardPage aPage)
{
    // For a list page with .pxResultCount "25" and a virtual .pxResults this gives "25 rows,
    // lightweight"; a missing count is shown as "0", and a read-only page adds "read only", after
    // a comma when list info is present.
    String infoString = "";
    if (aPage.getClassName().equals("Code-Pega-List"))
    {
        ClipboardPropertyAPI results = (ClipboardPropertyAPI) aPage.getIfPresent(".pxResults");
        String readWriteAttr = "heavyweight";
        if (results != null && results.isVirtualProperty())
        {
            readWriteAttr = "lightweight";
        }
        String resultCount = aPage.getStringIfPresent(".pxResultCount");
        infoString = (resultCount == null ? "0": resultCount) + " rows, " + readWriteAttr;
    }

    if (aPage.isReadOnly())
    {
        if (infoString.length() > 0) { infoString += ", "; }
        infoString += "read only";
    }
    return infoString;
}

/**
 * Trace: on the first passivation both timestamps are 0, so the state stays NEVER_PASSIVATED; the
 * next activation sees passivation time greater than activation time and sets PASSIVATED, which is
 * what wasPreviouslyPassivated then reports.
 */
private void setPreviousOperation()
{
    // Equal timestamps leave the previous operation unchanged
    if (mLastPassivationTimestamp > mLastActivationTimestamp)
    {
        mPreviousOperation = Operation.PASSIVATED;
    }
    else if (mLastPassivationTimestamp < mLastActivationTimestamp)
    {
        mPreviousOperation = Operation.ACTIVATED;
    }
}

@Override
public void recordPassivation(IPRThread aThread, ClipboardPageAPI aPage)
{
    mPassivationCount ++;
    // Must run before the timestamp below is overwritten, or the comparison would always see this
    // passivation as the latest event.
    setPreviousOperation();
    mLastPassivationTimestamp = System.currentTimeMillis();
    if (aThread.pageMetaDataCollectionEnabled())
    {
        // Collect the descriptive info while the page is passivated
        mClassDescription = extractClassDescription(aPage);
        mAdditionalInfo = extractAdditionalInfo(aPage);
    }
}

@Override
public void recordActivation() {
    mActivationCount ++;
    setPreviousOperation();
    mLastActivationTimestamp = System.currentTimeMillis();
    // These strings are only kept while passivated, so the getters return "" until the next
    // passivation or deletion fills them.
    mClassDescription = null;
    mAdditionalInfo = null;
}

@Override
public void hit() {
    mLastUseTimestamp = System.currentTimeMillis();
    mUseCount++;
}

private String getStack(IPRThread aThread)
{
  if (!aThread.pageMetaDataCollectionEnabled()) {
    return null;
  }

  // The acquired builder is returned by exchangeForString at the end, which also produces the
  // result; a return added between the two would skip that exchange.
  StringBuilder sb = StringBuilderFactory.acquire();

    PublicAPI publicAPI = aThread.getPublicAPI();
    // Without a PublicAPI the Java stack is used: only the first frame whose text contains neither
    // ".clipboard." nor ".internal.mgmt." is recorded; if none qualifies, only the "from engine: "
    // prefix remains.
    if (publicAPI == null)
    {
        Throwable ex = new Throwable();

        StackTraceElement[] stackTrace = ex.getStackTrace();
        sb.append("from engine: ");
        for (StackTraceElement element : stackTrace)
        {
            String traceLine = element.toString();
            if (traceLine.indexOf(".clipboard.") < 0 && traceLine.indexOf(".internal.mgmt.") < 0)
            {
                sb.append(traceLine);
                break;
            }
        }
    }
    else
    {
        // Otherwise walks up to six rule frames from the current one, giving labels like "A, B,
        // C", or six labels followed by " ..." when a seventh frame exists.
        PRStackFrame thisFrame = aThread.getPublicAPI().getStackFrame();
        int framesTraversed = 0;
        while (thisFrame != null && framesTraversed < DEPTH_OF_STACK_RECORDED)
        {
            if (framesTraversed > 0) { sb.append(", "); }              // separate, but not on the ends
            sb.append(thisFrame.getLabel());
            thisFrame = thisFrame.getPrevious();

            ++framesTraversed;
        }
        // Provide indication that stack goes deeper
        if (!(thisFrame == null)) { sb.append(" ..."); }
    }
    return StringBuilderFactory.exchangeForString(sb);
}

@Override
public boolean wasPreviouslyPassivated()
{
    return mPreviousOperation == Operation.PASSIVATED;
}

@Override
public long getLastUseTimestamp()
{
    return mLastUseTimestamp;
}

@Override
public long getCreatedTimestamp()
{
    return mCreatedTimestamp;
}

@Override
public long getUseCount()
{
    return mUseCount;
}

@Override
public String getCreationStack()
{
    return mCreationStack == null ? "" : mCreationStack;
}

@Override
public void accumulateHistoricalMetaData(PageMetaData.I aNewData, ClipboardPageAPI aPage, IPRThread aThread)
{
    // Counts one deletion with its stack and time, then adds use, passivation and activation
    // counts from aNewData; a null aPage is treated as removed while passivated, so its size comes
    // from aNewData's estimate instead of measuring the page.
    mDeletionCount++;
    mDeletionStack = getStack(aThread);
    mDeletionTimestamp = System.currentTimeMillis();
    mClassDescription = (aPage == null ? "removed while passivated" : extractClassDescription(aPage));
    mAdditionalInfo = (aPage == null ? "" : extractAdditionalInfo(aPage));

    mUseCount += aNewData.getUseCount();
    if (aPage == null)
    {
        mEstimatedSize += aNewData.getEstimatedSize();
    }
    else
    {
        Map metaDataFromEstimateSize = new HashMap();
        mEstimatedSize += aPage.estimateDataSize(metaDataFromEstimateSize);
        // estimateDataSize fills the map as a side effect; a "TopLevelCacheType" key makes the
        // info end in "from cache", after a comma if other info is present.
        if (metaDataFromEstimateSize.containsKey("TopLevelCacheType"))
        {
            if (mAdditionalInfo.length() == 0)
            {
                mAdditionalInfo = "from cache";
            }
            else
            {
                mAdditionalInfo += ", from cache";
            }
        }
    }
    mPassivationCount += aNewData.getPassivationCount();
    mActivationCount += aNewData.getActivationCount();
}

@Override
public String getPageName()
{
  return this.mPageName;
}

@Override
public String getDeletionStack()
{
  return mDeletionStack == null ? "" : mDeletionStack;
}

@Override
public long getDeletionCount()
{
    return mDeletionCount;
}

@Override
public long getEstimatedSize()
{
    return mEstimatedSize;
}

@Override
public String getClassDescription()
{
    return mClassDescription == null ? "" : mClassDescription;
}

@Override
public String getAdditionalInfo()
{
    return mAdditionalInfo == null ? "" : mAdditionalInfo;
}


@Override
public long getDeletionTimestamp()
{
    return mDeletionTimestamp;
}

@Override
public long getLastPassivationTimestamp()
{
    return mLastPassivationTimestamp;
}

@Override
public long getPassivationCount()
{
    return mPassivationCount;
}

@Override
public void setEstimatedSize(long aEstimatedSize)
{
    mEstimatedSize = aEstimatedSize;
}

@Override
public long getLastActivationTimestamp()
{
    return this.mLastActivationTimestamp;
}

@Override
public long getActivationCount()
{
    return this.mActivationCount;
}

/**
 * Holds no state; each getNew call builds a fresh PageMetaDataImpl, and the extractors delegate to
 * the static methods above.
 */
public static class StaticHelper implements PageMetaData.StaticI
{
    @Override
    public PageMetaData.I getNew(ClipboardPage aPage, IPRThread aThread)
    {
        return new PageMetaDataImpl(aPage, aThread);
    }

    @Override
    public PageMetaData.I getNew(String aPageName)
    {
        return new PageMetaDataImpl(aPageName);
    }

    @Override
    public String extractClassDescription(ClipboardPage aPage)
    {
        return PageMetaDataImpl.extractClassDescription(aPage);
    }

    @Override
    public String extractAdditionalInfo(ClipboardPage aPage)
    {
        return PageMetaDataImpl.extractAdditionalInfo(aPage);
    }

}

}
