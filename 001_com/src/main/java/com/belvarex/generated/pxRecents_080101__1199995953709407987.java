/*
 * Maintains the user's recent-items list in response to a UI element action, using the parameter
 * page and clipboard pages of the thread bound to the current call. It first stops early for a
 * not-found error page, for a missing privilege, or when there is nothing to track. Otherwise it
 * works out whether the element is static and whether the item should be persisted, and for a
 * CLOSE it deletes the closed tab's entry. It then hands off to pzAddUpdateRecentItem and
 * pzUpdateRecentList, passing flags such as action, contentID and bPersist through parameters.
 * Finally it stamps the recents cache if its entry at index 1 changed, and removes the
 * pyRecentListItem page. Exceptions thrown inside the main try are logged, not rethrown.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.DateTimeUtils;

import java.util.Iterator;
import java.util.UUID;

/**
 * Callers reach this class through the Function interface's invoke, or call the static method
 * directly with the same two arguments.
 */
public class pxRecents_080101__1199995953709407987 extends pega_uiengine_uielementmodel implements Function
{

  private static final LogHelper oLog = new LogHelper( pega_uiengine_uielementmodel.class );

  /**
    * <p>
    *  Function invocation entry point from the execution engine.
    * </p>
    *
    * @param aArgs  The array of arguments passed by the caller.
    *
    * @return       Invocation result.
    *
    * @throws       Exception if an error occurs.
    */
  public Object invoke( Object [] aArgs ) throws Exception
  {
    // The casts run outside the static method's try block, so a wrongly typed argument fails here
    // and the exception goes to the caller. The method returns nothing, so invoke answers null.
    pxRecents08_01_01( ( ClipboardPage ) aArgs[0],
(String ) aArgs[1] );


    return null;
  }

  /**
    * <p>
    *  To process the recents
    * </p>
    *
    * @param pg_recentPage The recent item page
    * @param recentAction The recents action, such as "upsert"
    *
    */
  public static final  void pxRecents08_01_01(ClipboardPage pg_recentPage, String recentAction)
  {
  // tools is read from the thread bound to ThreadContainer, and every later parameter and page
  // access goes through it.
  PublicAPI tools = null;
      PRThread thisThread = ThreadContainer.get();
      if ( thisThread != null ) {
          tools = thisThread.getPublicAPI();
      }


      try {

          ClipboardPage pg_actionInfo = null ;
          ParameterPage pg_parameters = tools.getParameterPage() ;
          String action = (String)pg_parameters.getString("action");
          String elementAction = (String) pg_parameters.getString("elementAction");
          ClipboardPage pg_display = null;
          String rawContentID = pg_parameters.getString("contentID") ;
          // A missing contentID becomes "", so the equals("") test before the pyUIActive scan can
          // rely on a non-null value.
          String contentID = (String) (rawContentID == null ? "" : rawContentID);
          boolean bStatic = false;
          String recentPrimary = "";
          String strpyID = "";
          String strDocumentKey = "";
          String strLandingAction = (String) pg_parameters.getString("landingAction");
          ClipboardPage primaryPage = tools.getPrimaryPage();
          // The portal name is the key used to pick this portal's page out of the pyDisplay page
          // group.
          String portalName = tools.findPage("pxThread").getString("pxPortal");
          ClipboardPage pg_dec_PyDisplay = tools.findPage("Declare_pyDisplay") ;
          ClipboardProperty cp_pyDisplay = pg_dec_PyDisplay.getIfPresent( "pyDisplay" ) ;
          if ( cp_pyDisplay != null ) {

              pg_display = (ClipboardPage) cp_pyDisplay.getPageValue(portalName);
          }

          if (primaryPage != null) {
            // Returns without touching recents when the primary page is the error page carrying
            // the WBOpenNotFound message.
            if("TempErrorPage".equalsIgnoreCase(primaryPage.getName()) && "WBOpenNotFound".equals(primaryPage.getString("pyMessageName"))) {
                return;
            }
              strpyID = primaryPage.getString("pyID");
              strDocumentKey = primaryPage.getString("pzDocumentKey");
          }
          // Without the pxUpdateRecents privilege on System-User-Recents, the method ends before
          // any page or parameter is changed.
          if (! tools.getAuthorizationHandle().havePrivilege(tools,"pxUpdateRecents","System-User-Recents",null)){
              return;
          }

          // A display in a popup gets a fresh random UUID as its contentID. It is written back to
          // the parameter page so later calls see the same value.
          if("display".equals(action) && "popup".equals(tools.getParamValue("target"))){
              contentID = UUID.randomUUID().toString();
              tools.putParamValue("contentID",contentID);
          }

          // The wizard checks apply only to an OPEN with no action and a primary page that has a
          // pyID. A new wizard (pyAction openWizard, flag not "true") ends the method. An existing
          // wizard has its flag removed and continues as action openWizard.
          if ("OPEN".equalsIgnoreCase(elementAction) && (action==null || "".equals(action)) && !"".equals(strpyID))
          {
              pg_actionInfo =  tools.findPage("pyActionInfo",true);
              if(pg_actionInfo != null){
                  String strAction = pg_actionInfo.getStringIfPresent("pyAction");
                  String strpyIsExistingWizard = primaryPage.getString("pyIsExistingWizard");
                  //To check if its an existing wizard
                  if("openWizard".equalsIgnoreCase(strAction) && !"true".equalsIgnoreCase(strpyIsExistingWizard)){
                      return;
                  }
                  //If its an existing wizard. perform all the recents update
                  else if("true".equalsIgnoreCase(strpyIsExistingWizard)){
                      primaryPage.getProperty("pyIsExistingWizard").removeFromClipboard();
                      action = "openWizard";
                      tools.putParamValue("action",action);
                      tools.putParamValue("pyIsExistingWizard","true");
                  }
              }
          }
          //If the element action is neither ACTIVE nor CLOSE and neither action nor pyID is set,
          // then end this activity.
          if (!"ACTIVE".equals(elementAction) &&
                  !"CLOSE".equals(elementAction) &&
                  (action == null || "".equals(action)) &&
                  (strpyID == null || "".equals(strpyID)))
          {
              return;
          }

          // displayonpage turns the call into an activate, so the upsert block that follows is
          // skipped.
          if ("displayonpage".equalsIgnoreCase(action)) {
              recentAction="activate";
          }
          //Get primary harness name -----------
          if ("upsert".equals(recentAction)) {
              try{
                  // An unnamed recent page takes its harness name from the
                  // pzPrimaryHarnessPageName parameter, otherwise from the primary page's name.
                  // Any exception here is swallowed and leaves recentPrimary as "".
                  if(pg_recentPage.getName().equals("")){
                      String strPrimary = tools.getParamValue("pzPrimaryHarnessPageName");
                      if(!strPrimary.equals("")){
                          recentPrimary = strPrimary; // format: pyWorkPage
                      }
                  } else {
                      recentPrimary = tools.getPrimaryPage().getName(); // format: pyWorkPage
                      String objClass = pg_recentPage.getString("pxObjClass");
                      if(objClass.equals("System-User-Recents")){
                          tools.putParamValue("bRecentInstance", "true");
                      }
                  }
              }catch(Exception e)
              {}
          }
          // A RuleFormLegacy harness is never static. Otherwise bStatic comes from the pyUIActive
          // entry whose pyElementName equals contentID. The loop does not break, so the last
          // matching entry decides.
          if(pg_recentPage != null && "RuleFormLegacy".equalsIgnoreCase((String)pg_recentPage.getString("pyRuleHarness"))){
              bStatic = false;
          }
          else if (pg_display != null && !contentID.equals("")) {
              ClipboardProperty cp_activeList = pg_display.getProperty("pyUIActive");
              if ( cp_activeList!= null ) {
                  Iterator iter = cp_activeList.iterator();
                  while (iter.hasNext())
                  {
                      ClipboardPage pg_active = (ClipboardPage) ((ClipboardProperty) iter.next()).getPageValue() ;
                      if (pg_active.getString("pyElementName").equals(contentID))
                      {
                          bStatic = pg_active.getString("pyIsStatic").equals("true");
                      }
                  }
              }
          }
          // The value is kept as a string because it is published as a parameter for the helper
          // calls.
          String bPersist="true";
          ClipboardPage declare_recentsCache = tools.findPage("Declare_pzRecentsCache", true);
          ClipboardProperty pyRecentListItems = declare_recentsCache.getIfPresent("pyRecentListItems");
          ClipboardPage cp_recentItem_beforeUpdation = null;
          boolean deleteOnClose = false;
          
          if(pyRecentListItems != null && pyRecentListItems.size()>0)
          {
              // The entry at index 1 is captured before any update, so the cache-stamp step can
              // tell whether the update replaced it.
              cp_recentItem_beforeUpdation = pyRecentListItems.getPageValue(1);
          }
          //Don't persist the Recents Item when action is 'display' and we are tracking an original instance
          if("display".equals(action) && !"".equals(primaryPage.getString("pzOriginalInstanceKey")) && "".equals(primaryPage.getString("pzDocumentKey"))) {
              bPersist="false";
          }
          else if(("".equals(action)|| action==null) && "upsert".equals(recentAction)){
              String originalInsKey = primaryPage.getString("pzOriginalInstanceKey");
              strDocumentKey = primaryPage.getString("pzDocumentKey");
              if( originalInsKey !=null && !"".equals(originalInsKey) && strDocumentKey!=null && !"".equals(strDocumentKey) && strDocumentKey.equals(originalInsKey)){
                   action = "display";
                   tools.putParamValue("action",action);
              }
          }
          // On CLOSE the recent item is looked up in one of two ways. With isActiveHost "false" it
          // is found by the closed tab's key and content ID (mode 0). Otherwise it is found with
          // null arguments and mode 1.
          if ("CLOSE".equals(elementAction))
          {
              String apiAction = "";
              String isActiveHost = tools.getParamValue("isActiveHost");
              ClipboardPage recentItem = null;
              ParameterPage deletePage = new ParameterPage();
              String closedTabContentId = tools.getParamValue("removedTabContentId");
              deletePage.putString("pyContentID",closedTabContentId);
              
              if (isActiveHost.equalsIgnoreCase("false"))
              {
                  String closedTabKey = tools.getParamValue("closedTabKey");
                  recentItem = pzGetRecentItem(closedTabKey, closedTabContentId, 0);
                  // The delete page stays keyed by pyContentID when closedTabKey fully matches
                  // optional dashes, digits or dots, then T (for example "12.5T"). Any other key,
                  // such as "W-7", switches the delete to pyRecordKey.
                  if (closedTabKey != null && !closedTabKey.matches("[-]*[0-9.]*T"))
                  {
                      deletePage.putString("pyRecordKey",closedTabKey);
                      deletePage.remove("pyContentID");
                  }
              } else
                  recentItem = pzGetRecentItem(null, null, 1);
              
              // When an item is found, its pyExecute action and pyDeleteOnClose flag decide
              // whether closing the tab deletes it.
              if(recentItem != null){
                ClipboardProperty executeProp = recentItem.getIfPresent("pyExecute");
                if(executeProp != null){
                   apiAction = executeProp.getPageValue().getStringIfPresent("pyAction");
                }
                deleteOnClose = recentItem.getBoolean("pyDeleteOnClose");
              }
              String removedTabPrimaryHarnessPageClass = tools.getParamValue("removedTabPrimaryHarnessPageClass");
              String removedTabKey = tools.getParamValue("removedTabKey");
              String removedTabStreamName = tools.getParamValue("removedTabStreamName");
              
              // Items opened as openWizard or createWork, or flagged pyDeleteOnClose, are deleted
              // on close and then not persisted.
              if("openWizard".equalsIgnoreCase(apiAction) || "createWork".equalsIgnoreCase(apiAction) || deleteOnClose){
                  pzDeleteRecentListItem(deletePage, tools);
                  bPersist="false";
              }
              /* When a rule is opened in a stream that can be viewed in multiple readonly tabs, 
                * the recent item is only deleted if the removed tab key does not contain the primary harness page class*/
              else if(("RuleForm".equals(removedTabStreamName) || "RuleFormLegacy".equals(removedTabStreamName)) && !removedTabKey.contains(removedTabPrimaryHarnessPageClass.toUpperCase()) )
              {
                  pzDeleteRecentListItem(deletePage, tools);
                  bPersist="false";
              }
          }
          // Published as a parameter so the add/update and list-update helpers below can read it.
          tools.putParamValue("bPersist", bPersist);
          //Create/Update recent items for Actions and sub-Actions
          if(recentAction.equals("upsert") && !bStatic) {
              // A non-static upsert with no harness name ends the method here. This skips the list
              // update, the cache stamp and the removal of pyRecentListItem.
              if (recentPrimary.equals("")){
                  return;
              }
              pzAddUpdateRecentItem(recentPrimary);
              //Re-read the action parameter, it may have been changed by the call above
              action = (String)tools.getParamValue("action");
          }
          //Create/Update recent items for Actions and sub-Actions completed.

          //Create Other dependent recent items only for starting an action.
          if (primaryPage != null) {
              //TrackedDoc check added in below condition
              ClipboardProperty isTracked = primaryPage.getIfPresent("pxTrackThisDocument");
              // A display with no landingAction continues only when the primary page's
              // pxTrackThisDocument is "true".
              if (("display".equalsIgnoreCase(action)) && (strLandingAction == null || "".equals(strLandingAction))) {
                  if(isTracked == null || !"true".equalsIgnoreCase(isTracked.getStringValue()))
                      return;
              }
          }

          if ( ! bStatic ) {
              // Failures in the list update are swallowed, so the cache timestamp and the cleanup
              // below still run.
              try {
                  pzUpdateRecentList(pg_recentPage, recentAction, contentID, tools);
              } catch (Exception e) {}
          }
              //assigning the current system time to the pxUpdateDateTime of pzRecentCache
              if(tools.findPage("Declare_pzRecentsCache", true)!=null){
                ClipboardProperty cp_recentList = tools.findPage("Declare_pzRecentsCache", true).getIfPresent("pyRecentListItems");
                if(cp_recentList!=null && cp_recentList.size()>0){
                    ClipboardPage cp_recentItem_afterUpdation =  cp_recentList.getPageValue(1);
                    // pxUpdateDateTime is refreshed only when the entry at index 1 after the
                    // update differs from the snapshot taken before it.
                    if((cp_recentItem_beforeUpdation==null && cp_recentItem_afterUpdation!=null) || !cp_recentItem_beforeUpdation.equals(cp_recentItem_afterUpdation)){
                       DateTimeUtils dateTimeUtils = tools.getDateTimeUtils();
                       String currentDateTime = dateTimeUtils.getCurrentTimeStamp();
                       tools.findPage("Declare_pzRecentsCache", true).putString("pxUpdateDateTime",currentDateTime);
                    }
                }
              }
          //Deleting the work page
          ClipboardPage pg_recent = tools.findPage("pyRecentListItem", true);
          if(pg_recent!=null){
            pg_recent.removeFromClipboard();
          }

      } catch(Exception e) {
          // The log names the line, method, class and file of the exception's top stack frame.
          // Nothing is rethrown, so the caller sees a normal return.
          StackTraceElement[] ex_stackTrace = e.getStackTrace();
          oLog.error( new StringBuilder( "Exception occurred at " ).append( "Line : " ).append( ex_stackTrace[0].getLineNumber() )
                    .append( ", in Function : " ).append( ex_stackTrace[0].getMethodName() )
                    .append( ", which is of Class : " ).append( ex_stackTrace[0].getClassName() )
                    .append( " , in Java File : " ).append( ex_stackTrace[0].getFileName() ).append( "." ).toString());
      }

  }


  // Rule metadata
  private final static String[] pzMetadataString =
    {
        "pxRecents",
        "RULE-UTILITY-FUNCTION UIELEMENTMODEL PXRECENTS--(CLIPBOARDPAGE,STRING) #20180713T133348.089 GMT",
        "08-01-01",
        "20180713T133348.089 GMT",
        "Pega-UIEngine",
        "Final"
    };

  // Accessor for the above metadata
  public final String[] pzGetMetaData()
  {
    // Returns the shared static array itself, not a copy.
    return pzMetadataString;
  }

  // Ruleset name and rule version
  public static String [] getRuleSetForUnqualifiedVersion()
  {
    // Pairs element 4 (ruleset name) with element 2 (version), in that order.
    return new String []{ pzMetadataString[4], pzMetadataString[2] };
  }

}
