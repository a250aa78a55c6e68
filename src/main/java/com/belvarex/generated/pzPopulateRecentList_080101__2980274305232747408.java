/*
 * Rebuilds a per-user cache of recently used items held on the Declare_pzRecentsCache page, either
 * replacing it outright or merging in only the entries newer than those already cached. invoke
 * unpacks the action name and PublicAPI, and pzPopulateRecentList08_01_01 describes a list query
 * in Embed-ListParams pages. It turns that description into SQL through three helper functions
 * that are linked at runtime, runs the query into a Code-Pega-List page, then enriches each row
 * with a label, description and icon. Finally it merges or replaces, trims the list to the
 * configured maximum and stores the count in pxPageCount. LinkageCell caches the linked method
 * handles and call sites in four shared slots so that linking happens once per class.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRSystemSettings;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzPopulateRecentList_080101__2980274305232747408 extends pega_uiengine_uielementmodel implements Function {
    /**
     * The logger is keyed to the parent class rather than to this one.
     */
    private static final LogHelper oLog = new LogHelper(pega_uiengine_uielementmodel.class);

    public pzPopulateRecentList_080101__2980274305232747408() { }

    /**
     * Expects paramsArray[0] to be the action String and paramsArray[1] the PublicAPI; the boolean
     * result is returned boxed.
     */
    public Object invoke(final Object[] paramsArray) throws Exception {
        java.lang.Object o0;
        boolean pzReturnValue;
        pzReturnValue = pzPopulateRecentList08_01_01 ((java.lang.String) paramsArray[0], (com.lanritec.belvarex.pub.runtime.PublicAPI) paramsArray[1]);
        o0 = ((java.lang.Object) pzReturnValue);
        return o0;
    }

    /**
     * Returns true only when the recents query produced at least one row and the cache was
     * updated. It returns false when there are no rows, when the query fails, when a Work or Rule
     * key lacks a space, or when any exception escapes, including a null declareAction.
     */
    static public  final boolean pzPopulateRecentList08_01_01
    ( java.lang.String  declareAction , final com.lanritec.belvarex.pub.runtime.PublicAPI tools)
    {
        boolean pzReturnValue = false;
        PRSystemSettings oSystemSettings;
        ClipboardPage pg_declare;
        ClipboardProperty cp_recentList;
        ClipboardProperty cp_results;
        ClipboardPage pg_item;
        ClipboardPage browsePage;
        ClipboardPage cpLVContainer;
        ClipboardPage contentPage;
        ClipboardPage selectPage = null;
        ClipboardPage paramPage = null;
        Iterator iter;
        int pageCount = 0;

        try
        {
            oSystemSettings = ((PegaAPI)tools).getSystemSettings();
            // Thirty is the fallback limit, used when the dynamic setting cannot be parsed;
            // Integer.parseInt also throws NumberFormatException for a null setting, so a missing
            // setting lands here too.
            int maxRecord = 30;

            try
            {
                maxRecord = Integer.parseInt(oSystemSettings.getDynamic("Pega-UIEngine","pyMaxRecentsCount"));
            }
            catch (NumberFormatException e)
            {
                // Ignore and use default
            }
            pg_declare = tools.findPage( "Declare_pzRecentsCache" );
            cp_recentList = pg_declare.getIfPresent("pyRecentListItems");

            // Resets the stored count when the cache is empty, so pxPageCount reads 0 even if the
            // query below yields nothing and the count is never rewritten.
            if (cp_recentList == null || cp_recentList.size() == 0) {
                pg_declare.putString("pxPageCount","0");
            }
            // Create a Page List Object and fill in the prelim values
            browsePage = tools.createPage("Code-Pega-List","");
            browsePage.putString("pyObjClass", "System-User-Recents");
            // Set maximum number of pages we expect
            browsePage.putString("pyMaxRecords",maxRecord +"");

            // Create a List-View embed with details of the query
            cpLVContainer=tools.createPage("Rule-Obj-ListView",null);
            // contentPage is the query definition that the three clause builders read, so every
            // field and condition must be set on it before listSelectClause is called.
            contentPage=cpLVContainer.getPage(".pyContentSource");
            contentPage.putString("pxObjClass", "Embed-ListParams");
            // Labels A and B name the two conditions added below: A filters on the user and B on
            // the update time.
            contentPage.putString("pyCriteriaLogic", "A AND B");
            contentPage.putString("pyDataSource", "System-User-Recents");
            contentPage.putString("pyTranslateFromLocale","true");
            contentPage.putString("pyGetRowKey","false");
            contentPage.putString("pyRowKey", "");

            // Each selected column is described by setting pyField and pySort on selectPage and
            // then adding it to pySelectFields, and the same page is reused for every column.
            selectPage=tools.createPage("Embed-Fields",null);
            selectPage.putString("pyField",".pxUpdateOpName");
            selectPage.putString("pySort", "");
            contentPage.getProperty("pySelectFields").add(selectPage);

            paramPage=tools.createPage("Embed-WhenConditions",null);
            paramPage.putString("pyConditionLabel", "A");
            paramPage.putString("pyConditionFieldName",".pxUpdateOpName");
            paramPage.putString("pyConditionOperation", "=");
            paramPage.putString("pyCondValueCategory","singlevalue");
            // Condition A limits rows to those whose pxUpdateOpName equals the current requestor's
            // pyUserIdentifier.
            paramPage.putString("pyConditionValue1",tools.findPageWithException("pxRequestor").getString(".pyUserIdentifier"));
            paramPage.putString("pyConditionValue1String",tools.findPageWithException("pxRequestor").getString(".pyUserIdentifier"));
            contentPage.getProperty("pyParameters").add(paramPage);

            // The timestamp column is the only one given a sort direction; every later column
            // resets pySort to empty.
            selectPage.putString("pyField",".pxUpdateDateTime");
            // Only the exact string "merge" takes the incremental path; any other value rebuilds
            // the whole list.
            if (declareAction.equals("merge")){
                //get the latest timestamp among the currently recent items
                String updateTimeStamp = "";
                if (cp_recentList!=null && cp_recentList.size() > 0) {
                    // Entry 1 is the newest cached item because merged rows are always inserted at
                    // position 1. Its pxUpdateDateTime is the lower bound for the incremental
                    // query, and with an empty cache the bound stays an empty string.
                    updateTimeStamp = cp_recentList.getPageValue(1).getString("pxUpdateDateTime");
                }
                // Just select the recent items later to current recent list
                selectPage.putString("pySort", "A");
                paramPage.putString("pyConditionOperation", ">");
                paramPage.putString("pyConditionValue1", updateTimeStamp);
                paramPage.putString("pyConditionValue1String", updateTimeStamp);
            }
            else {
                // A full rebuild takes every row with a non-null timestamp, newest first, so
                // pxResults can be stored as the list directly.
                selectPage.putString("pySort","D");
                paramPage.putString("pyConditionOperation", "IsNotNull");
              }
            contentPage.getProperty("pySelectFields").add(selectPage);

            // paramPage is rewritten in place to become condition B on pxUpdateDateTime before it
            // is added a second time.
            paramPage.putString("pyConditionFieldName", ".pxUpdateDateTime");
            paramPage.putString("pyConditionLabel", "B");
            paramPage.putString("pyCondValueCategory","singlevalue");
            contentPage.getProperty("pyParameters").add(paramPage);


            selectPage.putString("pyField",".pyContentID");
            selectPage.putString("pySort", "");
            contentPage.getProperty("pySelectFields").add(selectPage);


            // Now fill in the list of fields
            selectPage.putString("pyField",".pyLabelRef");
            selectPage.putString("pySort", "");
            contentPage.getProperty("pySelectFields").add(selectPage);

            // Now fill in the list of fields

            selectPage.putString("pyField",".pyRecordKey");
            selectPage.putString("pySort", "");
            contentPage.getProperty("pySelectFields").add(selectPage);

            selectPage.putString("pyField",".pyExecute.pyAction");
            selectPage.putString("pySort", "");
            contentPage.getProperty("pySelectFields").add(selectPage);

            selectPage.putString("pyField",".pyDescriptionRef");
            selectPage.putString("pySort", "");
            contentPage.getProperty("pySelectFields").add(selectPage);
            
            // Now fill in the list of fields           
 
            selectPage.putString("pyField",".pyLabel");
            selectPage.putString("pySort", "");
            contentPage.getProperty("pySelectFields").add(selectPage);  
 

            selectPage.putString("pyField",".pyDescription");
            selectPage.putString("pySort", "");
            contentPage.getProperty("pySelectFields").add(selectPage);

            selectPage.putString("pyField",".pyContentType");
            selectPage.putString("pySort", "");
            contentPage.getProperty("pySelectFields").add(selectPage);

          // The select, where and sort clauses are produced from contentPage by runtime-linked
          // functions; see listSelectClause.
          String selectablecolumns = listSelectClause(contentPage);
          
            String whereClause = whereClause(contentPage);

            //Sort the list as per the sort order of the fields
          String sortClause = sortClause(contentPage);

          try {
            // For example, with clauses "select a, b", "where ..." and "order by ...", this yields
            // "select a, b from {CLASS:System-User-Recents} where ... order by ...".
            String sql =
              StringUtils.concat(0, selectablecolumns,
                                 " from {CLASS:", "System-User-Recents", "} ",
                                 whereClause, sortClause);
            final Database db = tools.getDatabase();

            // Rows land in browsePage.pxResults.
            db.executeRDB(sql, browsePage);

          } catch (DatabaseException dbe) {
           // Add this failing message back to the calling page's message pool
           browsePage.addMessage(dbe.getMessage());
           // A database failure is recorded as a message on browsePage and the method returns
           // false; the finally block still removes the temporary query pages.
           return pzReturnValue;
          } catch (Exception e) {
              // Add this failing message back to the calling page's message pool

              browsePage.addMessage(e.getMessage());
              return pzReturnValue;
          } finally {
            if(contentPage != null)
              contentPage.removeFromClipboard();
            if(selectPage != null)
              selectPage.removeFromClipboard();
            if(paramPage != null)
              paramPage.removeFromClipboard();
            // Also clears the pyReportParameters_temp page, if one is found, whichever way the
            // query ends.
            final ClipboardPage pyReportParameters_temp = tools.findPage("pyReportParameters_temp",true);
            if(pyReportParameters_temp != null)
              pyReportParameters_temp.removeFromClipboard();
          }
            // Everything below runs only when the query returned rows; otherwise pxPageCount is
            // left as it was and false is returned.
            cp_results = browsePage.getIfPresent("pxResults");
                if (cp_results != null && cp_results.size() != 0) {
                    iter = cp_results.iterator();
                    pg_item = null;
                    ClipboardPage pg_recentTemp = null;
                    while (iter.hasNext()) {
                        // Each pxResults element is a property wrapping one row page, which is
                        // updated in place.
                        pg_item = ((ClipboardProperty)iter.next()).getPageValue();
                        // Fill out the label and description from the correct place.      
                        String strLabel =  pg_item.getString("pyLabelRef"); 
                        String strDescription =  pg_item.getString("pyDescriptionRef");
                        String strImage =  pg_item.getString("pyImageRef");
                        
                        // A second lookup runs only when the row names at least one label or
                        // description expression; the values in pyLabelRef and pyDescriptionRef
                        // are placed verbatim into the SELECT list.
                        if (!strLabel.equals("") || !strDescription.equals("")) {
                            // The page name pyRecentItemTemp must match the name used in the
                            // prepared-value placeholder appended on the FROM clause below.
                            pg_recentTemp = tools.createPage("System-User-Recents","pyRecentItemTemp");
                            final ClipboardProperty cpPreparedValues = pg_recentTemp.getProperty(".pyPreparedValues");
                            // Only one row is wanted from the lookup query.
                            pg_recentTemp.putString("pyMaxRecords", "1");
                            final String contentType = pg_item.getString("pyContentType");
                              final String recordKey = pg_item.getString("pyRecordKey");
                            final StringBuilder sb = new StringBuilder();
                            sb.append("SELECT ");
                            
                            if (!strLabel.equals("")) {
                                  // With both references present the text becomes "SELECT <label>
                                  // AS pyLabel , <description> AS pyDescription FROM ...".
                                  sb.append(strLabel).append(" AS pyLabel ");
                            }
                            if (!strDescription.equals("")){
                                if (!strLabel.equals("")) {
                                      sb.append(", ");   
                                }                                
                                  sb.append(strDescription).append(" AS pyDescription ");
                            }
                                  sb.append("FROM " );
                                if(contentType.equals("Work"))
                                {
                                // For a record key such as "Alpha-Work W-12", key[0] is
                                // "Alpha-Work" and selects the table, while the full key is bound
                                // as the prepared value. A key without a space makes the whole
                                // method return false at once, leaving any later rows unprocessed.
                                String[] key = recordKey.split(" ");
                                if(key.length <= 1)
                                return pzReturnValue;

                                sb.append("{Class:").append(key[0]).append("}");
                                sb.append(" WHERE pyID= ");
                                // The key is bound through pyPreparedValues and referenced by the
                                // placeholder, instead of being written into the SQL text.
                                cpPreparedValues.add(recordKey);
                                }
                                else if(contentType.equals("Rule"))
                                {
                                // Rule keys follow the same split as Work keys, but they are
                                // matched on pzInsKey.
                                String[] key = recordKey.split(" ");
                                if(key.length <= 1)
                                return pzReturnValue;

                                sb.append("{Class:").append(key[0]).append("}");
                                sb.append(" WHERE pzInsKey= ");
                                cpPreparedValues.add(recordKey);
                                }
                                // The placeholder names the first prepared value on the temporary
                                // page, which holds the record key added above.
                                sb.append("{").append("pyRecentItemTemp").append(".pyPreparedValues").append("(1)}");
                              final Database db1 = tools.getDatabase();
                              try{
                              // A database failure on this lookup is ignored, so the row keeps
                              // whatever pyLabel and pyDescription it already has.
                              db1.executeRDB(sb.toString(), pg_recentTemp);
                              }  
                            catch(DatabaseException e){}
                              final ClipboardProperty cp_result = pg_recentTemp.getProperty("pxResults");
                              if(cp_result != null && cp_result.size() > 0)
                              {     
                              final ClipboardPage pg_result = cp_result.getPageValue(1);
                              
     
                              // Each aliased column is read under its mixed-case name first and
                              // then under its upper-case form, so a result whose column names
                              // come back upper-cased is still picked up.
                              if(!pg_result.getString("pyLabel").equals(""))
                              {
                              pg_item.putString("pyLabel", pg_result.getString("pyLabel")); 
                              }
                              else if(!pg_result.getString("PYLABEL").equals(""))
                              {
                                pg_item.putString("pyLabel", pg_result.getString("PYLABEL"));
                              } 
                              
                              if(!pg_result.getString("pyDescription").equals(""))
                              {
                              pg_item.putString("pyDescription", pg_result.getString("pyDescription")); 
                              }
                              else if(!pg_result.getString("PYDESCRIPTION").equals(""))
                              {
                                pg_item.putString("pyDescription", pg_result.getString("PYDESCRIPTION"));
                              }                      
                              }   
                        }
                        
                        //populate image from correct place
                        if(!strImage.equals("")) {
                            // Icons are resolved only for rows that carry a pyImageRef, have a
                            // class name and run where an Application page exists, and only for
                            // classes descending from Work-.
                            String strPyClassName = pg_item.getString("pyClassName");
                            ClipboardPage appPage = tools.findPage("Application");
                            try{
                                if (appPage!=null && !strPyClassName.equals("")) {                          

                                    String icon = "";
                                    final Dictionary dictionary = ThreadContainer.get().getDictionary();

                                    // First asks the case type rule for the class to report its
                                    // icon through the parameter page, using purpose GETICON.
                                    if (dictionary.getClassInfo("Work-").isAncestorOf(strPyClassName)) {
                                        HashStringMap keys = new HashStringMap();
                                        keys.putString("pxObjClass", "Rule-Obj-CaseType");
                                        keys.putString("pyClassName", strPyClassName);
                                        keys.putString("pyPurpose", "pyDefault");
                                        ParameterPage pp = new ParameterPage();
                                        pp.putString("pyCaseTypePurpose", "GETICON");
                                            try
                                            {
                                                                   
                                                tools.doAction(keys,null,pp);
                                                icon = pp.getString("pyTreeGridIconSelected");
                                            }
                                            catch (RuleNotFoundException rnfe) 
                                            {
                                                // A missing case type rule is not an error here; the
                                                // step status is backed out and the work metadata is
                                                // searched instead.
                                                tools.getStepStatus().backoutWorst();
                                            }
                                            if (icon==null ||icon.equals("") ) {
                                                // Scans the application's pyWorkMetaData. An exact
                                                // class match, compared trimmed and
                                                // case-insensitively, wins at once; otherwise the
                                                // deepest ancestor seen wins.
                                                Iterator iconIter = appPage.getProperty("pyWorkMetaData").iterator();
                                                String currentParentClass = "";

                                    while (iconIter.hasNext()) {
                                        final ClipboardPage workMetaData = ((ClipboardProperty)iconIter.next()).getPageValue();

                                        if (pg_item.getString("pyClassName").toUpperCase().trim().equals(workMetaData.getString("pyWorkTypeImplementationClassName").toUpperCase().trim())) {
                                            icon = workMetaData.getString("pyWorkIcon").trim();
                                            break;
                                        }
                                        if (dictionary.getClassInfo(workMetaData.getString("pyWorkTypeImplementationClassName").trim()).isAncestorOf(pg_item.getString("pyClassName"))) {
                                            if (currentParentClass.equals("")) {
                                                currentParentClass = workMetaData.getString("pyWorkTypeImplementationClassName").trim();
                                                icon = workMetaData.getString("pyWorkIcon").trim();
                                            } else {
                                                // An ancestor replaces the current choice only when
                                                // it lies below it. For item class A-B-C with
                                                // metadata for A-B and then A, A-B is kept because
                                                // A-B is not an ancestor of A.
                                                if (dictionary.getClassInfo(currentParentClass).isAncestorOf(workMetaData.getString("pyWorkTypeImplementationClassName").trim())) {
                                                    currentParentClass = workMetaData.getString("pyWorkTypeImplementationClassName").trim();
                                                    icon = workMetaData.getString("pyWorkIcon").trim();
                                                }
                                            }
                                        }
                                    }  
                                }                                    
                                if (!icon.equals(""))
                                {
                                    pg_item.putString("pyImage", icon);                                      
                                }                                  
                                }
                                }
                            }
                            catch(Exception e){}
                          }
                    }
                    // The temporary lookup page is removed once, after the loop; every iteration
                    // overwrites the same named page.
                    if (pg_recentTemp!=null) {
                        pg_recentTemp.removeFromClipboard();
                    }
                    pageCount=0;
                    if (cp_results!=null) { 
                        if (declareAction.equals("merge")) {
                            if (cp_recentList == null) {
                                cp_recentList = pg_declare.getProperty("pyRecentListItems");
                            }
                            // pageCount starts at the existing list size, before any overlap is
                            // removed.
                            pageCount = cp_recentList.size();
                            int rLen = cp_results.size();
                            ClipboardPage pg_recentItem;
                            ClipboardPage pg_result;
                            int counter = 0; // Remove overlapping entries between new query results and the existing list.
                            // Walks the cached list from the end, so removing entry i leaves
                            // entries 1..i-1 at their indices. It stops early once every new row
                            // has matched a cached entry, and each cached entry drops at most one
                            // match.
                            for (int i = pageCount; i>0 && counter!=rLen; i--) {
                                pg_recentItem = cp_recentList.getPageValue(i);
                                for (int j = 1; j<=rLen; j++) {
                                    pg_result = cp_results.getPageValue(j);
                                    if (pg_result.getString("pyRecordKey").equals(pg_recentItem.getString("pyRecordKey"))) {
                                        pg_recentItem.getParentProperty().removeFromClipboard();
                                        counter++;
                                        break;
                                    }
                                }
                            } 
                            iter = cp_results.iterator();
                            
                            // For example, 5 cached entries, 3 new rows and 1 overlap give 5 + 3 -
                            // 1 = 7.
                            pageCount = pageCount +rLen -counter;
                            while (iter.hasNext()) {
                                final ClipboardProperty cp_result = (ClipboardProperty)iter.next();                            
                                // Each new row goes in at position 1; with the ascending query the
                                // newest row ends up first.
                                cp_recentList.add(1,cp_result.getPageValue());
                            }
                        }
                        else { 
                            // A full rebuild simply replaces the list with the query results.
                            pg_declare.put("pyRecentListItems", cp_results);
                            pageCount = cp_results.size();
                        }
                    }
                    // Removes entry maxRecord+1 repeatedly until the count fits. With maxRecord 30
                    // and 32 entries, entry 31 is removed twice, leaving 30.
                    while (pageCount > maxRecord) { // remove entries that exceed the limit
                        ClipboardPage pg_current = cp_recentList.getPageValue(maxRecord+1);
                        pg_current.getParentProperty().removeFromClipboard();
                        pageCount--;
                    } 
                    // The stored count mirrors the final list length after merging and trimming.
                    pg_declare.putString("pxPageCount",String.valueOf(pageCount));
     
                    pzReturnValue = true;
                }
        } catch (Exception ex) {
            pzReturnValue = false;
        }
        return pzReturnValue;
    }

    /**
     * Entry 4 and entry 2 feed getRuleSetForUnqualifiedVersion.
     */
    static private final String[] pzMetadataString = {
        "pzPopulateRecentList","RULE-UTILITY-FUNCTION UIELEMENTMODEL PZPOPULATERECENTLIST #20180713T133348.130 GMT","08-01-01","20180713T133348.130 GMT","Pega-UIEngine","Final"    };

    public final String[] pzGetMetaData() {
        return pzMetadataString;
    }

    public static String[] getRuleSetForUnqualifiedVersion() {
        // Returns the fifth and then the third metadata entry.
        return new String[] { pzMetadataString[4], pzMetadataString[2] };
    }

    /**
     * Links to getListSelectClause in slot 0 on the first call, then reuses the cached call site.
     * If linking failed, the cached error is thrown again on every later call.
     */
    private static String listSelectClause(ClipboardPage arg0) {

    LinkageCell cell = LinkageCell.cells.get(0);
    if (cell == null) {
      try {
        String bindingName = "getListSelectClause--(ClipboardPage)";
        Lookup lookup = MethodHandles.lookup();
        // Bootstrap arguments are the lookup, the function name, its (ClipboardPage)String type,
        // the library name and the binding name; site relies on the type being at index 2.
        Object ret =
          LinkageCell.site(linkHandle(), lookup, "getListSelectClause", clipboardPageToStringType(),
                           "pega_wb_reportcontentbuilder", bindingName);
        cell = LinkageCell.keep(0, ret, null);
      } catch (LinkageError e) {
        cell = LinkageCell.keep(0, null, e);
      }
    }
    try {
      // invokeExact needs the call site's target to be exactly (ClipboardPage)String, which site
      // has already checked.
      return (String)((CallSite)cell.get()).getTarget().invokeExact(arg0);
    } catch (Throwable t) {
      // Rethrows whatever the target threw, checked exceptions included, without wrapping.
      throw LinkageCell.pass(t);
    }
  }

  /**
   * Shared bootstrap handle in slot 1, looked up once as a static method on
   * IdyLibraryCallLinkageHandler and used by all three clause builders.
   */
  private static MethodHandle linkHandle() {
    LinkageCell cell = LinkageCell.cells.get(1);
    if (cell == null) {
      try {
        Lookup lookup = MethodHandles.lookup();
        Object ret =
          lookup.findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType());
        cell = LinkageCell.keep(1, ret, null);
      } catch (ReflectiveOperationException e) {
        // Reflection failures are turned into the matching LinkageError so that the cached cell
        // can rethrow them.
        cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
      } catch (LinkageError e) {
        cell = LinkageCell.keep(1, null, e);
      }
    }
    return (MethodHandle)cell.get();
  }

  private static MethodType linkFunctionType() {

    // Type matches IdyLibraryCallLinkageHandler#linkFunction(Lookup, String, MethodType, Object[])
    Class<?>[] paramTypes =
      new Class<?>[] { Lookup.class, String.class, MethodType.class, Object[].class };
    return MethodType.methodType(CallSite.class, paramTypes);
  }

  private static MethodType clipboardPageToStringType() {
    Class<?>[] paramTypes = new Class<?>[] { ClipboardPage.class };
    return MethodType.methodType(String.class, paramTypes);
  }

  /**
   * Same linking scheme as listSelectClause, using slot 2 and getWhereClause.
   */
  private static String whereClause(ClipboardPage arg0) {
    LinkageCell cell = LinkageCell.cells.get(2);
    if (cell == null) {
      try {
        String bindingName = "getWhereClause--(ClipboardPage)";
        Lookup lookup = MethodHandles.lookup();
        Object temp =
          LinkageCell.site(linkHandle(), lookup, "getWhereClause",
                                            clipboardPageToStringType(), "pega_wb_reportcontentbuilder",
                                            bindingName);
        cell = LinkageCell.keep(2, temp, null);
      } catch (LinkageError e) {
        cell = LinkageCell.keep(2, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(arg0);
    } catch (Throwable t) {
      throw LinkageCell.pass(t);
    }
  }

  /**
   * Same linking scheme as listSelectClause, using slot 3 and getSortClause.
   */
  private static String sortClause(ClipboardPage arg0) {
    LinkageCell cell = LinkageCell.cells.get(3);
    if (cell == null) {
      try {
        String bindingName = "getSortClause--(ClipboardPage)";
        Lookup lookup = MethodHandles.lookup();
        Object temp =
          LinkageCell.site(linkHandle(), lookup, "getSortClause",
                                            clipboardPageToStringType(), "pega_wb_reportcontentbuilder",
                                            bindingName);
        cell = LinkageCell.keep(3, temp, null);
      } catch (LinkageError e) {
        cell = LinkageCell.keep(3, null, e);
      }
    }
    try {
      return (String)((CallSite)cell.get()).getTarget().invokeExact(arg0);
    } catch (Throwable t) {
      throw LinkageCell.pass(t);
    }
  }

  /**
   * Holds either a linked value or the LinkageError raised while linking it; once stored, a cell
   * never changes.
   */
  private static final class LinkageCell {

    /**
     * Slots: 0 select clause, 1 bootstrap handle, 2 where clause, 3 sort clause; all start null.
     */
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(4);
    final Object value;
    final LinkageError error;

    LinkageCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * If two threads link at once, compareAndSet keeps the first result and both return that
     * stored cell, so every caller sees the same value or error.
     */
    static LinkageCell keep(int index, Object item, LinkageError error) {
      cells.compareAndSet(index, null, new LinkageCell(item, error));
      return cells.get(index);
    }

    /**
     * Rethrows a stored linking error on every call instead of retrying the link.
     */
    Object get() {
      if (error != null)
        throw error;
      return value;
    }

    /**
     * Calls the bootstrap handle and accepts the result only if it is a CallSite whose target type
     * equals bootstrapArguments[2]. Errors propagate unchanged, and any other Throwable is wrapped
     * in BootstrapMethodError.
     */
    static Object site(final MethodHandle bootstrapMethod, final Object... bootstrapArguments) {
      Object callSite;
      try {
        // Invoke bootstrap method
        Object t = bootstrapMethod.invokeWithArguments(bootstrapArguments);
        // Checking the returned callsite
        if (!(t instanceof CallSite)) {
          throw new ClassCastException();
        }
        CallSite ret = (CallSite)t;
        MethodType targetType = (MethodType)bootstrapArguments[2];
        if (!ret.getTarget().type().equals(targetType)) {
          throw new WrongMethodTypeException();
        }
        callSite = t;
      } catch (java.lang.Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
      return callSite;
    }

    /**
     * Supports only bootstraps whose first parameter is Lookup, and passes the bootstrap result
     * through an identity handle of the class given at index 2.
     */
    static Object constant(final MethodHandle bootstrapMethod,
                           final Object... bootstrapArguments) {
      Object t;
      try {
        MethodType bootstrapMethodType = bootstrapMethod.type();
        if (bootstrapMethodType.parameterCount() >= 2 &&
            bootstrapMethodType.parameterType(0) == Lookup.class) {
          // bootstrap(Lookup, String, Class, ...)
          t = MethodHandles.identity((Class)bootstrapArguments[2]).invoke(bootstrapMethod.invokeWithArguments(bootstrapArguments));
        } else {
          throw new BootstrapMethodError();
        }
      } catch (java.lang.Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
      return t;
    }

    /**
     * Reuses a LinkageError cause when there is one; otherwise it maps the exception type to the
     * closest LinkageError, defaulting to IncompatibleClassChangeError, and attaches the original
     * cause.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      LinkageError ret;
      if (e.getCause() instanceof LinkageError) {
        ret = (LinkageError)e.getCause();
      } else {
        ret = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
          ret = new IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException) {
          ret = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
          ret = new NoSuchFieldError(e.getMessage());
        }
        ret.initCause(e.getCause() == null ? e : e.getCause());
      }
      return ret;
    }

    /**
     * Throws x unchecked through the generic cast; the RuntimeException return type only lets
     * callers write "throw pass(t)".
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
      throw (T)x;
    }
  }

}
