package com.lanritec.belvarex.generation.internal.stream.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Treeview of an XML document representing a JSP descriptor
 */
final class JSPTreeNode
{
  private static final String VERSION = ModuleVersion.register("$Id: JSPTreeNode.java 69724 2013-09-24 19:19:02Z SampleUser $");
  private static final String COPYRIGHT = "Copyright (c) 2007  Example Software Inc.";

  /** Attributes of the node */
  private Map<String,String> mAttributes = null; // init lazily
  /**  body of a JSPTreeNode if applicable*/
  private String mBody = null;
  /**  complete set of children */
  private List<JSPTreeNode>mChildren = null; // init lazily
  /** Name of the node */
  private final String mName;
  /** Parent of this node */
  private final JSPTreeNode mParent;


  /** Add a JSPTreeNode to the children of this node */
  private void addChild(JSPTreeNode aNode)
  {
    if (mChildren == null)
      mChildren = new ArrayList<JSPTreeNode>();
    mChildren.add(aNode);
  }


  /**
   * Creating a node with a non-null parent attaches it to that parent's children at once. Children
   * therefore keep their creation order.
   */
  JSPTreeNode(String aName, JSPTreeNode aParent)
  {
    mName = aName;
    mParent = aParent;

    if (mParent != null)
      mParent.addChild(this);
  }

  /** Add an attribute to the tree node*/
   void addAttribute(String aName, String aVal)
  {
    if (mAttributes == null)
      mAttributes = new HashMap<String,String>();

    mAttributes.put(aName, aVal);
  }

  /** Set the body of the node */
  void setBody(String aBody)
  {
    mBody = aBody;
  }


  /**
   * Returns an iterator over the children of this node
   * (empty if there are none).
   */
  Iterator findChildren()
  {
    // A node that never received a child returns an empty iterator rather than null, so callers
    // can always iterate.
    if (mChildren == null)
      return Collections.EMPTY_LIST.iterator();
    else
      return mChildren.iterator();
  }

  String getName()
  {
    return mName;
  }

  String getBody() { return mBody; }

  /** find a child node with a particular name */
  JSPTreeNode findChild(String aName)
  {
    if (mChildren == null)
      return null;
    else
    {
      for(JSPTreeNode item: mChildren)
      {
        if (aName.equals(item.getName()))
          return item;
      }
      return  null;
    }
  }
}
