/*
 * Carries the inputs for generating an activity method's code: an assembler and an operation page,
 * fixed when the builder is created, plus optional page, input and output class names set
 * afterwards. Operations read these through the getters inside generateActivityMethodCode.
 */
package com.lanritec.dsm.dnode.api.dataset.operation;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public class ActivityMethodGenerationParameters {
  private Assembler fua;
  private ClipboardPage operation;
  private String primaryPageClass;
  private String inputClass;
  private String outputClass;

  /**
   * Private so that instances come only from builder(fua, operation).
   */
  private ActivityMethodGenerationParameters() {}
  
  public Assembler getFua() {
    return fua;
  }
  
  public ClipboardPage getOperation() {
    return operation;
  }
  
  public String getPrimaryPageClass() {
    return primaryPageClass;
  }
  
  public String getInputClass() {
    return inputClass;
  }
  
  public String getOutputClass() {
    return outputClass;
  }
  
  public static Builder builder(Assembler fua, ClipboardPage operation) {
    return new Builder(fua, operation);
  }
  
  /** The builder for {@link ActivityMethodGenerationParameters}. */
  public static class Builder {
    
    private ActivityMethodGenerationParameters params;
    
    private Builder(Assembler fua, ClipboardPage operation) {
      params = new ActivityMethodGenerationParameters();
      params.fua = fua;
      params.operation = operation;
    }
    
    public Builder setPrimaryPageClass(String primaryPageClass) {
      params.primaryPageClass = primaryPageClass;
      return this;
    }
    
    public Builder setInputClass(String inputClass) {
      params.inputClass = inputClass;
      return this;
    }
    
    public Builder setOutputClass(String outputClass) {
      params.outputClass = outputClass;
      return this;
    }
    
    /**
     * Returns the same instance the builder has been filling, not a copy, so a setter called after
     * build changes the already returned object.
     */
    public ActivityMethodGenerationParameters build() {
      return params;
    }
    
  }
}
