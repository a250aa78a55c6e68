/*
 * Diagnostic operations of an open management bean: one always throws as unsupported, and the
 * other reports how the instances of a named class are seen across tenants.
 */
package com.lanritec.belvarex.management.internal.open;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaClassDefinition;
import com.lanritec.belvarex.pub.database.ClassDefinition;

/**
 * Operations of the open Diagnostics bean.
 */
public class DiagnosticsAPI
{
  private static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * A verification of the database handle set up is held by no part of the engine.
   */
  public static String VerifyHandleSetup()
  {
    throw new UnsupportedOperationException("VerifyHandleSetup: a verification of the database handle set up is held by no part of the engine");
  }

  /**
   * How the instances of the class are seen across tenants (its multitenant instance visibility).
   */
  public static String GetClassVisibility(String className)
  {
    ClassDefinition classDef = PREngineProvider.getData().getClass(className);
    // An undefined class gives a message instead of a visibility, so the caller gets text in
    // either case.
    if (classDef == null)
      return "Class " + className + " is not defined";
    // The definition is cast to the engine's concrete class definition type to reach the
    // visibility, and String.valueOf turns a null visibility into the text null.
    return String.valueOf(((PegaClassDefinition) classDef).getMultitenantInstanceVisibility());
  }
}
