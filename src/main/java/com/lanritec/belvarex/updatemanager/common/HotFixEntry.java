/*
 * Holds one package entry: its name, target product and release, description, and details that are
 * either a CodeDescriptor for a file or an IInventoryInstance for a rule. The constructor that
 * runs sets the type string from the details (CODE, OTHERJAR, OTHERFILE or RULE), and
 * getCodeDetails and getRuleDetails return the details only when their class matches. Scan state
 * such as install status and the match flag is transient, while dependencies, jars to remove,
 * criticality and package date are serialized with the entry. clone rebuilds an entry through the
 * public constructors and copies the rest, and equals and hashCode combine the header fields with
 * a comparison of the details.
 */
package com.lanritec.belvarex.updatemanager.common;

import com.google.common.base.Objects;
import com.lanritec.belvarex.deploy.external.inventory.IParInventory.IInventoryInstance;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.updatemanager.scan.InstallStatus;
import com.lanritec.belvarex.updatemanager.util.MiscUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HotFixEntry implements IHotFixEntry, Serializable
{
  private static final long serialVersionUID = -4233037745770123858L;
  
  private static final String VERSION = ModuleVersion.register("$Id: HotFixEntry.java 164046 2015-11-18 11:49:19Z devuser $");
  /**
   * Used here to log an InvalidStreamError raised in equals before it is rethrown.
   */
  static final LogHelper oLog = new LogHelper(HotFixEntry.class);

  private String Name;
  private String TargetRelease;
  /**
   * Either a CodeDescriptor or an IInventoryInstance, chosen by the constructor. type is derived
   * from it, and the detail getters, equals and hashCode all branch on its runtime class.
   */
  private Object EntryDetails;
  private String type;
  private String Description; 
  private boolean ValidForDependency = true;
  /**
   * installStatus and MatchFound are transient, so they reset to null and false after
   * deserialization; clone copies them.
   */
  private transient InstallStatus installStatus = null;
  private transient boolean MatchFound = false;
  private boolean ValidForScanner = true;
  private List<String> dependencies = new ArrayList<String>();
  /**
   * Null until set; getJarsToRemove turns null into an empty list.
   */
  private List<String> jarsToRemove = null;
  private boolean isFNIBUM = false;
  private String targetProduct ;
  private Date packageDate;

  /**
   * Each level carries the int that getCriticality returns and setCriticality accepts.
   */
  public enum CriticalLevels {
    CRITICAL(100), 
    IMPORTANT(50), 
    NONCRITICAL(0);
    
    private int level;

    private CriticalLevels(int level) {
      this.level = level;
    }

    public int getCriticalityValue() {
      return level;
    }

    /**
     * Retrieve a CriticalLevel object based on the given int value.
     */
    public static CriticalLevels get(int value) {
      // Only 100, 50 and 0 map to a level. Any other value, for example 75, throws
      // IllegalStateException, and setCriticality passes that exception through.
      switch(value) {
        case 100 : return CriticalLevels.CRITICAL;
        case 50 : return CriticalLevels.IMPORTANT;
        case 0 : return CriticalLevels.NONCRITICAL;
        default:
          throw new IllegalStateException("Criticality does not correspond to a known criticality level.");
      }
    }
  }
  /**
   * Defaults to NONCRITICAL, so getCriticality returns 0 for a new entry.
   */
  private CriticalLevels criticalityLevel = CriticalLevels.NONCRITICAL;
  
  /**
   * Shared by the public constructors. It sets only the header fields, and each caller then fills
   * EntryDetails and type.
   */
  private HotFixEntry(String aPatchID, String aRelease, String aDescription,String targetProduct)
  {
    Name = aPatchID;
    TargetRelease = aRelease;
    Description = aDescription;
    this.targetProduct = targetProduct;
  }

  public HotFixEntry(String aPatchID, String aRelease, String aDescription, CodeDescriptor aCodeDetail)
  {
    // Supplies a fixed default target product string and otherwise behaves like the five-argument
    // code constructor.
    this(aPatchID, aRelease, "BelvaRex Process Commander", aDescription, aCodeDetail);
  }
  
  public HotFixEntry(String aPatchID, String aRelease, String targetProduct,String aDescription, CodeDescriptor aCodeDetail)
  {
    this(aPatchID, aRelease, aDescription, targetProduct);
    EntryDetails = aCodeDetail;
    // Same case-insensitive extension rule as CodeDescriptor: "Util.CLASS" gives CODE, "x.jar"
    // gives OTHERJAR, anything else gives OTHERFILE. The CodeDescriptor's own Type is not
    // consulted. aCodeDetail and its class name must be non-null, or this throws
    // NullPointerException.
    if (aCodeDetail.getClassName().toUpperCase().endsWith(".CLASS"))
      type = "CODE";
    else if (aCodeDetail.getClassName().toUpperCase().endsWith(".JAR"))
      type = "OTHERJAR";
    else
      type = "OTHERFILE";
  }
  
  public HotFixEntry(String aPatchID, String aRelease, String aDescription, IInventoryInstance aRuleDetail)
  {
    this(aPatchID, aRelease, "BelvaRex Process Commander", aDescription, aRuleDetail);
  }
  
  public HotFixEntry(String aPatchID, String aRelease, String targetProduct, String aDescription, IInventoryInstance aRuleDetail)
  {
    this(aPatchID, aRelease, aDescription, targetProduct);
    TargetRelease = aRelease;
    EntryDetails = aRuleDetail;
    // Rule entries get type RULE whatever the instance holds.
    type = "RULE";
  }

  /**
   * @return Returns the name.
   */
  public String getName()
  {
    // Trimmed on each call, so " P1 " reads as "P1". equals, hashCode and clone all see the
    // trimmed name, and Name must not be null.
    return Name.trim();
  }

  /**
   * @return Returns the description.
   */
  public String getDescription()
  {
    return Description;
  }
  
  /**
   * @return Returns the rule details, or null if there are no details.
   * @throws ClassCastException if the entry holds code details.
   */
  public IInventoryInstance getRuleDetails()
    throws ClassCastException
  {
    // Null details return null. Details of the other kind throw ClassCastException naming the
    // entry's type rather than returning null; getCodeDetails follows the same rule.
    if (EntryDetails == null) 
    {
      return null;
    }
    if (EntryDetails instanceof IInventoryInstance)
    {
      return (IInventoryInstance)EntryDetails;
    }
    throw new ClassCastException("Incorrect type of data requested. The type for this entry is " + getType());
  }

  /**
   * @return Returns the code details, or null if there are no details.
   * @throws ClassCastException if the entry holds rule details.
   */
  public CodeDescriptor getCodeDetails()
    throws ClassCastException
  {
    if (EntryDetails == null) 
    {
      return null;
    }
    if (EntryDetails instanceof CodeDescriptor)
    {
      return (CodeDescriptor)EntryDetails;
    }
    throw new ClassCastException("Incorrect type of data requested. The type for this entry is " + getType());
  }

  /**
   * @return Returns the type.
   */
  public String getType ()
  {
    return type;
  }
  
   /* (non-Javadoc)
   * @see com.lanritec.belvarex.updatemanager.common.IHotFixEntry#getTargetRelease()
   */
  public String getTargetRelease ()
  {
    return TargetRelease;
  }
  
  
  /**
   * @return Returns the installStatus.
   */
  public InstallStatus getInstallStatus ()
  {
    return installStatus;
  }
  
  
  /**
   * @return Returns the matchFound.
   */
  public boolean isMatchFound ()
  {
    return MatchFound;
  }
  
  
  /**
   * @return Returns the validForDependency.
   */
  public boolean isValidForDependency ()
  {
    return ValidForDependency;
  }
  
  /**
   * @return Returns the validForScanner.
   */
  public boolean isValidForScanner ()
  {
    return ValidForScanner;
  }
  
  
  /**
   * @param aInstallStatus The installStatus to set.
   */
  public void setInstallStatus (InstallStatus aInstallStatus)
  {
    installStatus = aInstallStatus;
  }
  
  
  /**
   * @param aMatchFound The matchFound to set.
   */
  public void setMatchFound (boolean aMatchFound)
  {
    MatchFound = aMatchFound;
  }
  
  
/**
 * @param aValidForDependency The validForDependency to set.
 */
  public void setValidForDependency (boolean aValidForDependency)
  {
    ValidForDependency = aValidForDependency;
  }


  /**
   * @param aValidForScanner The validForScanner to set.
   */
  public void setValidForScanner (boolean aValidForScanner)
  {
    ValidForScanner = aValidForScanner;
  }


  /**
   * @param aDescription The description to set.
   */
  public void setDescription (String aDescription)
  {
    Description = aDescription;
  }


  public void setPackageDate(Date packageDate) {
    this.packageDate = packageDate;
  }

  public Date getPackageDate() {
    return packageDate;
  }
  
  protected HotFixEntry clone()
  {
    HotFixEntry clone;
    // Branches on type so the matching constructor runs. For non-RULE entries the constructor
    // recomputes type from the code details' class name, so those details must be present. The
    // clone's name is the trimmed one.
    if (getType().equals("RULE"))
    {
      clone = new HotFixEntry(getName(), getTargetRelease(), getTargetProduct(), getDescription(), getRuleDetails());
    }
    else
    {
      clone = new HotFixEntry(getName(), getTargetRelease(), getTargetProduct(), getDescription(), getCodeDetails());
    }
    // Dependencies and jarsToRemove are passed by reference, so the clone and this entry share
    // those lists. The details object is shared too, not copied.
    clone.setInstallStatus(getInstallStatus());
    clone.setMatchFound(MatchFound);
    clone.setValidForDependency(isValidForDependency());
    clone.setValidForScanner(isValidForScanner());
    clone.setDependencies(getDependencies());
    clone.setFNIBUM(isFNIBUM());
    clone.setCriticality(getCriticality());
    clone.setPackageDate(packageDate);
    clone.setJarsToRemove(jarsToRemove);
    return clone;
  }
  
  /** {@inheritDoc} */
  public boolean equals(Object aObject)
  {
    if (aObject instanceof HotFixEntry)
    {
      HotFixEntry that = (HotFixEntry) aObject;
      // Header checks come first: trimmed name, type, release, description length only rather than
      // its text, dependencies via MiscUtils, the FNIBUM flag, criticality, and Guava's
      // null-tolerant Objects.equal for target product and package date. Release and description
      // must be non-null on this side.
      if (this.getName().equals(that.getName())
          &&
          this.getType().equals(that.getType())
          && 
          getTargetRelease().equals(that.getTargetRelease()) 
          && 
          getDescription().length() == that.getDescription().length() 
          &&
          MiscUtils.equalsNullIsEmpty (getDependencies(), that.getDependencies()) 
          &&
          this.isFNIBUM() == that.isFNIBUM
          &&
          this.getCriticality() == that.getCriticality()
          &&
          com.google.common.base.Objects.equal(getTargetProduct(), that.getTargetProduct())
          &&
          com.google.common.base.Objects.equal(getPackageDate(), that.getPackageDate())
          )
      {
        // A matching type implies a matching detail class, because RULE is set only with rule
        // details and the other types only with code details, so the cast of that.EntryDetails
        // below cannot fail. When this entry has null details, neither branch runs and the method
        // returns false.
        if (EntryDetails instanceof CodeDescriptor)
        {
          return getCodeDetails().equals(that.getCodeDetails());
        }
        else if (EntryDetails instanceof IInventoryInstance)
        {
          IInventoryInstance i = (IInventoryInstance)EntryDetails;
          IInventoryInstance j = (IInventoryInstance)that.EntryDetails;
          try
          {
            // Any differing field returns false. The final-rule flag, instance name, params, rule
            // availability and ruleset compare key are checked only when this side's instance is
            // rule-resolved. The separate isRuleResolved comparison makes both sides agree on that
            // flag.
            if ( !i.getKey().equals(j.getKey())
                 ||
                 !i.getRuleSet().equals(j.getRuleSet())
                ||
                !i.getDateTime().equals(j.getDateTime())
                ||
                i.isAged() != j.isAged()
                ||
                i.isBasePage() != j.isBasePage()
                ||
                i.isBypassDelete() != j.isBypassDelete()
                ||
                i.isBypassUpdate() != j.isBypassUpdate()
                ||
                i.isDelete() != j.isDelete()
                ||
                (i.isRuleResolved() && !(i.isFinalRule() == j.isFinalRule()))
                ||
                i.isInDbNoAction() != j.isInDbNoAction()
                ||
                i.isInsert() != j.isInsert()
                ||
                i.isLocked() != j.isLocked()
                ||
                i.isNoAction() != j.isNoAction()
                ||
                i.isNoChange() != j.isNoChange()
                ||
                i.isRule() != j.isRule()
                ||
                i.isRuleResolved() != j.isRuleResolved()
                ||
                i.isSelected() != j.isSelected()
                ||
                i.isTemplate() != j.isTemplate()
                ||
                i.isUpdate() != j.isUpdate()
                ||
                !MiscUtils.equalsNullIsBlank(i.getAppliesTo(), j.getAppliesTo())
                ||
                !Objects.equal(i.getCategory(), j.getCategory())
                ||
                !(i.getCircumstanceDate() == j.getCircumstanceDate())
                ||
                !Objects.equal(i.getCircumstanceDateProp(), j.getCircumstanceDateProp())
                ||
                !Objects.equal(i.getCircumstanceProp(), j.getCircumstanceProp())
                ||
                !Objects.equal(i.getCircumstanceType(), j.getCircumstanceType())
                ||
                !i.getCircumstanceVal().equals(j.getCircumstanceVal())
                ||
                !i.getClassName().equals(j.getClassName())
                ||
                !i.getEmbeddedJarName().equals(j.getEmbeddedJarName())
                ||
                !i.getEntryName().equals(j.getEntryName())
                ||
                !i.getInsKey().equals(j.getInsKey())
                ||
                (i.isRuleResolved() && !Objects.equal(i.getInsName(), j.getInsName()))
                ||
                !i.getInstanceName().equals(j.getInstanceName())
                ||
                !i.getInstanceType().equals(j.getInstanceType())
                ||
                !i.getMTValidationMode().equals(j.getMTValidationMode())
                ||
                !i.getOverrideRuleSet().equals(j.getOverrideRuleSet())
                ||
                (i.isRuleResolved() 
                    && !i.getParams().equals(j.getParams()) )
                ||
                !MiscUtils.arePagesEqual(i.getPropertyParameters(), j.getPropertyParameters())
                ||
                !i.getRequiresRuleSetVersions().equals(j.getRequiresRuleSetVersions())
                ||
                (i.isRuleResolved() 
                    && i.getRuleAvailable() != j.getRuleAvailable() )
                ||
                !(i.getRuleEnds() == j.getRuleEnds())
                ||
                !MiscUtils.equalsNullIsBlank(i.getRuleName(), j.getRuleName())
                ||
                !i.getRuleSet().equals(j.getRuleSet())
                ||
                (i.isRuleResolved() && !i.getRuleSetCompareKey().equals(j.getRuleSetCompareKey()))
                ||
                !i.getRuleSetName().equals(j.getRuleSetName())
                ||
                !i.getRuleSetVersion().equals(j.getRuleSetVersion())
                ||
                !(i.getRuleStarts() == j.getRuleStarts())
                || 
                i.getSaveMode() != j.getSaveMode()
                ||
                i.getSaveModeChar() != j.getSaveModeChar()
                ||
                !i.getSetName().equals(j.getSetName())
                ||
                !i.getSetVersion().equals(j.getSetVersion())
                ||
                i.getStatus() != j.getStatus()
                ||
                !MiscUtils.equalsNullIsBlank(i.getUpdateOperator(), j.getUpdateOperator())
            )
            {
              return false;
            }
            else
            {
             return true;
            }
          }
          catch (InvalidStreamError e)
          {
            // Getters on the inventory instance may throw InvalidStreamError. It is logged and
            // rethrown unchecked as PRRuntimeException, so equals can end with an exception
            // instead of returning false.
            oLog.error(e);
            throw new PRRuntimeException("Error caught checking HotfixEntity equality", e);
          }
        }
      }

    }
    return false;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  public int hashCode()
  {
    // Uses only fields that equals also compares, so equal entries get equal hashes: trimmed name,
    // release and type, plus the CodeDescriptor hash or, for rules, key, ruleset and date-time.
    // Null details add nothing.
    int hash = getName().hashCode() + getTargetRelease().hashCode() + getType().hashCode();
    if (EntryDetails instanceof CodeDescriptor)
    {
      hash += EntryDetails.hashCode();
    }
    else if (EntryDetails instanceof IInventoryInstance)
    {
      IInventoryInstance i = (IInventoryInstance)EntryDetails;
      hash += 
        i.getKey().hashCode()
        + i.getRuleSet().hashCode()
        + i.getDateTime().hashCode();
    }
    return hash;
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.updatemanager.common.IHotFixEntry#getDependencies()
   */
  public List<String> getDependencies()
  {
    // Returns the live list, not a copy, so changes made by callers affect this entry and any
    // clone that shares it.
    return dependencies;
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.updatemanager.common.IHotFixEntry#setDependencies(java.util.List)
   */
  public void setDependencies(List<String> list)
  {
    dependencies = list;
  }
  
  public boolean isFNIBUM()
  {
    return isFNIBUM;
  }
  
  @Override
  public void setFNIBUM(boolean fnibum)
  {
    this.isFNIBUM = fnibum;
  }
  
  public String getTargetProduct()
  {
    return targetProduct;
  }

  public void setToCritical() {
    criticalityLevel = CriticalLevels.CRITICAL;
  }

  public void setToNonCritical() {
    criticalityLevel = CriticalLevels.NONCRITICAL;
  }

  public void setToImportant() {
    criticalityLevel = CriticalLevels.IMPORTANT;
  }

  public int getCriticality() {
    // Falls back to NONCRITICAL's 0 when the level is null.
    return (criticalityLevel != null)?
        criticalityLevel.getCriticalityValue() :
        CriticalLevels.NONCRITICAL.getCriticalityValue();
  }

  public void setCriticality(int criticalityLevel) {
    // Accepts only 100, 50 or 0; see CriticalLevels.get.
    this.criticalityLevel = CriticalLevels.get(criticalityLevel);
  }

  public void setProductName(String productName){
    // Sets the same field that getTargetProduct reads.
    this.targetProduct=productName;
  }

  public void setTargetRelease(String newRelease){
    this.TargetRelease=newRelease;
  }

  @Override
  public void setJarsToRemove(List<String> jarNames)
  {
    this.jarsToRemove = jarNames;
  }
  
  public List<String> getJarsToRemove()
  {
    // A null list yields a new empty ArrayList on each call, so adding to the returned list stores
    // nothing; setJarsToRemove is what records names.
    return jarsToRemove == null ? new ArrayList<String>() : jarsToRemove;
  }
  

}
