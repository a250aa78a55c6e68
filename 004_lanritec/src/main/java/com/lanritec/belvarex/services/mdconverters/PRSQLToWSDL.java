/*
 * Builds a WSDL document that describes SQL open, browse, save and remove statements for one
 * database table. The host drives it as a multi-step wizard. It first hands over an API handle,
 * then calls addParameters with the database key, schema, table and purpose. It then calls
 * getLookupParameterValues and addLookupParameter once per step named in mSteps, and finally calls
 * convert to write the document. The per-step column selections are stored in instance fields.
 * generateSQL turns those selections into SQL text, and convert packs that text, with the initial
 * parameters, into the name of the service port.
 */
package com.lanritec.belvarex.services.mdconverters;

import com.lanritec.belvarex.engine.database.IGSQLColumnType;
import com.lanritec.belvarex.engine.database.IGSQLMetaData;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.services.MetadataConverterPlugin;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.services.ServiceHelper;
import com.lanritec.belvarex.services.XSDParser;
import com.lanritec.belvarex.services.mdconverters.sql.DocumentGenerator;

import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Each instance holds the state of one wizard session, so an instance should not be shared between
 * sessions. The static tables of step names, descriptions, instructions, help paths and markup are
 * shared by all instances.
 */
public class PRSQLToWSDL implements MetadataConverterPlugin {

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  public static final String VERSION
    = ModuleVersion.register("$Id: PRSQLToWSDL.java,v 1.41 2006/07/03 11:22:57 devuser Exp $");

  /**
   * Used for error logging when the API handle has the wrong type, and for debug output of the
   * generated WSDL.
   */
  private static final LogHelper oLog = new LogHelper(PRSQLToWSDL.class);

  private static final String mPluginInfo = "SQL To XSD/WSDL";
  private static final String mTargetFormat = "WSDL";
  /**
   * The parameter descriptions and friendly names below are parallel to this array and are read at
   * the same index, so all three arrays must keep the same order and the same length.
   */
  private static final String[] mInitialParams  =
    new String[] {
      "DB_Name", "Schema_Name", "Table_Name", "Request_Name"
    };

  private static final String[] mInitialParamDescrip =
    new String[] {
      "Data-Admin-DB-Name Key (pyRWDatabase) in BelvaRex.", "Schema Table is Under",
      "Table to use in this connection.", "This is be the pyRWRequestType portion of the Rule-Connect-SQL record."
      };

  private static final String[] mInitialParamFriendlyNames =
    new String[] {
      "Database Name", "Schema Name", "Database Table", "Purpose"
    };

  /**
   * These indexes point into mInitialParams. The schema index is the only one left out of
   * mInitParamsRequired, so the schema name is optional.
   */
  private static final int INIT_DB_NAME = 0;
  private static final int INIT_SCHEMA_NAME = 1;
  private static final int INIT_TABLE_NAME = 2;
  private static final int INIT_REQUEST = 3;

  /**
   * The database name, table name and purpose are listed as required. The checks in addParameters
   * separately reject a blank database name, a blank table name and an invalid purpose.
   */
  private static List mInitParamsRequired = new ArrayList();

  static {
    mInitParamsRequired.add(mInitialParams[INIT_DB_NAME]);
    mInitParamsRequired.add(mInitialParams[INIT_TABLE_NAME]);
    mInitParamsRequired.add(mInitialParams[INIT_REQUEST]);
  }

  private static HashMap mInitParamAltMarkups = new HashMap();

  static {
    // Each form field is named with the work-page prefix plus the parameter name, and its id is
    // the parameter name itself. The table-name script depends on these ids. The initial value is
    // wrapped in replacethis tokens around the parameter name.
    String sDBNameMarkup
      = "<input type=\"text\" size=\"40\" name=\"$PIfGenWorkPage$p"
        + mInitialParams[INIT_DB_NAME]  + "\" value=\"{replacethis}"
        + mInitialParams[INIT_DB_NAME] + "{/replacethis}\" "
        + "ISNS_FIELDTYPE='RULEKEY'  ISNS_CLASS='Data-Admin-DB-Name' " + "ISNS_LISTNAME='List'  "
        + "ISNS_POPUPTYPE='DIV'  " + "CLASS='InputIntellisenseStyle' " + "ONFOCUS=zUtil_SmartPromptFocusHandler() "
        + "id=\"" + mInitialParams[INIT_DB_NAME] + "\">";
    // The map is keyed by parameter name. Only the database and table fields receive alternate
    // markup here.
    mInitParamAltMarkups.put(mInitialParams[INIT_DB_NAME], sDBNameMarkup);

    // the table name field looks up its options using the database name and the (optional) schema name
    String tableNameList
      = "<input type=\"text\" size=\"40\" name=\"$PIfGenWorkPage$p"
        + mInitialParams[INIT_TABLE_NAME] + "\" value=\"{replacethis}"
        + mInitialParams[INIT_TABLE_NAME] + "{/replacethis}\" "
        + "ISNS_FIELDTYPE='RULEKEY'  ISNS_CLASS='' ISNS_LISTNAME=''  " + "ISNS_POPUPTYPE='DIV' "
        + "CLASS='InputIntellisenseStyle' ONFOCUS=getTableNameSPOptions(this) " + "id=\""
        + mInitialParams[INIT_TABLE_NAME] + "\">";

    // Embedded script run from the table field's focus handler. It reads the database and schema
    // fields by id, requests a table list from a server activity and hands the returned options to
    // the prompt field.
    tableNameList = tableNameList + "\n<script language=\"JavaScript\" type=\"text/javascript\">\n";
    tableNameList = tableNameList + "\n";
    tableNameList = tableNameList + "function getTableNameSPOptions(elem) {\n";
    tableNameList = tableNameList + "   elem.attachEvent(\"onfocus\", zUtil_SmartPromptFocusHandler);\n";
    tableNameList = tableNameList + "   var dbName = document.all(\"" + mInitialParams[INIT_DB_NAME] + "\").value;\n";
    tableNameList = tableNameList + "   var dbSchemaName = document.all(\"" + mInitialParams[INIT_SCHEMA_NAME] + "\").value;\n";
    // A schema value that is empty or a single space adds no DBSchemaName argument. A single space
    // matters because convert replaces a blank schema with one space.
    tableNameList = tableNameList + "   if (dbName==null) return;\n";
    tableNameList = tableNameList + "   var theUrl = document.all(\"activityUrl\").value;\n";
    tableNameList = tableNameList + "   theUrl += \"?pyActivity=Data-Admin-MetadataConverter.GetRDBTableListForSP&DBName=\";\n";
    tableNameList = tableNameList + "   theUrl += encodeURI(dbName);\n";
    tableNameList = tableNameList + "   if (dbSchemaName!=\"\" && dbSchemaName!=\" \") {\n";
    tableNameList = tableNameList + "      theUrl += \"&DBSchemaName=\";\n";
    tableNameList = tableNameList + "      theUrl += encodeURI(dbSchemaName);\n";
    tableNameList = tableNameList + "   }\n";

    // The request is synchronous, so the page waits for the table list before the options are
    // assigned to the element.
    tableNameList = tableNameList + "   var objHttp = new ActiveXObject (\"Microsoft.XMLHTTP\");\n";
    tableNameList = tableNameList + "   objHttp.Open(\"GET\", theUrl, false);\n";
    tableNameList = tableNameList + "   objHttp.Send();\n";
    tableNameList = tableNameList + "   var mappingOptions = new ActiveXObject(\"Msxml2.DOMDocument\");\n";
    tableNameList = tableNameList + "   mappingOptions.loadXML(objHttp.responseText);\n";
    tableNameList = tableNameList + "   var ndOptions = mappingOptions.selectSingleNode(\"//options\");\n";
    tableNameList = tableNameList + "   var options = ndOptions.getElementsByTagName(\"option\");\n";
    tableNameList = tableNameList + "   elem.ISNS_SELECTVALUES = options\n";
    tableNameList = tableNameList + "}\n";
    tableNameList = tableNameList + "\n";
    tableNameList = tableNameList + "</script>";

    mInitParamAltMarkups.put(mInitialParams[INIT_TABLE_NAME], tableNameList);
  }

  /**
   * Wizard steps in display order. A step name maps to its step constant as index plus one, so
   * "Select Columns" is step 1 and "Define Remove Conditions" is step 7.
   */
  private static final String[] mSteps  =
    new String[] {
      "Select Columns", "Define Open Response", "Define Open Conditions", "Define Browse Response",
      "Define Browse Conditions", "Define Save Values", "Define Remove Conditions"
    };

  /**
   * Parallel to mSteps. getLookupParameterDescription returns the entry at the same index as the
   * matching step name.
   */
  private static final String[] mStepDescrip  =
    new String[] {
      "Select the Columns for use in BelvaRex", "Define Columns Returned when Retrieving a Single Record",
      "Define Columns Used to Refine a Query for a Single Record", "Define Columns Returned in a Query",
      "Define Columns Used to Refine a Query", "Define Columns to be Inserted", "Define Columns Used to Refine a Remove"
    };

  /**
   * Step 0 stands for the initial-parameter screen and has no entry in mSteps. Steps 1 to 7 match
   * the positions of mSteps plus one, as computed by getCurrentStep.
   */
  private static final int INITIAL_PARAMS = 0;
  private static final int STEP_PICK_COLUMNS = 1;
  private static final int STEP_OPEN_COLUMNS = 2;
  private static final int STEP_OPEN_WHERES = 3;
  private static final int STEP_BROWSE_COLUMNS = 4;
  private static final int STEP_BROWSE_WHERES = 5;
  private static final int STEP_SAVE_COLUMNS = 6;
  private static final int STEP_REMOVE_WHERES = 7;

  /**
   * Offered as the first option on the column steps. Choosing it sets that operation's list to
   * null, and generateSQL then leaves that operation's SQL as a single space.
   */
  private static final String DO_NOT_DEFINE = "Do not define this operation";

  /**
   * No entries are added to these processing-parameter collections anywhere in this class, so they
   * stay empty.
   */
  private static List mProcParamsRequired = new ArrayList();
  private static HashMap mProcParamAltMarkups = new HashMap();

  private static HashMap mProcParamDefVals = new HashMap();

  /**
   * Keyed by step name, plus the two special keys for the initial and processing screens.
   * getInstructions rejects any other key.
   */
  private static HashMap mStepInstructions = new HashMap();

  static {
    mStepInstructions.put("INITIAL_PARAMETERS", "Specify the following database information.");
    mStepInstructions.put(mSteps[0], "Select the database columns that you interested in from the list below.");
    mStepInstructions.put(mSteps[1], "Select the database columns that should be returned by a open request.");
    mStepInstructions.put(mSteps[2], "Select the database columns that should be incorporated into the SQL where clause while performing a open request.");
    mStepInstructions.put(mSteps[3], "Select the database columns that should be returned by a browse request.");
    mStepInstructions.put(mSteps[4], "Select the database columns that should be incorporated into the SQL where clause while performing a browse request.");
    mStepInstructions.put(mSteps[5], "Select the columns that should by updated by a save request.");
    mStepInstructions.put(mSteps[6], "Select the columns that should be incorporated into the SQL where clause of a delete request.");
    // Because this key is present with an empty value, getInstructions returns "" for the
    // processing screen instead of throwing.
    mStepInstructions.put("PROCESSING_PARAMETERS", "");
  }

  /**
   * Unlike mStepInstructions, this map has no processing-parameters key, so getHelpURI throws for
   * that screen.
   */
  private static HashMap mHelpURIs = new HashMap();

  static {
    mHelpURIs.put("INITIAL_PARAMETERS", "tools/metadataconverter/rdb1.htm");
    mHelpURIs.put(mSteps[0], "tools/metadataconverter/rdb2.htm");
    mHelpURIs.put(mSteps[1], "tools/metadataconverter/rdb3.htm");
    mHelpURIs.put(mSteps[2], "tools/metadataconverter/rdb4.htm");
    mHelpURIs.put(mSteps[3], "tools/metadataconverter/rdb5.htm");
    mHelpURIs.put(mSteps[4], "tools/metadataconverter/rdb6.htm");
    mHelpURIs.put(mSteps[5], "tools/metadataconverter/rdb7.htm");
    mHelpURIs.put(mSteps[6], "tools/metadataconverter/rdb8.htm");
  }

  /**
   * Overwritten by each lookup call through getCurrentStep. It records the step most recently
   * queried or submitted.
   */
  private int mCurrentStep = INITIAL_PARAMS;

  // the initial parameters
  private String mDataAdminDBNameKey = null;
  /**
   * Set by addParameters. convert later uses the table name for the class name and the schema, and
   * it expects the schema to be non-null.
   */
  private String mSchemaName = null;
  private String mTableName = null;
  private String mRequestName = null;

  // the handle back to BelvaRex
  private PublicAPI mRulesTools = null;

  // the columns of the table, as IGSQLColumnType entries
  private ArrayList mAllColumns = null;

  // the arrays to hold our lookup values to create the selections the actual
  // selections will be in subset of mAllColumns.
  private String[] mWorkingColumns = null;
  /**
   * A null list means the operation is not defined, or has not been set yet. A non-null list holds
   * the column names in the order they were submitted.
   */
  private String[] mOpenColumns = null;
  private String[] mOpenWheres = null;
  private String[] mBrowseColumns = null;
  private String[] mBrowseWheres = null;
  private String[] mSaveColumns = null;
  private String[] mRemoveWheres = null;

  // did we hit the safetey restraint on the delete?
  private boolean mDeleteNoWheres = false;
  /**
   * The two flags implement a two-press confirmation for a remove with no conditions. Only when
   * both flags are true does generateSQL emit a delete with no where clause.
   */
  private boolean mDeleteSafetyHit = false;

  // the sql statements
  private String mOpenSQL = null;
  /**
   * Filled by generateSQL when convert runs. An operation with no selection stays a single space.
   */
  private String mBrowseSQL = null;
  private String mSaveSQL = null;
  private String mRemoveSQL = null;

  /**
   * The Public API Handle
   */
  public void setPRAPIHandle ( Object aPublicAPIHandle ) {

    // Any other object, including null, is logged and ignored, and any handle stored earlier is
    // kept. A missing handle later causes addParameters to throw.
    if (( aPublicAPIHandle != null )
        && ( aPublicAPIHandle instanceof PublicAPI )) {
      mRulesTools = (PublicAPI)aPublicAPIHandle;
    }
    else {
      oLog.error("Internal Plugin Error: Unhandled Object provided.");
    }
  }

  /**
   * This method handles parameters which are not for step processing.
   * It throws an exception on an invalid parameter.
   */
  public void addParameters ( HashMap aParameters ) throws Exception {

    // Input errors are gathered into one message so the user sees every problem at once. The
    // database lookup runs only if no input error was found.
    boolean bThrowInputException = false;
    String exceptionText = "";

    if (mRulesTools == null) {
      throw (new Exception("No interface to BelvaRex available!"));
    }

    // check the parameters
    Iterator iterKeys = aParameters.keySet().iterator();
    // next() is called once per initial parameter name, so the map must hold at least four keys.
    // Any keys beyond the fourth are not visited.
    for (int i = 0; i < mInitialParams.length; i++) {
      // Keys may arrive in any order. A key that matches none of the four names aborts the call
      // immediately.
      String sKey = (String)iterKeys.next();

      if (sKey.equals(mInitialParams[INIT_DB_NAME])) {
        mDataAdminDBNameKey = (String)aParameters.get(sKey);
      }
      else if (sKey.equals(mInitialParams[INIT_SCHEMA_NAME])) {
        mSchemaName = (String)aParameters.get(sKey);
      }
      else if (sKey.equals(mInitialParams[INIT_TABLE_NAME])) {
        mTableName = (String)aParameters.get(sKey);
      }
      else if (sKey.equals(mInitialParams[INIT_REQUEST])) {

        String sRequestName = (String)aParameters.get(sKey);

        // The purpose must be non-blank, contain no '!' and consist only of letters, digits and
        // underscores. '!' is the separator that convert uses inside the port name. For example,
        // "getOrder" passes, while "get order" and "a!b" fail.
        if (( sRequestName == null )
            || sRequestName.trim().equals("")
            || ( sRequestName.indexOf('!') != -1 )
            || ( !isValidIdentifier(sRequestName))) {
          bThrowInputException = true;
          exceptionText = exceptionText
              + "'Purpose': You must specify a purpose that contains no spaces or punctuation.\n  ";
        }

        // The value is stored even when it failed the check, but the exception thrown below stops
        // the wizard from moving on.
        mRequestName = sRequestName;
      }
      else {
        throw new Exception("Incomplete plugin! Unknown key " + sKey + " while adding initial parameters");
      }
    }

    // check that our required fields have values
    if (mDataAdminDBNameKey.trim().equals("")) {
      bThrowInputException = true;
      exceptionText = exceptionText + "'Database Name': You must specifiy a Data-Admin-DB-Name entry.\n  ";
    }

    if (mTableName.trim().equals("")) {
      bThrowInputException = true;
      exceptionText = exceptionText + "'Database Table': You must specifiy a Table Name.\n  ";
    }

    // Both required-value checks call trim() on the stored values. They therefore expect the
    // database and table keys to have been present in the map.
    if (bThrowInputException) {
      throw (new Exception(exceptionText));
    }

    // check that the Data-Admin-DB-Name instance exists; the key is upshifted to build the handle
    try {
      // The key is upper-cased with the null-locale form of the helper, then prefixed with the
      // class name to form the handle passed to open.
      String sDBHandle = "DATA-ADMIN-DB-NAME " + StringUtils.toUpperCase(null, mDataAdminDBNameKey);
      ClipboardPage cpInstance = mRulesTools.getDatabase().open(sDBHandle, false);

      // A null page means no such Data-Admin-DB-Name instance exists. A DatabaseException is
      // wrapped in a message that names the key.
      if (cpInstance == null) {
        throw ( new Exception("The given Data-Admin-DB-Name instance could not be found."));
      }
    }
    catch (DatabaseException dbEx) {
      throw ( new Exception("Error verifying Data-Admin-DB-Name entry \"" + mDataAdminDBNameKey
        + "\": " + dbEx.getMessage()));
    }

    // Built from the schema and table chosen in this call. The schema may be null if its key was
    // absent.
    IGSQLMetaData md = new IGSQLMetaData(mDataAdminDBNameKey, mSchemaName, mTableName);

    // Metadata is scraped first and unsupported column types are trimmed next. The column list
    // stored afterwards is what step 1 offers and what convert matches against.
    md.scrapeMetaData();
    md.trimUnsupportedColumnTypes();
    mAllColumns = md.getColumnTypes();
  }

  /**
   * This method handles the values selected for a step.
   */
  public void addLookupParameter ( String aParamName, List aValues ) throws Exception {

    // Throws for any name that is not in mSteps before the value list is touched.
    mCurrentStep = getCurrentStep(aParamName);

    // Walks backwards so that removing an entry does not shift the entries not yet visited. The
    // caller's list is changed in place. For example, ["A", "", null, "B"] becomes ["A", "B"], so
    // nPickSize is 2.
    for (int i = aValues.size() - 1; aValues.size() > 0 && i >= 0; i--) {
      String val = (String)aValues.get(i);

      if (val == null || val.equals("")) {
        aValues.remove(i);
      }
    }
    int nPickSize = aValues.size();

    // Each case replaces the stored selection for its step with a fresh array. A resubmitted step
    // therefore overwrites the earlier choice instead of adding to it.
    switch (mCurrentStep) {

      case STEP_PICK_COLUMNS:

        if (nPickSize == 0) {
          throw ( new Exception("You must select at least 1 column."));
        }

        // Every later step lists columns only from this array, and convert builds its schema from
        // it.
        mWorkingColumns = new String[ nPickSize];

        for (int i = 0; i < aValues.size(); i++) {
          mWorkingColumns[i] = (String)aValues.get(i);
        }

        break;

      case STEP_OPEN_COLUMNS:

        if (nPickSize == 0) {
          throw ( new Exception("You must select at least 1 column."));
        }

        // Only index 0 is compared, because getLookupParameterValues places the do-not-define
        // option first in the list.
        if (!DO_NOT_DEFINE.equals(( String )aValues.get(0))) {
          mOpenColumns = new String[ nPickSize];

          for (int i = 0; i < nPickSize; i++) {
            mOpenColumns[i] = (String)aValues.get(i);
          }

        }
        else {
          mOpenColumns = null;
        }

        break;

      case STEP_OPEN_WHERES:

        // Where conditions are kept only when the open operation is defined. Otherwise any earlier
        // mOpenWheres value is cleared.
        if (nPickSize > 0 && mOpenColumns != null) {
          // If the open operation was not defined, any submitted conditions are dropped. With no
          // open columns, generateSQL would never read them.
          mOpenWheres = new String[ nPickSize];

          for (int i = 0; i < nPickSize; i++) {
            mOpenWheres[i] = (String)aValues.get(i);
          }
        }
        else {
          mOpenWheres = null;
        }

        break;

      case STEP_BROWSE_COLUMNS:

        if (nPickSize == 0) {
          throw ( new Exception("You must select at least 1 column."));
        }

        if (!DO_NOT_DEFINE.equals(( String )aValues.get(0))) {
          mBrowseColumns = new String[ nPickSize];

          for (int i = 0; i < nPickSize; i++) {
            mBrowseColumns[i] = (String)aValues.get(i);
          }
        }
        else {
          mBrowseColumns = null;
        }

        break;

      case STEP_BROWSE_WHERES:

        // Mirrors the open conditions: conditions are kept only while a browse column list exists.
        if (nPickSize > 0 && mBrowseColumns != null) {
          mBrowseWheres = new String[ nPickSize];

          for (int i = 0; i < nPickSize; i++) {
            mBrowseWheres[i] = (String)aValues.get(i);
          }
        }
        else {
          mBrowseWheres = null;
        }

        break;

      case STEP_SAVE_COLUMNS:

        if (nPickSize == 0) {
          throw ( new Exception("You must select at least 1 column."));
        }

        // The do-not-define choice is only checked at index 0. As with open and browse, it
        // clears a save list that was set earlier.
        if (!DO_NOT_DEFINE.equals(( String )aValues.get(0))) {
          mSaveColumns = new String[ nPickSize];

          for (int i = 0; i < nPickSize; i++) {
            mSaveColumns[i] = (String)aValues.get(i);
          }
        }
        else {
          mSaveColumns = null;
        }

        break;

      case STEP_REMOVE_WHERES:

        // DATA LOSS PREVENTION
        if (nPickSize == 0) {
          // The first empty submission sets the flag and throws the warning, so the user stays on
          // the step. A second empty submission reaches the else branch and records that no
          // conditions were chosen.
          if (!mDeleteSafetyHit) {
            mDeleteSafetyHit = true;

            throw ( new Exception("WARNING: You have selected no columns to refine your remove.\n\n"
                                     + "This will cause the contents of your table to be CLEARED!\n"
                                     + "Press \"Next\" again if you're sure this is what you want."));
          }
          else {
            // mDeleteSafetyHit is not cleared anywhere in this class. Once the warning has been
            // shown, later empty submissions skip it.
            mDeleteNoWheres = true;
          }
        }
        else if (!DO_NOT_DEFINE.equals(( String )aValues.get(0))) {
          // Choosing columns cancels an earlier confirmed empty remove, so generateSQL uses the
          // where list instead of deleting every row.
          mDeleteNoWheres = false;
          if (nPickSize > 0) {
            mRemoveWheres = new String[ nPickSize];

            for (int i = 0; i < nPickSize; i++) {
              mRemoveWheres[i] = (String)aValues.get(i);
            }
          }
        }
        else {
          // Do-not-define clears both the conditions and the no-conditions flag, so generateSQL
          // leaves the remove SQL as a single space.
          mDeleteNoWheres = false;
          mRemoveWheres = null;
        }

        break;

      default:
        // getCurrentStep only returns 1 to 7, all of which are handled above, so this branch is
        // reached only if the step tables fall out of step with the constants.
        throw new Exception("Internal Plugin Error: This string " + aParamName + " is not a valid step.");
    }

  }

  /**
   * Removes spaces, dashes and underscores from a name.
   */
  private String stripBadChars ( String aName ) {

    if (aName == null) {
      return null;
    }

    // Each token is one character long, so removing it means skipping exactly one position.
    String[] tokens = {
      " ", "-", "_"
    };

    for (int i = 0; i < tokens.length; i++) {
      int pos = aName.indexOf(tokens[i]);

      // After a cut the next character moves into pos, so the search resumes at pos rather than
      // pos + 1. For example, "ORDER_LINE-ITEM" becomes "ORDER_LINEITEM" after the dash pass and
      // "ORDERLINEITEM" after the underscore pass.
      while (pos > -1) {
        aName = aName.substring(0, pos) + aName.substring(pos + 1);
        pos = aName.indexOf(tokens[i], pos);
      }
    }

    return aName;
  }

  /**
   * This method converts out the work instance and puts it into the stream
   */
  public void convert ( HashMap aConversionParams, Writer aWriter ) throws Exception {

    // Needs addParameters and at least the column-pick step to have run first, because mTableName,
    // mWorkingColumns and mAllColumns are read below.
    String sXMLSchema = null;
    String sClassName = mTableName;

    // The stripped table name is used only in the service element's name.
    sClassName = stripBadChars(sClassName);

    String sSQLErrorPageName = "SQLErrors";
    String sPackageName = "jdbc";
    String sRequestName = mRequestName;

    // Fills mOpenSQL through mRemoveSQL from the current selections, so it has to run before the
    // port name is built.
    generateSQL(sSQLErrorPageName);

    // create the XSD from the columns
    ArrayList alWorking = new ArrayList();

    // get all the working columns
    for (int i = 0; i < mWorkingColumns.length; i++) {
      // Looks up the metadata entry for each working column by exact name. The entries end up in
      // working-column order, and names with no match are left out.
      for (int j = 0; j < mAllColumns.size(); j++) {
        IGSQLColumnType ctEntry = (IGSQLColumnType)mAllColumns.get(j);

        if (mWorkingColumns[i].equals(ctEntry.mColumnName)) {
          alWorking.add(ctEntry);
          // Setting j to the list size ends the inner loop once the first match is found, so each
          // working column is added at most once.
          j = mAllColumns.size(); // end for
        }
      }
    }

    DocumentGenerator dg = new DocumentGenerator();

    sXMLSchema = dg.getSchema( mTableName, alWorking );
    // A blank schema becomes one space, so the schema field between the '!' separators of the port
    // name is never empty.
    if (mSchemaName.trim().equals("")) mSchemaName=" ";

    // OK we've got everything we need to generate the XSD/WSDL pair
    StringBuffer sbWSDLDoc = StringBufferFactory.acquire(4096);

    sbWSDLDoc.append("<?xml version=\"1.0\"?> \n");
    sbWSDLDoc.append("\n");
    sbWSDLDoc.append("<definitions name=\"BelvaRex_SQLToWSDL\" \n");
    sbWSDLDoc.append("\t\t\t\ttargetNamespace=\"urn:BelvaRex_SQLToWSDL\" \n");
    sbWSDLDoc.append("              xmlns=\"http://schemas.xmlsoap.org/wsdl/\" \n");
    sbWSDLDoc.append("\t\t\t\txmlns:typens=\"urn:BelvaRex_SQLToWSDL\" \n");
    sbWSDLDoc.append("\t\t\t\txmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" \n");
    sbWSDLDoc.append("\t\t\t\txmlns:sql=\"http://schemas.lanritec.com/wsdl/sql/\"> \n");
    sbWSDLDoc.append("\n");
    sbWSDLDoc.append("\t\t<!-- Types: The XSD Schema definition --> \n");
    sbWSDLDoc.append("\t\t<types> \n");
    // The schema text from DocumentGenerator is inserted as is inside the types element.
    sbWSDLDoc.append(sXMLSchema);
    sbWSDLDoc.append("\t\t</types> \n");
    sbWSDLDoc.append("\n");
    // The port type, binding and operation names are fixed. Only the service name and the port
    // name change with the selections.
    sbWSDLDoc.append("\t\t<portType name=\"RuleConnectSQL\"> \n");
    sbWSDLDoc.append("\t\t\t<operation name=\"DefineInstance\"> \n");
    sbWSDLDoc.append("\t\t\t\t<input message=\"InstanceDefinition\"/> \n");
    sbWSDLDoc.append("\t\t\t</operation> \n");
    sbWSDLDoc.append("\t\t</portType> \n");
    sbWSDLDoc.append("\n");
    sbWSDLDoc.append("\t\t<binding name=\"RDBInterfaceGenerator\" type=\"typens:RuleConnectSQL\">\n");
    sbWSDLDoc.append("\t\t\t<sql:binding/> \n");
    sbWSDLDoc.append("\t\t\t<operation name=\"DefineInstance\"> \n");
    sbWSDLDoc.append("\t\t\t\t<sql:operation/> \n");
    sbWSDLDoc.append("\t\t\t</operation> \n");
    sbWSDLDoc.append("\t\t</binding> \n");
    sbWSDLDoc.append("\n");
    sbWSDLDoc.append("\t\t<service name=\"" + sClassName + "Service\"> \n");
    // The port name carries nine '!'-separated fields in this order: database key, schema, table,
    // the package "jdbc", the request name, and the open, browse, save and remove SQL. For
    // example, key DB1, a blank schema and table T yield "DB1! !T!jdbc!…".
    sbWSDLDoc.append("\t\t\t<port name=\"" + mDataAdminDBNameKey + "!" + mSchemaName + "!" + mTableName + "!" + sPackageName + "!" + sRequestName + "!" + mOpenSQL + "!" + mBrowseSQL + "!" + mSaveSQL + "!" + mRemoveSQL + "\" binding=\"typens:RDBInterfaceGenerator\"> \n");
    sbWSDLDoc.append("\t\t\t\t<sql:address/> \n");
    sbWSDLDoc.append("\t\t\t</port> \n");
    sbWSDLDoc.append("\t\t</service> \n");
    sbWSDLDoc.append("\n");
    sbWSDLDoc.append("</definitions> \n");

    // The buffer is logged before it is written. After the write it goes back to
    // StringBufferFactory, and the caller's writer is closed, so the writer cannot be reused after
    // convert returns.
    if (oLog.isDebugEnabled()) {
      oLog.debug("Generated WSDL:\n" + sbWSDLDoc.toString());
    }

    // write out the document
    aWriter.write(sbWSDLDoc.substring(0, sbWSDLDoc.length()));

    // release the buffer
    StringBufferFactory.release(sbWSDLDoc);

    // release our stream
    aWriter.close();
  }

  /**
   * Maps each initial parameter to its description.
   */
  public HashMap getInitParameterDescriptions () {
    // A new map is built on each call from the two parallel arrays, keyed by parameter name.
    HashMap hshInitParams = new HashMap();

    for (int i = 0; i < mInitialParams.length; i++) {
      hshInitParams.put(mInitialParams[i], mInitialParamDescrip[i]);
    }

    return hshInitParams;
  }

  /**
   * Maps each initial parameter to its friendly name.
   */
  public HashMap getInitParameterFriendlyNames () {

    HashMap hshInitParams = new HashMap();

    for (int i = 0; i < mInitialParams.length; i++) {
      hshInitParams.put(mInitialParams[i], mInitialParamFriendlyNames[i]);
    }

    return hshInitParams;
  }

  /**
   * This is the list of steps
   */
  public String[] getLookupParameters () {
    // Returns the shared static array itself, so any change a caller makes would affect every
    // instance.
    return mSteps;
  }

  /**
   * This is the list of steps and their description
   */
  public String getLookupParameterDescription ( String aLookupParameterName ) throws Exception {

    // Linear search by exact name. An unknown name falls through to the exception.
    for (int i = 0; i < mSteps.length; i++) {
      if (mSteps[i].equals(aLookupParameterName)) {
        return mStepDescrip[i];
      }
    }

    throw new Exception("Internal Plugin Exception: Invalid Lookup Parameter Name.");
  }

  /**
   * There are no processing parameters; returns an empty map.
   */
  public HashMap getProcessingParameterDescriptions () {
    return new HashMap();
  }

  /**
   * There are no processing parameters; returns an empty map.
   */
  public HashMap getProcessingParameterFriendlyNames () {
    return new HashMap();
  }

  /**
   * This is the list of available selections
   */
  public List getLookupParameterValues ( String aLookupParameterName ) throws Exception {

    // Like addLookupParameter, this records the queried step in mCurrentStep as a side effect.
    mCurrentStep = getCurrentStep(aLookupParameterName);
    ArrayList alValues = new ArrayList();
    boolean bPlaceWorkingContent = false;

    switch (mCurrentStep) {

      // Step 1 lists every column from the metadata. The later steps list only the subset picked
      // here.
      case STEP_PICK_COLUMNS:

        for (int i = 0; i < mAllColumns.size(); i++) {
          alValues.add(((IGSQLColumnType)mAllColumns.get(i)).mColumnName);
        }

        break;

      // the do-not-define option goes first so that addLookupParameter can check for it at index 0
      case STEP_OPEN_COLUMNS:
      // These four column steps add the do-not-define option first, set the flag, and then
      // deliberately fall through. The shared code below appends the working columns.
      case STEP_BROWSE_COLUMNS:
      case STEP_SAVE_COLUMNS:
      case STEP_REMOVE_WHERES:
        alValues.add(DO_NOT_DEFINE);
        bPlaceWorkingContent = true;
      // Reached directly only for the open-conditions step. Columns are offered only when an open
      // column list exists; otherwise a single placeholder line is shown.
      case STEP_OPEN_WHERES:

        if (mOpenColumns != null) {
          bPlaceWorkingContent = true;
        }

        // For the steps that fell through, the flag is already true here, so the working columns
        // are always listed for them.
        if (bPlaceWorkingContent) {
          for (int i = 0; i < mWorkingColumns.length; i++) {
            alValues.add(mWorkingColumns[i]);
          }
        }
        else {
          alValues.add("Please continue to the next screen");
        }

        break;

      case STEP_BROWSE_WHERES:

        // Reset explicitly so that only the browse column list decides whether columns are
        // offered.
        bPlaceWorkingContent = false;

        if (mBrowseColumns != null) {
          bPlaceWorkingContent = true;
        }

        if (bPlaceWorkingContent) {
          for (int i = 0; i < mWorkingColumns.length; i++) {
            alValues.add(mWorkingColumns[i]);
          }
        }
        else {
          alValues.add("Please continue to the next screen");
        }

        break;

      default:
        throw new Exception("Internal Plugin Error: This string " + aLookupParameterName + " is not a valid step.");
    }

    return alValues;
  }

  /**
   * Broad plugin information
   */
  public String getPluginInfo () {
    return mPluginInfo;
  }

  /**
   * Type of File we're generating (i.e. XML, XSD, DTD, WSDL)
   */
  public String getTargetFormat () {
    return mTargetFormat;
  }

  /**
   * Whether the given step allows multiple selections.
   */
  public boolean LookupParameterHasMultipleValues ( String aLookupParameterName ) throws Exception {

    // Every valid step allows multiple selections. An unknown name throws from getCurrentStep
    // before the switch is reached.
    mCurrentStep = getCurrentStep(aLookupParameterName);
    boolean bVal = false;

    switch (mCurrentStep) {
      case STEP_PICK_COLUMNS:
      case STEP_OPEN_COLUMNS:
      case STEP_OPEN_WHERES:
      case STEP_BROWSE_COLUMNS:
      case STEP_BROWSE_WHERES:
      case STEP_SAVE_COLUMNS:
      case STEP_REMOVE_WHERES:
        bVal = true;
        break;
      default:
        throw new Exception("Internal Plugin Error: This string " + aLookupParameterName + " is not a valid step.");
    }

    return bVal;
  }

  /**
   * Does the plugin still need processing parameters; this plugin uses none.
   */
  public boolean moreProcessingParameters ( HashMap aProcssingParameters ) throws Exception {
    // Always false, so the host never asks for processing parameters.
    return false;
  }

  /**
   * Maps a step name to its step number (1-based).
   */
  private int getCurrentStep ( String aName ) throws Exception {
    for (int i = 0; i < mSteps.length; i++) {
      if (aName.equals(mSteps[i])) {
        // Converts the zero-based position into a step constant. For example, "Define Save Values"
        // sits at index 5 and yields STEP_SAVE_COLUMNS (6).
        return i + 1;
      }
    }

    throw new Exception("Internal Plugin Error: Unable to determine the current step.");
  }

  /**
   * This method generates the SQL statements.
   */
  private void generateSQL ( String sErrorPageName ) {
    // Each operation defaults to a single space, so an undefined operation still takes up its
    // field in the port name.
    String sOpenSQL = " ";
    String sBrowseSQL = " ";
    String sSaveSQL = " ";
    String sRemoveSQL = " ";
    // Each statement names its table with this value rather than with mTableName.
    String sFullTableName = "***";

    // select subset_of_columns from tablename optional_where_subset_of_columns
    if (mOpenColumns != null) {
      // Builds "select" plus one aliased column per open column, then "from" the table, then the
      // optional where clause. Each alias is the property name with a leading dot.
      sOpenSQL = "select ";

      for (int i = 0; i < mOpenColumns.length; i++) {

        String column = mOpenColumns[i];
        // The property name comes from normalizing the column name and then applying
        // appendPToPropertyName. That result decides both the alias and whether the column needs
        // quoting.
        String propertyName = ServiceHelper.normalizePropertyName(column);
        propertyName = XSDParser.appendPToPropertyName(propertyName);

        // A column whose name already equals its property name is written bare. Any other column
        // is wrapped in &quot; entities, since the SQL is placed inside an XML attribute. For
        // example, a column my-col whose property name differs comes out as &quot;my-col&quot; as
        // &quot;.<property>&quot;.
        if (column.equals(propertyName)) {
        sOpenSQL = sOpenSQL + mOpenColumns[i] + " as &quot;." + propertyName
                            + "&quot;";
        } else {
        sOpenSQL = sOpenSQL + "&quot;" + mOpenColumns[i] + "&quot;" + " as &quot;." + propertyName + "&quot;";
        }

        // The separator is added only between columns. For example, columns A and B, each equal to
        // its property name, give "select A as &quot;.A&quot;, B as &quot;.B&quot; from ***".
        if (( i + 1 ) != mOpenColumns.length) {
          sOpenSQL = sOpenSQL + ", ";
        }
      }

      sOpenSQL = sOpenSQL + " from " + sFullTableName;

      // Each condition compares the column with a {.property} placeholder, and the conditions are
      // joined with " and ". For example, A and B give "where A = {.A} and B = {.B}".
      if (mOpenWheres != null) {
        sOpenSQL = sOpenSQL + " where ";

        for (int i = 0; i < mOpenWheres.length; i++) {

          String column = mOpenWheres[i];
          String propertyName = ServiceHelper.normalizePropertyName(column);
          propertyName = XSDParser.appendPToPropertyName(propertyName);
          // The same quoting rule as the select list applies: a column equal to its property name
          // is written bare, and any other column is wrapped in &quot; entities.
          if (column.equals(propertyName)) {
          sOpenSQL = sOpenSQL + mOpenWheres[i] + " = {." 
                              + propertyName + "}";
          if (( i + 1 ) != mOpenWheres.length) sOpenSQL = sOpenSQL + " and ";
	  
          } else {
            sOpenSQL = sOpenSQL + "&quot;" + mOpenWheres[i] + "&quot;"
                    + " = {." + propertyName + "}";
            if (( i + 1 ) != mOpenWheres.length) sOpenSQL = sOpenSQL + " and ";
          }

        }
      }
    }

    // Built the same way as the open statement, from the browse columns and the browse conditions.
    if (mBrowseColumns != null) {

      // select subset_of_columns from tablename optional_where_subset_of_columns
      sBrowseSQL = "select ";

      for (int i = 0; i < mBrowseColumns.length; i++) {
        String column = mBrowseColumns[i];
        String propertyName = ServiceHelper.normalizePropertyName(column);
        propertyName = XSDParser.appendPToPropertyName(propertyName);

        if (column.equals(propertyName)) {
        sBrowseSQL = sBrowseSQL + mBrowseColumns[i] + " as &quot;."
                                + propertyName + "&quot;";
        } else {
        sBrowseSQL = sBrowseSQL + "&quot;" + mBrowseColumns[i] + "&quot;" + " as &quot;." + propertyName + "&quot;";
        }

        if (( i + 1 ) != mBrowseColumns.length) {
          sBrowseSQL = sBrowseSQL + ", ";
        }
      }

      sBrowseSQL = sBrowseSQL + " from " + sFullTableName;

      if (mBrowseWheres != null) {
        sBrowseSQL = sBrowseSQL + " where ";

        for (int i = 0; i < mBrowseWheres.length; i++) {
          String column = mBrowseWheres[i];
          String propertyName = ServiceHelper.normalizePropertyName(column);
          propertyName = XSDParser.appendPToPropertyName(propertyName);

          if (column.equals(propertyName)) {
          sBrowseSQL = sBrowseSQL + mBrowseWheres[i] + " = {."
                                  + propertyName + "}";
          if (( i + 1 ) != mBrowseWheres.length) sBrowseSQL = sBrowseSQL + " and ";

          } else {
            sBrowseSQL = sBrowseSQL + "&quot;" + mBrowseWheres[i] + "&quot;"
                       + " = {." + propertyName + "}";
         
          if (( i + 1 ) != mBrowseWheres.length) sBrowseSQL = sBrowseSQL + " and ";
          }


        }
      }
    }

    // The statement starts with an SQLPage directive naming the error page, followed by a newline.
    // The column list and the values list are built in the same loop, so their positions line up.
    if (mSaveColumns != null) {

      // insert into tablename (subset_of_columns)
      // values (subset_of_columns)
      sSaveSQL = "{SQLPage:" + sErrorPageName + "}\n" + "insert into " + sFullTableName + " (";

      String sValues = "(";

      // For example, columns X and Y, each equal to its property name, give "insert into *** (X,
      // Y) values ({.X}, {.Y}) ".
      for (int i = 0; i < mSaveColumns.length; i++) {
        String column = mSaveColumns[i];
        String propertyName = ServiceHelper.normalizePropertyName(column);
        propertyName = XSDParser.appendPToPropertyName(propertyName);
        if (column.equals(propertyName)) { 
        sSaveSQL = sSaveSQL + mSaveColumns[i];
        sValues = sValues + "{." + propertyName + "}";
        } else {
        sSaveSQL = sSaveSQL + "&quot;" + mSaveColumns[i] + "&quot;";
        sValues = sValues + "{." + propertyName + "}";
        }
        if (( i + 1 ) != mSaveColumns.length) {
          sSaveSQL = sSaveSQL + ", ";
          sValues = sValues + ", ";
        }
        else {
          // The last column closes both parenthesised lists. A non-null save list always has at
          // least one entry, because an empty submission throws.
          sSaveSQL = sSaveSQL + ") ";
          sValues = sValues + ") ";
        }

      }

      sSaveSQL = sSaveSQL + "values " + sValues;
    }

    // a confirmed remove without conditions deletes every row of the table
    if (mDeleteSafetyHit && mDeleteNoWheres) {
      // Built only after the user confirmed an empty selection on the remove step. It carries the
      // same error-page directive but has no where clause.
      sRemoveSQL = "{SQLPage:" + sErrorPageName + "}\ndelete from " + sFullTableName;
    }
    else if (mRemoveWheres != null) {
      // Conditions are joined with " and " and use the same quoting rule as the other statements.
      // For example, ID gives "delete from *** where ID = {.ID}".
      sRemoveSQL = "{SQLPage:" + sErrorPageName + "}\ndelete from " + sFullTableName + " where ";

      for (int i = 0; i < mRemoveWheres.length; i++) {
        String column = mRemoveWheres[i];
        String propertyName = ServiceHelper.normalizePropertyName(column);
        propertyName = XSDParser.appendPToPropertyName(propertyName);
        if (column.equals(propertyName)) { 
        sRemoveSQL = sRemoveSQL + mRemoveWheres[i] + " = {."
                                + propertyName + "}";
        } else {
           sRemoveSQL = sRemoveSQL + "&quot;" + mRemoveWheres[i]
                                + "&quot;" + " = {." + propertyName + "}";
         }
        if (( i + 1 ) != mRemoveWheres.length) sRemoveSQL = sRemoveSQL + " and ";
      }
    }

    // All four fields are assigned together at the end, so a rerun of generateSQL replaces any SQL
    // left over from an earlier conversion.
    mOpenSQL = sOpenSQL;
    mBrowseSQL = sBrowseSQL;
    mSaveSQL = sSaveSQL;
    mRemoveSQL = sRemoveSQL;
  }

  /**
   * This is a list of initial parameters that must be filled out.
   */
  public List getRequiredInitParameters () {
    // Returns the shared static list itself, not a copy.
    return mInitParamsRequired;
  }

  /**
   * This is a list of processing parameters that must be filled out.
   */
  public List getRequiredProcessingParameters () {
    return mProcParamsRequired;
  }

  /**
   * Returns the instructions for the given step.
   */
  public String getInstructions ( String aStepName ) throws Exception {

    // Only keys present in mStepInstructions are accepted, meaning the step names plus the two
    // special screen keys. Null and empty names are rejected with the same message.
    if (( aStepName == null || aStepName.equals("") ) || !mStepInstructions.containsKey(aStepName)) {
      throw ( new Exception("'" + aStepName + "' is not a valid step."));
    }

    return ( String )mStepInstructions.get(aStepName);
  }

  /**
   * Returns the help URI for the given step.
   */
  public String getHelpURI ( String aStepName ) throws Exception {

    // Valid keys are the initial-parameters key and the step names. The processing-parameters key
    // is not accepted here.
    if (( aStepName == null || aStepName.equals("") ) || !mHelpURIs.containsKey(aStepName)) {
      throw ( new Exception("'" + aStepName + "' is not a valid step."));
    }

    return ( String )mHelpURIs.get(aStepName);
  }

  /**
   * This is the markup that can be provided if the user wishes to provide their own form elements for the screen.
   * It takes the initial parameters as a key, and returns the markup to create the form element.
   */
  public HashMap getInitialParameterAlternativeMarkup () {
    // Keyed by initial parameter name. Only the database and table fields have entries.
    return mInitParamAltMarkups;
  }

  /**
   * This is the markup that can be provided if the user wishes to provide their own form elements for the screen.
   * It takes the processing parameters as a key, and returns the markup to create the form element.
   */
  public HashMap getProcessingParameterAlternativeMarkup () {
    return mProcParamAltMarkups;
  }

  /**
   * This is a set of default values for the initial parameters; there are none.
   */
  public HashMap getInitialParameterDefaultValues () {
    // Returns null, not an empty map, so callers have to handle null here.
    return null;
  }

  /**
   * This is a set of default values for the processing parameters.
   */
  public HashMap getProcessingParameterDefaultValues () {
    return mProcParamDefVals;
  }

  /**
   * this method verifies if a string is a valid identifier
   */
  private boolean isValidIdentifier ( String aName ) {

    boolean bIsValid = true;

    // The loop stops at the first disallowed character. An empty string returns true, but
    // addParameters rejects blank purposes before calling this.
    for (int i = 0; i < aName.length() && bIsValid; i++) {

      // Character.isLetterOrDigit accepts Unicode letters and digits, not just ASCII. The
      // underscore is the only other character allowed.
      if (Character.isLetterOrDigit(aName.charAt(i)) || aName.charAt(i) == '_') {
        bIsValid = true;
      }
      else {
        bIsValid = false;
      }
    }

    return bIsValid;
  }
}
