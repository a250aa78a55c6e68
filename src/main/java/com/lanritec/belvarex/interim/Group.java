package com.lanritec.belvarex.interim;

/**
 *  A node in the tree that represents a group.
 */
class Group
extends Node
{
  /**
   *  Constructor for the Group object.
   *
   *@param  aLevel  The intended level.
   *@param  aPath   The path.
   */
  Group(
	int    aLevel,
	String    aPath)
  {
	super(aLevel, aPath);
	// Type code 0 marks a group node.
	nodeType = 0;
  } // constructor
} // class Group
