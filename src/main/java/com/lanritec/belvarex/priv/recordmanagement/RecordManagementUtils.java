/*
 * Wraps clipboard, database and activity-stack operations of the tools object into static helpers
 * for record-management activities: opening instances by keys or by handle, committing and rolling
 * back, copying and removing pages, calling activities and writing history. Most helpers work on
 * requestor state reached through the tools object, such as the thread page's pyXMLStream stream,
 * the current parameter page and the step status. After a successful open, and around a commit,
 * the thread's auto-populate flag is switched off and its prior value is restored in a finally
 * block. Helpers that push a stack frame unwind it in a finally block. pzOpenParamSetup normalises
 * open parameters, pxGetFormType decides between form and harness rendering, and pzOpenHarness
 * then uses those parameters.
 */
package com.lanritec.belvarex.priv.recordmanagement;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

import java.util.List;
import java.util.ListIterator;

/**
 * Holds only static helpers and constants with no instance state, so each call works only on what
 * the tools object and the passed pages carry.
 */
public class RecordManagementUtils
{
    /**
     * Evaluated once when the class loads, which registers the revision identifier string with
     * ModuleVersion.
     */
    private final static String VERSION = ModuleVersion.register("$Id: RecordManagementUtils.java 197238 2016-06-10 13:24:34Z DevUser $");

    private static final LogHelper oLog = new LogHelper(RecordManagementUtils.class);
    /**
     * Property names used as keys when building lookup maps and reading instance keys; RETURNPAGE
     * names the fallback page that showReturnPage renders.
     */
    private static final String CLASSNAME = "pyClassName";
    private static final String OBJCLASS = "pxObjClass";
    private static final String INSKEY = "pzInsKey";
    private static final String STREAMNAME = "pyStreamName";
    private static final String ACTIVITYNAME = "pyActivityName";
    protected static final String RETURNPAGE = "pyReturnToClient";
    /**
     * Class-name prefix; it is joined with "RuleSet-Version" to key the ruleset-version lookup,
     * and used alone as the class of a newly made return page.
     */
    private static final String RULE = "Rule-";

    
    ///////////////////////////////
    // Start of Library Functions 
    //////////////////////////////
    
    protected static void objOpen(     
    		PegaAPI tools, 
    		ClipboardPage aTarget, 
    		String aStepPageName,
    		String aLockInfoPageName,
    		boolean aLock,
    		boolean aUnlockOnCommit) throws DatabaseException
    {   
        
//    	Check for LockInfo parameters
//
            boolean bDeletePageOnNoErrors=false;
            // Opens the instance whose keys are on aTarget, copies the result into aTarget and
            // makes it the step page named aStepPageName. On a miss it sets a severity-30
            // "Database-Instance-NotFound" status listing the keys instead of throwing. A
            // lock-info page is looked up only when a non-empty name is given; otherwise null goes
            // to the open call.
            ClipboardPage cpOpenResult = null;
            ClipboardPage cpLockInfo = null;
            if (aLockInfoPageName != null && aLockInfoPageName.length() != 0)
            {
             	cpLockInfo = tools.findPage(aLockInfoPageName);
             	if (cpLockInfo == null)
             	{
             		// The flag records that no page of that name existed before this call, so it
             		// may be removed below if the open leaves it empty; a page the caller already
             		// had is never removed.
             		bDeletePageOnNoErrors = true;
             		cpLockInfo = tools.findPage(aLockInfoPageName,false);
             	}
            }
       
			// The caller's lock and unlock-on-commit choices pass straight through; a null result
			// means no instance matched the keys on aTarget.
			cpOpenResult = tools.getDatabase().open(aTarget, true, aLock, aUnlockOnCommit, cpLockInfo);
	        if (cpOpenResult != null)
	        {
	        	// The current flag is saved first so the finally block puts back whatever the
	        	// caller had, including true, instead of blindly re-enabling it.
	        	boolean autoPopulateDisabledStatus = tools.getThread().getDisableAutoPopulate();
	        	try
	        	{
	        		tools.getThread().setDisableAutoPopulate(true);                
	        		
	        		// replace keeps the aTarget object itself, so references the caller holds see
	        		// the opened contents; auto-populate stays off while the contents are swapped
	        		// in.
	        		aTarget.replace(cpOpenResult);            	            
	        		tools.setStepPage(aStepPageName, aTarget);
	        	}
	        	finally
	        	{
	        		tools.getThread().setDisableAutoPopulate(autoPopulateDisabledStatus);
	        	}
	        	//Only delete lockinfo page if it was created locally and is empty	            
	        	if (cpLockInfo != null && cpLockInfo.isEmpty() && bDeletePageOnNoErrors)
	        	{
	        		cpLockInfo.removeFromClipboard();
	        	}	
	        }
	        else
	        {
	            // The key list comes from PegaDatabase.generateKeyList, reached through a cast of
	            // the database object, so the status names the keys that found nothing.
	            tools.getStepStatus().set(30, "Database-Instance-NotFound", ((PegaDatabase)tools.getDatabase()).generateKeyList(aTarget));           
	        }
	        
    }
    
    
    public static ClipboardPage objOpenByHandle(     
    		PegaAPI tools, 
    		String aHandle,
    		String aStepPageName,
    		String aLockInfoPageName,
    		boolean aLock,
    		boolean aUnlockOnCommit) throws DatabaseException
    {   
    	// Same flow as objOpen, but opens by instance handle and binds the returned page itself as
    	// the step page instead of copying into a target. The caller gets that page back, or null
    	// on a miss, and in that case the handle itself is reported in the not-found status.
    	ClipboardPage cpOpenResult = null;
        ClipboardPage cpLockInfo = null;
        boolean bDeletePageOnNoErrors = false;
        
        if (aLockInfoPageName != null && aLockInfoPageName.length() != 0)
        {
        	cpLockInfo = tools.findPage(aLockInfoPageName);
            if (cpLockInfo == null)
            {
            	
            	bDeletePageOnNoErrors = true;
            	cpLockInfo = tools.findPage(aLockInfoPageName,false);
            }
        }
    	
        cpOpenResult = tools.getDatabase().open(aHandle, true, aLock, aUnlockOnCommit, cpLockInfo);
        
        if (cpOpenResult != null)
        {
            boolean autoPopulateDisabledStatus = tools.getThread().getDisableAutoPopulate();
        	try
        	{
        		tools.getThread().setDisableAutoPopulate(true);                
        		// The opened page object is bound directly, so there is no replace step here.
        		tools.setStepPage(aStepPageName, cpOpenResult);
        	}
        	finally
        	{
        		tools.getThread().setDisableAutoPopulate(autoPopulateDisabledStatus);
        	}                
            //Only delete lockinfo page if it was created locally and is empty
            if (cpLockInfo != null && cpLockInfo.isEmpty() && bDeletePageOnNoErrors)
            {
            	cpLockInfo.removeFromClipboard();
            }	
            	
        }
        else
        {
        	tools.getStepStatus().set(30, "Database-Instance-NotFound", aHandle );           
        }
        
        return cpOpenResult;
        
    }
 
    
    public static void pageRemove(ClipboardPage aPage)
    {
        // Null pages are ignored. When the page sits under a parent property, that whole property
        // is removed; a top-level page removes itself.
        if (aPage != null)
        {
            ClipboardProperty parent = aPage.getParentProperty();
            if (parent != null)
                parent.removeFromClipboard();
            else
                aPage.removeFromClipboard();
        }
    }

    public static void showProperty(PegaAPI tools, String value)
    {
        // Writes the value to the thread page's pyXMLStream, the same slot that showApplet and
        // showAppletData fill for output.
        tools.getThread().getThreadPage().putString("pyXMLStream",value);
    }

    

    public static boolean stepStatusFail(PegaAPI tools)
    {
        // True only when the latest severity text begins with "FAIL"; any other text, such as a
        // warning level, counts as not failed.
        return (tools.getStepStatus().getLatestSeverityText().startsWith("FAIL"));
    }

    
    
    public static void call(PegaAPI tools, String ruleName, ClipboardPage primaryPage, ParameterPage parameterPage)
    {
        // The activity is found by name and by the class read from the "objClass" parameter, which
        // becomes an empty string when absent.
        StringMap openRule = new HashStringMap();
        openRule.put(ACTIVITYNAME,ruleName);
        openRule.put(CLASSNAME,getParamAsString(parameterPage,"objClass"));
        // A frame labelled "Call <ruleName>" is pushed so the activity runs in its own context.
        // The finally block unwinds it and then forward-chains, so both happen even when the
        // activity throws.
        PRStackFrame activityFrame = tools.pushStackFrame("Call ".concat(ruleName), parameterPage, false, true);
        try
        {
            tools.doActivity(openRule, primaryPage, parameterPage);
        }
        finally
        {
            tools.unwind(activityFrame, true);
            tools.getInfEngUtils().forwardChain(tools);
        }
    }

    
    public static void invoke(PegaAPI tools, String ruleName, ClipboardPage primaryPage, ParameterPage parameterPage, String explicitClass)
    {
        // explicitClass must be non-null, since String.concat throws NullPointerException on null;
        // the label becomes "Call <class>.<rule>", e.g. "Call Work-.Save".
        PRStackFrame activityFrame = tools.pushStackFrame("Call ".concat(explicitClass).concat(".").concat(ruleName), parameterPage, false, true);
        try
        {
            // Unlike call, the class comes from explicitClass rather than from the parameter page,
            // with "@baseclass" passed alongside it.
            tools.invokeActivity(primaryPage, parameterPage, ruleName, "@baseclass", explicitClass);
        }
        finally
        {
            tools.unwind(activityFrame, true);
            tools.getInfEngUtils().forwardChain(tools);
        }
    }

    public static void showHtml(PegaAPI tools, LogHelper aLog, String aHtmlStream, boolean isReadOnly, String aHtmlFrame)
    {        
            // Reads the requestor's suppress-show setting and, at debug level only, logs whether
            // show output is suppressed.
            boolean suppressShowMethod = tools.getThread().getRequestor().getSuppressShowMethod();        
        
            if (aLog.isDebugEnabled())
            {
                if (suppressShowMethod)
                {
                    aLog.debug("Show method output is SUPPRESSED.");   
                }
                else
                {
                    aLog.debug("Show method output is NOT suppressed.");
                }                    
            }        	      

    }   

    
    public static boolean isRuleApprovalRequired(PublicAPI tools, String strRuleSet, String strRuleSetVersion)
    {
        boolean bVersionRequiresApproval = false;

        // strRuleSetVersion must be non-null; an empty version returns false at once with no
        // database lookup.
        if (!strRuleSetVersion.equals(""))
        {
            StringMap keyParams = new HashStringMap();
            keyParams.putString("pxObjClass", RULE + "RuleSet-Version");
            keyParams.putString("pyRuleSetName", strRuleSet);
            keyParams.putString("pyRuleSetVersionID", strRuleSetVersion);
            try
            {
                // Opens the ruleset-version instance keyed by ruleset name and version ID; a
                // missing instance leaves the answer false.
                ClipboardPage pg_RulesetPage = tools.getDatabase().open(keyParams,false);
                if (pg_RulesetPage!=null)
                {
                    String strVersionRequiresApproval = pg_RulesetPage.getString("pyRequiresApproval");
                    // parseBoolean yields true only for "true" in any letter case, so a null,
                    // empty or other value means no approval is required.
                    bVersionRequiresApproval = Boolean.parseBoolean(strVersionRequiresApproval);
                }
            }
            catch (Exception e)
            {
                // Lookup failures are swallowed and the method answers false; the stack trace is
                // printed only when debug logging is on.
                if (oLog.isDebugEnabled())
                    e.printStackTrace();
            }
        }
        return bVersionRequiresApproval;
    }

    
    
    
    public static void showApplet
    (		PegaAPI tools, 
    		ClipboardPage aStepPage, 
    		String aStepPageName) 
    {
    	
    	String xml="";
    	
        // A null page fails with InvalidReferenceException naming the requested step page before
        // any state changes.
        if (aStepPage == null)
        {
            throw new InvalidReferenceException(aStepPageName, "this step page does not exist and cannot be shown");
        }

        // Inference is switched off only while the page is serialised, and the earlier setting is
        // restored even if getXML throws.
        boolean oldInferenceEngineActiveValue = tools.setInferenceEngineActive(false);
        try
        {
            xml = aStepPage.getXML((byte) 42, true);
        }
        finally
        {
            tools.setInferenceEngineActive(oldInferenceEngineActiveValue);
        }

        // Records the shown instance as "pzInsKey=<key>" in pxLastStream, then puts the XML into
        // pyXMLStream.
        tools.getThread().getThreadPage().putString("pxLastStream", StringUtils.concat(0,INSKEY + "=",aStepPage.getString(INSKEY))); 
        tools.getThread().getThreadPage().putString("pyXMLStream",xml);

    }   
    
    public static void showAppletData(PegaAPI tools, String AppletName, String AppletStream)
    {
        try
        {
            // Names the handler in the response headers page, then supplies the stream; a
            // PRRuntimeException is logged and not rethrown.
            ClipboardPage headers = tools.getThread().getRequestor().getRequestorPage().getPage("pyHTTPResponseHeaders");
            headers.putString("pxHandler", AppletName);
            tools.getThread().getThreadPage().putString("pyXMLStream",AppletStream);
        }
        catch (PRRuntimeException e)
        {
            oLog.error("Error in showAppletData");
            e.printStackTrace();
        }
    } 

    
    
    public static String pxGetFormType(PegaAPI tools, String objClass)
    {
         String strFormType = "";
         // Starts from the dictionary's form type and treats an empty answer as "Form".
         strFormType = tools.getDictionary().getFormType(objClass);
         if (strFormType.equals(""))
             strFormType = "Form";
         // A "Harness" answer is kept only when a Rule-HTML-Section with stream RuleFormLayout is
         // found for the class and its pyClassName matches objClass ignoring case. For example, a
         // lookup for "Work-Order" that returns "WORK-ORDER" keeps "Harness", while a missing
         // section or another class gives "Form".
         if (strFormType.equals("Harness"))
         {
             ClipboardPage pg = tools.getPrimaryPage();
             try
             {
            StringMap Keys = new com.lanritec.belvarex.pub.util.HashStringMap();
            Keys.putString("pxObjClass", "Rule-HTML-Section");
            Keys.putString("pyClassName", objClass);
            Keys.putString("pyStreamName", "RuleFormLayout");
            pg = tools.getDatabase().open(Keys, false);
            if (pg != null)
            {
              String strClassName = pg.getString(".pyClassName");
              if (strClassName.toUpperCase().equals(objClass.toUpperCase()))
              {
                strFormType = "Harness";
              }
              else
              {
                strFormType = "Form";
              }
            }
            else
            {
              strFormType = "Form";
            }
             }
             catch (Exception ex)
             {
                 // If the lookup throws, the value stays "Harness" as the dictionary gave it,
                 // unlike a plain miss.
                 if (oLog.isDebugEnabled())
                     ex.printStackTrace();
             }
         }
         return strFormType;
    }
    
    public static boolean when(PegaAPI tools, String aWhenName)
    {
        // Evaluates the named when condition, with empty strings for the other two arguments.
        return tools.invokeWhen(aWhenName,"","");
    }

    public static String fetchPage(PegaAPI tools, String insHandle)
    {
        // Runs ManageRuleFormPages with Action FETCH on a fresh unnamed page and returns the
        // PageName value the activity leaves on the parameter page.
        HashStringMap keys = new HashStringMap();
        	keys.putString("pxObjClass", "Rule-Obj-Activity");
        	keys.putString("pyClassName", "@baseclass");
       		keys.putString("pyActivityName", "ManageRuleFormPages");

        ClipboardPage emptyPage = tools.createPage("@baseclass","");
        ParameterPage paramPage = new ParameterPage();
        paramPage.putParamValue("InsHandle",insHandle);
        paramPage.putParamValue("Action","FETCH");
        tools.doActivity(keys,emptyPage,paramPage);
        return paramPage.getString("PageName");
    }
    
    // Start of Activity Functions
    /////////////////////////////////////////////////////////////////////////////////////////////////
    
    
    public static void showReturnPage(PegaAPI aTools, ClipboardPage returnPage)
    {
        // Clears the response handler and then renders returnPage. When returnPage is null it uses
        // the pyReturnToClient page, giving it class "Rule-" when the first lookup finds nothing.
        // The headers page must exist, because its getPage result is used without a null check.
        ClipboardPage headers = aTools.getThread().getRequestor().getRequestorPage().getPage("pyHTTPResponseHeaders");
        headers.putString("pxHandler","");
        if (returnPage == null)
        {
            // The lookup with true is tried first; only when it finds nothing is the second form
            // used, and that page gets a class before it is shown.
            returnPage = aTools.findPage(RETURNPAGE, true);
            if (returnPage == null)
            {
                returnPage = aTools.findPage(RETURNPAGE, false);
                returnPage.putString("pxObjClass", RULE);
            }
        }
        showApplet(aTools, returnPage, RETURNPAGE);
    }
    
    public static void pageSetMessages(ClipboardPage aStepPage, ClipboardPage aTargetPage, String message)
    {
        if (aTargetPage == null)
        {
            // A null target page throws before anything is read; aStepPage must be non-null
            // whenever message is non-null.
            throw new InvalidReferenceException("", "this step page does not exist and cannot be modified");
        }
        
        String keyToPass = aTargetPage.getString(INSKEY);
        
        if( message != null && true)
        {
            // The step page's pyRefToFocusKey is appended to the message text, and the message is
            // attached under the target page's own pzInsKey.
            String messageToAdd = message + aStepPage.getString(".pyRefToFocusKey");
            
            aTargetPage.addMessageWithKey(messageToAdd, keyToPass);
        }
        
    }
    
    public static void pzOpenParamSetup(PegaAPI aTools, ClipboardPage aMyStepPage)
    {
      String strKeys = "";
      // Normalises open parameters in a fixed order: key string, handle, class, form type, format,
      // create flag and purpose. Later steps read values that earlier steps wrote, so reordering
      // them changes the result.
      String pageClass = aTools.getParamValue("ObjClass");

      if (pageClass.length()>0)
      {
        // Builds pyKeys from the class's key properties and the matching parameter values. Each
        // non-empty key name gets a leading "&", so keys A and B with values 1 and 2 give
        // "&A=1&B=2".
        ClassDefinition cd = aTools.getDatabase().getClassDef(pageClass);
        if (cd != null)
        {
            List listKeys = cd.getKeyPropertyList();
            ListIterator iterKeys = listKeys.listIterator();
            while (iterKeys.hasNext())
            {
                String strKeyName = (String)iterKeys.next();
                if (!strKeyName.equals(""))
                    strKeys = strKeys + "&";
                strKeys = strKeys + strKeyName + "=" + aTools.getParamValue(strKeyName);
            }
        }
      }

      // pyKeys is written only when some key text was built, so an unknown class or a class
      // without keys leaves any earlier pyKeys untouched.
      if (!strKeys.equals(""))
        aTools.putParamValue("pyKeys",strKeys);

      // insHandle only fills an empty openHandle, but a non-empty InsHandle below replaces
      // openHandle outright, so InsHandle wins when both are given.
      if (aTools.getParamValue("openHandle").equals("") && 
          !aTools.getParamValue("insHandle").equals(""))
          aTools.putParamValue("openHandle",aTools.getParamValue("insHandle"));
      
      if (!aTools.getParamValue("InsHandle").equals("") )
          aTools.putParamValue("openHandle",aTools.getParamValue("InsHandle"));

      // objClass takes precedence over pxObjClass; if neither is set, ObjClass keeps the value it
      // came in with.
      if (!aTools.getParamValue("objClass").equals("") )
        aTools.putParamValue("ObjClass",aTools.getParamValue("objClass"));
      else if (!aTools.getParamValue("pxObjClass").equals(""))
        aTools.putParamValue("ObjClass",aTools.getParamValue("pxObjClass"));

      
      // With no class yet, the class is taken from the first space-separated token of the handle,
      // e.g. "Rule-Obj-Activity WORK- SAVE" gives "Rule-Obj-Activity".
      if (aTools.getParamValue("ObjClass").equals(""))
      {
        // Set the ObjClass Parameter based on openHandle
        String strHandle = aTools.getParamValue("openHandle");
        String strObjClass = "";
        int substringIndex = -1;
        strHandle = strHandle.trim();

        if (!strHandle.equals(""))
        {
          substringIndex = strHandle.indexOf(" ");
          if (substringIndex != -1)
          {
            strObjClass = strHandle.substring(0, substringIndex);
          }
        }
        // When the first token contains "@SCM", the second token is used instead, e.g.
        // "HISTORY-@SCM Rule-X KEY" gives "Rule-X" and also sets HistoryRule; with no second space
        // the first token is kept.
        if (substringIndex > -1 && strObjClass.contains("@SCM"))
        {
            // SCM handles carry the class name as the second token
            if ("HISTORY-@SCM".equals(strObjClass))
            {
                aTools.putParamValue("HistoryRule", "true");
            }
            int secondIndex = strHandle.indexOf(" ", substringIndex + 1);
            if (secondIndex > -1)
            {
              strObjClass = strHandle.substring(substringIndex + 1, secondIndex);
            }
          
        }


        // A non-empty insName containing "!" overrides the handle result with the text before the
        // first "!", e.g. "Data-Item!A1" gives "Data-Item".
        String strInsName = aTools.getParamValue("insName");
        strInsName = strInsName.trim();
        if (!strInsName.equals(""))
        {
          substringIndex = strInsName.indexOf("!");
          if (substringIndex != -1)
          {
            strObjClass = strInsName.substring(0, substringIndex);
          }
        }

        // The derived class is written only when a class definition exists for it; an unknown name
        // leaves ObjClass empty.
        if (!strObjClass.equals(""))
        {
          ClassDefinition cd = aTools.getDatabase().getClassDef(strObjClass);
          if (cd != null)
            aTools.putParamValue("ObjClass",strObjClass);
        }
      }

      aTools.putParamValue("ignoreSkinStyles","false");
      // FormType uses pxGetFormType, which checks the database when the dictionary answer is
      // "Harness".
      aTools.putParamValue("FormType",pxGetFormType(aTools,aTools.getParamValue("ObjClass")));
      // An empty or "launch" format becomes "harness", and the format is then lowercased, so
      // "HTML" ends as "html".
      if (aTools.getParamValue("Format").equals("") || aTools.getParamValue("Format").equals("launch"))
        aTools.putParamValue("Format","harness");
      
      aTools.putParamValue("Format",aTools.getParamValue("Format").toLowerCase());

      // CreatePage defaults to "false" and is forced to "true" for the harness format, whatever
      // the caller passed.
      if (aTools.getParamValue("CreatePage").equals(""))
        aTools.putParamValue("CreatePage","false");

      if (aTools.getParamValue("Format").equals("harness"))
        aTools.putParamValue("CreatePage","true");

      // Purpose relies on getFormType, which uses the dictionary alone, so it can differ from
      // FormType when pxGetFormType's section check turns a harness into "Form".
      if (getFormType(aTools,aTools.getParamValue("ObjClass")).equals("Harness"))
        aTools.putParamValue("Purpose",aTools.getDictionary().getAppletHarness(aTools.getParamValue("ObjClass")));

      if (aTools.getParamValue("Format").equals("launch"))
      {
        aTools.putParamValue("pyApplet",aTools.getDictionary().getApplet(aTools.getParamValue("ObjClass")));
        aTools.putParamValue("pyAppletHarness",aTools.getDictionary().getAppletHarness(aTools.getParamValue("ObjClass")));
        aTools.putParamValue("pyFormType",pxGetFormType(aTools,aTools.getParamValue("ObjClass")));

      }
    }
    
    static String getFormType(PublicAPI tools, String strObjClass)
    {
       String strFormType = "";
        // Dictionary-only form of pxGetFormType: an empty answer becomes "Form" and no database
        // lookup is made.
        strFormType = tools.getDictionary().getFormType(strObjClass);
       if (strFormType.equals(""))
         strFormType = "Form";
       return strFormType;
    }
    
    private static String whatComesAfterFirst(String input, char c)
    {
        // Returns the text after the first c, or "" for null input or no match; e.g. "a!b!c" with
        // '!' gives "b!c".
        if (input==null)
        {
            return "";
        }
        int leftmost_position = input.indexOf(c);
        if (leftmost_position==-1)
        {
            return "";
        }
        return input.substring(leftmost_position+1);
    }
    
    
    private static String whatComesBeforeFirst(String input, char c)
    {
        // Returns the text before the first c, the whole input when c is absent, or "" for null
        // input or when c is first; e.g. "a!b" with '!' gives "a".
        if (input==null)
        {
            return "";
        }
        int leftmost_position = input.indexOf(c);
        if (leftmost_position == 0)
        {
            return "";
        }
        if (leftmost_position == -1)
        {
            return input;
        }
        return input.substring(0,leftmost_position);
    }

    private static String pzRuleSetNameIsABranch(String RuleSetName)
    {
        String rsn = RuleSetName;
        final String BRANCH_TOKEN = "_Branch_";
        // Any ":" suffix is dropped first, then the text after "_Branch_" is returned; e.g.
        // "Core_Branch_Dev:01" gives "Dev", and a name without the token gives "".
        if (rsn.contains(":"))
        {
            rsn = rsn.split(":")[0];
        }

        if (rsn.contains(BRANCH_TOKEN))
        {
            String[] parts = rsn.split(BRANCH_TOKEN);
            // String.split drops trailing empty strings, so a name ending in "_Branch_" yields one
            // part, is logged as invalid and returns "".
            if (parts.length > 1)
            {
                return parts[1];
            }
            else
            {
                oLog.error("Invalid branch ruleset name given to function RuleManagement.pzRuleSetNameIsABranch - " + RuleSetName );
            }
        }

        return "";
   }
    
  public static void pzOpenHarness(PublicAPI tools, ClipboardPage myStepPage)
  {
          // When harnessPage is given, that page name is used as is. Otherwise, if harness format
          // or page creation was requested, the record on TempOpenPage gets a clipboard name from
          // ManageRuleFormPages and is renamed to it. TempOpenPage must exist on that path,
          // because it is read without null checks.
          String strClipPage = tools.getParamValue("harnessPage");
                  
        // No clipboard page was passed in 
        if (strClipPage.equals(""))
        {
            // do nothing unless harness or createPage were requested
            if (!tools.getParamValue("Format").equals("harness") && !tools.getParamValue("CreatePage").equals("true"))
            {
                return;
            }
                String handle = tools.findPage("TempOpenPage").getProperty(INSKEY).getStringValue();

                String className = tools.findPage("TempOpenPage").getProperty("pxObjClass").toString();
                                
                HashStringMap keys = new HashStringMap();
                keys.putString("pxObjClass", "Rule-Obj-Activity");
                keys.putString("pyClassName", "@baseclass");
                
           		keys.putString("pyActivityName", "ManageRuleFormPages");

                ParameterPage paramPage = new ParameterPage();

                paramPage.putParamValue("InsHandle",handle);
                paramPage.putParamValue("objClass",className);
                paramPage.putParamValue("Action","FETCH");
                tools.doActivity(keys, myStepPage, paramPage); 

                // When FETCH returns no PageName, ADD runs with the same parameters and a page of
                // the record's class is created under the name that ADD returns.
                strClipPage = paramPage.getString("PageName");
                if (strClipPage.equals(""))
                {
                    paramPage.putParamValue("Action","ADD");
                    tools.doActivity(keys, myStepPage, paramPage);

                    strClipPage = paramPage.getString("PageName");
                    tools.createPage(className, strClipPage);
                }

                // RMAction
                ClipboardPage pg = tools.findPage("TempOpenPage");

                ClipboardProperty RMActionPrope = pg.getProperty("pyRMAction");

                // Sets pyAction on the page held in pyRMAction to "load" before the rename;
                // pyRMAction must hold a page.
                RMActionPrope.getPageValue().getProperty("pyAction").setValue("load");

                // The rename puts the record under the fetched or added name, so the harness call
                // below finds it by that name.
                tools.findPage("TempOpenPage").rename(strClipPage);
        }
        
        // Only the harness format renders here; any path that reaches this point sets Rendered to
        // "true".
        if (tools.getParamValue("Format").equals("harness"))
          call((IExecutable)tools, "ShowHarnessRule", tools.findPage(strClipPage), tools.getParameterPage());

        tools.putParamValue("Rendered","true");
    }

    public static void copyPage
    (   PegaAPI aTools, 
        ClipboardPage sourcePage, 
        ClipboardPage targetPage )
      {
        // Copying a page onto itself returns at once, since clearing the target would also wipe
        // the source.
        if ( targetPage != null && sourcePage != null && targetPage == sourcePage )
              return; // source and destination are one and the same, nothing to do
        
        // The target is cleared before copying and keeps a class: the source's class when a source
        // is given, otherwise its own. With a null source the result is an empty page of the
        // target's class.
        if (targetPage != null)
            {
            	String pageClass = sourcePage != null ? sourcePage.getClassName() : targetPage.getClassName();
            	
                targetPage.clear();
                
                targetPage.putString("pxObjClass",pageClass);
            }
        if (targetPage != null && sourcePage != null)

        {
        	
            // Properties are copied first and then messages, so the target ends holding both from
            // the source.
            targetPage.putAll(sourcePage, (byte) 1);
            targetPage.addMessages(sourcePage);
        }
    }

    
    public static void commitRecord (PegaAPI aTools)
    {
    	// Auto-populate is off during the commit and restored afterwards. A DatabaseException is
    	// logged and rethrown wrapped in PRRuntimeException, and the finally block still restores
    	// the flag.
    	boolean autoPopulateDisabledStatus = aTools.getThread().getDisableAutoPopulate();
    	try
    	{
    		aTools.getThread().setDisableAutoPopulate(true);
    		aTools.getDatabase().commit();
    	}
        catch (DatabaseException de)
        {
        	oLog.error("Error in commit()",de);
        	throw new PRRuntimeException(de);
        }
    	finally
    	{
    		aTools.getThread().setDisableAutoPopulate(autoPopulateDisabledStatus);
    	}
     }
    
    
    public static void rollbackChanges(PegaAPI aTools, ClipboardPage aStepPage)
    {
        try
        {
            // A failed rollback is not rethrown; the failure is shown as a message on the primary
            // page and logged.
            aTools.getDatabase().rollback();
        }
        catch (PRException pre)
        {
            aTools.getPrimaryPage().addMessage("Rollback failed. Log off and on to ensure no records are erroneously saved or deleted.\n" +
                                                pre.getMessage() );
            oLog.error(pre);
        }
    }
    
    
    public static void removeProperty(ClipboardPage aStepPage, String paramName)
    {
        // A property absent from the page is ignored.
        ClipboardProperty remProp = aStepPage.getIfPresent(paramName);
        
        if (remProp != null)
            {
                remProp.removeFromClipboard();
            }
    }
    
    
    public static void removePage(PegaAPI aTools, String page)
    {
        // Does nothing when no page with that name is found.
        ClipboardPage pageForRemoval = aTools.findPage(page); 
        if (pageForRemoval != null)
        {
            pageForRemoval.removeFromClipboard();
        }
    }

    
    public static String getParamAsString(ParameterPage aParams, String paramName)
    {
        // A null parameter value comes back as "", so callers can compare with equals without a
        // null check.
        String paramValue = aParams.getString(paramName);
        if (paramValue == null)
            {
                paramValue = "";    
            }
        return paramValue;
    }

    /**
     * Writes a "Save As" history entry for the step page's record and returns the step status
     * flag; the path taken depends on whether the record's class descends from Work-.
     */
    public static boolean HistoryAdd
    (PegaAPI aTools,
    ClipboardPage myStepPage
    )
    {
      boolean pz_StepStat = true;
      try
      {
        // The frame is pushed before any checks, and the finally block unwinds it on every exit,
        // including the InvalidReferenceException raised for a null step page.
        PRStackFrame methodFrame = 
          aTools.pushStackFrame("History-Add", null, false, true);
        try
        {
          // Check that we didn't get an null step page reference
          if (myStepPage == null) { throw new InvalidReferenceException("","this step page does not exist and cannot be used."); }

          // Set Primary Page
          if (myStepPage.isEmbedded() && !myStepPage.getTopLevelPage().getClassName().equals("Code-Pega-List")) { myStepPage = myStepPage.getTopLevelPage(); }
          
          String strMessageKey = "";
          ClipboardPage workPageToEmbed = null;
          // Add History record for Work- pages only
          if ( aTools.getThread().getDictionary().getClassInfo("Work-").isAncestorOf(myStepPage.getClassName()))
          {
        	  // Set Memo for History entry with Save As action
          	String strMemo = "Performed a Save As on this record";
              	// Work- records get history through the AddHistory function resolved by
              	// reflection, passed the requestor's user identifier, the memo, an empty message
              	// key and no embedded page.
              	Object[] actualArgs = new Object[] {aTools, myStepPage, aTools.findPageWithException("pxRequestor","Code-Pega-Requestor").getString(".pyUserIdentifier"), "", "", "", "", strMemo, strMessageKey, workPageToEmbed};
              	LibrarySupport.resolveAndInvokeFunctionViaReflection ("pega_procom_pegaprocomutilities", "AddHistory", actualArgs);
          }
          // if not a Work- page, then add a History- instance
          else
          {
              String primaryClass = "";
              // check for data/rule
              boolean isARule = aTools.getThread().getDictionary().getClassInfo("Rule-").isAncestorOf(
                                      myStepPage.getClassName());
              boolean isAData = aTools.getThread().getDictionary().getClassInfo("Data-").isAncestorOf(
                                      myStepPage.getClassName());
              // Other records use History-<group>: "Rule" for any Rule- descendant, otherwise the
              // class's pyClassGroup, falling back to the class name when the class is undefined
              // or the group is empty; e.g. an undefined class "Foo-Bar" maps to History-Foo-Bar.
              if (isARule)
                  primaryClass = "Rule";
              else
              {
                  ClassInfo ci = aTools.getDictionary().getClassInfo(myStepPage.getClassName());
                  if ((ci != null) && !ci.isUndefined())
                  {
                      primaryClass = ci.fromDefinition("pyClassGroup");
                  }
                  else
                  {
                      primaryClass = myStepPage.getClassName();
                  }
                  if (primaryClass.length()==0)
                  {
                      primaryClass = myStepPage.getClassName() ;
                  }
              }


              ClassInfo ciHist = aTools.getDictionary().getClassInfo("History-" + primaryClass);
              // When no History class is defined for that group, the step status is set to
              // severity 30 not found and nothing is saved.
              if ((ciHist != null) && !ciHist.isUndefined())
              {
                  ClipboardPage historyPage = 
                        aTools.getThread().createPage("History-" + primaryClass, "");

                  // History page created, fill in all properties
                  historyPage.putString("pxTimeCreated", (String) LibrarySupport
                            .resolveAndInvokeFunctionViaReflection("pega_rules_datetime",
                                  "getCurrentTimeStampUnique--()",	  new Object[0]));

                      try
                      {
                          // A failure to get the record's handle is only logged;
                          // pxHistoryForReference stays unset and the rest of the entry is still
                          // saved.
                          historyPage.putString("pxHistoryForReference", aTools.getDatabase().getHandle(myStepPage));
                      }
                      catch(PRException prre)
                      {
                          oLog.error("History-Add: Error calling Database.getHandle()",prre);
                      }

                    // The added-by ID and the performer both come from the requestor's
                    // pyUserIdentifier, read in two different ways.
                    historyPage.putString("pxAddedByID", 
                            aTools.getProperty("pxRequestor.pyUserIdentifier").getStringValue());
                    historyPage.putString("pyPerformer", 
                          aTools.findPageWithException("pxRequestor","Code-Pega-Requestor").getString(".pyUserIdentifier"));
                    historyPage.putString("pxAddedBySystem", 
                          aTools.getProperty("pxProcess.pxSystemName").getStringValue()); 

                  historyPage.putString("pyMemo", "Performed a Save As on this record");
                  historyPage.putString("pyMessageKey", strMessageKey);

                  String ruleAction = "SaveAs";
                  if (isAData && !myStepPage.getBoolean("pyRuleResolution"))
                  {
                      if (ruleAction.equalsIgnoreCase("Save"))
                      {
                          historyPage.putPage("pxRuleData", aTools.findPage("pyOriginalRecord"));                                            
                      }
                      if (ruleAction.equalsIgnoreCase("Delete") || ruleAction.equalsIgnoreCase("Version Restore"))
                      {
                          historyPage.putPage("pxRuleData", myStepPage);                                                                                
                      }  
                  }

                  // Rule History
                  if (primaryClass.equals("Rule"))
                  {
                      // Rule history also records the target ruleset, version and class from the
                      // record, with the action recorded as "SaveAs".
                      historyPage.putString("pxTargetRuleSet", 
                            myStepPage.getString("pyRuleSet"));
                      historyPage.putString("pxTargetRuleSetVersion", 
                            myStepPage.getString("pyRuleSetVersion"));
                      historyPage.putString("pxTargetClassName", myStepPage.getClassName());
                      historyPage.putString("pxRuleAction", ruleAction);
              
                      // Values to store Rule related details of save, delete, rename
                      if (ruleAction.equalsIgnoreCase("Delete") || ruleAction.equalsIgnoreCase("Version Restore"))
                      {
                      historyPage.getPage("pxRuleData").replace(myStepPage);
                      }
                      else if (ruleAction.equalsIgnoreCase("Rename"))
                      {
                          historyPage.putString("pxOtherRuleReference", 
                                "");
                          historyPage.putString("pxOtherRuleSet", "");
                          historyPage.putString("pxOtherRuleSetVersion", "");                              
                      }
                  }

                  try
                  {
                      // The save is deferred rather than immediate, and a save failure is logged
                      // without changing the returned flag.
                      aTools.getDatabase().saveDeferred(historyPage, true, true);
                  }
                  catch (PRException pre)
                  {
                      oLog.error("History-Add: database save failed.",pre);
                  }
              }
          else
              aTools.getStepStatus().set(30,
                    "Database-Instance-NotFound", "pyClassName = History-" + primaryClass);
          }
        } // method frame finally block 
        finally 
        { 
          // Always unwind the stack frame pushed above, also on errors
          aTools.unwind(methodFrame, true); 
        } 
      } 
      catch (ActivityTerminateException ate) { throw ate; } 
      catch (PRAppRuntimeException arte) { throw arte; } 
      catch (RuntimeException re) { throw re; } 

      // Runtime exceptions, including activity termination, reach the caller unchanged after the
      // frame is unwound; a normal return gives the flag set at entry.
      return pz_StepStat; 
    }   
     
}
