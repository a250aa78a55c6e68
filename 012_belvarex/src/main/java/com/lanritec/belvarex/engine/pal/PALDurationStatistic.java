/*
 * Describes a duration statistic that can report a wall-time property, a CPU property or both, and
 * adds itself to the shared PALStatistic registry when constructed.
 */
package com.lanritec.belvarex.engine.pal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class PALDurationStatistic extends PALStatistic 
{
  public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: PALDurationStatistic.java,v 1.2 2006/04/26 21:10:49 devuser Exp $");

  private static final LogHelper oLog = new LogHelper(PALDurationStatistic.class);

  private String mWallTimePropertyName;
  private String mCPUPropertyName;

  PALDurationStatistic(String aWallTimePropertyName, String aCPUPropertyName)
  {
      mType = PALStatistic.Type.oDuration;
      this.mWallTimePropertyName = aWallTimePropertyName;
      this.mCPUPropertyName = aCPUPropertyName;
      // Register this statistic in the global list
      mIdx = PALStatistic.gStatCount;
      PALStatistic.gStatCount++;
      PALStatistic.oStatList.add(this);
  }
  public String getWallTimePropertyName()
  {
    return mWallTimePropertyName;
  }
  public String getCPUPropertyName()
  {
    return mCPUPropertyName;
  }
  public String getPropertyName()
  {
    // Despite the indentation, each else pairs so that both null gives "", only CPU gives the CPU
    // name, only wall gives the wall name, and both give them joined, e.g. "elapsed" and "cpu"
    // give "elapsed/cpu".
    if( mWallTimePropertyName == null)
      if (mCPUPropertyName == null)
        return "";
    else
      return mCPUPropertyName;
    else if( mCPUPropertyName == null)
      return mWallTimePropertyName;
    else
      return mWallTimePropertyName + "/" + mCPUPropertyName;
  }
}
