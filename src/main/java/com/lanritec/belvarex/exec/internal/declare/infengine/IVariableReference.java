/*
 * A handle on a property as the inference engine tracks it, offered by path, by name, as a parsed
 * path reference and as a trackable reference.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI;
import com.lanritec.belvarex.priv.ModuleVersion;

public interface IVariableReference
{
  static final String VERSION = ModuleVersion.register("$Id: IVariableReference.java 160502 2015-10-28 09:05:44Z JordanLee $");
  
  public String getPropertyPath();
  public String getPropertyName();
  public PropertyReference.I getPropertyPathReference();
  public ITrackableReferenceAPI getTrackableReference();
}
