package com.lanritec.belvarex.generation.internal.assembly.antlr4;

public interface IPRNodeInfo
{
    /**
     * Version stamp only; unlike the other interfaces, it is not registered with ModuleVersion.
     */
    static final String VERSION = "$Id: IPRNodeInfo.java 207693 2016-08-11 23:17:59Z DevUserC $";
    /**
     * Accessor for the text for this node - an indication determined by the subclass of what this node represents, used mostly for debugging
     * and error purposes.
     */
    public String getText();
    
  
    public void setText(String text);
  
    public void setValidateAfterAssignment(boolean aValue);
    
    
    /** A check for whether we are working with a reference chain or not. */
    public boolean isReferenceNodeInfo();
   
    
    /**
     * The ordinal order matters: AID_INSERT is 5 and EXPRESSION is 6, the values
     * Antlr4Optimization switches on.
     */
    public static enum SelectorType
    {
      /** The distinct selector types */
      SELECTOR_NONE, SELECTOR_EMPTY, SELECTOR_STRING, SELECTOR_INTEGER, SELECTOR_AID_SIMPLE, SELECTOR_AID_INSERT, SELECTOR_EXPRESSION;
    }
    
    
    public static enum ConstantType
    {
        INTEGER, LONG, FLOAT, DOUBLE, CHAR_LITERAL, QUOTED_STRING, UNQUOTED_STRING, ANGLE_BRACKET_IDENTIFIER, DATETIME, TRUE, FALSE
    }
    
}
