package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.exec.internal.declare.infengine.ChainingRuleDesignation;
import com.lanritec.belvarex.exec.internal.declare.infengine.IVariableDesignation;
import com.lanritec.belvarex.exec.internal.declare.infengine.VariableDescriptionImpl;
import com.lanritec.belvarex.exec.internal.util.collections.ListOfObjectImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/** A variable designation with the rules that compute and use it. */
public class SyncVariableDesignationImpl extends VariableDescriptionImpl
                                         implements IVariableDesignation {
  public static final String COPYRIGHT = "Copyright (c) 2006  Acme Software";

  public static final String VERSION = ModuleVersion.register("$Id: SyncVariableDesignationImpl.java 0 2019-10-10 14:59:00Z - $");

  /** The rules that read this variable. */
  private final ListOfObjectImpl mRulesThatUse = new ListOfObjectImpl();

  /** The rules that compute/set this variable. */
  private final ListOfObjectImpl mRulesThatComputes = new ListOfObjectImpl();

  /** Create a descriptor of the variable. */
  public SyncVariableDesignationImpl(final IPRThread aThread, 
		                                 final String aVarKey, 
		                                 final String aTopLevelClass, 
                                     final String aLeafProperty,
                                     final int aFlavorConst, 
                                     final DeclarativeCacheManagerImpl aManager ) {
    // The argument order differs from this constructor's own parameters: class, property, key,
    // flavor. The fixed values 16, 'x' and "NOT APPLICABLE" are passed as they stand.
    super(aThread, 
    		  aTopLevelClass, 
    		  aLeafProperty,
     		  aVarKey, 
    		  aFlavorConst,
    		  16, 
    		  'x', "NOT APPLICABLE",
    		  aManager);
  }
  
  /** Add a rule to the list of those that compute this variable. */
  public void addRuleThatComputes(final ChainingRuleDesignation aRule) {
    // Duplicates are not filtered, so adding the same rule twice lists it twice.
    mRulesThatComputes.add(aRule);
  }

  /** Add a rule to the list of those that use this variable. */
  public void addRuleThatUses(final ChainingRuleDesignation aRule) {
    mRulesThatUse.add(aRule);
  }
  
  /** Return the rules that compute this variable. */
  @Override
  public ListOfObjectImpl getRulesThatCompute() {
    // Returns the live list rather than a copy, so callers share this designation's state.
    return mRulesThatComputes;
  }

  /** Return the rules that use this variable. */
  @Override
  public ListOfObjectImpl getRulesThatUse() {
    return mRulesThatUse;
  }

  /**
   * @return no trackable reference for this designation
   */
  @Override
  public ITrackableReferenceAPI getTrackableReference() {
  	// Always null; callers must handle a designation that has no trackable reference.
  	return null;
  }  
}
