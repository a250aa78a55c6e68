package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Iterator;

/**
 * Direct code for Function pzGetFieldDescription. This code is generated
 * by the BelvaRex Compiler from the rule associated with the method in the VM
 * reference of this class. Do not change this class. You can use a Function
 * instance to invoke this function's execution at runtime.
 * 
 * @generated
 */
public class pzGetFieldDescription_080101_5575718845237233497 extends pega_uiengine_harness implements Function
{
  
  private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);
  
  /**
   * VM interface method. Do not directly call this method; use the Function
   * wrapper instead.
   */
  public Object invoke (Object[] aArgs) throws Exception
  {
    String pzReturnValue = pzGetFieldDescription08_01_01((String)aArgs[0], (ClipboardProperty)aArgs[1], (String)aArgs[2]);
    return pzReturnValue;
  }

  /**
   * Real method represented by the rule description.
   */
  
  public static final String pzGetFieldDescription08_01_01(
    String sectionClass,
    ClipboardProperty sectionPagesAndClasses,
    String propertyRef
  )
  {
    PublicAPI tools = ThreadContainer.get().getPublicAPI();
    String classOfProp = "";
    int lastDot = propertyRef.lastIndexOf(".");
    if (lastDot < 0)
    {
    return " " ;
    }
    String inputPath = propertyRef.substring(0, lastDot);
    String inputProp = propertyRef.substring(lastDot);
    String propDescription = "";

    // If relative path on multiple levels
    if (propertyRef.indexOf(".") > 0) {
    String genericPath = inputPath.replaceAll("\\(.+?\\)", "()");

    for (Iterator iter_pagesAndClasses = sectionPagesAndClasses.iterator(); iter_pagesAndClasses.hasNext(); ) {
    ClipboardProperty pageProperty = (ClipboardProperty) iter_pagesAndClasses.next();
    String pageLabel = pageProperty.getPageValue().getString(".pyPagesAndClassesPage");
    if (pageLabel.equals(genericPath)) {
    classOfProp = pageProperty.getPageValue().getString(".pyPagesAndClassesClass");
    break;
    }
    }
    }
    else if  (!inputPath.isEmpty()  && !inputPath.matches("\\.\\.|[^\\w\\)]$") ) {
    try {
    classOfProp = tools.getDictionary().getClassName(sectionClass, inputPath);
    }
    catch (Exception e) {}
    }
    else {
    classOfProp = sectionClass;
    }

    propDescription = tools.getDictionary().fromDefinition(classOfProp, inputProp, "pyLabel");
    if (propDescription.isEmpty()){
    propDescription = inputProp.isEmpty() ? " " : inputProp;
    }
    return propDescription;

    }

  private static final String[] pzMetadataString =
  {
    "pzGetFieldDescription",
    "RULE-UTILITY-FUNCTION HARNESS PZGETFIELDDESCRIPTION #20180713T133339.962 GMT",
    "08-01-01",
    "20180713T133339.962 GMT",
    "Pega-UIEngine",
    "Final"
  };

  /** 
   * This method retrieves a cached array of strings that include identifying
   * information about the given rule. This includes internal version information
   * for the the Pega platform, the name of the rule instance, work object
   * type, an checkin timestamp. See the Rule Compatibility API documentation
   * for more information.
   *
   * <p>This method is safe for use in multi-threaded client programs.
   *
   * @generated
   * @return an array of strings containing metadata for this function
   */
  public final String[] pzGetMetaData() {
    return pzMetadataString;
  }

  /**
   * Retrieves ruleset name and version suitable for supporting rule
   * unqualification. Never returns null.
   *
   * @generated
   * @return {ruleset, version}
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] {pzMetadataString[4], pzMetadataString[2]};
  }

}  /* class pzGetFieldDescription_080101_5575718845237233497 */
