/*
 * Holds metadata for one declarative rule: an integer scope, an execution class name, two
 * when-change property names and the rule definition page. Each setter stores its value and each
 * getter hands it back, three of them through IDeclarativeRuleMetadata; nothing is checked or
 * derived.
 */
package com.lanritec.belvarex.exec.internal.declare;

import com.lanritec.belvarex.priv.declare.IDeclarativeRuleMetadata;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

class DeclarativeRuleMetadata implements IDeclarativeRuleMetadata {
  public static final String COPYRIGHT =
      "Copyright (c) 2017  Example Corp.";
  public static final String VERSION = "$Id: DeclarativeRuleMetadata.java 0 2019-10-10 14:59:00Z - $";

  /**
   * Starts at zero, and each string or page field starts at null, until its setter runs, so a
   * getter called first returns that default.
   */
  private int mScope;
  private String mExecutionClass;
  private String mWhenChangeContainerPropName;
  private String mWhenChangeListPropName;
  private ClipboardPage mRuleDefinition;
  
  public int getScope() {
    return mScope;
  }
  
  public void setScope(int aScope) {
    mScope = aScope;
  }

  @Override
  public String getExecutionClass() {
    return mExecutionClass;
  }

  public void setExecutionClass(String aExecutionClass) {
    mExecutionClass = aExecutionClass;
  }

  @Override
  public String getWhenChangeContainerPropName() {
    return mWhenChangeContainerPropName;
  }

  public void setWhenChangeContainerPropName(String aWhenChangeContainerPropName) {
    mWhenChangeContainerPropName = aWhenChangeContainerPropName;
  }

  @Override
  public String getWhenChangeListPropName() {
    return mWhenChangeListPropName;
  }

  public void setWhenChangeListPropName(String aWhenChangeListPropName) {
    mWhenChangeListPropName = aWhenChangeListPropName;
  }

  @Override
  public ClipboardPage getRuleDefinition() {
    return mRuleDefinition;
  }

  /**
   * Keeps the page reference itself, so later changes to that page show through getRuleDefinition.
   */
  public void setRuleDefinition(ClipboardPage aRuleDefinition) {
    mRuleDefinition = aRuleDefinition;
  }
}
