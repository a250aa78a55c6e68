package com.lanritec.belvarex.engine.generator.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;

/**
 * This tag handler responds to all tags for which a more specific handler isn't
 * already defined (see JSPTagProcessor.java). It accepts every tag as found in
 * the source and collects no stats.
 */
public class DefaultTagHandler implements ITagHandler {

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  /**
   * The registered id string is kept as a constant so it is available from this class.
   */
  public static final String VERSION = ModuleVersion
        .register("$Id: DefaultTagHandler.java,v 1.3 2007/04/02 19:49:14 devuser Exp $");

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.engine.generator.jsp.ITagHandler#getName()
   */
  public String getName() {
    // Display name only. This handler is used as the fallback for unmatched tags, so it is never
    // looked up by this name.
    return "[ Default : NEVER SHOULD BE SEEN ]";
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.engine.generator.jsp.ITagHandler#getShortName()
   */
  public String getShortName() {
    // No short name
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.engine.generator.jsp.ITagHandler#handleStartTag(java.util.HashMap)
   */
  public boolean handleStartTag(HashMap aAttributes) throws MalformedStreamException {
    // Always handled
    return true;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.engine.generator.jsp.ITagHandler#handleEndTag(java.util.HashMap)
   */
  public boolean handleEndTag(HashMap aAttributes) throws MalformedStreamException {
    // Always leave this to the taglib to handle
    return true;
  }

  /**
   * Like the other handle methods, this returns true, so the tag stays in the stream exactly as
   * written. A handler removes a tag only by returning false, as IncludeTagHandler does after
   * inlining.
   */
  public boolean handleEmptyElementTag(HashMap aAttributes) throws MalformedStreamException {
    // Always leave this to the taglib to handle
    return true;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.engine.generator.jsp.ITagHandler#reset()
   */
  public void reset() {
    // No stats collected
    return;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.engine.generator.jsp.ITagHandler#writeStatsToLog()
   */
  public void writeStatsToLog() {
    // Never any stats collected
    return;
  }

  /************************************************************************
   * Utility Methods
   ************************************************************************/

  /**
   * Determine whether a string matches the format of a JSP expression
   */
  static boolean isJSPExpression(String aVal) {
    // Null is not allowed to be a JSP expression
    return aVal != null && aVal.startsWith("<%=") && aVal.endsWith("%>");
  }

}
