package com.lanritec.belvarex.priv.management.web;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.priv.web.StaticContentStats;
import com.lanritec.belvarex.priv.web.StaticContentStats.RequestsPerCategory;

import java.util.Map;

public class WebTierStaticContentManagementAPI extends ManagementAPIHelper {
	
  public final static String COPYRIGHT = "Copyright (c) 2005  Example Software Inc.";

  public final static String VERSION = ModuleVersion.register("$Id: WebTierStaticContentManagementAPI.java 0 2019-10-10 14:59:46Z - $");

  private final static LogHelper oLog = new LogHelper(WebTierStaticContentManagementAPI.class);
  
  private final static String STATIC_CONTENT = "StaticContent";
  
  private final static String REPORT = "Report";
  
  private final static String TOTAL_REQUESTS = "TotalRequests";
  
  private final static String TOTAL_SHAREDREQUESTS = "TotalSharedRequests";

  private final static String TOTAL_STANDARDREQUESTS = "TotalStandardRequests";
  
  private final static String TOTAL_SHAREDREQUESTS_PCT = "TotalSharedRequestsPercentage";
  
  private final static String TOTAL_STANDARDREQUESTS_PCT = "TotalStandardRequestsPercentage";
  
  private final static String TOTAL_FILE_SIZE = "TotalFileSize";
  
  private final static String TOTAL_SHARED_FILE_SIZE = "TotalSharedFileSize";
  
  private final static String TOTAL_STANDARD_FILE_SIZE = "TotalStandardFileSize";
  
  private final static String TOTAL_OTHERREQUESTS = "TotalOtherRequests";
  
  private final static String TOTAL_OTHERREQUESTS_PCT = "TotalOtherRequestsPercentage";
  
  private final static String TOTAL_OTHER_FILE_SIZE = "TotalOtherFileSize";

  private final static String NON_DB_EXTRACTION_ETIER_REQUESTS = "NonDBExtractionEtierRequests";
  
  private final static String SUMMARY_TABLE = "SummaryTable";
  
  private final static String SUMMARY_TABLE_ROW = "SummaryTableRow";
  
  private final static String SUMMARY_TABLE_SHARED = "SummaryTableShared";
  
  private final static String SUMMARY_TABLE_ROW_SHARED = "SummaryTableRowShared";
  
  private final static String SUMMARY_TABLE_STANDARD = "SummaryTableStandard";
  
  private final static String SUMMARY_TABLE_ROW_STANDARD = "SummaryTableRowStandard";
  
  private final static String ROW_NAME = "Name";
  
  /**
   * Same text as TOTAL_REQUESTS; the two are told apart only by nesting, since this one appears
   * inside each table row.
   */
  private final static String ROW_TOTAL_REQUESTS = "TotalRequests";
  
  private final static String ROW_HITONCACHE = "HitOnCache";
  
  private final static String ROW_HITON304 = "HitOn304";
  
  private final static String ROW_MISS_EXTRACTED = "MissAndExtract";
  
  private final static String ROW_MISS = "MissNotFound";
  
  private final static String ROW_ERROR = "Error";

public static String getStatistics()
  {
    StringBuffer sb = StringBufferFactory.acquire(32768);
    StaticContentStats scs = StaticContentStats.getStaticContentStats();
    // Counts are read into doubles so the percentage divisions below are floating point; integer
    // division would turn every share smaller than the total into 0.
    double totalRequests = scs.getTotalRequests();
    double totalSharedRequests = scs.getSharedRequests();
    double totalStandardRequests = scs.getStandardRequests();
    double totalOtherRequests = scs.getOtherRequests();
    
    // Each percentage is rounded on its own and guarded against a zero total, which gives 0 for
    // all three. Example: 250 shared out of 1000 gives round(25.0) = 25, while 1, 1 and 1 out of 3
    // each give 33, so the three need not add up to 100.
    int totalSharedRequestsPct = totalRequests != 0 ? (int)Math.round(totalSharedRequests / totalRequests * 100) : 0;
    int totalStandardRequestsPct = totalRequests != 0 ? (int)Math.round(totalStandardRequests / totalRequests * 100) : 0;
    int totalOtherRequestsPct = totalRequests != 0 ? (int)Math.round(totalOtherRequests / totalRequests * 100) : 0;

    initialize(sb,STATIC_CONTENT);

    // Counts are cast back to int for output; a double-to-int cast saturates, so a count above
    // Integer.MAX_VALUE would be written as Integer.MAX_VALUE.
    appendSimpleElement(sb, TOTAL_REQUESTS, (int)totalRequests);
    appendSimpleElement(sb, TOTAL_SHAREDREQUESTS, (int)totalSharedRequests);
    appendSimpleElement(sb, TOTAL_SHAREDREQUESTS_PCT, totalSharedRequestsPct);    
    appendSimpleElement(sb, TOTAL_STANDARDREQUESTS, (int)totalStandardRequests);
    appendSimpleElement(sb, TOTAL_STANDARDREQUESTS_PCT, totalStandardRequestsPct);
    appendSimpleElement(sb, TOTAL_FILE_SIZE, scs.getTotalFilesSentSize());
    appendSimpleElement(sb, TOTAL_SHARED_FILE_SIZE, scs.getSharedFilesSentSize());
    appendSimpleElement(sb, TOTAL_STANDARD_FILE_SIZE, scs.getStandardFilesSentSize());
    appendSimpleElement(sb, TOTAL_OTHERREQUESTS, (int)totalOtherRequests);
    appendSimpleElement(sb, TOTAL_OTHERREQUESTS_PCT, totalOtherRequestsPct);
    appendSimpleElement(sb, TOTAL_OTHER_FILE_SIZE, scs.getOtherFilesSentSize());
    appendSimpleElement(sb, NON_DB_EXTRACTION_ETIER_REQUESTS, scs.getNonDBExtractionEtierRequests());
        

    // Both MIME tables walk the same mimeTypes array, so they list the same types in the same
    // order and differ only in the category key looked up for each type.
    appendElementStart(sb, SUMMARY_TABLE_SHARED);

    String[] mimeTypes = scs.getUsedMIMETypes();
    for(int i=0; i<mimeTypes.length; i++) {
    	Map<String,RequestsPerCategory> mimeDetailsByType = scs.getMIMEDetailsByType(mimeTypes[i]);
    	RequestsPerCategory requestsPerCategory = mimeDetailsByType.get("autogenerated");
        appendDetailRow(sb, mimeTypes[i], requestsPerCategory, SUMMARY_TABLE_ROW_SHARED);
    }
    
    appendElementEnd(sb, SUMMARY_TABLE_SHARED);

    appendElementStart(sb, SUMMARY_TABLE_STANDARD);

    for(int i=0; i<mimeTypes.length; i++) {
    	Map<String,RequestsPerCategory> mimeDetailsByType = scs.getMIMEDetailsByType(mimeTypes[i]);
    	RequestsPerCategory requestsPerCategory = mimeDetailsByType.get("standard");
        appendDetailRow(sb, mimeTypes[i], requestsPerCategory, SUMMARY_TABLE_ROW_STANDARD);
    }

    appendElementEnd(sb, SUMMARY_TABLE_STANDARD);
    
    // The summary rows are taken from aggregate getters on the stats object, not summed here from
    // the table rows above.
    appendElementStart(sb, SUMMARY_TABLE);
    appendDetailRow(sb, "Total Auto-Generated", scs.getTotalSharedInfo(), SUMMARY_TABLE_ROW);    
    appendDetailRow(sb, "Total Non Auto-Generated", scs.getTotalStandardInfo(), SUMMARY_TABLE_ROW);
    appendDetailRow(sb, "Total", scs.getTotalSummary(), SUMMARY_TABLE_ROW);
    appendDetailRow(sb, "Total Batch", scs.getInfoForTypeSharedAggregate(), SUMMARY_TABLE_ROW);
    appendElementEnd(sb, SUMMARY_TABLE);
    
    // finish gets the same root name that was passed to initialize; the buffer is then handed to
    // exchangeForString, so nothing may be appended after this.
    finish(sb,STATIC_CONTENT);
    
    return StringBufferFactory.exchangeForString(sb);
  }

  /**
   * Writes one element named aType holding the row label and six counters from aInfo, in the order
   * Name, TotalRequests, HitOnCache, HitOn304, MissAndExtract, MissNotFound, Error. aInfo must not
   * be null.
   */
  private static void appendDetailRow(StringBuffer aSB, String aRowName, RequestsPerCategory aInfo, String aType) {
      appendElementStart(aSB, aType);
      appendSimpleElement(aSB, ROW_NAME, aRowName);
      appendSimpleElement(aSB, ROW_TOTAL_REQUESTS, aInfo.getRequestsPerCategory());
      appendSimpleElement(aSB, ROW_HITONCACHE, aInfo.getHitsOnCache());
      appendSimpleElement(aSB, ROW_HITON304, aInfo.getHitsOn304Objects());
      appendSimpleElement(aSB, ROW_MISS_EXTRACTED, aInfo.getDBExtractions());
      appendSimpleElement(aSB, ROW_MISS, aInfo.getNumberOfMisses());
      appendSimpleElement(aSB, ROW_ERROR, aInfo.getNumberOfErrors());
      appendElementEnd(aSB, aType);    	
  }

}
