package com.lanritec.belvarex.priv.recordmanagement.recordapi;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl;
import com.lanritec.belvarex.priv.recordmanagement.RecordManagementUtils;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Date;

public abstract class AbstractRule extends AbstractRecord {
    private static final String VERSION	= 
        ModuleVersion.register("$Id: AbstractRule.java 197638 2016-06-14 05:56:37Z jsample $");

    protected static final String AVAILABILITY = "pyRuleAvailable";
    protected static final String SKIPVALIDATION = "SkipValidation";
    protected static final String LABEL = "pyLabel";
    protected static final String OLDLABEL = "pyLabelOld";
    protected static final String SECURITYSNAPSHOT = "pxSecuritySnapshot";
    protected static final String PERSONALRULESET = "pxPersonalRuleSetName";
    protected static final String RULESET = "pyRuleSet";
    protected static final String RULESETVERSION = "pyRuleSetVersion";
    protected static final String METHODSTATUS = "pyMethodStatus";
	protected static final String RULEPREFIX = "pyRulePrefix";
    protected static final String PRIVATECHECKOUT = "pzIsPrivateCheckOut";
    protected static final String LOCKEDBY = "pxInstanceLockedBy";
    protected static final String LOCKEDTIME = "pxInstanceLockedDateTime";
    protected static final String LOCKEDKEY = "pxInstanceLockedKey";
    protected static final String LOCKEDRULESET = "pxInstanceLockedRuleSet";
    protected static final String LOCKEDRULESETVERSION = "pxInstanceLockedRuleSetVersion";
    protected static final String HISTORYOBJECT = "pyHistoryObject";

    protected static final String RULERULESETNAME = "Rule-RuleSet-Name";
    protected static final String PROJECTEXTENSION = "pzWBCheckInProjectExtension";
    protected static final String WORKPAGE = "pyWorkPage";
    protected static final String CSSSELECTOR ="pxCSSSelectors";
    @Override
    public abstract String getObjClass();



    /**
	 * Opens a rule instance by delegating to the record implementation.
	 * @param aTools API
	 * @param aStepPage The step page 
	 * @param aParams additional parameters. No specific parameters are used
	 *
	 */
	@Override
	public void open(PegaAPI aTools, ClipboardPage aStepPage, ParameterPage aParams) {
		super.open(aTools, aStepPage, aParams);
	}
	/**
	 * <BR> Saves a rule instance inside a "WBSave" stack frame.
	 * Blocked or withdrawn rules are saved without validation.
	 * @param aTools API
	 * @param aStepPage StepPage
	 * @param aParams Parameters
	 *
	 */
	@Override
	public boolean save(PegaAPI aTools, ClipboardPage aStepPage, ParameterPage aParams) {
		// Every exit pops this frame in the finally block. The null check covers a push that
		// returned no frame.
		PRStackFrame frame = aTools.pushStackFrame(aParams, aStepPage, true, true, PRStackFrame.Type.ACTIVITY_START, "WBSave"); //$NON-NLS-1$
		try{
			String availabilityString = aStepPage.getString(AVAILABILITY);
			// Throws if pyRuleAvailable resolves to null. The comparison ignores case, so
			// "blocked" also skips validation.
			if(availabilityString.equalsIgnoreCase("Blocked") || availabilityString.equalsIgnoreCase("Withdrawn")) //$NON-NLS-1$ 
			{
				// The flag is written into the caller's parameter page and stays set after this
				// method returns.
				aParams.putString(SKIPVALIDATION,"true"); 
			}
			// True when the old and current labels differ (case-insensitive), so the
			// personal-ruleset refresh below runs only when the label has changed. Both
			// properties must be present as strings or the call fails.
			boolean IsPyLabelModified = !(aStepPage.getString(OLDLABEL)).equalsIgnoreCase(aStepPage.getString(LABEL));
			// The label comparison is taken before the base save, so any label change the save
			// makes is not seen.
			super.save(aTools, aStepPage, aParams);
			// The personal-ruleset check runs only after a successful base save. If super.save
			// throws, the frame is still popped and nothing is refreshed.
			if(IsPyLabelModified && isPersonal(aTools, aStepPage))
			{
				updateLabel(aTools, aStepPage);
			}
			// Always true once the base save returns; a failure only surfaces as an exception.
			return true;
		}finally{
			if(frame != null){
				aTools.popStackFrame(frame, false);
			}
		}
	}
	/**
	 * <BR> Saves a rule instance with a new name. Runs the following steps in order:
	 *  1) SaveAs. 2) WBPostSaveAs and commit when SaveAs is successful. 3) Checkout of the rule if the operator preferences dictate. 
	 *  
	 *  @param			aTools			-		API
	 *  @param			aStepPage		-		Step Page
	 *  @param			aParams			-	Input Parameter page with the following properties
	 <TABLE BORDER="1">
	 <TR> <TH>Name</TH> <TH> Description</TH> </TR>
	 <TR> <TD>OldInsName </TD> <TD> Rule Name before SaveAs</TD</TR>
	 <TR> <TD>OldRuleSet </TD> <TD> Rule SetName before SaveAs</TD</TR>
	 <TR> <TD>OldRuleSetVersion </TD> <TD> Rule SetVersion before SaveAs</TD</TR>
	 <TR> <TD>validateParamName1 </TD> <TD> Validation parameter name passed on to SaveAs</TD</TR>
	 <TR> <TD>validateParamValue1 </TD> <TD> Validation parameter value passed on to SaveAs</TD</TR>
	 </TABLE>
	 <BR> The step page is renamed to "pySaveAsResults".
	 
	 *   @return boolean -  true if SaveAs and any automatic checkout succeeded, false otherwise
	 */
	@Override
	public boolean saveAs(PegaAPI aTools, ClipboardPage aStepPage, ParameterPage aParams) {
		boolean methodStatusGood = true;

		PRStackFrame frame = aTools.pushStackFrame(aParams, aStepPage, true, true, PRStackFrame.Type.ACTIVITY_START, "WBSaveAs"); //$NON-NLS-1$
		try{
			ClipboardPage objWorkPage = aTools.getThread().getPage("pyWorkPage");

			// Method status is cleared only when the work page asks for it and the status is not
			// "Deprecated" (case-insensitive). A Deprecated status is carried over to the copy.
			boolean objClearMthdStatus = objWorkPage.getBoolean("pxClearMethodStatus");
			String oldMethodStatus = aStepPage.getString(METHODSTATUS);
			if(objClearMthdStatus && !(oldMethodStatus.equalsIgnoreCase("Deprecated")))
				aStepPage.getProperty(METHODSTATUS).setValue("");
			// Drops the rule prefix and the private-checkout marker so the copy does not inherit
			// them from the source rule.
			RecordManagementUtils.removeProperty(aStepPage,RULEPREFIX);
			RecordManagementUtils.removeProperty(aStepPage,PRIVATECHECKOUT);
			// If target property and circumstance property are not empty
			if( !(RecordManagementUtils.getParamAsString(aParams,"CircumDateProperty").equals("")) 
					&& !(RecordManagementUtils.getParamAsString(aParams,"CircumDatePropertyClass").equals(""))
					&& !(RecordManagementUtils.getParamAsString(aParams,"CircumDateAsTyped").equals("")) ){
				convertCircumstanceDateToGMT(aTools, aStepPage, aParams);
			}

			// Lock fields are blanked before SaveAs, so the new instance starts unlocked and is
			// not marked as a history object.
			setSaveAsProperties(aStepPage, aParams);

			// A fresh page forwards only the validation pair and the memo, not the caller's other
			// parameters.
			ParameterPage saveAsParams = new ParameterPage();
			// Carry over the validation parameters
			saveAsParams.putString("validateParamName1",RecordManagementUtils.getParamAsString(aParams,"validateParamName1"));
			saveAsParams.putString("validateParamValue1",RecordManagementUtils.getParamAsString(aParams,"validateParamValue1"));

			// Example: OldInsName "A", OldRuleSet "RS", OldRuleSetVersion "01-01-01" gives the
			// memo "Copied from A in RS 01-01-01".
			saveAsParams.putString("HistoryMemo",
					"Copied from " + RecordManagementUtils.getParamAsString(aParams,"OldInsName") + " in " +
					RecordManagementUtils.getParamAsString(aParams,"OldRuleSet") + " " +  RecordManagementUtils.getParamAsString(aParams,"OldRuleSetVersion"));
			RecordManagementUtils.invoke(aTools,"SaveAs",aStepPage,saveAsParams,"");

			boolean stepStatusFail = aTools.invokeWhen("StepStatusFail","Rule-","Rule-");
			boolean failedprecheckincond=false;
			// Messages already on the step page count as failure, as well as a failing step
			// status.
			if (aStepPage.hasMessages() || stepStatusFail) {
				saveAsErrorHandling(aTools, aStepPage, aParams);
				methodStatusGood = false;
	    		failedprecheckincond=true; 
	    		}

			// Post-processing and commit run only when SaveAs reported no failure. On failure
			// nothing is committed here.
			if(!failedprecheckincond)
			{
			{
				RecordManagementUtils.invoke(aTools,"WBPostSaveAs",aStepPage,new ParameterPage(),"");

				RecordManagementUtils.commitRecord(aTools);

				// Check the step status again after the post-SaveAs processing and commit
				stepStatusFail = aTools.invokeWhen("StepStatusFail","Rule-","Rule-");
				if(stepStatusFail){
					saveAsErrorHandling(aTools, aStepPage, aParams);
					methodStatusGood = false;
				}
			}
			}

			// The rename happens on both the success and failure paths, so callers always find the
			// result under pySaveAsResults.
			aStepPage.rename("pySaveAsResults");

			if (!RecordManagementUtils.getParamAsString(aParams, "HideOutput")
					.equalsIgnoreCase("true")) {
				//     	 Contains the existing InsKey used to send up the streams, if necessary
				saveAsSendInsKey(aTools, aStepPage);
			}
			//     	 Define working variables
			boolean checkoutStatusGood = true;
			// Automatic checkout needs all three conditions: the operator preference is on, the
			// saved record has a pzInsKey, and skipAutoCheckout is not set.
			boolean autoCheckout = getAutoCheckoutPref(aTools);
			boolean insKeyNotNull = (!aStepPage.getString("pzInsKey").equals(""));
			boolean performAutoCheckout = (!(aParams.getAsBoolean("skipAutoCheckout")));

			//     	 Check out successfully saved record, if necessary
			if((autoCheckout) && (insKeyNotNull) && (performAutoCheckout) ) {
				checkoutStatusGood = saveAsCheckout(aTools, aStepPage, aParams);
			}

			// Both flags must be true. A failed SaveAs returns false even if the checkout
			// succeeded.
			return(checkoutStatusGood &&  methodStatusGood);
		} catch(PRRuntimeException e){
			oLog.error("Runtime Error in Save-As: ", e); //$NON-NLS-1$
			return false;
		}catch(DatabaseException e){
			oLog.error("Database Exception in Save-As: ", e); //$NON-NLS-1$
			return false;
		}finally{
			if(frame != null){
				aTools.popStackFrame(frame, false);
			}
		}
	}
	/*=================================================================================================
     
	   FUNCTION:    saveAsSendInsKey(PegaAPI aTools,  ClipboardPage aStepPage)
	   PURPOSE:     Stores the handle of the saved instance on the step page and in pyXMLStream
	   PARAMS:      aTools   - public API
					aStepPage        - the saved record
	   RETURN:      none
	  =================================================================================================*/

	private void saveAsSendInsKey(PegaAPI aTools, ClipboardPage aStepPage){

		String handle = "";
		try {
			handle = aTools.getDatabase().getHandle(aStepPage);
		} catch (DatabaseException e) {			
			// When the handle lookup fails, the exception message is stored in place of the
			// handle, so callers cannot tell an error text from a real handle.
			handle = e.getMessage();
		}

		// The original key is written only onto a valid page, but pyXMLStream is always set.
		if (aStepPage.isValid()) {
			aStepPage.putString("pzOriginalInstanceKey", handle);
		}
		
		aTools.getThread().getThreadPage().putString("pyXMLStream", handle);
	}
	/*=================================================================================================
	   FUNCTION:    saveAsErrorHandling(PegaAPI aTools,  ClipboardPage aStepPage, ParameterPage aParams)
	   PURPOSE:     Adds the worst message of the activity status to the step page.
	   PARAMS:      aTools   - public API
					aStepPage        - the record being saved
					aParams          - Parameter page passed in
	   RETURN:      none
	  =================================================================================================*/
	private void saveAsErrorHandling(PegaAPI aTools,  ClipboardPage aStepPage, ParameterPage aParams) throws DatabaseException{

		String strMessage = aTools.getActivityStatus().getWorstMessage();
		aStepPage.addMessage("SaveAs failed: " + strMessage);
		// The return value is ignored; the call is made only for its effect on the page.
		aStepPage.isValid();
	}
	/*=================================================================================================
	   FUNCTION:    saveAsCheckout(PegaAPI aTools,  ClipboardPage aStepPage, ParameterPage aParams)
	   PURPOSE:     Completes the Rule SaveAs by automatically checking out the rule
	   PARAMS:      aTools   - public API
					aStepPage        - the saved rule
	   RETURN:      A boolean to signify the success or failure of the checkout
	   INPUT DATA:  aStepPage.getString(".pxObjClass")   - class name of the rule which the checkout will process
	              aStepPage.getString("pyRuleSet")     - the ruleset the rule is checked out from
				  aStepPage.getPage("pyRMAction").getProperty("pyAction") will be set to "checkout"
	  =================================================================================================*/
	private boolean saveAsCheckout(PegaAPI aTools,  ClipboardPage aStepPage, ParameterPage aParams) {

		try{
			//    	 Change pyAction
			aStepPage.getPage("pyRMAction").getProperty("pyAction").setValue("checkout") ;

			//    	 Now, check if the ruleset being checked out of would allow a checkout
			if( ! rulesetHasCheckOutEnabled(aTools, aStepPage) ){
				// A ruleset without checkout enabled counts as success. pyAction has already been
				// set to "checkout" at this point.
				return true;
			}

			// Call ProcessRMAction to complete the checkout
			String className = aStepPage.getString(".pxObjClass");
			ClassDefinition classDef = aTools.getDatabase().getClassDef(className);
			// ProcessRMAction is invoked only for classes that use rule resolution; other classes
			// return true without checking out.
			if (classDef.usesRuleResolution()) {    		
				ParameterPage rmActionParams = new ParameterPage();
				rmActionParams.putString("InMemo", aStepPage.getPage("pyRMAction").getString("pyAction"));
				RecordManagementUtils.invoke(aTools,"ProcessRMAction",aStepPage,rmActionParams, "");
			}
			return true;
		}catch(PRRuntimeException e){
			oLog.error("Error on post-Save-As Checkout: ",e); //$NON-NLS-1$
			return false;
		}  	
	}
	/*=================================================================================================
     
	   FUNCTION:    rulesetHasCheckOutEnabled(PegaAPI aTools,  ClipboardPage aStepPage)
	   PURPOSE:     Opens the Rule-RuleSet-Name by keys and checks whether it uses checkout
	   PARAMS:      aTools   - public API
					aStepPage        - the rule; its "pyRuleSet" names the ruleset to check
	   RETURN:      boolean - true if the ruleset has pyUseCheckOut set to true.
	                         false otherwise
	  =================================================================================================*/
	private boolean rulesetHasCheckOutEnabled(PegaAPI aTools,  ClipboardPage aStepPage) {
		
		ClipboardPage saveAsResults = aTools.createPage("Rule-RuleSet-Name","pySaveAsResultRuleSet");
		ParameterPage objOpenResults = new ParameterPage();

		objOpenResults.putString("pyRuleSetName", aStepPage.getString("pyRuleSet"));
		objOpenResults.putString("pxObjClass", "Rule-RuleSet-Name");

		// The page created above is replaced by the opened page. The removal below acts on the
		// opened page, not the created one.
		saveAsResults  = openByKeys(aTools, objOpenResults);

		// Throws if the ruleset page is null or lacks pyUseCheckOut as a string.
		boolean returnValue = ((saveAsResults.getString("pyUseCheckOut")).equalsIgnoreCase("true"));
		saveAsResults.removeFromClipboard();

		return returnValue;
	}
	/*=================================================================================================
     
	   FUNCTION:    getAutoCheckoutPref(PegaAPI aTools)
	   PURPOSE:     Obtains the operator's preference in regards to automatic checkout
	   PARAMS:      aTools   - public API
	   RETURN:      boolean - true if automatic checkout is enabled
	                         false otherwise
	  =================================================================================================*/

	private boolean getAutoCheckoutPref(PegaAPI aTools){
		// Any missing level of the preference chain means no automatic checkout. pyAutoCheckout
		// itself must be present once pyFormPrefs exists.
		ClipboardPage operator = aTools.getRequestor().getPage("OperatorID");
		if (operator != null) {
			ClipboardPage preferences = operator.getPage("pyPreferences");
			if (preferences != null) {
				ClipboardPage formPrefs = preferences.getPage("pyFormPrefs");
				if (formPrefs != null) {
					return formPrefs.getString("pyAutoCheckout").equalsIgnoreCase("true");
				}
			}
		}
		return (false);
	}

	private void setSaveAsProperties(ClipboardPage aStepPage,ParameterPage aParams){

		aStepPage.getProperty(LOCKEDBY).setValue("");
		aStepPage.getProperty(LOCKEDTIME).setValue("");
		aStepPage.getProperty(LOCKEDKEY).setValue("");
		aStepPage.getProperty(LOCKEDRULESET).setValue("");
		aStepPage.getProperty(LOCKEDRULESETVERSION).setValue("");
		aStepPage.getProperty(HISTORYOBJECT).setValue(false);
	}
	private void convertCircumstanceDateToGMT(PegaAPI aTools,ClipboardPage aStepPage,ParameterPage aParams){
		ClipboardProperty cpCircumstanceDate = aStepPage.getProperty("pyCircumstanceDate");
		// Look up the type of the circumstance date property
		ClassInfo infoClass = aTools.getDictionary().getClassInfo(aParams.getString("CircumDatePropertyClass")); //$NON-NLS-1$
		if(infoClass != null){
			
			ImmutablePropertyInfo infoProp = infoClass.getImmutableTerminalPropertyInfo(aParams.getString("CircumDateProperty")); 
			
			if(infoProp != null){
				// Only type 'D' (date-only) values are rewritten. Other types are left as typed,
				// but CharValue is still recorded.
				char chType = infoProp.getType();
				//  Set the current character into the "CharValue" parameter
				aTools.putParamValue("CharValue", chType ); 
				// Date-only property: convert the typed value to a GMT timestamp at midnight
				if(chType=='D'){ 
					

					// Date value as typed by the user
					String strDateValue = aParams.getString("CircumDateAsTyped"); //$NON-NLS-1$
					try{
						Date dtGMT = PRDateFormat.parseAsDate(null,null,null,strDateValue);
						String strFormattedDateValue = aTools.getDateTimeUtils().formatDateStamp(dtGMT);
						// Example: if formatDateStamp yields "20240131", the stored value is
						// "20240131T000000.000 GMT", which is midnight GMT.
						strFormattedDateValue = strFormattedDateValue + "T000000.000 GMT";
						cpCircumstanceDate.setValue(strFormattedDateValue);
					}catch(Exception e){
						
						cpCircumstanceDate.addMessage("Database-BadCircumstanceDateFormatPlainDate");
						
					}
				}
			}
		}

	}
	
	@Override
	protected void copyToSaveReturnPage(ClipboardPage aStepPage, ClipboardPage returnPage){
		// CSS selectors are copied to the return page only when pzInvalidateCss is "true"
		// (case-insensitive).
		if(aStepPage.getString("pzInvalidateCss").equalsIgnoreCase("true")){	
			copyParamToPage(aStepPage,returnPage,CSSSELECTOR);
		}
    	super.copyToSaveReturnPage(aStepPage, returnPage);
    }

	/*=================================================================================================
     
	   FUNCTION:    checkout(PegaAPI aTools,  ClipboardPage aStepPage, ParameterPage aParams)

	   PURPOSE:     Checks out a single rule.

	   PARAMS:      aTools      - public PegaAPI
					aStepPage        - stepPage
					aParams          - parameter page with the following values:

								pzInsKey - Object identifier for the rule to be checked out
								ReloadForm - if "true" the form will be reloaded
								ProjectID  - The Project the rule will be associated with
								ProjectName - The name of the Project the rule will be associated with
								FlowName   - The Flow the rule will be associated with
								TaskGroup  - The Task Group passed on to CreateProjectLinks
		RETURN:      boolean - true if success
	                        - false if failure
	  =================================================================================================*/
	@Override
	public boolean checkout(PegaAPI aTools, ClipboardPage aStepPage, ParameterPage aParams) {
		PRStackFrame frame = aTools.pushStackFrame(aParams, aStepPage, true, true, PRStackFrame.Type.ACTIVITY_START, "RMActionCheckOut"); //$NON-NLS-1$
        try{
		    // The key is captured before RuleCheckOut, which may replace pzInsKey in the
		    // parameters. Both keys are passed to ManageRuleFormPages.
		    String oldInsKey = RecordManagementUtils.getParamAsString(aParams,"pzInsKey");
		    RecordManagementUtils.invoke(aTools,"RuleCheckOut", aStepPage, aParams, "");
		    
		    // Any non-empty CheckOutStatus is treated as failure and goes through the rollback
		    // path below.
		    if (!RecordManagementUtils.getParamAsString(aParams,"CheckOutStatus").isEmpty()) {
		        throw new PRRuntimeException();
		    }
		
		    // The commit precedes the model and display steps. A later runtime failure rolls back
		    // only work done after this commit.
		    aTools.getDatabase().commit();
		
		    StringMap modelParams = ThreadLocalStringMapFactoryImpl.getFactory().acquire();
		    modelParams.putString("pxObjClass", "Rule-Obj-Model");
		    modelParams.putString("pyClassName", "@baseclass");
		    modelParams.putString("pyModelName", "pzUpdateCheckedOutDataPage");
		    aTools.applyModel(aStepPage, modelParams, null);
		
		    RecordManagementUtils.invoke(aTools,"OnBeforeDisplay", aStepPage, aParams, "");
		    if ("true".equals(RecordManagementUtils.getParamAsString(aParams,"ReloadForm"))) {
		        aStepPage.putString("pyReloadForm", "true");
		    }
		
		    ParameterPage manageRuleParams = new ParameterPage();
		    manageRuleParams.putString("InsHandle", oldInsKey);
		    manageRuleParams.putString("NewHandle", RecordManagementUtils.getParamAsString(aParams, "pzInsKey"));
		    manageRuleParams.putString("Action", "UPDATE");
		    RecordManagementUtils.invoke(aTools, "ManageRuleFormPages", aStepPage, manageRuleParams, "");
		    
		    // Project links are created only when a ProjectID is given. The other project values
		    // may be empty.
		    if (!RecordManagementUtils.getParamAsString(aParams,"ProjectID").isEmpty()) {
			     ParameterPage createLinksParams = new ParameterPage();
			     createLinksParams.putString("RuleInsKey", aStepPage.getString("pzInsKey"));
			     createLinksParams.putString("ProjectID",RecordManagementUtils.getParamAsString(aParams,"ProjectID"));
			     createLinksParams.putString("FlowName",RecordManagementUtils.getParamAsString(aParams,"FlowName"));
			     createLinksParams.putString("TaskGroup",RecordManagementUtils.getParamAsString(aParams,"TaskGroup"));
			     createLinksParams.putString("ProjectName",RecordManagementUtils.getParamAsString(aParams,"ProjectName"));
			     RecordManagementUtils.invoke(aTools, "CreateProjectLinks", aStepPage, createLinksParams, "");
		     }
		     return true;
		
		} catch(PRRuntimeException e){
		    try {
		        aTools.getDatabase().rollback();
		        // On a successful rollback, CheckOutStatus is overwritten with pyStatus. If the
		        // rollback itself fails, an error text is put on the active parameter page
		        // instead.
		        aParams.putString("CheckOutStatus", RecordManagementUtils.getParamAsString(aParams, "pyStatus"));
		    } catch (Exception ex) {
		        aTools.putParamValue("CheckOutStatus","ERROR: Check-Out unsuccessful. Database Rollback failed :\n\nMessage: " + ex.getMessage() + "\nException: " + ex.toString() + "\n");
		    }
		    return false;
		}catch(DatabaseException e){		 
			// A commit failure is reported without a rollback.
			aParams.putString("CheckOutStatus", "Check out failed due to a Commit failure");
			oLog.warn("Checkout failed due to Commit failure: \n".concat(e.getMessage()));
			return false;
		}finally{
			if(frame != null){
				aTools.popStackFrame(frame, false);
			}
		}
		
	}
	
	private void checkoutErrorHandling(PegaAPI aTools, ClipboardPage aStepPage, ParameterPage aParams) {
		// Clean up the clipboard and roll back database changes
		RecordManagementUtils.rollbackChanges(aTools,aStepPage);
		if (!("true".equalsIgnoreCase((aParams.getString("HideOutPut")))))
			RecordManagementUtils.showAppletData(aTools,"Error","ERROR: " + aTools.getParamValue("CheckOutStatus"));
	}

	/*=================================================================================================

	   FUNCTION:    checkin(PegaAPI aTools,  ClipboardPage aStepPage, ParameterPage aParams)
	   PURPOSE:     Checks in the rule and commits the work to the database.
	   PARAMS:      aTools      - public API
					aStepPage        - DataPage
					aParams          - parameter page 

	   RETURN:      boolean - true if CheckIn is successful, false otherwise
	  =================================================================================================*/
	@Override
	public boolean checkin(PegaAPI aTools,  ClipboardPage aStepPage, ParameterPage aParams){
		PRStackFrame frame = aTools.pushStackFrame(aParams, aStepPage, true, true, PRStackFrame.Type.ACTIVITY_START, "WBCheckIn"); //$NON-NLS-1$
		try{
			ClipboardPage returnPage = null;
			
			String HarnessPage = "";
			// Parameter setup, harness copy-back and form-page updates run only for requests from
			// the rule form harness.
			boolean isFromRuleForm = aParams.getAsBoolean("fromRuleFormHarness");
			
			if(isFromRuleForm){
				setupParametersForCheckin(aTools,aStepPage,aParams);
				HarnessPage = RecordManagementUtils.getParamAsString(aParams, "pageName");
			}
			
			returnPage = aTools.createPage(aStepPage.getString("pxObjClass"),"pyReturnToClient");			
		
			// Approval is judged from the ruleset and version the rule was locked in, not from
			// pyRuleSet.
			boolean approvalRequired = RecordManagementUtils.isRuleApprovalRequired(aTools,
					aStepPage.getString(LOCKEDRULESET), aStepPage.getString(LOCKEDRULESETVERSION));
			if(approvalRequired){ 
				// Check in through the approval process
				RecordManagementUtils.invoke(aTools,"WBApproval_CheckIn",aStepPage,aParams, ""); 
				
				if (aStepPage.hasMessages()) {
                    checkinErrorHandling(aTools, aStepPage, aParams);
                    return false;
                }
			} else{ 
				try{  
					// Call the "RuleCheckIn" 

					RecordManagementUtils.invoke(aTools, "RuleCheckIn", aStepPage, aParams, ""); //$NON-NLS-1$
				} catch(PRRuntimeException e){
					oLog.error("Exception in RuleCheckIn: ", e); //$NON-NLS-1$
					checkinErrorHandling(aTools, aStepPage, aParams);
					return false;
				}
				// A ReturnValue starting with "prompt" aborts the check-in before commit, just
				// like page messages do.
				if ((aStepPage.hasMessages()) || (RecordManagementUtils.getParamAsString(aParams,"ReturnValue").startsWith("prompt"))){ 
					checkinErrorHandling(aTools, aStepPage, aParams);
					return false;
				}

				// The commit comes before the recents and explorer updates. A later step-status
				// failure calls rollback after data has already been committed.
				RecordManagementUtils.commitRecord(aTools);

				// Update Recents with CheckIn activity
				ParameterPage updateRecentsList = new ParameterPage();
				updateRecentsList.put("rmaction", "checkin");
				RecordManagementUtils.invoke(aTools, "pzUpdateRecentsForRMActions", aStepPage, updateRecentsList, "");

				// Update Private Explorer
				updatePrivateExplorer(aTools, aStepPage);

				// Check the status of the activity
				if (RecordManagementUtils.stepStatusFail(aTools)) { 
					checkinSetPageMessages(aTools, aStepPage);
					checkinErrorHandling(aTools, aStepPage, aParams);
	    			return false;
	    		} 
			}	    
			if(isFromRuleForm)	  
				RecordManagementUtils.invoke(aTools, "RMActionPost", aStepPage, new ParameterPage(), "");

			RecordManagementUtils.invoke(aTools, "OnBeforeDisplay", aStepPage, new ParameterPage(), "");

			if(isFromRuleForm)
				callManageRuleFormPages(aTools, aStepPage, aParams);

			// Copy the check-in results to the return page for the client
			setCheckinReturnData(aStepPage,aParams,returnPage);

			if(isFromRuleForm){
				// The results are copied back to the harness page named by "pageName". That name
				// is empty unless the request came from the rule form.
				RecordManagementUtils.copyPage(aTools, aStepPage, aTools.findPage(HarnessPage, false));
			}

			// Remove TasklistPage from ClipBoard	    	   
			RecordManagementUtils.removePage(aTools, "TaskListPage");	    

			if(! (RecordManagementUtils.getParamAsString(aParams, "HideOutput").equalsIgnoreCase("true")) )
				RecordManagementUtils.showReturnPage(aTools, returnPage);

			return true;
		}catch(PRRuntimeException e){
			oLog.error("Runtime Error in Checkin: ", e); //$NON-NLS-1$
			return false;
		}finally{
			if(frame != null){
				aTools.popStackFrame(frame, false);
			}
		}
	}
	private void setCheckinReturnData(ClipboardPage aStepPage,ParameterPage aParams,ClipboardPage returnPage ){
		copyParamToPage(aStepPage, returnPage, "pyToolBarSettings");
		copyParamToPage(aStepPage, returnPage, "pzStatus");
		copyParamToPage(aStepPage, returnPage, "pzInsKey");
		copyParamToPage(aStepPage, returnPage, "pyLabel");
		copyParamToPage(aStepPage, returnPage, "pyRuleSet");
		copyParamToPage(aStepPage, returnPage, "pyRuleSetVersion");
		String returnValue = RecordManagementUtils.getParamAsString(aParams, "ReturnValue");
		 // Only "alertproceed" return values replace pzStatus on the page sent to the client.
		 if(returnValue.startsWith("alertproceed")){
			returnPage.putString("pzStatus",returnValue);
		}
	}
	private void callManageRuleFormPages(PegaAPI aTools,  ClipboardPage aStepPage, ParameterPage aParams){
		ParameterPage manageRFParams = new ParameterPage();
		// The old handle is read from "InsKey", while checkout reads it from "pzInsKey".
		manageRFParams.putString("InsHandle", RecordManagementUtils.getParamAsString(aParams, "InsKey"));
		manageRFParams.putString("NewHandle", aStepPage.getString("pzInsKey"));
		manageRFParams.putString("Action", "UPDATE");
		RecordManagementUtils.invoke(aTools, "ManageRuleFormPages", aStepPage, manageRFParams, "");
	}
	
    private void checkinSetPageMessages(PegaAPI aTools, ClipboardPage aStepPage) throws InvalidReferenceException {
        ClipboardPage targetPage = null;
        targetPage = aTools.getPrimaryPage();
        // Needs a primary page; without one this throws rather than dropping the message.
        if(targetPage == null) {
        	    throw new InvalidReferenceException("", "this step page does not exist and cannot be modified");
        }
        

        // The rule key is attached to the message only when show-me validation is enabled for the
        // requestor.
        String keyToPass = ((PegaRequestor)aTools.getRequestor()).isShowMeValidationEnabled() ? aStepPage.getString("pzInsKey") : null;
        targetPage.addMessageWithKey((String)aTools.resolveMethodCall("getWorstMessage--(PublicAPI)", "getWorstMessage", null, null, new Object[]{aTools}), "pyMessageLabel", null, keyToPass);    	
    }

    /*=================================================================================================
     
	   FUNCTION:    updatePrivateExplorer(PegaAPI aTools,  ClipboardPage aStepPage)

	   PURPOSE:     Updates Private Explorer by applying the pzUpdateCheckedOutDataPage model

	   PARAMS:      aTools               - public PegaAPI
				    aStepPage	- DataPage
			
	   RETURN:      none
	  =================================================================================================*/
	private void updatePrivateExplorer(PegaAPI aTools, ClipboardPage aStepPage) {
		// Model keys; the rule's class falls back to "Rule-"
		StringMap keyPage = ThreadLocalStringMapFactoryImpl.getFactory().acquire();
		 String modelClass = aStepPage.getClassName();
		 // A null or empty class name falls back to "Rule-" as the model class.
		 if(modelClass == null || modelClass.length() == 0) {
			 modelClass = "Rule-";
		 }
		 
		 keyPage.putString("pxObjClass", "Rule-Obj-Model");
		 keyPage.putString("pyClassName", modelClass);
		 keyPage.putString(MODELKEY, "pzUpdateCheckedOutDataPage");
	
		
		aTools.applyModel(aStepPage,keyPage,new ParameterPage());
	}

	private void checkinErrorHandling(PegaAPI aTools,  ClipboardPage aStepPage, ParameterPage aParams) {
		String returnValue = RecordManagementUtils.getParamAsString(aParams, "ReturnValue");
	    // A prompt return value is put on the page so the client can show it after the form
	    // reloads.
	    if(returnValue.startsWith("prompt")){
			aStepPage.putString("pzStatus", returnValue);
		}
	    aStepPage.putString("pyReloadForm", "true");
	    // The rollback runs after pyReloadForm and pzStatus are set, and before the display step
	    // rebuilds the page.
	    RecordManagementUtils.rollbackChanges(aTools, aStepPage);       
	    RecordManagementUtils.invoke(aTools,"OnBeforeDisplay", aStepPage, new ParameterPage(), "");
	    if (! RecordManagementUtils.getParamAsString(aParams,"HideOutput").equalsIgnoreCase("true"))
	    	RecordManagementUtils.showReturnPage(aTools, aStepPage);
	}

	private void setupParametersForCheckin(PegaAPI aTools, ClipboardPage aStepPage, ParameterPage aParams){
		// Fetch the harness page for the rule before checking in
		aParams.putString("action", "FETCH");
		// Fetches with the current pzInsKey. The later-read "pageName" is expected to be set by
		// getHarnessPage.
		aParams.putString("openHandle", RecordManagementUtils.getParamAsString(aParams,"pzInsKey"));
		aParams.putString("fromRuleForm", "False");
		RecordManagementUtils.invoke(aTools,"getHarnessPage", aStepPage, aParams, "");
 		
 		aParams.putString("Response", "Good");
	    	
 		// Throws if SkipPreCheckIn is absent. When it is "True", pyV2 and pyStatus are cleared.
 		if(aParams.getString("SkipPreCheckIn").equalsIgnoreCase("True")){
        	aStepPage.getPage("pyRMAction").getProperty("pyV2").setValue("");
        	aStepPage.getProperty("pyStatus").setValue("");
        }
	}
	/*=================================================================================================

	   FUNCTION:    updateLabel(PegaAPI aTools,  ClipboardPage aStepPage)

	   PURPOSE:     Refreshes Private Explorer after a label change.

	   PARAMS:      aTools      - public API
					aStepPage        - DataPage

	   RETURN:      none
	  =================================================================================================*/
	private void updateLabel(PegaAPI aTools,  ClipboardPage aStepPage){
		
		updatePrivateExplorer(aTools, aStepPage);
	}
	/*=================================================================================================
     
	   FUNCTION:    isPersonal(PegaAPI aTools,  ClipboardPage aStepPage)
	   PURPOSE:     Determines if the rule is part of the Personal RuleSet
	   PARAMS:      aTools   - public API
					aStepPage        - DataPage - must contain "pyRuleSet"
		
	   RETURN:      boolean - true if the rule's ruleset is the operator's personal ruleset

	  =================================================================================================*/
	private boolean isPersonal(PegaAPI aTools, ClipboardPage aStepPage){

		// The comparison ignores case. It throws if the security snapshot page or the ruleset
		// values are missing.
		return(aStepPage.getString(RULESET).equalsIgnoreCase(aTools.getThread().getThreadPage().getPage(SECURITYSNAPSHOT).getString(PERSONALRULESET)));  
	}
	
	

}
