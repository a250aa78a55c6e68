/*
 * Holds one condition of a when rule: its label both as a string and as a clipboard property, the
 * field name and value properties, the operation, and an expression string. Each value is set and
 * read through accessors that perform no checks.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * Holds the data of a single when rule condition.
 */
public class WhenRuleConditionData
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register( "$Id: WhenRuleConditionData.java 0 2019-10-10 14:59:01Z - $" );

  /**
   * The fields have package access, so classes in this package may read or write them directly as
   * well as through the accessors.
   */
  String mConditionLabel;
  ClipboardProperty mConditionLabelProp;
  ClipboardProperty mConditionFieldName;
  ClipboardProperty mConditionValue;
  String mConditionOperation;
  String mConditionExpression;

  public String           getConditionExpression()     {return mConditionExpression;}
  public ClipboardProperty getConditionFieldName()       {return mConditionFieldName;}
  public String           getConditionLabel()          {return mConditionLabel;}
  public ClipboardProperty getConditionLabelProp()      {return mConditionLabelProp;}
  public String           getConditionOperation()      {return mConditionOperation;}
  public ClipboardProperty getConditionValue()           {return mConditionValue;}

  public void setConditionExpression(String aConditionExpression)          {mConditionExpression = aConditionExpression;}
  public void setConditionFieldName(ClipboardProperty aConditionFieldName) {mConditionFieldName = aConditionFieldName;}
  public void setConditionLabel(String aConditionLabel)                    {mConditionLabel = aConditionLabel;}
  public void setConditionOperation(String aConditionOperation)            {mConditionOperation = aConditionOperation;}
  /**
   * This setter for mConditionLabelProp is named setConditionLabelProperty, while the matching
   * getter is getConditionLabelProp.
   */
  public void setConditionLabelProperty(ClipboardProperty aConditionLabelProp) {mConditionLabelProp = aConditionLabelProp;}
  public void setConditionValue(ClipboardProperty aConditionValue)         {mConditionValue = aConditionValue;}
}
