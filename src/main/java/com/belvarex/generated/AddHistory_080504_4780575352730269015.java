/*
 * Builds one history record for a clipboard object and queues it for a deferred database save.
 * AddHistory08_05_04 first resolves the top-level page and derives the History- class from that
 * page's class group. It then fills the audit fields: timestamp, system, requestor, performer,
 * flow and task details, memo, optional geolocation and optional substitution values. Finally it
 * saves the page and removes it from the clipboard. Helpers from other libraries are bound lazily
 * through method handles: each private helper reads its own slot in LinkageCell.cells, links a
 * CallSite on first use, and on later calls reuses that CallSite or rethrows the cached
 * LinkageError. invoke adapts the positional argument array of the Function interface to the
 * static procedure.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class AddHistory_080504_4780575352730269015 extends pega_procom_pegaprocomutilities implements Function {
    /**
     * The logger is keyed on the parent library class, so messages are reported under that
     * library's name rather than this class.
     */
    private static final LogHelper oLog = new LogHelper(pega_procom_pegaprocomutilities.class);

    public AddHistory_080504_4780575352730269015() {
    }
    
    /**
     * Unpacks oParams by position in this order: the tools object, the page, seven strings
     * (performer, flow name, flow type, task ID, task name, memo, message key) and the page to
     * embed. A shorter array or a wrong element type fails with an array or cast exception before
     * any work is done. It returns null because the procedure produces no value.
     */
    public Object invoke(Object oParams [ ]) throws Exception {
        AddHistory08_05_04((PublicAPI) oParams[0],(ClipboardPage) oParams[1],(String) oParams[2],(String) oParams[3],(String) oParams[4],(String) oParams[5],(String) oParams[6],(String) oParams[7],(String) oParams[8],(ClipboardPage) oParams[9]);
        return null;

    }

  /**
   * This Procedure is used to add a history page through this function call.
   **/
  
  public static final void AddHistory08_05_04 (PublicAPI aTools,ClipboardPage myPage,String myPerformer,String myFlowName,String myFlowType,String myTaskID, String myTaskName, String myMemo, String myMessageKey, ClipboardPage myPageToEmbed
)
	{
		// If we don't have a page, return
		if (myPage == null) return;

		PegaAPI api = (PegaAPI)aTools;

		// Check for Embedded and if so, move up the tree
		// skip validation if traversal to page in embed-list
		if ( myPage.isEmbedded() && ! myPage.getTopLevelPage().getClassName().equals("Code-Pega-List") )
			{
		      // History is written against the top-level object, so an embedded page is swapped
		      // for its top-level page, except when that top-level page is of class
		      // Code-Pega-List.
		      myPage = myPage.getTopLevelPage();
		    }

		ClipboardPage historyPage;

		// If this is a temporary object, don't try and write a history to it.
		if (myPage.getIfPresent(".pyTemporaryObject") != null)
		  {
		  // getProperty is reached only after getIfPresent has shown the property exists; a
		  // missing or false pyTemporaryObject lets the history be written.
		  if (myPage.getProperty(".pyTemporaryObject").toBoolean())
			  {
			  return;
		    }
		  }

		// Get the class group of the page passed in
		String classGroup;
		// The lookup uses the class of the possibly replaced page, so an embedded page's history
		// goes to its top-level object's class group.
		ClassInfo ci = aTools.getDictionary().getClassInfo(myPage.getClassName());

		// If class is not known, then we have nothing to create in History-,
		if (ci == null)
			{
		      return;
		}		  	 else
			{
		    // The group completes the history class name: a page whose pyClassGroup is Work-Claims
		    // gets a History-Work-Claims page.
		    classGroup = ci.fromDefinition("pyClassGroup");
		    }

		// Create a page to write to the history file to
		historyPage = aTools.createPage("History-" + classGroup,"");
		// A failed create is only logged; no exception is raised and nothing is saved.
		if (historyPage == null)
			{
			// Could not create page, report and return
			oLog.error(
					"Could not create a History page with class: "+"History-"+ classGroup);
		}		 else
			{

		  // Set the pxTimeCreated value; DX API requests use a unique timestamp, others a thread-unique one
		  String currentTimeStamp;
		  // The timestamp source is chosen before any other field is written; both helpers are
		  // linked lazily on first use.
		  boolean isRequestFromAPI = isRequestFromDXAPI();
		  if (isRequestFromAPI) {
			  currentTimeStamp = getCurrentTimeStampUnique();
		  } else {
			  currentTimeStamp = getThreadUniqueTimeStamp();
		  }
		  historyPage.putString("pxTimeCreated", currentTimeStamp);

		  // Copy various values from the model page to the history page
		  historyPage.putString("pxAddedBySystem", aTools.getRequestor().getNode().getSystemName());

		  // 	fill "pyPerformer" with UserName only if "myPerformer" not passed in or equal to the requestor ID
		  historyPage.putString("pxAddedByID", aTools.getProperty("pxRequestor.pxUserIdentifier").getStringValue());
		  // pxAddedByID is read back from the history page, so the comparison uses the identifier
		  // just stored. If myPerformer is empty, or equals that identifier (say both are
		  // operator1), pyPerformer takes the requestor's user name; any other value is stored as
		  // given.
		  if ( (myPerformer.equals("")) || (myPerformer.equals(historyPage.getString("pxAddedByID"))))
				{
			  historyPage.putString("pyPerformer", aTools.getProperty("pxRequestor.pxUserName").getStringValue());
		    }
		  	    else
		  			{
		  	      historyPage.putString("pyPerformer", myPerformer);
		  	    }

		  // The reference key comes from the linked getInstanceHandleFromPage helper, applied to
		  // the top-level page.
		  historyPage.putString("pxHistoryForReference", getInstanceHandleFromPage(aTools, myPage));
		  historyPage.putString("pxCoverInsKey", myPage.getString(".pxCoverInsKey"));

		  // If we have a flow name in the parm, then don't look at flow in page.
			if (myFlowName.equals("")) {
				// The flow name is taken from the argument first, then the flowName parameter,
				// then the page's own pyFlowName; the page value is used only when the page has no
				// pxFlow entries.
				myFlowName = aTools.getParamValue("flowName");
				if ( myFlowName.equals("")) 
				{
	                //See if we have a pxFlow embed; if not, take the name from the page
					ClipboardProperty pxFlow = myPage.getIfPresent(".pxFlow");
					if (pxFlow == null || pxFlow.size() == 0) {
						myFlowName = myPage.getString(".pyFlowName");
						// The flow type takes the raw page value before removeSpecialChars cleans
						// the name, so a caller-supplied myFlowType is overwritten in this branch.
						myFlowType = myFlowName;
						myFlowName = removeSpecialChars(myFlowName);
						historyPage.putString("pyFlowKey", myPage.getString(".pyFlowKey"));
					}
				}
			}
			// When no name is found, for example because pxFlow has entries but neither the
			// argument nor the parameter gives a name, no pyFlowName or pxTimeFlowStarted is
			// written and no flow page is consulted.
			if (!myFlowName.equals("")){

				//make sure the flow name is an unquoted value
				myFlowName = unquote(myFlowName);
				historyPage.putString("pyFlowName", myFlowName);

				// The unquoted name is the subscript into the pxFlow page group. getIfPresent
				// returns null when there is no such entry, and then type, task ID and task name
				// stay as passed.
				ClipboardProperty flowPageRef = myPage.getIfPresent(".pxFlow(" + myFlowName + ")");

				if (flowPageRef != null){
					ClipboardPage flowPage = (ClipboardPage)flowPageRef.getPageValue();

	            // OK, we have the flow page. Let's grab some info from it since
				// not provided
	              if (myFlowType.equals(""))
	                {
	                  // Only arguments left empty are filled from the flow page; non-empty
	                  // arguments always win.
	                  myFlowType = flowPage.getString(".pyFlowType");
	                }

	              if (myTaskID.equals(""))
	                {
	                  myTaskID = flowPage.getString(".pyCurrentFlowStep");
	                }

	              if (myTaskName.equals(""))
	                {
	                  myTaskName = flowPage.getString(".pyCurrentFlowStepLabel");
	                }

	              	historyPage.putString("pyFlowKey",
	              			flowPage.getString(".pxFlowInsKey"));

	              	historyPage.putString("pxTimeFlowStarted",
	              			flowPage.getString(".pxTimeFlowStarted"));
				}
			}
		  // Flow type and task ID are written even when empty, so the history page always carries
		  // both fields.
		  historyPage.putString("pyFlowType", myFlowType);
		  historyPage.putString("pyTaskID", myTaskID);

		  // Truncate the task name value to the column size
		  int taskNameLength = getColumnSize(historyPage.getClassName(), "pyTaskName");
		  // If pxGetColumnSize reports -1, the limit falls back to 128 characters. With a
		  // 64-character column, a 70-character task name keeps only its first 64 characters,
		  // while a 40-character name is stored whole.
		  if (taskNameLength == -1)
		  {
			  taskNameLength = 128;  // Default length for pyTaskName
		  }
		  if (myTaskName.length() > taskNameLength)
			{
		    historyPage.putString("pyTaskName", myTaskName.substring(0,taskNameLength));
		  	} else
		  	{
		    historyPage.putString("pyTaskName", myTaskName);
		    }

		  historyPage.putString("pyMemo", myMemo);
		  historyPage.putString("pyMessageKey", myMessageKey);
		  
		  boolean isTrackingEnabled = false;
		  // The when condition is evaluated on myPage after the top-level swap, not necessarily on
		  // the page the caller passed.
		  isTrackingEnabled =  callWhen(aTools, "pyGeolocationTrackingIsEnabled", myPage);

	        if (isTrackingEnabled)
				{
	                String strLat = aTools.getProperty("pxRequestor.pyLatitude").getStringValue();

	                  // Both coordinates are copied only when latitude is non-empty; longitude is
	                  // not checked on its own.
	                  if (! strLat.equals(""))
	                    {
	                      historyPage.putString("pxLatitude", strLat);
	                      historyPage.putString("pxLongitude", aTools.getProperty("pxRequestor.pyLongitude").getStringValue());
	                    }
				}// end if the tracking is enabled
		// map the myPageToEmbed page into pySubstitutionValues column, if included parameter
		// and the column is available
		if (myPageToEmbed != null)
			{
			// First validate that the pySubstitutionValues column is exposed
			boolean                 HaveSubValCol = false;
			ClassDefinition         ClassDef = aTools.getDatabase().getClassDef(historyPage.getClassName());
			// A missing class definition aborts with PRRuntimeError and nothing is saved, unlike
			// the unknown-class and failed-create cases, which return quietly.
			if (ClassDef==null)
				{
				throw new PRRuntimeError("History-List: Error reading Rule-Obj-Class History-");
		      		}
		    	else
				{
				try
					{
					// The substitution column is filled only when pySubstitutionValues is an
					// exposed database column. A DatabaseException while checking is rethrown as
					// PRRuntimeError carrying its message.
					HaveSubValCol = ClassDef.isPropertyExposed("pySubstitutionValues", aTools);
					}
				catch (DatabaseException e)
					{
					HaveSubValCol = false;
					throw new PRRuntimeError("History-List: Error validating History-.pySubstitutionValues as an exposed column.    Error: " + e.getMessage());
					}
		      		}
			if (HaveSubValCol == true)
				{
		     	// Every property of myPageToEmbed is flattened into one string. Properties A=x and
		     	// B=y give A, tab, x, tab, B, tab, y, tab, ending with a trailing tab.
		     	Collection              myValues = myPageToEmbed.values();
			Iterator                iter     = myValues.iterator();
			ClipboardProperty       myProp;
			StringBuffer            SubstitutionValues = new StringBuffer(1024);
			int                     idx = 0;
			String                  propName = "";
			while(iter.hasNext())
				{
				// Append each property as name<TAB>value<TAB>
				myProp  = (ClipboardProperty)iter.next();
				propName = myProp.getName();
				SubstitutionValues.append(propName);
				SubstitutionValues.append('\t');
				SubstitutionValues.append(myProp.getStringValue());
				SubstitutionValues.append('\t');
				// idx counts the properties and propName ends as the last one seen; both feed the
				// check below.
				idx++;
				}
			// The string is stored unless the page held exactly one property named pxObjClass. Two
			// properties, or one property with any other name, are stored; an empty page stores an
			// empty string because propName stays empty.
			if ((idx > 1) || (propName.trim().equals("pxObjClass") != true))
				{
				// Skip the copy when the page only holds pxObjClass
				historyPage.putString("pySubstitutionValues", SubstitutionValues.toString());
				}
	      		}
		} // end if we have a page to embed
		//save the page deferred
		try
		  {
		// Save errors are swallowed and only logged at debug level, and the page is removed from
		// the clipboard either way; when historyPage is null this whole block is skipped.
		aTools.getDatabase().saveDeferred(historyPage,true,false);
		  }
		catch( Exception e )
		  {
		  if (oLog.isDebugEnabled()) {oLog.debug(e);}
		  }

		  //remove history page from clipboard.
		  historyPage.removeFromClipboard();
		}
		}

	/**
	 * Fixed descriptor entries are read by index: 0 rule type name, 1 instance key, 2 version, 3
	 * runtime timestamp, 4 ruleset, 5 status; each label comment follows its entry.
	 */
	private static final String[] pzMetadataString = new String[] {
       "AddHistory",
	   // RuleTypeName
       "RULE-UTILITY-FUNCTION PEGAPROCOMUTILITIES ADDHISTORY #20210120T070840.553 GMT",
	   // pzInsKey
       "08-05-04",
	   // VersionNumber
       "20210120T070840.553 GMT",
	   // pzRuntimeLegacyTimestamp
       "Pega-ProCom",
	   // RuleSetName
	   "Final"
	   // RuleStatus
    };

    /**
     * Returns the shared static array itself, so a caller that writes into it changes the metadata
     * for every later caller.
     */
    public final String [ ] pzGetMetaData( ) {
      return pzMetadataString;
    }
    
    public static String[] getRuleSetForUnqualifiedVersion() {
       // Builds a new two-element array holding the ruleset name and the version, taken from slots
       // 4 and 2 in that order.
       return new String[] { pzMetadataString[4],
                                      pzMetadataString[2]
       };
    }
    
  /**
   * Each linked helper uses its own fixed slot in LinkageCell.cells: 0 here, 1 for the bootstrap
   * handle, 2 to 8 for the others. A slot is filled once and then reused.
   */
  private static boolean isRequestFromDXAPI() {
    LinkageCell cell = LinkageCell.cells.get(0);
    Object linked;
    if (cell != null) {
      linked = cell.get();
    } else {
      try {
        // On first use this links the CallSite through the bootstrap handle, passing the target
        // function name, its expected type, its library and its signature string. The result is
        // stored with keep, and if two threads race, both use whichever cell was stored first.
        linked = 
            LinkageCell.keep(
                0, 
                LinkageCell.site(
                    linkHandle(), 
                    MethodHandles.lookup(),
                    "pzIsRequestFromDXAPI",
                    booleanNoArgType(),
                    "pega_api_pzserviceapi", 
                    "pzIsRequestFromDXAPI--()"), 
                null)
                .get();
      } catch (LinkageError error) {
        // A link failure, including one raised by linkHandle, is cached in the slot. get() then
        // rethrows the same LinkageError on this call and every later one instead of retrying.
        linked = LinkageCell.keep(0, null, error).get();
      }
    }
    try {
      // invokeExact needs the call's static type to match the target exactly; the (boolean) cast
      // supplies the ()boolean descriptor that site() already checked the target against.
      return (boolean) ((CallSite) linked).getTarget().invokeExact();
    } catch (Throwable thrown) {
      // Anything the target throws, checked or not, is rethrown unchanged through pass. The throw
      // keyword only ends the statement for flow analysis, since pass never returns normally.
      throw LinkageCell.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Resolves the static linkFunction bootstrap once and caches it in slot 1; every other slot's
   * first link goes through this handle.
   */
  private static MethodHandle linkHandle() {
    LinkageCell cell = LinkageCell.cells.get(1);
    Object linked;
    if (cell != null) {
      linked = cell.get();
    } else {
      try {
        MethodHandle handle =
            MethodHandles.lookup().findStatic(
                IdyLibraryCallLinkageHandler.class,
                "linkFunction",
                linkFunctionType());
        linked = LinkageCell.keep(1, handle, null).get();
      } catch (ReflectiveOperationException error) {
        // Reflective lookup failures are mapped by failure to the matching LinkageError, so they
        // can be cached like any other link error.
        linked =
            LinkageCell.keep(1, null, LinkageCell.failure(error))
                .get();
      } catch (LinkageError error) {
        linked = LinkageCell.keep(1, null, error).get();
      }
    }
    return (MethodHandle) linked;
  }

  /**
   * The type is (Lookup, String, MethodType, Object[]) returning CallSite, which linkFunction must
   * match for findStatic to resolve it.
   */
  private static MethodType linkFunctionType() {
    Class<?>[] parameters =
        new Class<?>[] {
          MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class
        };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType booleanNoArgType() {
    Class<?>[] parameters = new Class<?>[] { };
    return MethodType.methodType(boolean.class, parameters);
  }

  /**
   * Follows the same pattern as isRequestFromDXAPI, using slot 2 to link the library's unique
   * timestamp function with a no-argument String type.
   */
  private static String getCurrentTimeStampUnique() {
    LinkageCell cell = LinkageCell.cells.get(2);
    Object linked;
    if (cell != null) {
      linked = cell.get();
    } else {
      try {
        linked = 
            LinkageCell.keep(
                2, 
                LinkageCell.site(
                    linkHandle(), 
                    MethodHandles.lookup(),
                    "getCurrentTimeStampUnique",
                    stringNoArgType(),
                    "pega_rules_datetime", 
                    "getCurrentTimeStampUnique--()"), 
                null)
                .get();
      } catch (LinkageError error) {
        linked = LinkageCell.keep(2, null, error).get();
      }
    }
    try {
      return (String) ((CallSite) linked).getTarget().invokeExact();
    } catch (Throwable thrown) {
      throw LinkageCell.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType stringNoArgType() {
    Class<?>[] parameters = new Class<?>[] { };
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * The slot 3 counterpart, which links the thread-unique timestamp function.
   */
  private static String getThreadUniqueTimeStamp() {
    LinkageCell cell = LinkageCell.cells.get(3);
    Object linked;
    if (cell != null) {
      linked = cell.get();
    } else {
      try {
        linked = 
            LinkageCell.keep(
                3, 
                LinkageCell.site(
                    linkHandle(), 
                    MethodHandles.lookup(),
                    "pxGetCurrentTimeStampThreadUnique",
                    stringNoArgType(),
                    "pega_rules_datetime", 
                    "pxGetCurrentTimeStampThreadUnique--()"), 
                null)
                .get();
      } catch (LinkageError error) {
        linked = LinkageCell.keep(3, null, error).get();
      }
    }
    try {
      return (String) ((CallSite) linked).getTarget().invokeExact();
    } catch (Throwable thrown) {
      throw LinkageCell.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Uses slot 4; tools and page are passed straight through, and the target type must be
   * (PublicAPI, ClipboardPage) returning String.
   */
  private static String getInstanceHandleFromPage(
      PublicAPI tools, ClipboardPage page) {
    LinkageCell cell = LinkageCell.cells.get(4);
    Object linked;
    if (cell != null) {
      linked = cell.get();
    } else {
      try {
        linked = 
            LinkageCell.keep(
                4, 
                LinkageCell.site(
                    linkHandle(), 
                    MethodHandles.lookup(),
                    "getInstanceHandleFromPage",
                    instanceHandleType(),
                    "pega_rules_default", 
                    "getInstanceHandleFromPage--(Activity,Page)"), 
                null)
                .get();
      } catch (LinkageError error) {
        linked = LinkageCell.keep(4, null, error).get();
      }
    }
    try {
      return (String) ((CallSite) linked).getTarget().invokeExact(tools, page);
    } catch (Throwable thrown) {
      throw LinkageCell.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType instanceHandleType() {
    Class<?>[] parameters = new Class<?>[] { PublicAPI.class, ClipboardPage.class };
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Uses slot 5, with a target that takes and returns one String.
   */
  private static String removeSpecialChars(String value) {
    LinkageCell cell = LinkageCell.cells.get(5);
    Object linked;
    if (cell != null) {
      linked = cell.get();
    } else {
      try {
        linked = 
            LinkageCell.keep(
                5, 
                LinkageCell.site(
                    linkHandle(), 
                    MethodHandles.lookup(),
                    "removeSpecialChars",
                    stringArgType(),
                    "pega_rules_default", 
                    "removeSpecialChars--(String)"), 
                null)
                .get();
      } catch (LinkageError error) {
        linked = LinkageCell.keep(5, null, error).get();
      }
    }
    try {
      return (String) ((CallSite) linked).getTarget().invokeExact(value);
    } catch (Throwable thrown) {
      throw LinkageCell.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType stringArgType() {
    Class<?>[] parameters = new Class<?>[] { String.class };
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Uses slot 6, with the same String-to-String type as removeSpecialChars.
   */
  private static String unquote(String value) {
    LinkageCell cell = LinkageCell.cells.get(6);
    Object linked;
    if (cell != null) {
      linked = cell.get();
    } else {
      try {
        linked = 
            LinkageCell.keep(
                6, 
                LinkageCell.site(
                    linkHandle(), 
                    MethodHandles.lookup(),
                    "unquote",
                    stringArgType(),
                    "pega_rules_default", 
                    "unquote--(String)"), 
                null)
                .get();
      } catch (LinkageError error) {
        linked = LinkageCell.keep(6, null, error).get();
      }
    }
    try {
      return (String) ((CallSite) linked).getTarget().invokeExact(value);
    } catch (Throwable thrown) {
      throw LinkageCell.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Uses slot 7; the int result is returned as is, and the caller treats -1 as no known size.
   */
  private static int getColumnSize(String className, String propertyName) {
    LinkageCell cell = LinkageCell.cells.get(7);
    Object linked;
    if (cell != null) {
      linked = cell.get();
    } else {
      try {
        linked = 
            LinkageCell.keep(
                7, 
                LinkageCell.site(
                    linkHandle(), 
                    MethodHandles.lookup(),
                    "pxGetColumnSize",
                    intStringsType(),
                    "pega_rules_utilities", 
                    "pxGetColumnSize--(String,String)"), 
                null)
                .get();
      } catch (LinkageError error) {
        linked = LinkageCell.keep(7, null, error).get();
      }
    }
    try {
      return (int) ((CallSite) linked).getTarget().invokeExact(className, propertyName);
    } catch (Throwable thrown) {
      throw LinkageCell.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType intStringsType() {
    Class<?>[] parameters = new Class<?>[] { String.class, String.class };
    return MethodType.methodType(int.class, parameters);
  }

  /**
   * Uses slot 8; the when rule name and page are passed to the linked callWhen, whose boolean
   * result is returned as is.
   */
  private static boolean callWhen(
      PublicAPI tools, String whenName, ClipboardPage page) {
    LinkageCell cell = LinkageCell.cells.get(8);
    Object linked;
    if (cell != null) {
      linked = cell.get();
    } else {
      try {
        linked = 
            LinkageCell.keep(
                8, 
                LinkageCell.site(
                    linkHandle(), 
                    MethodHandles.lookup(),
                    "callWhen",
                    callWhenType(),
                    "pega_rules_utilities", 
                    "callWhen--(PublicAPI,String,ClipboardPage)"), 
                null)
                .get();
      } catch (LinkageError error) {
        linked = LinkageCell.keep(8, null, error).get();
      }
    }
    try {
      return (boolean) ((CallSite) linked).getTarget().invokeExact(tools, whenName, page);
    } catch (Throwable thrown) {
      throw LinkageCell.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType callWhenType() {
    Class<?>[] parameters =
        new Class<?>[] { PublicAPI.class, String.class, ClipboardPage.class };
    return MethodType.methodType(boolean.class, parameters);
  }

  /**
   * Holds one link result per slot: either a value (a CallSite or the bootstrap handle) or the
   * LinkageError raised while producing it. Once stored, a cell is never replaced.
   */
  private static final class LinkageCell {
    /**
     * Nine slots, indices 0 to 8, one per linked call in this class; a slot stays null until its
     * first use.
     */
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(9);

    final Object value;
    final LinkageError error;

    LinkageCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static LinkageCell keep(int index, Object value, LinkageError error) {
      // compareAndSet stores only while the slot is still empty, and reading the slot back returns
      // the winning cell, so racing first calls agree on one outcome.
      cells.compareAndSet(index, null, new LinkageCell(value, error));
      return cells.get(index);
    }

    Object get() {
      // A cell holding an error throws it on every access; the value is returned only when linking
      // succeeded.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args reach the bootstrap in order, so args[2] is the requested MethodType. The result must
     * be a CallSite whose target has exactly that type, and any non-Error failure, including those
     * two checks, surfaces as BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object instance = bootstrap.invokeWithArguments(args);
        if (!(instance instanceof CallSite)) {
          throw new ClassCastException();
        }
        MethodType expectedType = (MethodType) args[2];
        MethodType actualType = ((CallSite) instance).getTarget().type();
        if (!actualType.equals(expectedType)) {
          throw new WrongMethodTypeException();
        }
        return instance;
      } catch (Error err) {
        throw err;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Class<?> desiredType = (Class<?>) args[2];
        return MethodHandles.identity(desiredType).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error err) {
        throw err;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    /**
     * Returns a LinkageError cause unchanged. Otherwise it picks IllegalAccessError,
     * NoSuchMethodError or NoSuchFieldError by exception type, falling back to
     * IncompatibleClassChangeError, and chains the original cause, or the exception itself when
     * there is none.
     */
    static LinkageError failure(ReflectiveOperationException ex) {
      if (ex.getCause() instanceof LinkageError) {
        return (LinkageError) ex.getCause();
      }
      LinkageError e = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException) {
        e = new IllegalAccessError(ex.getMessage());
      }
      if (ex instanceof NoSuchMethodException) {
        e = new NoSuchMethodError(ex.getMessage());
      }
      if (ex instanceof NoSuchFieldException) {
        e = new NoSuchFieldError(ex.getMessage());
      }
      e.initCause(ex.getCause() == null ? ex : ex.getCause());
      return e;
    }

    /**
     * Rethrows any Throwable without declaring it: the unchecked cast to T is erased, so checked
     * exceptions pass through callers that declare none.
     */
    static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
      throw (T) exception;
    }
  }
}
