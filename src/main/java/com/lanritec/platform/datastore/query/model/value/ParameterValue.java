package com.lanritec.platform.datastore.query.model.value;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.Value;

import org.apache.commons.lang3.Validate;

/**
 * Represents a parameter type value.
 * 
 */
public class ParameterValue implements Value {
  /**
   * Registers this file's version marker when the class loads.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$
  private static final String PARAM_PREFIX = "param."; //$NON-NLS-1$
  
  private final String parameterName;
  private final String defaultValue;
  
  /**
   * Parameter value constructor. 
   * 
   * @param parameterName Parameter name
   * @param defaultValue Default value
   */  
  ParameterValue(final String parameterName, final String defaultValue) {
    this.parameterName = Validate.notBlank(parameterName);
    // Null is normalised to the empty string, so getDefaultValue never returns null.
    this.defaultValue = defaultValue != null ? defaultValue : "";
  }
  
  /**
   * {@inheritDoc}
   */  
  @Override
  public String getValue() {
    // The value is the parameter name with the prefix, for example "Status" gives "param.Status".
    // The default value is not part of it.
    return PARAM_PREFIX + parameterName;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void accept(final ValueVisitor visitor) {
    visitor.visit(this);
  }  
  
  /**
   * @return Parameter name
   */
  public String getParameterName() {
    return parameterName;
  }

  /**
   * @return Default value
   */
  public String getDefaultValue() {
    return defaultValue;
  }
}
