/*
 * Declares queries about offline processing of case types, many of them taking a case type name.
 * It also declares maps of clipboard pages keyed by String for assignments, work items,
 * signatures, case types and flows. Flag setters are paired with getters, such as
 * setHasAjaxContainer with hasAjaxContainer. An add method for IOfflineCase entries sits beside a
 * getter that returns a list of them.
 */
package com.lanritec.belvarex.priv.runtime.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.List;
import java.util.Map;

public interface IOfflineUtils {

	public static final String VERSION = ModuleVersion.register("$Id: IOfflineUtils.java  Robin Hale $");
	
	public boolean canPackageSignatures() ;
	
	public void populateClientStoreSIIPs() ;
	
	public String getWorkListPageName();
	
	public Map<String,ClipboardPage> getAssignmentSIIPs();
	
	public Map<String,ClipboardPage> getWorkItemSIIPs();
	
	public Map<String, ClipboardPage> getSignatureSIIPs();
	
	public Map<String,ClipboardPage> getCaseTypeSIIPs();
    
	public Map<String,ClipboardPage> getFlowSIIPs();
    
	public ClipboardProperty getOfflineCasesPageGroup();
	
	public boolean hasProcessAttachmentsOfflineCases();
    
	public boolean hasOfflineEnabledCases();
	
	public boolean hasOptimisticOfflineEnabledCases(); 
	
	public boolean hasOfflineAttachmentCases();
	
	public boolean canProcessAttachments(String caseTypeName);
	
	public boolean isOfflineEnabled(String caseTypeName);
	
	public boolean isOptimisticOfflineEnabled(String caseTypeName);
	
	public boolean createsTemporaryObject(String caseTypeName);
	
	/**
	 * Returns a boxed Boolean, as does isOnlyPostProcessOnClient, unlike the boolean results
	 * around it, so unboxing a null result throws NullPointerException.
	 */
	public Boolean isOfflineAttachmentEnabled(String caseTypeName);
	
	public Boolean isOnlyPostProcessOnClient(String caseTypeName) ;
	
	public String getSyncErrorWorkBasketName(String caseTypeType);

	public boolean isCaseTypeWithInitializationStage(String caseTypeName) ;

	/**
	 * Takes no argument, unlike setHasAjaxContainer and setHasDynamicContainer, which each take a
	 * boolean.
	 */
	public void setHasActions();

	public boolean hasActions();

	public boolean hasAjaxContainer();

	public boolean hasDynamicContainer();

	public void setHasAjaxContainer(boolean hasAjaxContainer);

	public void setHasDynamicContainer(boolean hasDynamicContainer);

	public List<String> getOfflineEnabledOptimizedCaseList();

	public List<String> getOfflineEnabledNonOptimizedCaseList();
	
	public List<IOfflineCase> getPackagableOptimsticCases();
	
	public void addPackagableOptimsticCases(IOfflineCase offlineCase);
	
	public String getAdditionalCasesDataPageForCase(String caseTypeName);

	/**
	 * Overloaded: this form takes a handle String, while the next one takes the assignment page
	 * itself.
	 */
	public boolean isAssignmentList(String handle);

	public boolean isAssignmentList(ClipboardPage assignmentSIIP);
}
