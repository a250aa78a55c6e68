package com.lanritec.belvarex.engine.clipboard.compare;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Any type of object that needs to be compared by token (in the case of text)
 * or value or other quanta, should implement this interface.
 */
public interface IRangeComparator
{
   public static final String COPYRIGHT = "Copyright (c) 2007  Example Systems Inc.";
   public static final String VERSION   = ModuleVersion.register("$Id: IRangeComparator.java,v 1.2 2007/02/28 16:40:01 jdoe Exp $");

   /**
    * Provide the number of quanta in the object. This can be the number of lines
    * in a text file, the number of values in an array, or the number of properties
    * in an object.
    * @return count of quanta in the object.
    */
   public int getRangeCount();

   /**
    * Compare a range element of this with a range element of another comparator.
    * @param this_i  - the index of the range in this
    * @param other  - the other Comparator to compare against
    * @param other_j - the range index in the other Comparator
    * @return true if they are equal; false otherwise
    */
   public boolean rangesEqual(int this_i, IRangeComparator other, int other_j);

   /**
    * Determine if a comparison should be skipped on a set of ranges.
    * Starting index is inclusive. Ending index is exclusive.
    * @param aThisStart - first index of the range in this
    * @param aThisEnd - end index of the range in this
    * @param aOther - the other Comparator
    * @return true if the comparison can be skipped; false if it must be done.
    */
   public boolean skipRangeComparison(int aThisStart, int aThisEnd,
                        IRangeComparator aOther);
}
