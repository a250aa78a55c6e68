/*
 * Collects metadata about an export: sets of non-versioned rules, product dependencies and hotfix
 * dependencies, plus one revalidate-and-save record. Entries are added one at a time through the
 * add methods and read back through getters that return the live sets, so callers can see and
 * change the stored state. The revalidate-and-save record is never returned as null. An empty
 * record stands in for it when reading and after deserialization, which also restores dependency
 * sets missing from older serialized forms.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.EmptyUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class ExportMetadataImpl implements IExportMetadata, Serializable
{
  public static final String COPYRIGHT = "Copyright (c) 2014 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: ExportMetadataImpl.java 0 2019-10-10 14:59:48Z - $");
  private static final long serialVersionUID = 426676891L;
  private Set<RuleMetadata> mNonVersionedRuleMetadata = new HashSet<RuleMetadata>();
  private Set<ProductMetadata> mProductDependencyMetadata = new HashSet<ProductMetadata>();
  private Set<HFixMetadata> mHFixDependencyMetadata = new HashSet<HFixMetadata>();
  private RevalidateAndSaveMetadata mRevalidateAndSaveMetadata;

  /**
   * @return the mNonVersionedRuleMetadata
   */
  public Set<RuleMetadata> getNonVersionedRuleMetadata()
  {
    // The live set is returned, not a copy, so a caller's changes to it land in this object.
    return mNonVersionedRuleMetadata;
  }

  public Set<ProductMetadata> getProductDependencyMetadata()
  {
    return mProductDependencyMetadata;
  }

  public Set<HFixMetadata> getHFixDependencyMetadata()
  {
    return mHFixDependencyMetadata;
  }

  public RevalidateAndSaveMetadata getRevalidateAndSaveMetadata()
  {
    // The empty substitute is built fresh on each call and is not stored, so any edits made to it
    // are lost.
    if(EmptyUtils.isNull(mRevalidateAndSaveMetadata))
    {
      return new EmptyRevalidateAndSaveMetadata();
    }
    return mRevalidateAndSaveMetadata;
  }
  
  public void addNonVersionedRuleMetadata(String aRuleType, String aInsName, String aRulesetName, String aInsKey)
  {
    RuleMetadata ruleMetadata = new RuleMetadata(aRuleType,aInsName,aRulesetName,aInsKey);
    mNonVersionedRuleMetadata.add(ruleMetadata);
  }

  public void removeNonVersionedRuleMetadata(String aInsKey)
  {
    // The probe carries only the instance key, so an entry is removed only if RuleMetadata's
    // equals and hashCode treat it as equal to this probe.
    RuleMetadata ruleMetadata = new RuleMetadata(null,null,null,aInsKey);
    if (mNonVersionedRuleMetadata.size() > 0 ) {
      if (mNonVersionedRuleMetadata.contains(ruleMetadata)) {
        mNonVersionedRuleMetadata.remove(ruleMetadata);
      }
    }
  }

  public void addProductDependencyMetadata(ProductMetadata productMetadata)
  {
    mProductDependencyMetadata.add(productMetadata);
  }

  public void addHFixDependencyMetadata(HFixMetadata hfixMetadata)
  {
    mHFixDependencyMetadata.add(hfixMetadata);
  }
  
  
  /**
   * Instances serialized without some of the metadata fields get empty ones here,
   * for backward compatibility.
   * @param in ObjectInput
   * @throws ClassNotFoundException, IOException
   */
  private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException
  {
    // Field initializers do not run on deserialization, so fields absent from an older stream
    // arrive null after default reading and are filled in below.
    in.defaultReadObject();
    if(mProductDependencyMetadata == null)
    {
      mProductDependencyMetadata = new HashSet<ProductMetadata>();
    }
    
    if(mHFixDependencyMetadata == null)
    {
      mHFixDependencyMetadata = new HashSet<HFixMetadata>();
    }
    
    if(mRevalidateAndSaveMetadata == null)
    {
      mRevalidateAndSaveMetadata = new EmptyRevalidateAndSaveMetadata();
    }
    
  }

  @Override
  public void addRevalidateAndSaveMetadata(
    RevalidateAndSaveMetadata revalidateAndSaveMetadata)
  {
    // Null is accepted here; the getter then returns an empty record instead.
    this.mRevalidateAndSaveMetadata = revalidateAndSaveMetadata;
    
  }
}
