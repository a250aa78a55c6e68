/*
 * Builds a JSON-style text form of a ReportContent model by concatenating strings by hand, with no
 * JSON library involved. from() opens an object and appends one fragment per section in a fixed
 * order, and each fragment comes from a private convert method that returns a String. Nested
 * sections such as the source block, filters and sub-reports come from further convert calls, and
 * each sub-report calls back into from() for its embedded content. Each fragment adds its own
 * trailing separator, EOL after a member or NL when it closes its enclosing object, and every
 * scalar value goes through one of the q overloads.
 */
package com.lanritec.belvarex.data.internal.rd.convert;

import com.lanritec.belvarex.data.external.rd.model.Association;
import com.lanritec.belvarex.data.external.rd.model.BasicInfo;
import com.lanritec.belvarex.data.external.rd.model.FilterInfo;
import com.lanritec.belvarex.data.external.rd.model.Index;
import com.lanritec.belvarex.data.external.rd.model.Join;
import com.lanritec.belvarex.data.external.rd.model.Link;
import com.lanritec.belvarex.data.external.rd.model.PageClass;
import com.lanritec.belvarex.data.external.rd.model.PagingInfo;
import com.lanritec.belvarex.data.external.rd.model.Parameter;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.rd.model.SubReport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.ListField;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.List;

/**
 * Has only static members, so each conversion builds its output from the arguments alone and no
 * state carries over between calls.
 */
public class ReportContentJSONConverter
{

  /**
   * Being static final, the registration call runs once, when the class is first initialized.
   */
  private static final String VERSION = ModuleVersion.register("$Id: ReportContentJSONConverter.java 161649 2015-11-04 14:37:55Z jsmith $");

  final static LogHelper oLog = new LogHelper(ReportContentJSONConverter.class);

  /**
   * Empty, so the JSON gets no line breaks between members; the only newlines come from the
   * opening and closing braces in from().
   */
  private static final String  NL         = "";
  /**
   * Appended after every member that is followed by another member, so the commas between members
   * come from the fragments rather than from from().
   */
  private static final String  EOL        = ",";

  /**
   * Every section fragment ends with EOL except the paging fragment, which ends with NL, so paging
   * must stay the last section appended here. Adding a section after it would need paging to
   * switch to EOL. pContent, its BasicInfo, FilterInfo and PagingInfo, and each list it returns
   * must not be null, because their methods are called and the lists are iterated directly.
   */
  public static String from(final ReportContent pContent)
  {
    final StringBuilder json = new StringBuilder();

    json.append("{").append("\n");

    json.append(convertBasicInfo(pContent.getBasicInfo()));
    // The sort flag comes from BasicInfo rather than from the field list, so this section reads
    // both parts of the content.
    json.append(convertListFields(pContent.getListFields(), pContent.getBasicInfo().isSortFields()));
    json.append(convertFilters(false, pContent.getFilterInfo()));
    // Associations, indexes, joins, links, sub-reports and row keys are nested under pySource
    // instead of sitting at the top level.
    json.append(convertSource(pContent));
    json.append(convertPagesAndClass(pContent.getPagesAndClasses()));
    json.append(convertParameters(pContent.getParameters()));
    json.append(convertPrivileges(pContent.getPrivileges()));
    json.append(convertPaging(pContent.getPagingInfo()));

    // Sub-reports call from() recursively, so this closing brace and newline also end each
    // embedded pyContent value.
    json.append("}").append("\n");

    return json.toString();
  }

  /**
   * Emits the leading top-level members as flat key/value pairs with no wrapping braces, so the
   * caller's opening brace holds them directly. The last pair also ends with EOL because sections
   * follow.
   */
  private static String convertBasicInfo(final BasicInfo pInfo)
  {
    final StringBuilder sb = new StringBuilder();
    
    // The pxObjClass value is a constant literal that tags the object's kind; every nested object
    // below starts with its own constant tag in the same way.
    sb.append("\"pxObjClass\" : ").append(q("Embed-ReportContent")).append(EOL);
    sb.append("\"pyReportContentPageName\" : ").append(q(pInfo.getResultsPageName())).append(EOL);
    sb.append("\"pyClassName\" : ").append(q(pInfo.getClassName())).append(EOL);
    sb.append("\"pyIsSubReport\" : ").append(q(pInfo.isSubReport())).append(EOL);
    sb.append("\"pxIsSummary\" : ").append(q(pInfo.isSummary())).append(EOL);
    sb.append("\"pyGetDistinctRows\" : ").append(q(pInfo.isDistinctRows())).append(EOL);
    sb.append("\"pyQueryTimeoutValue\" : ").append(q(pInfo.getQueryTimeout())).append(EOL);
    sb.append("\"pyStartIndex\" : ").append(q(pInfo.getStartIndex())).append(EOL);
    sb.append("\"pyRowCount\" : ").append(q(pInfo.getRowCount())).append(EOL);
    sb.append("\"pyBaseTablePrefix\" : ").append(q(pInfo.getBaseTablePrefix())).append(EOL);
    sb.append("\"pyIsOrdered\" : ").append(q(pInfo.isOrdered())).append(EOL);
    sb.append("\"pyReportContainsRank\" : ").append(q(pInfo.isRanked())).append(EOL);
    sb.append("\"pyIsProcessed\" : ").append(q(pInfo.isProcessed())).append(EOL);
    sb.append("\"pzIgnoreOrdering\" : ").append(q(pInfo.isIgnoreOrder())).append(EOL);
    sb.append("\"pyQueryTimeoutInterval\" : ").append(q(pInfo.getQueryTimeoutInterval())).append(EOL);
    sb.append("\"pxMaxRecords\" : ").append(q(pInfo.getMaxRecords())).append(EOL);
    sb.append("\"pyDatabaseName\" : ").append(q(pInfo.getDatabaseName())).append(EOL);
    // A null database type becomes an empty quoted string, the same text q(String) returns for
    // null, so a missing enum value and a missing string look alike in the output.
    sb.append("\"pyDatabaseType\" : ").append(pInfo.getDatabaseType() != null ? q(pInfo.getDatabaseType().toString()) : "\"\"").append(EOL);
    sb.append("\"pxSchemaName\" : ").append(q(pInfo.getSchemaName())).append(EOL);

    return sb.toString();
  }

  /**
   * Wraps the field list in a pyFields object that also holds the sorting flag. An empty list
   * yields "pyListFields" : [] and the object is still written.
   */
  private static String convertListFields(final List<ListField> pFields, final boolean pNeedsSorting)
  {
    final StringBuilder sb = new StringBuilder();

    sb.append("\"pyFields\" : {").append(NL);
    sb.append("\"pxObjClass\" : ").append(q("Embed-ReportFields")).append(EOL);
    sb.append("\"pyFieldsNeedsSorting\" : ").append(q(pNeedsSorting)).append(EOL);

    sb.append("\"pyListFields\" : [").append(NL);
    // sep starts empty and becomes ", " after the first element, so commas appear only between
    // elements: two fields give {...}, {...} with no leading or trailing comma.
    String sep = NL;
    for (final ListField f : pFields)
    {
      sb.append(sep).append("{").append(NL);

      sb.append("\"pxObjClass\" : ").append(q("Embed-ReportListFields")).append(EOL);
      sb.append("\"pyFieldName\" : ").append(q(f.getName())).append(EOL);
      sb.append("\"pyFieldLabel\" : ").append(q(f.getLabel())).append(EOL);
      sb.append("\"pySortOrder\" : ").append(q(f.getSortOrder())).append(EOL);
      sb.append("\"pySortType\" : ").append(f.getSortType() != null ? q(f.getSortType().toString()) : "\"\"").append(EOL);
      sb.append("\"pyPreFix\" : ").append(q(f.getPrefix())).append(EOL);
      sb.append("\"pyClassOfField\" : ").append(q(f.getClassName())).append(EOL);
      sb.append("\"pxColumnAlias\" : ").append(q(f.getColumnAlias())).append(EOL);
      sb.append("\"pyPropertyName\" : ").append(q(f.getPropertyName())).append(EOL);
      sb.append("\"pxDBFieldName\" : ").append(q(f.getColumnName())).append(EOL);
      sb.append("\"pyDataType\" : ").append(f.getPropertyType() != null ? q(f.getPropertyType().asString()) : "\"\"").append(EOL);
      sb.append("\"pyColumnDataType\" : ").append(f.getColumnType() != null ? q(f.getColumnType().asString()) : "\"\"").append(EOL);
      sb.append("\"pyIsMappedColumn\" : ").append(q(f.isMappedColumn())).append(EOL);
      sb.append("\"pyHashedValue\" : ").append(q(f.getHashedValue())).append(EOL);
      sb.append("\"pxAutoGenColumnAlias\" : ").append(q(f.getGenColumnAlias())).append(EOL);
      sb.append("\"pzReferenceType\" : ").append(f.getReferenceType() != null ? q(f.getReferenceType().toString()) : "\"\"").append(EOL);
      sb.append("\"pzIsReadFromStream\" : ").append(q(f.isReadFromStream())).append(EOL);
      // The last member of each element ends with NL instead of EOL because the closing brace
      // follows right after it.
      sb.append("\"pzIsSubQuery\" : ").append(q(f.isSubQuery())).append(NL);

      sb.append("}");
      sep = ", ";
    }
    // The array is the last member of pyFields, so it takes NL and the closing brace of pyFields
    // carries the EOL.
    sb.append("]").append(NL);

    sb.append("}").append(EOL);

    return sb.toString();
  }

  /**
   * Writes each page/class pair as its own small object. Order follows the list's iteration order,
   * and duplicate entries are written once each.
   */
  private static String convertPagesAndClass(final List<PageClass> pPagesAndClasses)
  {
    final StringBuilder sb = new StringBuilder();

    sb.append("\"pyPagesAndClasses\" : [").append(NL);
    String sep = NL;
    for (final PageClass pc : pPagesAndClasses)
    {
      sb.append(sep).append("{").append(NL);
      sb.append("\"pxObjClass\" : ").append(q("Embed-PagesAndClasses")).append(EOL);
      sb.append("\"pyPagesAndClassesPage\" : ").append(q(pc.getPageName())).append(EOL);
      sb.append("\"pyPagesAndClassesClass\" : ").append(q(pc.getPageClass())).append(NL);

      sb.append("}");
      sep = ", ";
    }
    sb.append("]").append(EOL);

    return sb.toString();
  }

  /**
   * Also called for each sub-report's parameters, so a change here alters both the top-level
   * pyParameters array and the one inside every sub-report.
   */
  private static String convertParameters(final List<Parameter> pParameters)
  {
    final StringBuilder sb = new StringBuilder();

    sb.append("\"pyParameters\" : [").append(NL);
    String sep = NL;
    for (final Parameter p : pParameters)
    {
      sb.append(sep).append("{").append(NL);
      sb.append("\"pxObjClass\" : ").append(q("Embed-MethodParams")).append(EOL);
      sb.append("\"pyParametersParamName\" : ").append(q(p.getName())).append(EOL);
      sb.append("\"pyParametersParamType\" : ").append(p.getType() != null ? q(p.getType().asString()) : "\"\"").append(EOL);
      sb.append("\"pyParametersParamDefaultValue\" : ").append(q(p.getDefaultValue())).append(NL);

      sb.append("}");
      sep = ", ";
    }
    sb.append("]").append(EOL);

    return sb.toString();
  }

  /**
   * Each privilege string becomes a one-member object rather than a bare string element, so a list
   * ["A", "B"] yields two objects with pyPrivilegeName "A" and "B".
   */
  private static String convertPrivileges(final List<String> pPrivileges)
  {
    final StringBuilder sb = new StringBuilder();

    sb.append("\"pySecurity\" : {").append(NL);
    sb.append("\"pxObjClass\" : ").append(q("Embed-ReportSecurity")).append(EOL);

    // The privilege array is the last member of pySecurity and therefore ends with NL; the
    // security object itself ends with EOL because paging follows.
    sb.append("\"pyPrivilegeList\" : [").append(NL);
    String sep = NL;
    for (final String privilege : pPrivileges)
    {
      sb.append(sep).append("{").append(NL);
      sb.append("\"pxObjClass\" : ").append(q("Embed-Rule-PrivilegeSecurity")).append(EOL);
      sb.append("\"pyPrivilegeName\" : ").append(q(privilege)).append(NL);

      sb.append("}");
      sep = ", ";
    }
    sb.append("]").append(NL);

    sb.append("}").append(EOL);

    return sb.toString();
  }

  /**
   * The only section whose closing brace takes NL instead of EOL, which is what lets from() close
   * the top-level object right after it.
   */
  private static String convertPaging(final PagingInfo pPaging)
  {
    final StringBuilder sb = new StringBuilder();

    sb.append("\"pyPaging\" : {").append(NL);

    sb.append("\"pxObjClass\" : ").append(q("Embed-ReportPaging")).append(EOL);
    sb.append("\"pyPagingEnabled\" : ").append(q(pPaging.isEnabled())).append(EOL);
    sb.append("\"pyPageIndex\" : ").append(q(pPaging.getIndex())).append(EOL);
    sb.append("\"pyPageSize\" : ").append(q(pPaging.getSize())).append(EOL);
    sb.append("\"pyReturnTotalResultCount\" : ").append(q(pPaging.isReturnTotalCount())).append(NL);

    sb.append("}").append(NL);

    return sb.toString();
  }

  /**
   * The implementation-class flag and the row-key flag are read from BasicInfo even though they
   * are written inside pySource, so this method takes the whole content rather than a single part.
   */
  private static String convertSource(final ReportContent pContent)
  {
    final StringBuilder sb = new StringBuilder();
    sb.append("\"pySource\" : {").append(NL);
    sb.append("\"pxObjClass\" : ").append(q("Embed-ReportSource")).append(EOL);
    sb.append("\"pyUseImplementationClass\" : ").append(q(pContent.getBasicInfo().isUseImplementationClass())).append(EOL);
    sb.append(convertAssociations(pContent.getAssociations()));
    sb.append(convertIndexes(pContent.getIndexes()));
    sb.append(convertJoins(pContent.getJoins()));
    sb.append(convertLinks(pContent.getLinks()));
    sb.append(convertSubReports(pContent.getSubreports()));
    // Row keys combine a boolean from BasicInfo with the key list held directly on the content.
    sb.append(convertRowKeys(pContent.getBasicInfo().getRowKeys(), pContent.getRowKeys()));
    sb.append("}").append(EOL);
    return sb.toString();
  }

  /**
   * Association lists of any length, including empty, produce an array member followed by EOL,
   * since more pySource members follow.
   */
  private static String convertAssociations(final List<Association> pAssociations)
  {
    final StringBuilder sb = new StringBuilder();

    sb.append("\"pyAssociations\" : [").append(NL);
    String sep = NL;
    for (final Association asn : pAssociations)
    {
      sb.append(sep).append("{").append(NL);
      sb.append("\"pxObjClass\" : ").append(q("Embed-ReportAssociation")).append(EOL);
      sb.append("\"pyPurpose\" : ").append(q(asn.getPurpose())).append(EOL);
      sb.append("\"pyAssociatedClass\" : ").append(q(asn.getAssociatedClass())).append(EOL);
      sb.append("\"pyDatabaseName\" : ").append(q(asn.getDatabaseName())).append(NL);
      sb.append("}");
      sep = ", ";
    }
    sb.append("]").append(EOL);
    return sb.toString();
  }

  /**
   * Each index object ends with a nested pyFilters object instead of a scalar member.
   */
  private static String convertIndexes(final List<Index> pIndexes)
  {
    final StringBuilder sb = new StringBuilder();

    sb.append("\"pyIndexInfo\" : [").append(NL);
    String sep = NL;
    for (final Index idx : pIndexes)
    {
      sb.append(sep).append("{").append(NL);
      sb.append("\"pxObjClass\" : ").append(q("Embed-ReportIndexInfo")).append(EOL);
      sb.append("\"pyPrefix\" : ").append(q(idx.getPrefix())).append(EOL);
      sb.append("\"pyIndexName\" : ").append(q(idx.getName())).append(EOL);
      sb.append("\"pyIndexType\" : ").append(idx.getType() != null ? q(idx.getType().asString()) : "\"\"").append(EOL);
      sb.append("\"pyIndexClassName\" : ").append(q(idx.getIndexClass())).append(EOL);
      // Passing true makes the filters object close with NL, because it is the last member of the
      // index object and the brace appended next closes that object.
      sb.append(convertFilters(true, idx.getFilterInfo()));
      sb.append("}");
      sep = ", ";
    }
    sb.append("]").append(EOL);
    return sb.toString();
  }

  /**
   * Join objects follow the same layout as index objects: scalar members, then a nested filters
   * object as the final member.
   */
  private static String convertJoins(final List<Join> pJoins)
  {
    final StringBuilder sb = new StringBuilder();

    sb.append("\"pyJoinInfo\" : [").append(NL);
    String sep = NL;
    for (final Join j : pJoins)
    {
      sb.append(sep).append("{").append(NL);
      sb.append("\"pxObjClass\" : ").append(q("Embed-ReportJoins")).append(EOL);
      sb.append("\"pyPrefix\" : ").append(q(j.getPrefix())).append(EOL);
      sb.append("\"pyJoinType\" : ").append(j.getType() != null ? q(j.getType().asString()) : "\"\"").append(EOL);
      sb.append("\"pyJoinClassName\" : ").append(q(j.getClassName())).append(EOL);
      sb.append("\"pyDatabaseName\" : ").append(q(j.getDatabaseName())).append(EOL);
      sb.append("\"pzIsSubQuery\" : ").append(q(j.isSubQuery())).append(EOL);
      // true again, because the nested filters object is the last member before this join's
      // closing brace.
      sb.append(convertFilters(true, j.getFilterInfo()));
      sb.append("}");
      sep = ", ";
    }
    sb.append("]").append(EOL);
    return sb.toString();
  }

  /**
   * Link members are all plain strings, so each goes through q(String) and null parts become "".
   */
  private static String convertLinks(final List<Link> pLinks)
  {
    final StringBuilder sb = new StringBuilder();

    sb.append("\"pyReportLinkPropInfo\" : [").append(NL);
    String sep = NL;
    for (final Link link : pLinks)
    {
      sb.append(sep).append("{").append(NL);
      sb.append("\"pxObjClass\" : ").append(q("Embed-ReportLinkInfo")).append(EOL);
      sb.append("\"pyPrefix\" : ").append(q(link.getPrefix())).append(EOL);
      sb.append("\"pyPropertyName\" : ").append(q(link.getPropertyName())).append(EOL);
      sb.append("\"pyClassName\" : ").append(q(link.getClassName())).append(EOL);
      sb.append("\"pyPagePrefix\" : ").append(q(link.getPagePrefix())).append(EOL);
      sb.append("\"pyPageClass\" : ").append(q(link.getPageClass())).append(EOL);
      sb.append("\"pyLinkedPrefix\" : ").append(q(link.getLinkedPrefix())).append(EOL);
      sb.append("\"pyLinkedClass\" : ").append(q(link.getLinkedClass())).append(NL);
      sb.append("}");
      sep = ", ";
    }
    sb.append("]").append(EOL);
    return sb.toString();
  }

  /**
   * Each sub-report embeds a full report-content object and then its own columns, parameters and
   * filters. How deep the nesting goes depends on how deeply the content's sub-reports contain
   * further sub-reports.
   */
  private static String convertSubReports(final List<SubReport> pSubReports)
  {
    final StringBuilder sb = new StringBuilder();

    sb.append("\"pySubReportInfo\" : [").append(NL);
    String sep = NL;
    for (final SubReport sr : pSubReports)
    {
      sb.append(sep).append("{").append(NL);
      sb.append("\"pxObjClass\" : ").append(q("Embed-SubReportInfo")).append(EOL);
      sb.append("\"pyPrefix\" : ").append(q(sr.getPrefix())).append(EOL);
      sb.append("\"pyReportName\" : ").append(q(sr.getName())).append(EOL);
      sb.append("\"pyJoinType\" : ").append(sr.getType() != null ? q(sr.getType().asString()) : "\"\"").append(EOL);
      sb.append("\"pyClassName\" : ").append(q(sr.getClassName())).append(EOL);
      sb.append("\"pyIgnoreOriginalFilters\" : ").append(q(sr.isIgnoreFilters())).append(EOL);
      sb.append("\"pyReturnMultipleRows\" : ").append(q(sr.isMultipleRows())).append(EOL);

      // The recursive call returns a complete object ending in "}\n", which is placed as the value
      // of pyContent with EOL after it.
      final String embeddedContent = ReportContentJSONConverter.from(sr.getContent());
      sb.append("\"pyContent\" : ").append(embeddedContent).append(EOL);

      sb.append(convertColumns(sr.getColumns()));
      sb.append(convertParameters(sr.getParameters()));
      // Called with false, so the filters object closes with EOL even though the sub-report's
      // closing brace comes right after it.
      sb.append(convertFilters(false, sr.getFilterInfo()));
      sb.append("}");
      sep = ", ";
    }
    sb.append("]").append(EOL);
    return sb.toString();
  }

  /**
   * Called only from convertSubReports, once for each sub-report.
   */
  private static String convertColumns(final List<SubReport.Column> pColumns)
  {
    final StringBuilder sb = new StringBuilder();

    sb.append("\"pyColumns\" : [").append(NL);
    String sep = NL;
    for (final SubReport.Column column : pColumns)
    {
      sb.append(sep).append("{").append(NL);
      sb.append("\"pxObjClass\" : ").append(q("Embed-SubReportColumns")).append(EOL);
      sb.append("\"pyFieldName\" : ").append(q(column.getName())).append(EOL);
      sb.append("\"pyEchoFieldName\" : ").append(q(column.getEchoName())).append(EOL);
      sb.append("\"pyAlias\" : ").append(q(column.getAlias())).append(EOL);
      sb.append("\"pyPrefix\" : ").append(q(column.getPrefix())).append(EOL);
      sb.append("\"pyDataType\" : ").append(column.getPropertyType() != null ? q(column.getPropertyType().asString()) : "\"\"").append(EOL);
      sb.append("\"pxAlias\" : ").append(q(column.getRuntimeAlias())).append(EOL);
      sb.append("\"pzIsSourceStream\" : ").append(q(column.isStreamAccess())).append(EOL);
      sb.append("}");
      sep = ", ";
    }
    sb.append("]").append(EOL);
    return sb.toString();
  }

  /**
   * pLastTag only picks the text after the closing brace: NL when the filters object is the last
   * member of its enclosing object, EOL when more members follow. fInfo, its filter list, and each
   * filter's left and right operands must not be null, because their methods are called directly.
   */
  private static String convertFilters(final boolean pLastTag, final FilterInfo fInfo)
  {
    final StringBuilder sb = new StringBuilder();

    sb.append("\"pyFilters\" : {").append(NL);
    sb.append("\"pxObjClass\" : ").append(q("Embed-ReportFilters")).append(EOL);
    // Writes both the design-time and the run-time logic strings, each quoted separately.
    sb.append("\"pyFilterLogic\" : ").append(q(fInfo.getLogic())).append(EOL);
    sb.append("\"pyFilterLogicRunTime\" : ").append(q(fInfo.getRuntimeLogic())).append(EOL);
    sb.append("\"pyFilter\" : [").append(NL);
    String sep = NL;
    for (final Filter f : fInfo.getFilters())
    {
      sb.append(sep).append("{").append(NL);

      sb.append("\"pxObjClass\" : ").append(q("Embed-ReportFilter")).append(EOL);
      // The filter's name comes from the left operand and its value from the right operand's name,
      // so both operands must be present even before the LHS and RHS blocks below.
      sb.append("\"pyFilterName\" : ").append(q(f.getLeftOperand().getName())).append(EOL);
      sb.append("\"pyEchoFilterName\" : ").append(q(f.getEchoName())).append(EOL);
      sb.append("\"pyFilterValue\" : ").append(q(f.getRightOperand().getName())).append(EOL);
      sb.append("\"pyFilterOperation\" : ").append(f.getOperationType() != null ? q(f.getOperationType().asString()) : "\"\"").append(EOL);
      sb.append("\"pyLogicLabel\" : ").append(q(f.getLogic())).append(EOL);
      sb.append("\"pyUseNullIfEmpty\" : ").append(q(f.useNullIfEmpty())).append(EOL);
      sb.append("\"pyCaseInsensitive\" : ").append(q(f.isCaseInsensitive())).append(EOL);
      sb.append("\"pyIgnoreRHS\" : ").append(q(f.isIgnoreRHS())).append(EOL);
      sb.append("\"pyConvertedFilterValue\" : ").append(q(f.getConvertedValue())).append(EOL);
      sb.append("\"pyIsDTInComplete\" : ").append(q(f.isDateIncomplete())).append(EOL);
      // A null runtime name becomes "" here, before quoting, instead of through the null branch of
      // q(String). Both paths produce the same empty quoted string.
      sb.append("\"pyRunTimeFilterName\" : ").append(q(f.getRuntimeName() != null ? f.getRuntimeName().get() : "")).append(EOL);
      sb.append("\"pyRunTimeFilterOperation\" : ").append(f.getRuntimeOperation() != null ? q(f.getRuntimeOperation().asString()) : "\"\"").append(EOL);

      // Runtime values are joined into one quoted string instead of a JSON array: values a and b
      // become "a, b", and an empty list becomes "". A value that itself contains ", " cannot be
      // told apart from two values.
      final StringBuilder runtimeValues = new StringBuilder();
      String seperator = "";
      for (final Value runtimeValue : f.getRuntimeValues())
      {
        runtimeValues.append(seperator);
        runtimeValues.append(runtimeValue.get());
        seperator = ", ";
      }
      sb.append("\"pyRunTimeFilterValue\" : ").append(q(runtimeValues.toString())).append(EOL);

      // The sub-query flag is taken from the right operand, not from the filter itself.
      sb.append("\"pzIsSubQuery\" : ").append(q(f.getRightOperand().isSubQuery())).append(EOL);

      // LHS

      final Filter.SelectionField leftOperand = f.getLeftOperand();

      // Describes the left operand member by member, so its prefix, property, column, reference
      // and types can be read back separately from pyFilterName.
      sb.append("\"pzLHSPrefix\" : ").append(q(leftOperand.getPrefix())).append(EOL);
      sb.append("\"pzLHSPropertyName\" : ").append(q(leftOperand.getPropertyName())).append(EOL);
      sb.append("\"pzLHSColumnName\" : ").append(q(leftOperand.getColumnName())).append(EOL);
      sb.append("\"pzLHSReference\" : ").append(q(leftOperand.getReference())).append(EOL);
      sb.append("\"pzLHSPropertyType\" : ").append(leftOperand.getPropertyType() != null ? q(leftOperand.getPropertyType().asString()) : "\"\"").append(EOL);
      sb.append("\"pzLHSColumnType\" : ").append(leftOperand.getColumnType() != null ? q(leftOperand.getColumnType().asString()) : "\"\"").append(EOL);
      sb.append("\"pzLHSReferenceType\" : ").append(leftOperand.getReferenceType() != null ? q(leftOperand.getReferenceType().toString()) : "\"\"").append(EOL);
      sb.append("\"pzLHSIsReadFromStream\" : ").append(q(leftOperand.isReadFromStream())).append(EOL);

      sb.append("\"pzLHSIsUpperCase\" : ").append(q(leftOperand.isUpperCase())).append(EOL);
      sb.append("\"pzLHSIsSourceStream\" : ").append(q(leftOperand.isSourceStream())).append(EOL);

      // RHS

      final Filter.SelectionField rightOperand = f.getRightOperand();

      // Mirrors the left-operand block key for key, with the RHS prefix in place of LHS, so the
      // two sides can be compared member by member.
      sb.append("\"pzRHSPrefix\" : ").append(q(rightOperand.getPrefix())).append(EOL);
      sb.append("\"pzRHSPropertyName\" : ").append(q(rightOperand.getPropertyName())).append(EOL);
      sb.append("\"pzRHSColumnName\" : ").append(q(rightOperand.getColumnName())).append(EOL);
      sb.append("\"pzRHSReference\" : ").append(q(rightOperand.getReference())).append(EOL);
      sb.append("\"pzRHSPropertyType\" : ").append(rightOperand.getPropertyType() != null ? q(rightOperand.getPropertyType().asString()) : "\"\"").append(EOL);
      sb.append("\"pzRHSColumnType\" : ").append(rightOperand.getColumnType() != null ? q(rightOperand.getColumnType().asString()) : "\"\"").append(EOL);
      sb.append("\"pzRHSReferenceType\" : ").append(rightOperand.getReferenceType() != null ? q(rightOperand.getReferenceType().toString()) : "\"\"").append(EOL);
      sb.append("\"pzRHSIsReadFromStream\" : ").append(q(rightOperand.isReadFromStream())).append(EOL);
      sb.append("\"pzRHSIsUpperCase\" : ").append(q(rightOperand.isUpperCase())).append(EOL);
      // The last member of the filter element takes NL because the element's closing brace is
      // appended next.
      sb.append("\"pzRHSIsSourceStream\" : ").append(q(rightOperand.isSourceStream())).append(NL);

      sb.append("}");
      sep = ", ";
    }
    sb.append("]").append(NL);

    // Index and join objects pass true, while top-level and sub-report filters pass false.
    if (pLastTag)
    {
      sb.append("}").append(NL);
    }
    else
    {
      sb.append("}").append(EOL);
    }

    return sb.toString();
  }

  /**
   * Unlike the other lists, row keys are written as bare quoted strings inside the array: keys k1
   * and k2 give ["k1", "k2"].
   */
  private static String convertRowKeys(final boolean pGetRowKey, final List<String> pRowKeys)
  {
    final StringBuilder sb = new StringBuilder();

    sb.append("\"pyRowKeyInfo\" : {").append(NL);
    sb.append("\"pxObjClass\" : ").append(q("Embed-ReportRowKeyInfo")).append(EOL);
    // pGetRowKey is written even when pRowKeys is empty, so the flag and the list are independent
    // of each other.
    sb.append("\"pyGetRowKey\" : ").append(q(pGetRowKey)).append(EOL);
    sb.append("\"pyRowKeys\" : [").append(NL);
    String sep = NL;
    for (final String rowKey : pRowKeys)
    {
      // Each key goes through q(String), so a null key becomes "" and embedded double quotes are
      // escaped.
      sb.append(sep).append(q(rowKey));
      sep = ", ";
    }
    sb.append("]").append(NL);
    sb.append("}").append(EOL);
    return sb.toString();
  }

  /**
   * Converts the flag to the text true or false and hands it to StringUtils.quote, so booleans go
   * through a different quoting path than strings.
   */
  private static String q(final boolean pFlag)
  {
    return StringUtils.quote(String.valueOf(pFlag));
  }

  /**
   * Covers int arguments as well, through widening, and renders the number's decimal text before
   * quoting.
   */
  private static String q(final long pValue)
  {
    return StringUtils.quote(String.valueOf(pValue));
  }

  /**
   * The quoting used for every string value in the document, including the constant pxObjClass
   * tags.
   */
  private static String q(final String pValue)
  {
    // A null value turns into an empty quoted string, so a missing value produces "" rather than a
    // JSON null or a missing member.
    if (pValue == null)
      return "\"\"";

    // Each double quote gains a preceding backslash, so the value He said "hi" is written as "He
    // said \"hi\"".
    return "\"" + pValue.replace("\"", "\\\"") + "\"";
  }

}
