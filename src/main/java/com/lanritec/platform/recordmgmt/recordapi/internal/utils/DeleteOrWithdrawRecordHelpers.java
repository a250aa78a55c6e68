package com.lanritec.platform.recordmgmt.recordapi.internal.utils;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.IRecordInformation;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class with supporting functions for deleting or withdrawing records.
 */
public class DeleteOrWithdrawRecordHelpers
{

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final ChooseBestRulesetUtils cbrUtils;

  /**
   * Log output is recorded under the ChooseBestRulesetUtils logger name.
   */
  private static final Logger slf4jLog = LoggerFactory.getLogger(ChooseBestRulesetUtils.class);

  @Inject
  public DeleteOrWithdrawRecordHelpers(ChooseBestRulesetUtils utils)
  {
    cbrUtils = utils;
  }


  /**
   * Delete or withdraw the record based on the record information, and delete or inactivate its relevant record.
   *
   * @param apiTools    - The Pega API pegaAPITools.
   * @param recordInfo - The Record Information.
   * @param pParams    - The parameters for the action.
   *
   * @return The action performed, "delete" or "withdraw".
   */
  public String deleteOrWithdrawRecord(PegaAPI apiTools, IRecordInformation recordInfo, ParameterPage pParams)
  {
    String action;

    // Data objects have no ruleset versions or siblings, so they are always deleted.
    if(recordInfo.isDataObject()) 
    {
      action = "delete";
    } else  {
       action = determineDeleteOrWithdrawOfRule(apiTools, recordInfo);
    }

    // The record itself is acted on before its relevant record, and the same action drives both
    // steps.
    deleteOrWithdrawRule(apiTools, recordInfo.getPage(), pParams, action);
    deleteOrInactivateRelevantRecord(apiTools, recordInfo, action);

    return action;

  } // end deleteOrWithdrawRecord() method




  /**
   * Determine whether the record should be deleted or withdrawn.
   * Returns the String "delete" if the action is to be a delete.
   *
   * @param apiTools    - The Pega API pegaAPITools.
   * @param recordInfo - The Record Information.
   *
   * @return The String "delete" or "withdraw", whichever is the applicable operation
   */
  String determineDeleteOrWithdrawOfRule(PegaAPI apiTools, IRecordInformation recordInfo)
  {
    String action = "withdraw";

    // A locked ruleset version cannot be changed, so the rule is always withdrawn there and the
    // sibling report is skipped.
    if (!cbrUtils.isRulesetVersionLocked(apiTools, recordInfo.getRuleset(), recordInfo.getRulesetVersion())){

      ClipboardProperty siblingResults = runSiblingReport(apiTools, recordInfo);

      // A count of exactly one means the report found no other version of this rule, so the record
      // can be removed outright; any other count keeps the withdraw.
      if (getSiblingCount(apiTools, recordInfo, siblingResults) == 1){
        action = "delete";
      }
    }

    return action;
  }




  /**
   * Create and execute a report that will determine the sibling rules of the passed in record.
   *
   * @param apiTools    - The Pega API pegaAPITools.
   * @param recordInfo - The Record Information.
   *
   * @return List of sibling records
   *
   */
  ClipboardProperty runSiblingReport (PegaAPI apiTools, IRecordInformation recordInfo)
  {

    String className = recordInfo.getAppliesToClass();

      ParameterPage params = new ParameterPage();
      params.putString( "pxObjClass", recordInfo.getObjClass());
      params.putString( "pxInsId", recordInfo.getInsId());
      params.putString( "pyClassName", className);

      //Hard coding the Report and class.
      params.putString( "pyReportName", "pzGetSiblingsReportDef");
      params.putString( "pyReportClass", "Data-Rule-Summary");
      params.putString( "pyPageName", "getSiblingsPage");
      StringMap keys = new HashStringMap();
      keys.putString( "pyClassName", "Rule-Obj-Report-Definition");
      keys.putString( "pyActivityName", "pxRetrieveReportData");

      // The report activity writes its results to the page named by pyPageName, so the lookup
      // below must use that same name.
      apiTools.doActivity(keys, null, params);

      ClipboardPage siblingsPage = apiTools.findPage("getSiblingsPage");

      // The caller reads and trims this property in place; it is the live clipboard list, not a
      // copy.
      return siblingsPage.getProperty("pxResults");
 
  }  // end runSiblingReport() method





  /**
   * Using the results of the sibling report and the passed record information to trim the
   * list of records.
   *
   * @param apiTools    - The Pega API pegaAPITools.
   * @param recordInfo - The Record Information.
   * @param siblingsResults - List of sibling records
   *
   * @return Number of remaining sibling records
   *
   */

  int getSiblingCount (PegaAPI apiTools, IRecordInformation recordInfo, ClipboardProperty siblingsResults){

    // Without inheritance every sibling returned by the report is counted as is.
    if (recordInfo.doesUseInheritance()){

       // We need to trim the list so only those with classes which inherit the class of the passed rule will be compared.
       // Start by getting all ancestor classes of the class of the passed in record

       String className = recordInfo.getAppliesToClass();
       ClassDefinition classDef = apiTools.getDatabase().getClassDef(className);
       Iterator<ClassDefinition> ancestorIter = classDef.getAncestorIter();

       //Then put the class and its ancestor's class names in a set
       Set<String> ancestorSet = new HashSet<>();
         while (ancestorIter.hasNext()) {
            ancestorSet.add(ancestorIter.next().getName());
         }
         // The class itself is not among its ancestors, so it is added here; otherwise siblings in
         // the same class would be dropped.
         ancestorSet.add(className);  // Add the class of the passed in rule too


       // Finally, loop through the records and remove all whose class is not in the set  
       for (Object siblingResult : siblingsResults )  {

          ClipboardProperty sibResult = (ClipboardProperty) siblingResult;
          ClipboardPage sibResultPage = sibResult.getPageValue();
          String sibClassName = sibResultPage.getString("pyClassName");
          if (!ancestorSet.contains(sibClassName)) {
             // Removing from the clipboard shrinks siblingsResults, so the size returned below
             // counts only the kept entries.
             sibResult.removeFromClipboard();
          }
      }
    }
    // With inheritance and an empty set of matching classes this returns 0, which leads the caller
    // to withdraw.
    return (siblingsResults.size());
  }




  /**
   * Executes the Delete or Withdraw action on the passed in Record.
   *
   * @param apiTools    - The Pega API pegaAPITools.
   * @param recordPage - The Record.
   * @param pParams   - The parameters for the action.
   * @param action   - The action to perform, "delete" or "withdraw".
   *
   */
  void deleteOrWithdrawRule(PegaAPI apiTools, ClipboardPage recordPage, ParameterPage pParams, String action)
  {
    String activityName;

    // Any action other than "delete" is handled as an update.
    if ( "delete".equals(action)) {
       activityName = "pxDeleteRecord";
    } else  {
       activityName = "pxUpdateRecord";
    }

    StringMap keys = new HashStringMap();  // Keys for the activity to execute
    keys.putString("pyClassName", "@baseclass");
    keys.putString("pyActivityName", activityName);


    // The withdrawn status is set on the page before the update activity runs, so the saved record
    // carries it.
    if ("withdraw".equals(action)){
      recordPage.putString("pyRuleAvailable", "Withdrawn" );
    }

    apiTools.doActivity(keys, recordPage, pParams);

  } // end deleteOrWithdrawRule() method





  /**
   * Executes the Delete or Inactivate of the relevant record the passed in Record.
   *
   * @param apiTools        - The Pega API pegaAPITools.
   * @param recordInfo     - The Record Information.
   * @param action          - The action to be performed on the the relevant record, delete or withdraw
   *
   */
  void deleteOrInactivateRelevantRecord (PegaAPI apiTools, IRecordInformation recordInfo, String action){

    // check to see if this is a record type for which there can be a relevant record  
    StringMap whenMap = new HashStringMap();  // Keys for the when rule to evaluate
    whenMap.putString("pyBlockName", "pxIsValidRecordType" );

    // The when rule reads RecordType from the current parameter page, so it must be set before
    // evaluating.
    ParameterPage params = apiTools.getParameterPage();
    params.putString("RecordType", recordInfo.getObjClass());
    // Record types that cannot have a relevant record are left alone.
    if (!apiTools.evaluateWhen(whenMap)){
       return;
    }

    //Inactivate or delete the relevant record based on the action passed in (withdraw or delete)  

    if ("withdraw".equals(action)){

      inactivateRelevantRecord( apiTools, recordInfo);

    } else if ("delete".equals(action)){

      deleteRelevantRecord( apiTools, recordInfo);
    }
  }



  /**
   * Inactivates the relevant record for the passed in Record.
   *
   * @param apiTools        - The Pega API pegaAPITools.
   * @param recordInfo     - The Record Information.
   *
   */
  void inactivateRelevantRecord (PegaAPI apiTools, IRecordInformation recordInfo){

    StringMap rrKeys = new HashStringMap();  // Keys for the activity to execute
    rrKeys.putString("pyClassName", "@baseclass");
    rrKeys.putString("pyActivityName", "pzInactivateRelevantRecord" );

    ParameterPage rrParams = new ParameterPage();
    rrParams.putString("RecordType", recordInfo.getObjClass());
    rrParams.putString("RecordIdentifier", recordInfo.getInsId());
    rrParams.putString("ContextClass", recordInfo.getAppliesToClass());
    // Asks the activity to save the inactivated entry in the context class given above.
    rrParams.putString("SaveInCurrentClassCtx", "true");

    apiTools.doActivity(rrKeys, recordInfo.getPage(), rrParams );

  }  // End of inactivateRelevantRecord() method


  /**
   * Deletes the relevant record for the passed in Record.
   *
   * @param apiTools        - The Pega API pegaAPITools.
   * @param recordInfo     - The Record Information.
   *
   */
  void deleteRelevantRecord (PegaAPI apiTools, IRecordInformation recordInfo){

      ClipboardPage rrPage = apiTools.createPage("Data-Tag-RelevantRecord", "rrPage");
      rrPage.putString("pxContextClass", recordInfo.getAppliesToClass());
      rrPage.putString("pxRecordType", recordInfo.getObjClass());
      rrPage.putString("pxRecordInsId", recordInfo.getInsId());
      
      ClipboardPage rrExist = null;
      try
      {
       // Only checks whether a relevant record exists; a database error is logged and treated the
       // same as none found.
       rrExist = apiTools.getDatabase().open(rrPage, false);
      }
      catch (DatabaseException dbEx)
      {
        slf4jLog.error("Error opening relevant record for rule");
      }

      if (rrExist != null){

        StringMap keys = new HashStringMap();  // Keys for the activity to execute
        keys.putString("pyActivityName", "pxDeleteRecord" );
        keys.putString( "pyClassName", "@baseclass");
        // Deletes using the key page built above rather than the opened instance.
        apiTools.doActivity(keys, rrPage, apiTools.getParameterPage() );
      }

  }  // End of deleteRelevantRecord() method

}  // end of DeleteOrWithdrawRecordHelpers() class
