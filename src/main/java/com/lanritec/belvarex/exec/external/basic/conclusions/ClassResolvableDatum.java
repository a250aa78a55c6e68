package com.lanritec.belvarex.exec.external.basic.conclusions;

import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 *  This class defines the interface for the class resolvable items in a conclusion.
 */
public interface ClassResolvableDatum extends RuleCandidate
{
  String VERSION = ModuleVersion.register("$Id: ClassResolvableDatum.java 62565 2013-07-19 14:20:54Z DevUserThree $");

  /**
   * get the classname if it is class resolvable
   */
  public String getAppliesToClass();

  /**
   * get the tenant hash of the tenant of the rule/datum
   */
  public String getTenantIDHash();

  /**
   * Return flag indicating if the rule is blocked or not
   */
  public boolean isBlocked();

  public void dump(final StringBuilder aTarget);
  
  public List<Object> getFieldsForSerialization();

  public void dumpExtensions(final StringBuilder aTarget);

  /**
   * Callers pass only non-empty arrays; a null or empty array is treated by the conclusion as
   * matching and never reaches this method.
   */
  public boolean matchesQualifiers(String [] aQualifiers);

  /** Method to assist with collecting the data for serialization.  The base of the fields are filled in already.
   * @param aFields
   */
  public void collectFieldsForSerialization(List<Object> aFields);
}
