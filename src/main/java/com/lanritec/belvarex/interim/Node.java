package com.lanritec.belvarex.interim;

import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashMap;
import java.util.Vector;

// represents one node of a structure tree -- a group, a field or a value.
abstract class Node {

   static final int NODE_TYPE_GROUP = 0;
   static final int NODE_TYPE_FIELD = 1;
   static final int NODE_TYPE_VALUE = 2;

   // the type of this node: group, field, or value
   int nodeType;
   // level number
   int level;
   // name of this node, upper-cased with '-' replaced by '_'
   String name;
   // parent node, if any
   Node parent;

   // hashmap contains all child names, and number of occurrences of each name
   HashMap nameList = new HashMap();

   // list of all nodes on one level below here
   Vector children = new Vector();

   // name of the structure that this redefines
   String redefine;
   // name of the field this depends on
   String dependsOn;
   // max/min number of occurrences; -1 if not set
   int maxOccurs = -1;
   int minOccurs = -1;

   /**
    * The level is stored as given; the name is always normalized, so children compare and
    * de-duplicate by the normalized form.
    */
   Node(int lev, String nm) {
      this.level = lev;
      this.name = mungeName(nm);
   }

   /**
    * Example: "cust-name" becomes "CUST_NAME"; a null input is passed on to
    * StringUtils.toUpperCase unchecked.
    */
   String mungeName(String inputName) {
      String newName = StringUtils.toUpperCase(null, inputName);
      newName = newName.replace('-', '_');
      return newName;
   }

   // returns a vector containing all fields below this node, fully expanded
   Vector fieldList() {
      Vector fields = new Vector();
      // Children are visited in insertion order, so the result lists fields depth-first in the
      // order they were added; any non-field child is expanded in place.
      for (int indx = 0; indx < children.size(); indx++) {
         Node child = (Node) children.elementAt(indx);
         if (child.nodeType == NODE_TYPE_FIELD)
            fields.add(child);
         else { // recurse
            Vector childFields = child.fieldList();
            fields.addAll(childFields);
         }
      }
      return fields;
   }

   // returns the node type: group, field, or value.
   int getType() {
      return nodeType;
   }

   // Adds a child node to this node. Also tracks duplicate names and modifies
   // the child's name if necessary, so that two nodes can't have the same name.
   void addChild(Node child) {

      if (children == null) children = new Vector();
      
      // nameList holds how many children already carry this name, so the first "X" keeps its name
      // and the second is renamed "X1", the third "X2".
      Integer seq = (Integer) nameList.get(child.name);
      if (seq == null) {
         nameList.put(child.name, IntegerPool.get(1));
      } else {
         nameList.put(child.name, IntegerPool.get(seq.intValue() + 1));
         // Only the child's own name changes; nameList still counts under the original name, so a
         // later child literally named "X1" is not detected as a clash.
         child.name = child.name + seq.intValue();
      }
      children.add(child);
   }

} // class Node
