/*
 * Describes an automation rule's page to the schema machinery. Each field is a ValueLocation for
 * one value or a ListLocation for a page list, and each nested @Schema class gives the shape of
 * one row of such a list. The getters hand out the location objects, not values, and every value
 * here, flags included, is typed as a String. Because the field name picks the property, renaming
 * a field changes what it is filled from.
 */
package com.lanritec.platform.coreassemblers.automation;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ListLocation;
import com.lanritec.platform.codegeneration.ast.Schema;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.coreassemblers.schema.AppliedSchema;

/**
 * Schema for the automation rule (Rule-Obj-Activity run as an automation). As in the other
 * schemas, each field is filled from the rule page's property of the same name: the automation's
 * inputs, outputs and errors, the IN/OUT mappings between automation and implementation
 * parameters (pyInOut, pyAutomation, pyImplementationLabel, pyType, pyClassName, as the
 * automation utilities write them), the simulation mappings and the draft mode flag.
 */
@Schema
@SuppressWarnings("serial") // ignore serial UID
public class AutomationSchema extends AppliedSchema {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  ListLocation<AutomationInput> pyAutomationInputs;
  ListLocation<AutomationOutput> pyAutomationOutputs;
  ListLocation<AutomationError> pyAutomationErrors;
  ListLocation<AutomationMapping> pyAutomationMappings;
  /**
   * Uses the same row class as pyAutomationMappings, so simulation rows have the same direction,
   * parameter, type, class and constant columns.
   */
  ListLocation<AutomationMapping> pySimulationMappings;
  /**
   * Held as text, so callers compare strings rather than test a boolean.
   */
  ValueLocation<String> pyDraftModeON;
  ValueLocation<String> pyAutomationActivity;
  ValueLocation<String> pyAllowCallerClipboardAccess;

  public ListLocation<AutomationInput> getAutomationInputs() {
    return pyAutomationInputs;
  }

  public ListLocation<AutomationOutput> getAutomationOutputs() {
    return pyAutomationOutputs;
  }

  public ListLocation<AutomationError> getAutomationErrors() {
    return pyAutomationErrors;
  }

  public ListLocation<AutomationMapping> getAutomationMappings() {
    return pyAutomationMappings;
  }

  public ListLocation<AutomationMapping> getSimulationMappings() {
    return pySimulationMappings;
  }

  /**
   * Returns a location, not a truth value, despite the "is" prefix; the field's suffix is the
   * upper-case ON.
   */
  public ValueLocation<String> isDraftModeOn() {
    return pyDraftModeON;
  }

  /** The implementation the automation calls. */
  public ValueLocation<String> getAutomationActivity() {
    return pyAutomationActivity;
  }

  /** "true" when the implementation reaches the caller's step page directly. */
  public ValueLocation<String> getAllowCallerClipboardAccess() {
    return pyAllowCallerClipboardAccess;
  }

  /** An input parameter of the automation. */
  @Schema
  public static class AutomationInput {
    ValueLocation<String> pyParameterName;
    ValueLocation<String> pyAutomationParamType;
    ValueLocation<String> pyPageClass;
    /**
     * The required flag is held as text, like the draft mode flag.
     */
    ValueLocation<String> pyRequired;
    ValueLocation<String> pyDefaultValue;
    /**
     * Holds the allowed values, each a ValidValue row holding one string.
     */
    ListLocation<ValidValue> pyValidValues;

    public ValueLocation<String> getParamName() {
      return pyParameterName;
    }

    /**
     * Returns pyAutomationParamType; the shorter getter name has no bearing on which property
     * fills the field.
     */
    public ValueLocation<String> getParamType() {
      return pyAutomationParamType;
    }

    public ValueLocation<String> getPageClass() {
      return pyPageClass;
    }

    public ValueLocation<String> getRequired() {
      return pyRequired;
    }

    public ValueLocation<String> getDefaultValue() {
      return pyDefaultValue;
    }

    public ListLocation<ValidValue> getValidValues() {
      return pyValidValues;
    }
  }

  /** An output parameter of the automation. */
  @Schema
  public static class AutomationOutput {
    /**
     * Has the same three columns as an input, with no required flag, default or valid values.
     */
    ValueLocation<String> pyParameterName;
    ValueLocation<String> pyAutomationParamType;
    ValueLocation<String> pyPageClass;

    public ValueLocation<String> getParamName() {
      return pyParameterName;
    }

    public ValueLocation<String> getParamType() {
      return pyAutomationParamType;
    }

    public ValueLocation<String> getPageClass() {
      return pyPageClass;
    }
  }

  /** An error code the automation may raise. */
  @Schema
  public static class AutomationError {
    ValueLocation<String> pyErrorCode;

    public ValueLocation<String> getErrorCode() {
      return pyErrorCode;
    }
  }

  /** One value an input accepts. */
  @Schema
  public static class ValidValue {
    ValueLocation<String> pyValidValue;

    public ValueLocation<String> getValidValue() {
      return pyValidValue;
    }
  }

  /**
   * Binds an automation parameter to an implementation parameter, IN or OUT; a constant row
   * carries its value and type instead of a source parameter.
   */
  @Schema
  public static class AutomationMapping {
    ValueLocation<String> pyInOut;
    ValueLocation<String> pyAutomation;
    ValueLocation<String> pyImplementationLabel;
    ValueLocation<String> pyType;
    ValueLocation<String> pyClassName;
    ValueLocation<String> pyConstantValue;

    public ValueLocation<String> getInOut() {
      return pyInOut;
    }

    /**
     * Returns pyAutomation, the automation-side parameter of the row.
     */
    public ValueLocation<String> getAutomationParam() {
      return pyAutomation;
    }

    /**
     * Returns pyImplementationLabel, so the implementation side is given by its label field, not
     * by a name field.
     */
    public ValueLocation<String> getImplParam() {
      return pyImplementationLabel;
    }

    public ValueLocation<String> getType() {
      return pyType;
    }

    public ValueLocation<String> getClassName() {
      return pyClassName;
    }

    /**
     * Like every column, the constant is held as text, whatever its type column says.
     */
    public ValueLocation<String> getConstantValue() {
      return pyConstantValue;
    }
  }
}
