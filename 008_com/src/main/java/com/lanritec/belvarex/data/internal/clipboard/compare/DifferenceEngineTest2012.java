package com.lanritec.belvarex.data.internal.clipboard.compare;

import com.lanritec.eclipse.compare.IRangeComparator;
import com.lanritec.eclipse.compare.RangeDifference;
import com.lanritec.eclipse.compare.RangeDifferencer;
import com.lanritec.eclipse.compare.TextStreamMerger;
import com.lanritec.eclipse.compare.bridge.Difference;
import com.lanritec.eclipse.compare.bridge.PropertyNode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A prototyping engine for developing a new algorithm to compare trees, based on the following: "Chawathe, S.S.,
 * Rajaraman, A., Garcia-Molina, H., Widom, J.: Change Detection in Hierarchically Structured Information.". In ACM SIGMOD
 * International Conference on Management of Data, Montreal, Canada (1996) 493-504 This algorithm promises to capture change in < number > of nodes, as opposed to the previous engine that always said everything changed
 */

public class DifferenceEngineTest2012
{
  private static final String VERSION = ModuleVersion.register("$Id: DifferenceEngineTest2012.java 24469 2012-04-03 15:16:08Z devuser1 $"); //$NON-NLS-1$
  private static final LogHelper oLog = new LogHelper(DifferenceEngineTest2012.class);
  
  /**
   * Adapts a list of PropertyNode children to the range differencer, so two children count as
   * equal only when their distance is exactly zero.
   */
  protected class NodeComparator implements IRangeComparator
  {
    
    private ArrayList fXML_elements;
    
    public NodeComparator(ArrayList xml_elements)
    {
      fXML_elements = xml_elements;
    }

    /*
     * @see com.lanritec.eclipse.compare.IRangeComparator#getRangeCount()
     */
    public int getRangeCount()
    {
      return fXML_elements.size();
    }

    /*
     * @see com.lanritec.eclipse.compare.IRangeComparator#rangesEqual(int, com.lanritec.eclipse.compare.IRangeComparator, int)
     */
    public boolean rangesEqual(int thisIndex, IRangeComparator other_irc, int otherIndex)
    {
      if(!(other_irc instanceof NodeComparator))
      {
        return false;
      }
      
      NodeComparator other = (NodeComparator) other_irc;
      // The call goes through dist, so it fills the distance cache of the other node toward this
      // one as a side effect of the range comparison.
      int distance = dist((PropertyNode) other.getXML_elements().get(otherIndex),(PropertyNode) fXML_elements.get(thisIndex));
      return distance == 0;
    }

    /*
     * @see com.lanritec.eclipse.compare.IRangeComparator#skipRangeComparison(int, int, com.lanritec.eclipse.compare.IRangeComparator)
     */
    public boolean skipRangeComparison(int length, int maxLength, IRangeComparator other)
    {
      // Always false, so the differencer never shortcuts a comparison however long the ranges are.
      return false;
    }
    
    public ArrayList getXML_elements()
    {
      return fXML_elements;
    }

  }
  
  DifferenceEngineTest2012()
  {
  }

  /** Main method of this class. */
  void compare(PropertyNode x, PropertyNode y)
  {
    if ((x == null) || (y == null))
    {
      // They should be actual objects at this point.
      return;
    }
    else
    {
      // Only node type 3 is compared at the top level; any other type on either side produces no
      // matching and no edit script.
      if ((x.getNodeType() != 3) || (y.getNodeType() != 3))
      {
        // They should be structured nodes.
        return;
      }
    }

    // Matching has to run first: editScript reads the matches and cached distances it leaves
    // behind, and it returns early when the top-level distance is 0.
    compareStructuredNode(x, y);
    editScript(x, y);
  }

  /**
   * Compare two scalar nodes and assign distance value.
   * 
   * @return a distance value between the scalar x and scalar y.
   */
  private int compareScalarNode(PropertyNode x, PropertyNode y)
  {
    int distance = x.getDistanceTo(y);
    // Integer.MIN_VALUE marks a pair whose distance has not been computed yet; every compare
    // method checks it before doing work, so each pair is computed at most once.
    if (distance == Integer.MIN_VALUE)
    {
      boolean isEqual = true;
      String cValue;
      String tValue;

      cValue = x.getValue();
      tValue = y.getValue();
      //noinspection StringEquality
      if (cValue != tValue)
      {
        // We are here if the two strings are not the same instance and they
        // may not be equal.
        if ((cValue == null) || (!cValue.equals(tValue)))
        {
          isEqual = false;
        }
      }

      // A scalar pair costs 0 when the values are equal and 1 otherwise, whatever the size of the
      // change.
      distance = isEqual ? 0 : 1;
      x.setDistanceTo(y, distance);
    }
    return distance;
  }

  /**
   * Compare two structured nodes and assign distance value.
   * 
   * @return Edit script cost between the two structured nodes x,y plus x,y are matching
   */
  private int compareStructuredNode(PropertyNode x, PropertyNode y)
  {
    int distance = x.getDistanceTo(y);
    if (distance == Integer.MIN_VALUE)
    {
      distance = 0;
      distance += compareScalarChildren(x, y);
      distance += compareStructuredChildren(x, y);
      x.setDistanceTo(y, distance);
    }
    return distance;
  }

  /**
   * Compare scalar children from x and y and calculate edit script cost plus matching.
   * 
   * @return Edit script cost
   */
  private int compareScalarChildren(PropertyNode x, PropertyNode y)
  {
    PropertyNode xnode, ynode;
    String xName, yName;
    int distance = 0;
    Iterator itr, yitr;
    // The child lists are cloned because matched entries are removed while iterating, and the
    // node's own lists must stay whole.
    ArrayList xList = (ArrayList) x.getScalarChildren().clone();
    ArrayList yList = (ArrayList) y.getScalarChildren().clone();

    // find scalars that are present in both x and y
    for (itr = xList.iterator(); itr.hasNext();)
    {
      xnode = (PropertyNode) itr.next();
      xName = xnode.getName();
      for (yitr = yList.iterator(); yitr.hasNext();)
      {
        ynode = (PropertyNode) yitr.next();
        yName = ynode.getName();

        // Scalars pair up by name, and each name on either side is used for at most one pair.
        // Whatever is left on both sides costs 1 per node as an add or a delete.
        if (xName.equals(yName))
        {
          xnode.setMatchWith(ynode, true);
          distance += compareScalarNode(xnode, ynode);
          yitr.remove();
          itr.remove();
          break;
        }
      }
    }
    // add any dropped or added scalars
    distance += xList.size();
    distance += yList.size();
    return distance;

  }

  /**
   * Compare structured children from x and y and calculate edit script cost plus matching.
   * 
   * @return Edit script cost
   */
  private int compareStructuredChildren(PropertyNode x, PropertyNode y)
  {
    PropertyNode xnode, ynode;
    String xName, yName;
    int distance = 0;
    Iterator itr, yitr;
    ArrayList xList = (ArrayList) x.getStructuredChildren().clone();
    ArrayList yList = (ArrayList) y.getStructuredChildren().clone();

    // Compare structured nodes present in both x and y
    for (itr = xList.iterator(); itr.hasNext();)
    {
      xnode = (PropertyNode) itr.next();
      xName = xnode.getName();

      for (yitr = yList.iterator(); yitr.hasNext();)
      {
        ynode = (PropertyNode) yitr.next();
        yName = ynode.getName();

        if (xName.equals(yName))
        {
          // match if both structured node types are the same
          if (xnode.getNodeType() == ynode.getNodeType())
          {
            // Children with the same name but different node types are not matched. They are still
            // removed below and cost one delete plus one add.
            xnode.setMatchWith(ynode, true);

            // if one is ordered child nodes both must be ordered
            if (xnode.isOrdered())
            {
              distance += compareOrderedChildren(xnode, ynode);
            }
            // if one is keyed child nodes both must be keyed
            else if (xnode.isKeyed())
            {
              distance += compareIndexedChildren(xnode, ynode);
            }
            else
            // both must be structured
            {
              distance += compareStructuredNode(xnode, ynode);
            }
          }
          else
          {
            distance += 2;
          }

          // allow only one attempt to match a node
          yitr.remove();
          itr.remove();
          break;
        }
      }
    }

    // add any dropped or added nodes
    distance += xList.size();
    distance += yList.size();
    return distance;
  }

  /**
   * Compare children which are identified by their repeating index.
   * 
   * @return Edit script cost
   */
  private int compareIndexedChildren(PropertyNode x, PropertyNode y)
  {
    PropertyNode xnode, ynode;
    String xName, yName;
    int distance = x.getDistanceTo(y);
    if (distance == Integer.MIN_VALUE)
    {
      distance = 0;
      Iterator itr, yitr;
      
      // In this method type 2 selects the scalar child list; compareOrderedChildren uses type 1
      // for the same choice.
      boolean isScalar = x.getNodeType() == 2;
      ArrayList xList = isScalar ? (ArrayList) x.getScalarChildren().clone() : (ArrayList) x.getStructuredChildren().clone();
      ArrayList yList = isScalar ? (ArrayList) y.getScalarChildren().clone() : (ArrayList) y.getStructuredChildren().clone();

      // Compare indexed nodes present in both x and y
      for (itr = xList.iterator(); itr.hasNext();)
      {
        xnode = (PropertyNode) itr.next();
        xName = xnode.getRepeatingIndex();

        for (yitr = yList.iterator(); yitr.hasNext();)
        {
          ynode = (PropertyNode) yitr.next();
          yName = ynode.getRepeatingIndex();

          // Keyed children pair up by repeating index rather than by name, so a reordered keyed
          // list costs nothing.
          if (xName.equals(yName))
          {
            xnode.setMatchWith(ynode, true);
            if (isScalar)
            {
              distance += compareScalarNode(xnode, ynode);
            }
            else
            {
              distance += compareStructuredNode(xnode, ynode);
            }

            // allow only one attempt to match a node
            yitr.remove();
            itr.remove();
            break;
          }
        }
      }

      // add any dropped or added nodes
      distance += xList.size();
      distance += yList.size();
      x.setDistanceTo(y, distance);
    }
    return distance;
  }

  /**
   * Compare the children of two nodes and determine minimum Edit Script cost and node matchings.
   * 
   * @return Edit Script Cost
   */
  private int compareOrderedChildren(PropertyNode x, PropertyNode y)
  {
    int distance = x.getDistanceTo(y);
    
    if (distance == Integer.MIN_VALUE)
    {
      distance = 0;
      
      boolean isScalar = x.getNodeType() == 1;
      ArrayList<PropertyNode> xListIn = isScalar ? x.getScalarChildren() : x.getStructuredChildren();
      ArrayList<PropertyNode> yListIn = isScalar ? y.getScalarChildren() : y.getStructuredChildren();

      ArrayList<PropertyNode> xList = null;
      ArrayList<PropertyNode> yList = null;
      
      // With equal lengths, pairs that agree by position are matched up front, and only the
      // differing pairs go to the differencer. Example: 5 children with only position 2 differing
      // send one-element lists.
      if (xListIn.size() == yListIn.size())
      {
        for (int i = 0; i < xListIn.size(); i++)
        {
          PropertyNode xnode = xListIn.get(i);
          PropertyNode ynode = yListIn.get(i);
          
          if (isEqual(xnode, ynode))
          {
            xnode.setMatchWith(ynode, true);
            xnode.setDistanceTo(ynode, 0);
          }
          else
          {
            if (xList == null)
            {
              xList = new ArrayList<PropertyNode>();
              yList = new ArrayList<PropertyNode>();
            }
            
            xList.add(xnode);
            yList.add(ynode);
          }
        }

        if (xList == null)
        {
          x.setDistanceTo(y, 0);
          return 0;
        }
      }
      else
      {
        xList = xListIn;
        yList = yListIn;
      }
      
      // Each RangeDifference marks a run of changed entries. The entries before its leftStart are
      // equal and are matched pairwise in order.
      RangeDifference[] differences = RangeDifferencer.findDifferences(new NodeComparator(xList), new NodeComparator(yList));
      
      ArrayList unmatched_xnodes = null;
      ArrayList unmatched_ynodes = null;
      
      int cur_pos_left = 0;
      int cur_pos_right = 0;
      
      for (int i = 0; i < differences.length; i++)
      {
        RangeDifference rd = differences[i];
        
        int equal_length = rd.leftStart();
        while (cur_pos_left < equal_length)
        {
          xList.get(cur_pos_left).setMatchWith(yList.get(cur_pos_right), true);
          cur_pos_left++;
          cur_pos_right++;
        }

        int smaller_length, greater_length;
        
        boolean leftGreater = rd.leftLength() > rd.rightLength();
        
        if (leftGreater)
        {
          smaller_length = rd.rightLength();
          greater_length = rd.leftLength();
        }
        else
        {
          smaller_length = rd.leftLength();
          greater_length = rd.rightLength();
        }
        
        // Within a changed run, the first min(leftLength, rightLength) entries are paired by
        // position and their real distance is added. Example: left 3 and right 1 gives one pair,
        // and two x nodes are left unmatched.
        for (int j = 0; j < smaller_length; j++)
        {
          int xydist = dist(xList.get(cur_pos_left),yList.get(cur_pos_right));
          distance += xydist;
          xList.get(cur_pos_left).setMatchWith(yList.get(cur_pos_right), true);
          cur_pos_left++;
          cur_pos_right++;
        }
        
        if (leftGreater)
        {
          unmatched_xnodes = unmatched_xnodes == null ? new ArrayList() : unmatched_xnodes;
          
          for (int j = smaller_length; j < greater_length; j++)
          {
            unmatched_xnodes.add(xList.get(cur_pos_left));
            cur_pos_left++;
          }
        }
        else
        {
          unmatched_ynodes = unmatched_ynodes == null ? new ArrayList() : unmatched_ynodes;
          
          for (int j = smaller_length; j < greater_length; j++)
          {
            unmatched_ynodes.add(yList.get(cur_pos_right));
            cur_pos_right++;
          }
        }
      }
      
      // After the last difference the rest of both lists is equal, so the pairs are matched off in
      // step.
      for (int i = cur_pos_left; i < xList.size(); i++)
      {
        xList.get(cur_pos_left).setMatchWith(yList.get(cur_pos_right), true);
        cur_pos_left++;
        cur_pos_right++;
      }
      
      if (unmatched_xnodes != null || unmatched_ynodes != null)
      {
        // attempt to match new nodes to deleted nodes
        if (unmatched_xnodes != null && unmatched_ynodes != null)
        {
          Iterator xitr, yitr;

          for (xitr = unmatched_xnodes.iterator(); xitr.hasNext();)
          {
            PropertyNode xnode = (PropertyNode) xitr.next();
  
            for (yitr = unmatched_ynodes.iterator(); yitr.hasNext();)
            {
              PropertyNode ynode = (PropertyNode) yitr.next();
              
              int xydist = dist(xnode,ynode);
              // An unmatched deleted node and an unmatched added node at zero distance are taken
              // as a moved entry. This costs 2 instead of the subtree sizes of both, and it is
              // flagged as a subscript change.
              if (xydist == 0)
              {
                xnode.setMatchWith(ynode, true);
                xnode.setSubscriptChanged(ynode, true);
                // reduce distance to 2 from maximum distance = add + delete
                xnode.setDistanceTo(ynode, 2);
                distance += 2;
                yitr.remove();
                xitr.remove();
                break;
              }
            }
          }
        }

        if (unmatched_xnodes != null)
        {
          for (Iterator itr = unmatched_xnodes.iterator(); itr.hasNext();)
          {
            PropertyNode node = (PropertyNode) itr.next();
            // Whatever stays unmatched costs its whole subtree: the child count plus one for the
            // node itself.
            distance += countNodes(node);
          }
        }
        
        if (unmatched_ynodes != null)
        {
          for (Iterator itr = unmatched_ynodes.iterator(); itr.hasNext();)
          {
            PropertyNode node = (PropertyNode) itr.next();
            distance += countNodes(node);
          }
        }
      }

      x.setDistanceTo(y, distance);
    }

    return distance;
  }

  /** Count the number of sub-nodes and self. */
  private int countNodes(PropertyNode root)
  {
    if (root == null)
    {
      return 0;
    }

    return root.getChildNodeCount() + 1;
  }

  /**
   * Calls dist and returns true if result == 0.
   */
  private boolean isEqual(PropertyNode x, PropertyNode y)
  {
    return dist(x, y) == 0;
  }

  /**
   * Distance between two nodes; computed when not yet assigned.
   */
  private int dist(PropertyNode x, PropertyNode y)
  {
    int distance = x.getDistanceTo(y);
    if (distance == Integer.MIN_VALUE)
    {
      // The same reference, or both null, counts as distance 0. Only one null counts as 1, as does
      // a difference in node type.
      if (x == y)
      {
        distance = 0;
      }
      else if ((x == null) || (y == null))
      {
        distance = 1;
      }
      else
      {
        // both are real nodes
        if (x.getNodeType() != y.getNodeType())
        {
          distance = 1;
        }
        else if (x.getNodeType() == 0)
        {
          distance = compareScalarNode(x, y);
        }
        else
        {
          distance = compareStructuredNode(x, y);
        }
      }
    }
    return distance;
  }

  /**
   * Provide a set of operations to transform the tree labeled with x to the tree labeled with y.
   */
  public void editScript(PropertyNode px, PropertyNode py)
  {
    // A zero distance means the subtrees are identical, so no differences are recorded under px.
    if (px.getDistanceTo(py) == 0)
    {
      return;
    }
    // note distance between ynode and xnode already calculated
    // find xnode with match

    ArrayList xc = px.getAllChildList();
    // Only yc is cloned because matched y children are removed from it. Whatever is left after the
    // x loop is reported as added.
    ArrayList yc = (ArrayList) py.getAllChildList().clone();

    PropertyNode xnode, ynode;
    Iterator iter_xc, iter_yc;
    boolean recurse;

    nextX:
    for (iter_xc = xc.iterator(); iter_xc.hasNext();)
    {
      xnode = (PropertyNode) iter_xc.next();
      // For a structured node xvalue stays "", so its delete difference carries an empty value.
      String xvalue = "";
      for (iter_yc = yc.iterator(); iter_yc.hasNext();)
      {
        ynode = (PropertyNode) iter_yc.next();
        int dist = xnode.getDistanceTo(ynode);

        // is this a match?
        if (xnode.isMatchWith(ynode))
        {
          xnode.setMatchingNode(ynode);
          ynode.setMatchingNode(xnode);

          // both are leafs
          if (xnode.isLeaf() && ynode.isLeaf())
          {
            // A leaf pair with a nonzero distance may still have equal values: a pair left at
            // MIN_VALUE is treated as unchanged, and any other distance is only logged.
            if (dist != 0)
            {
              if (xnode.isSubscriptChanged(ynode))
              {
                // delete
                xnode.addDifference(new Difference(3, xnode, ""));
                // add
                px.addDifference(new Difference(2, ynode, ""));
              }
              else
              {
                //if there isn't any movement
                String yvalue;
                xvalue = xnode.getValue();
                yvalue = ynode.getValue();
                if(xvalue == null ? yvalue == null : xvalue.equals(yvalue))
                {
                  if ((dist != Integer.MIN_VALUE) && oLog.isDebugEnabled())
                  {
                    oLog.error("  Leaf not matched: " + xnode.getReference() + " distance = " + dist);
                  }
                  // else leaf node without any change
                }
                else
                {
                  // Multi-line values are diffed as text, and a difference in line endings alone
                  // (CRLF against LF) is not reported.
                  boolean hasNewLine = xvalue != null && yvalue != null && (xvalue.indexOf('\n') > -1 || yvalue.indexOf('\n') > -1);
                  if (hasNewLine)
                  {
                    if (!matchValuesIgnoringCarriage(xvalue,yvalue))
                    {
                      String delta = TextStreamMerger.doDiff(xvalue, yvalue);
                      xnode.addDifference(new Difference(xnode, xvalue, ynode, yvalue, delta));
                    }
                  }
                  else
                  {
                    // change
                    xnode.addDifference(new Difference(0, xnode, xvalue, ynode, yvalue));
                  }
                }
              }
            }
            // else both leaf nodes match in value
          }
          else
          {
            // both are structured compare children
            recurse = false;
            // A structured pair with no cached distance is always walked, because its children may
            // still differ.
            if (dist == Integer.MIN_VALUE)
            {
              recurse = true;
            }
            else
            {
              // A moved structured node is reported as a delete plus an add, and its children are
              // not walked.
              if (xnode.isSubscriptChanged(ynode))
              {
                xnode.addDifference(new Difference(3, xnode, ""));
                px.addDifference(new Difference(2, ynode, ""));
              }
              else if (dist != 0) // does not allow for subscript changes
              {
                if (dist > 0)
                {
                  recurse = true;
                }
              }
              // nodes match
            }

            if (recurse)
            {
              editScript(xnode, ynode);
            }
          }

          iter_yc.remove();
          // Each y child matches at most one x child. The labeled continue moves on to the next x
          // child once a match is handled.
          continue nextX;
        }
        
        // else not equal
      }
      
      // no match found: xnode was deleted
      if (xnode.isLeaf())
      {
        xvalue = xnode.getValue();
      }
      xnode.setMatchingNode(null);
      xnode.addDifference(new Difference(3, xnode, xvalue));
    }

    // lets walk the remainder of yc and add additions
    for (iter_yc = yc.iterator(); iter_yc.hasNext();)
    {
      ynode = (PropertyNode) iter_yc.next();
      ynode.setMatchingNode(null);
      if (ynode.isLeaf())
      {
        String yvalue = ynode.getValue();
        px.addDifference(new Difference(2, ynode, yvalue));
      }
      else
      {
        px.addDifference(new Difference(2, ynode, ""));
      }
    }
  }
  
  private boolean matchValuesIgnoringCarriage(String xvalue, String yvalue)
  {
    // CRLF is turned into LF on both sides before comparing, so Windows and Unix line endings
    // compare as equal.
    return xvalue.replaceAll("\r\n", "\n").equals(yvalue.replaceAll("\r\n", "\n")); //$NON-NLS-1$ //$NON-NLS-2$
  }

}
