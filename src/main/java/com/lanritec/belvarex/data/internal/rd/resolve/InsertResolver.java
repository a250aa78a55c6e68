package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.data.external.rd.model.InsertInfo;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.rd.utils.CommonUtils;
import com.lanritec.belvarex.data.internal.rd.utils.DatabaseUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.belvarex.priv.database.sqlgen.model.InsertField;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.List;

/**
 * Performs resolution and validation for insert definitions. The definition
 * will have a target class to insert
 * into, and a set of target properties. Validation will ensure that there are
 * no issues with the target class and also
 * checks the target properties are inserted with correct data types.
 * Resolution will set the column names for the
 * insert.
 * 
 */
public class InsertResolver
  implements Resolver
{
  private static final String VERSION = ModuleVersion.register("$Id: InsertResolver.java 182112 2016-03-16 14:15:05Z SamExample $");

  static final LogHelper oLog = new LogHelper(InsertResolver.class);

  @Override
  public void resolve( ReportContent content, ParameterPage paramPage,
      PRThread thread )
  {
    // skip if this is not an INSERT with SELECT
    if ( content.getBasicInfo().isInsertWithSelect() == false)
    {
      return;
    }
    
    // nothing to resolve, we just need to validate and set information onto
    // the insert definition
    validateTargetClass( content, thread );
    validateTargetProperties( content, thread );
    // The tenant field is added after property validation so that it is not counted against the
    // selected columns.
    addTenantId ( content, thread );
  }

  /**
   * Perform validation for the target class. Be sure that the target class
   * exists as a mapped data class and that it
   * is not the same as the base class. Do not allow the application context
   * filter or "By Resolution" To be used
   * with insert.
   * 
   * @param content
   *          the report definition
   * @param thread
   *          the thread running the report
   */
  private void validateTargetClass( ReportContent content, PRThread thread )
  {
    // validate that the target class has been defined
    InsertInfo insertInfo = content.getInsertInfo();
    String targetClassName = insertInfo.getTargetClass();
    
    // 'By Resolution' or application context filters are not supported with insert
    if ( content.getBasicInfo().isFilterByRuleResolution() || content.getBasicInfo().isFilterOnAppContext() )
    {
      ValidationUtils.throwException(
          thread.getPublicAPI().getLocalizedTextForString(
              "pxRequestor.pyMessageLabel",
              "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzInvalidReportConfigiurationInsert\t"),
          content );    
    }

    ClassDefinition targetClassDef = null;
    try {
      targetClassDef = thread.getDatabase().getClassDef(
          targetClassName );
      // The target must exist and be mapped to an external table; otherwise the insert is
      // rejected.
      if ( targetClassDef == null || targetClassDef.isMappedToExternalTable() == false )
      {
        // This is not a defined class
        ValidationUtils.throwException(
            thread.getPublicAPI().getLocalizedTextForString(
                "pxRequestor.pyMessageLabel",
                "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzInvalidClassInsert\t"),
            content );
      }
    
      // Target class must be a descendant of Data- class
      ClassInfo indexClass = thread.getPublicAPI().getDictionary().getClassInfo("Data-");
      if ( indexClass.isAncestorOf(targetClassName) == false )
      {
        ValidationUtils.throwException(thread.getPublicAPI()
            .getLocalizedTextForString("pxRequestor.pyMessageLabel", "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzInvalidDataClassInsert\t"),
            content);
      }
      
      // check for cross-database
      String baseDBName = content.getBasicInfo().getDatabaseName();
      String targetDBName = targetClassDef.getDatabase();
      // Base and target must sit in join-compatible databases, since the insert and its select run
      // as a single statement.
      if (!ValidationUtils.isJoinCompatible(baseDBName, targetDBName) )
      {
        ValidationUtils.throwException(
            thread.getPublicAPI().getLocalizedTextForString(
                "pxRequestor.pyMessageLabel",
                "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzCrossDatabaseInsert\t"),
            content );
      }
    }
    catch ( DatabaseException ex )
    {
      // Database lookup failures are wrapped as an unexpected resolve error rather than reported
      // as a validation message.
      throw new UnexpectedResolveReportException(ex);
    }
    
    // Inserting into the report's own base class is rejected.
    if ( content.getBasicInfo().getClassName().equals(targetClassName) )
    {
      // Don't support same class insert
      ValidationUtils
          .throwException( thread.getPublicAPI().getLocalizedTextForString(
              "pxRequestor.pyMessageLabel",
              "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzSameClassInsert\t"),
          content );
    }
  }

  /**
   * Verify the number of target properties matches the number of input
   * properties. Also call to validate the data
   * types of the properties.
   * 
   * @param content
   *          the report definition
   * @param thread
   *          the thread running the report
   */
  private void validateTargetProperties( ReportContent content, PRThread thread )
  {
    InsertInfo insertInfo = content.getInsertInfo();
    int insertFieldsCount = insertInfo.getInsertFields().size();

    // For summary reports the selected columns are the group fields plus the aggregate fields, for
    // example 2 group and 1 aggregate must match 3 insert fields.
    if ( content.getBasicInfo().isSummary() )
    {
      int summaryFieldsCount = content.getAggregateFields().size()
          + content.getGroupFields().size();
      if ( summaryFieldsCount != insertFieldsCount )
      {
        // the column count mismatches for the insert
        ValidationUtils
            .throwException( thread
                .getPublicAPI()
                .getLocalizedTextForParameterizedString(
                    "pxRequestor.pyMessageLabel",
                    "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzColMismatchInsert\t"
                        + insertFieldsCount + "\t" + summaryFieldsCount ),
                content );
      }
    }
    else
    {
      // A ranked list report selects an extra rank column that is not inserted; the count is
      // raised by one to match it, and the rank field and ordering are marked to be ignored.
      if ( content.getBasicInfo().isRanked() )
      {
        // add an extra count for the ranked field
        insertFieldsCount++;
        content.getBasicInfo().setIgnoreRankField( true );
        content.getBasicInfo().setIgnoreOrder( true );
      }

      // For example, with 3 insert fields and ranking on, the list must hold 4 fields.
      if ( content.getListFields().size() != insertFieldsCount )
      {
        // the column count mismatches for the insert
        ValidationUtils
            .throwException( thread
                .getPublicAPI()
                .getLocalizedTextForParameterizedString(
                    "pxRequestor.pyMessageLabel",
                    "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzColMismatchInsert\t"
                        + insertFieldsCount + "\t"
                        + content.getListFields().size() ),
                content );
      }
    }

    // Type checks run only after the counts agree, because they index the source fields by the
    // insert field position.
    validateTargetPropertyDataTypes( content, thread );
  }

  /**
   * Validate the properties have compatible datatypes with the insertion
   * properties. Only top-level properties are
   * supported for insert, so check the reference type of the target property and
   * also be sure that the targetPropType
   * matches the input propertyType. Set the target column
   * name for the insert.
   * 
   * @param content
   *          the report definition
   * @param thread
   *          the thread running the report
   */
  private void validateTargetPropertyDataTypes( ReportContent content,
      PRThread thread )
  {
    InsertInfo insertInfo = content.getInsertInfo();
    String targetClassName = insertInfo.getTargetClass();
    List<InsertField> insertFields = insertInfo.getInsertFields();

    // fieldIndex pairs each insert field with the source field at the same position.
    int fieldIndex = 0;
    for ( InsertField field : insertFields )
    {
      String fieldName = field.getName();

      // validate top-level property
      ReferenceType refType = CommonUtils.getReferenceType( fieldName, content);
      // Only standard top-level properties can be inserted; page or list references are rejected.
      if ( refType != ReferenceType.STANDARD )
      {
        // must be a standard property for insert
        ValidationUtils
            .throwException( thread
                .getPublicAPI()
                .getLocalizedTextForParameterizedString(
                    "pxRequestor.pyMessageLabel",
                    "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzInvalidTopLevelPropertyInsert\t"
                        + fieldName ),
                content );
      }

      // compare property data types
      String propertyType = thread.getDictionary().fromDefinition(
          targetClassName, fieldName, "pyStringType" );
      
      // An empty string type means the property is not defined on the target class.
      if ("".equals(propertyType))
      {
        // property is not defined on the target class
        ValidationUtils.throwException( thread
                .getPublicAPI()
                .getLocalizedTextForParameterizedString(
                    "pxRequestor.pyMessageLabel",
                    "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzInvalidTopLevelPropertyInsert\t"
                        + fieldName ),
                content);
      }
      
      PropertyType targetPropType = PropertyType.enumOf( propertyType );

      if ( content.getBasicInfo().isSummary() )
      {
        int groupFieldsCount = content.getGroupFields().size();
        // In summary mode group fields come first, then aggregates; with 2 group fields, insert
        // field 3 maps to aggregate index 1.
        if ( groupFieldsCount > 0 && fieldIndex < groupFieldsCount )
        {
          validatePropertyInsertCompatible( targetPropType, content
              .getGroupFields().get( fieldIndex ).getPropertyType(), fieldName,
              content.getGroupFields().get( fieldIndex ).getPropertyName(),
              content, thread );
        }
        else
        {
          int aggIndex = fieldIndex - content.getGroupFields().size();
          validatePropertyInsertCompatible( targetPropType, content
              .getAggregateFields().get( aggIndex ).getPropertyType(),
              fieldName,
              content.getAggregateFields().get( aggIndex ).getPropertyName(),
              content, thread );
        }
      }
      else
      {
        validatePropertyInsertCompatible( targetPropType, content
            .getListFields().get( fieldIndex ).getPropertyType(), fieldName,
            content.getListFields().get( fieldIndex ).getPropertyName(),
            content, thread );
      }

      // get the column name for the field, it will be used during runtime
      String columnName = getColumnNameForProperty(targetClassName, fieldName,
          thread, content);
      // The resolved column name is kept on the field for the generated insert.
      field.setColumnName(columnName);

      fieldIndex++;
    }
  }

  /**
   * Ensure the target and source properties for insert have compatible data
   * types. The property types
   * must match, otherwise, throw an exception.
   * 
   * @param targetPropType
   *          the PropertyType for the target insert field
   * @param sourcePropType
   *          the PropertyType for the source requested field
   * @param targetProperty
   *          the name of the target insert field
   * @param sourceProperty
   *          the name of the source requested field
   * @param content
   *          the report definition
   * @param thread
   *          the thread running the report
   */
  private void validatePropertyInsertCompatible( PropertyType targetPropType,
      PropertyType sourcePropType, String targetProperty, String sourceProperty,
      ReportContent content, PRThread thread )
  {
    // Types must be identical; no widening or conversion is allowed between the source and target.
    if ( sourcePropType != targetPropType )
    {
      String msg = thread
          .getPublicAPI()
          .getLocalizedTextForParameterizedString(
              "pxRequestor.pyMessageLabel",
              "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzDataTypeMismatchInsert\t"
                  + targetProperty + "\t" + targetPropType.asString() + "\t"
                  + sourceProperty + "\t" + sourcePropType.asString() );

      ValidationUtils.throwException( msg, content );
    }
  }

  /**
   * Find the column name for the propertyName defined for the given class name.
   * 
   * @param className
   *          the target class for insert
   * @param propertyName
   *          the target property for insert
   * @param thread
   *          the thread running the report
   * @param content
   *          the report definition
   * @return the getColumnForProperty string from the database call
   */
  private String getColumnNameForProperty( String className,
      String propertyName, PRThread thread, ReportContent content )
  {
    String columnName = null;

    try
    {
      columnName = thread.getDatabase().getColumnForProperty( className,
          propertyName );
    }
    catch ( DatabaseException ex )
    {
      String msg = thread
          .getPublicAPI()
          .getLocalizedTextForParameterizedString(
              "pxRequestor.pyMessageLabel",
              "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzColumnInfoNotFound\t"
                  + propertyName + "\t" + className );

      // The database exception is logged only at debug level; the user sees the localized message
      // naming the property and class.
      if ( oLog.isDebugEnabled() )
      {
        oLog.debug( msg, ex );
      }
      
      ValidationUtils.throwException( msg, content );
    }

    return columnName;
  }
  
  /*
   * This will add the pzTenantId property to the target insert table if it has the column.
   */
  private void addTenantId(ReportContent content, PRThread thread)
  {
    // Outside a multi-tenant environment no tenant column is added.
    if ( !DataProviderBridge.get().isMultiTenantEnvironment())
    {
      return;
    }
    try {
      if ( DatabaseUtils.hasTenantId(content.getInsertInfo().getTargetClass(), thread))
      {
        content.getInsertInfo().setInsertTenantId( true );
        //add the insert field
        InsertField insf = new InsertField ("pzTenantId");
        insf.setColumnName("pzTenantId");
        // pzTenantId is added as both property and column name, after validation, so it has no
        // matching source field.
        content.getInsertInfo().getInsertFields().add(insf);
      }
    } catch (DatabaseException e) {
     // A failure checking for the tenant column is logged and wrapped as an unexpected resolve
     // error, so the insert does not proceed without the tenant field.
     oLog.error("Problem in checking if the class table has tenant id ", e );
     throw new UnexpectedResolveReportException(e);
    }
    
  }
  
  @Override
  public String getName()
  {
    return "Insert";
  }
}
