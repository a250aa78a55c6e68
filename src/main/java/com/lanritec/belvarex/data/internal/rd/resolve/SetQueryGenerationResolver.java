package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.data.external.rd.model.PageClass;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.rd.model.SubReport;
import com.lanritec.belvarex.data.internal.rd.utils.CommonUtils;
import com.lanritec.belvarex.data.internal.rd.utils.DatabaseUtils;
import com.lanritec.belvarex.data.internal.rd.utils.LogicUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ObjClassFilterUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ResolverUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.JoinType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolve. Portion of the report definition engine to resolve the report
 * dependencies such as Dynamic union optimization etc..
 *
 */
public class SetQueryGenerationResolver implements Resolver
{
  private static final String VERSION = ModuleVersion.register("$Id: SetQueryGenerationResolver.java 192537 2016-05-12 11:49:41Z jdoe $");

  final static LogHelper oLog = new LogHelper(SetQueryGenerationResolver.class);

  /**
   * Resolve.
   *
   * @param content the content
   * @param paramPage the param page
   * @param thread the thread
   */
  @Override
  public void resolve(ReportContent content, ParameterPage paramPage, PRThread thread)
  {
    // Metadata union runs first; it marks the report so that the dynamic union and merge steps
    // below see the flag.
    this.processMetadataUnion(content, thread);
    this.processDynamicUnion(content, paramPage, thread);

    if (content.getSetOperationInfo().isEmpty() || content.getSetQueries().isEmpty())
    {
      return;
    }

    // Only set queries without content get a copy of the parent content; queries created by
    // dynamic union receive theirs here.
    for (SubReport sr : content.getSetQueries())
    {
      if (sr.getContent() == null)
      {
        this.populateSetReportInfo(sr, content);
      }
    }

    /**
     * Remove duplicate prefix and associated class from set operation for
     * Federated reports and vertical fragmentation.
     */
    if (content.getBasicInfo().isMetadataUnion())
    {
      this.optimizeSetReports(content, thread);
    }
  }

  /**
   * Sets up a union defined by the report's set queries.
   *
   * @param content the content
   * @param thread the thread
   */
  private void processMetadataUnion(ReportContent content, PRThread thread)
  {

    // A set query is itself a member of a union, so it is not expanded again.
    if (content.getSetQueries().isEmpty() || content.getBasicInfo().isSetQuery())
    {
      return;
    }

    ClassDefinition classDef = thread.getDatabase().getClassDef(content.getBasicInfo().getClassName());
    if (classDef == null)
    {
      throw new IllegalArgumentException(thread.getPublicAPI().getLocalizedTextForParameterizedString("pxRequestor.pyMessageLabel", "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzClassDoesnotExist\t" + content.getBasicInfo().getClassName()));
    }

    // An abstract report class must be resolved to a concrete work pool class before the union is
    // built.
    if (!classDef.isConcrete())
    {
      this.resolveClass(content.getBasicInfo().getClassName(), content, thread);
    }

    content.getBasicInfo().setMetadataUnion(true);
    content.getFilterInfo().setUnionClassOverride(content.getBasicInfo().getClassName());

    // With no explicit set operation, one is built as "base UNION ALL p1 UNION ALL p2", where each
    // pN is a set query prefix.
    if (StringUtils.isBlank(content.getSetOperationInfo()))
    {
      content.setSetOperationInfo(content.getBasicInfo().getBaseTablePrefix());

      for (SubReport sr : content.getSetQueries())
      {
        this.validateClassName(sr.getClassName(), thread);
        // Set queries are combined with UNION ALL.
        content.setSetOperationInfo(content.getSetOperationInfo() + " UNION ALL " + sr.getPrefix());
      }
    }
    else
    {
      for (SubReport sr : content.getSetQueries())
      {
        this.validateClassName(sr.getClassName(), thread);
      }
    }

    if (content.getBasicInfo().isSummary())
    {
      content.getBasicInfo().setSummaryOnReport(true);
    }
  }

  /**
   * Process dynamic union.
   *
   * @param content the content
   * @param paramPage the param page
   * @param thread the thread
   */
  private void processDynamicUnion(ReportContent content, ParameterPage paramPage, PRThread thread)
  {
    if (!CommonUtils.isDynamicUnion(content))
    {
      return;
    }

    ClassDefinition classDef = thread.getDatabase().getClassDef(content.getBasicInfo().getClassName());
    // Rule- classes and their descendants cannot be used as dynamic union sources.
    if (!this.validSourceClass(classDef))
    {
      String message = "To use dynamic union, class should not be a descendent of Rule-";
      ValidationUtils.throwException(message, content);
      return;
    }

    content.getFilterInfo().setUnionClassOverride(content.getBasicInfo().getClassName());
    List<String> descendantClasses = ResolverUtils.getDescendantClasses(content.getBasicInfo().getClassName(), thread);

    if (!StringUtils.isBlank(content.getFilterInfo().getLogic()))
    {
      for (Filter f : content.getFilterInfo().getFilters())
      {
        if (f.getLeftOperand().getName().equals(".pxObjClass"))
        {
          if (!ObjClassFilterUtils.isObjClassORed(LogicUtils.getTokenListFromLogic(content.getFilterInfo().getLogic(), content.getFilterInfo().getFilters(), false, "", thread), f.getLogic()))
          {
            // The original logic is saved, wrapped in parentheses, only once as runtime logic,
            // before the filter is resolved.
            if (!StringUtils.isBlank(content.getFilterInfo().getLogic()) && StringUtils.isBlank(content.getFilterInfo().getRuntimeLogic()))
            {
              content.getFilterInfo().setRuntimeLogic("(" + content.getFilterInfo().getLogic() + ")");
            }

            // resolving the filter
            new FiltersResolver().resolveFilter(f, content, thread);
            if (f.getRightOperand().isLateResolve())
            {
              new RuntimeResolver().resolveFilterValue(f, content.getFilterInfo(), content, false, paramPage, thread);
            }

            // The descendant list is narrowed by this pxObjClass filter, and only the first such
            // filter is applied because of the break below.
            descendantClasses = new ObjClassOptimizer().applyFilter(descendantClasses, f, true);

            // Clear the runtime values resolved for this filter.
            f.getRuntimeValues().clear();
            break;
          }
          else
          {
            String msg = "pxObjClass cannot be associated with OR in the filter logic.";
            ValidationUtils.throwException(msg, content);
          }
        }
      }
    }

    // When no descendants remain and the class is abstract, the report class is resolved to the
    // work pool.
    if (descendantClasses.isEmpty() && !classDef.isConcrete())
    {
      this.resolveClass(content.getBasicInfo().getClassName(), content, thread);
    }

    Map<String, List> tableToClassMapping = this.getTableToClassMapping(descendantClasses, content, thread);
    this.initializeDynamicUnion(tableToClassMapping, content);
  }

  /**
   * Merges set reports that use the same table into the report already
   * mapped to that table.
   *
   * @param content the content
   * @param thread the thread
   */
  private void optimizeSetReports(ReportContent content, PRThread thread)
  {
    // Keyed by table name, so the first report to reach a table, the main report included, keeps
    // it, and later reports on the same table are merged into it.
    Map<String, String> tableToClassMapping = new HashMap<String, String>();
    Map<String, String> tableToPrefixMapping = new HashMap<String, String>();
    String mainRepClass = content.getBasicInfo().getClassName();
    String tableName = DatabaseUtils.getTableName(mainRepClass, thread);

    tableToClassMapping.put(tableName, mainRepClass);
    tableToPrefixMapping.put(tableName, content.getBasicInfo().getBaseTablePrefix());

    for (Iterator<SubReport> it = content.getSetQueries().iterator(); it.hasNext();)
    {
      SubReport sr = it.next();
      String subClass = sr.getContent().getBasicInfo().getClassName();
      String subTableName = DatabaseUtils.getTableName(subClass, thread);

      if (!tableToClassMapping.containsKey(subTableName))
      {
        tableToClassMapping.put(subTableName, subClass);
        tableToPrefixMapping.put(subTableName, sr.getPrefix());
        continue;
      }

      // The sub-report's prefix is dropped from the set operation before the sub-report itself is
      // removed, so the operation never refers to a missing query.
      String newSetQueryLogic = LogicUtils.removeTokenFromSetOperation(content.getSetOperationInfo(), sr.getPrefix());
      content.setSetOperationInfo(newSetQueryLogic);

      // Add the class to be processed in main report of if the prefix is common.
      String prefix = tableToPrefixMapping.get(subTableName);
      // The table is already served either by the main report or by an earlier set report; its
      // class is appended to whichever report owns that prefix.
      if (prefix.equals(content.getBasicInfo().getBaseTablePrefix()))
      {
        content.getFilterInfo().setUnionClassOverride(content.getFilterInfo().getUnionClassOverride() + "," + subClass);
      }
      else
      {
        for (Iterator<SubReport> iterator = content.getSetQueries().iterator(); iterator.hasNext();)
        {
          SubReport sub = iterator.next();
          if (prefix.equals(sub.getContent().getBasicInfo().getBaseTablePrefix()))
          {
            sub.getContent().getFilterInfo().setUnionClassOverride(sub.getContent().getFilterInfo().getUnionClassOverride() + "," + subClass);
            break;
          }
        }
      }

      // Removal goes through the iterator because the list is changed during the loop; removing
      // directly from the list would fail on the next step.
      it.remove();
    }
  }

  // Rule- classes, their descendants and Data-Rule-Summary are not valid
  // sources for a dynamic union.
  private boolean validSourceClass(ClassDefinition classDef)
  {
    return (classDef != null && !classDef.getAllAncestorClasses().contains("Rule-") && !classDef.getName().equals("Rule-") && !classDef.getName().equals("Data-Rule-Summary"));
  }

  /**
   * Resolves an abstract Work- or History-Work- class to the work pool class.
   *
   * @param className the class name
   * @param content the content
   * @param thread the thread
   */
  private void resolveClass(String className, ReportContent content, PRThread thread)
  {
    String workpool = content.getRuntimeInfo().getWorkPool();
    if (StringUtils.isBlank(workpool))
    {
      throw new IllegalArgumentException(thread.getPublicAPI().getLocalizedTextForParameterizedString("pxRequestor.pyMessageLabel", "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzInvalidWorkPool\t" + workpool));
    }

    ClassDefinition workClassDef = thread.getDatabase().getClassDef("Work-");
    ClassDefinition workHistoryClassDef = thread.getDatabase().getClassDef("History-Work-");
    String resolvedClassName = null;

    // Work- descendants map to the work pool, History-Work- descendants to "History-" plus the
    // work pool; any other abstract class is rejected.
    if (workClassDef.isAncestorOf(className))
    {
      resolvedClassName = workpool;
    }
    else if (workHistoryClassDef.isAncestorOf(className))
    {
      resolvedClassName = "History-" + workpool;
    }
    else
    {
      throw new IllegalArgumentException(thread.getPublicAPI().getLocalizedTextForParameterizedString("pxRequestor.pyMessageLabel", "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzRepWithAbstractClassCantbeResolvedtoConc\t" + className));
    }

    content.getBasicInfo().setClassName(resolvedClassName);
    // The entry with the empty page name stands for the primary page, so it is updated to the
    // resolved class.
    this.updatePagesAndClasses("", resolvedClassName, content.getPagesAndClasses());
  }

  private void updatePagesAndClasses(String prefix, String className, List<PageClass> pagesAndClasses)
  {
    for (PageClass pc : pagesAndClasses)
    {
      // Only the first matching page is updated.
      if (pc.getPageName().equals(prefix))
      {
        pc.setPageClass(className);
        break;
      }
    }
  }

  /**
   * Groups the classes by the table they are stored in.
   *
   * @param classes the classes
   * @param content the content
   * @param thread the thread
   * @return the classes for each table name
   */
  private Map<String, List> getTableToClassMapping(List<String> classes, ReportContent content, PRThread thread)
  {
    // Insertion order matters: the first entry becomes the main report and later entries become
    // UN1, UN2 and so on.
    Map<String, List> tableToClassMapping = new LinkedHashMap<String, List>();
    List mappedClasses = new ArrayList();
    String appliesToClass = content.getBasicInfo().getClassName();

    ClassDefinition appliesToClassDef = thread.getDatabase().getClassDef(appliesToClass);
    // An abstract applies-to class stands for the work pool, so the work pool class is what is
    // looked for in the list.
    if (!appliesToClassDef.isConcrete())
    {
      appliesToClass = content.getRuntimeInfo().getWorkPool();
    }

    // If a table lookup fails, the previous tableName is reused (or "" for the first), so the
    // class is grouped with the last table found.
    String tableName = "";
    // The applies-to class, if present, is mapped first.
    if (classes.contains(appliesToClass))
    {
      try
      {
        tableName = appliesToClassDef.getTable().getTableName();
      }
      catch (DatabaseException e)
      {
        oLog.error("Caught exception while getting the table to class maping ", e);
      }

      mappedClasses.add(appliesToClass);
      // The applies-to class is removed from the caller's list, which mutates descendantClasses,
      // so the loop below never maps it twice.
      classes.remove(appliesToClass);
      tableToClassMapping.put(tableName, mappedClasses);
    }

    for (String className : classes)
    {
      ClassDefinition classDef = thread.getDatabase().getClassDef(className);
      try
      {
        tableName = classDef.getTable().getTableName();
      }
      catch (DatabaseException e)
      {
        oLog.error("Caught exception while getting the table to class maping ", e);
      }

      mappedClasses = tableToClassMapping.get(tableName);
      if (mappedClasses == null)
      {
        mappedClasses = new ArrayList();
      }

      mappedClasses.add(className);
      tableToClassMapping.put(tableName, mappedClasses);
    }
    return tableToClassMapping;
  }

  /**
   * Initialize dynamic union.
   *
   * @param tableToClassMapping the table to class mapping
   * @param content the content
   */
  private void initializeDynamicUnion(Map<String, List> tableToClassMapping, ReportContent content)
  {
    if (tableToClassMapping.isEmpty())
    {
      // With no classes to union, the override set earlier in processDynamicUnion is cleared.
      content.getFilterInfo().setUnionClassOverride(null);
      return;
    }

    int index = 0;

    // Initialize the main report and subreports and fill up the logic
    for (List<String> classes : tableToClassMapping.values())
    {
      // Only the first table group becomes the main report; each further group adds a sub-report
      // and extends the set operation.
      if (index == 0)
      {
        this.processMainReport(classes, content);
      }
      else
      {
        this.processUnionReport(classes, content, index);
      }

      index++;
    }

    // Set summary on report : Need to set summary on report if we detect that main report has summary
    // The summary on report flag is to highlight that GroupBy and Having clauses would be used if
    // Dynamic union is applied.

    if (content.getBasicInfo().isSummary() && tableToClassMapping.size() > 1)
    {
      content.getBasicInfo().setSummaryOnReport(true);
    }
  }

  /**
   * Process main report.
   *
   * @param classes the classes
   * @param content the content
   */
  private void processMainReport(List<String> classes, ReportContent content)
  {
    // PC0 is the token for the main report table
    if (!content.getBasicInfo().isSubReport())
    {
      content.setSetOperationInfo("PC0");
    }
    else
    {
      content.setSetOperationInfo(content.getBasicInfo().getBaseTablePrefix());
    }

    // If the report class is not in the first table group, the group's first class replaces it, so
    // the main query reads a table in the union.
    if (!classes.contains(content.getBasicInfo().getClassName()))
    {
      content.getBasicInfo().setClassName(classes.get(0));
    }

    content.getFilterInfo().setUnionClassOverride(this.listToString(classes));
  }

  /**
   * Process union report.
   *
   * @param classes the classes
   * @param content the content
   * @param index the index
   */
  private void processUnionReport(List<String> classes, ReportContent content, int index)
  {
    // Prefixes run UN1, UN2 and onward, because index 0 is always taken by the main report.
    String prefix = "UN" + index;

    SubReport sr = new SubReport(prefix, "", this.listToString(classes), JoinType.NONE);

    String setOperation = content.getSetOperationInfo();
    // Distinct rows use UNION, which removes duplicates across tables; otherwise UNION ALL keeps
    // every row.
    if (content.getBasicInfo().isDistinctRows())
    {
      content.setSetOperationInfo(setOperation + " UNION " + prefix);
    }
    else
    {
      content.setSetOperationInfo(setOperation + " UNION ALL " + prefix);
    }
    content.getSetQueries().add(sr);
  }

  /**
   * List to string.
   *
   * @param listOfClasses the list of classes
   * @return the string
   */
  private String listToString(List<String> listOfClasses)
  {
    if (listOfClasses.isEmpty())
    {
      return "";
    }

    // List.toString yields "[A, B]", so stripping the first and last characters leaves "A, B", a
    // comma-and-space separated class list.
    String classes = listOfClasses.toString();
    classes = classes.substring(1);
    classes = classes.substring(0, classes.length() - 1);
    return classes;
  }

  /**
   * Validate class name.
   *
   * @param className the class name
   * @param thread the thread
   */
  private void validateClassName(String className, PRThread thread)
  {
    ClassDefinition classDef = thread.getDatabase().getClassDef(className);
    if (classDef == null)
    {
      throw new IllegalArgumentException(thread.getPublicAPI().getLocalizedTextForParameterizedString("pxRequestor.pyMessageLabel", "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzClassDoesnotExist\t" + className));
    }
  }

  /**
   * Gets the name of the resolver.
   *
   * @return name
   */
  @Override
  public String getName()
  {
    return "SetQueryGeneration";
  }

  private void populateSetReportInfo(SubReport sr, ReportContent content)
  {
    ReportContent setReportContent = new ReportContent(content);
    this.updateSetReportContent(sr, setReportContent, content);
  }

  private void updateSetReportContent(SubReport sr, ReportContent setReportContent, ReportContent content)
  {
    setReportContent.getBasicInfo().setBaseTablePrefix(sr.getPrefix());
    setReportContent.getBasicInfo().setResultsPageName(sr.getPrefix());
    setReportContent.getBasicInfo().setIgnoreOrder(true);
    String className = sr.getClassName();
    // For a class list such as "A,B" only "A" becomes the report class, while the full list still
    // goes into the union class override below.
    className = className.indexOf(",") > -1 ? className.substring(0, className.indexOf(",")) : className;
    // The first listed class becomes the report class.
    setReportContent.getBasicInfo().setClassName(className);
    setReportContent.getBasicInfo().setGroupOnSortOrder(true);
    setReportContent.getBasicInfo().setSetQuery(true);
    setReportContent.getBasicInfo().setParent(content);
    setReportContent.getBasicInfo().setRanked(false);
    // The work pool is set to the report class so that an abstract class on this set report
    // resolves to that class.
    setReportContent.getRuntimeInfo().setWorkPool(className);
    setReportContent.getFilterInfo().setUnionClassOverride(sr.getClassName());
    setReportContent.setSetOperationInfo("");
    setReportContent.getSetQueries().clear();
    // Sort field information is not required for set operation reports.
    setReportContent.getBasicInfo().setSortFields(false);

    if (content.getBasicInfo().isSummaryOnReport())
    {
      setReportContent.getBasicInfo().setSummaryOnReport(true);
    }

    if (content.getBasicInfo().isMetadataUnion())
    {
      setReportContent.getBasicInfo().setMetadataUnion(true);
    }

    sr.setContent(setReportContent);
  }

}
