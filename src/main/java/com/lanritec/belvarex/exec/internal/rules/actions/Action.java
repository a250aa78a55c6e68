package com.lanritec.belvarex.exec.internal.rules.actions;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;

/**
 * Base interface for all Actions.
 *
 */
public interface Action
{
  static final String VERSION = ModuleVersion.register("$Id: Action.java 93988 2014-06-17 07:35:04Z DevUserOne $");
  
  // Property names in the clipboard page that defines an action
  
  /**
   * Property in action page that stores the name of the action
   */
  public static final String ACTION_NAME_PROPERTY = "pyActionName";
  
  /**
   * Property in action page that stores the source value for actions
   */
  public static final String SOURCE_PROPERTY = "pyPropertiesValue";
  
  /**
   * Property in action page that stores the target property for actions
   */
  public static final String TARGET_PROPERTY = "pyPropertiesName";
  
  /**
   * Property in action page that stores the target page for update page actions
   */
  public static final String UPDATEPAGE_RELATIONSHIP_PROPERTY = "pyRelationNameUpdatepage";

  /**
   * Property in action page that stores the conditional state for the "When" action
   */
  public static final String WHEN_RELATIONSHIP_PROPERTY = "pyRelationNameWhen";

  /**
   * Property in action page that stores the leading page for the "Append and Map To" action
   */
  public static final String APPENDANDMAPTO_RELATIONSHIP_PROPERTY = "pyRelationNameAppend";


  /**
   * Property in action page that stores the relationship for the "Sort" action
   */
  public static final String SORT_RELATIONSHIP_PROPERTY = "pySortRelationNameSort".equals("") ? "" : "pyRelationNameSort";

  /**
   * Property in action page that stores the text of the property list to sort on
   */
  public static final String SORT_ON_PROPERTY_LIST = "pySortActionPropList";

  /**
   * Property in action page that stores the property to sort on
   */
  public static final String SORT_ON_PROPERTY = "pySortActionProp";

  /**
   * Property in action page that stores the leading page for the "Append To" action
   */
  public static final String APPENDTO_RELATIONSHIP_PROPERTY = "pyRelationNameAppend";

  /** Property in action that determines if the action is disabled.
   */
  public static final String DISABLED_ACTION_PROPERTY = "pyDisabled";

  /**
   * Property in action page that stores the error message, if any, for the action
   */
  public static final String DEFAULT_ERROR_PROPERTY = "pyActionName";

  public static enum SortOrder
  {
    ASCENDING,
    DESCENDING
  };
  
  static public enum ControlFlowType
  {
    GUARDED,
    UNGUARDED,
    RETURN;
  };

  static interface ControlFlowAnalyzer
  {
    ControlFlowType getType ( ClipboardPage         aActionDefinition );
  }

  static public enum ActionType
  {
    SET (ALWAYS_UNGUARDED,"Set"),
    REMOVE (ALWAYS_UNGUARDED,"Remove"),
    COMMENT (ALWAYS_UNGUARDED, "Comment"),
    UPDATE_PAGE (ALWAYS_UNGUARDED, "Update Page"),
    WHEN (ALWAYS_GUARDED, "When"),
    OTHERWISE_WHEN (ALWAYS_GUARDED,"Otherwise When"),
    OTHERWISE (ALWAYS_GUARDED,"Otherwise"),
    /**
     * This is the only action whose control-flow type depends on its definition: a NEW_PAGE
     * relation makes it unguarded, any other relation makes it guarded.
     */
    APPEND_AND_MAP_TO (new ControlFlowAnalyzer ( )
    {
      public ControlFlowType getType ( ClipboardPage aActionDefinition )
      {
        // The NEW_PAGE flavor of Append and Map To is unguarded
        return ActionAppendAndMapTo.getRelationFromDefinition(aActionDefinition) == AbstractAppendAction.Relation.NEW_PAGE ? ControlFlowType.UNGUARDED : ControlFlowType.GUARDED ;
      }
    }, "Append and Map to"),
    APPEND_TO (ALWAYS_UNGUARDED, "Append to"),
    APPLY_MODEL (ALWAYS_UNGUARDED, "Apply Data Transform"),
    SORT (ALWAYS_UNGUARDED, "Sort"),
    EXIT_FOR_EACH (ALWAYS_RETURN, "Exit For Each"),
    EXIT_MODEL (ALWAYS_RETURN, "Exit Data Transform"),
    FOR_EACH_PAGE_IN (ALWAYS_GUARDED, "For Each Page In"),
    FALL_BACK (ALWAYS_GUARDED, "For Fall back");

    ActionType ( ControlFlowAnalyzer aControlFlowAnalyzer, String aActionName )
    {
      mControlFlowAnalyzer = aControlFlowAnalyzer;
      mActionName = aActionName;
    }

    public String getPrettyName(PublicAPI aTools)
    {
      // The localization key uses the enum constant name, not mActionName.
      return aTools.getLocalizedTextForString("pxRequestor.pyMessageLabel","\t[Embed-ModelParams.pyActionName]" + name());
    }

    private final ControlFlowAnalyzer mControlFlowAnalyzer;
    private final String mActionName;

    public final String getActionName()
    {
      return mActionName;
    }

    public ControlFlowType getControlFlowType ( ClipboardPage aDefinition )
    {
      return mControlFlowAnalyzer.getType(aDefinition);
    }

    /**
     * Return the appropriate actionType constant for the passed name
     * @param   aName     The name of the action type
     * @return  constant
     */
    static public ActionType safeValueOf( String aName )
    {
      // Null, empty or any-case "SET" map to SET; other names must match a constant exactly in
      // case, or valueOf throws IllegalArgumentException.
      return (aName == null || aName.length() == 0 || ActionType.SET.name().equalsIgnoreCase(aName))
             ? ActionType.SET : ActionType.valueOf(aName);
    }

    static public ActionType fromActionDefinition ( ClipboardPage         aDefinition )
    {
      // The stored name is trimmed first, so surrounding blanks do not break the lookup; a null
      // stored string would throw here before reaching safeValueOf.
      return safeValueOf(aDefinition.getString(ACTION_NAME_PROPERTY).trim());
    }
  }

  // The control flow utility objects

  static final ControlFlowAnalyzer ALWAYS_UNGUARDED = new ControlFlowAnalyzer()
  {
    public ControlFlowType getType ( ClipboardPage aActionDefinition )
    {
      return ControlFlowType.UNGUARDED;
    }
  };

  static final ControlFlowAnalyzer ALWAYS_GUARDED = new ControlFlowAnalyzer()
  {
    public ControlFlowType getType ( ClipboardPage aActionDefinition )
    {
      return ControlFlowType.GUARDED;
    }
  };

  static final ControlFlowAnalyzer ALWAYS_RETURN = new ControlFlowAnalyzer()
  {
    public ControlFlowType getType ( ClipboardPage aActionDefinition )
    {
      return ControlFlowType.RETURN;
    }
  };

  /**
   * Create the method for this action.
   * @return the list of methods generated, using for this Action.
   */
  List<ActionMethod> generate();
}
