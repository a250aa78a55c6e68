/*
 * Collects when conditions into a single JSON object keyed by reference name. recordWhen adds or
 * replaces an entry, getRecordedWhens hands out the live object, and clear swaps in a new empty
 * one.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.json;

import com.google.gson.JsonObject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IWhenRecorder;

/**
 * Records the when conditions met while a stream renders, so that the client can evaluate them
 * again on change: each reference name maps to its expression and the client change that
 * triggers it. A later record of the same reference replaces the earlier one.
 */
public class WhenRecorder implements IWhenRecorder
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private JsonObject mWhens = new JsonObject();

  @Override
  public void recordWhen(String clientChange, String referenceName, String expression)
  {
    JsonObject when = new JsonObject();
    when.addProperty("expression", expression);
    when.addProperty("clientChange", clientChange);
    mWhens.add(referenceName, when);
  }

  @Override
  public JsonObject getRecordedWhens()
  {
    // Returns the live object, not a copy. A reference taken before clear still holds the old
    // entries, because clear replaces the object instead of emptying it.
    return mWhens;
  }

  @Override
  public void clear()
  {
    mWhens = new JsonObject();
  }
}
