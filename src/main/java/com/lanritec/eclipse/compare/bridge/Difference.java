/*
 * Records one difference between PropertyNodes as a type code, one or two nodes with their values,
 * and an extra annotated text for annotated-value differences. Each public constructor accepts
 * only the type codes that fit its shape: the three-argument form takes insert or delete, the
 * five-argument form takes value, moved, name or index, and the annotated form sets its own type.
 * toString and getDiffElements index gDiffNames and gDiffNumbers by the type code, so those arrays
 * must keep the order of the DIFF_ constants. getDiffElements flattens a difference into seven
 * strings.
 */
package com.lanritec.eclipse.compare.bridge;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class represents a single difference between PropertyNodes. 
 * It is immutable.
 */

public class Difference
{
   public static final String    COPYRIGHT     = "Copyright (c) 2007  Example Systems Inc.";
   public static final String    VERSION       = ModuleVersion.register("$Id: Difference.java,v 1.4 2007/02/28 16:40:02 jdoe Exp $");

   /**
    * The codes run from 0 to 6 and double as array indexes. A new code needs an entry at the same
    * position in both gDiffNames and gDiffNumbers, or toString and getDiffElements throw
    * ArrayIndexOutOfBoundsException.
    */
   public static final int       DIFF_VALUE          = 0;
   public static final int       DIFF_ANNOTATED_VALUE= 1;
   public static final int       DIFF_INSERT         = 2;
   public static final int       DIFF_DELETE         = 3;
   public static final int       DIFF_MOVED          = 4;
   public static final int       DIFF_NAME           = 5;
   public static final int       DIFF_INDEX          = 6;

   /**
    * The set of difference names which is consistent with the numeric 
    * difference values defined above.
    */
   public static final String[] gDiffNames = { "Value",
                                 "AnnotatedValue",
                                 "Insert",
                                 "Delete",
                                 "Moved",
                                 "NameChange",
                                 "IndexChange", 
                               };
   
   /**
    * Difference values as strings, indexed by difference type.
    */
   public static final String[] gDiffNumbers = { String.valueOf(DIFF_VALUE), 
                                          String.valueOf(DIFF_ANNOTATED_VALUE),
                                 String.valueOf(DIFF_INSERT),
                                 String.valueOf(DIFF_DELETE),
                                 String.valueOf(DIFF_MOVED),
                                 String.valueOf(DIFF_NAME),
                                 String.valueOf(DIFF_INDEX)
                               };

   /**
    * Fields are set only by the constructors, and no setter exists, so a Difference keeps its
    * values once built.
    */
   private int             mDiffType;
   private PropertyNode    mNode1;
   private PropertyNode    mNode2; // may be null for delete/insert 
   private String          mValue1;
   private String          mValue2; // may be null for delete/insert
   private String          mAnnotatedValue; // may be null for other than annotated values

   /**
    * The private no-argument constructor stops callers from building a Difference without a type
    * code.
    */
   private Difference() {}

   /**
    * Single-node form for insert and delete only. Any other code, for example DIFF_VALUE (0),
    * throws IllegalArgumentException before any field is assigned, and node2 and value2 stay null.
    */
   public Difference(int aDiffType, PropertyNode aNode1, String aValue1)
   {
      switch (aDiffType)
      {
         case DIFF_INSERT :
         case DIFF_DELETE : 
         {
            break;
         }
         default:
            throw new IllegalArgumentException("Invalid difference type for this constructor");
      }

      mDiffType        = aDiffType;
      mNode1           = aNode1;
      mValue1          = aValue1;
      mNode2           = null;
      mValue2          = null;
      mAnnotatedValue  = null;
   }
   
   /**
    * Two-node form for value, moved, name and index. DIFF_INSERT, DIFF_DELETE and
    * DIFF_ANNOTATED_VALUE are rejected here with IllegalArgumentException.
    */
   public Difference(int aDiffType, PropertyNode aNode1, String aValue1, PropertyNode aNode2, String aValue2)
   {
      switch (aDiffType)
      {
         case DIFF_VALUE:
         case DIFF_MOVED:
         case DIFF_NAME: 
         case DIFF_INDEX: 
         {
            break;
         }
         default:
            throw new IllegalArgumentException("Invalid difference type for this constructor");
      }

      mDiffType        = aDiffType;
      mNode1           = aNode1;
      mValue1          = aValue1;
      mNode2           = aNode2;
      mValue2          = aValue2;
      mAnnotatedValue  = null;
   }
   
   /**
    * This form takes no type argument and always yields DIFF_ANNOTATED_VALUE. It is the only way
    * to set mAnnotatedValue.
    */
   public Difference(PropertyNode aNode1, String aValue1, 
              PropertyNode aNode2, String aValue2, String aAnnotatedValue)
   {
      mDiffType        = DIFF_ANNOTATED_VALUE;
      mNode1           = aNode1;
      mValue1          = aValue1;
      mNode2           = aNode2;
      mValue2          = aValue2;
      mAnnotatedValue  = aAnnotatedValue;
   }

   public String getAnnotatedValue()
   {
      return mAnnotatedValue;
   }

   public int getDiffType()
   {
      return mDiffType;
   }
   
   public PropertyNode getNode1()
   {
      return mNode1;
   }

   public PropertyNode getNode2()
   {
      return mNode2;
   }

   public String getValue1()
   {
      return mValue1;
   }

   public String getValue2()
   {
      return mValue2;
   }

   /**
    * Starts with the type name, then one line per node: "this" or "that" followed by the node
    * reference. An insert labels node1 as "that" because the inserted node comes from the other
    * side. For example, a delete of a node with reference R and value x gives "Delete", a newline,
    * then "thisR=x".
    */
   public String toString()
   {
      StringBuffer buf = new StringBuffer(256);
      buf.append(gDiffNames[mDiffType]);
      
      switch (mDiffType)
      {
         case DIFF_ANNOTATED_VALUE:
         {
            // Both nodes are dereferenced directly here, so an annotated difference must carry two
            // non-null nodes before toString is called.
            buf.append("\nthis").append(mNode1.getReference());
            buf.append("\nthat").append(mNode2.getReference());
            // don't add in the super-huge annotated value
            break;
         }
         case DIFF_INSERT:
         {
            buf.append("\nthat").append(mNode1.getReference()).append("=").append(mValue1);
            break;
         }
         case DIFF_DELETE:
         {
            buf.append("\nthis").append(mNode1.getReference()).append("=").append(mValue1);
            break;
         }
         case DIFF_MOVED:
         case DIFF_NAME:
         case DIFF_INDEX:
         case DIFF_VALUE:
         {
            // Show the path to both values
            buf.append("\nthis").append(mNode1.getReference()).append("=").append(mValue1);
            buf.append("\nthat").append(mNode2.getReference()).append("=").append(mValue2);
            break;
         }
      }
      return buf.toString();
   }
   
   /**
    * Returns a fixed row of seven slots: the code as a string, the type name, node1's reference,
    * value1, node2's reference, value2 and the annotated value, with "" in unused slots. For
    * example, a Moved difference from index 2 to 5 yields "4", "Moved", ref1, "2", ref2, "5", "".
    */
   public String[] getDiffElements()
   {
      String[] result = new String[7];
      
      result[0] = gDiffNumbers[mDiffType];
      result[1] = gDiffNames[mDiffType];

      switch (mDiffType)
      {
         case DIFF_ANNOTATED_VALUE:
         {
            result[2] = mNode1 == null ? "" : mNode1.getReference();
            result[3] = mValue1 == null ? "" : mValue1;
            result[4] = mNode2 == null ? "" : mNode2.getReference();
            result[5] = mValue2 == null ? "" : mValue2;
            result[6] = mAnnotatedValue == null ? "" : mAnnotatedValue;
            break;
         }
         case DIFF_INSERT:
         {
            // Insert and delete read node1 and value1 without null checks. mNode1 must be
            // non-null, and slot 3 carries null through if value1 was null, whereas the other
            // cases substitute "".
            result[2] = mNode1.getReference();
            result[3] = mValue1;
            // empty strings where the second node's values would be
            result[4] = "";
            result[5] = "";
            result[6] = "";
            break;
         }
         case DIFF_DELETE:
         {
            result[2] = mNode1.getReference();
            result[3] = mValue1;
            // empty strings where the second node's values would be
            result[4] = "";
            result[5] = "";
            result[6] = "";
            break;
         }
         case DIFF_MOVED:
         case DIFF_NAME:
         case DIFF_INDEX:
         case DIFF_VALUE:
         {
            result[2] = mNode1 == null ? "" : mNode1.getReference();
            result[3] = mValue1 == null ? "" : mValue1;
            result[4] = mNode2 == null ? "" : mNode2.getReference();
            result[5] = mValue2 == null ? "" : mValue2;
            result[6] = "";
            break;
         }
      }
      return result;
   }
}
