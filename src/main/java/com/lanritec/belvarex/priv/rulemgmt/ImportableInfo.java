package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

//------------------------------------------------------------------------------
/**
 * Describes an Importable, such as a pega archive or code archive.
 * It has no knowledge of internal data such as rules.
 * <p>
 */
public interface ImportableInfo
{

  public static final String VERSION = ModuleVersion.register ("$Id: ImportableInfo.java 0 2019-10-10 14:59:48Z - $");

  public static final String COPYRIGHT = "Copyright (c) 2010  Example Corp.";

  /**
   * Key names for code set information in the info map.
   */
  public static final String CODESET_NAME    = "Pega-Codeset-Name";
  public static final String CODESET_VERSION = "Pega-Codeset-Version";
  public static final String JARS_TO_REMOVE  = "Pega-Jars-To-Remove";
  public static final String CODESET_PATCH = "Pega-Codeset-Patch";
  public static final String CODESET_ISPATCH  = "Pega-Codeset-IsPatch";
  public static final String CODESET_DEFAULT  = "CodeSet-Default";

  /*
   * Pega Archive types
   */
  public static final int    ARCHIVE_TYPE_PAR             = 0;
  /**
   * Type codes used when switching on getImportableType; the values are not contiguous, with the
   * JAR variants starting at 11.
   */
  public static final int    ARCHIVE_TYPE_CAR             = 1;
  public static final int    ARCHIVE_TYPE_APP_BUNDLE      = 2;
  public static final int    ARCHIVE_TYPE_DL              = 3; //Deployment Helper
  public static final int    ARCHIVE_TYPE_JAR_SIGNED      = 11;
  public static final int    ARCHIVE_TYPE_JAR_FORCE_EXTRACT = 12;
  public static final int    ARCHIVE_TYPE_JAR_EXPLODED = 13;
  public static final int    ARCHIVE_TYPE_PAGE_KEEPER = 14;

  /**
   * Descriptive strings; SAR has a description but no int type code here.
   */
  public static final String ARCHIVE_TYPE_PAR_DESC        = "PegaArchive";
  public static final String ARCHIVE_TYPE_CAR_DESC        = "CodeArchive";
  public static final String ARCHIVE_TYPE_SAR_DESC        = "SchemaArchive";
  public static final String ARCHIVE_TYPE_APP_BUNDLE_DESC = "ApplicationBundle";
  public static final String ARCHIVE_TYPE_DL_DESC         = "DL"; //Deployment Helper
  public static final String ARCHIVE_TYPE_UNKNOWN_DESC    = "UNKNOWN";
  public static final String ARCHIVE_TYPE_PAGE_KEEPER_DESC = "PageKeeperArchive";

  
  // Manifest entry names
  public static final String MANIFEST_ENTRY_OPERATOR        = "Operator";
  public static final String MANIFEST_ENTRY_CREATE_DATE     = "Product-Creation-Date";
  public static final String MANIFEST_ENTRY_NAME            = "Name";
  public static final String MANIFEST_ENTRY_HOTFIX_PACKAGE_DATE = "PackageDate";
  /**
   * A date format pattern for the hotfix package date manifest entry.
   */
  public static final String HOTFIX_PACKAGE_DATE_FORMAT = "yyyy-MM-dd HH.mm z";
  
  // Returns the Product create date value from the Manifest object
  public String getProductCreateDate();

  /**
   * Returns a map containing specified inforamtion about the set version
   * @return a mapping of key/value strings
   */
  public Map<String,String> getInfoMap();


  /**
   * Returns the type as an int (good for switching on)
   */
  public int getImportableType();


  /**
   * Returns the subtype as an int (good for switching on)
   */
  public int getSubType();


  /**
   * Returns a description of the contents, e.g. PegaArchive, apps.ear
   */
  public String getImportableTypeDesc();

}
