/*
 * Prepares and runs the sub-reports of a report definition whose state sits on the primary page.
 * For each sub-report entry, it loads the named definition and sets up the entry's content page.
 * It then maps each sub-report column to a generated column alias. Next it merges or drops filters
 * depending on the join type, runs the sub-report, and records the join and its filters under
 * .pySource.pyJoinInfo. resolveContent runs the whole mapping pass before the processing pass,
 * because the later pass reads the .pyContent pages and .pxAlias values that the first one writes.
 * Errors are reported as messages on the primary or step page and end the run with
 * SkipProcessingException.
 */
package com.lanritec.belvarex.data.internal.reports;

import com.lanritec.belvarex.data.internal.reports.model.StandardPropertyInfo;
import com.lanritec.belvarex.data.internal.reports.utility.RDClipboardUtils;
import com.lanritec.belvarex.data.internal.reports.utility.RDCommonUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Iterator;

public class SubreportResolver extends Resolver
{
  private static final String VERSION = ModuleVersion.register("$Id: SubreportResolver.java 163643 2015-11-17 08:20:01Z devuser $");
  /**
   * Primary page, thread and context are taken once from the Context given to the factory and
   * shared by every method below.
   */
  private ClipboardPage primaryPage;
  private PRThread thread;
  private Context context;

  private SubreportResolver(Context context)
  {
    this.primaryPage = context.getPrimaryPage();
    this.thread = context.getThread();
    this.context = context;
  }
  /**
   * Each call builds a fresh instance, so no state carries over between contexts.
   */
  public static SubreportResolver getInstance(Context context)
  {
    return new SubreportResolver(context);
  }
  
  /**
   * Any message on the step page aborts with SkipProcessingException instead of returning false,
   * so true is the only value returned.
   */
  protected boolean isValidPostConditions(ClipboardPage stepPage, ParameterPage paramPage)
    throws SkipProcessingException
  {
    if (stepPage.hasMessages())
    {
      throw new SkipProcessingException("SubReportResolver");
    }
    return true;
  }
  
  /**
   * Order matters: processSubreports relies on the content pages and column aliases that
   * populateSubreportInfo has written.
   */
  protected void resolveContent(ClipboardPage stepPage, ParameterPage paramPage) throws SkipProcessingException
  {
    populateSubreportInfo(stepPage, paramPage);
    processSubreports(stepPage, paramPage);
  }
    
  /**
   * For each entry in the step page's sub-report info, opens the named report definition and maps
   * its output columns to the entry's fields; a database failure adds a message to the primary
   * page and stops processing.
   */
  private void populateSubreportInfo(ClipboardPage stepPage, ParameterPage paramPage) throws SkipProcessingException
  {
    Iterator it = stepPage.getProperty(".pySource.pySubReportInfo").iterator();
    while (it.hasNext())
    {
      ClipboardPage subReptPage = ((ClipboardProperty)it.next()).getPageValue();
      StringMap keys = new HashStringMap();
      // Report definitions are looked up by class, owning class name and the report name stored as
      // pyStreamName.
      keys.put("pxObjClass", "Rule-Obj-Report-Definition");
      keys.put("pyClassName", subReptPage.getString(".pyClassName"));
      keys.put("pyStreamName", subReptPage.getString(".pyReportName"));
      ClipboardPage subReportPage = null;
      try{
        subReportPage = this.thread.getDatabase().open(keys, false);
      }
      catch(DatabaseException de)
      {
        // The message is placed on the primary page before throwing, so the failure is still
        // visible after the skip.
        this.primaryPage.addMessage(de.getMessage());
        throw new SkipProcessingException(de.getMessage());
      }
      if (subReportPage == null)
      {
        this.primaryPage.addMessage("A SubReport Name was entered that does not exist, or is not a valid entry for this ruleset and its prerequisites: '" + 
          subReptPage.getString(".pyReportName") + "'. Enter a valid report name.");
        
        throw new SkipProcessingException("A SubReport Name was entered that does not exist, or is not a valid entry for this ruleset and its prerequisites: '" + 
          subReptPage.getString(".pyReportName") + "'. Enter a valid report name.");
      }
      
      // Content is built only when the entry has no .pyContent or one with at most one property;
      // otherwise the entry's existing content and column aliases are left as they are.
      if ((subReptPage.getIfPresent(".pyContent") == null) || 
        ((subReptPage.getIfPresent(".pyContent") != null) && (subReptPage.getPage(".pyContent").size() <= 1)))
      {
        subReportPage.putString(".pyContent.pyIsSubReport", "true");
        // Definitions without .pxReportVersion get their properties copied into .pyContent by an
        // activity. CopyAlways is written to the shared paramPage, so it stays set for later
        // steps.
        if (subReportPage.getIfPresent(".pxReportVersion") == null )
        {
          StringMap keysActy = new HashStringMap();
          keysActy.put("pxObjClass", "Rule-Obj-Activity");
          keysActy.put("pyClassName", "Rule-Obj-Report-Definition");
          keysActy.put("pyActivityName", "pxCopyPropsToContent");
          
          paramPage.putString("CopyAlways", "true");
          this.thread.getPublicAPI().doActivity(keysActy, subReportPage, paramPage);
        }
        
        ClipboardPage subReportContentPage = subReportPage.getProperty(".pyContent").getPageValue();
        
        // The base table prefix is stored with double quotes, e.g. prefix SR1 becomes "SR1"
        // including the quotes, while pyReportContentPageName keeps it bare.
        subReportContentPage.putString("pyBaseTablePrefix", "\"" + subReptPage.getString(".pyPrefix") + "\"");
        subReportContentPage.putString("pyReportContentPageName", subReptPage.getString(".pyPrefix"));
        subReportContentPage.putString("pyIsSubReport", "true");
        subReportContentPage.putString(".pzIgnoreOrdering", "true");
        subReptPage.putPage(".pyContent", subReportContentPage);
        
        // The field pages changed below are read through the entry's .pyContent, not through the
        // loaded definition page.
        subReportContentPage = subReptPage.getProperty(".pyContent").getPageValue();
        
        Iterator iterColumns = subReptPage.getProperty(".pyColumns").iterator();
        
        // The counter advances for every column, matched or not, so aliases follow column
        // position: the third column gets SRCOL3 even if the first two matched nothing.
        int colCounter = 0;
        
        while (iterColumns.hasNext())
        {
          ClipboardPage columnsPage = ((ClipboardProperty)iterColumns.next()).getPageValue();
          colCounter++;
          String echoFldName = columnsPage.getString(".pyEchoFieldName");
          String fldName = columnsPage.getString(".pyFieldName");
          // The alias is upper-cased and written back, so the column page and the matched field
          // carry the same value.
          String alias = columnsPage.getString(".pyAlias").toUpperCase();
          String srPrefix = columnsPage.getString(".pyPrefix");
          String databaseType = this.primaryPage.getString(".pyDatabaseType");
          // PostgreSQL gets a lower-case prefix, which matches how it folds unquoted identifiers
          // to lower case; every other database gets SRCOL.
          String srColPrefix = databaseType.equals("POSTGRESQL") ? "srcol" : "SRCOL";
          String aggFunction = columnsPage.getString(".pyAggregateFunction");
          
          columnsPage.putString(".pyAlias", alias);
          
          // Non-summary reports match against list fields; summary reports try aggregate fields
          // first and fall back to group-by fields.
          if (!subReportContentPage.getBoolean(".pxIsSummary"))
          {
            Iterator iterListFields = subReportContentPage.getProperty(".pyFields.pyListFields").iterator();
            while (iterListFields.hasNext())
            {
              ClipboardPage fieldPage = ((ClipboardProperty)iterListFields.next()).getPageValue();
              // A field matches only when its name and label equal the column's and it is not yet
              // mapped. Two columns with the same name and label therefore take two different
              // fields, in list order. A column that matches nothing gets no .pxAlias.
              if ((fieldPage.getString(".pyFieldName").equals(fldName)) && (fieldPage.getString(".pyFieldLabel").equals(echoFldName)) && (!fieldPage.getBoolean(".pyIsMappedColumn")))
              {
                fieldPage.putString(".pxAutoGenColumnAlias", alias);
                fieldPage.putString(".pxColumnAlias", srColPrefix + colCounter);
                fieldPage.putString(".pyIsMappedColumn", "true");
                fieldPage.putString(".pySubReportPropertyPrefix", srPrefix);
                columnsPage.putString(".pxAlias", srColPrefix + colCounter);
                break;
              }
            }
          }
          else
          {
            Iterator iterAggFields = subReportContentPage.getProperty(".pyFields.pyAggregate").iterator();
            


            boolean bFoundInAgg = false;
            
            while (iterAggFields.hasNext())
            {
              ClipboardPage fieldPage = ((ClipboardProperty)iterAggFields.next()).getPageValue();
              // Aggregates must also share the aggregate function, so SUM and COUNT over the same
              // field map to different aggregate entries.
              if ((fieldPage.getString(".pyAggregateField.pyFieldName").equals(fldName)) && 
                (fieldPage.getString(".pyAggregateField.pyFieldLabel").equals(echoFldName)) && 
                (fieldPage.getString(".pyAggregateFunction").equals(aggFunction)) && (!fieldPage.getBoolean(".pyIsMappedColumn")))
              {
                fieldPage.putString(".pxAutoGenColumnAlias", alias);
                fieldPage.putString(".pxColumnAlias", srColPrefix + colCounter);
                fieldPage.putString(".pyIsMappedColumn", "true");
                fieldPage.putString(".pySubReportPropertyPrefix", srPrefix);
                columnsPage.putString(".pxAlias", srColPrefix + colCounter);
                bFoundInAgg = true;
                break;
              }
            }
            // Group-by fields are searched only when no aggregate matched this column.
            if (!bFoundInAgg)
            {
              Iterator iterGrpFields = subReportContentPage.getProperty(".pyFields.pyGroupBy").iterator();
              while (iterGrpFields.hasNext())
              {
                ClipboardPage fieldPage = ((ClipboardProperty)iterGrpFields.next()).getPageValue();
                if ((fieldPage.getString(".pyGroupByField.pyFieldName").equals(fldName)) && (fieldPage.getString(".pyGroupByField.pyFieldLabel").equals(echoFldName)) && (!fieldPage.getBoolean(".pyIsMappedColumn")))
                {
                  fieldPage.putString(".pxAutoGenColumnAlias", alias);
                  fieldPage.putString(".pxColumnAlias", srColPrefix + colCounter);
                  fieldPage.putString(".pyIsMappedColumn", "true");
                  fieldPage.putString(".pySubReportPropertyPrefix", srPrefix);
                  columnsPage.putString(".pxAlias", srColPrefix + colCounter);
                  break;
                }
              }
              
            }
          }
        }
      }
    }
  }
  
  private void processSubreports(ClipboardPage stepPage, ParameterPage paramPage) throws SkipProcessingException
  {
    // Entries are read from the primary page's sub-report list.
    ClipboardProperty subReportInfo = this.primaryPage.getProperty(".pySource.pySubReportInfo");
    Iterator it = subReportInfo.iterator();
    while (it.hasNext())
    {
      ClipboardPage subReportInfoPage = ((ClipboardProperty)it.next()).getPageValue();
      // A join type of "none", in any case, takes the filter-merge path; every other value takes
      // the join path. Each entry is then executed, appended and validated, in that order.
      if (subReportInfoPage.getString(".pyJoinType").equalsIgnoreCase("none")) {
        processDoNotJoinForSubreport(subReportInfoPage, paramPage);
      }
      if(!subReportInfoPage.getString(".pyJoinType").equalsIgnoreCase("none")) {
    	processJoinForSubreport(subReportInfoPage, paramPage);  
      }
      executeSubreport(subReportInfoPage, paramPage);
      appendSubreportToParent(subReportInfoPage, paramPage);
      validateFilters(subReportInfoPage, paramPage);
    }
  }
  
  private void processDoNotJoinForSubreport(ClipboardPage stepPage, ParameterPage paramPage)
  {
    ClipboardProperty propFilters = stepPage.getIfPresent(".pyFilters.pyFilter");
    // The suffix is the quoted prefix: label A with prefix SR1 becomes A"SR1". This keeps merged
    // labels distinct from the sub-report's own.
    String strLogicSuffix = "\"" + stepPage.getString("pyPrefix") + "\"";
    if (propFilters != null)
    {
      boolean isFiltersEmpty = true;
      Iterator iterFilters = propFilters.iterator();
      while (iterFilters.hasNext())
      {
        isFiltersEmpty = false;
        ClipboardPage filterPage = ((ClipboardProperty)iterFilters.next()).getPageValue();
        filterPage.putString(".pyLogicLabel", filterPage.getString(".pyLogicLabel") + strLogicSuffix);
        String filterValue = filterPage.getString(".pyFilterValue");
        String refType = RDClipboardUtils.getPropertyReferenceType(filterValue, this.primaryPage);
        // Only values that resolve to a recognised property reference are rewritten; empty,
        // Invalid and SQL function references stay literal.
        if ((!refType.equals("")) && (!refType.equals("Invalid")) && (!refType.equals("SQLFunctionReference")))
        {
          StandardPropertyInfo fieldInfo = RDClipboardUtils.getStandardPropInfo(filterValue, this.primaryPage, this.context);
          String strPrefix = fieldInfo.getPrefix();
          String strDBFieldName = fieldInfo.getColumnName();
          // The base table prefix stays bare and any other prefix is quoted, giving for example
          // "SR1".COLNAME as the runtime value.
          if (!strPrefix.equals(this.primaryPage.getString(".pyBaseTablePrefix"))) {
            strPrefix = "\"" + strPrefix + "\"";
          }
          filterPage.putString("pyRunTimeFilterValue", strPrefix + "." + strDBFieldName);
          filterPage.putString("pyRunTimeFilterOperation", filterPage.getString("pyFilterOperation"));
          filterPage.putString("pyIgnoreRHS", "true");
        }
        
      }
      // isFiltersEmpty stays true only when the filter list has no entries, and then the logic is
      // not rebuilt.
      if (!isFiltersEmpty)
      {

        ClipboardProperty filtersProp = stepPage.getIfPresent(".pyFilters");
        ClipboardPage filtersPage = filtersProp.getPageValue();
        
        // The logic is tokenised with the same suffix as the labels. The tokens are then joined
        // with single spaces, so updatedLogic starts with a leading space.
        RDClipboardUtils.buildTokenListFromLogic(filtersPage.getString(".pyFilterLogic"), strLogicSuffix, false, null, filtersPage, this.thread);
        Iterator iterTokens = filtersPage.getProperty("pyQueryTokenList").iterator();
        String updatedLogic = "";
        while (iterTokens.hasNext())
        {
          updatedLogic = updatedLogic + " " + ((ClipboardProperty)iterTokens.next()).getStringValue();
        }
        
        filtersPage.putString("pyFilterLogic", updatedLogic);
        ClipboardPage subReptContentPage = stepPage.getPage(".pyContent");
        ClipboardProperty subReportFiltersProp = subReptContentPage.getProperty(".pyFilters.pyFilter");
        String newLogic = subReptContentPage.getString(".pyFilters.pyFilterLogic");
        if (stepPage.getBoolean("pyIgnoreOriginalFilters")) {
          newLogic = "";
        }
        // Example: original logic "A AND B" and updatedLogic " C\"SR1\"" combine to "A AND B AND (
        // C\"SR1\")". When original filters are ignored, the result is just the parenthesised
        // part.
        if (!newLogic.equals("")) {
          newLogic = newLogic + " AND ";
        }
        newLogic = newLogic + "(" + updatedLogic + ")";
        subReptContentPage.putString(".pyFilters.pyFilterLogic", newLogic);
        
        // The entry's filter pages are appended to the content's filter list only after the
        // combined logic refers to their suffixed labels.
        iterFilters = propFilters.iterator();
        while (iterFilters.hasNext()) {
          subReportFiltersProp.add((ClipboardProperty)iterFilters.next());
        }
      }
      else if (stepPage.getBoolean("pyIgnoreOriginalFilters"))
      {
        ClipboardPage subReptContentPage = stepPage.getPage(".pyContent");
        subReptContentPage.remove(".pyFilters.pyFilterLogic");
      }
    }
  }

  private void processJoinForSubreport(ClipboardPage stepPage, ParameterPage paramPage)
  {
    // Joined sub-reports keep their filters for the join; here only the content's original logic
    // is dropped when requested.
    if (stepPage.getBoolean("pyIgnoreOriginalFilters"))
    {
      ClipboardPage subReptContentPage = stepPage.getPage(".pyContent");
      subReptContentPage.remove(".pyFilters.pyFilterLogic");
    }
  }


  private void executeSubreport(ClipboardPage stepPage, ParameterPage paramPage)
  {
    StringMap keys = new HashStringMap();
    keys.put("pxObjClass", "Rule-Obj-Report-Definition");
    keys.put("pyClassName", stepPage.getString(".pyClassName"));
    keys.put("pyStreamName", stepPage.getString(".pyReportName"));
    // Without overrides the caller's paramPage is passed straight through. With .pyParameters, a
    // copy made by copyValues receives the overrides instead.
    ParameterPage overrideParamPage = paramPage;
    
    ClipboardProperty overrideParameters = stepPage.getProperty(".pyParameters");
    if (overrideParameters != null)
    {
      overrideParamPage = paramPage.copyValues();
      
      Iterator itParams = overrideParameters.iterator();
      while (itParams.hasNext())
      {
        ClipboardPage currParamPage = ((ClipboardProperty)itParams.next()).getPageValue();
        String overrideParamName = currParamPage.getString(".pyParametersParamName");
        String overrideParamValue = currParamPage.getString(".pyParametersParamDefaultValue");
        // Values beginning with "param.", in any case, are resolved against the copy. An override
        // can therefore read a parameter set by an earlier override in the list.
        if (overrideParamValue.toLowerCase().startsWith("param.")) {
          overrideParamValue = RDClipboardUtils.resolveParameterReference(overrideParamValue, this.primaryPage, overrideParamPage);
        }
        // Entries with a blank parameter name are skipped.
        if (!overrideParamName.equals("")) {
          overrideParamPage.putString(overrideParamName, overrideParamValue);
        }
      }
    }
    // The definition's action runs on the entry's .pyContent page with the chosen parameter page.
    this.thread.getPublicAPI().doAction(keys, stepPage.getPage(".pyContent"), overrideParamPage);
  }
  
  private void appendSubreportToParent(ClipboardPage stepPage, ParameterPage paramPage) throws SkipProcessingException
  {
    // Messages left by executing the sub-report stop processing here, before any join is recorded.
    if (stepPage.hasMessages())
    {
      throw new SkipProcessingException("SubreportResolver");
    }
    

    // Non-joined sub-reports were merged through filters and add no join entry.
    if (stepPage.getString(".pyJoinType").equalsIgnoreCase("none")) {
    	return;
    }
      
    String prefix = stepPage.getString(".pyPrefix");
    
    // A join is added only once per prefix; the lookup compares against the prefix as stored below.
    if (RDCommonUtils.findInPageList(prefix, "pyPrefix", this.primaryPage.getProperty(".pySource.pyJoinInfo")).isEmpty())
    {
      ClipboardPage pgJoinInfo = this.thread.createPage("Embed-ReportJoins", "");
      pgJoinInfo.putString(".pyPrefix", prefix);
      pgJoinInfo.putString(".pyJoinType", stepPage.getString(".pyJoinType"));
      pgJoinInfo.putString(".pyJoinClassName", stepPage.getString(".pyClassName"));
      pgJoinInfo.putString(".pyIsSubReportJoin", "true");
      // The join's SQL is read from the clipboard page whose name is the prefix.
      pgJoinInfo.putString(".pxSQL", this.thread.getPublicAPI().findPage(prefix).getString(".pxSQL"));
      ClipboardProperty propColumns = stepPage.getProperty(".pyColumns");
      ClipboardProperty propFilters = stepPage.getProperty(".pyFilters");
      // A join without filter conditions gets a localized message on the step page, but the join
      // info is still built and added below.
      if (propFilters.getPageValue().getProperty(".pyFilter").isEmpty()) {
        stepPage.addMessage(this.thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzSRFilterConditions"));
      }
      Iterator iterFilters = propFilters.getPageValue().getProperty(".pyFilter").iterator();
      while (iterFilters.hasNext())
      {
        ClipboardPage cbpgFilters = ((ClipboardProperty)iterFilters.next()).getPageValue();
        boolean foundMap = false;
        String filterName = cbpgFilters.getString(".pyFilterName");
        String echofilterName = cbpgFilters.getString(".pyEchoFilterName");
        Iterator iterColumns = propColumns.iterator();
        while (iterColumns.hasNext())
        {
          ClipboardPage cbpgColumns = ((ClipboardProperty)iterColumns.next()).getPageValue();
          // A filter matched to a column by name and label is renamed to prefix.alias, e.g.
          // SR1.SRCOL2. An unmatched filter gets the prefix prepended to its name with no
          // separator added.
          if ((cbpgColumns.getString(".pyEchoFieldName").equals(echofilterName)) && (cbpgColumns.getString(".pyFieldName").equals(filterName)))
          {
            cbpgFilters.putString(".pyFilterName", prefix + "." + cbpgColumns.getString("pxAlias"));
            foundMap = true;
            break;
          }
        }
        
        if (!foundMap) {
          cbpgFilters.putString(".pyFilterName", prefix + filterName);
        }
      }
      
      // The whole renamed filters property is stored on the join page.
      pgJoinInfo.put(propFilters);
      
      this.primaryPage.getProperty(".pySource.pyJoinInfo").add(pgJoinInfo);
    }
  }
  
  private void validateFilters(ClipboardPage stepPage, ParameterPage paramPage)
  {
    // Filters are read from the primary page, and any failure is reported there.
    ClipboardProperty filterInfo = this.primaryPage.getProperty(".pyFilters.pyFilter");
    Iterator it = filterInfo.iterator();
    
    while (it.hasNext())
    {
      ClipboardPage filterInfoPage = ((ClipboardProperty)it.next()).getPageValue();
      ClipboardProperty filterProp = filterInfoPage.getProperty(".pyFilterName");
      // RDCommonUtils.validateFilterValue receives the step page and context. When it rejects
      // them, the filter's name is placed before the localized not-valid text in a new message.
      if (!RDCommonUtils.validateFilterValue(stepPage, this.context)) {
        this.primaryPage.addMessage(filterProp.getStringValue() + " " + this.thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzNotValidFilterValue"));
      }
    }
  }
}
