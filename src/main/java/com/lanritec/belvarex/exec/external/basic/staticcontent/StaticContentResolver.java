/*
 * Declares the entry points for resolving static content. They process a request parameter map,
 * find or open a file record in the database, run a personal extraction, serve a file, mark images
 * in a CSS page and extract data content. The three processRequest overloads take increasing
 * context: the map alone, then a thread, then tenant information. Each returns a HashMap.
 */
package com.lanritec.belvarex.exec.external.basic.staticcontent;

import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public interface StaticContentResolver
{
  public static final String VERSION = ModuleVersion.register("$Id: StaticContentResolver.java 154216 2015-09-17 16:49:58Z AlexSmith $");

  /**
   * These four int codes say how JavaScript shrinking is decided: evaluate it, force it on, force
   * it off, or treat the content as not JavaScript. Any other integer matches none of them.
   */
  public static final int SHRINK_JS_OVERRIDE_EVALUATE = 0;
  public static final int SHRINK_JS_OVERRIDE_TRUE = 1;
  public static final int SHRINK_JS_OVERRIDE_FALSE = 2;
  public static final int SHRINK_JS_OVERRIDE_NOTJS = 3;

  public HashMap processRequest(HashMap oParms);
  public HashMap processRequest(HashMap oParms, IPRThread oThread);
  public HashMap processRequest(HashMap oParms, IPRThread oThread, ITenantInformation oTenantInfo);
  public ClipboardPage resolveFileFromDB(String sApp, String sFileBaseName, String sContentType, String sUser, RulesetList oRuleSetListManager, String sRequestor, String sAction, boolean bIsRulesPersonal);
  public ClipboardPage openFileFromDB(String sFileName, String sContentType, PRThread oPRThread, String sAction);
  public int doPersonalExtraction(IPRRequestor oRequestor, String sUserTempArea);
  public PRFile serveFile(String sDSName, String sApp, String sAction);
  /**
   * markCssImages is the only method here that declares a checked exception, so callers must catch
   * or propagate IOException. It returns a string-to-string map.
   */
  public Map<String, String> markCssImages(ClipboardPage oCssPage, RulesetList oRuleSetListManager, PRThread oPRThread, String sRule, boolean bShrink) throws IOException;
  public Map extractDataContent(String sTenant, String sDataInstanceName, String sAppName, String sDataInstanceType, String sOperation, ITenantInformation oTenantInfo);
  public void getRequestorHashInfomation(HashMap oParms, String sRequestor);
  public String checkAndNormalizeRequestorID(String sRequestor);
}
