/*
 * Node tagged with nodeType 2 that keeps its values string as given.
 */
package com.lanritec.belvarex.interim;

class FieldEdit extends Node
{
  String values;

  FieldEdit(int level, String name, String values)
  {
    super(level, name);
    nodeType = 2;
    this.values = values;
  }
}
