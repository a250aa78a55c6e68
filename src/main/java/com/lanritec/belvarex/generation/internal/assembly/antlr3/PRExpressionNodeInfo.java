package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import com.google.common.base.Objects;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;

/*********************************************************************************************************************** 
 * 
 * The PRExpressionNode class stores information for an ANTLR expression node that is at all levels except the base 
 * level (constant, property, etc.). It is used to perform data promotion and conversion analysis on expressions. 
 * 
 **********************************************************************************************************************/ 
public class PRExpressionNodeInfo extends PRNodeInfo 
{
  /** 
   * The version identifier assigned to this class
   */
  private static final String VERSION = ModuleVersion.register(
  "$Id: PRExpressionNodeInfo.java 159798 2015-10-22 15:59:27Z devuser $");
  
  // ******* PRExpressionNode INSTANCE DATA MEMBERS *******
  
  private PRNodeInfo mSourceNode;
  private String     mUnaryOp;
  
  // ******* PRExpressionNode INSTANCE METHODS *******
  
  protected PRExpressionNodeInfo()
  {
  }
  
  @Override
  public void initialize()
  {
    super.initialize(); 
    mSourceNode = null;
    mUnaryOp    = null;
  }
  
  // Allocate an instance of PRExpressionNode based on the analysis of 
  // the source node.
  public static PRExpressionNodeInfo getInstance
  (
    PRNodeInfo         aSourceNode,
    boolean            aCheckAllPromotions,
    TypeCodesJavaImpl  aExpectedJavaType,
    TypeCodesPegaImpl  aExpectedPegaType,
    int                aExpectedGeneratedType,
    AssemblyContext    aContext
  )
  {
    PRExpressionNodeInfo ni = new PRExpressionNodeInfo();
    ni.initialize();
    // A null expected Java type means the node keeps the source node's own type and value form and
    // skips promotion to an expected type.
    boolean useNativeType = (aExpectedJavaType == null);
    
    ni.mSourceNode = aSourceNode;
    ni.setText(aSourceNode.getText()); 
    ni.setPegaType(aSourceNode.getPegaType());
    ni.setJavaType(aSourceNode.getJavaType());
    ni.setPropertyInfo(aSourceNode.getPropertyInfo());
    ni.setPropertyName(aSourceNode.getPropertyName());
    ni.setClassInfo(aSourceNode.getClassInfo());
    ni.setMode(aSourceNode.getMode());
    if (useNativeType) 
    {
      ni.setValueForm(aSourceNode.getValueForm());
    }
    else
    {
      String javaTypeName = aExpectedJavaType.getName();
      // Compared by name rather than by identity.
      if (javaTypeName.equals(
        TypeCodesJavaImpl.CLIPBOARD_PROPERTY.getName()))
      {
        ni.setValueForm(TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE);
      }
      else
      {
        ni.setValueForm(TypeCodesValueForm.VFORM_VALUE);
      }
    }
    
    // These start as the source types and only take the expected types when the local/param
    // exception below does not apply.
    TypeCodesJavaImpl useExpectedJavaType = aSourceNode.getJavaType();
    TypeCodesPegaImpl useExpectedPegaType = aSourceNode.getPegaType();
    if (!useNativeType)
    {
      // If the expression starts with "local." or "param." and our context
      // expects a clipboard page (and the expression is text), then do not 
      // promote the expression.
      //
      String expressionTextLC = 
        StringUtils.toLowerCase(null, aSourceNode.getText());
      // Throws if the source text is null, unless StringUtils.toLowerCase maps null to something
      // non-null.
      boolean isLocalOrParam = 
        expressionTextLC.startsWith("local.") ||
        expressionTextLC.startsWith("param.");      
      
      // Promotion is skipped only when all three hold: text starts with "local." or "param.", the
      // expected type is CLIPBOARD_PAGE, and the source Pega type is TEXT.
      if (!isLocalOrParam || 
        (aExpectedJavaType != TypeCodesJavaImpl.CLIPBOARD_PAGE) ||
        (useExpectedPegaType != TypeCodesPegaImpl.TEXT)) 
      {
        useExpectedJavaType = aExpectedJavaType;
        useExpectedPegaType = aExpectedPegaType;
        if (useExpectedPegaType == TypeCodesPegaImpl.UNKNOWN) 
        {
          // An UNKNOWN expected Pega type is derived from the expected Java type.
          useExpectedPegaType = aExpectedJavaType.getPegaType();
        }
      }
    }
    ni.setPromotedJavaType(useExpectedJavaType);
    ni.setPromotedPegaType(useExpectedPegaType);
    // The source node is changed too, so the same promoted types hold for both the wrapper and its
    // source.
    aSourceNode.setPromotedJavaType(useExpectedJavaType);
    aSourceNode.setPromotedPegaType(useExpectedPegaType);
    
    TypeCodesPegaImpl currentPegaType = ni.getPegaType();
    TypeCodesPegaImpl promotedPegaType = useExpectedPegaType;
    
    // When an expression is represented as a text value, but it's actually 
    // representing a page-like object, then we create a base expression node
    // with type "CPage", which makes subsequent dot-processing easier.
    //
    // For params (which start with "param."), this promotion to CPage is not 
    // applied.
    //
    String expressionTextLC = StringUtils.toLowerCase(null, aSourceNode.getText());
    boolean isParam = expressionTextLC.startsWith("param.");
    // This branch takes priority: when it applies, the aCheckAllPromotions checks below never run.
    if (currentPegaType.isPageLike() &&
      (promotedPegaType == TypeCodesPegaImpl.TEXT) && !isParam) 
    {
      promotedPegaType = TypeCodesPegaImpl.INCLUDED_PAGE; 
      ni.setJavaType(TypeCodesJavaImpl.CLIPBOARD_PAGE);
      ni.setPromotedJavaType(TypeCodesJavaImpl.CLIPBOARD_PAGE);
      ni.setPromotedPegaType(promotedPegaType);      
    }
    
    // ***** Perform additional analysis if requested *****
    
    else if (aCheckAllPromotions) 
    {
      // **** Verify that the node data type can be promoted to the expected type ****
      boolean conversionValid = true;
      // The same type counts as a valid conversion without asking isValidConversion.
      if (currentPegaType != promotedPegaType && 
        !currentPegaType.isValidConversion(promotedPegaType))
      {
        conversionValid = false;
        aContext.addError(
          "PegaEL-InvalidExpression" + 
          "\terror Final Expression " + ni.getText() + 
          " (" + currentPegaType.getName() + ")" + 
          " can't be converted into the desired type (" + 
          promotedPegaType.getName() + ")");
      }

     char sourceMode = aSourceNode.getMode(); 

     // **** Verify that the node is not set-based if it is being promoted to a scalar type ****
     if (conversionValid && useExpectedJavaType.isScalar())
      {
       // These mode characters mark set-based sources; any of them makes a scalar target invalid.
       if ((sourceMode == 'O') || (sourceMode == 'o') ||
          (sourceMode == 'y')                         ||
          (sourceMode == 'g') || (sourceMode == 'l')  ||
          (sourceMode == 'G') || (sourceMode == 'L')  ||
          (sourceMode == 'U') || (sourceMode == 'u'))
        {
          conversionValid = false;
        } 
        else if ((sourceMode == 'S') && !useNativeType && (aSourceNode.getJavaType() != aExpectedJavaType)) 
        {
          conversionValid = false;
        }

       // Add error to context if this is not a valid conversion
        if (!conversionValid)
        {
          // Type-conversion failures already reported above skip this check, so each node gets at
          // most one of the two errors.
          String msg = "Aggregate property reference [" + ni.getText() + "] cannot be assigned to a scalar.";
          aContext.addError("PegaEL-InvalidExpression" + "\t" + msg);
        }
      }
      
      // **** Handle the handful of cases where we need to change the expected ****
      // **** data type when creating composite objects in a builder context.   ****
      // **** This notion is reviewed in the code below.                        ****
      // (generated types 1 and 3 are the builder right-hand-side contexts)
      if (conversionValid && !useNativeType && 
        (aExpectedGeneratedType == 1 ||
          aExpectedGeneratedType == 3
        )
       ) 
      {
        TypeCodesValueForm  valueForm = aSourceNode.getValueForm();
        
        PRConstantNodeInfo constantNode = null;
        
        boolean             useLHSType  = false; 
        boolean             useRHSType  = false;
        boolean             useString   = false;
        boolean             useDate     = false;

        // Examples of code that ends up being traversed here are
        //   (1) Constants (e.g. 'a', 'b', 1.0, "abc", etc.)
        //   (2) property references (e.g. ".Age", ".Dob")
        //   (3) functions (e.g. .AddMath(...))
        if (aSourceNode instanceof PRConstantNodeInfo) 
        {
          // Handle special case of char to string
           
          constantNode = (PRConstantNodeInfo)aSourceNode;
          // useRHSType is always true for a constant, so the else below changes nothing; only
          // useLHSType varies.
          useRHSType = true;
          if ((constantNode.getJavaType()==TypeCodesJavaImpl.CHAR) && 
            (useExpectedJavaType==TypeCodesJavaImpl.STRING)) 
          {
            useLHSType = true;
          }
          else
          {
            useRHSType = true;
          }
        }

        // The set of cases here essentially boils down to how we reference the
        // property (value form), and the type of the property (how close it is
        // to the specified target type).
        //
        else if (aSourceNode instanceof PRReferenceNodeInfo) 
        {
          // Page, property, collection and Object targets keep the expected type unchanged.
          if ((useExpectedJavaType != TypeCodesJavaImpl.CLIPBOARD_PAGE) &&
            (useExpectedJavaType != TypeCodesJavaImpl.CLIPBOARD_PROPERTY) &&
            (useExpectedJavaType != TypeCodesJavaImpl.CLIPBOARD_PROPERTY_COLLECTION) &&
            (useExpectedJavaType != TypeCodesJavaImpl.OBJECT))
          {
            // Only single-valued ('s') property references get here; other modes keep the expected
            // type.
            if ( valueForm == TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE && 
                 aSourceNode.getMode() == 's') 
            {
              // If the expected type is the same as the data type, or is neither
              // date/time-like nor number-like, the string type is used. A date or
              // time expected type forces the date type; a number expected type
              // leaves the promoted type alone.
              //
              if (useExpectedPegaType == currentPegaType)
              {
                useString = true;
              }
              else if (useExpectedPegaType.isDateOrTimeLike())
              {
                useDate = true;
              }
              else if (useExpectedPegaType.isNumberLike())
              {
                useLHSType = true;
              }
              else
              {
                useString = true;
              }
            }
            
            else if ( valueForm == TypeCodesValueForm.VFORM_PEGA_PARAM_REFERENCE ) 
            {
              // Parameters follow the same rules as single-valued property references.
              
              if (useExpectedPegaType == currentPegaType)
              {
                useString = true;
              }
              else if (useExpectedPegaType.isDateOrTimeLike())
              {
                useDate = true;
              }
              else if (useExpectedPegaType.isNumberLike())
              {
                useLHSType = true;
              }
              else
              {
                useString = true;
              }
            }
          }
        }
        // Priority order: string, then date, then LHS (keep expected), then RHS (source Java
        // type). For example, a char constant with a STRING target keeps STRING.
        if (useString)
        {
          useExpectedJavaType = TypeCodesJavaImpl.STRING;
          ni.setPromotedJavaType(useExpectedJavaType);
          aSourceNode.setPromotedJavaType(useExpectedJavaType);
        } 
        else if (useDate)
        {
          useExpectedJavaType = TypeCodesJavaImpl.DATE;
          ni.setPromotedJavaType(useExpectedJavaType);
          aSourceNode.setPromotedJavaType(useExpectedJavaType);
        } 
        else if (!useLHSType)
        {
          if (useRHSType)
          {
            // Uses ni's Java type, which equals the source node's unless the CPage branch changed
            // it, and that branch excludes this one.
            useExpectedJavaType = ni.getJavaType();
            ni.setPromotedJavaType(useExpectedJavaType);
            aSourceNode.setPromotedJavaType(useExpectedJavaType);
          }
        }
      }
    }
    
    // Return the node.
    
    return ni;
  }
  
  // Allocate an instance of PRExpressionNode that copies the types, property
  // and class information of the source node and uses the given text.
  // No promotion analysis is performed here; that is done by the other
  // getInstance(...) method above.
  public static PRExpressionNodeInfo getInstance
  (
    PRNodeInfo aSourceNode,
    String     aText 
  )
  {
    // initialize() is not called here, unlike the other factory, so fields keep their constructor
    // defaults; promoted types and value form are not set.
    PRExpressionNodeInfo ni = new PRExpressionNodeInfo();
    
    ni.setPegaType(aSourceNode.getPegaType());
    ni.setJavaType(aSourceNode.getJavaType());
    ni.setPropertyInfo(aSourceNode.getPropertyInfo());
    ni.setPropertyName(aSourceNode.getPropertyName());
    ni.setClassInfo(aSourceNode.getClassInfo());
    ni.setMode(aSourceNode.getMode());
    
    ni.mSourceNode = aSourceNode;
    ni.setText(aText);
    
    return ni;
  }
  
  /**
   * Equality is not transitive: matching text alone is enough, and otherwise matching Pega and
   * Java types are enough, even when the text differs.
   */
  public boolean equals(Object aObject) {
      boolean blnEqual = false;

      if(aObject instanceof PRExpressionNodeInfo){
            blnEqual = equivalent(this, (PRExpressionNodeInfo)aObject);
      }

      return blnEqual;
  }

  public int hashCode() {
      // Text is part of the hash, so two nodes that are equal only through their types can hash
      // differently. This breaks the equals/hashCode contract in hashed collections.
      return Objects.hashCode(this.getText(),
                              this.getPegaType(),
                              this.getJavaType());
  }

  private boolean equivalent(PRExpressionNodeInfo aFirstNode, PRExpressionNodeInfo aSecondNode){
      boolean blnFlag = false;

      if((aFirstNode != null) && (aSecondNode != null)){
            // Null text on either side falls through to the type comparison.
            if(aFirstNode.getText() != null && aSecondNode.getText() != null 
                       && aFirstNode.getText().equals(aSecondNode.getText())){
                  blnFlag = true;
            }
            else if( (aFirstNode.getPegaType() == aSecondNode.getPegaType()) && 
                       (aFirstNode.getJavaType() == aSecondNode.getJavaType()) ){
                   blnFlag = true;
            }
      }
      return blnFlag;
  }
  
  // ******* PRExpressionNode INSTANCE METHODS *******
  

  public PRNodeInfo getSourceNode()
  {
    return mSourceNode;
  }
   
  public String getUnaryOp()
  {
    return mUnaryOp;
  }
  
  public void setUnaryOp(String aOp)
  {
    mUnaryOp = aOp;
  }
  
  public String toString(int aLevel)
  {
    StringBuilder returnValue = new StringBuilder();
    Constants.tabs(returnValue, aLevel);
    returnValue.append("PRExpressionNode - ").append("\n");
    returnValue.append(super.toString(aLevel));
    return returnValue.toString();
  }
  
  /**
   * Return a string representation of the node.
   */
  public String toString()
  {
    // Throws if the Pega or Java type is null.
    return 
    " Item: " + getText() + " Pega type = " + getPegaType().getName() + " Java data type = " + getJavaType().getName();
  }
  
  /**
   * Return a string representation of the node.
   */
  public String describe(int aLevel)
  {
    StringBuilder returnValue = new StringBuilder(256);
    Constants.tabs(returnValue, aLevel);
    returnValue.append("[PRExpressionNode] ").append("\n");
    if (mSourceNode != null)
    {
      returnValue.append(mSourceNode.describe(aLevel + 1)); 
    }
    return returnValue.toString();
  }
  
  // Return a Clipboard Page.
  public ClipboardPage generateAnalysisPage()
  {
    // Only the class is set on the page.
    ClipboardPage cpInfo = ClipboardPageFactory.acquire();
    cpInfo.putString("pxObjClass", "Embed-Translation-Expression");
    return cpInfo; 
  }
}
