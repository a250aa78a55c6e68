/*
 * Turns a report's join definitions into resolved filter conditions. It first adds an INNER join
 * for each linked-property entry that has no join of its own, then resolves, checks and tokenizes
 * the filters of every join. resolveContent runs three steps in a fixed order:
 * performInitialization resets inherited state, resolveJoinsForLinkProperties adds joins to
 * .pySource.pyJoinInfo, and resolveJoins then walks that same list, so the generated joins are
 * handled along with the user's. Problems are recorded as messages on the step page or on the
 * enclosing report page, and isValidPostConditions turns any message on the step page into a
 * SkipProcessingException. Shared state such as primaryPage, thread, context, conditionIndex and
 * funcAliasHandler is inherited from FiltersResolver.
 */
package com.lanritec.belvarex.data.internal.reports;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.internal.reports.utility.RDClipboardUtils;
import com.lanritec.belvarex.data.internal.reports.utility.RDCommonUtils;
import com.lanritec.belvarex.data.internal.reports.utility.RDDatabaseUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *
 * This class scans the joins and
 *  resolves the joins as per the user specified join types
 *
 */
public class JoinsResolver extends FiltersResolver
{
  /**
   * Registers this file's revision identifier with ModuleVersion when the class loads.
   */
  private static final String VERSION = ModuleVersion.register("$Id: JoinsResolver.java 163643 2015-11-17 08:20:01Z developer $");
  private static final LogHelper oLog = new LogHelper(JoinsResolver.class);
  
  /**
   * Marks an operand as an alias function call; processAliasFunction only hands operands that
   * begin with it to funcAliasHandler.
   */
  private static final String FUNCTION_PREFIX = "@@";
  /**
   * @param context
   *          context on which it will execute
   * @param streamPropertyHandler
   *        PropertyHandler object
   * @param linkPropertyHandler
   *        PropertyHandler object
   * @param funcAliasHandler
   *        Function Handler 
   */
  private JoinsResolver(Context context, PropertyHandler streamPropertyHandler, PropertyHandler linkPropertyHandler, FunctionHandler funcAliasHandler)
  {
    super(context, streamPropertyHandler, linkPropertyHandler, funcAliasHandler);
  }

  /**
   * Factory used in place of the private constructor; each call builds a new resolver around the
   * given context and handlers.
   */
  public static JoinsResolver getInstance(Context context, PropertyHandler streamPropertyHandler, PropertyHandler linkPropertyHandler, FunctionHandler funcAliasHandler)
  {
    return new JoinsResolver(context, streamPropertyHandler, linkPropertyHandler, funcAliasHandler);
  }

  /**
   * Runs after resolution: any message on the step page, such as the database errors or duplicate
   * prefixes recorded by this class, ends in a SkipProcessingException naming this resolver;
   * otherwise it reports success.
   */
  protected boolean isValidPostConditions(ClipboardPage stepPage, ParameterPage paramPage) throws SkipProcessingException
  {
    if (stepPage.hasMessages())
    {
      throw new SkipProcessingException("JoinsResolver");
    }
    return true;
  }

  /**
   * Order matters: link-property joins must be in pyJoinInfo before resolveJoins walks it, or
   * their filters would never be resolved, validated or tokenized.
   */
  protected void resolveContent(ClipboardPage stepPage, ParameterPage paramPage) throws SkipProcessingException
  {
    performInitialization(stepPage, paramPage);
    resolveJoinsForLinkProperties(stepPage, paramPage);
    resolveJoins(stepPage, paramPage);
  }

  private void performInitialization(ClipboardPage stepPage, ParameterPage paramPage)
  {
    // Clears the inherited flag and sets conditionIndex to the current size of the content page's
    // .pyPreparedValues; with three prepared values already present it starts at 3.
    isObjClassFound = false;   
    ClipboardPage contentPage = RDClipboardUtils.getContentPage(primaryPage, thread);
    conditionIndex = contentPage.getProperty(".pyPreparedValues").size();
  }

  /**
   * Builds one temporary INNER join for each entry in .pySource.pyReportLinkPropInfo. Its filters
   * equate the linked class's gateway properties with the source properties, and pxObjClass
   * filters are added where a class stores that column.
   */
  private void resolveJoinsForLinkProperties(ClipboardPage stepPage, ParameterPage paramPage)
  {
    ClipboardProperty linkInfoProp = stepPage.getProperty(".pySource.pyReportLinkPropInfo");
    for (Iterator it = linkInfoProp.iterator(); it.hasNext();)
    {
      ClipboardProperty clipboardProperty = (ClipboardProperty) it.next();
      ClipboardPage linkInfoPage = clipboardProperty.getPageValue();

      String pyLinkedPrefix = linkInfoPage.getString("pyLinkedPrefix");
      String pyLinkedClass = linkInfoPage.getString("pyLinkedClass");
      String pyClassName = linkInfoPage.getString("pyClassName");
      String pyPropertyName = linkInfoPage.getString("pyPropertyName");
      String pyBasePrefix = linkInfoPage.getString("pyPrefix");
      String pyPagePrefix = linkInfoPage.getString("pyPagePrefix");
      String pyPageClass = linkInfoPage.getString("pyPageClass");

      ClipboardProperty joinInfoProp = stepPage.getProperty(".pySource.pyJoinInfo");
      // Skips link entries that already have a join. Join prefixes are stored in double quotes, so
      // the lookup wraps pyLinkedPrefix in quotes the same way.
      if (!RDCommonUtils.findInPageList("\"" + pyLinkedPrefix + "\"", ".pyPrefix", joinInfoProp).isEmpty())
      {
        continue;
      }

      // Fills a new join page taken at index -1, flags it temporary and gives it the primary
      // page's database name.
      ClipboardPage joinInfoPage = joinInfoProp.getPropertyValue(-1).getPageValue();
      joinInfoPage.putString(".pyTemporaryObject", "true");
      joinInfoPage.putString(".pyJoinType", "INNER");
      joinInfoPage.putString(".pyJoinClassName", pyLinkedClass);
      joinInfoPage.putString(".pyPrefix", "\"" + pyLinkedPrefix + "\"");
      joinInfoPage.putString(".pyDatabaseName", primaryPage.getString(".pyDatabaseName"));

      // add the filter.
      ClipboardPage joinInfoFiltersPage = joinInfoPage.getProperty(".pyFilters").getPageValue();
      ClipboardProperty joinInfoFilterProperty = joinInfoPage.getProperty(".pyFilters.pyFilter");
      ClipboardPage joinFilterPage = null;

      // Gateway mappings are read for the embedded page class when pyPageClass is non-empty, and
      // for the owning class otherwise.
      String classToUse = pyClassName;
      if (!pyPageClass.equals(""))
      {
        classToUse = pyPageClass;
      }

      // Each map entry becomes one equality filter. The key, under pyLinkedPrefix, is the right
      // operand; the value, under the base prefix and page prefix, is the left operand. For two
      // entries the labels are A and B, and the logic becomes A AND B.
      Map linkPropFilters = thread.getDictionary().getGatewayPropertyMap(classToUse, "." + pyPropertyName);
      Iterator iterLinkPropFilters = linkPropFilters.entrySet().iterator();
      char logicLabel = 'A';
      StringBuilder strFilterLogic = new StringBuilder();
      while (iterLinkPropFilters.hasNext())
      {
        Map.Entry joinInfo = (Map.Entry) iterLinkPropFilters.next();

        String strLogiclabel = Character.toString(logicLabel++);
        if (strFilterLogic.length() == 0)
        {
          strFilterLogic.append(strLogiclabel);
        }
        else
        {
          strFilterLogic.append(" AND " + strLogiclabel);
        }

        joinFilterPage = joinInfoFilterProperty.getPropertyValue(-1).getPageValue();
        joinFilterPage.putString(".pyFilterOperation", "=");
        joinFilterPage.putString(".pyIsRightOperandAFunction", "false");
        joinFilterPage.putString(".pyFilterValue", pyLinkedPrefix + "." + joinInfo.getKey());
        joinFilterPage.putString(".pyFilterName", pyBasePrefix + pyPagePrefix + (String) joinInfo.getValue());
        joinFilterPage.putString(".pyLogicLabel", strLogiclabel);
        joinFilterPage.putString(".pyIsLeftOperandAFunction", "false");
      }

      // Handle pxObjClass for base class
      boolean isObjClassExposed = true;
      // If the pxObjClass column lookup throws, the error is logged and stored as a step-page
      // message but the flag stays true, so the class filter is still added; the message later
      // makes isValidPostConditions throw.
      try
      {
        if (RDDatabaseUtils.getColumnForProperty(pyClassName, "pxObjClass", context) == null)
        {
          isObjClassExposed = false;         
        }
      }
      catch (DatabaseException ex)
      {
        oLog.debug(ex.getMessage());
        stepPage.addMessage(ex.getMessage());
      }

      boolean isMappedToExternal = false;
      try
      {
        ClassDefinition classDefinition = RDDatabaseUtils.getClassDefinition(pyClassName, context);
        if (classDefinition != null)
        {
          if (classDefinition.isMappedToExternalTable())
          {
            isMappedToExternal = true;
          }
        }
      }
      catch (DatabaseException ex)
      {
        oLog.debug(ex.getMessage());
        stepPage.addMessage(ex.getMessage());
      }

      // A class filter is added only for a class that has a pxObjClass column and is not mapped to
      // an external table. Its label is joined to the logic with AND, so it narrows every gateway
      // condition above.
      if (!isMappedToExternal && isObjClassExposed)
      {
        String filterOperation = "=";
        
        //check if this class is a class group, if yes then set filterOperation as StartsWith
        boolean bIsClassGroup = RDDatabaseUtils.isClassGroup(pyClassName, context);
        if (bIsClassGroup)
        {
          filterOperation = "StartsWith";
        }

        joinFilterPage = joinInfoFilterProperty.getPropertyValue(-1).getPageValue();
        joinFilterPage.putString(".pyFilterValue", pyClassName);
        joinFilterPage.putString(".pyLogicLabel", "\"PC0\"AutoAddedObjClass");
        joinFilterPage.putString(".pyFilterName", pyBasePrefix + ".pxObjClass");
        joinFilterPage.putString(".pyFilterOperation", filterOperation);

        strFilterLogic.append(" AND \"PC0\"AutoAddedObjClass");
      }

      // Handle pxObjClass for joined class
      isObjClassExposed = true;
      // Repeats the same checks for the linked class. Both flags are reset before this, so the
      // base-class results do not carry over. This filter always uses "=" and has no class-group
      // test.
      try
      {
        if (RDDatabaseUtils.getColumnForProperty(pyLinkedClass, "pxObjClass", context) == null)
        {
          isObjClassExposed = false;
        }
      }
      catch (DatabaseException ex)
      {
        oLog.debug(ex.getMessage());
        stepPage.addMessage(ex.getMessage());
      }

      isMappedToExternal = false;
      try
      {
        ClassDefinition classDefinition = RDDatabaseUtils.getClassDefinition(pyLinkedClass, context);
        if (classDefinition != null)
        {
          if (classDefinition.isMappedToExternalTable())
          {
            isMappedToExternal = true;
          }
        }
      }
      catch (DatabaseException ex)
      {
        oLog.debug(ex.getMessage());
        stepPage.addMessage(ex.getMessage());
      }

      if (!isMappedToExternal && isObjClassExposed)
      {
        joinFilterPage = joinInfoFilterProperty.getPropertyValue(-1).getPageValue();
        joinFilterPage.putString(".pyFilterValue", pyLinkedClass);
        joinFilterPage.putString(".pyLogicLabel", pyLinkedPrefix + "AutoAddedObjClass");
        joinFilterPage.putString(".pyFilterName", pyLinkedPrefix + ".pxObjClass");
        joinFilterPage.putString(".pyFilterOperation", "=");

        strFilterLogic.append(" AND " + pyLinkedPrefix + "AutoAddedObjClass");
      }

      // Both logic properties get the same text here; resolveJoins later replaces
      // pyFilterLogicRunTime with a parenthesized copy of pyFilterLogic.
      joinInfoFiltersPage.putString(".pyFilterLogic", strFilterLogic.toString());      
      joinInfoFiltersPage.putString(".pyFilterLogicRunTime", strFilterLogic.toString());
    }
  }

  /**
   * Walks every join in list order, including the ones just generated, resolves each filter and
   * then tokenizes the join's runtime logic. prefixList grows as joins are visited, so
   * validateJoinCondition accepts only prefixes of the current or earlier joins.
   */
  private void resolveJoins(ClipboardPage stepPage, ParameterPage paramPage)
  {
    ClipboardProperty joinProp = stepPage.getProperty(".pySource.pyJoinInfo");

    List<String> prefixList = new ArrayList<String>();
    for (Iterator it = joinProp.iterator(); it.hasNext();)
    {
      ClipboardProperty clipboardProperty = (ClipboardProperty) it.next();
      ClipboardPage joinPage = clipboardProperty.getPageValue();
      String pyPrefix = joinPage.getProperty("pyPrefix").getStringValue();
      String isFromSubReport = joinPage.getString("pyIsSubReportJoin");
      //remove double quotes if prefix name is enclosed within them
      String joinPrefix = pyPrefix;
      // After stripping, a quoted prefix and the same unquoted prefix count as equal in
      // prefixList.
      if (pyPrefix.startsWith("\"") && pyPrefix.endsWith("\""))
      {
        joinPrefix = pyPrefix.substring(1, pyPrefix.length() - 1);
      } 
      //Duplicate prefixes are allowed for SubReports; for class joins each prefix must be unique.
      if (!isFromSubReport.isEmpty() && isFromSubReport.equalsIgnoreCase("true"))
      {
        prefixList.add(joinPrefix);
      }
      else if (!prefixList.contains(joinPrefix))
      {
        prefixList.add(joinPrefix);
      }
      else
      {
        // A duplicate class-join prefix is logged and reported on the step page, but this join's
        // filters are still processed; the message makes the post-condition check throw.
        oLog.error("Duplicate prefix name encountered. Check the prefixes mentioned in all Class joins of Associations. They should be unique.");
        stepPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel","Duplicate prefix name encountered. Check the prefixes mentioned in all Class joins of Associations. They should be unique."));  
      }
      // Runtime logic is the stored logic in parentheses, so A AND B becomes (A AND B).
      String filterLogic = joinPage.getString(".pyFilters.pyFilterLogic");
      joinPage.putString(".pyFilters.pyFilterLogicRunTime" ,"("+filterLogic+")");
      
      ClipboardProperty filterProp = joinPage.getProperty(".pyFilters.pyFilter");
      for (Iterator itj = filterProp.iterator(); itj.hasNext();)
      {
        ClipboardProperty cp = (ClipboardProperty) itj.next();
        ClipboardPage filterPage = cp.getPageValue();
        // Each filter is resolved by the inherited resolveFilter, then its left and right alias
        // functions are expanded, and only then is it checked against the prefixes seen so far.
        resolveFilter(filterPage, paramPage, false);
        processAliasFunction(filterPage, true);
        processAliasFunction(filterPage, false);
        validateJoinCondition(filterPage, prefixList, isFromSubReport);
      }
      ClipboardPage filtersPage =joinPage.getProperty(".pyFilters").getPageValue();
      // Maps each filter's .pyLogicLabel to its page so that buildTokenListFromLogic can match the
      // labels in the runtime logic to their filters.
      Map hm = RDClipboardUtils.getMapForPageList(".pyLogicLabel", filtersPage.getProperty(".pyFilter"));
      RDClipboardUtils.buildTokenListFromLogic(filtersPage.getString(".pyFilterLogicRunTime"),null, true, hm,
        filtersPage, thread);
    }
  }
  
  /**
   * This method validates the join condition and verifies if the  prefix entered in the join_condition is referenced from valid prefix .
   * e.g if there are two class_joins , while defining the first class join you can only reference prefixes above current class.
   * @param joinConditionFilterPage
   * @param prefixList
   * @param isFromSubReport 
   */
  private void validateJoinCondition(ClipboardPage joinConditionFilterPage, List<String> prefixList, String isFromSubReport)
  {
    // Climbs parent pages until it reaches the report content page or the report definition page;
    // validation messages are attached there, not to the filter page.
    String className = joinConditionFilterPage.getClassName();
    ClipboardPage topPage = joinConditionFilterPage;
    while(!className.equals("Embed-ReportContent") && !className.equals("Rule-Obj-Report-Definition"))
    {
      topPage = topPage.getParentPage();
      className = topPage.getClassName();
    }
    String strPropertyVal = joinConditionFilterPage.getString(".pyFilterValue");
    String strProp = joinConditionFilterPage.getString(".pyFilterName");
    // The reference type of each operand decides which check applies. The prefix is the text
    // before the first dot, so D.pyID gives D.
    String referenceType = RDClipboardUtils.getPropertyReferenceType( strPropertyVal, topPage);
    String joinConditionLeftReferenceType = RDClipboardUtils.getPropertyReferenceType( strProp, topPage);
    //Join references on either side must use a previously defined prefix.
    //Subreport properties can not be used in class joins.
    if(isFromSubReport.isEmpty())
    {
      if(joinConditionLeftReferenceType.equalsIgnoreCase("JoinReference"))
      {
        String joinConditionleftPrefix = strProp.substring(0, strProp.indexOf("."));
        //if joinCondition prefix is not defined previously then add a message here
        if (!prefixList.contains(joinConditionleftPrefix))
        {
          topPage.addMessage(" Class join prefix [ " + joinConditionleftPrefix +" ] is referenced in a join condition above the join where it is defined." + "  You need to reorder the class joins.");
        }
      }
      else if(joinConditionLeftReferenceType.equalsIgnoreCase("SubReportColumnReference"))
      {
        String joinConditionleftPrefix = strProp.substring(0, strProp.indexOf("."));
        topPage.addMessage(" Subreport prefix [ " + joinConditionleftPrefix +" ] is referenced in a class join condition .  You can not use  subreports in the class joins.");
      }
      if(referenceType.equalsIgnoreCase("JoinReference"))
      {
        String joinConditionrightPrefix = strPropertyVal.substring(0, strPropertyVal.indexOf("."));
        //if joinCondition prefix is not defined previously then add a message here
        if (!prefixList.contains(joinConditionrightPrefix))
        {
          topPage.addMessage(" Class join prefix [ " + joinConditionrightPrefix +" ] is referenced in a join condition above the join where it is defined." + "  You need to reorder the class joins.");
        }
      }
      else if(referenceType.equalsIgnoreCase("SubReportColumnReference"))
      {
        String subreportColumnPrefix = strPropertyVal.substring(0, strPropertyVal.indexOf("."));
        topPage.addMessage(" Subreport prefix [ " + subreportColumnPrefix +" ] is referenced in a class join condition .  You can not use  subreports in the class joins.");
      }
    }
    else
    {
      if(isFromSubReport.equalsIgnoreCase("true"))
      {
        // In a subreport join, a subreport column on the right must belong to a prefix already in
        // prefixList; join references are not checked on this path.
        if(referenceType.equalsIgnoreCase("SubReportColumnReference"))
        {
          String subreportColumnPrefix = strPropertyVal.substring(0, strPropertyVal.indexOf("."));
          //if right hand side operand subreport column is not found previously then add a message here
          if(!prefixList.contains(subreportColumnPrefix))
          {
            topPage.addMessage(" Subreport join prefix [ " + subreportColumnPrefix +" ] is referenced in a Subreport join condition above the Subreport where it is defined." + "  You need to reorder the Subreports.");
          }
        }
      }
    }
    
  }

  /**
   * Resolves an alias function used as the left or right operand of a filter.
   * 
   * @param stepPage
   * @param isLeftOperand
   */
  private void processAliasFunction(ClipboardPage stepPage, boolean isLeftOperand)
  {
    // The right operand is skipped entirely when .pyIgnoreRHS is true.
    if (!isLeftOperand)
    {
      String ignoreRHS = stepPage.getString(".pyIgnoreRHS");
      if (ignoreRHS.equalsIgnoreCase("true"))
      {
        return;
      }
    }
    if (isLeftOperand)
    {
      // On a fresh parameter page the handler receives the operand text, the page to fill
      // (pyLeftOperandFunction here, pyRightOperandFunction for the right side) and
      // bIgnoreEmptyParams set to false.
      if (stepPage.getString(".pyFilterName").startsWith(FUNCTION_PREFIX))
      {
        ParameterPage paramPage = PREngineProvider.getSession().ctorParameterPage();
        paramPage.putString("pyFieldName", stepPage.getString(".pyFilterName"));
        paramPage.putString("pyFunctionPageName", "pyLeftOperandFunction");
        paramPage.putString("bIgnoreEmptyParams", "false");
        funcAliasHandler.process(stepPage, paramPage);
      }
    }
    else
    {
      if (stepPage.getString(".pyFilterValue").startsWith(FUNCTION_PREFIX))
      {
        ParameterPage paramPage = PREngineProvider.getSession().ctorParameterPage();
        paramPage.putString("pyFieldName",stepPage.getString(".pyFilterValue"));
        paramPage.putString("pyFunctionPageName", "pyRightOperandFunction");
        paramPage.putString("bIgnoreEmptyParams", "false");
        funcAliasHandler.process(stepPage, paramPage);
      }
    }
  }
}
