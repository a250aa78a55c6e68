/*
 * A marker interface with no methods that acts as the parameter type for IRequestProcessor's
 * request methods.
 */
package com.lanritec.belvarex.session.external.engineinterface.service;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface RequestObject
{
  static final String VERSION = ModuleVersion.register("$Id: RequestObject.java 28680 2012-06-04 11:39:03Z ChrisTaylor $");
}
