/*
 * Builds a row-level security filter page for a class by loading the access-policy conditions that
 * apply to an action and merging them into one report-content page.
 * getRowLevelSecurityFiltersForClass checks that ABAC applies, may load Discover conditions, then
 * loads Read or the requested action's conditions and combines the two.
 * populatePolicyConditionsInClipboardPage turns each policy into a page and folds it into an
 * accumulator through addPolicyConditionsToContent. That method joins filter logic with AND, OR or
 * NOT…AND depending on the action, then copies filters, pages-and-classes and parameters across.
 */
package com.lanritec.belvarex.session.internal.authorization.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.security.ABACUtils;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.session.external.authorization.SecurityAccessPolicyBaseInfo;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.internal.authorization.SecurityPolicyEngineUtils;
import com.lanritec.belvarex.session.internal.mgmt.Executable;

import java.util.Iterator;
import java.util.List;

public class ABACPolicyContentGenerator
{
	private static ABACPolicyContentGenerator mABACPolicyContentGenerator = new ABACPolicyContentGenerator();
	
	public static ABACPolicyContentGenerator getInstance()
	{
		return mABACPolicyContentGenerator;
	}
	
	private String strEmpty = "";
    public ClipboardPage getRowLevelSecurityFiltersForClass(Executable tools, String aClassName, String aAction, boolean discoveryPoliciesApplied, boolean aggregateAction)
	{
		// Returns null at once when ABAC is off overall or for this class, so no filter page is
		// built.
		if(!tools.getAuthorizationHandle().getABACSecurityPolicyEngine().isABACEnabled() || 
				!tools.getAuthorizationHandle().getABACSecurityPolicyEngine().isABACEnabledForClass(tools, aClassName))
			return null;
		
		ClipboardPage contentPage = null;
		ClipboardPage contentDiscoverPage = null;
		String pyDiscoveryPoliciesNotApplied = null;
		
		// Discover conditions are loaded only when the caller says discovery policies apply. For
		// NotReadAndDiscover the flag becomes "false" when a Discover page exists with non-blank
		// filter logic, and "true" otherwise, including when no Discover policy applies.
		if(discoveryPoliciesApplied)
		{
		    contentDiscoverPage = getPolicyConditions(tools, aClassName, "Discover");    
			
			/* if we have discovery policy apply and action is not read and discovery
		     * then apply both filter and discovery thing
		     */
			if(aAction.equals("NotReadAndDiscover"))
			{
				/* if discovery filter logic is present then user cant see record */
				pyDiscoveryPoliciesNotApplied = contentDiscoverPage != null && 
												contentDiscoverPage.getProperty(".pyFilters").getProperty(".pyFilterLogic").toString().trim().length() != 0
												? "false" : "true";
			}
		}
		
		/*  if aggregateAction is true, combine the Read policy
		 *  conditions with the discovery conditions
		 */
		if(aggregateAction)
		{
			// In the aggregate case Read is the main page and Discover is merged into it. With
			// Read logic R and Discover logic D, NotReadAndDiscover gives " NOT ( R ) AND ( D ) "
			// and DiscoverOrRead gives " ( R ) OR ( D ) ".
			contentPage = getPolicyConditions(tools, aClassName, "Read");  
			// If Read found nothing but Discover did, the null main page makes the merge return a
			// fresh copy of the Discover page. Without a Discover page, the Read page is copied
			// into a fresh page, or the result is null if Read also found nothing.
			if(contentDiscoverPage != null)
				contentPage = addPolicyConditionsToContent(tools, contentPage , contentDiscoverPage, aAction);
			else
				contentPage = addPolicyConditionsToContent(tools, contentDiscoverPage, contentPage, aAction);
		}
		else
			contentPage = getPolicyConditions(tools, aClassName, aAction);
		
		// The flag is set only on the NotReadAndDiscover path with discovery applied. When no
		// conditions page exists, an empty Embed-ReportContent page is created just to carry it,
		// so the result is then not null.
		if(pyDiscoveryPoliciesNotApplied != null)
		{
			if(contentPage != null)
				contentPage.getProperty(".pyDiscoveryPoliciesNotApplied").setValue(pyDiscoveryPoliciesNotApplied.equals("true") ? true : false);
			else
			{
				contentPage = tools.createPage( "Embed-ReportContent", strEmpty );
				contentPage.getProperty(".pyDiscoveryPoliciesNotApplied").setValue(pyDiscoveryPoliciesNotApplied.equals("true") ? true : false);
			}
		}
			
		return contentPage;
	}
	
	private ClipboardPage getPolicyConditions(Executable tools, String aClassName, String action) 
	{
		List<? extends SecurityAccessPolicyBaseInfo> policies = SecurityPolicyEngineUtils.getApplicablePolicies(tools, aClassName, action);
		
		return populatePolicyConditionsInClipboardPage(policies, tools, aClassName, action);
	}
	
	private ClipboardPage populatePolicyConditionsInClipboardPage(List<? extends SecurityAccessPolicyBaseInfo> policies, Executable tools, String aClassName, String action) 
	{
		String policyCondition = null;
        HashStringMap policyConditionRule = new HashStringMap();
		ClipboardPage pyContents  = null;
		ClipboardPage tempContents  = null;
		if (policies != null && !policies.isEmpty()) 
        {
        	for(SecurityAccessPolicyBaseInfo aPolicyInfo: policies)
        	{
        		 policyCondition = aPolicyInfo.getPolicyConditionName();
                 String className = aPolicyInfo.getClassName();
                 
                 policyConditionRule.put( "pxObjClass", "Rule-Access-PolicyCondition");
                 policyConditionRule.put( "pyClassName", className); 
                 policyConditionRule.put( "pyPurpose", policyCondition); 
                 
                 // Each policy gets a fresh page, which tools.doAction receives together with the
                 // key map naming the Rule-Access-PolicyCondition rule for this class and purpose
                 // and the current parameter page.
                 tempContents = tools.createPage( "Embed-ReportContent", strEmpty );
                 tools.doAction(policyConditionRule, tempContents, tools.getParameterPage());  
                 // The nearest ancestor with a policy is looked up for the requested class and
                 // action, not for the policy's own class, so every policy page gets the same
                 // value.
                 tempContents.putString(".pyNearestAncestorWithPolicy", 
                		 PREngineProvider.getExec().getSecurityCacheProvider().getRowLevelSecurityCache().getNearestAncestorClassWithPolicy(aClassName, action, tools));

                 if(SecurityPolicyEngineUtils.isLogicAlwaysFalse(policyCondition, tempContents))
              		  tempContents.putString(".pyFiltersAreAlwaysFalse", "true");
                 
                 // The first pass starts the accumulator, because a null main page makes the merge
                 // return a fresh copy. Later policies are folded in with the same action, so for
                 // an ordinary action two logics X and Y give " ( X ) AND ( Y ) ".
                 pyContents = addPolicyConditionsToContent(tools, pyContents , tempContents, action);
        	}
        	
        	// The result is null only when the policy list is null or empty, since every pass
        	// leaves pyContents set.
        	if(pyContents != null)
          	  pyContents.putString("pyClassName", aClassName);
          	  
        }
		return pyContents;
	}
	
	
	/**
	 * 
	 * @param tools
	 * @param mainContentsPage represents the content object of main aggregates/class page
	 * @param currentContent represents the content object of ancestor's aggregates/classes
	 * @param actionName 
	 */
	@SuppressWarnings("unchecked")
	private ClipboardPage addPolicyConditionsToContent(IExecutable tools, ClipboardPage mainContentsPage, ClipboardPage currentContent, String actionName)
	{
		
		// With no main page, a fresh page is the result: null if currentContent is null, an empty
		// page if its logic is exactly the empty string, otherwise a copy of all of
		// currentContent. This empty check does not trim, so logic made only of spaces is copied.
		if(mainContentsPage == null)
		{
			mainContentsPage = tools.createPage( "Embed-ReportContent", strEmpty );
			if(currentContent == null)
	    		return null;
	    	
			
	    	else if(currentContent.getProperty(".pyFilters").getProperty(".pyFilterLogic").toString().equals(strEmpty)){
				return mainContentsPage;
			}
	    	
	    	mainContentsPage.putAll(currentContent);
	    	
            return mainContentsPage;
		}
		else 
		{
			/* Take the nearest ancestor with a policy from the current content */
			mainContentsPage.putString(".pyNearestAncestorWithPolicy", currentContent.getString(".pyNearestAncestorWithPolicy"));
			
			String filterLogic = mainContentsPage.getProperty(".pyFilters").getProperty(".pyFilterLogic").toString();
			String currrentfilterLogic = currentContent.getProperty(".pyFilters").getProperty(".pyFilterLogic").toString();
			
			// For NotReadAndDiscover, a blank current logic returns the main page with nothing
			// merged. A blank main logic takes " ( C ) ", and two non-blank logics M and C give "
			// NOT ( M ) AND ( C ) ".
			if("NotReadAndDiscover".equals(actionName))
			{
				if(currrentfilterLogic.trim().length() == 0)
					return mainContentsPage;
				if(filterLogic.trim().length()==0 && currrentfilterLogic.trim().length()!=0)	
					mainContentsPage.getProperty(".pyFilters").getProperty(".pyFilterLogic").setValue(" ( "+currrentfilterLogic+" ) ");
				if(filterLogic.trim().length()!=0 && currrentfilterLogic.trim().length()!=0)	
					mainContentsPage.getProperty(".pyFilters").getProperty(".pyFilterLogic").setValue(" NOT ( "+filterLogic+" ) AND ( "+currrentfilterLogic+" ) ");
			}
			else if("DiscoverOrRead".equals(actionName))
			{
				// For DiscoverOrRead, a blank main logic takes "( C ) " and a blank current logic
				// returns the main page unmerged. Two non-blank logics give " ( M ) OR ( C ) ".
				// When both are blank the logic stays as it is, but filters, pages and parameters
				// are still merged.
				if(filterLogic.trim().length()==0 && currrentfilterLogic.trim().length()!=0)	
					mainContentsPage.getProperty(".pyFilters").getProperty(".pyFilterLogic").setValue("( "+currrentfilterLogic+" ) ");
				if(filterLogic.trim().length()!=0 && currrentfilterLogic.trim().length()==0)	
					return mainContentsPage;
				if(filterLogic.trim().length()!=0 && currrentfilterLogic.trim().length()!=0)	
					mainContentsPage.getProperty(".pyFilters").getProperty(".pyFilterLogic").setValue(" ( "+filterLogic+" ) OR ( "+currrentfilterLogic+" ) ");
			}
			else
			{
				// For any other action, a blank current logic returns the main page unmerged.
				// Otherwise a non-blank main logic gives " ( M ) AND ( C ) ", and a blank one is
				// replaced by C without parentheses.
				if((currrentfilterLogic == null) || (currrentfilterLogic.trim().length() == 0))
					return mainContentsPage;
				else
				{
					if(mainContentsPage.getProperty(".pyFilters").getProperty(".pyFilterLogic").toString().trim().length()!=0)
						mainContentsPage.getProperty(".pyFilters").getProperty(".pyFilterLogic").setValue(" ( "+filterLogic+" ) AND ( "+currrentfilterLogic+" ) ");
					else
					{
						mainContentsPage.getProperty(".pyFilters").getProperty(".pyFilterLogic").setValue(currrentfilterLogic);
					}
				}	
			}
				
			//process multiple filters for Base Aggregate/Class
			Iterator<ClipboardProperty> filters = currentContent.getProperty(".pyFilters").getProperty(".pyFilter").iterator();
			// Filters are appended with no duplicate check, so merging the same filter twice lists
			// it twice.
			while(filters.hasNext())
			{
				ClipboardProperty pyFilter =  filters.next();					
				mainContentsPage.getProperty(".pyFilters").getProperty(".pyFilter").add(pyFilter);
			}
			
			 //process pagesAndClass
            Iterator<ClipboardProperty> pagesAndClasses = currentContent.getProperty(".pyPagesAndClasses").iterator();
            // A pages-and-classes entry is added only when its page name is non-blank and
            // ABACUtils.findInPageList finds no entry of that name on the main page, so an entry
            // the main page already holds is kept.
            while (pagesAndClasses.hasNext()) 
            {
                ClipboardProperty aPage = pagesAndClasses.next();
                if(aPage.getProperty(".pyPagesAndClassesPage") != null && aPage.getProperty(".pyPagesAndClassesPage").toString().trim().length()>0 && ABACUtils.findInPageList(aPage.getProperty(".pyPagesAndClassesPage").toString(),".pyPagesAndClassesPage", mainContentsPage.getProperty(".pyPagesAndClasses")).isEmpty())
                    mainContentsPage.getProperty(".pyPagesAndClasses").add(aPage);
            }

            //process parameters
            Iterator<ClipboardProperty> params = currentContent.getProperty(".pyParameters").iterator();
            // Parameters follow the same rule, keyed on .pyParametersParamName.
            while (params.hasNext())
            {
            	ClipboardProperty aParamPage = params.next();
                if(aParamPage.getProperty(".pyParametersParamName") != null && aParamPage.getProperty(".pyParametersParamName").toString().trim().length()>0 && ABACUtils.findInPageList(aParamPage.getProperty(".pyParametersParamName").toString(),".pyParametersParamName", mainContentsPage.getProperty(".pyParameters")).isEmpty())
                    mainContentsPage.getProperty(".pyParameters").add(aParamPage);
            }

		}
        return mainContentsPage;
	}
}
