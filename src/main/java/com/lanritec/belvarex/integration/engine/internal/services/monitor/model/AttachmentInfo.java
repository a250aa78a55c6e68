/*
 * An immutable, serializable holder for one attachment's name, type and size, set only through the
 * constructor.
 */
package com.lanritec.belvarex.integration.engine.internal.services.monitor.model;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * An attachment of a monitored service call: its name, content type and size (the length of its
 * value), not its content.
 */
public class AttachmentInfo implements Serializable
{
  private static final long serialVersionUID = 1L;
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String name;
  private final String type;
  /**
   * Being an int, the size cannot go above Integer.MAX_VALUE.
   */
  private final int size;

  public AttachmentInfo(String aName, String aType, int aSize)
  {
    name = aName;
    type = aType;
    size = aSize;
  }

  public String getName()
  {
    return name;
  }

  public String getType()
  {
    return type;
  }

  public int getSize()
  {
    return size;
  }

  @Override
  public String toString()
  {
    // Prints, for example, "report.pdf (application/pdf, 2048)"; a null name or type prints as
    // "null".
    return name + " (" + type + ", " + size + ")";
  }
}
