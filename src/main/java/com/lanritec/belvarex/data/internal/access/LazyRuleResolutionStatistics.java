package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Answers whether the rule candidates all came from one class, querying the database only on first
 * demand and caching the answer.
 */
public class LazyRuleResolutionStatistics extends RuleResolutionStatistics {
	private static final String VERSION = ModuleVersion.register("$Id: LazyRuleResolutionStatistics.java 28225 2012-05-25 14:06:53Z dev2 $");

	/**
	 * The query returns a row only when more than one distinct class defines an available instance
	 * with this id, so any row means "not single class".
	 */
	private static final String oSQL = "SELECT 0 FROM {CLASS:Data-Rule-Summary} WHERE pyClass = {STATSFINDER.pyClass} AND pxInsId = "
			+ "{STATSFINDER.pxInsId} AND pyRuleAvailable != 'No' HAVING COUNT(DISTINCT pyClassName) > 1";

	/**
	 * Null means not yet known. Once set to FALSE the value is not changed back by this class
	 * except by a later query, which only runs while the value is null.
	 */
	private final AtomicReference<Boolean> mWereCandidatesDefinedOnSingleClass = new AtomicReference<Boolean>(null);

	private static final LogHelper oLog = new LogHelper(LazyRuleResolutionStatistics.class);

	private final EngineClassDefinition.I mInstanceClass;
	private final String mInstanceId;

	LazyRuleResolutionStatistics(EngineClassDefinition.I aInstanceClass, String aInstanceId) {
		// The client wants us to get statistics. If the logic for lookup excludes inherited
		// instances we can't have different versions of rule so we don't bother collecting extra
		// data.
		if (!aInstanceClass.usesInheritance()) {
			mWereCandidatesDefinedOnSingleClass.set(Boolean.TRUE);
		}

		mInstanceClass = aInstanceClass;
		mInstanceId = aInstanceId;
	}

	@Override
	public void setMultipleDefinedOnClasses() {
		// There may be a race condition here but we don't care if it is overwritten
		// we just require that once client sets this notification the value must be equal fo false.
		mWereCandidatesDefinedOnSingleClass.set(Boolean.FALSE);
	}

	@Override
	public boolean wereCandidatesDefinedOnSingleClass() {
		Boolean wereCandidatesDefinedOnSingleClass = mWereCandidatesDefinedOnSingleClass.get();
		if (wereCandidatesDefinedOnSingleClass == null) {
			PRThread currentThread = ThreadContainer.get();

			if (currentThread != null) {
				ClipboardPage sqlFinder = currentThread.createPage("Data-Rule-Summary", "STATSFINDER");

				try {
					ClipboardPage clipboardPage = currentThread.createPage("Code-Pega-List", null);
					// A limit of zero rows is used because only the count returned by executeRDB
					// is read, not the rows.
					clipboardPage.getProperty("pyMaxRecords").setValue(0);

					sqlFinder.putString("pyClass", mInstanceClass.getName());
					sqlFinder.putString("pxInsId", mInstanceId);

					int cnt = currentThread.getDatabase().executeRDB(oSQL, clipboardPage);

					wereCandidatesDefinedOnSingleClass = (cnt > 0) ? Boolean.FALSE : Boolean.TRUE;
					mWereCandidatesDefinedOnSingleClass.set(wereCandidatesDefinedOnSingleClass);
					return wereCandidatesDefinedOnSingleClass;
				}
				catch (DatabaseException e) {
					if (oLog.isDebugEnabled()) {
						oLog.debug("Error executing SQL " + oSQL + " for instance class " + mInstanceClass
								+ " and instance id " + mInstanceId, e);
					}
				}
				finally {
					// The STATSFINDER page exists only to supply bind values, so it is removed
					// even when the query fails.
					sqlFinder.removeFromClipboard();
				}
			}
			// no thread or the query failed, percolate error to the caller
			return false;
		}

		return wereCandidatesDefinedOnSingleClass;
	}
}
