package com.lanritec.belvarex.data.internal.dictionary.propertyvalidators;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.clipboard.PegaClipboardPage;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * Runs validations to determine if the changed field type for a given field is allowed or not
 *
 */
public class PropertyTypeChangeHelper
{
  private static final String VERSION = ModuleVersion
    .register("$Id: PropertyTypeChangeHelper.java 187581 2016-04-14 09:56:04Z DevUserA $");

  /**
   * One shared page, set up once and read only when its values are copied onto each copied
   * definition.
   */
  private static ClipboardPage gTempPage = ClipboardPageFactory.acquire();
  static
  {
    gTempPage.getProperty("pxObjClass").setValue("Rule-Obj-Property");
  }
  
  /**
   * Order matters: the first validator that fails decides the message shown. ViewValidator does
   * not appear in this list.
   */
  private static PropertyTypeChangeValidator[] gValidators = new PropertyTypeChangeValidator[] 
    {new ClassDefinitionVisitorValidators(), new MultiplePropertyDefinitionsValidator(),
     new LockedRulesetValidator(), new ProductionLevelValidator(), 
     new OptimizedInOtherClassValidator(), new CheckoutEnabledRulesetValidator()};

  private PropertyTypeChangeHelper()
  {
  }
  
  /**
   * Examines if the field type changed for the property is allowed or not.
   * In case the change is not allowed, an error message is added to the property definition page.
   * 
   * @param aPropDefinition Page of a property definition
   * @param aPRThread Thread in which save is taking place
   * @return true if the change is allowed, false otherwise
   */
  public static boolean validatePropertyTypeChange(ClipboardPage aPropDefinition, IPRThread aPRThread)
  {
    //Work on a copy so the original property definition page is not changed
    ClipboardPage aCopyOfPropDefinition = aPropDefinition.copy();
    //Set the class of the copy to Rule-Obj-Property
    ((PegaClipboardPage)aCopyOfPropDefinition).putAll(gTempPage, (byte) 1, true, (PegaClipboardPage)aCopyOfPropDefinition.getTopLevelPage());
    //Get the class which is being saved
    String className = aCopyOfPropDefinition.getStringIfPresent("pyClassName", true);
    // A class that cannot be resolved throws an exception instead of failing validation quietly.
    EngineClassDefinition.I classDef = classDef(className);
    for (PropertyTypeChangeValidator validator : gValidators)
    {
      PropertyTypeChangeValidationResult thisResult = validator.isPropertyTypeChangeAllowed(aCopyOfPropDefinition, classDef, aPRThread);
      // The remaining validators are not run, so only one message is ever added.
      if (!thisResult.isSuccess())
      { 
        //Stop at the first failed validation and record its message on the original page
        aPropDefinition.addMessage(thisResult.getErrorMessageKeyIfFailure());
        // The copy is discarded; only the message on the original page is kept.
        return false;
      }
    }
    return true;
  }
  
  /**
   * Get the class definition for the given class name
   * @param aClassName Class name whose definition is needed
   * @return Definition of the class whose name is provided as parameter.
   * If the definition cannot be read, then exception is thrown
   */
  private static EngineClassDefinition.I classDef(String aClassName)
  {
    // The result may be whatever getDef returns; this method does not check it for null.
    EngineClassDefinition.I classDef = null;
    try
    {
      classDef = PREngineProvider.getData().getClassMap().getDef(aClassName);
    }
    catch (BadClassDefinitionException e)
    {
      throw new PRRuntimeException(String.format("Could not get definition for class %s", aClassName), e);
    }
    return classDef;
  }
  
  
}
