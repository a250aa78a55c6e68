package com.lanritec.belvarex.deploy.internal.inventory;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.PageKeeper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.DateTimeUtils;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Inventory entry that keeps only the key, class name and flags in memory and reads every other
 * value from the source page, which the PageKeeper fetches again on each call.
 */
public class LightweightInventoryInstance extends InventoryInstanceAbstract
  {
  private static final String VERSION = ModuleVersion.register("$Id: LightweightInventoryInstance.java 198769 2016-06-17 16:11:12Z jsample $");
  private static final LogHelper oLog = new LogHelper(LightweightInventoryInstance.class);

  private static final long serialVersionUID = -2261315278421069431l;
                  

  PageKeeper mKeeper = null; //object to provide the source page
  String mKey = null; //The key for this instance
  String mClassName = null;
  String mEntryName = null;
  String mEmbeddedJarName = "";
  int mParams = 0x0000; //A set of codes describing this instance
  int mStatus = 0; //Whether this instance is installed or not.
  int mSaveMode = 1;
  boolean mHasOverride = false;
  String  mOverrideRuleSet = "";

/**
 * LightweightInventoryInstance members definition.
 * 
 * @param aPage the source page for this instance.
 * @param aKeeper the object that provides the source page on demand.
 * @param isTemplate whether this instance is a template.
 */
  public LightweightInventoryInstance(ClipboardPage aPage, PageKeeper aKeeper, boolean isTemplate)
  {
    mKeeper = aKeeper;
    mKey = aPage.getString("pzInsKey");
    mEntryName = mKey;
    mClassName = aPage.getString("pxObjClass");
    // Only the "Rule-" prefix is checked here; getParams repeats the check and may also add
    // IS_FINALRULE later.
    if (mClassName.startsWith("Rule-"))
      mParams |= IS_RULE;
    if (isTemplate)
      mParams |= IS_TEMPLATE;
  }
  
  public LightweightInventoryInstance(ClipboardPage aPage, PageKeeper aKeeper)
    {
      this(aPage, aKeeper, false);
    }                 

  /**
   * Serialize information required to recreate this object.
   *
   * @param out the stream to write serialized fields to.
   */
  private void writeObject(ObjectOutputStream out) throws IOException
    {
    PageKeeper keeper = mKeeper;
    //if the keeper isn't serializable, just set it to null.
    if (!(mKeeper instanceof Serializable))
      mKeeper = null;
    // Defaults are written only after the keeper has been dropped; a deserialized instance has a
    // null keeper until setPageKeeper is called.
    try
      {
      out.defaultWriteObject();
      }
    finally
      {
      mKeeper = keeper;
      }
    }
    
  /**
  * Set the PageKeeper in case it was lost during Serialization
  */
  public void setPageKeeper(PageKeeper keeper)
  {
    mKeeper = keeper;
  }
  
  private ClipboardPage getPage()
  {
    ClipboardPage page = null;
    try
      {
      // This throws a NullPointerException if the keeper was lost in serialization and never
      // restored.
      page = mKeeper.getPage(mKey);
      }
    catch (PegaArchiveException e)
      {
      // A failed fetch is only logged, and callers get a null page.
      oLog.error("Unable to obtain " + mKey + " from " + mKeeper.getFileName());
      }
    return page;
  }

  
  /**
   * Returns "" when the page cannot be obtained, so callers cannot tell a missing page from an
   * empty value. Each call fetches the page again and logs at info level.
   */
  private String getStringValue(String aReference)
  {
    oLog.info("Fetching: " + aReference + " using a LightweightInventory");
    ClipboardPage page = getPage();
    if (page != null)
      return page.getString(aReference);
    else
      return "";
  }
  

  
  
  /**
  * Get the class that this rule applies to. 
  *
  * @return The rule's applies to class, null if is is not a rule.
  */
  @Override
  public String getAppliesTo()
  {
    if(isRule())
    {
      // The key is split on single spaces. The second token is tried as a class name first, and
      // the page is read only when that lookup fails.
      String [] pzInsKey = getKey().split(" ");
      if(pzInsKey.length>1)
      {
        // try applies to id
        EngineClassDefinition.I classDef =  PREngineProvider.getData().getClass(pzInsKey[1]);
        if (classDef != null)
        {
          return classDef.getName();
        }
      }
      String aAppliesTo = getStringValue("pyClassName");
      return aAppliesTo;
    }
    else
      return null;
  }
  
  /**
  * Get pyCircumstanceDate for the rule.
  *
  * @return the long value of date, 0 if not defined.
  */
  @Override
  public long getCircumstanceDate()
  {
    // The epoch is the default, so an empty value gives 0 rather than null.
    Date aDate = new Date(0);
    String cirDate = getStringValue("pyCircumstanceDate");
    if (!cirDate.equals(""))
    {
      DateTimeUtils dtu = PREngineProvider.getExec().getDateTimeUtils();
      aDate = dtu.getDate(cirDate);
    }
    return aDate.getTime();
  }
  
  
  @Override
  public String getCategory()
  {
    try
      {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT pyCategory");
        sql.append(" AS \"pyCategory\"");
        sql.append(" FROM {Class: Rule-Obj-Class}");
        // Single quotes are doubled before the class name is put into the SQL literal. For
        // example, a'b becomes a''b.
        sql.append(" WHERE pyClassName = '"+ getClassName().replace("'", "''") + "'" );
  
        ClipboardPage listPage = ClipboardPageFactory.acquire();
        listPage.putString("pxObjClass", "Code-Pega-List");
  
        EngineDatabase db = (EngineDatabase) ThreadContainer.get().getDatabase();
  
        db.executeRDB(sql.toString(), listPage);
  
        // Only the first result row is used, and no rows gives "".
        Iterator iter = listPage.getProperty("pxResults").iterator();
        if (!iter.hasNext())
          return "";
  
        ClipboardPage page = ((ClipboardProperty) iter.next()).getPageValue();
        return page.getString("pyCategory");
      }
    catch (Exception e)
      {
      oLog.error(e.getMessage(), e);
      return "";
      }
      
  }	  	  
  
  /**
  * Get pyCircumstanceDateProp for the rule.
  *
  * @return A string representation of the value of pyCircumstanceDateProp.
  */
  @Override
  public String getCircumstanceDateProp()
  {
    String cirProp = getStringValue("pyCircumstanceDateProp");
    return cirProp;
  }
  
  /**
  * Get pyCircumstanceProp for the rule.
  *
  * @return A string representation of the value of pyCircumstanceProp.
  */
  @Override
  public String getCircumstanceProp()
  {
    String cirProp = getStringValue("pyCircumstanceProp");
    return cirProp;
  }
  /**
  * Get pyCircumstanceType for the rule.
  *
  * @return A string representation of the value of pyCircumstanceType.
  */
  @Override
  public String getCircumstanceType()
  {
    String cirType = getStringValue("pyCircumstanceType");
    return cirType;
  }
  
  /**
  * Get pyCircumstanceVal for the rule.
  *
  * @return A string representation of the value of pyCircumstanceVal.
  */
  @Override
  public String getCircumstanceVal()
  {
    String cirVal = getStringValue("pyCircumstanceVal");
    return cirVal;
  }

  /**
  * Get pxUpdateDateTime for the rule.
  *
  * @return the date, the epoch if not defined.
  */
  @Override
  public Date getDateTime()
  {
    Date aDate = new Date(0);
    String cirDate = getStringValue("pxUpdateDateTime");
    if (!cirDate.equals(""))
    {
      DateTimeUtils dtu = PREngineProvider.getExec().getDateTimeUtils();
      aDate = dtu.getDate(cirDate);
    }
    return aDate;
  }

  /**
  * Optimize creation of Date object for pxSaveDateTime.
  *
  * @return the date, null if not defined.
  */
  @Override
  public Date getSaveDateTime()
  {
    Date date = null;
    ClipboardPage page = getPage();
    // Unlike getStringValue, this throws a NullPointerException when the page cannot be obtained.
    ClipboardProperty prop = page.getIfPresent("pxSaveDateTime");
    if(prop != null)
      date = prop.toDate();
    return date;
  }
  
  /**
  * Get the instance Name .
  *
  * @return The instance name.
  */
  @Override
  public String getInsName()
  {
    // Key tokens after the first that do not start with "#" are joined with "!". For example,
    // "Rule-X A #2016 B" gives "A!B". The page is read only when no token qualifies.
    String [] pzInsKey = getKey().split(" ");
    StringBuilder pxInsName = new StringBuilder("");
    for (int i=1; i < pzInsKey.length; i++) {
      if (!pzInsKey[i].startsWith("#")) {
        if (pxInsName.length() > 0)
          pxInsName.append("!");
        pxInsName.append(pzInsKey[i]);
      }
    }
    if (pxInsName.length() == 0)
      return getStringValue("pxInsName");
    else
      return pxInsName.toString();
  }
    
  /**
  * Get instance specific parameters as a set of bit flags.
  *
  * @return The flags as an octal string.
  */
  @Override
  public String getParams()
  {
    // This mutates mParams, so the flags returned by getFlags can change after this is called.
    String objectClass = getClassName();
    if (objectClass.startsWith("Rule-"))
    {
      mParams |= IS_RULE;
  
      String ruleAvailable = getStringValue("pyRuleAvailable");
      if (ruleAvailable.equals("Final"))
      {
        mParams |= IS_FINALRULE;
      }
    }
    //The parameters as an octal String.
    String strParams = Integer.toString(mParams, 8);
    return strParams;
  }
  
  /**
  * Get the related property values for this rule instance.
  *
  * @return ClipboardPage containing specific property details, otherwise null.
  */
  @Override
  public ClipboardPage getPropertyParameters() throws InvalidStreamError
  {
    ClipboardPage page = null;
    String className = getClassName();
    if (className.equals("Rule-Obj-Property"))
    {
      String propertyName = getStringValue("pyPropertyName");
  
      page = (ClipboardPageAPI)ClipboardPageFactory.acquire();
      // getAppliesTo does a class lookup and may read the page a second time.
      page.putString("pyClassName", getAppliesTo()); 			//the property class name
      page.putString("pyPropertyName", propertyName);			//the property name
      page.putString("pxObjClass", className);
    }
    return page;
  }
  
  /**
  * Get the pyRuleAvailable property value.
  *
  * @return The integer value 1-7, otherwise 0.
  */
  @Override
  public int getRuleAvailable()
  {
    String ruleAvailable = getStringValue("pyRuleAvailable");
    // getStringValue never returns null, so a missing page or value falls through to 0.
    if (ruleAvailable == null)
    {
      return 0;
    }
    else if (ruleAvailable.equals("Final"))
    {
      return 1;
    }
    else if (ruleAvailable.equals("Blocked"))
    {
      return 2;
    }
    else if (ruleAvailable.equals("Deleted"))
    {
      return 3;
    }
    else if (ruleAvailable.equals("No/Draft Mode"))
    {
      return 4;
    }
    else if (ruleAvailable.equals("Yes"))
    {
      return 5;
    }
    else if (ruleAvailable.equals("No"))
    {
      return 6;
    }
    else if (ruleAvailable.equals("Withdrawn"))
    {
      return 7;
    }
    return 0;
  }
  
  /**
  * Get pyRuleEnds for the rule.
  *
  * @return the long value of date, 0 if not defined.
  */
  @Override
  public long getRuleEnds()
  {
    Date aDate = new Date(0);
    String cirDate = getStringValue("pyRuleEnds");
    if (!cirDate.equals(""))
    {
      DateTimeUtils dtu = PREngineProvider.getExec().getDateTimeUtils();
      aDate = dtu.getDate(cirDate);
    }
    return aDate.getTime();
  }
  
  /**
  * Get the Rule name associated with this handle.
  *
  * @return The rule name.
  */
  @Override
  public String getRuleName()
  {
    String aRuleName = getStringValue("pyRuleName");
    return aRuleName;	
  }
  
  @Override
  public String getRuleSet()
  {
    // A resolved rule gets "name:version". When the version is empty, it still returns "name:"
    // after the warning.
    if (isRuleResolved())
      {
       String version = getRuleSetVersion();
       if (version.equals(""))
         oLog.warnForced(getKey() + " does not belong to a RuleSet Version.");
       return getRuleSetName() + ":" + version;
      }
    return getRuleSetName();
  }

  /**
  * Get the RuleSet Name associated with the rule.
  *
  * @return The <RuleSet Name>.
  */
  @Override
  public String getRuleSetName()
  {
    String aRuleSetName = getStringValue("pyRuleSet");
    return aRuleSetName;
  }

  /**
  * Get the RuleSet Version associated with the rule.
  *
  * @return The <RuleSet Version> version.
  */
  @Override
  public String getRuleSetVersion()
  {
    String aRuleSetVersion = getStringValue("pyRuleSetVersion");
    return aRuleSetVersion;
  }

  
  /**
  * Get pyRuleStarts for the rule.
  *
  * @return the long value of date, 0 if not defined.
  */
  @Override
  public long getRuleStarts()
  {
    Date aDate = new Date(0);
    String cirDate = getStringValue("pyRuleStarts");
    if (!cirDate.equals(""))
    {
      DateTimeUtils dtu = PREngineProvider.getExec().getDateTimeUtils();
      aDate = dtu.getDate(cirDate);
    }
    return aDate.getTime();
  }
  
  /**
  * Get the rule's pxUpdateOperator 
  *
  * @return The update operator.
  */
  @Override
  public String getUpdateOperator()
  {
    return getStringValue("pxUpdateOperator");
  }

  /**
  * Get this instance's class name 
  *
  * @return This instance's class name
  */
  @Override
  public String getClassName()
  {
    return mClassName;
  }
  //Methods from the interface
  @Override
  public String getEmbeddedJarName()
  {
    return mEmbeddedJarName;
  }
  
  @Override
  public String getEntryName()
  {
    return mEntryName;
  }

  @Override
  int getFlags()
  {
    return mParams;
  }
  
  @Override
  public String getKey()
  {
    return mKey;
  }
  
  @Override
  public String getOverrideRuleSet()
  {
    return mOverrideRuleSet;
  }

  @Override
  public int getSaveMode()
  {
    return mSaveMode;
  }
    
  @Override
  public int getStatus()
  {
    return mStatus;
  }
  
  @Override
  public boolean hasOverride()
  {
    return mHasOverride;
  }
  
  @Override
  public void setEmbeddedJarName(String aJarName)
  {
    mEmbeddedJarName = aJarName;
  }
  
  @Override
  public void setEntryName(String aAnEntryName)
  {
    mEntryName = aAnEntryName;
  }
  
  @Override
  public void setOverride(String aOverrideRuleSet)
  {
    mOverrideRuleSet = aOverrideRuleSet;
    mHasOverride = true;
  }

  @Override
  void setMode(int aAction)
  {
    mSaveMode = aAction;
  }
  
  @Override
  void setFlag(int aFlag)
  {
    mParams |= aFlag;
  }
  
  @Override
  public void setStatus(int aStatus)
  {
    mStatus = aStatus;
  }
  
  /**
  * Get the ArrayList of Prerequisite RuleSetVersions for a Preq Inventory Instance
  *
  * @return The ArrayList of Prerequisite Strings (<RuleSet Name>:<RuleSet Version>),
  *         empty if there are none.
  */
  @Override
  public List getRequiresRuleSetVersions()
  {
    ArrayList aPreReqList = new ArrayList();
    if (this.getClassName().equals("Rule-RuleSet-Version"))
    {
      ClipboardPage aVersionPage = getPage();
      if (aVersionPage != null)
      {
        oLog.debug("Obtained ClipboardPage for " + this.getKey());
        ClipboardProperty aRequiresProp = aVersionPage.getIfPresent("pyRequiresRuleSetVersion");
        if (aRequiresProp != null)
        {
          oLog.debug("Obtained pyRequiresRuleSetVersion ClipboardProperty for " + this.getKey());
          Iterator reqIter = aRequiresProp.iterator();
          while (reqIter.hasNext())
          {
            ClipboardProperty aPreReqProp = (ClipboardProperty)reqIter.next();
            String aPreReq = aPreReqProp.getStringValue();
            oLog.debug("Obtained Prerequisite String " + aPreReq);
            // Duplicate prerequisites are dropped and first-seen order is kept. contains makes
            // this quadratic in the list size.
            if (!aPreReqList.contains(aPreReq))
            {
              aPreReqList.add(aPreReq);
              oLog.debug("Adding Prerequisite String " + aPreReq);
            }
          }
        }
      }
    }
    return aPreReqList;
  }
  
  /**
  * Is this RuleSet using application based validation
  *
  * @return true if pyAppBasedValidation is absent and the RuleSet's validation mode says so,
  *         false otherwise
  */
  @Override
  public boolean isAppBasedValidation()
  {
    boolean isAppValidation = false;
    if (this.getClassName().equals("Rule-RuleSet-Version") ||
        this.getClassName().equals("Rule-RuleSet-Name"))
        {
        // Each call fetches the page again. A null page throws here.
        ClipboardProperty isABV = getPage().getIfPresent("pyAppBasedValidation");
        if (isABV == null)
        {
          // The validation mode comes from the RuleSet property, and only when
          // pyAppBasedValidation is absent. If that property is present, the result is false
          // whatever its value.
          isAppValidation = getRulesetValidationMode(getPage().getIfPresent("pyRuleSet"));
        }
    }
    return isAppValidation;
  }
  
  
  @Override
  public String getPxRuleSetName()
  {
    return getStringValue("pxRuleSetName");
  }
  
  @Override
  public String getPxReferencingRuleSetName()
  {
    return getStringValue("pxReferencingRuleSetName");
  }
  
  @Override
  public String getPxRuleSet()
  {
    return getStringValue("pxRuleSet");
  }
  
  @Override
  public String getDBName()
  {
    return "";
  }

  @Override
  public String getPxRuleObjClass()
  {
    return null;
  }

  @Override
  public String getPxReferencingRuleSetVersion()
  {
    return null;
  }

  @Override
  public String getPxReferencingDescription()
  {
    return null;
  }

  @Override
  public String getPxRuleClassName()
  {
    return null;
  }

  @Override
  public String getPyLabel()
  {
    return null;
  }

  @Override
  public String getPyRuleName()
  {
    return null;
  }

  @Override
  public String getPxInsIndexedClass()
  {
    return null;
  }

  @Override
  public int getPxIndexCount()
  {
    return 0;
  }

  @Override
  public boolean IsLastIndexForClass()
  {
    return false;
  }

  @Override
  public boolean IsFirstIndexForClass()
  {
    return false;
  }

  @Override
  public Date getCircumstanceAsDate()
  {
    Date aDate = new Date(0);
    String cirDate = getStringValue("pyCircumstanceDate");
    if (!cirDate.equals(""))
    {
      DateTimeUtils dtu = PREngineProvider.getExec().getDateTimeUtils();
      aDate = dtu.getDate(cirDate);
    }
    return aDate;
  }

  @Override
  public Date getRuleEndsAsDate()
  {
    Date aDate = new Date(0);
    String cirDate = getStringValue("pyRuleEnds");
    if (!cirDate.equals(""))
    {
      DateTimeUtils dtu = PREngineProvider.getExec().getDateTimeUtils();
      aDate = dtu.getDate(cirDate);
    }
    return aDate;
  }

  @Override
  public Date getRuleStartsAsDate()
  {
    Date aDate = new Date(0);
    String cirDate = getStringValue("pyRuleStarts");
    if (!cirDate.equals(""))
    {
      DateTimeUtils dtu = PREngineProvider.getExec().getDateTimeUtils();
      aDate = dtu.getDate(cirDate);
    }
    return aDate;
  }
  }
