package com.lanritec.belvarex.data.internal.dictionary.propertyvalidators;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.dictionary.ClassDefinitionImpl;
import com.lanritec.belvarex.data.internal.store.DataStoreTableInformation;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Checks whether the class is mapped to a view or not
 *
 */
class ViewValidator implements PropertyTypeChangeClassHierarchyValidators
{
  private static final String VERSION = ModuleVersion
    .register("$Id: ViewValidator.java 178894 2016-02-29 14:44:35Z DevUserA $");
  
  /**
   * Checks if the given property is exposed on view and does not allow type change in such scenario
   *   
   * @param aPropertyDefinition Property definition page on which change is to take place. 
   * @param aClassDef Class definition
   * @param aPRThread Thread in which save is taking place
   * @return Validation result. If the property type change is not allowed then 
   * {@link PropertyTypeChangeValidationResult#isSuccess()} will return false
   */
  @Override
  public PropertyTypeChangeValidationResult isPropertyTypeChangeAllowed(ClipboardPage aPropertyDefinition,
                                                                        EngineClassDefinition.I aClassDef, PRThread aPRThread)
  {
    PropertyTypeChangeValidationResultImpl result = new PropertyTypeChangeValidationResultImpl();
    try
    {
      // The thread's database is cast to EngineDatabase, so the thread must supply one.
      if (isClassMappedToView(aClassDef, (EngineDatabase)aPRThread.getDatabase()))
      {
        String propertyName = aPropertyDefinition.getStringIfPresent("pyPropertyName", true); 
        //Check if the property whose field type is being changed is in fact exposed in the view or not
        if(aClassDef.isPropertyExposed(propertyName, aPRThread.getPublicAPI())) 
        {
          String propertyLable = aPropertyDefinition.getStringIfPresent("pyLabel", true);
          String propertyClassLabel = aClassDef.getLabel();
          String propertyClassName = aClassDef.getName();
          // The message key and its parameters are joined by tabs, in the order label, name, class
          // label, class name.
          result.setErrorMessageKey(String.format("pyFieldTypeChangeOptimizedInView\t%s\t%s\t%s\t%s", 
                                                   propertyLable, propertyName, 
                                                   propertyClassLabel, propertyClassName));
        }
      }
      // The result returned here succeeds if the class is not a view or the property is not
      // exposed.
      return result;
    }
    catch (DatabaseException e)
    {
      // A database error becomes a runtime exception that names the property and class, with the
      // cause kept.
      throw new PRRuntimeException(String.format("Unexpected database exception occurred while checking the property '%s' 's class '%s' is mapped to a view.", 
                                                 aPropertyDefinition.getStringIfPresent("pyPropertyName", true), aClassDef.getName()), e);
    }
  }
  
  /**
   * Check's whether the class is mapped to view or not
   * @param aClassDef Class definition 
   * @param aDatabase Database on which check has to take place
   * @return {@code true} if the class is mapped to view else false
   * @throws DatabaseException As Table Information is fetched from DB 
   */
  boolean isClassMappedToView(EngineClassDefinition.I aClassDef, EngineDatabase aDatabase) throws DatabaseException
  {
    boolean isMappedToView = false;
    //Database types 9 and 8 use data store table information
    if (aClassDef.getDatabaseType() == 9 || aClassDef.getDatabaseType() == 8)
    { 
      DataStoreTableInformation dataStoreTableInfo = ((ClassDefinitionImpl)aClassDef).getDataStoreTableInfo(aDatabase);
      if (dataStoreTableInfo.isView())
        isMappedToView = true;
    }
    else
    { 
      // Every other database type uses the general table information of the class definition.
      TableInformation tableInfo = aClassDef.getTableInfo(aDatabase);
      if (tableInfo.isView())
        isMappedToView = true;
    }
    return isMappedToView;
  }
}
