/*
 * Copies the parts of one native SQL content into another, for the copy constructors of
 * NativeSQLContent. Report content is copied by building a copy with the ReportContent copy
 * constructor and then moving each of the copy's instance fields into the target by reflection. A
 * with-query is copied through the SubReport copy constructor, and its native content is copied
 * again. Filter info and the update, delete and merge statement descriptions are copied property
 * by property, and the target part that all three share is handled once in copyTarget. Collections
 * are appended to the target's own, so entries already in the target are kept.
 */
package com.lanritec.belvarex.data.external.sqlapi.model;

import com.lanritec.belvarex.data.external.rd.model.FilterInfo;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.rd.model.SubReport;
import com.lanritec.belvarex.pub.database.BadInputException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Copies the parts of a native SQL content into another one, for the copy constructors of
 * {@link NativeSQLContent}.
 */
final class NativeSQLContentHelper
{
  private NativeSQLContentHelper()
  {
  }

  /**
   * Fills the report part of aTarget with a copy of aSource's, as the copy constructor of
   * {@link ReportContent} makes it (a partial deep copy).
   */
  static void copyReportContent(ReportContent aSource, ReportContent aTarget) throws BadInputException
  {
    // Fields are read from this copy, not from aSource, so aTarget receives whatever objects the
    // copy constructor made or shared.
    ReportContent copy = new ReportContent(aSource);
    // getDeclaredFields returns only the fields that ReportContent itself declares, so fields of
    // its superclasses stay as aTarget had them.
    for (Field field : ReportContent.class.getDeclaredFields())
    {
      // Static fields belong to the class, so setting them would change every instance.
      if (Modifier.isStatic(field.getModifiers()))
        continue;
      try
      {
        // Private fields can be read and written only after their access checks are suppressed.
        field.setAccessible(true);
        field.set(aTarget, field.get(copy));
      }
      catch (IllegalAccessException e)
      {
        // The access failure is wrapped in BadInputException with the field's name, and the cause
        // is kept; fields copied before it stay copied.
        throw new BadInputException(e, "Unable to copy report content field " + field.getName());
      }
    }
  }

  /**
   * Copies a with-query; its content, when it is native SQL content, is copied as such (with its
   * own with-queries and statement parts).
   */
  static SubReport cloneSubReport(SubReport aSource) throws BadInputException
  {
    SubReport copy = new SubReport(aSource);
    // Any other content type keeps whatever the SubReport copy constructor set.
    if (aSource.getContent() instanceof NativeSQLContent)
      copy.setContent(new NativeSQLContent((NativeSQLContent) aSource.getContent()));
    return copy;
  }

  /**
   * Copies the filters, logic and distinct flag (what the {@link FilterInfo} copy constructor
   * copies) and the other filter properties: logic tokens, runtime and policy logic, tenant
   * prefixes, class overrides and secured properties.
   */
  static void copyAdditionalPropertiesForFilterInfo(FilterInfo aSource, FilterInfo aTarget)
  {
    // Only the filter list is taken from this copy; logic and distinct are read straight from
    // aSource.
    FilterInfo copy = new FilterInfo(aSource);
    // addAll appends, so filters already in aTarget stay ahead of the copied ones.
    aTarget.getFilters().addAll(copy.getFilters());
    aTarget.setLogic(aSource.getLogic());
    aTarget.setDistinct(aSource.isDistinct());
    // The tokens, prefixes and map entries are shared by reference rather than copied, and where
    // both maps hold the same key, aSource's value wins.
    aTarget.getLogicTokens().addAll(aSource.getLogicTokens());
    aTarget.setRuntimeLogic(aSource.getRuntimeLogic());
    aTarget.setPolicyFilterLogic(aSource.getPolicyFilterLogic());
    aTarget.getTenantPrefixes().addAll(aSource.getTenantPrefixes());
    aTarget.getTenantPrefixesAndVisibility().putAll(aSource.getTenantPrefixesAndVisibility());
    aTarget.setClassOverride(aSource.getClassOverride());
    aTarget.setUnionClassOverride(aSource.getUnionClassOverride());
    aTarget.getSecuredPropertiesInfo().putAll(aSource.getSecuredPropertiesInfo());
  }

  /**
   * Copies the class, schema and table that update, delete and merge statements all write to; each
   * copy method calls it first.
   */
  private static void copyTarget(StatementInfo aSource, StatementInfo aTarget)
  {
    aTarget.setTargetClass(aSource.getTargetClass());
    aTarget.setTargetSchema(aSource.getTargetSchema());
    aTarget.setTargetTable(aSource.getTargetTable());
  }

  static void copyUpdateInfo(UpdateInfo aSource, UpdateInfo aTarget)
  {
    copyTarget(aSource, aTarget);
    // The list is appended to, and the UpdateField objects end up shared between source and
    // target.
    aTarget.getUpdateFields().addAll(aSource.getUpdateFields());
  }

  static void copyDeleteInfo(DeleteInfo aSource, DeleteInfo aTarget)
  {
    copyTarget(aSource, aTarget);
    aTarget.setDeleteFromClass(aSource.getDeleteFromClass());
  }

  static void copyMergeInfo(MergeInfo aSource, MergeInfo aTarget)
  {
    copyTarget(aSource, aTarget);
    aTarget.getUpdateFields().addAll(aSource.getUpdateFields());
    aTarget.getInsertFields().addAll(aSource.getInsertFields());
    aTarget.getselectFields().addAll(aSource.getselectFields());
    aTarget.getMergeValueMap().putAll(aSource.getMergeValueMap());
    // The lists are appended, and the value map is merged with aSource's value winning for a key
    // that both maps hold.
    aTarget.setSrcPrefix(aSource.getSrcPrefix());
  }
}
