package com.lanritec.belvarex.generation.internal.stream;

import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPGenerator;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPNode;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * <p>Interface implemented by stream assembly classes that handle custom tags
 * during JSP generation.</p>
 * 
 **/
public interface TagAssemblyHandler 
{
  /**
   * Implementations report their tags through getTagNames and receive each matching tag through
   * handleTag.
   */
  static final String VERSION = ModuleVersion.register("$Id: TagAssemblyHandler.java 28676 2012-06-04 11:23:43Z DevUserFour $");

  /**
   * The method that will be called to process a particular custom tag. It will be passed
   * the JSPNode for the tag that has been visited and the current visitor.
   * 
   * @throws JSPException if this function cannot be handled
   * 
   **/
  public void handleTag(JSPNode.CustomTag aTag, JSPGenerator.GenerateVisitor aVisitor) throws JSPException;

  /**
   * Returns the names of the tags handled by this class.
   * 
   **/
  public String[] getTagNames();

}
