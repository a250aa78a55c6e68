package com.lanritec.belvarex.data.internal.reports;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.internal.reports.utility.RDDatabaseUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This resolves the Associations in a report or subreport. <br>
 * For every association found in pySource, the appropriate associations specification is 
 * retrieved from the rule. In the joinInfoPage obtained from it, every prefix
 * are appended with "ASJ[index]" where index is the association number. This is then put into the 
 * join information spec which is used by other resolvers.
 */
public class AssociationsResolver extends Resolver {
	private static final String VERSION = ModuleVersion.register("$Id: AssociationsResolver.java 163643 2015-11-17 08:20:01Z DevAuthor $");
	private static final LogHelper oLog = new LogHelper(AssociationsResolver.class);
	private ClipboardPage primaryPage;
	private PRThread thread;
	private Context context;

	/**
	 * Constructor
	 * @param context the Context instance
	 */
	private AssociationsResolver(Context context) {
		this.primaryPage = context.getPrimaryPage();
		this.thread = context.getThread();
		this.context = context;
	}

	/**
	 * returns an instance of AssociationsResolver
	 * @param context context of the current execution/query
	 */
	public static AssociationsResolver getInstance(Context context) {
		return new AssociationsResolver(context);
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.data.internal.reports.Resolver#isValidPreConditions(com.lanritec.belvarex.pub.clipboard.ClipboardPage, com.lanritec.belvarex.pub.runtime.ParameterPage)
	 */
	@Override
	protected boolean isValidPreConditions(ClipboardPage stepPage, ParameterPage paramPage) throws SkipProcessingException {
		return "true".equalsIgnoreCase(stepPage.getString(".pxHasAssociations"));
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.data.internal.reports.Resolver#isValidPostConditions(com.lanritec.belvarex.pub.clipboard.ClipboardPage, com.lanritec.belvarex.pub.runtime.ParameterPage)
	 */
	@Override
	protected boolean isValidPostConditions(ClipboardPage stepPage, ParameterPage paramPage) throws SkipProcessingException {
		if (stepPage.hasMessages()) {
			throw new SkipProcessingException("AssociationsResolver");
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.data.internal.reports.Resolver#resolveContent(com.lanritec.belvarex.pub.clipboard.ClipboardPage, com.lanritec.belvarex.pub.runtime.ParameterPage)
	 */
	@Override
	protected void resolveContent(ClipboardPage stepPage, ParameterPage paramPage) 
				throws SkipProcessingException{
		int index = 0;
		ClipboardProperty associationsInfo = stepPage.getProperty(".pySource.pyAssociations");
		// Associations are numbered from 1 in source order, and that number goes into every
		// rewritten prefix.
		for (Iterator it = associationsInfo.iterator(); it.hasNext();) {
			ClipboardPage associationPage = ((ClipboardProperty)it.next()).getPageValue();
			boolean bAlreadyResolved = false;

			if (isAssociationsResolved(associationPage)) {
				bAlreadyResolved = true;
			}
			// A resolved association still has its prefixes and filters rewritten; only adding its
			// joins again is skipped.
			resolveAssociation(associationPage, paramPage, bAlreadyResolved, ++index);
		}
	}

	/** Checks whether the association is already present in the join info of the primary page */
	private boolean isAssociationsResolved(ClipboardPage stepPage) {
		String purpose = stepPage.getString("pyPurpose").trim();
		boolean associationsResolved = false;
		for(Iterator iterJoinInfo = primaryPage.getProperty(".pySource.pyJoinInfo").iterator();iterJoinInfo.hasNext();) {
			ClipboardProperty joinInfo = (ClipboardProperty)iterJoinInfo.next();
			String joinPrefix = joinInfo.getProperty(".pyPrefix").getStringValue();
			// A join prefix counts as matching the purpose with or without surrounding double
			// quotes, ignoring case.
			if (joinPrefix.equalsIgnoreCase(purpose) || joinPrefix.equalsIgnoreCase("\""+purpose+"\"")) {
				associationsResolved = true;
				break;
			}
		}
		return associationsResolved;
	}
	
	
    /**
     * For a non-prefix column it appends the prefix to the column name, 
     * and does the required updates in prefix map
     */
	private void prependPrefix(String prefix, ClipboardPage joinInfoPage, int index, Map prefixMap, String purpose) {

		//Rewrite prefixed filter names and values to the association specific prefixes
        Iterator<ClipboardProperty> fltr = joinInfoPage.getProperty(".pyFilters").getProperty(".pyFilter").iterator();
        while(fltr.hasNext()) {
        	ClipboardPage fltrPage = fltr.next().getPageValue();
        	String fltrNme = fltrPage.getProperty(".pyFilterName").getStringValue();
        	// Only a name with a dot after its first character counts as prefixed; a leading dot
        	// or no dot leaves it unchanged.
        	if(fltrNme.indexOf('.')!=-1 && fltrNme.indexOf('.')!=0 )
        	{
        		String fltrNmePrefix = fltrNme.substring(0, fltrNme.indexOf('.'));
	        	if(prefixMap.containsKey(fltrNmePrefix)) {
	        		// A prefix already in the map keeps its earlier mapping, so filters on the
	        		// same page share one rewritten prefix.
	        		fltrNme = ( (String)prefixMap.get(fltrNmePrefix) )+"."+fltrNme.substring(fltrNme.indexOf('.') + 1);
	        	}else if(!fltrNmePrefix.equalsIgnoreCase(purpose)) {
		        	// Unknown prefixes get the current join's prefix, not their own. Example:
		        	// index 2, join prefix "W" and filter "X.pyID" give "ASJ2W.pyID", and "X" maps
		        	// to "ASJ2W".
		        	fltrNme = "ASJ" + index +prefix+"."+fltrNme.substring(fltrNme.indexOf('.') + 1);
		        	prefixMap.put(fltrNmePrefix, "ASJ" + index + prefix);
				}
	        	fltrPage.getProperty(".pyFilterName").setValue(fltrNme);
        	}

        	String fltrVle = fltrPage.getProperty(".pyFilterValue").getStringValue();
        	// Filter values that start like a name are rewritten by the same rules, so a value like
        	// "X.pyName" becomes a reference under its renamed prefix.
        	if(fltrVle.indexOf('.')!=-1 && fltrVle.indexOf('.')!=0 && Character.isJavaIdentifierStart(fltrVle.charAt(0)))
        	{
        		String fltrVlePrefix = fltrVle.substring(0, fltrVle.indexOf('.'));
	        	if(prefixMap.containsKey(fltrVlePrefix)) {
	        		fltrVle = ( (String)prefixMap.get(fltrVlePrefix) )+"."+fltrVle.substring(fltrVle.indexOf('.') + 1);
	        	}else if(!fltrVlePrefix.equalsIgnoreCase(purpose)) {
		        	fltrVle = "ASJ" + index +prefix+"."+fltrVle.substring(fltrVle.indexOf('.') + 1);
		        	prefixMap.put(fltrVlePrefix, "ASJ" + index + prefix);
				}
	        	fltrPage.getProperty(".pyFilterValue").setValue(fltrVle);
        	}

        }
	}
	
	/** Resolves the association rule and adds it to joinInfo */
	private void resolveAssociation(ClipboardPage stepPage, ParameterPage paramPage,	boolean bAlreadyResolved, int index) { 
		String className = stepPage.getString("pyClassName").trim();
		String purpose = stepPage.getString("pyPurpose").trim();
		String reptToClassName = stepPage.getString(".pyAssociatedClass").trim();
					
		StringMap keys = new HashStringMap();
		keys.putString("pxObjClass", "Rule-Obj-Association");
		keys.putString("pyClassName", className);
		keys.putString("pyPurpose", purpose);
		
		try {
			// The incoming parameter page is replaced by a fresh one, so the association action
			// never sees the caller's parameters.
			paramPage = PREngineProvider.getSession().ctorParameterPage();
			//Execute the Rule-Obj-Association action with these keys
			//The joins of the association are returned in the paramPage
			thread.getPublicAPI().doAction(keys, stepPage, paramPage);
			
			//Create the Association page
			ClipboardPage associationPage = thread.createPage("Rule-Obj-Association", "");
			
			//Get the Joins of the association
			String[] joinInfoArr = (String[])paramPage.get("A_"+purpose);
			
			//Add the Joins to the Association page
			ClipboardProperty joinInfoMultiStep = associationPage.getProperty(".pyJoinInfoMultiStep");
			// getPageValue(-1) appends a new page each time, so one join page is created per
			// returned JSON entry.
			for (int i=0; i < joinInfoArr.length ; i++) {
				ClipboardPage currentPage = joinInfoMultiStep.getPageValue(-1);
				currentPage.adoptJSONObject(joinInfoArr[i]);
			}
			
			int count=1;
			boolean foundPrimaryJoin = false;
					
			Map<String, String> prefixMap = new HashMap<String, String>();
                for(Iterator it = joinInfoMultiStep.iterator(); it.hasNext();) { 
					ClipboardPage joinInfoPage = ((ClipboardProperty)it.next()).getPageValue();
					String assocToClassName = joinInfoPage.getString(".pyJoinClassName");					
					// Checked once per join although it does not depend on the join; each pass can
					// add the same message again.
					if( !RDDatabaseUtils.getClassDefinition(reptToClassName, context).isConcrete() ) {
						primaryPage.addMessage("For association " + purpose + ": " + reptToClassName + " is not concrete");
					}

					/* Get the join prefix from the current join info spec page. If it does not equals the
					 * purpose of the association, make any appropriate updates to prefix, add it to the
					 * prefix map and prepend the prefix/filters 
					 */
					String prefix = joinInfoPage.getProperty(".pyPrefix").getStringValue();
					if (!prefix.equalsIgnoreCase(purpose)) {
						// if prefix map does not contain the current prefix, update it
						if (!prefixMap.containsKey(prefix)) {
						   // Only the first time a prefix is seen does its pyPrefix get renamed. A
						   // later join with the same prefix keeps its original name but still
						   // uses the mapped prefix in its filters.
						   joinInfoPage.getProperty(".pyPrefix").setValue("ASJ" + index + prefix);
						   prefixMap.put(prefix, "ASJ" + index + prefix);
						}
						prependPrefix(prefix, joinInfoPage, index, prefixMap, purpose );
						//Register the prefixed page and its class in pages and classes
						ClipboardPage pagesAndClasses = stepPage.getParentPage().getParentPage().getProperty(".pyPagesAndClasses").getPropertyValue(-1).getPageValue();
						pagesAndClasses.putString("pyPagesAndClassesClass", assocToClassName);
						pagesAndClasses.putString("pyPagesAndClassesPage", "ASJ" + index + prefix);
					} else {
						/* Set found primary join to true and check for primary join validity. Append
						 * filters to the current join spec page and check for any new prefixes in the
						 * filters. If found, prepend them.
						 */
						foundPrimaryJoin = true;						
						boolean isAncestor = RDDatabaseUtils.getClassDefinition(assocToClassName, context).
						isAncestorOf(reptToClassName);
						if (!isAncestor) {
							primaryPage.addMessage("For association " + purpose +
							": " + reptToClassName + " is not a valid child of " + assocToClassName);	
						}
						prependPrefix(prefix, joinInfoPage, index, prefixMap, purpose );
					}
					if (joinInfoPage != null) {
						if (!bAlreadyResolved) {
                                // Joins are inserted from position 1 onward in their original
                                // order, ahead of any existing join info.
                                stepPage.getParentPage().getProperty("pyJoinInfo").add(count++,joinInfoPage);
						}					
					}
				}
				// An association needs at least one join whose prefix equals its purpose;
				// otherwise a message is added and processing continues.
				if(!foundPrimaryJoin){
					//error message: tell the user that there are no primary joins for the given association.
					stepPage.addMessage( 
							thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", 
							"Atleast one of the prefixes mentioned in association: '"+purpose+"' should have a name same as that of the association name."));				
				}
		} catch (Exception e) {
			// Any failure, including a missing "A_" entry in the returned parameters, becomes a
			// step page message instead of propagating.
			stepPage.addMessage(e.getMessage());
			oLog.error("Exception in resolveAssociation: " + e.getMessage(), e);
		}
	}
}
