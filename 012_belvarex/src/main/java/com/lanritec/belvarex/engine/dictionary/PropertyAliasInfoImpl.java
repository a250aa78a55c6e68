/*
 * Keeps a read-only record of an alias property definition. The constructor reads the name, class
 * name, comparator, stream name, change-trigger property and, unless the alias is an expression,
 * its reference from one definition page. The getters only hand back those stored values.
 */
package com.lanritec.belvarex.engine.dictionary;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyAliasInfo;

public class PropertyAliasInfoImpl extends PropertyInfoBase implements ImmutablePropertyAliasInfo
{
  public static final String COPYRIGHT = "Copyright (c) 2006  Example Vendor Ltd.";

  public static final String VERSION = ModuleVersion.register ("$Id: PropertyAliasInfoImpl.java,v 1.9 2006/04/26 21:10:50 jdoe Exp $");

  private static final LogHelper oLog = new LogHelper (PropertyAliasInfoImpl.class);
  
  /**
   * Holds the property returned for "pyWhenChange" as it is, without reading any values out of it.
   */
  protected final ClipboardProperty mPropertyReferences;
  protected final boolean mUsesExpression;
  protected final String mReference;
  protected final String mClassName;
  protected final String mName;
  protected final String mComparator;
  protected final String mStreamName;

  /**
   * Every field is final, so this constructor is the only place they are set, and later changes to
   * the page are not picked up.
   */
  PropertyAliasInfoImpl (String aEntryCode, ClipboardPage aDefinition)
  {
    super (aEntryCode);

    mName = aDefinition.getString ("pyPropertyName");
    mClassName = aDefinition.getString ("pyClassName");
    String category = aDefinition.getString ("pyCategory");

    // The test ignores case, so "expression" and "EXPRESSION" both select this branch.
    // "pyReference" is then never read and mReference stays null, so callers should check
    // usesExpression() before relying on getReference().
    if ( category.equalsIgnoreCase ("Expression") )
    {
      mUsesExpression = true;
      mReference = null;
    }
    else
    {
      mReference = aDefinition.getString ("pyReference");
      mUsesExpression = false;
    }

    mPropertyReferences = aDefinition.getProperty ("pyWhenChange");
    mComparator = aDefinition.getString ("pyComparator");
    mStreamName = aDefinition.getString ("pyStreamName");
  }

  public ClipboardProperty getPropertyReferences ()
  {
    return mPropertyReferences;
  }

  public String getName ()
  {
    return mName;
  }

  public String getClassName ()
  {
    return mClassName;
  }

  public boolean usesExpression ()
  {
    return mUsesExpression;
  }

  public String getReference ()
  {
    return mReference;
  }

  public String comparator()
  {
    return mComparator;
  }

  public String getStreamName ()
  {
    return mStreamName;
  }
  
}
