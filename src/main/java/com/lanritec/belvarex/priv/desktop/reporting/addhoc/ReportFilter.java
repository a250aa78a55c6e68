/*
 * Lists, adds, updates and deletes the filters of an ad hoc report held on clipboard pages. It
 * keeps each filter page's logic label in step with the report's filter-logic string. That string
 * is split into tokens by PATTERN, parsed by parseGroup into nested lists keyed by the label map
 * from getLogicLabelsHash, then either turned into display entries by addGroupToResult or written
 * back as text by buildLogicStringForGroup. The PublicAPI entry points read activity parameters or
 * a step page and delegate to overloads that take the report page directly. Every editing path
 * first requires both toolbar flags for display header and enabled filters, and rejects hidden or
 * read-only filters.
 */
package com.lanritec.belvarex.priv.desktop.reporting.addhoc;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.desktop.reporting.ContentBuilder;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportFilter
{
  public static final String COPYRIGHT     = "Copyright (c) 2015  Acme Corp.";
  /**
   * Keeps whatever ModuleVersion.register returns for this class's revision string; the call runs
   * once, when the class is loaded.
   */
  public static final String VERSION       = ModuleVersion.register("$Id: ReportFilter.java 0 2019-10-10 14:59:43Z - $");

  /**
   * Only validateFilterValue writes to this logger, when the validation activity throws.
   */
  private static final LogHelper oLog = new LogHelper(ReportFilter.class);

  /**
   * Parameter-driven entry point: the flags are true only when the parameter equals "true"
   * ignoring case, so a missing or other value means false.
   */
  public static void getReportFilters(PublicAPI tools)
  {
    ClipboardPage rd = Report.determineReportPage(tools, tools.getStepPage(), tools.getParamValue("ReportPage"));
    String targetPage = tools.getParamValue("OutputPage");
    boolean includePlaceholder = "true".equalsIgnoreCase(tools.getParamValue("IncludePlaceholder"));
    boolean readOnly = "true".equalsIgnoreCase(tools.getParamValue("ReadOnly"));

    // A blank OutputPage writes the results onto the step page itself.
    ClipboardPage output = ((targetPage == null) || (targetPage.length() == 0)) ? tools.getStepPage()
                                                                                : tools.findPage(targetPage);

    getReportFilters(tools, rd, output, includePlaceholder, readOnly);
  }

  /**
   * Builds the display list .pxResults on the output page: filters in logic order, with "(" and
   * ")" entries for multi-member groups, AND/OR entries, and a closing "None" or placeholder
   * entry.
   */
  public static void getReportFilters(PublicAPI tools, ClipboardPage rd, ClipboardPage output,
                                      boolean includePlaceholder, boolean readOnly)
  {
    // The design-time filter list and the logic string live under .pyUI.pyBody.pyUIFilters; this
    // chain and the one for .pyContent must resolve to pages.
    ClipboardPage pgFilters = rd.getPage(".pyUI").getPage(".pyBody").getPage(".pyUIFilters");
    // The runtime filter list is indexed by the .pxUIIndex stamped on each design-time filter, so
    // the two lists must keep the same order of complete filters.
    ClipboardPage pgRuntimeFilters = rd.getPage(".pyContent").getPage(".pyFilters");
    ClipboardProperty cpRuntimeFilters = pgRuntimeFilters.getProperty(".pyFilter");

    // Removing the old list first means the size check below counts only the entries added by this
    // call.
    output.remove(".pxResults");
    ClipboardProperty cpResults = output.getProperty(".pxResults");
    // When .pyShowLabels is set, a filter with its own caption is shown by that caption alone (see
    // setFilterLabel).
    boolean useFullCaptions = pgFilters.getBoolean(".pyShowLabels");

    // includeAll false drops NoAccess filters from the display, and noPages false makes the parsed
    // tree hold the filter pages themselves.
    ArrayList<Object> group = parseLogic(pgFilters, false, false);

    String rdPageName = tools.getParamValue("ReportPage");
    // This name is stamped on every entry as .pyReportPage, so later add or update activities can
    // find the report again.
    rdPageName = ((rdPageName == null) || rdPageName.isEmpty()) ? rd.getName() : rdPageName;

    addGroupToResult(tools, cpResults, cpRuntimeFilters, useFullCaptions, readOnly, rdPageName, group);

    // With no filters and no placeholder, a single "None" entry stands in, so the list is never
    // empty.
    boolean empty = (cpResults.size() == 0);
    if (empty && !includePlaceholder) {
      ClipboardPage pgSingleFilter = cpResults.getPageValue(-1);

      pgSingleFilter.putString(".pyCategory", "none");
      pgSingleFilter.putString(".pxObjClass", "Embed-ReportFilter"); //$NON-NLS-1$
      pgSingleFilter.putString(".pyLabel", "None");
      pgSingleFilter.putString(".pyReportPage", rdPageName);
    }

    // The placeholder is where a new filter is offered, and it is added even when a "None" entry
    // was skipped.
    if (includePlaceholder) {
      ClipboardPage pgSingleFilter = cpResults.getPageValue(-1);

      pgSingleFilter.putString(".pyCategory", "placeholder");
      pgSingleFilter.putString(".pxObjClass", "Embed-ReportFilter"); //$NON-NLS-1$
      // With existing filters the placeholder is labelled AND, because addFilterLabelToLogic joins
      // a new label with AND; e.g. two filters give filter, AND, filter, AND placeholder, and a
      // count of 4.
      if (empty) {
        pgSingleFilter.putString(".pyLabel", "");
      }
      else {
        pgSingleFilter.putString(".pyLabel", "AND");
      }

      pgSingleFilter.putString(".pyReportPage", rdPageName);
    }

    //now we know how many values are returned, so we record that
    output.putString(".pxResultCount", cpResults.size() + "");
  }

  /**
   * Only the four unary comparators IS NOT NULL, IS NULL, ISTRUE and ISFALSE (any case) take no
   * right-hand value; the condition must not be null.
   */
  private static boolean doesConditionHaveValue(String condition)
  {
    //identify comparators that do NOT have a value associated with them
    if (condition.equalsIgnoreCase("IS NOT NULL")) {
      return false;
    }
    if (condition.equalsIgnoreCase("IS NULL")) {
      return false;
    }
    if (condition.equalsIgnoreCase("ISTRUE")) {
      return false;
    }
    if (condition.equalsIgnoreCase("ISFALSE")) {
      return false;
    }

    // Any other operator, including one not known here such as "LIKE", is treated as needing a
    // value.
    return true;
  }

  /**
   * Walks the tree from parseGroup depth first, appending one result entry per element; it
   * recurses for nested lists, so nesting depth follows the logic string.
   */
  @SuppressWarnings("unchecked")
  private static void addGroupToResult(PublicAPI tools, ClipboardProperty cpResults,
                                       ClipboardProperty cpRuntimeFilters, boolean useFullCaptions,
                                       boolean readOnly, String rdPageName, ArrayList<Object> group)
  {
    ClipboardPage pgSingleFilter = null;
    for (Object o : group) {
      if (o instanceof ArrayList) {
        ArrayList<Object> in = (ArrayList<Object>) o;
        // A sublist with one member is flattened with no parentheses, e.g. "(F1) AND F2" shows as
        // F1, AND, F2.
        boolean useGroup = in.size() > 1;

        if (useGroup) {
          pgSingleFilter = cpResults.getPageValue(-1);
          pgSingleFilter.putString(".pyLabel", "(");
          pgSingleFilter.putString(".pxObjClass", "Embed-ReportFilter"); //$NON-NLS-1$
          pgSingleFilter.putString(".pyCategory", "open");
          pgSingleFilter.putString(".pyReportPage", rdPageName);
        }
        addGroupToResult(tools, cpResults, cpRuntimeFilters, useFullCaptions, readOnly, rdPageName, in);
        if (useGroup) {
          pgSingleFilter = cpResults.getPageValue(-1);
          pgSingleFilter.putString(".pyLabel", ")");
          pgSingleFilter.putString(".pxObjClass", "Embed-ReportFilter"); //$NON-NLS-1$
          pgSingleFilter.putString(".pyCategory", "close");
          pgSingleFilter.putString(".pyReportPage", rdPageName);
        }
      }
      else if (o instanceof String) {
        // Strings in a page-mode tree are always AND/OR connectors, because parseGroup adds labels
        // only in noPages mode.
        pgSingleFilter = cpResults.getPageValue(-1);

        pgSingleFilter.putString(".pyLabel", (String) o);
        pgSingleFilter.putString(".pxObjClass", "Embed-ReportFilter"); //$NON-NLS-1$
        pgSingleFilter.putString(".pyCategory", "logic");
        pgSingleFilter.putString(".pyReportPage", rdPageName);
      }
      else if (o instanceof ClipboardPage) {
        // The filter page is appended, then read back by the list's 1-based last index, so the
        // puts below go to the entry held in the results list.
        pgSingleFilter = (ClipboardPage) o;
        cpResults.add(pgSingleFilter);
        pgSingleFilter = cpResults.getPageValue(cpResults.size());
        pgSingleFilter.putString(".pyCategory", "filter");
        pgSingleFilter.putString(".pyReportPage", rdPageName);
        if (readOnly) {
          pgSingleFilter.putString(".pyPromptType", "ReadOnly");
        }
        //bring in some data from the runtime filters
        int uiIndex = pgSingleFilter.getInteger(".pxUIIndex");
        ClipboardPage pgRuntimeFilter = cpRuntimeFilters.getPageValue(uiIndex);
        // A value typed at run time wins; otherwise the saved value is shown, and setFilterLabel
        // reads this .pyFilterValueUI.
        String runtimeFilterValue = pgRuntimeFilter.getStringIfPresent(".pyFilterValueUI");
        if (runtimeFilterValue != null) {
          pgSingleFilter.putString(".pyFilterValueUI", runtimeFilterValue);
        }
        else {
          pgSingleFilter.putString(".pyFilterValueUI", pgSingleFilter.getString(".pyFilterValue"));
        }
        // Must run after .pyFilterValueUI is set, since the label is built from it.
        setFilterLabel(tools, pgSingleFilter, useFullCaptions);
      }
    }
  }

  /**
   * Rebuilds the logic text from the filters still present, so labels of removed or incomplete
   * filters and any connectors left dangling disappear.
   */
  private static String cleanupLogic(ClipboardPage pgFilters)
  {
    StringBuilder sb = new StringBuilder();

    // includeAll true keeps labels of NoAccess filters, so hidden filters stay in the logic;
    // noPages true keeps the labels as strings to print.
    ArrayList<Object> group = parseLogic(pgFilters, true, true);
    buildLogicStringForGroup(group, sb);

    // trim removes only the trailing space left by the last token.
    return sb.toString().trim();
  }

  /**
   * Writes each token followed by a space and wraps multi-member sublists in parentheses; e.g.
   * [F1, AND, [F2, OR, F3]] gives "F1 AND (F2 OR F3 )", which PATTERN tokenizes the same way.
   */
  @SuppressWarnings("unchecked")
  private static void buildLogicStringForGroup(ArrayList<Object> group, StringBuilder out)
  {
    for (Object o : group) {
      if (o instanceof ArrayList) {
        ArrayList<Object> in = (ArrayList<Object>) o;
        // Single-member groups lose their parentheses, mirroring addGroupToResult.
        boolean useGroup = in.size() > 1;
        if (useGroup) {
          out.append("(");
        }
        buildLogicStringForGroup(in, out);
        if (useGroup) {
          out.append(")");
        }
      }
      else {
        out.append(o).append(" ");
      }
    }

  }

  /**
   * Maps each complete filter's logic label to its page, stamping .pxUIIndex on every page it
   * visits, so calling it changes the filter pages.
   */
  protected static HashMap<String, ClipboardPage> getLogicLabelsHash(ClipboardProperty cpFilters, boolean includeAll)
  {
    HashMap<String, ClipboardPage> logicLabels = new HashMap<String, ClipboardPage>();
    Iterator<ClipboardProperty> it = cpFilters.iterator();
    ClipboardPage pgSingleFilter = null;
    // The counter advances only for complete filters (name, operation and label all non-empty);
    // e.g. pages [incomplete, complete, complete] get indexes 1, 1, 2.
    int cnt = 1;
    while (it.hasNext()) {
      pgSingleFilter = it.next().getPageValue();
      // The stamp is written before the completeness check, so an incomplete page shares the next
      // complete page's index.
      pgSingleFilter.putString(".pxUIIndex", "" + cnt);
      //skip any pages without the necessary information
      if (pgSingleFilter.getString(".pyFilterName").isEmpty()
          || pgSingleFilter.getString(".pyFilterOperation").isEmpty() || pgSingleFilter.getString(".pyLogicLabel")
                                                                                       .isEmpty()) {
      }
      else {
        // With includeAll false, NoAccess filters are left out of the map but still advance the
        // counter, keeping indexes aligned with the runtime list; a repeated label keeps the later
        // page.
        if (includeAll || (!"NoAccess".equalsIgnoreCase((pgSingleFilter.getString(".pyPromptType"))))) {
          logicLabels.put(pgSingleFilter.getString(".pyLogicLabel"), pgSingleFilter);
        }
        // Counted whether or not the page went into the map.
        cnt++;
      }
    }

    return logicLabels;
  }

  /**
   * Parses .pyFilterLogic into a nested list whose leaves are connector strings and either label
   * strings (noPages) or filter pages.
   */
  @SuppressWarnings("unchecked")
  private static ArrayList<Object> parseLogic(ClipboardPage pgFilters, boolean includeAll, boolean noPages)
  {
    ClipboardProperty cpFilters = pgFilters.getProperty(".pyFilter");

    HashMap<String, ClipboardPage> logicLabels = getLogicLabelsHash(cpFilters, includeAll);
    String fLogic = pgFilters.getString(".pyFilterLogic");

    // PATTERN yields runs of word characters and single parentheses and skips everything else;
    // e.g. "F1 AND(F2|F3)" gives F1, AND, (, F2, F3, ).
    Matcher m = PATTERN.matcher(fLogic);

    // The one matcher is shared by all recursive parseGroup calls, so each nested call consumes
    // tokens up to its own ")".
    ArrayList<Object> group = parseGroup(m, logicLabels, noPages);

    return group;
  }

  /**
   * Parses tokens until a ")" or the end, keeping a well-formed alternation of operands and
   * connectors; e.g. "F1 AND AND F2 OR" with both labels known gives [F1, AND, F2].
   */
  @SuppressWarnings("unchecked")
  private static ArrayList<Object> parseGroup(Matcher m, HashMap<String, ClipboardPage> logicLabels, boolean noPages)
  {
    ArrayList<Object> parts = new ArrayList<Object>();
    int cntx = 0;
    Object tcon;
    while (m.find()) {
      String v = m.group();
      // A group that parses to nothing, e.g. "(F9)" with F9 unknown, is dropped entirely.
      if (v.equals("(")) {
        cntx++;
        ArrayList<Object> temp = parseGroup(m, logicLabels, noPages);
        if (!temp.isEmpty()) {
          parts.add(temp);
        }
        cntx--;
      }
      else if (v.equals(")")) {
        // A ")" ends the current group; an unmatched one at top level ends all parsing, so "F1 )
        // AND F2" gives [F1].
        cntx--;
        if (cntx != 0) {
        }
        break;
      }
      else if (v.equalsIgnoreCase("AND") || v.equalsIgnoreCase("OR")) {
        // A connector is kept only after an operand and never twice in a row, so leading
        // connectors are dropped; "(F9) AND F1" with F9 unknown gives [F1].
        if (parts.size() > 0) {
          tcon = parts.get(parts.size() - 1);
          if (tcon instanceof String && (((String) tcon).equalsIgnoreCase("AND") || ((String) tcon).equalsIgnoreCase("OR"))) {
            //don't allow two ANDs|ORs next to each other
          }
          else {
            parts.add(v);
          }
        }
      }
      else {
        // Tokens that are not labels in the map (deleted, incomplete or, when excluded, NoAccess
        // filters) are silently skipped.
        if (logicLabels.containsKey(v)) {
          // In label mode a label follows only a start, a sublist or a connector, so of two
          // adjacent labels the first wins.
          if (noPages) {
            if (parts.isEmpty()) {
              parts.add(v);
            }
            else {
              tcon = parts.get(parts.size() - 1);
              if (tcon instanceof ArrayList) {
                parts.add(v);
              }
              else {
                String vv = (String) tcon;
                if (vv.equalsIgnoreCase("AND") || vv.equalsIgnoreCase("OR") || vv.equalsIgnoreCase("(")
                    || vv.equalsIgnoreCase(")")) {
                  parts.add(v);
                }
              }
            }
          }
          else {
            // In page mode a page is skipped only when the previous element is also a page.
            ClipboardPage vToAdd = logicLabels.get(v);
            if (parts.isEmpty()) {
              parts.add(vToAdd);
            }
            else {
              tcon = parts.get(parts.size() - 1);
              if (!(tcon instanceof ClipboardPage)) {
                parts.add(vToAdd);
              }
            }
          }
        }
      }
    }

    //trim any trailing logic operators etc.
    while (parts.size() > 0) {
      //now, take off ANDs/ORs from the end
      Object v = parts.get(parts.size() - 1);
      // In page mode every trailing string is a connector and is removed; in label mode removal
      // stops at the first trailing label.
      if (v instanceof String) {
        String vv = (String) v;
        if (noPages && (!vv.equalsIgnoreCase("AND") && !vv.equalsIgnoreCase("OR"))) {
          break;
        }
        parts.remove(parts.size() - 1);
      }
      else {
        break;
      }
    }
    return parts;
  }

  /**
   * Builds the .pyLabel and .pyToolTip shown for one filter entry as "left operator right", with
   * localized parts.
   */
  private static void setFilterLabel(PublicAPI tools, ClipboardPage pgSingleFilter, boolean useFullCaptions)
  {
    String fCaption = pgSingleFilter.getStringIfPresent(".pyFilterUICaption");
    boolean nullIfEmpty = pgSingleFilter.getBoolean(".pyUseNullIfEmpty");
    boolean hasCaption = ((fCaption != null) && !fCaption.isEmpty());
    // Spaces are removed and case lowered so that, e.g., "Date Time" is matched as "datetime".
    String fDataType = pgSingleFilter.getString(".pyDataType")
                                     .replaceAll(" ", "")
                                     .toLowerCase();
    boolean isDateTime = fDataType.equals("datetime") || fDataType.equals("date") || fDataType.equals("timeofday");
    String fName = pgSingleFilter.getString(".pyFilterName");
    String lhs = "";

    // The left side prefers the filter's caption, then a generated label for a "@@" calculation,
    // then the column's field label.
    if (hasCaption) {
      lhs = fCaption;
    }
    else if (fName.startsWith("@@")) {
      lhs = ReportCalculation.generateLabel(tools, pgSingleFilter.getString(".pyFilterName"));
    }
    else {
      lhs = pgSingleFilter.getString(".pyFieldLabel");
    }

    String op = pgSingleFilter.getString(".pyFilterOperation");
    String rhs = "";

    boolean localizeRHS = true;
    // .pyTempTrueFalse records whether the operator takes a value: "false" for unary comparators,
    // "true" otherwise.
    if (!doesConditionHaveValue(op)) {
      pgSingleFilter.putString(".pyTempTrueFalse", "false");
      localizeRHS = false;
    }
    else {
      pgSingleFilter.putString(".pyTempTrueFalse", "true");
      String fValue = pgSingleFilter.getString(".pyFilterValueUI");

      // An empty value shows as "IS NULL" when nullIfEmpty is set; otherwise the operator slot
      // takes the field, e.g. field "Customer" shows as "Any Customer".
      if (fValue.isEmpty()) {
        if (nullIfEmpty) {
          op = "IS NULL";
        }
        else {
          op = lhs;
          lhs = "Any";
        }
        localizeRHS = false;
      }
      else if (fValue.startsWith("@@")) {
        // The calculation label is generated from the stored .pyFilterValue, not the run-time
        // .pyFilterValueUI.
        rhs = ReportCalculation.generateLabel(tools, pgSingleFilter.getString(".pyFilterValue"));
        localizeRHS = false;
      }
      else {
        rhs = fValue;

        // Non-symbolic date and time values are reformatted for display and not passed through
        // text localization; symbolic values fall through to localization below.
        if (isDateTime) {
          boolean isSymbolic = ContentBuilder.isSymbolic(fValue);

          if (!isSymbolic) {
            localizeRHS = false;
            rhs = localizeDateTimeString(tools, fDataType, fValue);
            // A reformatted date is also written back to .pyFilterValue of this result entry.
            if (!rhs.equals(fValue)) {
              pgSingleFilter.putString(".pyFilterValue", rhs);
            }
          }
        }

      }
    }
    // The operator and left side are always localized; the right side only when still marked for
    // it.
    op = tools.getLocalizedTextForString("pyCaption", op);
    lhs = tools.getLocalizedTextForString("pyCaption", lhs);
    if (!rhs.isEmpty() && localizeRHS) {
      rhs = tools.getLocalizedTextForString("pyCaption", rhs);
    }

    String label = "";

    // With full captions on, a captioned filter shows only its localized caption; every other
    // filter shows lhs, op and, if present, rhs joined by spaces.
    if (useFullCaptions && hasCaption) {
      label = tools.getLocalizedTextForString("pyCaption", fCaption);
    }
    else {
      label = lhs + " " + op + (rhs.isEmpty() ? "" : (" " + rhs));
    }

    pgSingleFilter.putString(".pyLabel", label);
    // The tooltip reuses the final label after a localized prefix.
    pgSingleFilter.putString(".pyToolTip",
                             tools.getLocalizedTextForString("pyCaption", "Delete the filter") + ": " + label);
  }

  /**
   * Turns an internal date, date-time or time value into display text; on any parse or format
   * failure the input string is returned unchanged.
   */
  private static String localizeDateTimeString(PublicAPI tools, String dataType, String value)
  {
    // The requestor's locale and time zone are used only for full date-time values.
    String aLocale = tools.findPage("pxRequestor").getString(".pxReqLocale");
    String aTimeZone = tools.findPage("pxRequestor").getString(".pyUseTimeZone");

    String ret = value;
    Date theDate = null;
    dataType = dataType.toLowerCase();

    // A datetime value without a "t" (any case) is handled as a plain date, formatted in GMT with
    // the date default and no locale.
    if (dataType.equals("date") || (dataType.equals("datetime") && (value.toLowerCase().indexOf("t") == -1))) {
      try {
        theDate = PRDateFormat.parseInternalDate(value);
        ret = PRDateFormat.format(null, "GMT", "\tdate_default", theDate);
      }
      catch (Throwable e) {}
    }
    else if (dataType.equals("datetime")) {
      try {
        theDate = PRDateFormat.parseAsDateTime("en_US", "GMT", null, value); //$NON-NLS-1$  //$NON-NLS-2$
        ret = PRDateFormat.format(aLocale, aTimeZone, "\tdatetime_default", theDate);
      }
      catch (Throwable e) {}
    }
    else if (dataType.equals("timeofday")) {
      // Times of day are parsed and formatted in GMT, matching the date branch.
      try {
        theDate = PRDateFormat.parseInternalTime(value);
        ret = PRDateFormat.format(null, "GMT", "\ttime_default", theDate);
      }
      catch (Throwable e) {}
    }

    // Types other than date, datetime or timeofday come back unchanged.
    return ret;
  }

  /**
   * Reads FilterIndex and ReportPage parameters; a missing or non-numeric index stays -1 and is
   * then rejected as out of bounds.
   */
  public static void deleteFilter(PublicAPI tools)
  {
    int index = -1;

    try {
      index = Integer.parseInt(tools.getParamValue("FilterIndex"));
    }
    catch (NumberFormatException e) {
      ;
    }

    ClipboardPage rd = Report.determineReportPage(tools, tools.getStepPage(), tools.getParamValue("ReportPage"));
    deleteFilter(rd, index);
  }

  /**
   * Deletes the filter at the 1-based position and rewrites the logic string without its label.
   */
  @SuppressWarnings("unchecked")
  public static void deleteFilter(ClipboardPage rd, int filter)
  {
    ClipboardPage pgFilters = rd.getPage(".pyUI").getPage(".pyBody").getPage(".pyUIFilters");
    ClipboardProperty cpFilters = pgFilters.getProperty(".pyFilter");

    //make sure that the report allows filters
    ClipboardPage pgToolbar = rd.getPage(".pyUI").getPage(".pyUserInteractions").getPage(".pyReportToolbarOptions");
    // Both toolbar flags must be set, the same test used by the update and add paths.
    boolean bDisplayFilters = pgToolbar.getBoolean(".pyDisplayReportHeader");
    boolean bAllowFilterEdit = pgToolbar.getBoolean(".pyEnableFilters");

    if (!bDisplayFilters || !bAllowFilterEdit) {
      throw new PRRuntimeException("the report does not allow the editing of filters");
    }

    String newLogic = "";
    // The index is 1-based, so valid values run from 1 to the list size.
    if ((filter < 1) || (filter > cpFilters.size())) {
      throw new PRRuntimeException("filter index <" + filter + "> out of bounds");
    }

    //checks for read-only
    ClipboardPage pgSingleFilter = cpFilters.getPageValue(filter);
    String mode = pgSingleFilter.getString(".pyPromptType");
    // NoAccess and ReadOnly filters cannot be deleted; AllAccess and ValueOnly can.
    if (("NoAccess".equalsIgnoreCase(mode)) || ("ReadOnly".equalsIgnoreCase(mode))) {
      throw new PRRuntimeException("filter index <" + filter + "> is read-only or hidden");
    }

    // Removal must come before cleanupLogic, so the deleted label is no longer in the label map
    // and drops out of the logic.
    cpFilters.remove(filter);

    newLogic = cleanupLogic(pgFilters);
    pgFilters.putString(".pyFilterLogic", newLogic);
  }

  /**
   * A FilterPage parameter takes precedence; otherwise Condition, Value and Caption parameters are
   * used, and the index follows the same -1 rule as deleteFilter.
   */
  public static void updateFilter(PublicAPI tools)
  {
    int index = -1;

    try {
      index = Integer.parseInt(tools.getParamValue("FilterIndex"));
    }
    catch (NumberFormatException e) {
      ;
    }

    ClipboardPage rd = Report.determineReportPage(tools, tools.getStepPage(), tools.getParamValue("ReportPage"));

    String fPage = tools.getParamValue("FilterPage");
    if ((fPage != null) && !fPage.isEmpty()) {
      ClipboardPage filterPage = tools.findPage(fPage);

      updateFilter(tools, rd, index, filterPage);
    }
    else {
      updateFilter(tools, rd, index, tools.getParamValue("Condition"), tools.getParamValue("Value"),
                   tools.getParamValue("Caption"));
    }
  }

  /**
   * Applies operation, value and caption from the given page, then copies its .pyEchoFilterValue
   * onto the stored filter.
   */
  public static void updateFilter(PublicAPI tools, ClipboardPage rd, int filter, ClipboardPage filterPage)
  {
    updateFilter(tools, rd, filter, filterPage.getString(".pyFilterOperation"), filterPage.getString(".pyFilterValue"),
                 filterPage.getString(".pyFilterUICaption"));

    ClipboardPage pgFilters = rd.getPage(".pyUI").getPage(".pyBody").getPage(".pyUIFilters");
    ClipboardProperty cpFilters = pgFilters.getProperty(".pyFilter");
    // Reached only if the string overload did not throw, so a bad index or read-only filter never
    // gets the echo value.
    ClipboardPage pgSingleFilter = cpFilters.getPageValue(filter);
    pgSingleFilter.putString(".pyEchoFilterValue", filterPage.getString(".pyEchoFilterValue"));
  }

  /**
   * Changes the stored filter in place; null or blank arguments leave the matching field as it
   * was.
   */
  @SuppressWarnings("unchecked")
  public static void updateFilter(PublicAPI tools, ClipboardPage rd, int filter, String condition, String value,
                                  String caption)
  {
    ClipboardPage pgFilters = rd.getPage(".pyUI").getPage(".pyBody").getPage(".pyUIFilters");
    ClipboardProperty cpFilters = pgFilters.getProperty(".pyFilter");

    //make sure that the report allows filters
    ClipboardPage pgToolbar = rd.getPage(".pyUI").getPage(".pyUserInteractions").getPage(".pyReportToolbarOptions");
    boolean bDisplayFilters = pgToolbar.getBoolean(".pyDisplayReportHeader");
    boolean bAllowFilterEdit = pgToolbar.getBoolean(".pyEnableFilters");

    if (!bDisplayFilters || !bAllowFilterEdit) {
      throw new PRRuntimeException("the report does not allow the editing of filters");
    }

    if ((filter < 1) || (filter > cpFilters.size())) {
      throw new PRRuntimeException("filter index <" + filter + "> out of bounds");
    }

    //checks for read-only
    ClipboardPage pgSingleFilter = cpFilters.getPageValue(filter);
    String mode = pgSingleFilter.getString(".pyPromptType");
    if (("NoAccess".equalsIgnoreCase(mode)) || ("ReadOnly".equalsIgnoreCase(mode))) {
      throw new PRRuntimeException("filter index <" + filter + "> is read-only or hidden");
    }

    //value-only filters keep their condition and caption
    if (("ValueOnly".equalsIgnoreCase(mode))) {
      // A ValueOnly filter keeps its condition and caption; only the value below can change.
      ; //nothing to do because this filter only has a value, and that will be checked for below
    }
    else {
      // A blank condition keeps the existing operation.
      if ((condition != null) && !condition.isEmpty()) {
        pgSingleFilter.putString(".pyFilterOperation", condition);
      }

      // A null caption keeps the existing one, while an empty caption replaces it with an empty
      // one.
      if (caption != null) {
        pgSingleFilter.putString(".pyFilterUICaption", caption);
      }
    }

    // Checks the resulting operation, so switching to e.g. IS NULL clears the value and any
    // operand function, and the value argument is ignored.
    if (!doesConditionHaveValue(pgSingleFilter.getString(".pyFilterOperation"))) {
      pgSingleFilter.putString(".pyFilterValue", "");
      pgSingleFilter.remove(".pyConvertedFilterValue");
      pgSingleFilter.remove(".pyFilterValueUI");
      pgSingleFilter.remove(".pyRightOperandFunction");
      pgSingleFilter.putString(".pyIsRightOperandAFunction", "false");

      return;
    }

    //NOW, if the value is empty or null, we set to that:
    if (value != null) {
      // A null value changes nothing, and a value equal to the stored one skips all rewriting.
      String oldValue = pgSingleFilter.getString(".pyFilterValue");

      if (!oldValue.equals(value)) {

        if (value.isEmpty()) {
          pgSingleFilter.putString(".pyFilterValue", value);
          pgSingleFilter.remove(".pyConvertedFilterValue");
          pgSingleFilter.remove(".pyFilterValueUI");
          pgSingleFilter.remove(".pyRightOperandFunction");
          pgSingleFilter.putString(".pyIsRightOperandAFunction", "false");
        }
        else if (value.startsWith("@@")) {
          // A "@@" value must parse to a calculation without messages or the update fails; the
          // parsed page becomes the right operand function.
          ClipboardPage pgCalc = ReportCalculation.parseCalculation(tools, value);
          if ((pgCalc == null) || pgCalc.hasMessages()) {
            throw new PRRuntimeException("filter index <" + filter + "> value is not a valid calculation");
          }
          pgSingleFilter.putString(".pyFilterValue", value);
          pgSingleFilter.remove(".pyConvertedFilterValue");
          pgSingleFilter.remove(".pyFilterValueUI");
          pgSingleFilter.putPage(".pyRightOperandFunction", pgCalc);
          pgSingleFilter.putString(".pyIsRightOperandAFunction", "true");
        }
        else {
          // Report.addDataAccessPrefix returns an array whose first element is checked; unless it
          // is "calculation" or "constant", elements 1 and 2 joined by a dot replace the value,
          // e.g. "A" and "B" give "A.B".
          String[] fAdd = Report.addDataAccessPrefix(tools, rd, value);
          if ("calculation".equals(fAdd[0]) || "constant".equals(fAdd[0])) {
            ;
          }
          else {
            value = fAdd[1] + "." + fAdd[2];
          }
          pgSingleFilter.putString(".pyFilterValue", value);
          pgSingleFilter.remove(".pyConvertedFilterValue");
          pgSingleFilter.remove(".pyFilterValueUI");
          pgSingleFilter.remove(".pyRightOperandFunction");
          pgSingleFilter.putString(".pyIsRightOperandAFunction", "false");
        }

      }
    }
  }

  /**
   * Validates the temporary filter page by running the pzValidateFilterValue activity on a copy
   * placed in the report's filter list; returns true when the page ends with no messages.
   */
  private static boolean validateFilterValue(PublicAPI tools, ClipboardPage rd, ClipboardPage tmpFilterPage)
  {
    boolean returnValue = true;

    // Case-insensitive matching is forced off for every type except text, identifier,
    // textencrypted and password.
    String dataType = tmpFilterPage.getString(".pyDataType").toLowerCase();
    if (!(dataType.equals("text") || dataType.equals("identifier") || dataType.equals("textencrypted")
          || dataType.equals("password"))) {
      tmpFilterPage.putString(".pyCaseInsensitive", "false");
    }

    // Operators without a value need no check: the value and right operand function are cleared
    // and validation passes.
    if (!doesConditionHaveValue(tmpFilterPage.getString(".pyFilterOperation"))) {
      tmpFilterPage.putString(".pyFilterValue", "");
      tmpFilterPage.remove(".pyRightOperandFunction");
      tmpFilterPage.putString(".pyIsRightOperandAFunction", "false");

      return true;
    }

    ClipboardPage pgFilters = rd.getPage(".pyUI").getPage(".pyBody").getPage(".pyUIFilters");
    ClipboardProperty cpFilters = pgFilters.getProperty(".pyFilter");

    // The page is appended so the activity runs in the report's context; it is always removed
    // again in the finally block.
    cpFilters.add(tmpFilterPage);
    ClipboardPage pgPrimary = cpFilters.getPageValue(cpFilters.size());

    try {
      HashStringMap hsm = new HashStringMap();
      hsm.putString("pxObjClass", "Rule-Obj-Activity"); //$NON-NLS-1$
      hsm.putString("pyActivityName", "pzValidateFilterValue"); //$NON-NLS-1$
      hsm.putString("pyClassName", "Embed-ReportFilter "); //$NON-NLS-1$
      ParameterPage pgParam = new ParameterPage();
      // The activity runs with the appended entry as its primary page and an empty parameter page.
      tools.doActivity(hsm, pgPrimary, pgParam);
      // Messages on the value property come first; the report page's messages are used only if
      // there are none.
      String messages = (pgPrimary.getProperty(".pyFilterValue")
                                   .getMessageCount() > 0) ? pgPrimary.getProperty(".pyFilterValue")
                                                                      .getMessages() : null;
      if ((messages == null) && rd.hasMessages()) {
        messages = rd.getMessagesAll();
      }
      // All report messages are cleared so they are not left on the report page.
      rd.clearMessages();
      // A "@@" value shows its message on .pyEchoFilterValue, any other value on .pyFilterValue.
      if (messages != null) {
        if (tmpFilterPage.getString(".pyFilterValue")
                         .startsWith("@@")) {
          tmpFilterPage.getProperty(".pyEchoFilterValue")
                       .addMessage(messages);
        }
        else {
          tmpFilterPage.getProperty(".pyFilterValue")
                       .addMessage(messages);
        }
      }
      // Also fails when the temporary page held messages from before this call.
      returnValue = !tmpFilterPage.hasMessages();
    }
    catch (Throwable th) {
      // Any exception becomes a message on the value and a failed validation rather than
      // propagating.
      oLog.error("failed to run filter validation", th);
      tmpFilterPage.getProperty(".pyFilterValue")
                   .addMessage(th.getMessage());
      returnValue = false;
    }
    finally {
      // .pySkipValidation as set by the activity is carried back to the temporary page before the
      // appended entry is removed by last index.
      tmpFilterPage.put(pgPrimary.getProperty(".pySkipValidation"));
      cpFilters.remove(cpFilters.size());
    }

    return returnValue;
  }

  /**
   * Finishes an edit: the step page is the edited copy, and its .pyReportPage locates the report.
   */
  public static void updateFilterPostProcess(PublicAPI tools)
  {
    ClipboardPage tmpFilterPage = tools.getStepPage();
    String rdPageName = tmpFilterPage.getString(".pyReportPage");
    ClipboardPage rd = Report.determineReportPage(tools, tools.getStepPage(), rdPageName);

    if (validateFilterValue(tools, rd, tmpFilterPage)) {
      // .pxUIIndex, stamped when filters were listed, is taken as the 1-based position to update.
      int filter = tmpFilterPage.getInteger(".pxUIIndex");

      updateFilter(tools, rd, filter, tmpFilterPage);
    }
  }

  /**
   * Finishes adding a filter from the temporary page built by addFilterForColumnPreProcess or a
   * similar form.
   */
  public static void addFilterPostProcess(PublicAPI tools)
  {
    ClipboardPage tmpFilterPage = tools.getStepPage();
    String rdPageName = tmpFilterPage.getString(".pyReportPage");
    ClipboardPage rd = Report.determineReportPage(tools, tools.getStepPage(), rdPageName);

    Report.addDataAccessPrefix(tools, rd, tmpFilterPage.getString(".pyFilterName"));

    if (validateFilterValue(tools, rd, tmpFilterPage)) {
      addFilter(tools, rd, tmpFilterPage);
      // The temporary page is removed only after a successful add; on failed validation it stays,
      // holding its messages.
      tmpFilterPage.removeFromClipboard();
    }
  }

  /**
   * Creates the temporary filter page for adding a filter on a report column, with defaults that
   * addFilterPostProcess later reads.
   */
  public static void addFilterForColumnPreProcess(PublicAPI tools, ClipboardPage columnPage)
  {
    // The page is named TempReportFilter and is the one addFilterPostProcess later reads as its
    // step page.
    ClipboardPage filterPage = tools.createPage("Embed-ReportFilter", "TempReportFilter"); // temporary filter page  //$NON-NLS-1$ $NON-NLS-2$
    filterPage.putString(".pyPromptType", "AllAccess"); // Default filter property - Full access.  //$NON-NLS-1$ $NON-NLS-2$
    filterPage.putString(".pyFilterOperation", "="); // Default filter property - Comparison type.  //$NON-NLS-1$ $NON-NLS-2$
    filterPage.putString(".pyTempTrueFalse", "true"); // Default filter property - value is true.  //$NON-NLS-1$ $NON-NLS-2$
    filterPage.putString(".pyUseNullIfEmpty", "true"); // Default filter property - Use NULL if no value is provided.  //$NON-NLS-1$ $NON-NLS-2$
    filterPage.putString(".pyCaseInsensitive", "true"); // Default filter property - Ignore case.  //$NON-NLS-1$ $NON-NLS-2$
    filterPage.putString(".pyReportPage", columnPage.getString(".pyReportReferencePage")); // Set the reference page.  //$NON-NLS-1$ //$NON-NLS-2$
    filterPage.putString(".pyDataType", columnPage.getString(".pyDataType")); // Set the data type of the column.  //$NON-NLS-1$ //$NON-NLS-2$
    filterPage.putString(".pyFieldLabel", columnPage.getString(".pyFieldLabel")); // Set the label of the column.  //$NON-NLS-1$ //$NON-NLS-2$
    filterPage.putString(".pyFilterName", columnPage.getString(".pyFieldName")); // Set the field name of the column.  //$NON-NLS-1$ //$NON-NLS-2$

    // For function columns the column's SQL function becomes the left operand function instead of
    // a plain field.
    if (columnPage.getBoolean(".pyIsFunction")) { // Column is a function.  //$NON-NLS-1$
      filterPage.putString(".pyIsLeftOperandAFunction", "true"); // Set the flag to indicate that the left operand is a function.  //$NON-NLS-1$ //$NON-NLS-2$
      filterPage.putString(".pyEchoFilterName", columnPage.getString(".pyEchoFieldName")); // Set the echo field name.  //$NON-NLS-1$ //$NON-NLS-2$
      filterPage.putPage(".pyLeftOperandFunction", columnPage.getPage(".pySQLFunction")); // Add the function that is defined for the column.  //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  /**
   * NullIfEmpty and IgnoreCase count as true unless the parameter is "false" in any case; the
   * parameter path never skips validation.
   */
  public static void addFilter(PublicAPI tools)
  {
    ClipboardPage rd = Report.determineReportPage(tools, tools.getStepPage(), tools.getParamValue("ReportPage"));

    String fPage = tools.getParamValue("FilterPage");
    if ((fPage != null) && !fPage.isEmpty()) {
      ClipboardPage filterPage = tools.findPage(fPage);

      addFilter(tools, rd, filterPage);
    }
    else {
      addFilter(tools, rd, tools.getParamValue("Name"), tools.getParamValue("Condition"),
                tools.getParamValue("Value"), !tools.getParamValue("NullIfEmpty")
                                                    .equalsIgnoreCase("false"),
                !tools.getParamValue("IgnoreCase")
                      .equalsIgnoreCase("false"), tools.getParamValue("Caption"), false);
    }
  }

  /**
   * Adds a filter from a filter page, then replaces the placeholder label, echo name and data type
   * that the string overload writes.
   */
  public static void addFilter(PublicAPI tools, ClipboardPage rd, ClipboardPage filterPage)
  {
    // Only text-like types honour .pyCaseInsensitive; all others are added case-sensitive.
    String dataType = filterPage.getString(".pyDataType").toLowerCase();
    boolean ignoreCase = false;
    if (dataType.equals("text") || dataType.equals("identifier") || dataType.equals("textencrypted")
        || dataType.equals("password")) {
      ignoreCase = !(filterPage.getString(".pyCaseInsensitive").equals("false"));
    }
    // .pyUseNullIfEmpty counts as true unless it is exactly "false".
    addFilter(tools, rd, filterPage.getString(".pyFilterName"), filterPage.getString(".pyFilterOperation"),
              filterPage.getString(".pyFilterValue"), !filterPage.getString(".pyUseNullIfEmpty")
                                                                 .equals("false"), ignoreCase,
              filterPage.getString(".pyFilterUICaption"), filterPage.getBoolean(".pySkipValidation"));
    // The new filter is the last entry of the list, since the string overload appends it.
    ClipboardPage pgFilters = rd.getPage(".pyUI").getPage(".pyBody").getPage(".pyUIFilters");
    ClipboardProperty cpFilters = pgFilters.getProperty(".pyFilter");
    ClipboardPage addedPage = cpFilters.getPageValue(cpFilters.size());
    addedPage.putString(".pyFieldLabel", filterPage.getString(".pyFieldLabel"));
    addedPage.putString(".pyEchoFilterName", filterPage.getString(".pyEchoFilterName"));
    addedPage.putString(".pyDataType", filterPage.getString(".pyDataType"));
  }

  /**
   * Validates the arguments, builds a new filter page, gives it the first free logic label,
   * appends that label to the logic with AND, and adds the page to the report's filter list.
   */
  public static void addFilter(PublicAPI tools, ClipboardPage rd, String name, String condition, String value,
                               boolean nullIfEmpty, boolean ignoreCase, String caption, boolean skipValidation)
  {
    ClipboardPage pgToolbar = rd.getPage(".pyUI").getPage(".pyUserInteractions").getPage(".pyReportToolbarOptions");
    boolean bDisplayFilters = pgToolbar.getBoolean(".pyDisplayReportHeader");
    boolean bAllowFilterEdit = pgToolbar.getBoolean(".pyEnableFilters");

    if (!bDisplayFilters || !bAllowFilterEdit) {
      throw new PRRuntimeException("the report does not allow the editing of filters");
    }

    // Name and condition are required; an empty value is allowed and stored as empty.
    if ((name == null) || name.isEmpty()) {
      throw new PRRuntimeException("filter name (Left hand side) cannot be empty or null");
    }

    if ((condition == null) || condition.isEmpty()) {
      throw new PRRuntimeException("filter condition cannot be empty or null");
    }

    //GET PAGE .pyUIFilters
    ClipboardPage pgFilters = rd.getPage(".pyUI").getPage(".pyBody").getPage(".pyUIFilters");
    ClipboardProperty cpFilters = pgFilters.getProperty(".pyFilter");

    //clean up the cpFilters in the case that there was a single filter with no real filter information
    if (cpFilters.size() == 1) {
      // A sole filter missing its name, operation or label is treated as an empty starting entry
      // and is removed together with the logic string.
      ClipboardPage pgSingleFilter = cpFilters.getPageValue(1);
      if (pgSingleFilter.getString(".pyFilterName")
                        .isEmpty()
          || pgSingleFilter.getString(".pyFilterOperation")
                           .isEmpty()
          || pgSingleFilter.getString(".pyLogicLabel")
                           .isEmpty()) {
        cpFilters.remove(1);
        pgFilters.putString(".pyFilterLogic", "");
      }
    }

    // An unnamed page is created first and removed from the clipboard once the list holds the new
    // entry.
    ClipboardPage filterPage = tools.createPage("Embed-ReportFilter", "");

    filterPage.putString(".pyPromptType", "AllAccess");
    filterPage.putString(".pyUseNullIfEmpty", Boolean.toString(nullIfEmpty));
    filterPage.putString(".pyCaseInsensitive", Boolean.toString(ignoreCase));
    filterPage.putString(".pySkipValidation", Boolean.toString(skipValidation));
    filterPage.putString(".pyFilterOperation", condition);

    if (caption != null) {
      filterPage.putString(".pyFilterUICaption", caption);
    }

    // Placeholder type and labels; the page overload overwrites them with the real column details.
    filterPage.putString(".pyDataType", "Text");
    filterPage.putString(".pyFieldLabel", "Field: " + name);
    filterPage.putString(".pyEchoFilterName", "Echo: " + name);

    //FIELD NAMES, ie LEFT HAND SIDE: a calculation (@@...) is parsed and stored as the left operand function

    if (name.startsWith("@@")) {
      ClipboardPage pgCalc = ReportCalculation.parseCalculation(tools, name);
      if ((pgCalc == null) || pgCalc.hasMessages()) {
        throw new PRRuntimeException("added filter index name is not a valid calculation");
      }

      filterPage.putString(".pyFilterName", name);
      filterPage.putPage(".pyLeftOperandFunction", pgCalc);
      filterPage.putString(".pyIsLeftOperandAFunction", "true");
    }
    else {
      filterPage.putString(".pyIsLeftOperandAFunction", "false");
      // The same rule as in updateFilter: prefixed names become element 1 and 2 joined by a dot,
      // calculations and constants stay as given.
      String[] fAdd = Report.addDataAccessPrefix(tools, rd, name);
      if ("calculation".equals(fAdd[0]) || "constant".equals(fAdd[0])) {
        ;
      }
      else {
        name = fAdd[1] + "." + fAdd[2];
      }
      filterPage.putString(".pyFilterName", name);
    }

    // A value is stored only when present and the condition takes one; otherwise the value is
    // empty and not a function.
    if ((value != null) && !value.isEmpty() && doesConditionHaveValue(condition)) { //filter value
      if (value.startsWith("@@")) {

        ClipboardPage pgCalc = ReportCalculation.parseCalculation(tools, value);
        if ((pgCalc == null) || pgCalc.hasMessages()) {
          throw new PRRuntimeException("added filter index value is not a valid calculation");
        }
        filterPage.putString(".pyFilterValue", value);
        filterPage.putPage(".pyRightOperandFunction", pgCalc);
        filterPage.putString(".pyIsRightOperandAFunction", "true");
      }
      else {
        filterPage.putString(".pyIsRightOperandAFunction", "false");
        String[] fAdd = Report.addDataAccessPrefix(tools, rd, value);
        if ("calculation".equals(fAdd[0]) || "constant".equals(fAdd[0])) {
          ;
        }
        else {
          value = fAdd[1] + "." + fAdd[2];
        }
        filterPage.putString(".pyFilterValue", value);
      }
    }
    else {
      filterPage.putString(".pyIsRightOperandAFunction", "false");
      filterPage.putString(".pyFilterValue", "");
    }

    //LOGIC LABEL--------------------------------------------------------------
    //pick the first unused label of the form F1, F2, ...
    HashMap<String, ClipboardPage> logicLabels = getLogicLabelsHash(cpFilters, true);
    // Uses every complete filter's label, hidden ones included; e.g. with F1 and F3 taken the new
    // filter gets F2.
    int cnt = 1;
    String logicLabel = "F1";
    // Incomplete filters are not in the map, so their labels can be handed out again.
    while (logicLabels.containsKey(logicLabel)) {
      logicLabel = "F" + (++cnt);
    }
    filterPage.putString(".pyLogicLabel", logicLabel);
    // The logic string is updated before the page is added, and the new page is not in the map
    // used above.
    addFilterLabelToLogic(pgFilters, logicLabel);

    cpFilters.add(filterPage);
    // Detaches the standalone page from the clipboard; the report list holds the added entry.
    filterPage.removeFromClipboard();
  }

  /**
   * Appends a label to the logic string, joined with AND unless the logic is empty; e.g. "F1 OR
   * F2" becomes "F1 OR F2 AND F3", with no parentheses added.
   */
  public static void addFilterLabelToLogic(ClipboardPage filters, String logicLabel)
  {
    String logic = filters.getString(".pyFilterLogic");
    if (logic.isEmpty()) {
      logic += logicLabel;
    }
    else {
      logic += " AND " + logicLabel;
    }

    filters.putString(".pyFilterLogic", logic);
  }

  /**
   * Empties the value field when a user changes to one of the comparators
   * that doesn't support multiple values.
   */
  public static void clearValueOnComparatorChange(PublicAPI tools, ClipboardPage filterPage)
  {
    // The comparator and data type are matched exactly and case-sensitively, unlike the
    // lower-cased checks elsewhere.
    String comparator = filterPage.getString(".pyFilterOperation");
    String dataType = filterPage.getString(".pyDataType");

    String inputValues = filterPage.getString(".pyFilterValue");
    // Splitting into separate values is done by ReportFilterSelectValue.
    Collection<String> filterValues = ReportFilterSelectValue.INSTANCE.tokenizeFilters(inputValues);

    boolean hasCorrectComparator = (comparator.equals("<=") || comparator.equals(">=") || comparator.equals("<")
                                    || comparator.equals(">"));
    boolean hasCorrectDataType = (dataType.equals("Text") || dataType.equals("Integer") || dataType.equals("Decimal")
                                  || dataType.equals("Double"));

    // The value is cleared only when all three hold: one of <, <=, >, >=, one of Text, Integer,
    // Decimal or Double, and two or more values.
    if (hasCorrectComparator && hasCorrectDataType && (filterValues.size() > 1)) {
      filterPage.putString(".pyFilterValue", "");
    }
  }

  /**
   * Decides whether the step page's column can get a filter: never for function columns, otherwise
   * only when the report enables filter editing.
   */
  public static boolean canAddFilterForColumn(PublicAPI tools)
  {
    ClipboardPage column = tools.getStepPage();
    // A non-empty .pyFunction marks a function column, which always returns false here.
    if (!column.getString(".pyFunction")
               .isEmpty()) {
      return false;
    }
    else {
      // The report page is found from the column's .pyReportReferencePage, the same value
      // addFilterForColumnPreProcess stores on the filter page.
      ClipboardPage rdPage = Report.determineReportPage(tools, column, column.getString(".pyReportReferencePage"));
      ClipboardPage toolbarOptions = rdPage.getPage(".pyUI.pyUserInteractions.pyReportToolbarOptions");
      // Same pair of toolbar flags that the add, update and delete paths require before editing.
      return toolbarOptions.getBoolean(".pyDisplayReportHeader") && toolbarOptions.getBoolean(".pyEnableFilters");
    }
  }

  //tokens of the filter logic: words and parentheses
  private static Pattern PATTERN = Pattern.compile("\\w+|\\(|\\)");
}
