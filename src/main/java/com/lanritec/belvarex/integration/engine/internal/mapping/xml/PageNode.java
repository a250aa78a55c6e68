package com.lanritec.belvarex.integration.engine.internal.mapping.xml;

/**
 * Node of the inner mapping tree, with children kept as a singly linked list through next.
 */
class PageNode
{
  /** Context for this node in inner mapping tree */
  public String context;
  
  /** Associates parse rules with this page */
  public String parseRuleComponent1;
  public String parseRuleComponent2;
  
  /** Element substitution usage indicators */
  public boolean hasTypeSubs;
  public boolean hasElementSubs;

  /** Mode of this node */
  public char mode;

  /** Parent context class */ 
  public String contextClass = "";

  /** Points to next page node in list */
  public PageNode next = null;
  
  /** Defines first page node in list of children */
  public PageNode child = null;

  public PageNode(String context)
  {
    this.context = context;
  }

  public PageNode(String context, String parseRuleComponent1, String parseRuleComponent2, boolean hasTypeSubs, boolean hasElementSubs)
  {
    this(context);
    this.parseRuleComponent1 = parseRuleComponent1;
    this.parseRuleComponent2 = parseRuleComponent2;
    this.hasTypeSubs = hasTypeSubs;
    this.hasElementSubs = hasElementSubs;
  }

  /**
   * Add the given node as a child of this node
   * */
  public void addChild(PageNode node)
  {
    // Children are not kept in insertion order: each later child goes second, so adding A, B, C
    // gives A, C, B.
    if (child == null)
    {
      // first child of parent node
      child = node;
    }
    else
    {
      // insert right after the first child in parent's child list
      PageNode temp = child.next;
      // Splices the node in after the first child; any next the node already had is overwritten
      // and its old chain dropped.
      child.next = node;
      node.next = temp;
    }
  }
}
