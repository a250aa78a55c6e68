/*
 * Applies logging-level changes for a logging category announced by a pulse message of type LOG.
 * preprocessMessage stores the key, operation, category name and source node in fields. execute
 * later reads that key back from the database and, for an update operation, applies the category's
 * logging levels. The fields hold one message at a time, so a later preprocessMessage call
 * replaces the values an earlier one stored.
 */
package com.lanritec.belvarex.cluster.internal.pulseprocessor;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

public class PRLoggingCategoryPulseProcessor implements IPulseProcessor {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	public static final LogHelper oSystemPulseLog = new LogHelper(PRLoggingCategoryPulseProcessor.class);

	public static final String UPDATEOP = "Update";
	private String mInskey;
	private String mOperation;
	private String mCategoryName;
	private String mSourceNode;

	PRLoggingCategoryPulseProcessor() {
		super();
	}

	@Override
	public void execute(IExecutable aContext) {
		ClipboardPage categoryInstance = getCategoryInstanceFromDB(aContext);
		// A null instance means the database open failed, so nothing is applied and nothing is
		// logged at debug level.
		if (categoryInstance != null) {
			if (UPDATEOP.equalsIgnoreCase(mOperation)) {
				aContext.getLoggingServiceManagerWithoutPrivilegeCheck().applyLoggingLevelForCategoryInstanceWithoutPrivilegeCheck(categoryInstance);
			}
			oSystemPulseLog.debug(String.format("The log category %s was created/updated from Node %s", mCategoryName, mSourceNode));
		}
	}

	/**
	 * Returns null instead of throwing when the database open raises DatabaseException, after
	 * logging a warning that names the key.
	 */
	private ClipboardPage getCategoryInstanceFromDB(IExecutable aContext) {
		ClipboardPage categoryInstance = null;
		try {
			categoryInstance = aContext.getDatabase().open(mInskey, false);
		} catch (DatabaseException e) {
			if (oSystemPulseLog.isWarnEnabled()) {
				oSystemPulseLog.warn("Unable to find an instance for the logging category with pzInsKey:" + mInskey);
			}
		}
		return categoryInstance;
	}

	@Override
	public String getPulseType() {
		return "LOG";
	}

	@Override
	public void preprocessMessage(PRPulseMessage aPulseMessage, IExecutable aContext) {
		mInskey = aPulseMessage.getPzInsKey();
		String params = aPulseMessage.getParameters();
		// Expects at least three '&'-separated pieces, in the order operation, category, node; for
		// example 'Update&MyCategory&node1' gives operation Update, category MyCategory and source
		// node node1.
		String[] paramsArray = params.split("&");
		mOperation = paramsArray[0];
		mCategoryName = paramsArray[1];
		mSourceNode = paramsArray[2];
	}

	/**
	 * @return the mInskey
	 */
	public String getInskey() {
		return mInskey;
	}

	/**
	 * @return the mOperation
	 */
	public String getOperation() {
		return mOperation;
	}

	/**
	 * @return the mCategoryName
	 */
	public String getCategoryName() {
		return mCategoryName;
	}

	/**
	 * @return the mSourceNode
	 */
	public String getNodeID() {
		return mSourceNode;
	}
}
