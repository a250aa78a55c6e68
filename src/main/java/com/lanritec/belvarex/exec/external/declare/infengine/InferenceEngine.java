package com.lanritec.belvarex.exec.external.declare.infengine;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ReferenceAndContext;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * Entry points to the declarative rule engine; the flavor constants pick which kind of rule a call
 * handles.
 */
public interface InferenceEngine
{
  public static final String VERSION = ModuleVersion.register("$Id: InferenceEngine.java 162559 2015-11-10 09:37:54Z DeveloperE $");
  /**
   * Flavor flag for invoking the Declarative rule engine, to indicate no rule flavor.
   */
  public static final int FLAVOR_NONE = 0;

  /**
   * Flavor flag for invoking the Declarative rule engine, to only process Expression rules.
   */
  public static final int FLAVOR_EXPRESSION = 1;

  /**
   * Flavor flag for invoking the Declarative rule engine, to only process Constraint rules.
   */
  public static final int FLAVOR_CONSTRAINT = 2;

  /**
   * Flavor flag for invoking the Declarative rule engine, to only process Index rules.
   */
  public static final int FLAVOR_INDEX = 3;

  /**
   * Flavor flag for invoking the Declarative rule engine, to only process OnChange rules.
   */
  public static final int FLAVOR_ONCHANGE = 4;

  /**
   * Flavor flag for invoking the Declarative rule engine, to only process Trigger rules.
   */
  public static final int FLAVOR_TRIGGER = 5;

  /**
   * Flavor flag for invoking the Declarative rule engine, to only process DeclarePage rules.
   */
  public static final int FLAVOR_DECLAREPAGE = 6;

  /**
   * Flavor flag for invoking the Declarative rule engine, to only process Property rules.
   */
  public static final int FLAVOR_PROPERTY = 7;

  /**
   * Flavor flag for invoking the Declarative rule engine, to only process Custom rules.
   */
  public static final int FLAVOR_CUSTOM = 8;

  /**
   * Comment text that marks generated declarative rule source; the trailing newline is part of the
   * value.
   */
  public static final String sMarkerComment = "// Pega-RULES Declarative Processing Rule Instance\n";

  /**
   * Label used for the stack frame pushed while change properties are updated.
   */
  public static final String sStackFrameLabel = "InferenceEngine.updateChangeProperties()";

  public static final String ACTION_AUTOCHAIN_SEEKVALUE = "AutoChain-SeekValue";

  /**
   * The shorter overloads leave out the reference context and, in the shortest, the remove flag.
   */
  public void seekGoalValue(PublicAPI thePRThread, ClipboardProperty goalProperty);

  public void seekGoalValue(PublicAPI thePRThread,
                            ClipboardProperty goalProperty,
                            boolean remove);

  public void seekGoalValue(PublicAPI thePRThread,
                            ClipboardProperty goalProperty,
                            ReferenceAndContext referenceAndContext,
                            boolean remove);

  public boolean isActive(PRThread thePRThread);

  public boolean isEnabled(PRThread thePRThread);

  public void enable(PRThread thePRThread, boolean remove);

  /**
   * Returns a boolean, so callers can tell what state the engine was in before the change.
   */
  public boolean setActive(PRThread thePRThread, boolean remove);

  /**
   * bIsLocalChange separates changes made on this thread from changes that arrive from elsewhere.
   */
  public void noteChange(StringMap propertyPaths, boolean bIsLocalChange, PRThread thePRThread);

  /**
   * Called when a standard edit operation, e.g. SAVE or DELETE.
   */
  public void noteChange(EngineDatabase engineDatabase,
                         ClassDefinition classDefinition,
                         String referenceClass);
}
