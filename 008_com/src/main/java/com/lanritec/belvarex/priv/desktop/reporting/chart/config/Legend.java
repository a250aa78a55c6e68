/*
 * Holds legend settings for a chart: an enabled flag that is off by default, and a position and
 * orientation that default to bottom and horizontal. The nested enums turn text into these values
 * and fall back to the default for anything they don't recognise, so parsing never throws.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

public class Legend
{
  private static final String VERSION = ModuleVersion.register("$Id: Legend.java 152004 2015-09-03 12:02:42Z BriannaCole $");
  
  private boolean enabled;
  private LegendPosition position = LegendPosition.BOTTOM;
  private LegendOrientation orientation = LegendOrientation.HORIZONTAL;

  public boolean isEnabled()
  {
    return enabled;
  }

  public void setEnabled( boolean aEnabled )
  {
    enabled = aEnabled;
  }

  public LegendPosition getPosition()
  {
    return position;
  }

  public void setPosition( LegendPosition aPosition )
  {
    position = aPosition;
  }

  public LegendOrientation getOrientation()
  {
    return orientation;
  }

  public void setOrientation( LegendOrientation aOrientation )
  {
    orientation = aOrientation;
  }

  public static enum LegendPosition
  {
    BOTTOM, RIGHT;
    
    /**
     * The match ignores case. Null, empty or any text other than right gives BOTTOM.
     */
    public static LegendPosition parse(String s)
    {
      if( "right".equalsIgnoreCase( s ) )
      {
        return RIGHT;
      }
      return BOTTOM;
    }
  }

  public enum LegendOrientation
  {
    HORIZONTAL, VERTICAL;
    /**
     * Only vertical, in any case, gives VERTICAL. Anything else, null included, gives HORIZONTAL.
     */
    public static LegendOrientation parse(String s)
    {
      if( "vertical".equalsIgnoreCase( s ) )
      {
        return VERTICAL;
      }
      return HORIZONTAL;
    }

  }

}
