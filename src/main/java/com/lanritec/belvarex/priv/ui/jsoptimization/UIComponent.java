/*
 * Holds one UI component's fields as plain strings, with no checks. The name and handle have no
 * setters, so they stay null until setPyPurpose runs and follow each later call.
 */
package com.lanritec.belvarex.priv.ui.jsoptimization;

class UIComponent {
  

  private String pyPurpose;
  private String pyCategory;
  private String componentName;
  private String insHandle;
  private String pyDependencies;

  
  public String getPyPurpose() {
    return pyPurpose;
  }
  
  // The purpose also serves as the component name and handle
  public void setPyPurpose(String pyPurpose) {
    this.pyPurpose = pyPurpose;
    componentName = pyPurpose;
    insHandle = pyPurpose;
  }
  
  public String getPyCategory() {
    return pyCategory;
  }
  
  public void setPyCategory(String pyCategory) {
    this.pyCategory = pyCategory;
  }
  
  public String getComponentName() {
    return componentName;
  }
  
  public String getInsHandle() {
    return insHandle;
  }
  
  public String getPyDependencies() {
    return pyDependencies;
  }
  
  /**
   * The value is stored as given; nothing here parses it as JSON.
   */
  public void setPyDependencies(String dependenciesJSON ) {
    this.pyDependencies = dependenciesJSON;
  }
}
