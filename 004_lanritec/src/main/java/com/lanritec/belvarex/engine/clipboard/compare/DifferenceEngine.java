package com.lanritec.belvarex.engine.clipboard.compare;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.Iterator;

// DifferenceEngine - class that compares the property nodes and records
// the differences found on the control nodes.
public class DifferenceEngine
{
   public static final String     COPYRIGHT = "Copyright (c) 2007  Example Systems Inc.";
   public static final String     VERSION   = ModuleVersion.register("$Id: DifferenceEngine.java,v 1.6 2007/02/28 16:40:01 jdoe Exp $");

   /**
    * Default constructor.
    */
   DifferenceEngine() {}

   /**
    * Control method for test comparison. 
    * Synchronize structured children and compare nodes.
    * @param aControl      - the control node to be compared against (arbitrary)
    * @param aTest         - the test node (arbitrary)
    */
   void compareNode(PropertyNode aControl, PropertyNode aTest)
   {
      // A type mismatch or a null node ends the comparison quietly, with no difference recorded.
      boolean comparable = compareNodeBasics(aControl, aTest);

      if (comparable)
      {
         if (!PropertyNode.equalsOrNull(aControl.getName(), aTest.getName()))
         {
            // Name change
            aControl.addDifference(new Difference(Difference.DIFF_NAME, 
                                   aControl, aControl.getName(),
                                   aTest, aTest.getName()));
         }

         if (!PropertyNode.equalsOrNull(aControl.getRepeatingIndex(), aTest.getRepeatingIndex()))
         {
            aControl.addDifference(new Difference(Difference.DIFF_INDEX, 
                  aControl, aControl.getRepeatingIndex(),
                  aTest, aTest.getRepeatingIndex()));
         }

         // node type 0 is a scalar node
         if (aControl.getNodeType() == 0)
         {
            compareScalarValue(aControl, aTest);
         }

         compareScalarChildren(aControl, aTest);
         compareNodeList(aControl, aControl.getStructuredChildren(), aTest.getStructuredChildren());
      }
   }

   /**
    * Compare the basics of a node. If they are the same type, return true.
    * @param aControl      - the control node (arbitrary)
    * @param aTest         - the test node (arbitrary)
    * @return true if they can be compared; else false
    */
   private boolean compareNodeBasics(PropertyNode aControl, PropertyNode aTest)
   {
      if (aControl != null && aTest != null)
      {
         if (aControl.getNodeType() != aTest.getNodeType())
         {
            return false;
         }
      }
      else 
      {
         // one or both null
         return false;
      }
      return true;
   }

   /**
    * compare a scalar value
    * @param aControl - the control value (arbitrary)
    * @param aTest - the test value (arbitrary)
    */
   private void compareScalarValue(PropertyNode aControl, PropertyNode aTest)
   {
      String cValue = aControl.getValue();
      String tValue = aTest.getValue();

      // A reference check comes first so that two nulls count as equal. With a null side a
      // plain value difference is recorded.
      if (cValue != tValue && (cValue == null || !cValue.equals(tValue)))
      {
         // Decide if it should be an annotated value. If there is a newline
         // in either of the values, then the answer is always yes.
         boolean hasNewLine = cValue != null && tValue != null && (cValue.indexOf('\n') > -1 || tValue.indexOf('\n') > -1);
         if (hasNewLine)
         {
            // Create an annotated value
            String delta = TextStreamMerger.doDiff(cValue, tValue);
            aControl.addDifference(new Difference(aControl, cValue, aTest, tValue, delta));
         }
         else
         {
            aControl.addDifference(new Difference(Difference.DIFF_VALUE, aControl, cValue, aTest, tValue));
         }
      }
   }

   /**
    * This is a control method for the comparison of any ArrayList of PropertyNodes.
    * It can handle matching lists and also lists that have inserts or deletes.
    * This algorithm goes through each node in the control list and looks for
    * a match in the test list and records what happens.
    * @param aControlNode  - the control node (arbitrary)
    * @param aControl - the list to iterate over (arbitrary)
    * @param aTest - the other list to compare against (arbitrary)
    */
   protected void compareNodeList(PropertyNode aControlNode, ArrayList aControl, ArrayList aTest)
   {
      PropertyNode nextTest = null;
      int j = 0;

      int numControl = aControl.size(); // control node, number 1
      int numTest = aTest.size();       // test node, number 2
      int lastTestNode = numTest - 1;

      boolean[] cUsed = new boolean[numControl];
      boolean[] tUsed = new boolean[numTest];

      // Each control node is matched to the first unused test node with the same type and name,
      // searching from the same position and wrapping around. For example, with 3 test nodes and i
      // = 4, the search starts at 2, then checks 0 and 1.
      for (int i = 0; i < numControl; ++i)
      {
         PropertyNode nextControl = (PropertyNode)aControl.get(i);
         int ctype = nextControl.getNodeType();

         // Use current loop variant to start the search; but don't start
         // out of bounds. For example, if the first element was missing
         // from the test, all subsequent elements would be not found
         // if we didn't adjust the variant.
         int startAt = i > lastTestNode ? lastTestNode : i;
         j = startAt;
         boolean matchFound = false;
         // an empty test list has nothing to search
         while (!matchFound && numTest > 0)
         {
            nextTest = (PropertyNode)aTest.get(j);
            int ttype = nextTest.getNodeType();

            if (!tUsed[j])
            {
               if (ctype == ttype &&
                   PropertyNode.equalsOrNull(nextControl.getName(), nextTest.getName()))
               {
                  matchFound = true;
                  cUsed[i] = true;
                  tUsed[j] = true;
                  // The continue goes back to the loop test, which then exits, so j still points
                  // at the match.
                  continue;
               }
            }

            // go to the next element and wrap around
            ++j;
            if (j > lastTestNode) // oops, wrapped around!
               j = 0;

            // Have we searched all elements now?
            if (j == startAt)
            {
               break;
            }
         }
         if (matchFound)
         {
            // in this case, j gives us the match's index
            nextTest = (PropertyNode)aTest.get(j);
            compareNode(nextControl, nextTest);

            // A match at a different position is also reported as a move, using the two indexes as
            // the values.
            if (i != j)
            {
               nextControl.addDifference(new Difference(Difference.DIFF_MOVED, nextControl, String.valueOf(i), nextTest, String.valueOf(j)));
            }
         }
         else
         {
            // delete from this, insert into that
            nextControl.addDifference(new Difference(Difference.DIFF_DELETE, nextControl, ""));
            // Unmatched nodes are marked used here, so the later loop over unused control nodes
            // finds none and no delete is recorded twice.
            cUsed[i] = true;
         }
      }

      // Now that matching nodes are eliminated, we have deletes and inserts
      for (j = 0; j < numControl; ++j)
      {
         if (!cUsed[j])
         {
            PropertyNode nextControl = (PropertyNode)aControl.get(j);
            // Delete from "this"
            nextControl.addDifference(new Difference(Difference.DIFF_DELETE, nextControl, ""));
         }
      }
      
      // Now record the inserted children - i.e. the ones that are not used in the test list
      for (j = 0; j < numTest; ++j)
      {
         if (!tUsed[j])
         {
            nextTest = (PropertyNode)aTest.get(j);
            // Inserted from "that"
            aControlNode.addDifference(new Difference(Difference.DIFF_INSERT, nextTest, ""));
         }
      }
   }

   /**
    * Compare the two arraylists using simple top-down comparison for ordered
    * lists, but nothing that takes child-order and grandchildren into account.
    * If grandchildren need to be taken into account, use compareNodeList.
    * @param aControl      - control node (generally immutable)
    * @param aTest         - node to be tested (generally immutable)
    */
   private void compareOrderedChildren(PropertyNode aControl, PropertyNode aTest)
   {
      // Use clones of the children so that they can be removed as they are compared.
      ArrayList cList = (ArrayList)aControl.getStructuredChildren().clone();
      ArrayList tList = (ArrayList)aTest.getStructuredChildren().clone();

      // First match by names
      Iterator citr = cList.iterator();
      while (citr.hasNext())
      {
         PropertyNode cnode = (PropertyNode)citr.next();
         String cName = cnode.getName();
         
         Iterator titr = tList.iterator();
         tloop:
         while (titr.hasNext())
         {
            PropertyNode tnode = (PropertyNode)titr.next();
            String tName = tnode.getName();

            boolean comparable = compareNodeBasics(cnode, tnode);
            // only compare names if comparable
            if (comparable && cName.equals(tName))
            {
               // An equivalent pair is left in both lists, so the later loops report it as both a
               // delete and an insert.
               if (cnode.equivalent(tnode))
               {
                  // Both children match each other completely;
                  // stop searching for this one.
                  break tloop;
               }
               // Names match but values don't. Not considered
               // an insert/delete, just a value change.
               cnode.addDifference(new Difference(Difference.DIFF_VALUE, cnode, "", tnode, ""));
               titr.remove();
               citr.remove();
               break tloop;
            }
         }
      }
      
      // Remaining in this - deleted
      citr = cList.iterator();
      while (citr.hasNext())
      {
         PropertyNode cnode = (PropertyNode)citr.next();
         cnode.addDifference(new Difference(Difference.DIFF_DELETE, cnode, ""));
      }

      // Remaining in that - inserted
      citr = tList.iterator();
      while (citr.hasNext())
      {
         PropertyNode tnode = (PropertyNode)citr.next();
         aControl.addDifference(new Difference(Difference.DIFF_INSERT, tnode, ""));
      }
   }

   /**
    * Compare scalar children between two PropertyNodes. If the names
    * are the same, compare their values.
    * @param aControl      - control node (generally immutable)
    * @param aTest         - node to be tested (generally immutable)
    */
   private void compareScalarChildren(PropertyNode aControl, PropertyNode aTest)
   {
      // Scalar children are matched by name alone, pairing each control child with the first
      // unused test child of that name.
      ArrayList cList = (ArrayList)aControl.getScalarChildren().clone();
      ArrayList tList = (ArrayList)aTest.getScalarChildren().clone();

      // First match by names
      Iterator citr = cList.iterator();
      while (citr.hasNext())
      {
         PropertyNode cnode = (PropertyNode)citr.next();
         String cName = cnode.getName();
         Iterator titr = tList.iterator();
         tloop:
         while (titr.hasNext())
         {
            PropertyNode tnode = (PropertyNode)titr.next();
            String tName = tnode.getName();
            // This assumes a non-null control name; a null name throws NullPointerException.
            if (cName.equals(tName))
            {
               compareScalarValue(cnode, tnode);
               // Remove these two from the lists.
               titr.remove();
               citr.remove();
               break tloop;
            }
         }
      }
      
      // Now all the same-named elements are eliminated leaving
      // only the deletes and inserts
      // Remaining in this - deleted
      citr = cList.iterator();
      while (citr.hasNext())
      {
         PropertyNode cnode = (PropertyNode)citr.next();
         // Deleted and inserted scalars carry their values, unlike structured nodes, which carry
         // "".
         cnode.addDifference(new Difference(Difference.DIFF_DELETE, cnode, cnode.getValue()));
      }

      // Remaining in that - inserted
      citr = tList.iterator();
      while (citr.hasNext())
      {
         PropertyNode tnode = (PropertyNode)citr.next();
         aControl.addDifference(new Difference(Difference.DIFF_INSERT, tnode, tnode.getValue()));
      }
   }
}
