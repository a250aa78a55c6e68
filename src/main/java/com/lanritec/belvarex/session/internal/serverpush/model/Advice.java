/*
 * Immutable value that pairs an advice kind with an untyped payload. Callers must know from the
 * kind what the value holds, because nothing here checks it. toString renders "name=value", for
 * example "VerifySubscriptions=[a, b]" for a list payload. Renaming an enum constant changes the
 * name that appears in the JSON.
 */
package com.lanritec.belvarex.session.internal.serverpush.model;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * An advice exchanged between the push server and its clients: the server asks a client to verify
 * its subscriptions, a client tells the server which subscriptions to clean up. The value is the
 * advice's payload, the list of subscription ids for both kinds.
 */
public class Advice
{
  private static final String VERSION = ModuleVersion.register("$Id: Advice.java $");

  /** The kinds of advice, named as they appear in the JSON messages. */
  public enum AdviceName
  {
    VerifySubscriptions,
    CleanupSubscriptions
  }

  private final AdviceName mAdviceName;

  private final Object mAdviceValue;

  public Advice(AdviceName aAdviceName, Object aAdviceValue)
  {
    mAdviceName = aAdviceName;
    mAdviceValue = aAdviceValue;
  }

  public AdviceName getAdviceName()
  {
    return mAdviceName;
  }

  public Object getAdviceValue()
  {
    return mAdviceValue;
  }

  @Override
  public String toString()
  {
    return mAdviceName + "=" + mAdviceValue;
  }
}
