package com.lanritec.belvarex.engine.translator;

import com.lanritec.belvarex.engine.translator.antlr.AntlrFactory;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
* Class to store type information relative to expression tree
*/

public class PRExpressionNodeInfo extends PRNodeInfo
{
  // Constants
  public static final String COPYRIGHT =
  "Copyright (c) 2003  Example Corp.";
  public static final String VERSION =
  com.lanritec.belvarex.priv.ModuleVersion.register ("$Id: PRExpressionNodeInfo.java,v 1.36 2006/04/26 21:10:39 jdoe Exp $");

  // Private fields
  private PRNodeInfo mSourceNode;

  // Default constructor
  protected PRExpressionNodeInfo()
  {
  }

  // Restore to unused state
  public void initialize()
  {
    super.initialize();

    mSourceNode = null;
  }

  // Factory methods
  public static PRExpressionNodeInfo getInstance( PRNodeInfo aSourceNode,
                                                  boolean aCheckAllPromotions,
                                                  GeneratedCode aExpectedInfo,
                                                  TranslatorContext aContext )
  {
    PRExpressionNodeInfo ni;

    // Reuses a pooled instance from AntlrFactory when one is available; a fresh instance is
    // initialized first so every field starts from its unused state.
    ni = AntlrFactory.getPRExpressionNodeInfo();

    if (ni == null) {
      ni = new PRExpressionNodeInfo();
      ni.initialize();
    }
    // Every field that matters is overwritten here, so a pooled instance carries no state over
    // from its last use.
    ni.initInstance( aSourceNode, aCheckAllPromotions, aExpectedInfo, aContext );
    return ni;
  }

  protected void initInstance( PRNodeInfo aSourceNode,
                               boolean aCheckAllPromotions,
                               GeneratedCode aExpectedInfo,
                               TranslatorContext aContext )
  {
    boolean refNameOnly = false;

    // If we don't have any expected info, or if the expected info has
    // no expected Java type, then we don't have any contextual information.
    // In this case, the pegaType/javaType pair as it evolved from the parse
    // will stand for the type of this expression.
    boolean useNativeType = aExpectedInfo == null || aExpectedInfo.getTSJavaType() == null;

    mSourceNode = aSourceNode;

    setText(aSourceNode.getText());
    setPegaType(aSourceNode.getPegaType());
    setJavaType(aSourceNode.getJavaType());
    setPropertyInfo(aSourceNode.getPropertyInfo());
    setPropertyName(aSourceNode.getPropertyName());
    setClassInfo(aSourceNode.getClassInfo());
    setMode(aSourceNode.getMode());

    // By default, the value form for this node is the same
    // as that of the source node.
    if ( useNativeType ) {
      setValueForm( aSourceNode.getValueForm() );
    } else {
      // In the case of a clipboard property, the value form must be
      // the same as a raw property.
      refNameOnly = aExpectedInfo.getRefNameOnly();
      String javaTypeName = aExpectedInfo.getJavaType();
      // This compares references, not string contents, so it matches only when getJavaType returns
      // the very String instance held by CLIPBOARD_PROPERTY's name.
      if ( javaTypeName == TypeCodesJava.CLIPBOARD_PROPERTY.getName() ) {
        setValueForm( TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE );
      } else {
        setValueForm( TypeCodesValueForm.VFORM_VALUE );
      }
    }

    // Start from the source node's own types.
    TypeCodesJava aExpectedJavaType = aSourceNode.getJavaType();
    TypeCodesPega aExpectedPegaType = aSourceNode.getPegaType();

    // If we need to get the type information from the rule body,
    // we don't do any promotions at all.
    if ( ! useNativeType ) {
      // Passes the source text straight to the lower-casing call, so a null text here is not
      // guarded before startsWith is called.
      String expressionTextLC = StringUtils.toLowerCase(null, aSourceNode.getText());
      boolean isLocalOrParam = expressionTextLC.startsWith("local.") ||
                               expressionTextLC.startsWith("param.");
      // A local. or param. reference that is expected as a ClipboardPage but is Text by itself
      // keeps its own types. Any other expression takes the expected types.
      if ( ! isLocalOrParam ||
           aExpectedInfo.getTSJavaType() != TypeCodesJava.CLIPBOARD_PAGE ||
           aExpectedPegaType != TypeCodesPega.TEXT ) {
        aExpectedJavaType = aExpectedInfo.getTSJavaType();  // Expected Java Type should not be null
        aExpectedPegaType = aExpectedInfo.getTSPegaType();

        // If no specific Pega type is given in the expected info object,
        // then we will soak up the Pega type corresponding to the Java type.
        if (aExpectedPegaType == TypeCodesPega.UNKNOWN) {
          // An UNKNOWN expected Pega type is derived from the expected Java type, so the promoted
          // Pega type is never left UNKNOWN on this path.
          aExpectedPegaType = aExpectedJavaType.getPegaType();
        }
      }
    }

    setPromotedJavaType(aExpectedJavaType);
    setPromotedPegaType(aExpectedPegaType);
    // The promoted types are written to the source node as well, so code generated from either
    // node sees the same target type.
    aSourceNode.setPromotedJavaType(aExpectedJavaType);
    aSourceNode.setPromotedPegaType(aExpectedPegaType);

    TypeCodesPega currentPegaType = getPegaType();
    TypeCodesPega promotedPegaType = aExpectedPegaType;

    // If Pega type is page-like, but promoted Pega type is Text,
    // we may have a serialization request on our hands.
    String expressionTextLC = StringUtils.toLowerCase(null, aSourceNode.getText());
    // The param. prefix for serializing a page should cause us to
    // maintain the use of the Java object, rather than turn it back
    // into String form.
    boolean isParam = expressionTextLC.startsWith("param.");
    // A page-like value asked for as Text is promoted to an included page instead, unless it is a
    // param. reference. In that case the Java object is kept as it is.
    if ( currentPegaType.isPageLike() &&
         promotedPegaType == TypeCodesPega.TEXT &&
         ! isParam ) {
      // Change the request to include promotion to a page.
      promotedPegaType = TypeCodesPega.INCLUDED_PAGE;
      // Additionally, whatever the actual Java type was, we force it to a
      // ClipboardPage.
      setJavaType( TypeCodesJava.CLIPBOARD_PAGE );
      setPromotedJavaType( TypeCodesJava.CLIPBOARD_PAGE );
      setPromotedPegaType( promotedPegaType );
    } else if (aCheckAllPromotions && !refNameOnly) {
      // Check that the Pega type of the expression can be converted
      // into the promoted Pega type.
      boolean conversionValid = true;
      // A mismatch is checked only when the types differ, and an error is only logged; translation
      // continues with conversionValid set to false.
      if (currentPegaType != promotedPegaType) {
        // The types differ; complain if no conversion exists.
        if ( ! currentPegaType.isValidConversion( promotedPegaType ) ) {
          conversionValid = false;
          String sbuf = "PegaEL-InvalidExpression" + "\t" +
                        "error" + " " + "Final Expression " + getText() +
                        " (" + currentPegaType.getName() + ") can't be converted into the desired type" +
                        " (" + promotedPegaType.getName() + ")";
          aContext.addError( sbuf );
        }
      }
      // Aggregate modes cannot be assigned to a scalar.
      char sourceMode = aSourceNode.getMode();
      // The listed mode characters are refused for scalar targets. 'S' is refused only when an
      // expected Java type exists and differs from the source node's own Java type.
      if ( conversionValid && aExpectedJavaType.isScalar() ) {
        if ( sourceMode == 'O' || sourceMode == 'o' ||
             sourceMode == 'y' || sourceMode == 'g' ||
             sourceMode == 'l' ||
             sourceMode == 'G' || sourceMode == 'L' ||
             sourceMode == 'U' || sourceMode == 'u' ) {
          conversionValid = false;
        } else if ( sourceMode == 'S' ) {
          // An 'S' mode reference is only accepted when its Java type
          // matches the expected one.
          if ( ! useNativeType &&
               aSourceNode.getJavaType() != aExpectedInfo.getTSJavaType() ) {
            conversionValid = false;
          }
        }
        if ( ! conversionValid ) {
          StringBuffer sbuf = new StringBuffer( "Aggregate property reference [" );
          sbuf.append( getText() ).append( "] cannot be assigned to a scalar." );
          aContext.addError( "PegaEL-InvalidExpression" + "\t" + sbuf.toString() );
        }
      }
      // Decide which Java type the promotion should use for the emitted code.
      if ( conversionValid && ! useNativeType &&
           ( aExpectedInfo.getGeneratedType() == 1 ||
             aExpectedInfo.getGeneratedType() == 3 ) ) {
        TypeCodesValueForm valueForm = aSourceNode.getValueForm();
        PRConstantNodeInfo constantNode = null;

        boolean useLHSType = false;
        boolean useRHSType = false;
        boolean useString  = false;
        boolean useDate    = false;

        if ( aSourceNode instanceof PRConstantNodeInfo ) {
          constantNode = (PRConstantNodeInfo) aSourceNode;
          // useRHSType is always set for constants, and useLHSType wins when a CHAR constant goes
          // to a String. For example, a char constant assigned to a String keeps STRING, while an
          // int constant takes its own Java type.
          useRHSType = true;
          // A char constant assigned to a String keeps the expected type;
          // other constants use their own type.
          if ( constantNode.getJavaType() == TypeCodesJava.CHAR &&
               aExpectedJavaType == TypeCodesJava.STRING ) {
            useLHSType = true;
          } else {
            useRHSType = true;
          }
        } else {
          // This for non-constant references.
          if ( aSourceNode instanceof PRReferenceNodeInfo &&
               aExpectedJavaType != TypeCodesJava.CLIPBOARD_PAGE &&
               aExpectedJavaType != TypeCodesJava.CLIPBOARD_PROPERTY &&
               aExpectedJavaType != TypeCodesJava.CLIPBOARD_PROPERTY_COLLECTION &&
               aExpectedJavaType != TypeCodesJava.OBJECT) {
            // Property references in 's' mode and parameter references pick
            // String, Date or the expected type from the expected Pega type.
            if ( valueForm == TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE &&
                 aSourceNode.getMode() == 's' ) {
              // When the Pega types match, the value is read as a String. Date or time targets
              // read a Date, number targets keep the expected Java type, and anything else falls
              // back to String.
              if ( aExpectedPegaType == currentPegaType ) {
                useString = true;
              } else if ( aExpectedPegaType.isDateOrTimeLike() ) {
                useDate = true;
              } else if ( aExpectedPegaType.isNumberLike() ) {
                useLHSType = true;
              } else {
                useString = true;
              }
            } else if ( valueForm == TypeCodesValueForm.VFORM_PEGA_PARAM_REFERENCE ) {
              if ( aExpectedPegaType == currentPegaType ) {
                useString = true;
              } else if ( aExpectedPegaType.isDateOrTimeLike() ) {
                useDate = true;
              } else if ( aExpectedPegaType.isNumberLike() ) {
                useLHSType = true;
              } else {
                useString = true;
              }
            }
          }
        }
        // String and Date take priority. If no flag is set, the expected Java type chosen earlier
        // stays promoted.
        if (useString) {
          aExpectedJavaType = TypeCodesJava.STRING;
          setPromotedJavaType( aExpectedJavaType );
          aSourceNode.setPromotedJavaType( aExpectedJavaType );
        } else if (useDate) {
          aExpectedJavaType = TypeCodesJava.DATE;
          setPromotedJavaType( aExpectedJavaType );
          aSourceNode.setPromotedJavaType( aExpectedJavaType );
        } else if (!useLHSType && useRHSType) {
          aExpectedJavaType = getJavaType();  // We need to use the real one now
          setPromotedJavaType( aExpectedJavaType );
          aSourceNode.setPromotedJavaType( aExpectedJavaType );
        }
      }
    }
  }

  // Factory methods
  protected static PRExpressionNodeInfo getInstance( PRNodeInfo aSourceNode, String aText)
  {
    PRExpressionNodeInfo ni;

    ni = AntlrFactory.getPRExpressionNodeInfo();
    // Unlike the other factory, a new instance is not initialized here, and a pooled one keeps any
    // prior fields that this initInstance does not set, such as the promoted types and value form.
    if (ni == null) {
      ni = new PRExpressionNodeInfo();
    }
    ni.initInstance( aSourceNode, aText);
    return ni;
  }

  protected void initInstance( PRNodeInfo aSourceNode, String aText)
  {
    setPegaType(aSourceNode.getPegaType());
    setJavaType(aSourceNode.getJavaType());
    setPropertyInfo(aSourceNode.getPropertyInfo());
    setPropertyName(aSourceNode.getPropertyName());
    setClassInfo(aSourceNode.getClassInfo());
    setMode(aSourceNode.getMode());

    mSourceNode = aSourceNode;

    setText(aText);
  }

  /**
   * Delegates to the two-argument form, so a non-PRExpressionNodeInfo or null argument is never
   * equal.
   */
  public boolean equals( Object aObject)
  {
    boolean blnEqual = false;
    if ( aObject instanceof PRExpressionNodeInfo)
    {
      blnEqual = this.equals( this, (PRExpressionNodeInfo)aObject);
    }
    return blnEqual;
  }

  /**
   * Compares two PRExpressionNodeInfo entities - returns true if these two are equal.
   * The criterias for equality is that the two should have the same text and/or the java
   * data type and the pega data type.
   * @param aFirstNode The first PRExpressionNodeInfo.
   * @param aSecondNode The second PRExpressionNodeInfo
   * @return boolean value determining equal or not.
   */
  public boolean equals( PRExpressionNodeInfo aFirstNode, PRExpressionNodeInfo aSecondNode )
  {
    boolean blnFlag = false;

    // Equal text is enough. Failing that, nodes whose Pega and Java types both match are equal
    // even if their text differs. hashCode is not overridden alongside this.
    if( aFirstNode != null && aSecondNode != null ) {
      if( aFirstNode.getText() != null && aSecondNode.getText() != null &&
          aFirstNode.getText().equals( aSecondNode.getText() ) ) {
        blnFlag = true;
      } else if( aFirstNode.getPegaType() == aSecondNode.getPegaType() && aFirstNode.getJavaType() == aSecondNode.getJavaType() ) {
        blnFlag = true;
      }
    }
    return blnFlag;
  }


  /**
   * Returns the node this expression was built from.
   * @return PRNodeInfo
   */
  public PRNodeInfo getSourceNode()
  {
    return mSourceNode;
  }

  /**
   * This method is overridden from the Object class. It returns the string
   * representation of this object ( for debugging purposes only )
   * @return   String
   */
  public String toString()
  {
    String sb = " Item: " + getText() +
                " Pega type = " + getPegaType().getName() +
                " Java data type = " + getJavaType().getName();
    return sb;
  }
}
