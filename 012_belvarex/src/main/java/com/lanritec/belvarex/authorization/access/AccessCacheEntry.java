package com.lanritec.belvarex.authorization.access;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.ClassDefinitionImpl;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.JavaObjectSerializationException;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
  *
  *  This class contains the allowed/denied access levels by
  *  privilege (Rule-Access-Priv) for a specific access class.
  *  The Rule-Access-Role-Obj and Rule-Access-Deny-Obj rules of the
  *  requestor's roles are applied here, walking up the class
  *  hierarchy and taking the roles in the order they are listed.
  *
  */
public class AccessCacheEntry implements Serializable
  {

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  public static final String VERSION = ModuleVersion.register ((((("$Id: AccessCacheEntry.java,v 1.6 2006/05/09 19:09:15 devuser Exp $")))));

  //
  //  Setup logging
  //
  static final LogHelper oLog = new LogHelper (com.lanritec.belvarex.authorization.access.AccessCacheEntry.class);

	private static final long serialVersionUID = 6130041833951124L;

  //
  //  Descriptions of the eight access types
  //
  protected static String[] oAccessTypeDescriptions =
    {
      "Open",
      "Modify",
      "Delete",
      "Search",
      "ExecuteActivity",
      "OpenRule",
      "ModifyRule",
      "DeleteRule"
    };

  //
  //  Names of the access type properties on Rule-Access-Role-Obj / Rule-Access-Deny-Obj pages
  //
  protected final static String[] oSettingName =
    {
      "pyCanOpenWhen",
      "pyCanModifyWhen",
      "pyCanDeleteWhen",
      "pyCanSearchWhen",
      "pyCanExecActivityWhen",
      "pyCanOpenRuleWhen",
      "pyCanModifyRuleWhen",
      "pyCanDeleteRuleWhen"
    };

    /**
     * Marker returned by load() when a stored entry exists but cannot be deserialized; build()
     * checks for it by reference to force a rebuild and overwrite.
     */
    private static AccessCacheEntry oACERedo = new AccessCacheEntry("@REDO@");

  /**
	 * production level of the system, read from the admin system page
	 */
	private static final int oProductionLevel;

  /*
	 * initializes variables
	 */
	static 
    {
		// get production level from admin system page 
		ClipboardPage cpProcess = PREnvironment.getNodeContainer().getPage("pxProcess");

		// get the pxAdminSystem 
		ClipboardPage cpAdminSystem = (ClipboardPage) cpProcess.getPage("pxAdminSystem");

		// read the production level
		oProductionLevel = cpAdminSystem.getInteger("pyProductionLevel");
    }

  /**
   * Access class name, used as the starting point when getRoleObject walks the class ancestry.
   */
  String mClassName;
  boolean mUsesInheritance;

  //
  //  Access and DENY (L:....) conditions for the 8 rule resolution types
  //
  String[] mAccessSettings;
  String[] mAccessDescr;
  String[] mDenySettings;
  String[] mDenyDescr;

  //
  //  Allowed/denied states, and descriptions for named privileges from the
  //  pyPrivilegeList properties
  //
  Hashtable mAccessPrivileges;
  Hashtable mPrivilegeDescr;

  //
  //  Counts of resolved settings; allows us to quickly check whether we've resolved enough entitlements
  //
  int mAccessResolved = 0;
  int mDenialResolved = 0;

  /**
   * Keyed by setting name and holding AccessSetting values; when roles give different values, the
   * winner is chosen by addSetting.
   */
  Hashtable mRuleAccessSettings;

  /**
   * These four constants are not used in the code shown; all state is kept as the strings Y, N and
   * L:.
   */
  static final String mDelimiter = ",";
  static final int NO_PERMISSION = 0;
  static final int CHECK_PENDING = 1;
  static final int NO_DENIAL = 2;
  static final int DENIED = 3;

  protected AccessCacheEntry(String aClassName)
    {
    super();

    mClassName = aClassName;
    mUsesInheritance = false;

    mAccessSettings = new String[8];
    mAccessDescr    = new String[8];
    mDenySettings   = new String[8];
    mDenyDescr      = new String[8];
    mAccessPrivileges = new Hashtable();
    mPrivilegeDescr   = new Hashtable();

    //
    //  Fill the arrays with "there is no setting"
    //
    for (int idx = 0; idx < 8; idx++)
    {
        // N is the default that the build loops replace; dump and evaluate both read N as no
        // setting.
        mAccessSettings[idx] = (mDenySettings[idx]  = "N");
    }

    mRuleAccessSettings = new Hashtable();
  }

  /**
   *
   *  This method returns a handle to the Rule-Access-Setting page associated
   *  with the given class and setting name.
   *
   * @param aThread
   * @param aClassName
   * @param aSettingName
   * @return returns a handle to the Rule-Access-Setting page associated
   *  with the given class and setting name.
   */
  private ClipboardPage getRASettingPage(PRThread aThread, String aClassName, String aSettingName)
  {
    //
    //  Build the keys passed to the Database open method
    //
    HashStringMap dbOpenMap = new HashStringMap();
    dbOpenMap.putString("pxObjClass", "Rule-Access-Setting");
    dbOpenMap.putString("pyClassName", aClassName);
    dbOpenMap.putString("pySettingName", aSettingName);

    //
    //  Now attempt the open
    //
    Database db = null;

    ClipboardPage rasPage = null;
    try
      {
      db = aThread.getDatabase();
      rasPage = db.open(dbOpenMap, false);
      }
    catch (Exception e)
      {
      oLog.error("Exception ocurred while try to retrieve the Rule-Access-Setting " + aClassName + "." + aSettingName);
      }

    return rasPage;

  }

  /**
   *
   *  Compares two settings according to their data type.
   * @param oldSetting
   * @param newSetting
   * @param useLargest
   * @return returns true if we should replace with the new Setting
   */
  private boolean replaceStandardSetting(AccessSetting oldSetting, AccessSetting newSetting,
      boolean useLargest)
  {
    // The type check is case-insensitive here but exact in the AccessSetting constructor, so a
    // value such as Integer skips the parse check there yet is compared as a number here.
    String type = oldSetting.getType();
    if ("integer".equalsIgnoreCase(type))
    {
      // getSettingValue returns null when parsing fails, so this cast and unboxing throw a
      // NullPointerException for a bad value.
      int oldVal = ((Integer) oldSetting.getSettingValue()).intValue();
      int newVal = ((Integer) newSetting.getSettingValue()).intValue();

      if ((useLargest && (newVal > oldVal)) || (!useLargest && (oldVal > newVal)))
        return true;
      else
        return false;
    }
    else if ("decimal".equalsIgnoreCase(type))
    {
      double oldVal = ((Double) oldSetting.getSettingValue()).doubleValue();
      double newVal = ((Double) newSetting.getSettingValue()).doubleValue();

      if ((useLargest && (newVal > oldVal)) || (!useLargest && (oldVal > newVal)))
        return true;
      else
        return false;
    }
    else if ("datetime".equalsIgnoreCase(type))
    {
      Date oldVal = (Date) oldSetting.getSettingValue();
      Date newVal = (Date) newSetting.getSettingValue();

      if ((useLargest && newVal.after(oldVal)) || (!useLargest && (oldVal.after(newVal))))
        return true;
      else
        return false;
    }
    else
    {
      // Any other type is compared as plain text, so 10 sorts before 9.
      String oldVal = oldSetting.getValue();
      String newVal = newSetting.getValue();
      if ((useLargest && (newVal.compareTo(oldVal) > 0)) || (!useLargest && (oldVal.compareTo(newVal) > 0)))
        return true;
      else
        return false;
    }

  }

  /**
   *
   * This method determines which of two multivalued settings should be used.
   * @param aThread
   * @param rasPage
   * @param newSetting
   * @param oldSetting
   * @return returns true if we should replace with the new Setting, else false
   * @throws Exception
   */
  private boolean replaceOldSetting(PRThread aThread, ClipboardPage rasPage, AccessSetting newSetting,
      AccessSetting oldSetting) throws Exception
  {

    String errMsg = "";

    //  Look at the Rule-Access-Setting utility function
    String utilFunc = rasPage.getString("pySortFunction");
    String multivalBehavior = rasPage.getString("pyMultipleSettingBehavior");
    // Anything other than largest, including a blank value, means the smallest value wins; a null
    // pyMultipleSettingBehavior throws here.
    boolean bUseLargest = multivalBehavior.equalsIgnoreCase("largest");

    //  If we don't have a comparison function, use the standard
    if (utilFunc != null && !utilFunc.equals(""))
    {
      if (oLog.isDebugEnabled())
        oLog.debug("Preparing to call Rule-Utility-Function " + utilFunc
            + "to perform the setting comparison for values (" + newSetting + ", " + oldSetting + ").");

      //  utilFunc will be in the form libraryname.functionname

      //  FIrst, parse the utility function name
      String libraryName = utilFunc.substring(0, utilFunc.indexOf("."));
      String functionName = utilFunc.substring(utilFunc.indexOf(".") + 1);

      //  Use the database to get the Rule-Utility-Function instance
      HashStringMap dbOpenMap = new HashStringMap();
      dbOpenMap.putString("pxObjClass", "Rule-Utility-Function");
      dbOpenMap.putString("pyLibraryName", libraryName);
      dbOpenMap.putString("pyFunctionName", functionName);

      //  Now attempt the open
      ClipboardPage functionPage = null;
      try
      {
        functionPage = aThread.getDatabase().open(dbOpenMap, false);
      }
      catch (DatabaseException e)
      {
        errMsg = "The following exception ocurred while trying to retrieve Rule-Utility-Function " + utilFunc + ": " + e;
        oLog.error(errMsg);
        throw (new Exception(errMsg));
      }

      //  Get RuleSet name from pyRuleSet
      String ruleSetName = functionPage.getString("pyRuleSet");

      //  Find java class and method for comparator
      StringBuffer javaClassNameBuffer = StringBufferFactory.acquire(256);

      // The generated class name comes from the ruleset and library names in lower case, with
      // hyphens in the ruleset name changed to underscores; for ruleset My-Rules and library Lib
      // it is com.belvarex.generated.my_rules_lib.
      javaClassNameBuffer.append("com.belvarex.generated.")
          .append(StringUtils.toLowerCase(null, ruleSetName).replace('-', '_'))
          .append('_').append(StringUtils.toLowerCase(null, libraryName));
      String javaClassName = StringBufferFactory.exchangeForString(javaClassNameBuffer);
      Class clsRUF = aThread.getPublicAPI().getServiceUtils().getDynamicClass(javaClassName, false);

      if (clsRUF == null)
      {
        errMsg = "Unable to load class: " + javaClassName;
        oLog.error(errMsg);
        throw (new Exception(errMsg));
      }

      //  Get the constructor and call w/ no args
      Constructor c = null;
      try
      {
        c = clsRUF.getConstructor();
      }
      catch (Exception e)
      {
        errMsg = "Couldn't obtain constructor for " + javaClassName + ": " + e;
        oLog.error(errMsg);
        throw (new Exception(errMsg));
      }
      Object objLib = null;

      try
      {
        objLib = c.newInstance();
      }
      catch (Exception e)
      {
        errMsg = "Exception ocurred while invoking constructor for " + javaClassName + ": " + e;
        oLog.error(errMsg);
        throw (new Exception(errMsg));
      }

      //  Now find the method that should be called
      Method method = null;
      try
      {
        Class[] prmTypes =
          { String.class,
              String.class,
              boolean.class };

        // The function must be public and take (String newValue, String oldValue, boolean
        // useLargest), in that order.
        method = clsRUF.getMethod(functionName, prmTypes);
      }
      catch (Exception e)
      {
        errMsg = "Method " + functionName + "with parameters (String, String, boolean) couldn't be retrieved from " + javaClassName + ": "
            + e;
        oLog.error(errMsg);
        throw (new Exception(errMsg));
      }

      String newVal = newSetting.getValue();
      String oldVal = oldSetting.getValue();

      //  Now invoke the method
      if (oLog.isDebugEnabled())
        oLog.debug("Invoking the Rule-Utility-Function " + utilFunc + ".");

      Object retVal = null;
      try
      {
        Object[] objPrms = new Object[3];
        objPrms[0] = newVal;
        objPrms[1] = oldVal;
        objPrms[2] = new Boolean(bUseLargest);

        retVal = method.invoke(objLib, objPrms);
      }
      catch (Exception e)
      {
        errMsg = "Exception ocurred trying to invoke the Rule-Utility-Function " + utilFunc + ": " + e;
        oLog.error(errMsg);
        throw (new Exception(errMsg));
      }

      //  Now try to parse a string back from it
      if (retVal != null && retVal.getClass().getName().equals("java.lang.String"))
      {
        String compResult = (String) retVal;

        if (oLog.isDebugEnabled())
          oLog.debug("Rule-Utility-Function " + utilFunc + " returned " + compResult);

        //  Parse the string that came back; if it is the old string, say so
        if (compResult.equals(oldVal))
        {
          return false;
        }
        // If it is the new string, say so
        else if (compResult.equals(newVal))
        {
          return true;
        }
        else
        {
          // Neither old nor new; must be a bad result!
          errMsg = "Rule-Utility-Function " + utilFunc + " returned a bad value: " + compResult;
          oLog.error(errMsg);
          throw (new Exception(errMsg));
        }
      }
      else
      {
        //  Couldn't parse the string back out
        errMsg = "Rule-Utility-Function " + utilFunc + " returned null or returned an object of a type other than java.lang.String.";
        oLog.error(errMsg);
        throw (new Exception(errMsg));
      }

    }
    else
    {
      //  Need to use the standard setting replacement routine
      return replaceStandardSetting(oldSetting, newSetting, bUseLargest);
    }

  }

  /**
   *
   *  Add a copy of the specified Embed-AccessSetting to the hashtable of
   *  Rule-Access-Setting entitlements, unless other setting with the same
   *  setting name remains or the sort function determines that the setting
   *  added should replace any prior setting
   * @param aSettingEntry
   */
  protected void addSetting(PRThread aThread, ClipboardPage aSettingEntry)
  {

    //  Make sure we can use the parent page
    String raRoleObjKey = "";
    ClipboardPage parentPage = aSettingEntry.getParentPage();

    String roleName = null;
    String accessToClass = null;
    if (parentPage != null)
    {
      roleName = parentPage.getString("pyAccessRole");
      accessToClass = parentPage.getString("pyAccessToClass");
      raRoleObjKey = "in Rule-Access-Role-Obj " + roleName + "." + accessToClass;
    }

    //  Only Embed-AccessSetting pages are accepted
    if (aSettingEntry != null && aSettingEntry.getString("pxObjClass").equals("Embed-AccessSetting"))
    {
      //  Get the setting name, which will be the same as the RA-Setting name
      String aSettingName = aSettingEntry.getString("pySettingName");
      String aClassName = mClassName;

      //  A setting with a name needs to be added
      if (aSettingName != null && !aSettingName.trim().equals(""))
      {
        if (oLog.isDebugEnabled())
          oLog.debug("Attempting to add Rule-Access-Setting " + aClassName + "." + aSettingName + "specified in " + roleName + "."
              + accessToClass);

        //  Check its presence in the hashtable first
        AccessSetting theOldSetting = null;
        theOldSetting = (AccessSetting) mRuleAccessSettings.get(aSettingName);

        //  We need to get the rule from the database
        ClipboardPage rasPage = getRASettingPage(aThread, aClassName, aSettingName);

        if (rasPage == null)
        {
          oLog.warn("Wasn't able to locate Rule-Access-Setting instance " + aClassName + "." + aSettingName + ".");
          return;
        }

        //  Here is Rule-Access-Setting instance; we can get the important bits
        String type = rasPage.getString("pyDataType");
        String sortfunction = rasPage.getString("pySortFunction");

        //  FInally, get the actual class from the Rule-Access-Setting, not the role object
        String actualSettingClass = rasPage.getString("pyClassName");

        //  and now get the Embed setting value
        String settingValue = aSettingEntry.getString("pySettingValue");

        //  Now create the new setting
        AccessSetting theNewSetting = null;

        try
        {
          theNewSetting = new AccessSetting(aSettingName, actualSettingClass, type, sortfunction, settingValue, roleName, accessToClass);
        }
        catch (Exception e)
        {
          oLog.warn("Wasn't able to add Rule-Access-Setting instance " + aClassName + "." + aSettingName
              + " specified in Rule-Access-Role-Obj instance " + roleName + "." + accessToClass + ": " + e);
          return;
        }

        //   If we already had some other value in there, and we think that the
        //      old one should be replaced, replace it w/ the new setting
        if (theOldSetting == null)
        {
          if (oLog.isDebugEnabled())
            oLog.debug("Adding this setting (" + theNewSetting + ")");

          mRuleAccessSettings.put(aSettingName, theNewSetting);
        }
        else
        {

          // Settings haven't changed.
          if (theOldSetting.getSettingValue().equals(theNewSetting.getSettingValue()))
          {
            return;
          }

          boolean bChooseNew = false;

          // So we have mulitple settings with different values.
          // We must now decide which of the settings we are going to use.
          try
          {
            // If the comparison fails, bChooseNew stays false and the earlier setting is kept.
            bChooseNew = replaceOldSetting(aThread, rasPage, theNewSetting, theOldSetting);
          }
          catch (Exception e)
          {
            oLog.warn("Wasn't able to add setting " + theNewSetting + " " + raRoleObjKey + ": " + e);
          }

          if (bChooseNew)
          {
            if (oLog.isDebugEnabled())
              oLog.debug("Adding this setting (" + theNewSetting + ")");
            mRuleAccessSettings.put(aSettingName, theNewSetting);
          }
          else
          {
            if (oLog.isDebugEnabled())
              oLog.debug("Keeping the old setting (" + theOldSetting + ")");
          }

        }
      }
      else
      {
        oLog.warn("Wasn't able to add setting " + aClassName + "." + aSettingName + " " + raRoleObjKey + ": Bad setting name.");
      }
    }
    else
    {
      oLog.warn("Wasn't able to add setting from " + raRoleObjKey + ": Invalid page was passed.");
    }

  }

  /**
   *
   * This method returns the data type of the given setting.
   * @param aSettingName
   * @return returns the type or null
   */
  protected String getSettingType(String aSettingName)
  {
    if (aSettingName == null)
    {
      return null;
    }

    AccessSetting as = (AccessSetting) mRuleAccessSettings.get(aSettingName);

    if (as == null)
    {
      return null;
    }
    else
    {
      return as.getType();
    }
  }

  /**
   *
   *  Retrieves the specified Rule-Access-Setting setting and returns the object
   *  maintaing the value.  Returns null if there is no specified setting.
   *
   * @param aSettingName
   * @return Property value object
   */
  protected Object getSetting(String aSettingName)
  {
    if (aSettingName == null)
    {
      return null;
    }

    AccessSetting as = (AccessSetting) mRuleAccessSettings.get(aSettingName);

    if (as == null)
    {
      return null;
    }
    else
    {
      return as.getSettingValue();
    }
  }

  /**
   * Dump the rule settings to the clipboard page.
   * @param aRequestor
   * @param aClassPage
   */
  public void dump(PRRequestor aRequestor, ClipboardPage aClassPage)
  {

    //  Dump access settings
    ClipboardPage arPage =
      ((PRRequestorImpl) aRequestor).getOrCreateThread("STANDARD").getPage("");
    for (int idx = 0; idx < 8; idx++)
    {
      String accessValue = "";
      String denyValue = "";
      String value = "";

      //  format deny setting
      if (!mDenySettings[idx].equals("N"))
      {
        if (mDenySettings[idx].equals("Y"))
        {
          denyValue = "N=".concat(mDenyDescr[idx]);
        }
        else
        {
          denyValue = "N?=".concat(mDenyDescr[idx]);
        }
      }

      //  format access setting
      if (!mDenySettings[idx].equals("Y") && !mAccessSettings[idx].equals("N"))
      {
        if (mAccessSettings[idx].equals("Y"))
        {
          accessValue = "Y=".concat(mAccessDescr[idx]);
        }
        else
        {
          accessValue = "Y?=".concat(mAccessDescr[idx]);
        }
      }

      //  Format value
      if (!denyValue.equals(""))
      {
        value = denyValue;
        if (!accessValue.equals(""))
        {
          value = value.concat(" || ".concat(accessValue));
        }
      }
      else
      {
        value = accessValue;
      }

      // Finally, put the value in the page
      arPage.putString(oSettingName[idx], value);

    }

    aClassPage.putPage("AccessSettings", arPage);

    //  Dump privileges
    ClipboardPage privPage =
      ((PRRequestorImpl) aRequestor).getOrCreateThread("STANDARD").getPage("");

    if (!mAccessPrivileges.isEmpty())
    {
      Iterator iter = mAccessPrivileges.keySet().iterator();
      int idx = 0;
      while (iter.hasNext())
      {
        String value;

        // collect values
        String privName = (String) iter.next();
        if (((String) mAccessPrivileges.get(privName)).equals("N"))
        {
          continue;
        }
        if (((String) mAccessPrivileges.get(privName)).equals("Y"))
        {
          value =
            new StringBuffer().append(privName).append("=")
              .append((String) mPrivilegeDescr.get(privName)).toString();
        }
        else
        {
          // Conditional privileges are written as stored, for example L:CondA, without the role
          // description.
          value = (String) mAccessPrivileges.get(privName);
        }

        // Now put in the page
        privPage.putString("privilege_" + ++idx, value);
      }
    }

    aClassPage.putPage("Privileges", privPage);

    //  Dump settings
    ClipboardPage settingsPage =
      ((PRRequestorImpl) aRequestor).getOrCreateThread("STANDARD").getPage("");
    Enumeration en = mRuleAccessSettings.keys();

    int settingCtr = 1;
    while (en.hasMoreElements())
    {
      String key = (String) en.nextElement();
      AccessSetting as = (AccessSetting) mRuleAccessSettings.get(key);
      settingsPage.putString("setting_" + settingCtr++, as.toString());
    }

    aClassPage.putPage("Settings", settingsPage);

  }

  /**
   *
   *  Returns true if the cached level for the access type is Y, false it it is N,
   *  or evaluates the conditions of the L: settings and returns true if they pass
   *  and false if they fail.
   *
   * @param aCaller
   * @param aRequestor
   * @param aInstance
   * @param aAccessCode
   * @return returns true if access should be allowed.
   */
  protected boolean evaluate(Object aCaller, ClipboardPage aInstance, PRRequestor aRequestor, int aAccessCode)
  {
    //  Stop at first denial
    String value;

    //  First, check denial conditions
    String denialValue = mDenySettings[aAccessCode];

    // Denial is checked first: an unconditional denial, or any denial condition that holds,
    // overrides every grant.
    if (denialValue.equals("Y"))
    {
      return false;
    }
    else if (denialValue.startsWith("L:"))
    {
      //  Evaluate the deny conditions
      if (evaluateConditions(aCaller, aRequestor, aInstance, denialValue.substring(2)))
      {
        return false;
      }
    }

    //  Now check access settings
    value = mAccessSettings[aAccessCode];

    if (value.equals("Y"))
    {
      return true;
    }
    else if (value.equals("N"))
    {
      return false;
    }
    else if (value.startsWith("L:"))
    {
      return evaluateConditions(aCaller, aRequestor, aInstance, value.substring(2));
    }
    else if (value.startsWith(",L:"))
    {
      // evaluate conditions
      return evaluateConditions(aCaller, aRequestor, aInstance, value.substring(3));
    }
    else
    {
      // if we got here - something went wrong, throw an exception
      oLog.error("Could not evaluate authorization cache value.\n " + "for class:" + mClassName + ", access code: " + aAccessCode + ", value: \""
          + value + "\"");
      throw new PRSecurityException("Could not evaluate authorization cache value.\n " + "for class:" + mClassName + ", access code: "
          + aAccessCode + ", value: \"" + value + "\"");

    }

  }

  /**
   *
   *  Returns true if the cached level for the access type is Y, false it it is N,
   *  or evaluates the conditions of the L: settings and returns true if they pass
   *  and false if they fail.
   *
   * @param aCaller a Executable or PRThreadImpl making the call
   * @param aInstance
   * @param aRequestor
   * @param aPrivilege
   *
   * @return returns true if access by the Y setting, or via conditionals, false otherwise
   */
  protected boolean evaluate(Object aCaller, ClipboardPage aInstance, PRRequestor aRequestor, String aPrivilege)
  {

    String value = (String) mAccessPrivileges.get(aPrivilege);

    if (value == null)
    {
      return false;
    }
    else if (value.equals("Y"))
    {
      return true;
    }
    else if (value.equals("N"))
    {
      return false;
    }
    else if (value.startsWith("L:"))
    {
      return evaluateConditions(aCaller, aRequestor, aInstance, value.substring(2));
    }
    else
    {
      // if we got here - something went wrong, throw an exception
      oLog.error("Could not evaluate authorization cache value.\n " + "for class:" + mClassName + ", privliege: " + aPrivilege + ", value: \""
          + value + "\"");
      throw new PRSecurityException("Could not evaluate authorization cache value.\n " + "for class:" + mClassName + ", privliege: "
          + aPrivilege + ", value: \"" + value + "\"");

    }

  }

  /**
   *
   * This method checks the condition string (a delimited list of rule names, less the
   * Rule-Access-When class, e.g., pyCheckActivity, SomeClass.SomeDifferentTest, etc.) and is TRUE if
   * any of these conditions are "true" and FALSE if they are all "false".  Names without a class
   * use the class of the aInstance Page.
   * @param aCaller A Executable or PRThreadImpl
   * @param aRequestor the PRRequestor used when the caller is neither a thread nor an Executable
   * @param aInstance the instance against which conditions will be evaluated
   * @param aConditions the list of Rule-Access-When names to evaluate
   * @return the boolean result
   */
  protected static boolean evaluateConditions(Object aCaller, PRRequestor aRequestor, ClipboardPage aInstance, String aConditions)
  {

    // A conditional result cannot be settled without a page, so this throws instead of returning
    // false.
    if (aInstance == null)
    {
      throw new IndeterminateConditionalException( 0,
          "Trying to evaluate Rule-Access-When conditions " + aConditions + " when there is no page to evaluate them against",
          "" );
    }

    //  These conditions are separated by commas
    StringTokenizer tkz = new StringTokenizer(aConditions, ",");

    Executable exec;
    if (aCaller instanceof PRThread)
    {
      PRThreadImpl theThread = (PRThreadImpl) aCaller;
      exec = Executable.getInstance(theThread);
    }
    else if (aCaller instanceof Executable)
    {
      exec = (Executable) aCaller;
    }
    else
    {
      PRThreadImpl theThread = (PRThreadImpl) ((PRRequestorImpl) aRequestor).getOrCreateThread("STANDARD");
      exec = Executable.getInstance(theThread);
    }

    try
    {
      HashStringMap keys = new HashStringMap();
      String whenDescription;

      keys.put("pxObjClass", "Rule-Access-When");

      //  Evaluate each
      while (tkz.hasMoreTokens())
      {
        String condName = tkz.nextToken();

        //  Extract the class name and the condition name
        int pos = condName.indexOf(".");
        // A dot at position 0 counts as no class name, so the instance's class is used with the
        // whole token as the condition name.
        if (pos <= 0 || pos >= condName.length())
        {
          //  If the condition name doesn't have a class name, it uses the class of the instance
          String instanceClass = aInstance.getString("pxObjClass");
          keys.put("pyClassName", instanceClass);
          keys.put("pyBlockName", condName);
          whenDescription = StringUtils.concat(0, "Access When ", instanceClass, ".", condName);
        }
        else
        {
          //  If it has a class name, put that in the keys
          keys.put("pyClassName", condName.substring(0, pos));
          keys.put("pyBlockName", condName.substring(pos + 1));
          whenDescription = StringUtils.concat(0, "Access When ", condName);
        }

        if (oLog.isDebugEnabled())
          oLog.debug("Evaluating Rule-Access-When condition: " + whenDescription);

        try
        {
          // The frame is always popped in the finally block, even when evaluateWhen throws, so the
          // stack stays balanced.
          PRStackFrame frame = exec.pushStackFrame(whenDescription, null, aInstance, false, false);
          try
          {
            if (exec.evaluateWhen(keys))
              return true;
          }
          finally
          {
            exec.popStackFrame(frame, false);
          }
        }
        catch (Exception e)
        {
          oLog.error("Error detected while evaluating condition: " + keys.get("pyClassName") + "." + keys.get("pyBlockName"));
          // Any error while evaluating is reported as a security exception rather than a false
          // result, so access is never quietly granted or refused.
          throw new PRSecurityException("Error detected while evaluating condition: " + keys.get("pyClassName") + "." + keys.get("pyBlockName"));
        }
      }
    }
    finally
    {
      // The Executable is popped only when this method got it from a thread; an Executable passed
      // in by the caller is left for the caller.
      if (!(aCaller instanceof Executable))
        exec.pop();
    }

    return false;

  }

	/**
	 * This method checks if an access cache entry already exists
	 * @param aClassName the full name of the class for the access cache entry (i.e. MyCompany-FW-MyLibrary.MyClass)
	 * @return	If an access cache entry exists, then this method will return that one.  This can also return the oACERedo ACE
	 * 				when the stored entry couldn't be de-serialized.
	 * 				If no access cache entry exists, then this method will return null.
	 */
	protected static AccessCacheEntry load(String aClassName)
	{
	  PRThread prtHandle = ThreadContainer.get();

		if (prtHandle == null)
		{
			throw new IllegalStateException("Current execution is not associated with a BelvaRex Thread");
		}
		Database db = prtHandle.getDatabase();

		// set selection properties
		HashStringMap aceKeys = new HashStringMap();

		aceKeys.putString("pxObjClass", "Rule-System-Generated-Access");

			// the encoded role list identifies the set of roles
			ClipboardPage securityPage = prtHandle.getRequestorPage().getPage("pxSecuritySnapshot");
		aceKeys.putString("pyRoleHash", securityPage.getString("pxEncodedRoleList"));

        // The production level is part of the key, so entries cached under another production
        // level are never reused.
        aceKeys.putString("pyProductionLevel", Integer.toString(oProductionLevel));

        aceKeys.putString("pyClassName", aClassName);

		if (oLog.isDebugEnabled())
			oLog.debug("Looking for Rule-System-Generated-Access instance \"" + aceKeys.getString("pyRoleHash") + "\" not found");

		// Load the serialized access cache entry from the DB
		try
		{

			// load the page
			ClipboardPage acePage = db.open(aceKeys, false);
			if (acePage == null)
			{
				if (oLog.isDebugEnabled())
					oLog.debug("Rule-System-Generated-Access instance \"" + aceKeys.getString("pyRoleHash") + "\" not found");

				return null;
			}
			else
			{
				if (oLog.isDebugEnabled())
					oLog.debug("loaded: \"" + acePage.toString() + "\"");
			}

      AccessCacheEntry ace = null; 			
            
      try
      {
        ace = (AccessCacheEntry) acePage.getObject("pyAccessCacheEntry");
      }
      catch (JavaObjectSerializationException ex)
      {
        if (oLog.isInfoEnabled())
        {
              oLog.info("The Rule-System-Generated-Access for " + aClassName + " couldn't be de-serialized by requestor " +
                  prtHandle.getRequestor().getId() + "; rebuilding and resaving." );
        }

        //  We can get rid of the exception for the current step execution, if that's where it was created
        PRThread   thread = ThreadContainer.get();
          
        if (thread != null)
        {
            ProcessingStatus   stepStatus = thread.getStepStatus();
                  
            // The deserialization exception is recorded on the step status; backing it out keeps a
            // cache miss from showing as a failure of the current step.
            if (stepStatus != null && stepStatus.getWorstMessageName().startsWith( "Exception caught during deserialization" ))
            {
                stepStatus.backoutWorst();
            }
        } 
        
        //  Return skeleton ACE 
        return oACERedo;
      }

			return ace;
		}
		catch (DatabaseException e)
		{
			oLog.error("Caught exception while retrieving"
				+ "Rule-System-Generated-Access"
				+ "instance \""
				+ aceKeys.getString("pyRoleHash")
				+ "\"");

			// A database error is treated as a cache miss, and build() then rebuilds the entry.
			return null;
		}
	}

	/**
	 * This method store the access cache entry in a serialized format into the DB
	 * @param aThread 	the current thread handle
	 * @param aClassName the full name of the class for the access cache entry (i.e. MyCompany-FW-MyLibrary.MyClass)
	 * @param aRoles	 	the list of roles for the current requestor
	 * @param aAce			the access cache entry to store into the database
	 * @param aHintUpdate	true if a previously stored entry couldn't be de-serialized
	 */
	protected static void store(
        PRThread         aThread,
        String           aClassName,
        List             aRoles, 
        AccessCacheEntry aAce,
        boolean          aHintUpdate)
	{
		DatabaseImpl db = (DatabaseImpl) aThread.getDatabase();

		// set selection properties
		ClipboardPage securityPage = aThread.getRequestorPage().getPage("pxSecuritySnapshot");
		ClipboardPage acePage = ClipboardPageFactory.acquire();
		acePage.putString("pxObjClass", "Rule-System-Generated-Access");
		acePage.putString("pyRoleHash", securityPage.getString("pxEncodedRoleList"));
        acePage.putString("pyClassName", aClassName);
        acePage.putString("pyProductionLevel", Integer.toString(oProductionLevel));

		// add the list of roles to the page
		ClipboardProperty roles = acePage.getProperty("pyRoles");
    Iterator iter = aRoles.iterator();
    while (iter.hasNext())
    {
		  roles.add(iter.next());
		}

		// write the serialized access cache entry into the page
		ClipboardProperty aceProp = acePage.getProperty("pyAccessCacheEntry");
		aceProp.setValue(aAce);
    
    if (aHintUpdate)
    {
      oLog.debug("Couldn't deserialize previous Rule-System-Generated-Access; updating with new copy.");
      ((ClipboardPageAPI)acePage).setDBOpenTime(new Date());
    }
    
		if (oLog.isDebugEnabled())
			oLog.debug("Attempting to store an ACE: \"" + acePage.toString() + "\"");

		// perform the save
		try
		{
			// A failed save is only logged; the built entry is still returned and used for this
			// call.
			db.save(acePage, false, false);
		}
		catch (DatabaseException e)
		{
			oLog.error("Caught exception while storing"
				+ "Rule-System-Generated-Access"
				+ "instance \""
				+ acePage.getString("pyRoleHash")
				+ "\"");
		}

		return;
	}

	/**
	 * This method constructs and returns an access cache entry for the specified class and roles.
	 * @param aClassName the full name of the class for the access cache entry (i.e. MyCompany-FW-MyLibrary.MyClass)
	 * @param aRoles			 the list of roles for the current requestor
	 */
  public static synchronized AccessCacheEntry build(String aClassName, List aRoles)
	{
	  PRThread prtHandle = ThreadContainer.get();
    // Set when the stored entry could not be deserialized; passed to store() so the rebuilt entry
    // is saved over the unreadable one instead of being skipped.
    boolean bForceRedo = false; 
    
    AccessCacheEntry ace = load(aClassName);
    
    if (ace != null)
    {
      // oACERedo is a sentinel compared by identity, never returned to callers of build; any other
      // loaded entry is used as is without rebuilding.
      if (ace != oACERedo) 
        return ace;
      
      ace       = null;  
      bForceRedo = true;
    }

    if (oLog.isDebugEnabled())
			oLog.debug("Building access cache entry for class " + aClassName + ", roles " + aRoles);

		// Construct an empty access cache object
		ace = new AccessCacheEntry(aClassName);

		// resolve the denials first
		ace.checkDenials(prtHandle, aClassName, aRoles);

		Iterator iter = aRoles.iterator();
		Database db = prtHandle.getDatabase();
		ClassDefinitionImpl cl = (ClassDefinitionImpl) db.getClassDef(aClassName);

		//  If the class doesn't have a class definition, we shouldn't log an error
		if (cl == null)
			return ace;

		// store the inheritance flag of the class
		ace.mUsesInheritance = cl.usesInheritance();

		ClipboardPage roPage = null;
		ClipboardPage pgSettingEntry;
		ClipboardProperty propSettingEntries;

		while (iter.hasNext())
		{
			roPage = ace.getRoleObject(prtHandle, (String) iter.next(), "Rule-Access-Role-Obj");
			if (roPage == null)
			{
				// There is no ACCESS for this role, go for the next
				continue;
			}

			if (oLog.isDebugEnabled())
				oLog.debug("\tProcessing Rule-Access-Role-Obj page " + roPage.getString("pzInsKey"));
			
			//  Scan all 8 rule resolutions trying to resolve values not already resolved
			for (int idx = 0; idx < 8 && ace.mAccessResolved < 8; idx++)
			{
				String accessLevel = roPage.getString(oSettingName[idx]);
				if (oLog.isDebugEnabled())
					oLog.debug("\t\tSetting for " + oAccessTypeDescriptions[idx] + ": " + accessLevel);

				//
				//	An unconditional denial resolves this access type.
				//
				if (ace.mDenySettings[idx].equals("Y"))
				{
					continue;
				}

				//
				//	If there is already a Y, then cannot reset it. An empty setting is ignored.
				//
				if (ace.mAccessSettings[idx].equals("Y") || (accessLevel.trim().equals("")))
				{
					continue;
				}

				//  A numeric setting grants access when it is non-zero and at or above the production level
				try
				{
					// Any text that Integer.parseInt rejects, including values with a leading L:,
					// falls through to the conditional branch.
					int al = Integer.parseInt(accessLevel);
					if (al != 0)
					{
						if (al >= oProductionLevel)
						{
							ace.mAccessSettings[idx] = "Y";
							ace.mAccessDescr[idx] =
								roPage.getString("pyAccessRole").concat(".").concat(roPage.getString("pyAccessToClass")).concat("/").concat(accessLevel);
							ace.mAccessResolved++;

							if (oLog.isDebugEnabled())
								oLog.debug("Access " + oSettingName[idx] + " is granted by:" + ace.mAccessDescr[idx]);
						}
					}

				}
				catch (NumberFormatException nfe)
				{
					// we are here if it is not a number: the setting is a list of conditions
					if (!ace.mAccessSettings[idx].equals("Y"))
					{
						if (ace.mAccessSettings[idx].equals("N"))
						{
							//  First conditional setting replaces the N
							ace.mAccessSettings[idx] = "L:".concat(accessLevel);
							ace.mAccessDescr[idx] = roPage.getString("pyAccessRole").concat(".").concat(roPage.getString("pyAccessToClass"));
						}
						else
						{
							//  We already have a conditional setting, so add the entry to it
							ace.mAccessSettings[idx] = ace.mAccessSettings[idx].concat(",").concat(accessLevel);
							// The descriptions of the roles are joined with semicolons in the same
							// order as the conditions.
							ace.mAccessDescr[idx] = ace.mAccessDescr[idx].concat(";".concat(roPage.getString("pyAccessRole").concat(".").concat(roPage.getString("pyAccessToClass"))));
						}

						if (oLog.isDebugEnabled())
							oLog.debug("Access " + oSettingName[idx] + " is conditonal:\"" + ace.mAccessSettings[idx] + "\"");
					}
				}
			}

			// Process privileges
			//  Iterate across pages in the pyPrivilegeList prop
			Iterator iterator = ((ClipboardProperty)roPage.getProperty("pyPrivilegeList")).iterator();
			ClipboardProperty listMemberProperty = null;
			while (iterator.hasNext())
		  {
			    listMemberProperty = (ClipboardProperty)iterator.next();

          String privName = listMemberProperty.getPageValue().getString("pyPrivilege");
          String privValue = listMemberProperty.getPageValue().getString("pyPrivilegeLevel");
          if (privName.trim().equals(""))
				{
					continue;
				}

                //  If we don't have a setting for the privilege, add it
				if(!ace.mAccessPrivileges.containsKey(privName)) {
					// add the entry to the set of stored privileges
					ace.mAccessPrivileges.put(privName, "N");
				}else {
					String oldValue = (String)ace.mAccessPrivileges.get(privName);
					// Once a privilege is Y, later roles can neither weaken it nor add conditions
					// to it.
					if (oldValue.equals("Y")) {
						// Y is more indicative than either an N or a conditional setting, so continue here.
						continue;
					}
				}

				//  If we don't have anything to compare to the pro level, do nothing.  We'll hang on to the N.
				if (privValue.trim().equals(""))
				{
					continue;
				}

				//  A numeric setting grants the privilege when it is non-zero and at or above the production level
				try
				{
					int al = Integer.parseInt(privValue);
					// Same rule as access levels: with production level 3, a privilege level of 3
					// or more grants Y, and 0 or a lower level keeps the current value.
					if (al == 0 || al < oProductionLevel)
					{
						continue;
					}

					ace.mAccessPrivileges.put(privName, "Y");
					ace.mPrivilegeDescr.put(privName, roPage.getString("pyAccessRole").concat(".").concat(roPage.getString("pyAccessToClass")).concat("/").concat(privValue));

					if (oLog.isDebugEnabled())
						oLog.debug("Privilege " + privName + " is granted by " + (String)ace.mPrivilegeDescr.get(privName));
				}
				catch (NumberFormatException nfe)
				{
					// we are here if it is not a number.
					String oldValue = (String)ace.mAccessPrivileges.get(privName);

          if ("Y".equals(oldValue))
					{
						// the current accesslevel is more specific. Ignore the new More vague access level
						if (oLog.isDebugEnabled())
						{
							oLog.debug("Privilege " + privName + " conditional setting '" + privValue + "' is ignored since this priviledge is already unconditionally granted with a value of '" + 
                (String)ace.mPrivilegeDescr.get(privName) + "'");
						}
					}
					else
					{
                        //  Make sure the conditional setting starts with L:
                        if (!privValue.startsWith("L:"))
                        {
                        StringBuffer val1 = StringBufferFactory.acquire(privValue.length() + 2);
                        int ofs = 0;
                        if (privValue.startsWith("l:")) 
                        {
                          //  Permit l: as well
                          ofs = 2;
                        }
                        val1.append("L:").append(privValue.substring(ofs));
                        privValue = StringBufferFactory.exchangeForString(val1);
                        }

						// The condition replaces N only here; any other value other than Y means
						// conditions are already stored.
						if ("N".equals(oldValue))
						{
							// replace the N with a L:
							if (oLog.isDebugEnabled())
							{
								oLog.debug("Privilege " + privName + " conditional setting '" + privValue + "' is replacing the unconditionally value of '" + 
                  (String)ace.mPrivilegeDescr.get(privName) + "'");
							}
							// replace
							ace.mAccessPrivileges.put(privName, privValue);
						}
						else
						{
							// duplicate security setting with a different value.  Just add it to the current list.
                          StringBuffer val1 = StringBufferFactory.acquire(oldValue.length() + privValue.length() + 1);
                          val1.append(oldValue).append(",").append(privValue.substring(2));
							if (oLog.isDebugEnabled())
							{
								oLog.debug("Privilege " + privName + " is getting the conditional setting '" + privValue + "' added to the current set of '" + 
                  (String)ace.mPrivilegeDescr.get(privName) + "'");
							}
                          privValue = StringBufferFactory.exchangeForString(val1);
							ace.mAccessPrivileges.put(privName, privValue);
						}
					}
				} // try - catch
			} // for each privilege

			// Process settings
			// get the list of setting entries for the current role object
            propSettingEntries = (ClipboardProperty)roPage.getProperty("pySettingList");

            // pySettingList is read from index 1; a blank name in the first entry is taken to mean
            // the whole list is empty.
            for (int i = 1; i <= propSettingEntries.size(); i++)
			{
        pgSettingEntry = propSettingEntries.getPageValue(i);
				//  If the first setting name is blank, skip the list
				if (i == 1)
				{
					String settingName = pgSettingEntry.getString("pySettingName");
					if (settingName == null || settingName.equals(""))
					{
						break;
					}
				}

				// add the setting
				ace.addSetting(prtHandle, pgSettingEntry);
			} // for each setting

    } // while roles

		// store the current ACE object in the clipboard page / DB
		store(prtHandle, aClassName, aRoles, ace, bForceRedo);
    return ace;
  }    
	
	/**
	 * This method resolves the denial settings of the class from the Rule-Access-Deny-Obj
	 * instances of the given roles.
	 * @param aThread
	 * @param aClassName  the full name of the class for the access cache entry (i.e. MyCompany-FW-MyLibrary.MyClass)
	 * @param aRoles	 	the list of roles for the current requestor
	 */
	private void checkDenials(PRThread aThread, String aClassName, List aRoles)
	{
		Iterator iter = aRoles.iterator();
		Database db = aThread.getDatabase();
		ClassDefinitionImpl cl = (ClassDefinitionImpl) db.getClassDef(aClassName);

		//  If the class doesn't have a class definition, quietly kick out
		if (cl == null)
			return;

		ClipboardPage roPage = null;

		while (iter.hasNext())
		{
			roPage = getRoleObject(aThread, (String) iter.next(), "Rule-Access-Deny-Obj");
			if (roPage == null)
			{
				// no such entry for a role - in this case nothing to resolve here - go for the next role
				continue;
			}

			//  Scan all 8 rule resolutions trying to resolve values not already resolved
			for (int idx = 0; idx < 8 && mDenialResolved < 8; idx++)
			{
				String denyLevel = roPage.getString(oSettingName[idx]);

				//
				//	If there is already a Y, then cannot reset it.
				//
				if (mDenySettings[idx].equals("Y"))
				{
					continue;
				}

				//  If we don't have anything to compare to the pro level, do nothing.  We'll hang on to the current setting.
				if (denyLevel.trim().equals(""))
				{
					continue;
				}

				//  A numeric setting denies when it is non-zero and at or above the production level
				try
				{
					int al = Integer.parseInt(denyLevel);
					if (al == 0)
					{
						continue;
					}

					if (al >= oProductionLevel)
					{
						mDenySettings[idx] = "Y";
						mDenyDescr[idx] = roPage.getString("pyAccessRole").concat(".").concat(roPage.getString("pyAccessToClass")).concat("/").concat(denyLevel);
						mDenialResolved++;

						if (oLog.isDebugEnabled())
							oLog.debug("Denial " + oSettingName[idx] + " is forced by:" + mDenyDescr[idx]);
					}
				}
				catch (NumberFormatException e)
				{
					// we are here if it is not a number: the setting is a list of conditions
					if (!mDenySettings[idx].equals("Y"))
					{
						if (mDenySettings[idx].equals("N"))
						{
							// replace the N with a L:
							mDenySettings[idx] = "L:".concat(denyLevel);
							mDenyDescr[idx] = roPage.getString("pyAccessRole").concat(".").concat(roPage.getString("pyAccessToClass"));
						}
						else
						{
							// add the current security setting to list of conditional settings.
							mDenySettings[idx] = mDenySettings[idx].concat(",").concat(denyLevel);
							mDenyDescr[idx] = mDenyDescr[idx].concat(";".concat(roPage.getString("pyAccessRole").concat(".").concat(roPage.getString("pyAccessToClass"))));
						}

						if (oLog.isDebugEnabled())
							oLog.debug("Denial " + oSettingName[idx] + " is conditonal:\"" + mDenySettings[idx] + "\"");
					}
				}
			}
		} // while
	}

	/**
	 * This method looks for the role object of the given role, walking up the class ancestry of the access class
	 * @param aThread		 the current thread handle
	 * @param aRole      the current role to use in the query
	 * @param aObjectName to read from the database (Rule-Access-Role-Obj or Rule-Access-Deny-Obj)
	 * @return 		the first role object found, or null
  */
  private ClipboardPage getRoleObject(PRThread aThread, String aRole, String aObjectName)
	{
		// check the object name
		if (!(aObjectName.equals("Rule-Access-Role-Obj") || aObjectName.equals("Rule-Access-Deny-Obj")))
    {
			oLog.debug("Unsupported Rule-Access- object type " + aObjectName + ", must be Rule-Access-Role-Obj or Rule-Access-Deny-Obj");
			return null;
		}

		Database db = aThread.getDatabase();
		ClassDefinitionImpl cl = (ClassDefinitionImpl) db.getClassDef(mClassName);
		// The request page is reused for each ancestor; only pyAccessToClass changes between
		// opens.
		ClipboardPage rqstPage = aThread.createPage(aObjectName, "");
		rqstPage.putString("pyAccessRole", aRole);

		// The exact class is tried first and then each ancestor in order, so the most specific
		// role object is used; cl is not checked for null before this call.
		Iterator iter = cl.getAncestorIter();
		while (cl != null)
		{
			rqstPage.putString("pyAccessToClass", cl.getName());

			try
			{
				ClipboardPage newPage = db.open(rqstPage, false);
				if (newPage != null)
				{
					if (oLog.isDebugEnabled())
						oLog.debug("Using " + aObjectName + " instance \"" + aRole + "!" + cl.getName());

					return newPage;
				}
				else
				{
					// There is no ACCESS for this class and this role, go to the next one
					if (oLog.isDebugEnabled())
						oLog.debug(aObjectName + " instance \"" + aRole + "!" + cl.getName() + "\" not found");
				}
			}
			catch (DatabaseException e)
			{
				// A database error for one class is logged and the search goes on to the next
				// ancestor.
				oLog.error("Caught exception while retrieving" + aObjectName + "instance \"" + aRole + "!" + cl.getName() + "\"");
			}

			if (iter.hasNext())
				cl = (ClassDefinitionImpl) iter.next();
			else
				cl = null;
		}

		return null;
	}

	/**
	 * This method returns the usesInheritance flag of the class.
	 */
	protected boolean usesInheritance()
	{
		return mUsesInheritance;
	}

	/**
	 * Inner class: a serialized AccessSetting also carries its enclosing AccessCacheEntry.
	 */
	private class AccessSetting implements java.io.Serializable
	{
    private static final long serialVersionUID = 40666687163740001L;

    private String mName = null;
		private String mClass = null;
		private String mType = null;
		private String mSortFunction = null;
		private String mStringRepOfVal = null;
		private String mRoleName = null;
		private String mRoleClass = null;

		public AccessSetting(String aSettingName, String aClassName, String aType, String aSortFunction, String aSettingVal, String aRoleName, String aRoleClass) throws Exception
		{
			mName = aSettingName;
			mClass = aClassName;
			mType = aType;
			mSortFunction = aSortFunction;
			mStringRepOfVal = aSettingVal;
			mRoleName = aRoleName;
			mRoleClass = aRoleClass;

			//  If this is of type integer, check its validity
			if (mType != null && mType.equals("integer"))
			{
				try
				{
					Integer.parseInt(mStringRepOfVal);
				}
				catch (Exception e)
				{
					throw (new Exception("Couldn't parse integer: " + mStringRepOfVal + ": " + e));
				}
			}
			else if (mType != null && mType.equals("decimal"))
			{
				try
				{
					Double.parseDouble(mStringRepOfVal);
				}
				catch (Exception e)
				{
					throw (new Exception("Couldn't parse double: " + mStringRepOfVal + ": " + e));
				}
			}
			else if (mType != null && mType.equals("date"))
			{
				try
				{
					// The locale's default date format is tried first; if it fails, the value is
					// parsed as a datetime string.
					DateFormat.getDateInstance().parse(mStringRepOfVal);
				}
				catch (ParseException pe)
				{
					try
					{
            DateTimeUtils dateUtils = com.lanritec.belvarex.util.PRDateTimeUtils.getInstance();
            dateUtils.parseDateTimeString(mStringRepOfVal);
					}
					catch (IllegalArgumentException e)
					{
						throw (new Exception("Couldn't parse date: " + mStringRepOfVal + ": " + e));
					}
				}

			}

		}

		public String getName()
		{
			return mName;
		}

		public String getClassName()
		{
			return mClass;
		}

		public String getRoleName()
		{
			return mRoleName;
		}

		public String getRoleClass()
		{
			return mRoleClass;
		}

		public String getType()
		{
			return mType;
		}

		public String getValue()
		{
			return mStringRepOfVal;
		}

		public String getSortFunction()
		{
			return mSortFunction;
		}

		public Object getSettingValue()
		{
			// A null type throws here.
			if (mType.equalsIgnoreCase("integer"))
			{

				try
				{
					return com.lanritec.belvarex.priv.util.IntegerPool.get(Integer.parseInt(mStringRepOfVal));
				}
				catch (NumberFormatException nfe)
				{
					oLog.warn("Unable to parse an Integer from Rule-Access-Setting " + mClass + "." + mName + " entry: " + mStringRepOfVal);
					return null;
				}

			}
			else if (mType.equalsIgnoreCase("decimal"))
			{

				try
				{
					return new Double(Double.parseDouble(mStringRepOfVal));
				}
				catch (NumberFormatException nfe)
				{
					oLog.warn("Unable to parse a Double from Rule-Access-Setting " + mClass + "." + mName + " entry: " + mStringRepOfVal);
					return null;
				}

			}
			else if (mType.equalsIgnoreCase("datetime"))
			{
				try
				{
					return DateFormat.getDateInstance().parse(mStringRepOfVal);
				}
				catch (ParseException pe)
				{
					try
					{
          DateTimeUtils dateUtils = com.lanritec.belvarex.util.PRDateTimeUtils.getInstance();
          return dateUtils.parseDateTimeString(mStringRepOfVal);
					}
					catch (IllegalArgumentException e)
					{
						oLog.warn("Unable to parse a Date from Rule-Access-Setting " + mClass + "." + mName + " entry: " + mStringRepOfVal);
						return null;
					}

				}
			}
			else
			{
				return mStringRepOfVal;
			}

		}

		public String toString()
		{
			return mName + "=" + mRoleName + "." + mRoleClass + "/" + mStringRepOfVal;
		}
	} // end of AccessSetting

}
