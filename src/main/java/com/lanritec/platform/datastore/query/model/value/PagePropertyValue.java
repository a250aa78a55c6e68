package com.lanritec.platform.datastore.query.model.value;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.Value;

import org.apache.commons.lang3.Validate;

/**
 * Page based property value.
 * 
 */
public class PagePropertyValue implements Value {
  /**
   * Registers this file's version marker when the class loads.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$
  
  private final String pageName;
  private final String propertyName;

  /**
   * Page property value constructor.
   * 
   * @param pageName Page name
   * @param propertyName Property name
   */
  PagePropertyValue(final String pageName, final String propertyName) {
    // Blank, empty or null names are rejected, so getValue never yields a reference like ".x".
    this.pageName = Validate.notBlank(pageName);
    this.propertyName = Validate.notBlank(propertyName);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getValue() {
    // Joins page and property with a dot. Page "pyWorkPage" and property "pyID" give
    // "pyWorkPage.pyID".
    return String.format("%s.%s", pageName, propertyName); //$NON-NLS-1$
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void accept(final ValueVisitor visitor) {
    visitor.visit(this);
  }  
  
  /**
   * @return Page name
   */
  public String getPageName() {
    return pageName;
  }

  /**
   * @return Property name
   */
  public String getPropertyName() {
    return propertyName;
  }
}
