/*
 * Describes the shape of a data transform rule as @Schema-annotated location fields: a few
 * top-level settings plus a list of Properties steps. Each Properties step can hold further
 * Properties, DataTransformParameter entries and SortActionPropList entries, so the rule forms a
 * tree that callers walk through the ListLocation getters. Values are read through value() on each
 * location. Some step getters throw when the value is missing, while the rest return the location
 * unchecked. The toString methods flatten a step and its nested lists into a single line.
 */
package com.lanritec.platform.coreassemblers.datatransform;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ListLocation;
import com.lanritec.platform.codegeneration.ast.Schema;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.coreassemblers.schema.AppliedSchema;
import com.lanritec.platform.coreassemblers.schema.StaticSchema;

import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 *  Schema for the data transform rule.
 */
@Schema
@SuppressWarnings("serial") // ignore serial UID
public class DataTransformSchema extends AppliedSchema {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Top-level steps of the rule; each element of value() wraps one Properties step, reached
   * through that element's own value().
   */
  ListLocation<Properties> pyProperties;
  ValueLocation<String> pyCallSuperClassModel;
  ValueLocation<String> pyDataModelFormat;
  ValueLocation<String> pyModelName;

  public ListLocation<Properties> getProperties() {
    return pyProperties;
  }

  public ValueLocation<String> getCallSuperClassModel() {
    return pyCallSuperClassModel;
  }

  public ValueLocation<String> getpyDataModelFormat(){
    return  pyDataModelFormat;
  }

  public ValueLocation<String> getModelName(){
    return  pyModelName;
  }

  /**
   * One step of the transform. Its pyProperties field nests child steps of this same type, so one
   * step can carry a whole subtree.
   */
  @Schema
  public static class Properties {
    
    ValueLocation<String> pyPropertyStepId;
    ValueLocation<String> pyPropertiesName;
    ValueLocation<String> pyPropertiesValue;
    ValueLocation<String> pyActionName;
    /**
     * Child steps of this same type; toString descends into them through each child's value().
     */
    ListLocation<Properties> pyProperties;
    ListLocation<DataTransformParameter> pyParameters;
    ValueLocation<String> pyDisabled;
    ValueLocation<String> pyClassName;
    ValueLocation<String> pyPassCurrentParameterPage;
    ValueLocation<String> pyRelationNameUpdatepage;    
    ValueLocation<String> pyUpdateSourceContext;
    ValueLocation<String> pyRelationNameAppend;


    ListLocation<SortActionPropList> pySortActionPropList;

    /**
     * Strict getter: throws UnsupportedOperationException when the stored value is null, so
     * callers must only ask for it on steps that carry one. The name, action name, value and
     * append-relation getters follow the same rule, while the remaining getters return the
     * location without any check.
     */
    public ValueLocation<String> getPropertyStepId() {
      if (pyPropertyStepId.value() == null) {
        throw new UnsupportedOperationException("pyPropertyStepId not present");
      }
      return pyPropertyStepId;
    }

    public ValueLocation<String> getPropertiesName() {
      if (pyPropertiesName.value() == null) {
        throw new UnsupportedOperationException("pyPropertiesName not present");
      }
      return pyPropertiesName;
    }

    public ValueLocation<String> getActionName() {
      if (pyActionName.value() == null) {
        throw new UnsupportedOperationException("pyActionName not present");
      }
      return pyActionName;
    }

    public ValueLocation<String> getPropertiesValue() {
      if (pyPropertiesValue.value() == null) {
        throw new UnsupportedOperationException("pyPropertiesValue not present");
      }
      return pyPropertiesValue;
    }

    public ValueLocation<String> getRelationNameUpdatepage() {
      return pyRelationNameUpdatepage;
    }

    public ValueLocation<String> getUpdateSourceContext() {
      return pyUpdateSourceContext;

    }

    public ListLocation<Properties> getProperties() {
      return pyProperties;
    }

    public ListLocation<DataTransformParameter> getParameters() {
      return pyParameters;
    }
    
    public ValueLocation<String> getPyRelationNameAppend() {
		if (null == pyRelationNameAppend.value()) {
			throw new UnsupportedOperationException("pyRelationNameAppend not present");
		}
    	return pyRelationNameAppend;
	}

    /**
     * Only the exact, case-sensitive string "true" disables the step; "TRUE", a null value or an
     * absent location all read as enabled.
     */
    public boolean isDisabled() {
      if (pyDisabled != null) {
        return "true".equals(pyDisabled.value());
      }
      return false;
    }

    
    public ListLocation<SortActionPropList> getPySortActionPropList() {
		return pySortActionPropList;
	}

	public ValueLocation<String> getClassName() {
      return pyClassName;
    }
    
    /**
     * Returns the raw location rather than a boolean, so the caller interprets its string.
     */
    public ValueLocation<String> shouldPassCurrentParameterPage() {
      return pyPassCurrentParameterPage;
    }

    @SuppressWarnings("resource") // ignored resource leak
    @Override
    public String toString() {
      // One collector serves all three lists: items "a" and "b" become "(a) (b)", and an empty
      // list becomes "()".
      Collector<CharSequence, ?, String> joiner = Collectors.joining(") (", "(", ")");
      // Entries whose value() is null are dropped; an absent list or a null value() yields null,
      // which the format below prints as "[null]".
      String sortPropList = (pySortActionPropList != null && pySortActionPropList.value() != null) ? (pySortActionPropList.value().stream()
        .filter(s -> s.value() != null)
        .map(s -> s.value().toString())
        .collect(joiner)) : null;
      String params = (pyParameters != null && pyParameters.value() != null) ? (pyParameters.value().stream()
        .filter(s -> s.value() != null)
        .map(s -> s.value().toString())
        .collect(joiner)) : null;
      String props = (pyProperties != null && pyProperties.value() != null) ? (pyProperties.value().stream()
        .filter(s -> s.value() != null)
        .map(s -> s.value().toString())
        .collect(joiner)) : null;
      // Nested steps render through their own toString, so a deep tree yields one long line with
      // children bracketed inside the parent's pyProperties field; pyPropertiesValue is not
      // printed.
      return String.format(
        "pyPropertyStepId: %s pyPropertiesName: %s pyActionName: %s pyDisabled: %s pyClassName: %s pyPassCurrentParameterPage: %s pyRelationNameUpdatepage: %s pyUpdateSourceContext: %s pyRelationNameAppend: %s pySortActionPropList: [%s] pyParameters: [%s] pyProperties: [%s]",
        getValue(pyPropertyStepId),getValue(pyPropertiesName),getValue(pyActionName),getValue(pyDisabled),getValue(pyClassName),getValue(pyPassCurrentParameterPage),getValue(pyRelationNameUpdatepage),
        getValue(pyUpdateSourceContext),getValue(pyRelationNameAppend),sortPropList,params,props);

    }
    
    /**
     * Null-safe read for the format, so an absent location prints "null" where the strict getters
     * would throw.
     */
    private String getValue(ValueLocation<String> loc){
    	return loc != null ? loc.value() : null;
    }
  }

  /**
   * One sort entry holding the pySortActionProp and pyRelationNameSort locations; toString prints
   * null for either location when it is absent.
   */
  @Schema
  public static class SortActionPropList {

    ValueLocation<String> pySortActionProp;
    ValueLocation<String> pyRelationNameSort;


    public ValueLocation<String> getPySortActionProp() {
      return pySortActionProp;
    }

    public ValueLocation<String> getPyRelationNameSort() {
      return pyRelationNameSort;
    }

    @Override
    public String toString() {
      return String.format("pySortActionProp: %s pyRelationNameSort: %s",
        pySortActionProp != null ? pySortActionProp.value() : null,
        pyRelationNameSort != null ? pyRelationNameSort.value() : null
      );
    }
  }


  /**
   * Adds pyParametersParamValue and pyParametersParamInOut to the inherited StaticSchema.Parameter
   * fields; toString prints only these two.
   */
  @Schema
  public static class DataTransformParameter extends StaticSchema.Parameter {

    ValueLocation<String> pyParametersParamValue;
    ValueLocation<String> pyParametersParamInOut;

    public ValueLocation<String> getParamValue() {
      return pyParametersParamValue;
    }

    public ValueLocation<String> getParamInOut() {
      return pyParametersParamInOut;
    }

    @Override
    public String toString() {
      return String.format("pyParametersParamValue: %s pyParametersParamInOut: %s",
        pyParametersParamValue != null ? pyParametersParamValue.value() : null,
        pyParametersParamInOut != null ? pyParametersParamInOut.value() : null);
    }


  }

}
