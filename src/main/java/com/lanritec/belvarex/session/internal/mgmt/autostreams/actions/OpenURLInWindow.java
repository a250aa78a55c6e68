/*
 * Builds the configuration for the Desktop API action that opens a URL in a popup window.
 * getConfigFromActionPage reads the behavior page's pyActionAPI page into a flat map. That map
 * holds the pre-activity name, each query-string parameter under its own key, and an optional pre
 * data transform whose parameters are packed into one bracketed string. getStaticParams then adds
 * the pzProcessURLInWindow activity and the popup target to that map. Non-literal parameter values
 * are kept only at runtime.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.actions;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIAction;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for handling Desktop API - OpenURLinWindow
 *
 */
public class OpenURLInWindow extends BaseUIAction {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(OpenURLInWindow.class);

    public OpenURLInWindow(Map<String, String> aConfig,IPRThread aPrThread) {
        super(aConfig,aPrThread);
    }

    @Override
    public List<Map<String, String>> getStaticParams(Map<String, String> aActionConfig) {

        List<Map<String,String>> featureList = new ArrayList<>();
        // A null config yields an empty list; otherwise the caller's map is changed in place and
        // returned as the only entry.
        if (aActionConfig != null ) {
            aActionConfig.put("pyActivity", "@baseclass.pzProcessURLInWindow");
            aActionConfig.put("target", "popup");
            featureList.add(aActionConfig);
        }
        return featureList;

    }
    
    @Override
    public Map<String, String> getConfigFromActionPage(ClipboardPage behaviorPage) {
        // get the action page from behaviorPage
        ClipboardPage pg_pyActionAPI = getActionPage(behaviorPage);
        Map<String, String> params = null;
        // Returns null when there is no action page or when pyUseAlternateUrlBase is set, so that
        // mode adds no parameters here.
        if (pg_pyActionAPI != null ) {
            boolean bAltURL = pg_pyActionAPI.getBoolean("pyUseAlternateUrlBase");
            if (! bAltURL) {
                params = new HashMap<>();
                String strpyActivity = pg_pyActionAPI.getString("pyActivity");
                // Strips one pair of enclosing double quotes, so "\"MyAct\"" becomes MyAct; a
                // value quoted on only one side is left as is.
                strpyActivity = strpyActivity.replaceAll("^\"(.*)\"$", "$1");
                params.put("pyPreActivity", strpyActivity);
                getActivityParameters(pg_pyActionAPI, params);
                getDataTranformConfig(pg_pyActionAPI, params);
            }
        }
        return params;
    }


    @Override
    public ClipboardPage getDefaultActionPage() {
        return getBehaviorPage( IUIAction.ActionType.OPENURLINWINDOW, "Embed-DesktopAPI-OpenURLInWindow");
    }
    
    private void getDataTranformConfig(ClipboardPage pg_pyActionAPI  , Map<String, String> params) {
    
    // Nothing is added unless the pyPreDataTransform property exists and its page has a non-blank
    // pyName.
    ClipboardProperty cp_pyPreDataTransform = pg_pyActionAPI.getIfPresent("pyPreDataTransform");
    if (cp_pyPreDataTransform != null) {
        ClipboardPage pg_pyPreDataTransform = cp_pyPreDataTransform.getPageValue();
        String strDTName = pg_pyPreDataTransform.getString("pyName");

        if (StringUtils.isNotBlank(strDTName) ) {
            params.put("pyDataTransform", strDTName );
            getDataTransformParameters(pg_pyPreDataTransform,params);
            }
        }
    
    
}

    /**
     * Packs the parameters into one string of quoted name:value pairs inside brackets, so a=1 and
     * b=2 at runtime give ["a":"1","b":"2"]. Outside runtime each quote is written as a backslash
     * and a quote, giving [\"a\":\"1\",\"b\":\"2\"].
     */
    private void getDataTransformParameters(ClipboardPage pg_pyPreDataTransform , Map<String, String> params) {
       
        String strQuotes = "\"";        
        ClipboardProperty cp_pyDataTransformParams = pg_pyPreDataTransform.getIfPresent("pyDataTransformParams");                
        // An absent or empty list adds no key, but a non-empty list whose entries are all skipped
        // still stores "[]".
        if (cp_pyDataTransformParams != null && cp_pyDataTransformParams.size() > 0) {
            Iterator<ClipboardProperty> paramsItr = cp_pyDataTransformParams.iterator();
            String strStaticParams = "";
            boolean bAppendComma = false;
            while(paramsItr.hasNext()){
                ClipboardProperty cp_Parameter = paramsItr.next();
                if (cp_Parameter != null) {
                    ClipboardPage pg_Parameter = cp_Parameter.getPageValue();
                    String strName = pg_Parameter.getString("pyName");
                    String strValue = pg_Parameter.getString("pyValue");                    
                    // Entries with a blank name are skipped, and outside runtime so are
                    // non-literal values.
                    if (StringUtils.isNotBlank(strName) && (StringUtils.isLiteral(strValue) || isRuntime()) ) {
                        // The comma goes before each kept pair after the first, so skipped entries
                        // leave no stray commas.
                        if (bAppendComma) {
                            strStaticParams += ",";
                        }
                
                        if (! isRuntime() ) {
                            strQuotes = "\\\"";
                        }

                        strStaticParams += strQuotes + processStringValue(strName) + strQuotes + ":"+ strQuotes + processStringValue(strValue) + strQuotes;
                        bAppendComma = true;
                        }
                    }
                }
            strStaticParams = "[" + strStaticParams + "]" ;
            params.put("pyDataTransformParams",strStaticParams);
            }
        
    }

    private void getActivityParameters(ClipboardPage pg_pyActionAPI, Map<String, String> params) {
        
        ClipboardProperty cp_QueryString = pg_pyActionAPI.getIfPresent("pyQueryString");
        if (cp_QueryString != null && cp_QueryString.size() > 0 ) {
            Iterator<ClipboardProperty> paramsItr = cp_QueryString.iterator();
            while(paramsItr.hasNext()){
                ClipboardProperty cp_Param = paramsItr.next();
                if (cp_Param != null) {
                    ClipboardPage pg_Param = cp_Param.getPageValue();
                    String strName = pg_Param.getString("pyName");
                    String strValue = pg_Param.getString("pyValue");
                    if (StringUtils.isNotBlank(strName) && (StringUtils.isLiteral(strValue) || isRuntime()) ) {
                        // Only the Location parameter is URL-decoded as UTF-8, so "a%20b" becomes
                        // "a b" and a plus sign becomes a space; other values are stored as given.
                        if ("Location".equals( strName)) {
                            try {
                                strValue = URLDecoder.decode(strValue, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        params.put(strName, strValue);
                        }
                    }
                }
            }
        
        
    }

    /**
     * Returns the pyActionAPI page, or null when the behavior page is null or the property is
     * absent or not a page.
     */
    private ClipboardPage getActionPage(ClipboardPage behaviorPage) {
        
        ClipboardPage pg_pyActionAPI = null;
        if (behaviorPage != null) {
            ClipboardProperty cp_pyActionAPI =  behaviorPage.getIfPresent("pyActionAPI");
            if (cp_pyActionAPI != null && cp_pyActionAPI.isPage()) {
                pg_pyActionAPI = cp_pyActionAPI.getPageValue();
            }           
        }
        return pg_pyActionAPI;
    }

}
