/*
 * Defines a serializable callback that writes response content into a given stream only when
 * asked, and that also gets a chance to change the servlet response headers. Each implementation
 * decides what count build returns and what the boolean from modifyResponseHeaders means.
 */
package com.lanritec.belvarex.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

import javax.servlet.http.HttpServletResponse;

/**
 * Produces response content on demand and may adjust the response headers.
 */
public interface OutputStreamBuilder extends Serializable
{
  static final String COPYRIGHT =
    "Copyright (c) 2007  Example Software Corp.";

  static final String VERSION = ModuleVersion.register(
    "$Id: OutputStreamBuilder.java,v 1.1 2007/01/25 22:28:17 dev1 Exp $");

  /**
  * Writes the content to the given stream.
  * @return a count reported by the implementation
  */
  public long build(OutputStream pBufferedOutputStream) throws IOException;
  /**
  * Allows implementations to change the response headers.
  */
  public boolean modifyResponseHeaders(HttpServletResponse pResponse);
}
