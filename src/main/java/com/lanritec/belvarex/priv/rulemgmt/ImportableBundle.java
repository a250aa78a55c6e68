package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.FileHolder;

import java.util.List;

/**
 * The importable bundle presents itself as an importable that has children (whereas the outer importable
 * - the bundle - does not necessarily directly have rules, schema or code files).
 * This interface gives access to those children.
 */
public interface ImportableBundle extends Importable
{

  public static final String COPYRIGHT = "Copyright (c) 2014 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: ImportableBundle.java 0 2019-10-10 14:59:48Z - $");
  
  /**
   * Names for the kinds of inner files found in a hotfix bundle; several match the
   * ARCHIVE_TYPE_*_DESC strings in ImportableInfo.
   */
  String HOTFIX_ARCHIVE_JAR = "JAR";
  String HOTFIX_ARCHIVE_OTHER = "OTHER";
  String HOTFIX_ARCHIVE_RULES = "PegaArchive";
  String HOTFIX_ARCHIVE_CODE = "CodeArchive";
  String HOTFIX_ARCHIVE_SCHEMA = "SchemaArchive";
  String HOTFIX_ARCHIVE_CLASS = "CLASS";

  // Returns the inner file that corresponds to the given name
  FileHolder getInnerFile(String name);

  // Returns the code set name
  String getCodeSet();  // expect both as a pair
  
  /**
   * Code set name and version go together; one without the other is not a meaningful pair.
   */
  String getCodeSetVersion(); // expect both as a pair

  // list of any jars that need to be removed before import.
  List<String> getJarsToRemove();
}
