/*
 * Declares, with no implementation, methods that turn clipboard pages, class definitions, locale
 * settings and strings into text. The methods are named for report SQL parts such as select, from,
 * where, join, group-by and sort clauses, and for checks on criteria logic. It holds no fields
 * beyond two constants and gives no bodies, so any shared state or needed call order belongs to
 * the implementing class. Callers work with the results as returned Strings, String arrays,
 * booleans, longs or Dates.
 */
package com.lanritec.belvarex.priv.database.legacyreports;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

/**
 * In Java an interface, and each method in it, is implicitly abstract and public, so the explicit
 * modifiers here change nothing and every method below must be implemented.
 */
public abstract interface IContentBuilder
{
  public static final String COPYRIGHT = "Copyright (c) 2016 Pegasystems Inc.";
  /**
   * Holds whatever ModuleVersion.register returns for the Id string. It is computed once, when the
   * interface is first initialized.
   */
  public static final String VERSION = ModuleVersion.register("$Id: IContentBuilder.java 0 2019-10-10 14:59:42Z - $");

  public abstract String validateCriteriaLogic(ClipboardPage contentPage);

  /**
   * The two label lists are raw ArrayList types, so their element types are not checked at compile
   * time and an implementation must cast each element.
   */
  public abstract String compareCriteriaLabels(ArrayList firstLabels, ArrayList secondLabels, String logic);

  public abstract boolean isValidLogicalExpression(String expression);

  public abstract String getFieldComparison2(ClipboardPage fieldPage, ClassDefinition classDefinition, ClipboardPage contentPage, ClipboardPage auxPage, boolean flag, String value);

  /**
   * Same as the overload above with one extra boolean, so callers of the six-argument form get
   * whatever default the implementation picks for it.
   */
  public abstract String getFieldComparison2(ClipboardPage fieldPage, ClassDefinition classDefinition, ClipboardPage contentPage, ClipboardPage auxPage, boolean flag, String value, boolean option);

  public abstract String convertFromLocale(String value, String type, String locale, PublicAPI tools);

  public abstract boolean isColumnMappingProperty(String propertyName);

  public abstract String getActualColumnName(ClassDefinition classDefinition, String propertyName, ParameterPage params);

  public abstract String getImplementationClass(String className, ParameterPage params);

  public abstract String getListSelectClause(ClipboardPage contentPage);

  public abstract String getFilterConditionsWhereClause(ClipboardPage contentPage, ClipboardPage filterPage);

  public abstract String getDDConditionsWhereClause(ClipboardPage contentPage, ClipboardPage drillDownPage);

  public abstract String replaceSpecialChars(String text, char replacement);

  public abstract String removeQuotes(String text);

  public abstract String getFromClause(ClipboardPage contentPage);

  public abstract String getWhereClause2(ClipboardPage contentPage, String className, ClipboardPage criteriaPage, boolean flag, ClipboardPage auxPage);

  /**
   * Adds a trailing boolean to the five-argument getWhereClause2, which lets an implementation
   * choose a default when callers use the shorter form.
   */
  public abstract String getWhereClause2(ClipboardPage contentPage, String className, ClipboardPage criteriaPage, boolean flag, ClipboardPage auxPage, boolean option);

  /**
   * Returns a raw List, so callers must cast each element to whatever type the implementation
   * stores.
   */
  public abstract List getMultipleValues(String values);

  public abstract String myTextBox2(String name, String value, String attributes);

  public abstract String getCriteriaValueType(String value);

  public abstract String getGroupByString(ClipboardPage contentPage, String first, String second);

  /**
   * The length of the returned array is not fixed by this signature, so callers must check it
   * rather than assume a size.
   */
  public abstract String[] getSummaryFieldsArray2(ClipboardPage contentPage, String first, String second, ClipboardPage auxPage, boolean flag, String value);

  public abstract String getUserLocale();

  public abstract String getDrillDownWhereClause(ClipboardPage contentPage, ClipboardPage drillDownPage);

  /**
   * Both StringBuffer arguments are mutable objects owned by the caller, so an implementation may
   * change their contents as well as return a String.
   */
  public abstract String getCustomSummarySelectClause(ClipboardPage contentPage, StringBuffer selectBuffer, StringBuffer groupByBuffer, String[] summaryFields);

  public abstract boolean convertPageFromLocale(ClipboardPage page, boolean flag);

  public abstract String getSortClause(ClipboardPage contentPage);

  public abstract boolean convertCrtFromLocale(ClipboardProperty criteria, String type, String locale, PublicAPI tools, boolean flag);

  /**
   * Returns a long, which bounds list results more widely than an int could.
   */
  public abstract long getMaxListRecSetting();

  public abstract String getWhereForProfile(ClipboardPage contentPage, String className, ClipboardPage criteriaPage, boolean flag, ClipboardPage auxPage, PublicAPI tools);

  /**
   * Extends the six-argument getWhereForProfile with a boolean and a String, so the shorter form
   * leaves both to the implementation.
   */
  public abstract String getWhereForProfile(ClipboardPage contentPage, String className, ClipboardPage criteriaPage, boolean flag, ClipboardPage auxPage, PublicAPI tools, boolean option, String value);

  public abstract String getWhereClauseFromSelectFlds(ClipboardPage contentPage, ClipboardPage selectPage);

  public abstract Date addDaysByCategory(Date date, int days, String category, TimeZone timeZone);

  /**
   * Same as the four-argument addDaysByCategory plus a boolean. Date and TimeZone are java.util
   * types, so the day arithmetic depends on the zone passed in.
   */
  public abstract Date addDaysByCategory(Date date, int days, String category, TimeZone timeZone, boolean flag);

  public abstract long getMaxSumRecSetting();

  public abstract String getSummarySelectClause(ClipboardPage contentPage, StringBuffer selectBuffer, StringBuffer groupByBuffer);

  public abstract String removeTokenFromLogic(String logic, String token);

  public abstract String replaceAll(String text, String target, String replacement);

  public abstract PublicAPI getPublicAPI();

  public abstract boolean when(String whenName);

  /**
   * Takes a raw Hashtable, which throws NullPointerException on a null key or value, so an
   * implementation that adds entries cannot store nulls.
   */
  public abstract void addToPyMapping(ClipboardPage page, Hashtable mapping);

  public abstract boolean evalBooleanExpression(String expression);

  public abstract String[] getClassAndPropertyNameForPrefixedField(ClipboardPage contentPage, String field);

  /**
   * Returns a String array for a class name and a property name, but the signature does not
   * promise its length or non-null entries.
   */
  public abstract String[] getClassNameAndPropertyName(ClipboardPage contentPage, String field);

  public abstract String getFieldComparison(ClipboardPage fieldPage, ClassDefinition classDefinition);

  public abstract String getJoinClause(ClipboardPage contentPage, ClipboardPage joinPage, boolean flag, ClipboardPage auxPage);

  public abstract String getPropPathInContentPage(String propertyName, ClipboardPage contentPage);

  public abstract String[] getSummaryFieldsArray(ClipboardPage contentPage, String first, String second);

  public abstract String getValuesFromListParam(String listParam);

  public abstract String getWhereClause(ClipboardPage contentPage);

  /**
   * This overload adds a class name to the single-page form, so callers choose whether to name the
   * class or leave it to the implementation.
   */
  public abstract String getWhereClause(ClipboardPage contentPage, String className);

  public abstract boolean indexOrJoinPresented(ClipboardPage contentPage);

  /**
   * Takes no arguments and returns nothing, so any effect can only show in the implementing
   * object's state.
   */
  public abstract void getActualPropertyName();

  public abstract void preparePyMapping(ClipboardPage contentPage, ClipboardPage mappingPage);

  public abstract boolean resolveCriteriaConditions(ClipboardPage contentPage, boolean flag);

  public abstract boolean softCompareOfDataTypes(String firstType, String secondType);

  public abstract String getStartDate(String value, boolean flag, boolean option);

  /**
   * This longer overload takes three more Strings than the three-argument getStartDate, and both
   * forms end with the same two booleans.
   */
  public abstract String getStartDate(String value, String first, String second, String third, boolean flag, boolean option);
}
