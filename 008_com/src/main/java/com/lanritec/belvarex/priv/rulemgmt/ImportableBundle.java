package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.FileHolder;

import java.util.List;

/**
 * Represents an importable bundle with a list of importables of non-bundle 
 * type, e.g. CodeArchive and PegaArchive per a single HF
 * 
 */
public interface ImportableBundle extends Importable
{
   String VERSION = ModuleVersion.register("$Id: ImportableBundle.java 110213 2014-10-22 19:16:16Z DevBravo $");
   
   /**
    * These string keys name the kinds of inner archive in a hotfix bundle, and the rules, code and
    * schema kinds match their archive type names.
    */
   static final String HOTFIX_ARCHIVE_JAR = "JAR";
   static final String HOTFIX_ARCHIVE_OTHER = "OTHER";
   static final String HOTFIX_ARCHIVE_RULES = "PegaArchive";
   static final String HOTFIX_ARCHIVE_CODE = "CodeArchive";
   static final String HOTFIX_ARCHIVE_SCHEMA = "SchemaArchive";
   static final String HOTFIX_ARCHIVE_CLASS = "CLASS";
   
   /**
    * Fetches file from inner archive
    */
   public FileHolder getInnerFile(String sType);
   
   /**
    * Get the code set name for this importable archive
    * @return code set name
    */
   public String getCodeSet();
   
   /**
    * Get the code set version for this importable archive
    * @return code set version
    */
   public String getCodeSetVersion();
   
   public List<String> getJarsToRemove();
}
