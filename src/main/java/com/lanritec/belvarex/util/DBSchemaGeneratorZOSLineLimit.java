/*
 * Scans a directory tree and reports each file line of 72 or more characters. main takes the
 * directory from its first argument and calls check, which lists entries through a filter and
 * recurses into subdirectories. check reads every other entry line by line, printing file names to
 * standard output and offending lines to standard error.
 */
package com.lanritec.belvarex.util;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.LineNumberReader;

/**
 * Simple one-shot utility to verify that the DB schema files in a directory
 * do not exceed the DB2z/OS line length of 72 columns.
 *
 * Usage: DBSchemaGeneratorZOSLineLimit <path to schema directory>
 *
 */
public class DBSchemaGeneratorZOSLineLimit
{
  private static final String VERSION = "$Id: DBSchemaGeneratorZOSLineLimit.java 74581 2013-11-21 20:43:24Z CaseyMorgan $";

  /**
   * Main
   */
  public static void main(String[] args) throws Exception
  {
     // A missing argument throws ArrayIndexOutOfBoundsException before any check runs.
     File dir = new File(args[0]);
     check(dir);
     System.out.println("Check is complete");
  }

  public static void check(File dir)
  {
      String line = null;
      try {

        File[] files = null;
        FilenameFilter filter = new FilenameFilter() {
          public boolean accept(File dir, String name) {
            // The filter applies to directories too, so a directory named .svn is not scanned.
            if (name.endsWith(".svn") || name.endsWith(".log") || name.endsWith(".jar"))
              return false;
            return true;
          }
        };
        files = dir.listFiles(filter);

        if (files != null)
        {
          for (int i=0; i < files.length; i++)
              {
            System.out.println("File: "+files[i]);
           if (files[i].isDirectory())
           {
             check(files[i]);
           }
           else
           {
             FileReader reader = new FileReader(files[i]);
             LineNumberReader linereader = new LineNumberReader(reader);


                                   //check every read line
                                   while( (line = linereader.readLine()) != null)
                                   {
                                           // A 72-character line is reported while a 71-character
                                           // one passes; getLineNumber is 1-based after readLine.
                                           if (line.length() > 71) {
                                                                System.err.println("File: "+files[i]+" Line: "+linereader.getLineNumber() +" is over db2zos line limit of 72 columns");
                                                                                        }

                                   }

                                   linereader.close();
           }
              }//for
        } //if files

      } catch (Exception e) {
        // An exception ends the scan of the current directory only; a parent's loop goes on with
        // its next entry.
        System.err.println("Error: " + e.getMessage());
      }

  }
}
