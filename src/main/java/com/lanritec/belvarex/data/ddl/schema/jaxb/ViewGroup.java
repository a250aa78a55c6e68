package com.lanritec.belvarex.data.ddl.schema.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A named group of views.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ViewGroup
{
  @XmlAttribute
  protected String name;
  protected List<View> view;

  public List<View> getView()
  {
    if (view == null)
    {
      view = new ArrayList<View>();
    }
    return view;
  }
}
