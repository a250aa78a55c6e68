/*
 * Collects the names of Rule-File-Binary conclusions and hands them to
 * batchLoadConclusionsWithNameList under RuleFileBinaryConclusion's type ID. The names come from
 * one query on Index-Reference for Rule-File-Binary family names referenced from Rule-File-Text in
 * rulesets starting with 'Pega-'. Each family name is rewritten into a fileName.fileType form, and
 * duplicates are dropped.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.clipboard.factory.LegacyPageAdapterFactory;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * {@link ConclusionsLoader} implementation for Rule-File-Binary conclusions
 * 
 *
 */
public class RuleFileBinaryConclusionLoader extends AbstractConclusionsLoader {

	/**
	 * "Subversion" version control string
	 */
	private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$
	static final LogHelper oLog = new LogHelper(PropertyInfoConclusionsLoader.class);

	

	public RuleFileBinaryConclusionLoader(Supplier<EngineDatabase> databaseSupplier) {
		super(databaseSupplier, oLog);
	}

	@Override
	public List<Conclusion> loadConclusions(@Nullable IPRThread aThread) {
		// After a database failure this list holds only the names gathered before it, possibly
		// none, so the batch load covers only those.
		List<String> distinctRuleFileBinaryConclusionNames = getDistinctRuleFileBinaryConclusionNames(aThread);
		return batchLoadConclusionsWithNameList(aThread, getTypeID(), distinctRuleFileBinaryConclusionNames);
	}

	@Override
	public int getTypeID() {
		return RuleFileBinaryConclusion.sTypeID;
	}

	private List<String> getDistinctRuleFileBinaryConclusionNames(@Nullable IPRThread aThread) {

	    // A set is used because different family names can rewrite to the same conclusion name. As
	    // a result, the order of the returned list is not fixed.
	    Set<String> distinctRuleFileBinaryConclusionNames = new HashSet<>();
		try {
			LegacyPageAdapterFactory legacyPageAdapterFactory = PRModulesProvider.get().getClipboard()
					.getLegacyPageAdapterFactory();
			ClipboardPage lp = legacyPageAdapterFactory.createPage(new Feature[] { Feature.ANCESTORLINK, Feature.MESSAGES, Feature.LAZY_DICTIONARY});
			lp.putString("pxObjClass", "Code-Pega-List");
			lp.putString("pyMaxRecords", "0");
			lp.putString("pyObjClass", "Index-Reference");
			

			// Only binary files referenced from Rule-File-Text in Pega-* rulesets are loaded.
			String sql = "select distinct pxRuleFamilyName as \"pxRuleFamilyName\" from {Class:Index-Reference} where pxInsIndexedClass = 'Rule-File-Text' and pxRuleObjClass = 'Rule-File-Binary' and pxReferencingRulesetName like 'Pega-%'";
			// The database comes from the requestor thread when one is given, otherwise from the
			// supplier.
			EngineDatabase db = aThread != null ? (EngineDatabase) aThread.getDatabase() : getDatabaseFromSupplier();
			db.executeRDB(sql, lp);
			ClipboardProperty results = lp.getProperty("pxResults");
			int count = results.size();
			for (int i = 0; i < count; i++) {
				// Result pages are indexed from 1, hence i + 1.
				String rfbFamilyName = results.getPageValue(i + 1).getString("pxRuleFamilyName");
				String conclusionName;
				// the last '!' separates the file type; a leading '!'-terminated prefix is dropped
				int extensionStart = rfbFamilyName.lastIndexOf('!');
				// Example: "app!file!css" has its last '!' at 8, which gives "app!file.css". The
				// first '!' at 3 then drops the prefix, leaving "file.css". For "!css", the first
				// step is skipped, but the second step still yields "css". A name ending in '!'
				// passes through both steps unchanged.
				if (extensionStart > 0 && extensionStart < rfbFamilyName.length() - 1) {
					conclusionName = rfbFamilyName.substring(0, extensionStart) + '.'
							+ rfbFamilyName.substring(extensionStart + 1);
				} else {
					conclusionName = rfbFamilyName;
				}
				int appEnd = conclusionName.indexOf('!');
				if (appEnd >= 0 && appEnd < conclusionName.length() - 1) {
					conclusionName = conclusionName.substring(appEnd + 1);
				}
				distinctRuleFileBinaryConclusionNames.add(conclusionName);
			}

		} catch (DatabaseException dbEx) {
			oLog.error("Unable to load Conclusions for RulefileBinary", dbEx);
			// The failure is logged, and with a thread backoutWorst is called on its step status.
			// No exception reaches the caller.
			if (aThread != null) {
				aThread.getStepStatus().backoutWorst();
			}
		}
		return new ArrayList<>(distinctRuleFileBinaryConclusionNames);
	}
}
