package com.lanritec.belvarex.data.internal.dictionary.propertyvalidators;

import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

/**
 * Validator for property type 
 *
 */
interface PropertyTypeChangeValidator
{
  /**
   * Implementations return a result instead of throwing exceptions when the change is not allowed;
   * they throw only when a check cannot be carried out.
   */
  String VERSION = ModuleVersion
    .register("$Id: PropertyTypeChangeValidator.java 177688 2016-02-23 11:43:59Z DevUserB $");
  
  /**
   * Validates whether the field type change is allowed for the given property on the given class definition 
   * 
   * @param aPropDefinition Property definition page
   * @param aClassDef Class definition
   * @param aPRThread Thread in which save is taking place
   * @return Result of the validation
   */
  PropertyTypeChangeValidationResult isPropertyTypeChangeAllowed(ClipboardPage aPropDefinition, EngineClassDefinition.I aClassDef, 
                                                                 PRThread aPRThread);
}
