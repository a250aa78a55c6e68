/*
 * Describes a serializable action request with an ID, registered fixed, enumerated and client
 * parameters, a dispatched action ID and dispatched child requests, plus two validation checks.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.List;

/**
 * Extends Serializable, so implementing classes need serializable or transient fields for
 * serialization to succeed.
 */
public interface IActionRequest extends Serializable
{
  static final String VERSION = ModuleVersion.register("$Id: IActionRequest.java 112721 2014-11-12 18:00:09Z CaseyLane $");
  
  String getID();
  void registerFixedParameter( String aUnscopedName, String aParameterValue );
  String registerEnumeratedParameter( String aLocalType, Object aValuesMap );
  String registerClientParameter( String aName );
  void setDispatchedActionID(String aActionID );
  String getDispatchedActionID();
  IActionRequest createDispatchedActionRequest();
  boolean validate( IURLAccessContext aURLContext );
  boolean prevalidate( String aRequestedClass, String aRequestedAction, String aRequestedAccessGroup, boolean aCheckValueGroup );
  List<IActionRequest> removeDispatchedActionRequests();
}
