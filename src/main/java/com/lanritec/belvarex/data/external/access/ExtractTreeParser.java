package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.extract.OutputData;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

/**
 * Called during extraction to deal with long snippets of user-created SQL.
 */

public interface ExtractTreeParser
{
  /**
   * Registers this file's revision string with ModuleVersion.
   */
  public final static String VERSION = 
      ModuleVersion.register( "$Id: ExtractTreeParser.java 43805 2013-01-16 15:26:04Z ChrisLane $" );
  
  /** Main parsing routine; go through the query tree elements and
    *  check the sql text.
   */
  
  Map<String, OutputData> parse( ClipboardPage request, EngineDatabase requestor );

}
