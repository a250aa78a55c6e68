/*
 * The abstract base class for generated section builders. cleanForReuse must run before a build to
 * point the builder at a context, and run again with null afterwards to drop every reference. It
 * fills fields inherited from StreamBuilderBase as well as the four runtime fields declared here.
 * All of these come from the one context object, which is cast to several interfaces.
 */
package com.lanritec.belvarex.priv.runtime.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.ICellRuntime;
import com.lanritec.belvarex.priv.runtime.IControlRuntime;
import com.lanritec.belvarex.priv.runtime.ILayoutRuntime;
import com.lanritec.belvarex.priv.runtime.ISectionRuntime;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.priv.util.JSPResponse;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/**
 * Base class of the stream builders generated from JSP sections and flow actions. The stream
 * assembler generates no cleanForReuse and no section runtime fields for these (see
 * StreamBuilderAssembler.addInstanceVariables and addCleanForReuseMethod): this class holds the
 * section, layout, cell and control runtimes of the section being built and binds them, with the
 * JSP page's servlet, request and response, to the context the builder is (re)used with.
 */
public abstract class StreamBuilderSection extends StreamBuilderBase {

  /**
   * Registers this class's version string with ModuleVersion when the class loads.
   */
  public static final String VERSION = ModuleVersion.register("$Id: StreamBuilderSection.java 0 2019-10-10 14:59:49Z - $");

  /**
   * The runtimes of the current section, then its layout, cell and control, in that nesting order.
   * They are refreshed on every cleanForReuse call.
   */
  protected ISectionRuntime pzSection;
  protected ILayoutRuntime pzLayout;
  protected ICellRuntime pzCell;
  protected IControlRuntime pzControl;

  /**
   * Binds the builder to a context: the toolkit, the stream API and, from the context's auto
   * stream runtime, the current section and its layout, cell and control. With a null context
   * everything is released.
   */
  public void cleanForReuse(PegaAPI aContext) {
    // The same context object must implement both StreamBuilderToolKit and PegaStreamAPI, or a
    // ClassCastException is thrown. Casting null is allowed and yields null.
    tools = (StreamBuilderToolKit) aContext;
    pega = (PegaStreamAPI) aContext;
    if (pega != null) {
      // Each step of this chain calls a method on the result of the previous step, so a null
      // section, layout or cell throws NullPointerException.
      pzAuto = pega.getAutoStreamRuntime();
      pzSection = pzAuto.getSection();
      pzLayout = pzSection.getLayout();
      pzCell = pzLayout.getCell();
      pzControl = pzCell.getControl();
      pzPackageRuntime = pega.getPackageRuntime();
    } else {
      // Clearing every reference on release means a pooled builder keeps no objects from the last
      // request.
      pzAuto = null;
      pzSection = null;
      pzLayout = null;
      pzCell = null;
      pzControl = null;
      pzPackageRuntime = null;
    }
    // The parent tag is reset on every call, both when binding and when releasing.
    mParentTag = null;
    // The response writer is the context object again, cast to JSPResponse, and it is null when
    // the context is null.
    mStreamResponse = (JSPResponse) tools;
    // The servlet and request are taken from the context only when there is one; otherwise they
    // are cleared.
    mHttpServlet = aContext == null ? null : (HttpServlet) aContext.getHttpServlet();
    request = aContext == null ? null : (HttpServletRequest) aContext.getHttpServletRequest();
  }
}
