package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * <p>Represents sort order information.</p>
 *
 */

public final class SortOrder
{

    public  static final   String   COPYRIGHT    = "Copyright (c) 2003  Example Vendor";
    public  static final   String   VERSION      = ModuleVersion.register("$Id: SortOrder.java,v 1.5 2006/04/26 21:10:33 jdoe Exp $");

    private final   String      mProperty;
    private final   Direction   mDirection;


    /**
     * Creates a new SortOrder instance with the given direction and property.
     * @param aProperty used for sorting
     * @param aDirection for sorting property
     */
    public SortOrder(String aProperty, Direction aDirection)
    {
        // Neither argument is checked, so the property and the direction may both be null.
        super();

        mProperty = aProperty;
        mDirection = aDirection;
    }


    /** get the property for this object; may be null */
    public String getProperty()
    {
        return(mProperty);
    } // getProperty


    /** Returns the direction of sorting. */
    public Direction getDirection()
    {
        return(mDirection);
    } // getDirection

    /**
     * <p>Direction of sorting (ascending or descending).</p>
     */
    public static final class Direction
    {

        public  static final   String   COPYRIGHT    = "Copyright (c) 2003  Example Vendor";
        public  static final   String   VERSION      = ModuleVersion.register("$Id: SortOrder.java,v 1.5 2006/04/26 21:10:33 jdoe Exp $");

        /**
         * An instance for ascending sorting.
         */
        public static final Direction      oAscending  = new Direction();

        /**
         * An instance for descending sorting.
         */
        public static final Direction      oDescending = new Direction();


        /**
         * <p>Parses a string representation of a sort order
         * direction.</p>
         *
         * <p>If the representation starts with a <code>d</code> or a
         * <code>D</code>, <code>oDescending</code> is returned,
         * otherwise <code>oAscending</code> is returned.</p>
         * 
         * @param aRep the representation of the direction.
         *
         * @return <code>oAscending</code> or <code>oDescending</code>, depending
         *         on the rule described above.
         */
        public static Direction parse(String aRep)
        {
            // Only the first character counts: "desc", "Down" and "d" all give descending, while
            // "" and any other text give ascending. A null string throws NullPointerException.
            return(aRep.startsWith("d") || aRep.startsWith("D")? oDescending: oAscending);
        } // parse



    } // static final class Direction 


} // class SortOrder
