package com.lanritec.belvarex.engine.context.base;

import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.util.PRCryptoUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;

/**
 * The ThreadUITransaction class tracks the UI transaction ID and the last
 * saved HTML of each frame of the Thread.
 */
public abstract class ThreadUITransaction extends ThreadRunner
{
	public static final String COPYRIGHT 	= "Copyright (c) 2005  Example Corp.";
	public static final String VERSION 		= ModuleVersion.register("$Id: ThreadUITransaction.java,v 1.4 2007/01/23 22:32:17 devuser2 Exp $");
	private final static LogHelper oLog    	= new LogHelper(ThreadUITransaction.class);
	/**
	 * One shared generator supplies the random part of every transaction ID.
	 */
	private final static SecureRandom oRandom = new SecureRandom();

	public final Map getFrameTransactionMap()
	{
		return mFrameTransactionMap;
	}

	/** Save frame data for this thread. */
	public final void saveFrameData(String aFrameName, String aFrameData)
	{
		String transId = mRequestorPage.getString("pxClientExchange");
		// An empty pxClientExchange means no transaction ID has been generated yet; nothing is
		// saved.
		if (transId.length() == 0)
		{
			if (oLog.isDebugEnabled())
			{
				oLog.debug("saveFrameData(): Transaction ID not set; skipping frame data save.");
			}
			return;
		}

		if (oLog.isDebugEnabled())
		{
			oLog.debug("saveFrameData(): " + transId);
		}

		FrameTransactionMapping ft = (FrameTransactionMapping) mFrameTransactionMap.get(aFrameName);

		// Data is saved only for frames already added by generateTransactionId; unknown frames are
		// ignored.
		if (ft == null) {
			if (oLog.isDebugEnabled())
			{
				oLog.debug("saveFrameData(): Ignoring mapping of frame name: " + aFrameName);
			}
			return;
		}

		if (aFrameData != null) {
			// Adjust map size accordingly (string length times two => 2 bytes per character)
			if (ft.mFrameData != null) {
				// Size is estimated at two bytes per character: 1,000 characters add 2,000. The
				// old data is subtracted first so replacing it does not double-count.
				mFrameTransactionMapSize -= ft.mFrameData.length() * 2;
			}
			
			ft.mFrameData = aFrameData;
			ft.mTransactionId = transId;
			ft.mLastUpdated = System.currentTimeMillis();
			
			mFrameTransactionMapSize += ft.mFrameData.length() * 2;

			if (oLog.isDebugEnabled())
			{
				oLog.debug("saveFrameData(): Saving data for HTML frame: " + aFrameName
						+ ", with transaction ID: " + ft.mTransactionId);
			}

			PALCount pcFTMSize = (PALCount)((PALImpl)mRequestor.getPAL()).getStatVal(PALStatistic.oFrameTransactionMapSize);
			// Clear then add sets the statistic to the current total instead of adding to it.
			pcFTMSize.clear();
			pcFTMSize.add(mFrameTransactionMapSize);
		}
		else if (oLog.isDebugEnabled())
		{
			oLog.debug("saveFrameData(): No data specified for frame: " + aFrameName + "; ignoring save.");
		}
	}
		
	/** Compare posted transaction ID with record and, if mismatched, restore last good HTML. */
	public final boolean checkTransactionId(String aFrameName, String aPostedId)
	{
		return checkTransactionId(aFrameName, aPostedId, true);
	}		

	/** Compare posted transaction ID with record but, if mismatched, don't restore last good HTML. */
	public final boolean validateTransactionId(String aFrameName, String aPostedId)
	{
		return checkTransactionId(aFrameName, aPostedId, false);
	}		

	/** Compare posted transaction ID with record - optional restoring of last good HTML. */
	public final boolean checkTransactionId(String aFrameName, String aPostedId,
																					boolean aRestoreFrame)
	{
		if (oLog.isDebugEnabled())
		{
			oLog.debug("checkTransactionId(): Checking data for HTML frame: "
					+ aFrameName + "; with posted transaction ID: " + aPostedId);
		}
		
		// A missing posted ID, or a frame with no mapping, counts as a match.
		if (aPostedId == null)
		{
			if (oLog.isDebugEnabled())
			{
				oLog.debug("checkTransactionId(): No incoming transaction ID found, exiting.");
			}
			return true;
		}

		FrameTransactionMapping ft = (FrameTransactionMapping) mFrameTransactionMap.get(aFrameName);
		if (ft == null) {
			if (oLog.isDebugEnabled())
			{
				oLog.debug("checkTransactionId(): No information available for frame '" + aFrameName + "'");
			}
			return true;
		}
		
		// The timestamp is refreshed on every check, whether the ID matches or not.
		ft.mLastUpdated = System.currentTimeMillis();

		if (ft.mTransactionId.equals(aPostedId)) {
			if (oLog.isDebugEnabled()) {
				oLog.debug("posted transaction id '" + aPostedId + "' for frame '" + aFrameName
						+ "' matches record.");
			}
			
			return true; // Normal return
		}

		// If mismatch, return the old frame
		if (aRestoreFrame) {
			if (oLog.isInfoEnabled()) {
				oLog.info("ERROR: posted transaction id '" + aPostedId
								+ "' for frame '" + aFrameName + "' DOES NOT match record '"
								+ ft.mTransactionId + "'");
			}
	
			// On mismatch the last saved HTML goes onto the thread page for redisplay; the method
			// still returns false.
			mThreadPage.putString("pyHTMLFrame", aFrameName);
			mThreadPage.putString("pxHTMLStream", ft.mFrameData);
			
			if (oLog.isInfoEnabled()) {
				String htmlStart = ft.mFrameData == null ? ""
						: ft.mFrameData.substring(0, Math.min(80, ft.mFrameData.length()));
				oLog.info("Start of HTML:\n" + htmlStart);
			}
		}
		
		return false; // Bad transactionId
	}

	/** Set the current frame to process for this thread. */
	public final void prepareTransactionProcessing(String aFrameName)
	{
		if (oLog.isDebugEnabled())
		{
			oLog.debug("prepareTransactionProcessing(): " + aFrameName);
		}
		mFrameName = aFrameName;
	}

	/**
	 * Generate a new transaction ID and record it for the given frame, the
	 * current frame (if null) or all frames ("*").
	 */
	public final void generateTransactionId(String aFrameName, boolean aGenerateIDOnly)
	{
		if (oLog.isDebugEnabled())
		{
			oLog.debug("generateTransactionId(): " + aFrameName);
		}

		// Digest the current time and random data to produce the pxClientExchange value.
		String ctString = Long.toString(System.currentTimeMillis())
				+ Long.toHexString(oRandom.nextLong())
				+ Long.toHexString(oRandom.nextLong());
		String clientExchange = PRCryptoUtils.digestString(ctString);
		// The new ID is always written to the requestor page, even when no frame mapping is
		// updated.
		mRequestorPage.putString("pxClientExchange", clientExchange);
		if (oLog.isDebugEnabled()) {
			oLog.debug("clientExchange = " + clientExchange);
		}

		// Leave early without updating the map if all we need is the transaction ID
		if (aGenerateIDOnly) {
			return;
		}

		// With no frame name and no current frame, only the ID is set.
		if (aFrameName == null) {
			if (mFrameName == null) {
				return;
			}
			
			aFrameName = mFrameName;
		} else if (aFrameName.equals("*")) {
			// "*" only updates existing mappings; it never creates new ones.
			for(Iterator i= mFrameTransactionMap.keySet().iterator();i.hasNext();)
			{
				String frameName = (String) i.next();
				if (frameName == null)
				{
					// Skip null keys
					continue;
				}
				FrameTransactionMapping ft = (FrameTransactionMapping) mFrameTransactionMap.get(frameName);
				if (ft != null) { // Make sure there is a mapping before adding an ID
					if (oLog.isDebugEnabled()) {
						oLog.debug("generateTransactionId(): frame name = " + frameName + "; xid = " + clientExchange);
					}
					
					ft.mTransactionId = clientExchange;
					ft.mLastUpdated = System.currentTimeMillis();
				}
			}
			// No need to continue with the single frame case below.
			return;
		}

		if (oLog.isDebugEnabled()) {
			oLog.debug("generateTransactionId(): frame name = " + aFrameName + "; xid = " + clientExchange);
		}

		// Otherwise fall through and handle transaction ID generation for single frame
		FrameTransactionMapping ft = (FrameTransactionMapping) mFrameTransactionMap.get(aFrameName);
	
		// The first ID for a frame creates its mapping and bumps the mapping-count statistic once.
		if (ft == null) {
			ft = new FrameTransactionMapping();
	
			// increment PAL statistic
			PALImpl p = (PALImpl)mRequestor.getPAL();
			PALCount ptmsize = (PALCount)p.getStatVal(PALStatistic.oFrameTransactionMapCount);
			ptmsize.increment();
	
			mFrameTransactionMap.put(aFrameName, ft);
		} 
		
		ft.mTransactionId = clientExchange;
		ft.mLastUpdated = System.currentTimeMillis();
	}

	// Maps an HTML frame to its transaction ID and last saved data
	public class FrameTransactionMapping implements Serializable {

		static final long serialVersionUID = 1605070119251920000L;
		
		public String mTransactionId;
		public String mFrameData;
		public long mLastUpdated;

		// For documentation of serialization mechanism see Serializable.java
		private void writeObject(ObjectOutputStream out)
		throws IOException {
			out.writeObject(mTransactionId);
			out.writeObject(mFrameData);
			out.writeObject(new Long(mLastUpdated));
		}

		private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException {
			mTransactionId = (String)in.readObject();
			mFrameData = (String)in.readObject();
			mLastUpdated = ((Long)in.readObject()).longValue();
		}

		// Time of the last update of this mapping
		public long getLastUpdate() {
		  return mLastUpdated;
		}
	}
}
