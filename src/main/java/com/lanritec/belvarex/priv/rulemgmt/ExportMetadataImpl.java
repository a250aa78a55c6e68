package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.EmptyUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 *
 * Implementation of metadata objects which contain info about the exported archive that isn't related to code
 *
 *
 */
public class ExportMetadataImpl implements IExportMetadata, Serializable
{
  /**
   * The three dependency sets and the dependent-apps set begin empty, so the getters never return
   * null for an object that was just built.
   */
  private static final String VERSION = ModuleVersion.register("$Id: ExportMetadataImpl.java 146848 2015-08-05 08:38:10Z DevEcho $");

  /**
   * This fixed serialVersionUID lets older serialized forms still be read, and readObject fills in
   * any fields those forms are missing.
   */
  private static final long serialVersionUID = 426676891L;

  private Set<RuleMetadata> mNonVersionedRuleMetadata = new HashSet();

  private Set<ProductMetadata> mProductDependencyMetadata = new HashSet();

  private Set<HFixMetadata> mHFixDependencyMetadata = new HashSet();

  /**
   * This field has no initial value, so it is null until addRevalidateAndSaveMetadata is called or
   * until readObject fills it.
   */
  private RevalidateAndSaveMetadata mRevalidateAndSaveMetadata;

  private Set<UpdateDependentAppsMetadata> mUpdateDependentAppsMetadata = new HashSet();

  @Override
  public Set<RuleMetadata> getNonVersionedRuleMetadata()
  {
    return mNonVersionedRuleMetadata;
  }

  @Override
  public Set<ProductMetadata> getProductDependencyMetadata()
  {
    return mProductDependencyMetadata;
  }

  @Override
  public Set<HFixMetadata> getHFixDependencyMetadata()
  {
    return mHFixDependencyMetadata;
  }

  /**
   * <p>This method shall return the information about all non code artifacts that
   * must be:</p>
   * <ul>
   * <li>revalidated</li>
   * <li>saved</li>
   * <li>updated </li>
   * </ul>
   * @return the aggregate by App of metadata needed for the above 3 steps.
   */
  @Override
  public RevalidateAndSaveMetadata getRevalidateAndSaveMetadata()
  {
    // A null field is replaced by a fresh empty instance on every call, and this empty instance is
    // not stored back into the field.
    if( EmptyUtils.isNull( mRevalidateAndSaveMetadata ) )
    {
      return new EmptyRevalidateAndSaveMetadata();
    }
    return mRevalidateAndSaveMetadata;
  }
  
  @Override
  public Set<UpdateDependentAppsMetadata> getUpdateDependentAppsMetadata()
  {
    return mUpdateDependentAppsMetadata;
  }

  @Override
  public void addNonVersionedRuleMetadata(String aRuleType, String aInsName, String aRulesetName, String aInsKey)
  {
    RuleMetadata ruleMetadata = new RuleMetadata(aRuleType, aInsName, aRulesetName, aInsKey);
    // HashSet uses RuleMetadata equality, so adding an entry that is equal to one already there
    // leaves the set unchanged.
    mNonVersionedRuleMetadata.add(ruleMetadata);
  }

  // Removes the non versioned rule metadata entry matching the given instance key.
  @Override
  public void removeNonVersionedRuleMetadata(String aInsKey)
  {
    // The lookup key only has the instance key filled in, so removal works only if RuleMetadata
    // equality depends on that key alone.
    RuleMetadata ruleMetadata = new RuleMetadata(null, null, null, aInsKey);
    if(mNonVersionedRuleMetadata.size() > 0 && mNonVersionedRuleMetadata.contains(ruleMetadata))
    {
      mNonVersionedRuleMetadata.remove(ruleMetadata);
    }
  }

  @Override
  public void addProductDependencyMetadata(ProductMetadata productMetadata)
  {
    mProductDependencyMetadata.add(productMetadata);
  }

  @Override
  public void addHFixDependencyMetadata(HFixMetadata hfixMetadata)
  {
    mHFixDependencyMetadata.add(hfixMetadata);
  }

  /**
   * <p>This method ensures newer classes read properly from serialized data that lacks these
   * fields.</p>
   * @param oIn
   * @throws IOException
   * @throws ClassNotFoundException
   */
  private void readObject(ObjectInputStream oIn) throws IOException, ClassNotFoundException
  {
    // defaultReadObject has to run first, and fields that are missing from older streams come back
    // as null, which the checks below then replace.
    oIn.defaultReadObject();
    if( mProductDependencyMetadata == null )
    {
      mProductDependencyMetadata = new HashSet<ProductMetadata>();
    }
    if( mHFixDependencyMetadata == null )
    {
      mHFixDependencyMetadata = new HashSet<HFixMetadata>();
    }  
    // mNonVersionedRuleMetadata and mUpdateDependentAppsMetadata are filled in here too, so they
    // are never null even if the stream lacks them.
    if( mNonVersionedRuleMetadata == null )
    {
      mNonVersionedRuleMetadata = new HashSet<RuleMetadata>();
    }
    if( mUpdateDependentAppsMetadata == null )
    {
      mUpdateDependentAppsMetadata = new HashSet<UpdateDependentAppsMetadata>();
    }
    if( mRevalidateAndSaveMetadata == null )
    {
      mRevalidateAndSaveMetadata = new EmptyRevalidateAndSaveMetadata();
    }
  }
  
  /**
   * <p>This method shall add the RevalidateAndSaveMetadata for an App.</p>
   * <p>This is information needed to:</p>
   * <ul>
   * <li>save the rules foe this app</li>
   * <li>revalidate rules from this app</li>
   * <li>update existing apps to get references to new app</li>
   * </ul>
   * @param revalidateAndSaveMetadata The App's RevalidateAndSaveMetaData.
   */
  @Override
  public void addRevalidateAndSaveMetadata( RevalidateAndSaveMetadata revalidateAndSaveMetadata )
  {
    // This replaces any earlier value instead of adding to it, so only the last call is kept.
    this.mRevalidateAndSaveMetadata = revalidateAndSaveMetadata;
  }
  
  @Override
  public void addUpdateDependentAppsMetadata( UpdateDependentAppsMetadata updateDependentAppsMetadata )
  {
    mUpdateDependentAppsMetadata.add(updateDependentAppsMetadata);
  }
}
