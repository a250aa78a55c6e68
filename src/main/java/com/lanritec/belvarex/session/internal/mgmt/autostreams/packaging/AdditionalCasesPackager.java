package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.collections.CollectionUtils;

/**
 * Packager to package Additional parent cases that are packaged as a part of
 * OFFLINE-ACTION
 * 
 */
public class AdditionalCasesPackager extends BaseComponentPackager {

	private static final String VERSION = ModuleVersion.register("$Id: AdditionalCasesPackager.java 186639 2016-04-11 09:17:55Z ChandraBaipalli $");

	public static final String CATEGORY = "ADDITIONALCASES";
	private String dataPageName = "";
	private Set<String> cases;

	public AdditionalCasesPackager(String dataPageName) {
		this.dataPageName = dataPageName;
		// Reads the data page at construction time, so the case set reflects the page as it stands
		// now; a missing page yields an empty set and canProcess returns false.
		this.cases = getCasesFromDataPage(dataPageName);
	}

	/**
	 * Leaves dataPageName empty, so getKey returns an empty string for packagers built from a
	 * ready set of keys.
	 */
	public AdditionalCasesPackager(Set<String> cases) {
		this.cases = cases;
	}

	@Override
	public void packageComponent() {
		// A failure on one case is logged and skipped, so the remaining cases are still packaged.
		cases.forEach((pzInsKey) -> {
			try {
				if (getPackageRuntime().isDeltaSync()) {
					ClipboardPage clientCaseSIIPPage = 
							getPackageRuntime().getDataSyncCache().getItem("WORKITEM", pzInsKey);
					// Only cases the client already holds take this path; anything else falls
					// through to a fresh package by key.
					if (clientCaseSIIPPage != null) {
						ClipboardPage casePage= getTools().getDatabase().open(pzInsKey, false);
						
						if(isUpdatedCase(casePage,clientCaseSIIPPage)) {
							// Replace the client's copy with the updated case
							packageRemoveWorkItem(pzInsKey);
							getPackageRuntime().packageWorkItem(casePage);
						}
						// Returns from the lambda only, ending work on this case; an unchanged
						// case the client already has is not packaged again.
						return;
					}
				}
				// Case not known to the client: package it as new
				getPackageRuntime().packageWorkItem(pzInsKey);
			} catch (Exception ex) {
				oLog.error("Failed to package additional case with key : " + pzInsKey, ex);
			}

		});
	}

	/**
	 * Function returns a Set of PZINSKEYS from input data page.
	 * 
	 * @param dataPageName
	 * @return
	 */
	private Set<String> getCasesFromDataPage(String dataPageName) {
		ClipboardPage page = getTools().findPage(dataPageName);
		if (page == null)
			return Collections.emptySet();
		// Keys are collected into a set, so a case listed twice in pxResults is packaged once.
		return StreamSupport.stream(page.getProperty("pxResults").spliterator(), false)
				.map(result -> result.getPageValue().getString("pzInsKey")).collect(Collectors.toSet());
	}
	
	/**
	 * @param casePage
	 * @param clientCaseSIIPPage
	 * @return
	 */
	private static boolean isUpdatedCase(ClipboardPage casePage,ClipboardPage clientCaseSIIPPage){
		Date clientDateTime = clientCaseSIIPPage.getDate("pxUpdateDateTime");
		Date serverDateTime = casePage.getDate("pxCommitDateTime");
		// Compares the server commit time with the client's update time; an equal time counts as
		// not updated. Either date being null makes this call fail, which the caller logs.
		return serverDateTime.after(clientDateTime);
	} 
	
	
	/**Function adds a specific Embed-OfflinePackedItem page with Remove operation and key to OfflinePackage page 
	 * @param pzInsKey
	 */
	private void packageRemoveWorkItem(String pzInsKey) {
		ClipboardPage offlinePackagePage = getTools().findPage(ROOT_OFFLINEPACKAGE);
		ClipboardPage offlineItemPage = getTools().createPage(OFFLINEITEMS_CLASSNAME, "");
		
		offlineItemPage.putString(PY_CATEGORY, "WORKITEM");
		offlineItemPage.putString(PY_KEY, pzInsKey);
		offlineItemPage.putString(PY_OPERATION, "remove");
		// The remove item is appended before the caller packages the new copy, so the client drops
		// its copy before receiving the replacement.
		offlinePackagePage.putPage(PY_OFFLINEITEMS_APPEND, offlineItemPage);
	}

	@Override
	public String getKey() {
		return this.dataPageName;
	}

	@Override
	public String getKeyWithCategory() {
		// Prefixes the literal text "CATEGORY", not the CATEGORY constant, and adds no separator.
		return "CATEGORY" + getKey();
	}

	/**
	 * Will return true, if cases exists.
	 */
	@Override
	public boolean canProcess() {
		return !CollectionUtils.isEmpty(cases);
	}

}
