package com.lanritec.belvarex.data.internal.reports;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.internal.reports.model.LinkPropertyInfo;
import com.lanritec.belvarex.data.internal.reports.model.StandardPropertyInfo;
import com.lanritec.belvarex.data.internal.reports.model.StreamPropertyInfo;
import com.lanritec.belvarex.data.internal.reports.model.SubreportPropertyInfo;
import com.lanritec.belvarex.data.internal.reports.utility.RDClipboardUtils;
import com.lanritec.belvarex.data.internal.reports.utility.RDCommonUtils;
import com.lanritec.belvarex.data.internal.reports.utility.RDDatabaseUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.Iterator;

/**
 * This class is used to resolve the group field according to the property type and sets the select,group and order
 * by clauses in step page.
 *
 */
public class GroupsResolver extends Resolver
{
  private static final String     VERSION                 = ModuleVersion.register("$Id: GroupsResolver.java 163643 2015-11-17 08:20:01Z jdoe $");
  private ClipboardPage           primaryPage;
  private Context                 context;
  private PRThread                thread;
  private PropertyHandler         streamPropertyHandler;
  private PropertyHandler         linkPropertyHandler;
  private FunctionHandler         funcAliasHandler;
  private int                     nTextCount, nBoolCount, nDateCount, nDateTimeCount, nTimeCount, nIntCount,
      nDecimalCount, nOrderbyCount;

  /**
   * All type counters start at zero so each instance numbers its aliases from 1.
   */
  private GroupsResolver(Context context, PropertyHandler streamPropertyHandler, PropertyHandler linkPropertyHandler, FunctionHandler funcAliasHandler)
  {
    nTextCount = 0;
    nBoolCount = 0;
    nDateCount = 0;
    nDateTimeCount = 0;
    nTimeCount = 0;
    nIntCount = 0;
    nDecimalCount = 0;
    nOrderbyCount = 0;
    this.context = context;
    this.primaryPage = context.getPrimaryPage();
    this.thread = context.getThread();
    this.streamPropertyHandler = streamPropertyHandler;
    this.linkPropertyHandler = linkPropertyHandler;
    this.funcAliasHandler = funcAliasHandler;
  }

  /**
   * Each call returns a new instance, so the alias counters are never shared between resolvers.
   */
  public static GroupsResolver getInstance(Context context, PropertyHandler streamPropertyHandler, PropertyHandler linkPropertyHandler, FunctionHandler funcAliasHandler)
  {
    return new GroupsResolver(context, streamPropertyHandler, linkPropertyHandler, funcAliasHandler);
  }

  /**
   * Preconditions for the GroupResolver process to proceed
   * @param stepPage -
   *            local context (containing the step page)
   * @param paramPage -
   *            additional input parameters
   * @throws SkipProcessingException
   */
  protected boolean isValidPreConditions(ClipboardPage stepPage, ParameterPage paramPage) throws SkipProcessingException
  {

    String isSummary = stepPage.getString(".pxIsSummary");
    // Any value other than "true", ignoring case, skips grouping for this step.
    if (isSummary.equalsIgnoreCase("true"))
    {
      return true;
    }

    return false;
  }

  /**
   * Post conditions for the GroupResolver process to proceed
   * @param stepPage -
   *            local context (containing the step page)
   * @param paramPage -
   *            additional input parameters
   * @throws SkipProcessingException
   */
  protected boolean isValidPostConditions(ClipboardPage stepPage, ParameterPage paramPage) throws SkipProcessingException
  {
    // Messages added while resolving, such as a missing subreport alias, stop further processing
    // with an exception instead of returning false.
    if (stepPage.hasMessages())
    {
      throw new SkipProcessingException("GroupsResolver");
    } else
    {
      return true;
    }

  }

  /**
   * @param stepPage -
   *            local context (containing the step page)
   * @param paramPage -
   *            additional input parameters
   */
  protected void resolveContent(ClipboardPage stepPage, ParameterPage paramPage) throws SkipProcessingException
  {
    // Find count of orderby from primary page.
    nOrderbyCount = primaryPage.getProperty(".pyFields.pyAggregate").size();
    // Group-by fields get ordinal positions after the aggregate fields. For example, with 2
    // aggregates the first group field is ordered as column 3.
    ClipboardProperty groupInfo = stepPage.getProperty(".pyFields.pyGroupBy");
    Iterator it = groupInfo.iterator();

    // The steps for each group page run in a fixed order. Later steps read values written by
    // earlier ones, such as pyRuntimeFieldName, pyIsFunction, pyIsUnexposed and pySelectClause.
    while (it.hasNext())
    {
      ClipboardPage groupPage = ((ClipboardProperty) it.next()).getPageValue();
      // Process Link Element
      processLinkProperty(groupPage);

      // Process alias, Function
      processAliasFunction(groupPage);

      resolveAliasFunction(groupPage, paramPage);

      // Process stream property
      resolveStreamProperty(groupPage);

      // Process groupby of the property
      resolveGroupBy(groupPage);

      // Process sortorder of the property
      setSortOrder(groupPage);

      // Frame the group by clause from select clause
      setGroupAndOrderClause(groupPage);

      // Assign the hashvalue of the column alias name
      setColumnAlias(groupPage);
    }
  }

  /**
   * Resolves a linked property and sets the runtime field name of the group by field.
   *
   * @param stepPage -
   *            local context (containing the step page)
   */
  private void processLinkProperty(ClipboardPage stepPage)
  {

    String fieldName = stepPage.getString(".pyGroupByField.pyFieldName");
    LinkPropertyInfo linkedPropInfo = (LinkPropertyInfo) linkPropertyHandler.process(fieldName, primaryPage);
    // A valid link property is replaced by its prefixed name. Otherwise the configured field name
    // is used as is.
    if (linkedPropInfo.isValidLinkProperty())
    {
      String linkedFieldName = linkedPropInfo.getPrefix() + linkedPropInfo.getPropertyName();
      stepPage.putString(".pyGroupByField.pyRuntimeFieldName", linkedFieldName);
    } else
    {
      stepPage.putString(".pyGroupByField.pyRuntimeFieldName", fieldName);
    }
  }

  /**
   * Process alias, Function if present
   *
   * @param stepPage -
   *            local context (containing the step page)
   */

  private void processAliasFunction(ClipboardPage stepPage)
  {
    // This relies on processLinkProperty having already set pyRuntimeFieldName.
    if (stepPage.getString(".pyGroupByField.pyRuntimeFieldName").startsWith("@@"))
    {
      // Here "@@" means SQL function to be added.
      ParameterPage paramPage = PREngineProvider.getSession().ctorParameterPage();
      paramPage.putString("pyFieldName", stepPage.getString(".pyGroupByField.pyRuntimeFieldName"));
      paramPage.putString("pyFunctionPageName", "pySQLFunction");
      paramPage.putString("bIgnoreEmptyParams", "false");

      // Process the function and return final SQL function
      funcAliasHandler.process(stepPage, paramPage);
    }
  }

  /**
   * Adds the pre-process fields like Select clause, DataType, ClassOfField
   *
   * @param stepPage -
   *            local context (containing the step page)
   * @param paramPage -
   *            additional input parameters
   */
  private void resolveAliasFunction(ClipboardPage stepPage, ParameterPage paramPage)
  {
    String isFunction = stepPage.getString(".pyIsFunction");

    // Fields that are not functions are handled by resolveStreamProperty and resolveGroupBy
    // instead.
    if (!isFunction.equalsIgnoreCase("true"))
    {
      return;
    }

    ClipboardPage functionPage = stepPage.getProperty("pySQLFunction").getPageValue();
    String strFieldName = funcAliasHandler.resolve(functionPage, paramPage, false);

    stepPage.putString("pySelectClause", strFieldName);

    String returnType = functionPage.getString("pyReturnType");
    stepPage.putString(".pyDataType", returnType);

    // Map the function's return type to the database column type and assign it to step page.
    stepPage.putString(".pyColumnDataType", RDDatabaseUtils.getDBColumnType(primaryPage.getString(".pyDatabaseType"), returnType));
    stepPage.putString(".pyClassOfField", primaryPage.getString(".pyClassName"));

    // For a subreport field that already has a column alias, only the actual property name is assigned
    if (primaryPage.getBoolean(".pyIsSubReport") && stepPage.getIfPresent(".pxColumnAlias") != null)
    {
      // Each type keeps its own counter, which is shared across all group fields in this resolver.
      // For example, the second Text function becomes pyTextValue(2).
      if (returnType.equalsIgnoreCase("Text") || returnType.equalsIgnoreCase("String"))
      {
        /*
         * Check for type of returntype, column alias should be in proper format as desired so using count variable.
         */
        stepPage.putString(".pyActualPropertyName", "pyTextValue(" + ++nTextCount + ")");
      } else if (returnType.equalsIgnoreCase("TrueFalse"))
      {
        stepPage.putString("pyActualPropertyName", "pyBooleanValue(" + ++nBoolCount + ")");
      } else if (returnType.equalsIgnoreCase("Date"))
      {
        stepPage.putString("pyActualPropertyName", "pyDateValue(" + ++nDateCount + ")");
      } else if (returnType.equalsIgnoreCase("DateTime"))
      {
        stepPage.putString("pyActualPropertyName", "pyDateTimeValue(" + ++nDateTimeCount + ")");
      } else if (returnType.equalsIgnoreCase("Time"))
      {
        stepPage.putString("pyActualPropertyName", "pyTimeValue(" + ++nTimeCount + ")");
      } else if (returnType.equalsIgnoreCase("Integer"))
      {
        stepPage.putString("pyActualPropertyName", "pyIntegerValue(" + ++nIntCount + ")");
      } else if (returnType.equalsIgnoreCase("Decimal") || returnType.equalsIgnoreCase("Double"))
      {
        stepPage.putString("pyActualPropertyName", "pyDecimalValue(" + ++nDecimalCount + ")");
      }
    } else
    {
      /*
       * Check for type of returntype, column alias should be in proper format as desired so using count variable.
       */
      if (returnType.equalsIgnoreCase("Text") || returnType.equalsIgnoreCase("String"))
      {
        stepPage.putString("pxColumnAlias", "pyTextValue(" + ++nTextCount + ")");
      } else if (returnType.equalsIgnoreCase("TrueFalse"))
      {
        stepPage.putString("pxColumnAlias", "pyBooleanValue(" + ++nBoolCount + ")");
      } else if (returnType.equalsIgnoreCase("Date"))
      {
        stepPage.putString("pxColumnAlias", "pyDateValue(" + ++nDateCount + ")");
      } else if (returnType.equalsIgnoreCase("DateTime"))
      {
        stepPage.putString("pxColumnAlias", "pyDateTimeValue(" + ++nDateTimeCount + ")");
      } else if (returnType.equalsIgnoreCase("Time"))
      {
        stepPage.putString("pxColumnAlias", "pyTimeValue(" + ++nTimeCount + ")");
      } else if (returnType.equalsIgnoreCase("Integer"))
      {
        stepPage.putString("pxColumnAlias", "pyIntegerValue(" + ++nIntCount + ")");
      } else if (returnType.equalsIgnoreCase("Decimal") || returnType.equalsIgnoreCase("Double"))
      {
        stepPage.putString("pxColumnAlias", "pyDecimalValue(" + ++nDecimalCount + ")");
      }
      stepPage.putString(".pyActualPropertyName", stepPage.getString(".pxColumnAlias"));
    }
  }

  /**
   * This method is used to resolve unexposed property
   *
   * @param stepPage -
   *            local context (containing the step page)
   */
  private void resolveStreamProperty(ClipboardPage stepPage)
  {

    String isFunction = stepPage.getString(".pyIsFunction");

    if (isFunction.equalsIgnoreCase("true"))
    {
      return;
    }

    String fieldName = stepPage.getString(".pyGroupByField.pyRuntimeFieldName");

    StreamPropertyInfo unexpPropInfo = (StreamPropertyInfo) streamPropertyHandler.process(fieldName, primaryPage);

    // This flag is written for every non-function field because resolveGroupBy reads it to decide
    // whether to skip.
    stepPage.putString(".pyIsUnexposed", unexpPropInfo.isValidUnexposedProperty() ? "true" : "false");

    if (unexpPropInfo.isValidUnexposedProperty() == true)
    {

      String propDataType = unexpPropInfo.getPropertyType();
      String propPrefix = unexpPropInfo.getPrefix();
      String propAlias = unexpPropInfo.getPropertyName();
      String propClassName = unexpPropInfo.getClassName();
      String propDBType = unexpPropInfo.getColumnType();

      stepPage.putString(".pySelectClause", RDClipboardUtils.getSQLForStreamAccess(propPrefix, propAlias, propDataType, primaryPage));
      stepPage.putString(".pyClassOfField", propClassName);
      stepPage.putString(".pyDataType", propDataType);
      stepPage.putString(".pyGroupByField.pyPrefix", propPrefix);
      stepPage.putString(".pyColumnDataType", propDBType);
      /*
       * The column alias is the property name without its first character.
       */
      if (!stepPage.getBoolean(".pyIsMappedColumn"))
        stepPage.putString(".pxColumnAlias", propAlias.substring(1));
      /*
       * For a subreport the actual property name is set the same way.
       *
       */
      if (primaryPage.getBoolean("pyIsSubReport"))
        stepPage.putString(".pyActualPropertyName", propAlias.substring(1));
    }
  }

  /**
   * This method is used to resolve the returnType of groupby field
   *
   * @param stepPage -
   *            local context (containing the step page)
   */
  private void resolveGroupBy(ClipboardPage stepPage)
  {
    String isFunction = stepPage.getString(".pyIsFunction");

    if (isFunction.equalsIgnoreCase("true"))
    {
      return;
    }

    String isUnexposed = stepPage.getString(".pyIsUnexposed");

    // Unexposed properties already received their select clause in resolveStreamProperty.
    if (isUnexposed.equalsIgnoreCase("true"))
    {
      return;
    }

    String strFieldName = stepPage.getString(".pyGroupByField.pyRuntimeFieldName");

    StandardPropertyInfo fieldInfo = RDClipboardUtils.getStandardPropInfo(strFieldName, primaryPage, context);

    String strPrefix = fieldInfo.getPrefix();
    String strDBFieldName = fieldInfo.getColumnName();
    String strPropertyName = fieldInfo.getPropertyName();
    String className = fieldInfo.getClassName();
    // An empty class name means the field is not a standard property, so it is looked for as a
    // subreport reference.
    if (className.equals(""))
    {
      String propRefType = RDClipboardUtils.getPropertyReferenceType(strFieldName, primaryPage);
      if (propRefType.equals("SubReportDirectReference") || propRefType.equals("SubReportColumnReference"))
      {
        stepPage.putString(".pySubReportReferenceType", propRefType);

        SubreportPropertyInfo colInfo = RDClipboardUtils.getSubReportAliasInfo(strFieldName, primaryPage, thread);
        /*
         * Add a message when the alias field for the subreport cannot be found.
         *
         */
        if (colInfo == null)
        {
          stepPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzSubReptChanged"));
          return;
        }

        stepPage.putString(".pyDataType", colInfo.getPropertyType());
        stepPage.putString(".pyColumnDataType", colInfo.getColumnType());
        stepPage.putString(".pyClassOfField", colInfo.getClassName());
        stepPage.putString(".pyActualPropertyName", colInfo.getPropertyName());
        stepPage.putString(".pySubReportPropertyPrefix", colInfo.getPrefix());
        strPropertyName = colInfo.getColumnAlias();
        // A subreport column whose join type is none cannot be grouped
        String subReptPrefix = strPrefix;
        // This uses the first pySubReportInfo entry whose pyPrefix matches the field's prefix.
        if ((((ClipboardPage) RDCommonUtils.findInPageList(subReptPrefix, "pyPrefix",
            primaryPage.getProperty(".pySource.pySubReportInfo")).get(0)).getString("pyJoinType")).equals("none"))
        {
          stepPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel","pzSubReptColInGrpByField"));
        }
      }
      // When the class name is empty, the column alias (if one was found) is used as both the
      // database field name and the column alias.
      strDBFieldName = strPropertyName;

    } else
    {
      stepPage.putString(".pyDataType", fieldInfo.getPropertyType());
      stepPage.putString(".pyColumnDataType", fieldInfo.getColumnType());
      stepPage.putString(".pyClassOfField", className);

      if (primaryPage.getBoolean(".pyIsSubReport"))
      {
        stepPage.putString(".pyActualPropertyName", strPropertyName);
      }
    }

    if ("CLOB".equalsIgnoreCase(stepPage.getString(".pyColumnDataType")))
    {
      stepPage.putString(".pyIsClob", "true");
    }
    // Only prefixes that differ from the base table are recorded and wrapped in double quotes. The
    // base prefix is used unchanged.
    if (!strPrefix.equals(primaryPage.getString("pyBaseTablePrefix")))
    {
      stepPage.putString(".pyGroupByField.pyPrefix", strPrefix);
      strPrefix = "\"" + strPrefix + "\"";
    }
    stepPage.putString(".pyGroupByField.pxDBFieldName", strDBFieldName.toUpperCase());

    stepPage.putString(".pySelectClause", strPrefix + "." + strDBFieldName);
    if (!stepPage.getBoolean(".pyIsMappedColumn"))
      stepPage.putString(".pxColumnAlias", strPropertyName);
  }

  /**
   * This method is used to apply sorting
   *
   * @param stepPage -
   *            local context (containing the step page)
   */
  private void setSortOrder(ClipboardPage stepPage)
  {
    // Increment count of orderby for this group by field.
    nOrderbyCount += 1;

    // A sort order of 0 or 99999 adds no order-by tag, but the field still gets a group-by tag
    // below.
    if ((stepPage.getInteger(".pyGroupByField.pySortOrder") != 99999) && (stepPage.getInteger(".pyGroupByField.pySortOrder") !=  0))
    {
      ClipboardProperty orderByTag = stepPage.getParentPage().getProperty(".pyOrderByTagsForAggregates");
      // The tags are keyed by the sort order prefixed with "A", like A1,A2,A3 ..so on.
      orderByTag.add("A" + stepPage.getString(".pyGroupByField.pySortOrder"), nOrderbyCount + "  " + stepPage.getString(".pyGroupByField.pySortType"));

    }
    ClipboardProperty grpByTag = stepPage.getParentPage().getProperty(".pyGroupByTagsForAggregates");
    // Assign the tag like A1,A2,A3 ..so on.
    grpByTag.add("A" + stepPage.getString(".pyGroupByField.pySortOrder"), stepPage.getString(".pySelectClause"));

  }

  /**
   * This method is used to set the group and order clause
   *
   * @param stepPage -
   *            local context (containing the step page)
   */
  private void setGroupAndOrderClause(ClipboardPage stepPage)
  {
    stepPage.putString(".pyGroupByClause", stepPage.getString(".pySelectClause"));
    // Orders by column position, not by expression, using the count set in setSortOrder.
    stepPage.putString(".pyOrderByClause", nOrderbyCount + " " + stepPage.getString(".pyGroupByField.pySortType"));
  }

  /**
   * This method is used to set column alias name
   *
   * @param stepPage -
   *            local context (containing the step page)
   */
  private void setColumnAlias(ClipboardPage stepPage)
  {
    String hashedValue = null;
    String isSubReport = primaryPage.getString(".pyIsSubReport");
    if (isSubReport.equalsIgnoreCase("true"))
    {
      String columnAlias = stepPage.getString(".pxColumnAlias");
      // Subreport aliases are lower-cased for POSTGRESQL and upper-cased for every other database
      // type.
      if (primaryPage.getString(".pyDatabaseType").equals("POSTGRESQL"))
      {
        columnAlias = columnAlias.toLowerCase();
      } else
      {
        columnAlias = columnAlias.toUpperCase();
      }
      stepPage.putString(".pxColumnAlias", columnAlias);

    }

    // For subreport references the hash is built from the actual property name instead of pxColumnAlias
    if (stepPage.getString("pySubReportReferenceType").contains("SubReport"))
    {
      hashedValue = RDCommonUtils.hashColumnAlias(stepPage.getString(".pyActualPropertyName"), stepPage.getString(".pxListSubscript"), "G");
    } else
    {
      hashedValue = RDCommonUtils.hashColumnAlias(stepPage.getString(".pxColumnAlias"), stepPage.getString(".pxListSubscript"), "G");
    }

    // A null hash leaves pyUseHashedValue unset.
    if (hashedValue != null)
    {
      stepPage.putString(".pyUseHashedValue", "true");
      stepPage.putString(".pyHashedValue", hashedValue);
    }
  }

}
