/*
 * Holds an immutable push-subscription condition: one property name and the list of values
 * accepted for it. Instances come only from the nested Builder, because the constructor is
 * private. Each builder call replaces the name and the value list, and build() wraps the current
 * list read-only. A builder that was never given a condition yields a null name and an empty list.
 */
package com.lanritec.belvarex.session.external.serverpush;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The condition of a push subscription: the name of a property and the values it must have for a
 * message to reach the subscriber. Without a condition every message of the class is delivered.
 */
public class SubscriptionSettings implements Serializable
{
  private static final long serialVersionUID = 1L;

  public static final String VERSION = ModuleVersion.register("$Id: SubscriptionSettings.java 0 2016-07-07 09:53:08Z - $");

  /**
   * Null whenever no condition was set, even though mConditionValues is then an empty list rather
   * than null.
   */
  private final String mConditionName;
  private final List<String> mConditionValues;

  /**
   * Takes the list as given; build() has already made it unmodifiable, so getConditionValues can
   * hand it out directly.
   */
  private SubscriptionSettings(String aConditionName, List<String> aConditionValues)
  {
    mConditionName = aConditionName;
    mConditionValues = aConditionValues;
  }

  /**
   * The property the condition tests, or null when there is no condition.
   */
  public String getConditionName()
  {
    return mConditionName;
  }

  /**
   * The values that satisfy the condition; empty when there is no condition.
   */
  public List<String> getConditionValues()
  {
    return mConditionValues;
  }

  @Override
  public String toString()
  {
    // Only the name decides the "no condition" case; for example, name "region" with values [EU,
    // US] prints "region=[EU, US]".
    return mConditionName == null ? "no condition" : mConditionName + "=" + mConditionValues;
  }

  /**
   * Builds the settings; the last condition given wins.
   */
  public static class Builder
  {
    private String mConditionName;
    /**
     * Starts empty, so build() on a fresh builder gives a non-null, empty value list.
     */
    private List<String> mConditionValues = Collections.emptyList();

    public Builder simpleCondition(String aConditionName, String aConditionValue)
    {
      mConditionName = aConditionName;
      // A single-element list; a null value is kept as that one element.
      mConditionValues = Collections.singletonList(aConditionValue);
      return this;
    }

    public Builder multiValueCondition(String aConditionName, List<String> aConditionValues)
    {
      mConditionName = aConditionName;
      // Copies the caller's list, so later changes to it do not reach the built settings; a null
      // list throws NullPointerException here.
      mConditionValues = new ArrayList<String>(aConditionValues);
      return this;
    }

    public SubscriptionSettings build()
    {
      // The builder only ever replaces mConditionValues and never changes it in place, so settings
      // built earlier keep their values when the builder is reused.
      return new SubscriptionSettings(mConditionName, Collections.unmodifiableList(mConditionValues));
    }
  }
}
