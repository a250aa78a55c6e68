/*
 * Builds the ranking part of a report query, but only when the step page says the report contains
 * a rank. resolveContent runs fixed steps in order. It validates the database and the row count,
 * resolves a function alias on the rank field, and builds an "OVER (PARTITION BY ... ORDER BY
 * ...)" clause on the primary page. It then copies each list field into an outer-query field with
 * a renumbered alias, and appends a ROW_NUMBER() rank column. The steps share state through the
 * primary page and thread taken from the Context, and through columnIndex. Problems are recorded
 * as messages, and the post-condition turns any message on the step page into a
 * SkipProcessingException.
 */
package com.lanritec.belvarex.data.internal.reports;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.internal.reports.model.LinkPropertyInfo;
import com.lanritec.belvarex.data.internal.reports.model.StandardPropertyInfo;
import com.lanritec.belvarex.data.internal.reports.model.StreamPropertyInfo;
import com.lanritec.belvarex.data.internal.reports.model.SubreportPropertyInfo;
import com.lanritec.belvarex.data.internal.reports.utility.RDClipboardUtils;
import com.lanritec.belvarex.data.internal.reports.utility.RDCommonUtils;
import com.lanritec.belvarex.data.internal.reports.utility.RDDatabaseUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.Iterator;

/**
 * RankResolver is responsible for processing "Apply Rank" properties, adding
 * the "Rank" property in the sql and for preparing the rank clause.
 *
 */
public class RankResolver extends Resolver
{

   private static final String VERSION = ModuleVersion.register("$Id: RankResolver.java 163643 2015-11-17 08:20:01Z JohnSmith $");

   private static final LogHelper oLog = new LogHelper(RankResolver.class);

   private ClipboardPage primaryPage;
   private PRThread thread;
   private Context context;
   private PropertyHandler streamPropertyHandler;
   private PropertyHandler linkPropertyHandler;
   private FunctionHandler funcAliasHandler;
   /**
    * Counter for the generated inner column aliases (L1, L2, ...). It is set to zero only in the
    * constructor and grows by one per list field in processRankFields.
    */
   private int columnIndex;

   // private constructor
   private RankResolver(Context context,
                             PropertyHandler streamPropertyHandler,
                              PropertyHandler linkPropertyHandler,
                               FunctionHandler funcAliasHandler)
   {
      this.context = context;
      // Read once here; every later method works on these cached primary page and thread values.
      this.primaryPage = context.getPrimaryPage();
      this.thread = context.getThread();
      this.streamPropertyHandler = streamPropertyHandler;
      this.linkPropertyHandler = linkPropertyHandler;
      this.funcAliasHandler = funcAliasHandler;
      this.columnIndex = 0;
   }

   /**
    *  Factory method returning a new RankResolver instance
    */
   public static RankResolver getInstance(Context context,
                                           PropertyHandler streamPropertyHandler,
                                            PropertyHandler linkPropertyHandler,
                                             FunctionHandler funcAliasHandler)
   {
      // Each call builds a new instance, so columnIndex starts at zero for every resolver obtained
      // here.
      return new RankResolver(context, streamPropertyHandler, linkPropertyHandler, funcAliasHandler);
   }

   /**
    * <p>
    * This method will validate the stepPage<br>
    * </p>
    */
   protected boolean isValidPreConditions(final ClipboardPage stepPage, final ParameterPage paramPage) throws SkipProcessingException
   {
      final String hasRanking = stepPage.getString(".pyReportContainsRank");
      // Any case of "true" enables rank processing; any other value makes resolve skip
      // resolveContent and the post-condition check.
      if (hasRanking.equalsIgnoreCase("true")) return true;
      return false;
   }

   /**
    * This method will validate the stepPage<br>
    */
   protected boolean isValidPostConditions(final ClipboardPage stepPage, final ParameterPage paramPage)
         throws SkipProcessingException
   {
      // Throwing here propagates out of Resolver.process before next.process is called, so later
      // resolvers in the chain do not run.
      if (stepPage.hasMessages()) throw new SkipProcessingException("RankResolver");
      return true;
   }

   /**
    *  This method will perform the logic for resolving the ".pyReportRank" property.
    */
   protected void resolveContent(final ClipboardPage stepPage, final ParameterPage paramPage) throws SkipProcessingException
   {
      // Perform validations
      performValidations(stepPage);

      // Get the .pyRankField page.
      ClipboardPage rankFieldPage = stepPage.getProperty(".pyReportRank.pyRankField").getPageValue();

      // Process aliasfunction
      processAliasFunction(rankFieldPage);

      // Get the .pyReportRank page.
      ClipboardPage rankPage = stepPage.getProperty(".pyReportRank").getPageValue();

      // Prepare the sql for rank.
      prepareRankClause(rankPage, paramPage);

      // Process the listfield properties
      processRankFields(stepPage);

      // Now add the rank property in the sql.
      addRankField(stepPage);

   }

   /**
    *  Performs the validations for pyReportRank property.
    */
   private void performValidations(final ClipboardPage stepPage)
   {
      // The report class is used to look up the product version of the database that holds it.
      final String className = primaryPage.getString(".pyClassName");

      // Check for the prereqs for DB2ZOS database version 8, which doesn't
      // support apply rank.
      try {
         String dbVersionInfo = RDDatabaseUtils.getDBProductVersionForClass(className, context);
         // DB2ZOS with a version string starting with "8" gets an incompatibility message. Like
         // the other checks here, this only records a message, and resolveContent still runs its
         // remaining steps.
         if (primaryPage.getString(".pyDatabaseType").equals("DB2ZOS") && dbVersionInfo.startsWith("8")) {
            primaryPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
                  "pzDatabaseVersionIncompatible"));
         }
      } catch (DatabaseException de) {
         // A lookup failure becomes a message on the primary page plus a log entry, instead of
         // propagating.
         primaryPage.addMessage(de.getMessage());
         oLog.error("Exception in RankResolver", de);
      }

      // Check for the "number of rows >= 1
      final int numRows = primaryPage.getInteger(".pyReportRank.pyRows");
      // A row count of zero or less is reported; for example, pyRows = 0 adds the
      // pzNumRowsInRankNotValid message.
      if (numRows <= 0) {
         primaryPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
               "pzNumRowsInRankNotValid"));
      }
   }

   /**
    *  Process the alias function.
    */
   private void processAliasFunction(final ClipboardPage stepPage)
   {
      // The parameter is the rank field page passed by resolveContent. Only field names starting
      // with "@@" are handed to funcAliasHandler, with a new parameter page that carries the field
      // name, the function page name "pySQLFunction" and bIgnoreEmptyParams "false".
      if (stepPage.getString(".pyFieldName").startsWith("@@"))
      {
         ParameterPage paramPage = PREngineProvider.getSession().ctorParameterPage();
         paramPage.putString("pyFieldName", stepPage.getString(".pyFieldName"));
         paramPage.putString("pyFunctionPageName", "pySQLFunction");
         paramPage.putString("bIgnoreEmptyParams", "false");
         funcAliasHandler.process(stepPage, paramPage);
      }
   }

   /**
    * Prepares the rank clause using parent table prefix, order by field,
    * partition by field, etc.
    */
   private void prepareRankClause(final ClipboardPage stepPage, ParameterPage paramPage)
   {
      String strFieldName = null;

      // Get the parent base table prefix.
      final String basePrefix = primaryPage.getString(".pyBaseTablePrefix");
      // The outer prefix comes out the same either way: a quoted "T1" loses its leading quote and
      // gives "PARENTT1", and an unquoted T1 is wrapped to give "PARENTT1".
      if (basePrefix.startsWith("\"") && basePrefix.endsWith("\""))
         primaryPage.putString(".pyOuterQueryPrefix","\"PARENT" + basePrefix.substring(1));
      else
         primaryPage.putString(".pyOuterQueryPrefix", "\"PARENT" + basePrefix + "\"");

      // Get the rank field name
      String rankFieldName = stepPage.getString(".pyRankField.pyFieldName");

      // Check whether the rank field is linked property or not.
      final LinkPropertyInfo linkedPropInfo = (LinkPropertyInfo)linkPropertyHandler.process(rankFieldName, primaryPage);
      // For a linked property, the name used by the stream and standard lookups below becomes the
      // link prefix plus the property name.
      if (linkedPropInfo.isValidLinkProperty())
      {
         String linkedRankFieldName  = linkedPropInfo.getPrefix()+linkedPropInfo.getPropertyName();
         rankFieldName = linkedRankFieldName;
      }

      final String rankType = stepPage.getString(".pyRankType");
      final String partitionType = stepPage.getString(".pyPartitionType");
      final String databaseType = primaryPage.getString(".pyDatabaseType");
      // When true, the column lookup below is skipped, and the ORDER BY expression comes later
      // from funcAliasHandler.resolve on the pySQLFunction page.
      final boolean isFunction = stepPage.getBoolean(".pyRankField.pyIsFunction");
      String strPrefix = null;
      String strDBFieldName = null;

      if(!isFunction)
      {
         // Check whether the property is unexposed property or not.
         final StreamPropertyInfo unexpPropInfo = (StreamPropertyInfo)streamPropertyHandler.process(rankFieldName, primaryPage);
         // The flag is written back as text and read again before ORDER BY is built, to tell
         // whether strFieldName already holds stream-access SQL.
         stepPage.putString(".pyIsUnexposed", unexpPropInfo.isValidUnexposedProperty()? "true" : "false");

         // If rank field is unexposed property.
         if(unexpPropInfo.isValidUnexposedProperty())
         {
            final String propDataType = unexpPropInfo.getPropertyType();
            final String propPrefix = unexpPropInfo.getPrefix();
            final String propAlias = unexpPropInfo.getPropertyName();
            // For an unexposed property, the stream-access SQL becomes the ORDER BY expression as
            // is, and strPrefix and strDBFieldName stay null.
            strFieldName = RDClipboardUtils.getSQLForStreamAccess(propPrefix, propAlias, propDataType, primaryPage);
         }
         // If rank field is not unexposed property.
         else
         {
            // Resolve the rank field.
            final StandardPropertyInfo fieldInfo = RDClipboardUtils.getStandardPropInfo(rankFieldName, primaryPage, context);

            // Check for CLOB
            if ("CLOB".equals(fieldInfo.getColumnType())) {
               // The CLOB flag is only recorded on the rank page; nothing in this class reads it.
               stepPage.putString(".pyIsClob", "true");
            }

            strPrefix = fieldInfo.getPrefix();
            strDBFieldName = fieldInfo.getColumnName();
            String strPropertyName = fieldInfo.getPropertyName();
            String className = fieldInfo.getClassName();

            // An empty class name marks a reference into a subreport. For the two subreport
            // reference types, the column alias of the subreport replaces the property name.
            if (className.equals(""))
            {
               String propRefType = RDClipboardUtils.getPropertyReferenceType(rankFieldName, primaryPage);
               if (propRefType.equals("SubReportDirectReference") || propRefType.equals("SubReportColumnReference"))
               {
                  stepPage.putString(".pySubReportReferenceType", propRefType);

                  // Get the subreport alias info for rank column
                  SubreportPropertyInfo colInfo = RDClipboardUtils.getSubReportAliasInfo(rankFieldName, primaryPage, thread);

                  // If the subreport no longer has the column, a message is added and
                  // strPropertyName keeps the standard property name.
                  if (colInfo == null)
                     stepPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
                           "pzSubReptChanged"));
                  else
                     strPropertyName = colInfo.getColumnAlias();

                  // Get the prefix and see if join exists for that prefix
                  final ClipboardPage fieldPrefixPage = (ClipboardPage) RDCommonUtils.findInPageList(strPrefix, "pyPrefix",
                        primaryPage.getProperty(".pySource.pySubReportInfo")).get(0);
                  // The subreport entry whose pyPrefix matches the rank field prefix must be
                  // joined; join type "none" adds a message.
                  if (fieldPrefixPage.getString("pyJoinType").equals("none"))
                     stepPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel",
                           "pzDoNotMatchSubReptInRank"));
               }
               // In this branch the bare property name or alias is used as the column name, not
               // the name from getStandardPropInfo.
               strDBFieldName = strPropertyName;
            }

            // Wraps the prefix in quotes unless it is already quoted at both ends, for example T2
            // becomes "T2".
            if(!(strPrefix.startsWith("\"") && strPrefix.endsWith("\"")))
               strPrefix = "\""+strPrefix+"\"";

         }
      }

      final StringBuilder rankClause = new StringBuilder();

      rankClause.append("OVER (");

      //Check if the partition type is Grouping.
      if(partitionType.equals("Grouping"))
      {
         // Get the PartitionByTags property page
         final ClipboardProperty cpParitionGroup = primaryPage.getProperty(".pyFields.pyPartitionByTags");
         // The grouping tags are read by the keys P1..Pn, where n is the size of
         // pyPartitionByTags.
         final int paritionGroupSize = cpParitionGroup.size();

         if(paritionGroupSize > 0)
            rankClause.append("PARTITION BY ");

         for(int i = 1;i <= paritionGroupSize;i++)
         {
            final String selectClause = cpParitionGroup.getStringValue("P"+i);
            rankClause.append(selectClause).append(", ");
         }
         if(paritionGroupSize > 0)
         {
            // Removes the trailing ", ", for example tags A and B give "PARTITION BY A, B ".
            rankClause.delete(rankClause.length() - 2,rankClause.length());
            rankClause.append(" ");
         }
      }


      // Handle the order by for the rank field
      rankClause.append("ORDER BY ");

      if(isFunction)
      {
         final ClipboardPage functionPage = stepPage.getProperty(".pyRankField.pySQLFunction").getPageValue();
         // The resolved function SQL replaces whatever strFieldName held.
         strFieldName = funcAliasHandler.resolve(functionPage, paramPage, true);
      }
      else
      {
         // For a standard column the expression is prefix.column, for example "T1".RANKCOL;
         // unexposed fields keep the SQL from getSQLForStreamAccess.
         if(!stepPage.getBoolean(".pyIsUnexposed"))
            strFieldName = strPrefix+"."+strDBFieldName;
      }

      // Set the run time field name
      stepPage.putString(".pyRankField.pyRuntimeFieldName", strFieldName);

      if(databaseType.equalsIgnoreCase("SQLSERVER"))
      {
         final StringBuilder orderByField = new StringBuilder();
         // Sorts nulls after values by putting a null-flag key first. For field X this gives
         // "(CASE WHEN X IS NULL THEN 1 ELSE 0 END), X". pyRuntimeFieldName was already stored
         // with the plain expression.
         orderByField.append("(CASE WHEN ").append(strFieldName).append(" IS NULL THEN 1 ELSE 0 END), ").append(strFieldName);
         strFieldName = orderByField.toString();
      }

      rankClause.append(strFieldName);

      // Only TopRanked sorts descending; for other databases NULLS LAST is added. Other rank types
      // stay ascending with no null clause.
      if(rankType.equalsIgnoreCase("TopRanked"))
      {
         rankClause.append(" DESC");

         if(!databaseType.equalsIgnoreCase("SQLSERVER"))
            rankClause.append(" NULLS LAST");
      }

      rankClause.append(")");

      // Stored for addRankField, which prefixes it with "ROW_NUMBER() ".
      primaryPage.putString(".pyFields.pyRankClause", rankClause.toString());

      // Push the number rank to preparam values.
      final String strReportToDisplay = primaryPage.getString("pyReportContentPageName");
      final ClipboardPage resultPage = thread.getPublicAPI().findPage(strReportToDisplay);
      final ClipboardProperty cpPreparedValues = resultPage.getProperty(".pyPreparedValues");
      // The row limit is added as a prepared value on the report content page.
      cpPreparedValues.add(primaryPage.getString(".pyReportRank.pyRows"));
      // The size is read after the add, so the reference points at the new entry. For example,
      // with two values already present it becomes "{Page.pyPreparedValues(3) INTEGER}".
      primaryPage.putString(".pyReportRank.pyRunTimeFilterValue", "{" + strReportToDisplay + ".pyPreparedValues("
            + cpPreparedValues.size() + ") INTEGER}");

   }

   /**
    *  Creates the listfield properties for outer query.
    */
   private void processRankFields(final ClipboardPage stepPage)
   {
      final ClipboardProperty listFieldsInfo = primaryPage.getProperty(".pyFields.pyListFields");
      // Each list field of the primary page gets one outer-query field, and each pass advances
      // columnIndex.
      final Iterator it = listFieldsInfo.iterator();
      while(it.hasNext())
      {
         // Clear the target listfields page and copy properties from source listfields page to target.
         final ClipboardProperty rankFields = (ClipboardProperty)it.next();
         final ClipboardPage listFieldsPage = rankFields.getPageValue();
         final ClipboardPage sourcePage = listFieldsPage;
         // "<append>" creates a new outer-query field on each pass; the "<last>" paths below
         // address that same page.
         final ClipboardPage targetPage = primaryPage.getProperty(".pyFields.pzOuterQueryListFields(<append>)").getPageValue();
         // A freshly appended page differs from the source. In that case it is cleared, given the
         // source class, and filled with all of the source's properties and messages.
         if((targetPage == null) || (sourcePage == null) || (targetPage != sourcePage))
         {
            if(targetPage != null)
            {
               final String pageClass = sourcePage != null ? sourcePage.getClassName() : targetPage.getClassName();
               targetPage.clear();
               targetPage.putString("pxObjClass", pageClass);
            }
            if((targetPage != null) && (sourcePage != null)){
               targetPage.putAll(sourcePage, (byte)1);
               targetPage.addMessages(sourcePage);
            }
         }

         final String databaseType = primaryPage.getString(".pyDatabaseType");
         // PostgreSQL gets lower-case generated aliases ("l1") and other databases get upper case
         // ("L1").
         final String prefix = databaseType.equals("POSTGRESQL") ? "l" : "L";

         columnIndex = columnIndex + 1;
         ClipboardProperty colAliasProp = primaryPage.getProperty(".pyFields.pzOuterQueryListFields(<last>).pxColumnAlias");
         // The outer field takes the original alias before the next line overwrites the inner one,
         // so the order of these two steps matters.
         colAliasProp.setValue(listFieldsPage.getString(".pxColumnAlias"));

         ClipboardProperty colAliasInProp = listFieldsPage.getProperty(".pxColumnAlias");
         // The inner field is renamed to the generated alias, for example the second list field
         // becomes L2.
         colAliasInProp.setValue(prefix+Integer.toString(columnIndex));

         ClipboardProperty useHashedValueProp = listFieldsPage.getProperty(".pyUseHashedValue");
         // The inner field is set to not use a hashed value.
         useHashedValueProp.setValue(false);

         ClipboardProperty classOfFieldProp = primaryPage.getProperty(".pyFields.pzOuterQueryListFields(<last>).pyClassOfField");
         classOfFieldProp.setValue(listFieldsPage.getString(".pyClassOfField"));

         ClipboardProperty selectClauseProp = primaryPage.getProperty(".pyFields.pzOuterQueryListFields(<last>).pySelectClause");
         // Read after the rename, so the outer select points at the renamed inner column, for
         // example "PARENTT1".L2.
         selectClauseProp.setValue(primaryPage.getString(".pyOuterQueryPrefix")+"."+listFieldsPage.getString(".pxColumnAlias"));

         final String referenceType = listFieldsPage.getString(".pySubReportReferenceType");
         // For subreport column references, the outer alias becomes the actual property name,
         // replacing the alias copied earlier, and the inner actual name is set to the generated
         // alias.
         if(referenceType.equals("SubReportColumnReference"))
         {
            ClipboardProperty subColAliasProp = primaryPage.getProperty(".pyFields.pzOuterQueryListFields(<last>).pxColumnAlias");
            subColAliasProp.setValue(listFieldsPage.getString(".pyActualPropertyName"));

            ClipboardProperty actPropNameProp = listFieldsPage.getProperty(".pyActualPropertyName");
            actPropNameProp.setValue(prefix+(columnIndex));
         }
      }
   }

   /**
    *  Adds the rank field in list fields to produce the rank field in report definition query.
    */
   private void addRankField(final ClipboardPage stepPage)
   {
      final String databaseType = primaryPage.getString(".pyDatabaseType");

      // This field is appended after processRankFields has finished its loop, so it gets no
      // generated L alias; its outer copy is added separately below.
      ClipboardProperty colAliasProp = stepPage.getProperty(".pyFields.pyListFields(<append>).pxColumnAlias");
      if(databaseType.equals("POSTGRESQL"))
         colAliasProp.setValue("pzrank");
      else
         colAliasProp.setValue("PZRANK");

      ClipboardProperty classOfFieldProp = stepPage.getProperty(".pyFields.pyListFields(<last>).pyClassOfField");
      classOfFieldProp.setValue(primaryPage.getString(".pyClassName"));

      ClipboardProperty fieldNameProp = stepPage.getProperty(".pyFields.pyListFields(<last>).pyFieldName");
      fieldNameProp.setValue(".pzRank");

      ClipboardProperty selectClauseProp = stepPage.getProperty(".pyFields.pyListFields(<last>).pySelectClause");
      // The select becomes "ROW_NUMBER() OVER (...)" built from the clause saved by
      // prepareRankClause.
      selectClauseProp.setValue("ROW_NUMBER() " + primaryPage.getString(".pyFields.pyRankClause"));

      ClipboardProperty ignoreOrderingProp = stepPage.getProperty(".pzIgnoreOrdering");
      ignoreOrderingProp.setValue(true);

      final String isSubReport = primaryPage.getString(".pyIsSubReport");
      // Only a report that is not a subreport gets an outer-query rank column. It reads the inner
      // PZRANK (pzrank on PostgreSQL) through the outer prefix.
      if(!isSubReport.equalsIgnoreCase("true"))
      {
         ClipboardProperty otColAliasProp = stepPage.getProperty(".pyFields.pzOuterQueryListFields(<append>).pxColumnAlias");
         otColAliasProp.setValue("pzRank");

         ClipboardProperty otSelectClauseProp = stepPage.getProperty(".pyFields.pzOuterQueryListFields(<last>).pySelectClause");
         String selectClause = "";
         if(databaseType.equals("POSTGRESQL"))
            selectClause = primaryPage.getString(".pyOuterQueryPrefix")+".pzrank";
         else
            selectClause = primaryPage.getString(".pyOuterQueryPrefix")+".PZRANK";
         otSelectClauseProp.setValue(selectClause);

         ClipboardProperty otClassOfFieldProp = stepPage.getProperty(".pyFields.pzOuterQueryListFields(<last>).pyClassOfField");
         otClassOfFieldProp.setValue(primaryPage.getString(".pyClassName"));

         ClipboardProperty otFieldNameProp = stepPage.getProperty(".pyFields.pzOuterQueryListFields(<last>).pyFieldName");
         otFieldNameProp.setValue(".pzRank");

      }
   }
}
