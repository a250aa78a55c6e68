/*
 * Wraps the repeated index elements of a table, mapped by field.
 */
package com.lanritec.belvarex.data.ddl.schema.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The indexes of a table.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Indexes
{
  protected List<Index> index;

  public List<Index> getIndex()
  {
    // Created lazily, so the getter never returns null and callers add to the returned list
    // directly.
    if (index == null)
    {
      index = new ArrayList<Index>();
    }
    return index;
  }
}
