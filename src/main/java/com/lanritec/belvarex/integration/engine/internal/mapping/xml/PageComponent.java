package com.lanritec.belvarex.integration.engine.internal.mapping.xml;

import java.util.HashMap;

/**
 * Holds one inner mapping tree together with a lookup of its nodes, shared by reference rather
 * than copied.
 */
class PageComponent
{
  /** Root node of inner mapping tree */
  PageNode root = null;
  
  /** List of all nodes */
  HashMap<String,PageNode> nodeMap = null;

  PageComponent (PageNode root, HashMap<String,PageNode> nodeMap)
  {
    this.root = root;
    this.nodeMap = nodeMap;
  }
}
