/*
 * Provides shared attribute validators for widget tag handlers, all of which report problems
 * through addMessage and return nothing. Each one returns quietly on null, skips JSP expressions,
 * and classifies the value with getStreamTools().isReservedStringRef. A result of -1 is checked as
 * a literal, codes 14 and 15 pass as parameter or Save references, and any other code is reported.
 * The one-argument forms supply a default message, and the two-argument forms let a subclass pass
 * its own message.
 */
package com.lanritec.belvarex.generation.internal.stream.taghandler.widget;

import com.lanritec.belvarex.generation.internal.stream.DefaultTagHandler;
import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.priv.ModuleVersion;

public abstract class WidgetTagHandler extends DefaultTagHandler {

  private static final String VERSION = ModuleVersion
      .register("$Id: WidgetTagHandler.java 43614 2013-01-14 16:39:36Z JDoe $"); 

  // ------------------
  // Constructor
  // ------------------

  protected WidgetTagHandler(StreamBuilderAssembler aAssembler) {

    super(aAssembler);
  }

  /**
   * Matched with equalsIgnoreCase, so "True" and "FALSE" pass.
   */
  private static final String BOOLEAN_TRUE = "true"; 
  private static final String BOOLEAN_FALSE = "false"; 

  // -----------------------------------------------------------------------
  // Attribute value validation helpers
  // ----------------------------------------------------------------------

  protected void validateBoolean(String aVal) {
    // The default message ends with a newline and is passed to the two-argument overload.
    String strMessage = "invalid value. Use \"true\", \"false\", a parameter reference or a Save reference \n"; 
    validateBoolean(aVal, strMessage);

  }

  protected void validateBoolean(String aVal, String strMessage) {
    // A missing attribute is valid, so no message is added.
    if (aVal == null)
      return;
    else
    if (aVal != null && !isJSPExpression(aVal)) {
      byte attType = getStreamTools().isReservedStringRef(aVal);
      if (attType == -1) {
        if (!aVal.equalsIgnoreCase(BOOLEAN_TRUE)
            && !aVal.equalsIgnoreCase(BOOLEAN_FALSE)) {
          addMessage(strMessage); 
        }
      } else if ((attType != 14)
          && (attType != 15)) {
        addMessage(strMessage);
      }
    }
  }

  /**
   * A blank value such as "  " is reported before any classification. A literal must parse to a
   * value greater than zero: "5" passes, "0" gets the positive-number message and "abc" gets the
   * number message.
   */
  public void validateInteger(String aVal) {
    if (aVal != null) {
      if (aVal.trim().equals("")) { 
        addMessage( "invalid value. Use a positive number, a parameter reference or a Save reference"); 
      } else {
        if (aVal != null && !isJSPExpression(aVal)) {
          byte attType = getStreamTools().isReservedStringRef(aVal);

          if (attType == -1) {

            try {
              int i = Integer.parseInt(aVal);

              if (i <= 0)
                addMessage( "invalid value. Use a positive number, a parameter reference or a Save reference" 
                                ); 
            } catch (NumberFormatException nfe) {
              addMessage( "invalid value. Use a number, a parameter reference or a Save reference"); 
            }
          } else if ((attType != 14)
              && (attType != 15)) {
            addMessage( "invalid value. Use a number, a parameter reference or a Save reference"); 
          }
        }
      }
    }

  }
  
  /**
   * The lower bound is inclusive: with minValue 0, "0" passes and "-1" is reported. The message
   * still asks for a positive number whatever minValue is.
   */
  public void validateInteger(String aVal, int minValue) {
    if (aVal != null) {
      if (aVal.trim().equals("")) { 
        addMessage( "invalid value. Use a positive number, a parameter reference or a Save reference"); 
      } else {
        if (aVal != null && !isJSPExpression(aVal)) {
          byte attType = getStreamTools().isReservedStringRef(aVal);

          if (attType == -1) {

            try {
              int i = Integer.parseInt(aVal);

              if (i < minValue)
                addMessage( "invalid value. Use a positive number, a parameter reference or a Save reference" 
                                ); 
            } catch (NumberFormatException nfe) {
              addMessage( "invalid value. Use a number, a parameter reference or a Save reference"); 
            }
          } else if ((attType != 14)
              && (attType != 15)) {
            addMessage( "invalid value. Use a number, a parameter reference or a Save reference"); 
          }
        }
      }
    }

  }

  /**
   * Blank values are not checked separately here. If an empty string classifies as -1,
   * Integer.parseInt throws NumberFormatException and strMessage is added; zero and negative
   * literals get the same message.
   */
  public void validateInteger(String aVal, String strMessage) {
    if (aVal == null)
      return;
    else {
      if (aVal != null && !isJSPExpression(aVal)) {
        byte attType = getStreamTools().isReservedStringRef(aVal);

        if (attType == -1) {

          try {
            int i = Integer.parseInt(aVal);
            if (i <= 0)
              addMessage(strMessage);
          } catch (NumberFormatException nfe) {
            addMessage(strMessage);
          }
        } else if ((attType != 14)
            && (attType != 15)) {
          addMessage(strMessage);
        }
      }
    }
  }

  public void validateGeneralString(String aVal) {
    String strMessage = "invalid value. Use a literal, a parameter reference or a Save reference \n"; 
    validateGeneralString(aVal, strMessage);
  }

  /**
   * Any literal is accepted. Only reserved references with codes other than 14 and 15 produce
   * strMessage.
   */
  public void validateGeneralString(String aVal, String strMessage) {
    if (aVal == null)
      return;
    else {

      if (aVal != null && !isJSPExpression(aVal)) {
        byte attType = getStreamTools().isReservedStringRef(aVal);

        if (attType != -1) {
          if ((attType != 14)
              && (attType != 15)) {
            addMessage(strMessage);
          }
        }
      }
    }
  }
}
