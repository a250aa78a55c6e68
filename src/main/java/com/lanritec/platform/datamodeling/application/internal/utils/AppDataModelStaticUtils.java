/*
 * Static helpers shared by the application data model: a copy of the supported relation types, a
 * check of requested relation types against them, and the AppName/AppVersion parameter page for
 * its data pages.
 */
package com.lanritec.platform.datamodeling.application.internal.utils;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.Arrays;

/**
 * Relation types and data page parameters shared by the application data model and its
 * associations.
 */
public final class AppDataModelStaticUtils
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * The relevant record types the data model is built from: only property records become fields
   * of a class (AppDataModel.getRelevantFieldsForClass).
   */
  private static final String[] SUPPORTED_RELATIONS = { "Rule-Obj-Property" };

  /**
   * Private constructor: the class offers only static helpers.
   */
  private AppDataModelStaticUtils()
  {
  }

  /**
   * A copy of the supported relation types, so callers cannot change them.
   */
  public static String[] getSupportedRelations()
  {
    return SUPPORTED_RELATIONS.clone();
  }

  /**
   * True when every given relation type is supported; an empty entry (no lookup wanted) is
   * accepted.
   */
  public static boolean validateRelationTypes(String... relationTypes)
  {
    if (relationTypes == null)
    {
      // A null array is rejected, while an empty array passes.
      return false;
    }
    for (String relation : relationTypes)
    {
      // For example, (Rule-Obj-Property, empty) passes and (Rule-Obj-Class) fails. A null entry
      // fails too, since it neither equals the empty string nor is a supported type.
      if (!"".equals(relation) && !Arrays.asList(SUPPORTED_RELATIONS).contains(relation))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Parameters of the application's data pages, named as the application data page takes them.
   */
  public static ParameterPage prepareParameterPage(String appName, String appVersion)
  {
    // A fresh page per call, so callers may change it freely.
    ParameterPage params = new ParameterPage();
    params.putString("AppName", appName);
    params.putString("AppVersion", appVersion);
    return params;
  }
}
