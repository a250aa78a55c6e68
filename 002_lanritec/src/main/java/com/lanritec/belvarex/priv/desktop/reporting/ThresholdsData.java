/*
 * Keeps an ordered list of value bands, each a map holding start and end bounds, a caption,
 * background and border colours, a background alpha and two open-end flags, and resolves a number
 * to the first band that contains it. Callers add bands with addThreshold, may mark bands as
 * open-ended with the flag setters, then call getThresholdIndexOf and pass the result to the
 * getters. A result of -1 makes each getter return an empty string or zero instead of failing.
 */
package com.lanritec.belvarex.priv.desktop.reporting;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.HashMap;

public class ThresholdsData
{
  public static final String COPYRIGHT   = "Copyright (c) 2006  Pegasystems Inc.";
  public static final String VERSION     = ModuleVersion.register("$Id: ThresholdsData.java 0 2019-10-10 14:59:43Z - $");

  /**
   * Each entry is a HashMap keyed by fixed strings, and the lookup and getters cast the values
   * back, so the keys and value types written in addThreshold must stay in step with them.
   */
  private ArrayList          mThresholdsArr;

  ThresholdsData()
  {
    mThresholdsArr = new ArrayList( );
  }

  /**
   * Returns the list size after adding, which is the new band's index plus one, so pass that value
   * minus one to the flag setters. Both flags start as the string "false".
   */
  public int addThreshold( double dStartValue, double dEndValue, String strCaption, 
                           String dBackGrndColor, String dBorderColor , double dBackGrndAlpha)
  {
    HashMap thresholdMap = new HashMap();

    thresholdMap.put("start", new Double(dStartValue));
    thresholdMap.put("end", new Double(dEndValue));
    thresholdMap.put("caption", strCaption);
    thresholdMap.put("bgrndcolor", dBackGrndColor);
    thresholdMap.put("bordercolor", dBorderColor);
    thresholdMap.put("bgrndalpha", new Double(dBackGrndAlpha));
    thresholdMap.put("startflag", "false");
    thresholdMap.put("endflag", "false");

    mThresholdsArr.add(thresholdMap);

    return mThresholdsArr.size();
  }
  
  
  // Returns the index of the first threshold that contains the value.
  // A threshold flagged as start is open below, one flagged as end is open above.
  // Not found returns -1
  public int getThresholdIndexOf(double nThresholdValue)
  {
    int nThresholdIndex = -1;

    if ( isThresholdsDefined() )
    {
      for (int i = 0; i < mThresholdsArr.size(); i++)
      {
        HashMap thresholdMap = (HashMap) mThresholdsArr.get(i);

        double start = ((Double)thresholdMap.get("start")).doubleValue();
        double end = ((Double)thresholdMap.get("end")).doubleValue();

        String strStartFlag = (String) thresholdMap.get("startflag");
        String strEndFlag = (String) thresholdMap.get("endflag");
      
        // Bounds are inclusive at both ends and bands are tested in insertion order, so with bands
        // 0 to 10 and 10 to 20 a value of 10 resolves to index 0. A band whose two flags are both
        // "true" matches none of the branches and is passed over.
        if ( strStartFlag.equals("false") && strEndFlag.equals("false") )
        {
          if ( nThresholdValue >= start && nThresholdValue <= end )
          {
            nThresholdIndex = i;
            break;
          }
        }
        else if ( strStartFlag.equals("true") && strEndFlag.equals("false") )
        {
          if ( nThresholdValue <=  end )
          {
            nThresholdIndex = i;
            break;
          }
        }
        else if ( strStartFlag.equals("false") && strEndFlag.equals("true") )
        {
          if ( nThresholdValue >=  start )
          {
            nThresholdIndex = i;
            break;
          }
        }
      }
    }

    return nThresholdIndex;
  }

  public String getThresholdBgrndColor(int nIndex)
  {
    // A negative index, such as the -1 from a failed lookup, gives an empty string, but an index
    // at or past the size still throws from ArrayList.get.
    if ( nIndex < 0 )
    {
      return "";
    }
    HashMap thresholdMap = (HashMap) mThresholdsArr.get(nIndex);
    return (String)thresholdMap.get("bgrndcolor");
  }

  public String getThresholdBorderColor(int nIndex)
  {
    if ( nIndex < 0 )
    {
      return "";
    }
    HashMap thresholdMap = (HashMap) mThresholdsArr.get(nIndex);
    return (String)thresholdMap.get("bordercolor");
  }

  public String getThresholdCaption(int nIndex)
  {
    if (nIndex < 0)
    {
      return "";
    }
    HashMap thresholdMap = (HashMap) mThresholdsArr.get(nIndex);
    return (String)thresholdMap.get("caption");
  }
  
  public double getThresholdBgrndAlpha(int  nIndex)
  {
	  if (nIndex < 0)
	  {
		  return 0;
	  }
	  HashMap thresholdMap = (HashMap) mThresholdsArr.get(nIndex);
	  double dbgrndalpha =  ((Double)thresholdMap.get("bgrndalpha")).doubleValue();
	  return dbgrndalpha;
  }

  /**
   * There is no index guard here, so -1 throws. The flag is stored as the string "true" that
   * getThresholdIndexOf compares against.
   */
  public void setStartThresholdFlag(int nIndex)
  {
    HashMap thresholdMap = (HashMap) mThresholdsArr.get(nIndex);
    thresholdMap.put("startflag", "true");
  }

  public void setEndThresholdFlag(int nIndex)
  {
    HashMap thresholdMap = (HashMap) mThresholdsArr.get(nIndex);
    thresholdMap.put("endflag", "true");
  }

  private boolean isThresholdsDefined()
  {
    return mThresholdsArr.size() > 0;
  }

  public int getThresholdsSize()
  {
    return mThresholdsArr.size();
  }
}
