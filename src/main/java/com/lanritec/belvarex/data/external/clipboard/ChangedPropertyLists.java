/*
 * Tracks changed properties as VariableChange records grouped under an integer number, with each
 * group read back as a Map through get or getForUpdate. The changes can be converted to a list of
 * SerializableVariableChange, which may fail with InvalidStreamError. Such a list can later be
 * restored onto a page in the context of a thread.
 */
package com.lanritec.belvarex.data.external.clipboard;

import com.lanritec.belvarex.exec.external.declare.infengine.SerializableVariableChange;
import com.lanritec.belvarex.exec.external.declare.infengine.VariableChange;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.List;
import java.util.Map;

public abstract interface ChangedPropertyLists
{
  public static final String VERSION = ModuleVersion.register("$Id: ChangedPropertyLists.java 163646 2015-11-17 08:34:30Z JaneDoe $");
  
  public abstract boolean isEmpty();
  
  public abstract Map get(int aNum);
  
  public abstract Map getForUpdate(int aNum);
  
  public abstract void addChangedProperty(VariableChange aChange, int aNum);
  
  public abstract List<SerializableVariableChange> getSerializedForm()
    throws InvalidStreamError;
  
  public abstract void restoreSerializedForm(ClipboardPageAPI aPage, IPRThread aThread, List<SerializableVariableChange> aRestoredLists);
}
