/*
 * Holds the shared behaviour of one entry in a deployment inventory. Subclasses supply the stored
 * fields, flags and save mode, and this class turns them into clipboard pages, filter matches,
 * status lines and a sort order. Before an insert, getExisting queries the rule table for a row
 * with the same identity, links the two instances through their reference fields, and sets save
 * modes for both from which one is newer and from the removal mode. Save modes are small integers
 * whose meanings are fixed by getSaveModeString and getSaveModeChar; flags are bits read from
 * getFlags. Selection and validation mode are reset to defaults on deserialization, and the
 * provider, which is not serialized, is created on demand.
 */
package com.lanritec.belvarex.deploy.internal.inventory;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.deploy.external.inventory.IParInventory;
import com.lanritec.belvarex.deploy.internal.ProviderFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.importable.FilterSortConfiguration;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.priv.rulemgmt.wrapper.PRWrappable;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class InventoryInstanceAbstract implements IParInventory.IInventoryInstance, Comparable, Serializable, PRWrappable
{
  private static final String VERSION = ModuleVersion.register("$Id: InventoryInstanceAbstract.java 206923 2016-08-04 17:49:28Z devuser $");

  private static final long serialVersionUID = -6730777473100937065L;
  private static final LogHelper oLog = new LogHelper(LightweightInventoryInstance.class);
  /**
   * Property names used as clipboard keys and as filter keys in isMatch; each is the name of the
   * matching inventory column.
   */
  static final String sAppliesTo = "pxAppliesTo";
  static final String sCircumDate = "pxCircumstanceDate";
  static final String sCircumDateProp = "pxCircumstanceDateProp";
  static final String sCircumProp = "pxCircumstanceProp";
  static final String sCircumType = "pxCircumstanceType";
  static final String sCircumVal = "pxCircumstanceVal";
  static final String sClassName = "pxClassName";
  static final String sDateTime = "pxDateTime";
  static final String sInsName = "pxInsName";
  static final String sRuleAvailable = "pxRuleAvailable";
  static final String sRuleEnds = "pxRuleEnds";
  static final String sRuleName = "pxRuleName";
  static final String sRuleSet = "pxRuleSet";
  static final String sVersion = "pxRuleSetVersion";
  static final String sRuleStarts = "pxRuleStarts";
  static final String sUpdateOperator = "pxUpdateOperator";
  static final String sIsSelected = "pyIsSelected";
  static final String sCategory = "pxCategory";
  static final String sOverrideRuleSet = "pxOverrideRuleSet";
  static final String sKey = "pxKey";

  /**
   * Bit values tested against getFlags; each predicate such as isRule masks one bit, so a flags
   * value of 17 reads as both template and rule.
   */
  static int IS_TEMPLATE = 1;
  static int IS_LOCKED = 2;
  static int IS_AGED = 4;
  static int IS_RULE = 16;
  static int IS_FINALRULE = 256;

  /**
   * Removal modes passed to getExisting: REMOVE_NONE never marks anything for removal,
   * REMOVE_OLDER bypasses the incoming instance when it is the older one.
   */
  static int REMOVE_NONE = 0;
  static int REMOVE_OLDER = 1;

 /**
  * Rule classes treated as not rule-resolved when the engine has no class definition for them;
  * names are upper-cased here so isRuleResolved can match any casing with toUpperCase.
  */
 private static final Set<String> NON_RULE_RESOLVED_RULE_CLASSES = ImmutableSet.of(
    		"Rule-Access-Role-Obj" ,
    		"Rule-Access-Deny-Obj" ,
    		"Rule-Application" ,
    		"Rule-Connect-BPEL" ,
    		"Rule-Method" ,
    		"Rule-Obj-Class" ,
    		"Rule-Service-BPEL" ,
    		"Rule-RuleSet-Name" ,
    		"Rule-RuleSet-Version" ,
    		"Rule-Utility-Library" ,
    		"Rule-Navigation-Action" ,
    		"Rule-System-Generated-Access"
    ).stream().map(String::toUpperCase).collect(Collectors.toSet());

  /**
   * Defaults to selected; readObject restores this default, because field initializers do not run
   * when an instance is deserialized.
   */
  private boolean mIsSelected = true;
  /**
   * The paired instance found by getExisting: the new instance points at the database row and the
   * row points back at the new instance.
   */
  private InventoryInstanceAbstract mReference = null;

  /**
   * Transient, so it is null after deserialization; getProvider recreates it on first use.
   */
  private transient ProviderFactory provider;

  /**
   * Runs when the stream carries no data for this class, so both fields still get their defaults.
   */
  private void readObjectNoData()
    throws ObjectStreamException
  {
    setDefaultValuesDuringDeserialization();
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    // Defaults are set before defaultReadObject, so fields present in the stream overwrite them
    // and only fields missing from older streams keep the defaults.
    setDefaultValuesDuringDeserialization();

    in.defaultReadObject();
  }

  private void setDefaultValuesDuringDeserialization() {
    this.mIsSelected = true;
    this.mMTMode = Inventory.InventoryInstance.MTValidationMode.ALLOWED_IN_MT;
  }

  /**
   * Bit set combining the IS_ constants, supplied by the subclass.
   */
  abstract int getFlags();

  public String getInsKey()
  {
    return getKey();
  }

  /**
   * Builds a page for one result row. With aReadBlob the full instance is opened by its pzInsKey;
   * if that fails or is not asked for, the page is filled column by column instead.
   */
  protected static ClipboardPage getResultPage(DatabaseResultSetAPI aResult, boolean aReadBlob)
    throws InvalidStreamError, SQLException
  {
    ClipboardPage page = null;
    if (aReadBlob) {
      oLog.warnForced("Try to avoid having the deployment code read the BLOB.");
      String aKey = aResult.getString("pzInsKey");
      Database aDatabase = ThreadContainer.get().getDatabase();
      try
      {
        page = aDatabase.open(aKey, false);
      }
      catch (DatabaseException e) {
        // The failure is only logged; page stays null, so the column-based page below is built
        // instead.
        oLog.error("Unable to generate new instance info for delete.", e);
      }

    }

    if (page == null) {
      page = ClipboardPageFactory.acquire();
      ResultSetMetaData metaData = aResult.getMetaData();

      // JDBC columns are numbered from 1; each column label becomes a property name on the page.
      for (int column = 1; column <= metaData.getColumnCount(); column++) {
        String value;
        int sqlType = metaData.getColumnType(column);

        // Columns of this SQL type are read as timestamps and stored in the engine's date-time
        // text format rather than as the driver's string form.
        if (sqlType == 93) {
          DateTimeUtils dtu = PREngineProvider.getExec().getDateTimeUtils();
          Timestamp timestamp = aResult.getTimestamp(column);
          value = dtu.formatDateTimeStamp(timestamp);
        }
        else {
          value = aResult.getString(column);
        }
        page.putString(metaData.getColumnLabel(column), value);
      }
    }

    return page;
  }

  /**
   * Concatenates the identity and circumstance fields without the ruleset name or version, so the
   * same rule saved in two rulesets yields the same key.
   */
  public String getRuleSetCompareKey()
  {
    return getClassName() + getInsName() + getCircumstanceType() + getCircumstanceProp() + getCircumstanceVal() + getRuleStarts() + getRuleEnds() + getCircumstanceDate() + getCircumstanceDateProp();
  }

  public abstract String getAppliesTo();

  /**
   * Builds a Data-InventoryInstance page for display. Long date fields are wrapped in Date before
   * formatting, so a zero value is formatted as the epoch rather than left empty.
   */
  public ClipboardPage getAsPage()
  {
    ClipboardPage aResultPage = ClipboardPageFactory.acquire();
    aResultPage.getProperty("pxObjClass").setValue("Data-InventoryInstance");

    DateTimeUtils dtu = PREngineProvider.getExec().getDateTimeUtils();

    aResultPage.putString("pxKey", getKey());
    aResultPage.putString("pxClassName", getClassName());
    aResultPage.putString("pxDateTime", dtu.formatDateTimeStamp(getDateTime()));
    aResultPage.putString("pxUpdateOperator", getUpdateOperator());
    aResultPage.putString("pxRuleSet", getRuleSet());
    aResultPage.putString("pxRuleName", getRuleName());
    aResultPage.putString("pxAppliesTo", getAppliesTo());
    aResultPage.putString("pxInsName", getInsName());
    aResultPage.putString("pxRuleAvailable", getRuleAvailableString());
    aResultPage.putString("pxRuleStarts", dtu.formatDateTimeStamp(new Date(getRuleStarts())));
    aResultPage.putString("pxRuleEnds", dtu.formatDateTimeStamp(new Date(getRuleEnds())));
    aResultPage.putString("pxCircumstanceType", getCircumstanceType());
    aResultPage.putString("pxCircumstanceDate", dtu.formatDateTimeStamp(new Date(getCircumstanceDate())));
    aResultPage.putString("pxCircumstanceDateProp", getCircumstanceDateProp());
    aResultPage.putString("pxCircumstanceProp", getCircumstanceProp());
    aResultPage.putString("pxCircumstanceVal", getCircumstanceVal());
    aResultPage.putString("pxRuleSetVersion", getRuleSetVersion());
    aResultPage.putString("pyIsSelected", String.valueOf(isSelected()));
    aResultPage.putString("pxCategory", getCategory());
    aResultPage.putString("pxOverrideRuleSet", getOverrideRuleSet());
    // Uses the display variant, which spells save mode 5 differently from getSaveModeString.
    aResultPage.putString("pxSaveMode", getSaveModeDisplayString());

    return aResultPage;
  }

  private String getSaveModeDisplayString()
  {
    // Mode 5 is Bypass Update in getSaveModeString; only this display text is replaced, for the
    // page built by getAsPage.
    return (getSaveMode() == 5) ? "Bypass overwrite" : getSaveModeString();
  }

  public abstract String getCategory();

  public abstract long getCircumstanceDate();

  public abstract Date getCircumstanceAsDate();

  public abstract String getCircumstanceDateProp();

  public abstract String getCircumstanceProp();

  public abstract String getCircumstanceType();

  public abstract String getCircumstanceVal();

  public abstract String getClassName();

  public abstract Date getDateTime();

  public abstract String getEmbeddedJarName();

  public abstract String getEntryName();

  /**
   * Looks for a database row that the incoming rule would duplicate and decides what happens to
   * each side. The caller owns aSelectStatement and keeps it open; only the statement built here
   * is closed. Any exception is logged, and whatever aExisting holds at that point is returned.
   */
  public InventoryInstanceAbstract getExisting(DatabasePreparedStatement aSelectStatement, DatabaseConnection aConnection, DatabaseTable aTable, int aRemoveMode)
  {
    InventoryInstanceAbstract aExisting = null;
    DatabaseResultSetAPI results = null;
    DatabasePreparedStatement aCustomSelect = null;
    // Only rules marked for insert can collide; anything else returns null with no query.
    if ((!(isRule())) || (!(isInsert())))
    {
      return null;
    }
    try
    {
      // Fast path: with no circumstance fields, no start or end date and a known version, the
      // caller's prepared statement is used, bound in the order instance name, class, version,
      // ruleset name.
      if ((getCircumstanceDate() == 0L) && (getCircumstanceDateProp().equals("")) && (getCircumstanceProp().equals("")) && (getCircumstanceType().equals("")) && (getCircumstanceVal().equals("")) && (getRuleEnds() == 0L) && (getRuleStarts() == 0L) && (!(getRuleSetVersion().equals(""))))
      {
        aSelectStatement.setString(1, getInsName());
        aSelectStatement.setString(2, getClassName());
        aSelectStatement.setString(3, getRuleSetVersion());
        aSelectStatement.setString(4, getRuleSetName());
        results = aSelectStatement.executeQuery();
      }
      else {
        // Empty strings and zero dates become IS NULL tests with no placeholder; set values become
        // "= ?". The bind steps below must follow the same order as these clauses.
        String aSQL = ParInventory.generateRuleSelectSQL(aTable);
        aSQL = aSQL + "WHERE pxInsName = ? ";
        aSQL = aSQL + "AND pyClass = ? ";
        aSQL = aSQL + ((getCircumstanceDate() == 0L) ? "AND pyCircumstanceDate IS NULL " : "AND pyCircumstanceDate = ? ");
        aSQL = aSQL + ((getCircumstanceDateProp().equals("")) ? "AND pyCircumstanceDateProp IS NULL " : "AND pyCircumstanceDateProp = ? ");
        aSQL = aSQL + ((getCircumstanceProp().equals("")) ? "AND pyCircumstanceProp IS NULL " : "AND pyCircumstanceProp = ? ");
        aSQL = aSQL + ((getCircumstanceType().equals("")) ? "AND pyCircumstanceType IS NULL " : "AND pyCircumstanceType = ? ");
        aSQL = aSQL + ((getCircumstanceVal().equals("")) ? "AND pyCircumstanceVal IS NULL " : "AND pyCircumstanceVal = ? ");
        aSQL = aSQL + ((getRuleEnds() == 0L) ? "AND pyRuleEnds IS NULL " : "AND pyRuleEnds = ? ");
        aSQL = aSQL + ((getRuleStarts() == 0L) ? "AND pyRuleStarts IS NULL " : "AND pyRuleStarts = ? ");
        aSQL = aSQL + ((getRuleSetVersion().equals("")) ? "AND pyRuleSetVersion IS NULL " : "AND pyRuleSetVersion = ? ");
        aSQL = aSQL + "AND pyRuleSet = ?";

        aCustomSelect = aConnection.prepareStatement(aSQL, "Data-Rule-Summary", "select", aTable.getTableName());
        aCustomSelect.setString(1, getInsName());
        aCustomSelect.setString(2, getClassName());
        // Placeholders 1 and 2 are always instance name and class, so the index starts at 3 and
        // advances only when a value was bound. Example: with only circumstance prop and value set
        // and a version, prop binds at 3, value at 4, version at 5 and ruleset name at 6.
        int i = 3;
        if (getCircumstanceDate() != 0L) {
          aCustomSelect.setTimestamp(i, new Timestamp(getCircumstanceDate()));
          i += 1;
        }
        if (!(getCircumstanceDateProp().equals(""))) {
          aCustomSelect.setString(i, getCircumstanceDateProp());
          i += 1;
        }
        if (!(getCircumstanceProp().equals(""))) {
          aCustomSelect.setString(i, getCircumstanceProp());
          i += 1;
        }
        if (!(getCircumstanceType().equals(""))) {
          aCustomSelect.setString(i, getCircumstanceType());
          i += 1;
        }
        if (!(getCircumstanceVal().equals(""))) {
          aCustomSelect.setString(i, getCircumstanceVal());
          i += 1;
        }
        if (getRuleEnds() != 0L) {
          aCustomSelect.setTimestamp(i, new Timestamp(getRuleEnds()));
          i += 1;
        }
        if (getRuleStarts() != 0L) {
          aCustomSelect.setTimestamp(i, new Timestamp(getRuleStarts()));
          i += 1;
        }
        if (!(getRuleSetVersion().equals(""))) {
          aCustomSelect.setString(i, getRuleSetVersion());
          i += 1;
        }
        aCustomSelect.setString(i, getRuleSetName());

        results = aCustomSelect.executeQuery();
      }
      // Only the first matching row is used.
      if (results.next()) {
        oLog.warn(results.getString("pzInsKey") + " already exists in the database!");

        // The existing row is read from columns only, then set to Bypass Delete (6) and linked
        // with this instance in both directions.
        aExisting = new ParInventory.InstanceInfo(getResultPage(results, false));
        aExisting.setSaveMode(6);
        aExisting.setReferenceInstance(this);
        setReferenceInstance(aExisting);

        // The incoming instance counts as older when its update time is before the row's; both
        // sides are then flagged aged.
        boolean isOlder = getDateTime().compareTo(aExisting.getDateTime()) < 0;
        if (isOlder) {
          setFlag(IS_AGED);
          aExisting.setFlag(IS_AGED);
        }

        // REMOVE_OLDER with an older incoming rule sets this instance to Bypass Update (5), so it
        // is skipped. With any other non-NONE mode the database row is set to Delete (3) instead.
        // Under REMOVE_NONE the row stays Bypass Delete.
        if ((isOlder) && (aRemoveMode == REMOVE_OLDER))
        {
          oLog.info("Setting duplicate " + getKey() + " to bypass update (it won't be imported)");
          setSaveMode(5);
        } else if (aRemoveMode != REMOVE_NONE) {
          oLog.warnForced("Marking instance " + aExisting.getKey() + " in database for deletion in order to make room for " + getKey());

          aExisting.setSaveMode(3);
        }
      }
    } catch (Exception e) {
      oLog.error("Unable to determine if " + getKey() + " is a duplicate rule.", e);
    } finally {
      if (results != null) {
        try {
          results.close();
        }
        catch (SQLException e) {
          oLog.error("Unable to close ResultSet", e);
        }
      }

      if (aCustomSelect != null)
        try {
          aCustomSelect.close();
        }
        catch (SQLException e) {
          oLog.error("Unable to close PreparedStatement", e);
        }
    }
    return aExisting;
  }

  void setReferenceInstance(InventoryInstanceAbstract aReference)
  {
    this.mReference = aReference;
  }

  public InventoryInstanceAbstract getReferenceInstance()
  {
    return this.mReference;
  }

  public abstract String getInsName();

  public abstract String getKey();

  public abstract String getOverrideRuleSet();

  public abstract String getParams();

  public abstract ClipboardPage getPropertyParameters()
    throws InvalidStreamError;

  public abstract int getRuleAvailable();

  /**
   * Maps availability codes 1 to 7 to labels; 0 and any other value give an empty string.
   */
  public static String getRuleAvailableString(int ruleAvailable) {
    if (ruleAvailable == 0) {
      return "";
    }
    if (ruleAvailable == 1) {
      return "Final";
    }
    if (ruleAvailable == 2) {
      return "Blocked";
    }
    if (ruleAvailable == 3) {
      return "Deleted";
    }
    if (ruleAvailable == 4) {
      return "No/Draft Mode";
    }
    if (ruleAvailable == 5) {
      return "Yes";
    }
    if (ruleAvailable == 6) {
      return "No";
    }
    if (ruleAvailable == 7) {
      return "Withdrawn";
    }

    return "";
  }

  public String getRuleAvailableString()
  {
    return getRuleAvailableString(getRuleAvailable());
  }

  public abstract long getRuleEnds();

  public abstract Date getRuleEndsAsDate();

  public abstract String getRuleName();

  public abstract String getRuleSet();

  public abstract String getRuleSetName();

  public abstract String getRuleSetVersion();

  public abstract long getRuleStarts();

  public abstract Date getRuleStartsAsDate();

  public abstract int getSaveMode();

  /**
   * Text form of the save mode; any value outside 0 to 6 gives "Other".
   */
  public String getSaveModeString()
  {
    switch (getSaveMode())
    {
    case 0:
      return "No Change";
    case 1:
      return "Insert";
    case 2:
      return "Update";
    case 3:
      return "Delete";
    case 4:
      return "No Action";
    case 5:
      return "Bypass Update";
    case 6:
      return "Bypass Delete";
    }

    return "Other";
  }

  /**
   * One-letter form of the save mode, using the same letters as the status line; unknown values
   * give '?'.
   */
  public char getSaveModeChar()
  {
    switch (getSaveMode())
    {
    case 0:
      return 'N';
    case 1:
      return 'I';
    case 2:
      return 'U';
    case 3:
      return 'D';
    case 4:
      return 'X';
    case 5:
      return 'B';
    case 6:
      return 'E';
    }

    return '?';
  }

  public abstract int getStatus();

  public abstract String getUpdateOperator();

  public abstract boolean hasOverride();

  public boolean isAged()
  {
    return ((IS_AGED & getFlags()) != 0);
  }

  public boolean isLocked()
  {
    return ((IS_LOCKED & getFlags()) != 0);
  }

  public boolean isBasePage()
  {
    // The class name test is case-insensitive, but the prefix test is case-sensitive.
    return ((getClassName().equalsIgnoreCase("Rule-Obj-Class")) || (getClassName().startsWith("Data-Admin-DB")));
  }

  public boolean isBypassDelete()
  {
    return (getSaveMode() == 6);
  }

  public boolean isBypassUpdate()
  {
    return (getSaveMode() == 5);
  }

  public boolean isDelete()
  {
    return (getSaveMode() == 3);
  }

  public boolean isFinalRule()
  {
    return ((IS_FINALRULE & getFlags()) != 0);
  }

  public boolean isInDbNoAction()
  {
    // True for save modes 5, 6 and 4, that is, both bypass modes and the deprecated no-action
    // mode.
    return ((isBypassUpdate()) || (isBypassDelete()) || (isNoAction()));
  }

  public boolean isInsert()
  {
    return (getSaveMode() == 1);
  }

  boolean isMatch(FilterSortConfiguration.ColumnFilter filter)
  {
    return isMatch(filter.getProperty(), filter.getSelections());
  }

  /**
   * Tests one filter column. For a known key, the matching field, formatted as text where needed,
   * must be among the selected values. Keys this method does not know match everything, except
   * pxKey, which is compared with getKey.
   */
  boolean isMatch(String key, Set<String> values) {
    DateTimeUtils dtu = getProvider().getExecProvider().getDateTimeUtils();

    if (key.equals("pxClassName")) {
      if (!(values.contains(getClassName())))
        return false;
    }
    else if (key.equals("pxCategory")) {
      if (!(values.contains(getCategory())))
        return false;
    }
    else if (key.equals("pxRuleSet")) {
      // If any selection contains a colon, the full getRuleSet value is compared; otherwise only
      // the ruleset name is.
      boolean useRuleSetName = true;
      for (String value : values)
      {
        if (value.contains(":")) {
          useRuleSetName = false;
          break;
        }
      }

      String name = (useRuleSetName) ? getRuleSetName() : getRuleSet();

      return (values.contains(name));
    }
    if (key.equals("pxRuleSetVersion")) {
      if (!(values.contains(getRuleSetVersion())))
        return false;
    }
    else if (key.equals("pxAppliesTo")) {
      if (!(values.contains(getAppliesTo())))
        return false;
    }
    else if (key.equals("pxRuleName")) {
      if (!(values.contains(getRuleName())))
        return false;
    }
    else if (key.equals("pxUpdateOperator")) {
      if (!(values.contains(getUpdateOperator())))
        return false;
    }
    else if (key.equals("pxInsName")) {
      if (!(values.contains(getInsName())))
        return false;
    }
    else if (key.equals("pxDateTime")) {
      // Last-update time is compared with date-only formatting, while the rule dates below use
      // full date-time formatting.
      if (!(values.contains(dtu.formatDateStamp(getDateTime()))))
        return false;
    }
    else if (key.equals("pxRuleAvailable")) {
      if (!(values.contains(getRuleAvailableString())))
        return false;
    }
    else if (key.equals("pxRuleEnds")) {
      if (!(values.contains(dtu.formatDateTimeStamp(new Date(getRuleEnds())))))
        return false;
    }
    else if (key.equals("pxRuleStarts")) {
      if (!(values.contains(dtu.formatDateTimeStamp(new Date(getRuleStarts())))))
        return false;
    }
    else if (key.equals("pxCircumstanceDate")) {
      if (!(values.contains(dtu.formatDateTimeStamp(new Date(getCircumstanceDate())))))
        return false;
    }
    else if (key.equals("pxCircumstanceDateProp")) {
      if (!(values.contains(getCircumstanceDateProp())))
        return false;
    }
    else if (key.equals("pxCircumstanceProp")) {
      if (!(values.contains(getCircumstanceProp())))
        return false;
    }
    else if (key.equals("pxCircumstanceType")) {
      if (!(values.contains(getCircumstanceType())))
        return false;
    }
    else if (key.equals("pxCircumstanceVal")) {
      if (!(values.contains(getCircumstanceVal())))
        return false;
    } else {
      if (!(key.equals("pxKey")))
        return true;
      if (!(values.contains(getKey())))
        return false;
    }

    return true;
  }

  /**
   * All filter entries must match (AND), and within an entry any one value is enough (OR). A null
   * map, null keys, null value sets and empty value sets put no limit on the match.
   */
  boolean isMatch(Map<String, Set<String>> aFilterMap) {
    if (aFilterMap == null) {
      return true;
    }
    for (Map.Entry<String, Set<String>> entry : aFilterMap.entrySet()) {
      if ((entry.getKey() == null) || (entry.getValue() == null) || (entry.getValue().isEmpty())) {
          continue;
      }
      if (isMatch(entry.getKey(), entry.getValue()))
        continue;
      return false;
    }

    return true;
  }

  public boolean isNoAction()
  {
    return (getSaveMode() == 4);
  }

  public boolean isNoChange()
  {
    return (getSaveMode() == 0);
  }

  public boolean isRule()
  {
    return ((IS_RULE & getFlags()) != 0);
  }

  /**
   * Non-rules are never rule-resolved. For rules, the engine's class definition decides when it
   * exists; otherwise the class is looked up in the fixed exclusion set.
   */
  public boolean isRuleResolved()
  {
    if (isRule())
    {
      EngineClassDefinition.I classDef = getProvider().getDataProvider().getClass(getClassName());
      if (classDef != null) {
        return classDef.usesRuleResolution();
      }

      return (!(NON_RULE_RESOLVED_RULE_CLASSES.contains(getClassName().toUpperCase())));
    }

    return false;
  }

  public boolean isSelected()
  {
    return this.mIsSelected;
  }

  public boolean isTemplate()
  {
    return ((IS_TEMPLATE & getFlags()) != 0);
  }

  public boolean isUpdate()
  {
    return (getSaveMode() == 2);
  }

  public abstract void setEmbeddedJarName(String embeddedJarName);

  public abstract void setEntryName(String entryName);

  public abstract void setOverride(String overrideRuleSet);

  public abstract boolean isAppBasedValidation();

  abstract void setMode(int mode);

  abstract void setFlag(int flag);

  /**
   * Codes 21 and 22 are not stored. Each sets mode 2 (Update) and adds the aged or locked flag.
   * Code 4 is still stored after the warning, and every other code is stored as given.
   */
  public final void setSaveMode(int action)
  {
    if (action == 4) {
      oLog.warn("INDB_NOACTION is deprecated, please use BYPASS_DELETE or BYPASS_UPDATE instead.");
    }

    if (action == 22) {
      setMode(2);
      setFlag(IS_LOCKED);
    } else if (action == 21) {
      setMode(2);
      setFlag(IS_AGED);
    } else {
      setMode(action);
    }
  }

  public void setSelected(boolean aIsSelected)
  {
    this.mIsSelected = aIsSelected;
  }

  public abstract void setStatus(int status);

  public static String getStatusHeader()
  {
    // Column headings for the unsynchronized status line, separated by the same '*' that
    // status(false) uses.
    return "Instance Key" + "*" + "RuleSet:Version" + "*" + "Rule Availability" + "*" + "Last Updated" + "*" + "Owning File" + "\n";
  }

  public String status()
  {
    return status(true);
  }

  /**
   * In the synchronized form, ten one-character columns come first. Example: a rule-resolved rule
   * set to insert gives "I------RZ-" before the key, ruleset, time and any override ruleset. The
   * other form writes one '*'-separated line matching getStatusHeader.
   */
  public String status(boolean aIsSynchronized)
  {
    StringBuilder buffer = new StringBuilder();

    if (aIsSynchronized) {
      buffer.append(isInsert() ? "I" : "-");
      buffer.append(isUpdate() ? "U" : "-");
      buffer.append(isDelete() ? "D" : "-");
      buffer.append(isNoAction() ? "X" : "-");
      buffer.append(isBypassUpdate() ? "B" : "-");
      buffer.append(isBypassDelete() ? "E" : "-");
      buffer.append(isTemplate() ? "T" : "-");
      buffer.append(isRule() ? "R" : "-");
      buffer.append(isRuleResolved() ? "Z" : "-");
      buffer.append(isFinalRule() ? "F" : "-");
      buffer.append(": ").append(getKey());
      buffer.append(" ").append(getRuleSet());
      buffer.append(" ").append(getDateTime());
      buffer.append(" ").append(hasOverride() ? "(Override In: " + getOverrideRuleSet() + ")" : "");
    } else {
      buffer.append(getKey());
      buffer.append("*").append(getRuleSet());
      buffer.append("*").append(getRuleAvailableString());
      Date saveTime = getSaveDateTime();
      // Falls back to the last-update time when no save time is set.
      buffer.append("*").append((saveTime != null) ? saveTime : getDateTime());
      buffer.append("*").append(getEmbeddedJarName());
      buffer.append("\n");
    }
    return buffer.toString();
  }

  public String getInstanceType()
  {
    return ""; } 
  public String getInstanceName() {
    return getKey(); } 
  public String getSetName() {
    return getRuleSetName(); } 
  public String getSetVersion() {
    return getRuleSetVersion(); } 

  /**
   * Defaults to ALLOWED_IN_MT; readObject restores this default for streams that lack the field.
   */
  private Inventory.InventoryInstance.MTValidationMode mMTMode = Inventory.InventoryInstance.MTValidationMode.ALLOWED_IN_MT;

  public void setMTValidationMode(Inventory.InventoryInstance.MTValidationMode aMTMode)
  {
    this.mMTMode = aMTMode;
  }

  public Inventory.InventoryInstance.MTValidationMode getMTValidationMode()
  {
    return this.mMTMode;
  }

  /**
   * Reports whether the named ruleset uses application-based validation; a null name or a missing
   * spec gives false.
   */
  public boolean getRulesetValidationMode(ClipboardProperty rulesetName)
  {
   boolean isABVRuleset = false;

    if (rulesetName != null)
    {
      try {
        IPRThread thread = (IPRThread)ThreadContainer.get();
        if (thread != null)
        {
          IExecutable context = thread.retrieveContext();
          boolean bHadContext = true;
          // With no context on the thread, a temporary initial executable is installed with a
          // fixed access role. bHadContext is cleared only when the role is set, so the finally
          // block removes only a context this method installed.
          if (context == null) {
            context = PREngineProvider.getSession().getInitialExecutable(thread);
            thread.updateContext(context);

            IAuthorization auth = (IAuthorization)thread.getAuthorization();

            List roles = new ArrayList();
            roles.add("BelvaRex:SysAdm4");
            if (!(auth.alterRoleList(4, roles))) {
              oLog.error("Unable to set the current access role for export.");
              thread.updateContext(null);
            } else {
              bHadContext = false;
            }
          }
          try {
            RuleSetSpecification rulesetSpec = context.getRuleSetSpec(rulesetName.getStringValue());
            if (rulesetSpec != null) {
              isABVRuleset = rulesetSpec.isRulesetApplicationBasedValidation();
            }
          } finally {
            if (!(bHadContext))
              thread.updateContext(null);
          }
        }
      }
      catch (BadRulesetException e) {
        oLog.error("Exception ocurred while try to retrieve the Rule-RuleSet-Name " + rulesetName.toString());
      }
    }

    return isABVRuleset;
  }

  /**
   * Orders by ruleset name, version, circumstance date property, property, value and type, then
   * circumstance date, start and end. Class and instance name are not compared, so two rules
   * sharing all of these compare as 0. A non-inventory argument throws ClassCastException.
   */
  public int compareTo(Object o)
  {
    if (o instanceof InventoryInstanceAbstract)
    {
     InventoryInstanceAbstract ii = (InventoryInstanceAbstract)o;

      int iStatus = getRuleSetName().compareTo(ii.getRuleSetName());
      if (iStatus != 0) {
        return iStatus;
      }

      iStatus = getRuleSetVersion().compareTo(ii.getRuleSetVersion());
      if (iStatus != 0) {
        return iStatus;
      }

      iStatus = getCircumstanceDateProp().compareTo(ii.getCircumstanceDateProp());
      if (iStatus != 0) {
        return iStatus;
      }

      iStatus = getCircumstanceProp().compareTo(ii.getCircumstanceProp());
      if (iStatus != 0) {
        return iStatus;
      }

      iStatus = getCircumstanceVal().compareTo(ii.getCircumstanceVal());
      if (iStatus != 0) {
        return iStatus;
      }

      iStatus = getCircumstanceType().compareTo(ii.getCircumstanceType());
      if (iStatus != 0) {
        return iStatus;
      }

      iStatus = SynchronizerTimeUtils.compare(getCircumstanceDate(), ii.getCircumstanceDate());
      if (iStatus != 0) {
        return iStatus;
      }

      iStatus = SynchronizerTimeUtils.compare(getRuleStarts(), ii.getRuleStarts());
      if (iStatus != 0) {
        return iStatus;
      }

      iStatus = SynchronizerTimeUtils.compare(getRuleEnds(), ii.getRuleEnds());

      return iStatus;
    }
    throw new ClassCastException("Could not cast object " + o + " to InventoryInstanceAbstract");
  }

  public boolean isDBConfigArchive()
  {
    return false;
  }

  void setProvider(ProviderFactory provider) {
    this.provider = provider;
  }

  /**
   * Created on first use and kept, so a provider given through setProvider is used instead of a
   * new one.
   */
  ProviderFactory getProvider() {
    if (this.provider == null) {
      this.provider = new ProviderFactory();
    }

    return this.provider;
  }
}
