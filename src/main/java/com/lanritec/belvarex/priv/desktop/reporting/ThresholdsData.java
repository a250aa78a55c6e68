/*
 * Holds an ordered list of value ranges, each carrying a caption, background and border colours
 * and a background alpha, and maps a numeric value to the first range that contains it. Callers
 * add ranges with addThreshold, may mark a range's start or end as unbounded through the flag
 * setters using the index implied by addThreshold's return, then call getThresholdIndexOf. That
 * index feeds the getters, which treat any negative index as "no threshold".
 */
package com.lanritec.belvarex.priv.desktop.reporting;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.HashMap;

public class ThresholdsData {

    public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: ThresholdsData.java,v 1.3 2007/03/01 21:32:57 asmith Exp $");

    /**
     * Each element is a HashMap keyed by the strings used in addThreshold. List order is the order
     * in which getThresholdIndexOf tests ranges.
     */
    private ArrayList mThresholdsArr = new ArrayList();

    ThresholdsData(){
    }
    
    // method to add threshold
    public int addThreshold(double dStartValue, double dEndValue, String strCaption, String dBackGrndColor, String dBorderColor,double dBackGrndAlpha) {
        HashMap thresholdMap = new HashMap();
        thresholdMap.put("start",new Double(dStartValue));
        thresholdMap.put("end",new Double(dEndValue));
        thresholdMap.put("caption",strCaption);
        thresholdMap.put("bgrndcolor",dBackGrndColor);
        thresholdMap.put("bordercolor",dBorderColor);
        thresholdMap.put("bgrndalpha",new Double(dBackGrndAlpha));
        // Both flags start as "false", so a new range is closed at both ends until a flag setter
        // opens one side.
        thresholdMap.put("startflag","false");
        thresholdMap.put("endflag","false");
        mThresholdsArr.add(thresholdMap);
        // The result is the new count, so the added entry's index is this value minus 1.
        return mThresholdsArr.size();
    }

    public int getThresholdIndexOf(double nThresholdValue) {

        // Stays -1 when the list is empty, when no range matches, or when every entry has both
        // flags "true", since that case has no branch.
        int nThresholdIndex = -1;
        if (isThresholdsDefined()) {                
            for (int i=0;i<mThresholdsArr.size();i++) {
                HashMap thresholdMap  = (HashMap) mThresholdsArr.get(i);
                double start = ((Double)thresholdMap.get("start")).doubleValue();
                double end = ((Double)thresholdMap.get("end")).doubleValue();
                String strStartFlag = (String)thresholdMap.get("startflag");
                String strEndFlag = (String)thresholdMap.get("endflag");
                // execute when all threshold values are defined.                    
                if (strStartFlag.equals("false") && strEndFlag.equals("false")) {
                    // both the startflag and endflag are set to false.
                    if ((nThresholdValue >= start) && (nThresholdValue <= end)) {
                        // The first match wins even if ranges overlap: with [0,10] then [5,20],
                        // the value 7 gives index 0.
                        nThresholdIndex = i;
                        break;
                    }
                } else if(strStartFlag.equals("true") && strEndFlag.equals("false")) {
                    // executed when start threshold value is not defined.
                     if((nThresholdValue <= end)) {
                        // The start bound is ignored, so with end 10 the value -50 still matches.
                        nThresholdIndex = i;
                        break;
                    }
                } else if(strStartFlag.equals("false") && strEndFlag.equals("true")) {
                    // executed when end threshold value is not defined.
                    if(nThresholdValue >= start) {
                        nThresholdIndex = i;
                        break;
                    }
                }                    
            }
        }
        return nThresholdIndex;
    }
    
    public String getThresholdBgrndColor(int nIndex) {
        // A -1 from getThresholdIndexOf yields an empty string here; an index at or beyond the
        // list size still throws from ArrayList.get.
        if ( nIndex < 0 ){
            return "";
        }        
        HashMap thresholdMap  = (HashMap) mThresholdsArr.get(nIndex);
        return (String)thresholdMap.get("bgrndcolor");
    }

    public String getThresholdBorderColor(int nIndex) {
        if ( nIndex < 0 ){
            return "";
        }        
        HashMap thresholdMap  = (HashMap) mThresholdsArr.get(nIndex);
        return (String)thresholdMap.get("bordercolor");
    }

    public String getThresholdCaption(int nIndex) {
        if ( nIndex < 0 ){
            return "";
        }    
        HashMap thresholdMap  = (HashMap) mThresholdsArr.get(nIndex);
        return (String)thresholdMap.get("caption");
    }
    
    public double getThresholdBgrndAlpha(int nIndex) {
        if ( nIndex < 0 ){
            // Returns 0 for a negative index, matching the empty-string fallback of the other
            // getters.
            return 0;
        }        
        HashMap thresholdMap  = (HashMap) mThresholdsArr.get(nIndex);
        double dbgrndalpha = ((Double)thresholdMap.get("bgrndalpha")).doubleValue();
        return dbgrndalpha;        
    }

    public void setStartThresholdFlag(int nIndex) {
        // This setter has no negative-index guard, so the index must come from a prior
        // addThreshold.
        HashMap thresholdMap  = (HashMap) mThresholdsArr.get(nIndex);
        thresholdMap.put("startflag","true");        
    }
    
    public void setEndThresholdFlag(int nIndex) {
        HashMap thresholdMap  = (HashMap) mThresholdsArr.get(nIndex);
        thresholdMap.put("endflag","true");        
    }
    
    private boolean isThresholdsDefined() {
        return (mThresholdsArr.size() > 0);
    }
    
    public int getThresholdsSize(){
    	return mThresholdsArr.size();
    }
}
