package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This is the main class which defines all the properties of the <b>Legend</b> for the chart to be rendered.
 */
public class Legend
{

    public static final String COPYRIGHT = "Copyright (c) 2015  Example Corp.";

    /**
     * Version.
     */
    public static final String VERSION = ModuleVersion.register("$Id: Legend.java 0 2019-10-10 14:59:44Z - $");

    /**
     * legend enabled/disabled.
     */
    private boolean enabled;

    /**
     * The position of the legend relative to the chart.
     */
    private LegendPosition position = LegendPosition.BOTTOM;

    /**
     * The orientation of the legend (horizontal/vertical).
     */
    private LegendOrientation orientation = LegendOrientation.HORIZONTAL;

    /**
     * @return status of legend.
     */
    public boolean isEnabled()
    {
        // Legends start disabled; position and orientation keep their defaults even while
        // disabled.
        return enabled;
    }

    /**
     * @param aEnabled - status of legend.
     */
    public void setEnabled(boolean aEnabled)
    {
        enabled = aEnabled;
    }

    /**
     * @return position of the legend.
     */
    public LegendPosition getPosition()
    {
        return position;
    }

    /**
     * @param aPosition - position of the legend.
     */
    public void setPosition(LegendPosition aPosition)
    {
        position = aPosition;
    }

    /**
     * @return orientation of the legend.
     */
    public LegendOrientation getOrientation()
    {
        return orientation;
    }

    /**
     * @param aOrientation -orientation of the legend.
     */
    public void setOrientation(LegendOrientation aOrientation)
    {
        orientation = aOrientation;
    }

    /**
     * This enum defines the possible values of legend orientation.
     */
    public enum LegendOrientation
    {

        /**
         * Horizontal orientation.
         */
        HORIZONTAL,

        /**
         * Vertical orientation.
         */
        VERTICAL;

        /**
         * Parse the string orientation type and map it to enum.
         *
         * @param orientation - String orientation string
         * @return enum Orientation
         */
        public static LegendOrientation parse(String orientation)
        {
            // Any value other than "vertical" maps to HORIZONTAL, whatever its case, including
            // null, since equalsIgnoreCase returns false for null.
            if ("vertical".equalsIgnoreCase(orientation))
            {
                return VERTICAL;
            }
            else
            {
                return HORIZONTAL;
            }
        }
    }

    /**
     * This enum defines the possible values of legend position.
     */
    public enum LegendPosition
    {

        /**
         * Bottom position.
         */
        BOTTOM,

        /**
         * Right position.
         */
        RIGHT;

        /**
         * Parse the string position type and map it to enum.
         *
         * @param position - String position type
         * @return enum corresponding to the string type
         */
        public static LegendPosition parse(String position)
        {
            // Null, empty or unknown strings all fall back to BOTTOM, which matches the field
            // default, so the parse never fails.
            if ("right".equalsIgnoreCase(position))
            {
                return RIGHT;
            }
            else
            {
                return BOTTOM;
            }
        }
    }
}
