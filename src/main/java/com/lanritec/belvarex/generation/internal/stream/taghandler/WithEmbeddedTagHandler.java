package com.lanritec.belvarex.generation.internal.stream.taghandler;

import com.lanritec.belvarex.generation.external.assembly.ReferenceInformation;
import com.lanritec.belvarex.generation.internal.stream.DefaultTagHandler;
import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPGenerator;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPNode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.PageDescriptor;

/**
 * Code generator tag handler for the withEmbedded tag.
 * 
 */
public class WithEmbeddedTagHandler extends DefaultTagHandler
{
  /**
   * The current version.
   */
  private static final String VERSION = ModuleVersion.register("$Id: WithEmbeddedTagHandler.java 31496 2012-07-19 13:49:37Z dev.userg@vendor.example $"); //$NON-NLS-1$

  /**
   * LogHelper
   */
  private static final LogHelper oLog = new LogHelper(WithEmbeddedTagHandler.class);

  private static final String sAttributeName = "name"; //$NON-NLS-1$

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.generation.internal.stream.DefaultTagHandler#getTagNames()
   */
  @Override
  public String[] getTagNames()
  {
    return oTagNames;
  }

  private final String oTagNames[] =
  { "withEmbedded" }; //$NON-NLS-1$

  /**
   * Constructor.
   * 
   * @param aAssembler
   *          Assembler for the generator.
   */
  public WithEmbeddedTagHandler(StreamBuilderAssembler aAssembler)
  {
    super(aAssembler);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.generation.internal.stream.DefaultTagHandler#handleTag(com.lanritec.belvarex.generation.internal.stream.jsp.JSPNode$CustomTag,
   *      com.lanritec.belvarex.generation.internal.stream.jsp.JSPGenerator$GenerateVisitor)
   */
  @Override
  public void handleTag(JSPNode.CustomTag aTag, JSPGenerator.GenerateVisitor aVisitor) throws JSPException
  {
    String name = aTag.getAttributeVal(sAttributeName);

    // The value of an expression is not known at generation time, so no page reference can be
    // recorded for it.
    if(isJSPExpression(name))
    {
      // If the name is an expression, we have lost the opportunity to add the 
      // page as a used class to the assembler, so set it to null.
      name = null;
    }

    // Adding this page reference handles the case where the property is present on the 
    // clipboard and points to a page instance. 
    ReferenceInformation propInfo = null;
      
    // lookup this field in datamodel if it has appropriate prefixes.
    if (name != null) 
    {
      // Only type -1 and type 0 record a reference; other types leave propInfo null, and a null
      // step page is pushed.
      byte type = getStreamTools().getRefType(name);
      switch (type)
      {
        case -1:
          // For type -1, only property names create a reference; anything else is reported and no
          // reference is made.
          if (isProperty(name))
          {
            propInfo = getAssembler().createReferenceInformation(name, 1, getAssembler().getDefinition().getProperty("pySourceStream")); //$NON-NLS-1$
          }
          else
          {
            addMessage("withEmbedded: " + name + " starts with $, however it is not recognized as a valid reserved word"); //$NON-NLS-1$ //$NON-NLS-2$
          }
          break;
        case 0:
          // in case there are property optimization, we process the property here
          // this can result in the class of the clip being different from the property
          // in this case set up the classes to reflect what is on the clip so they can be used
            // to get the dictionary class.

          propInfo = getAssembler().createReferenceInformation(name, 1, getAssembler().getDefinition().getProperty("pySourceStream")); //$NON-NLS-1$
          break;
        default:
          break;
      }
    }
    
    
    // A class without a descriptor is a broken state and throws before anything is pushed.
    if((propInfo != null)
      && (propInfo.getPageClass() != null))
    {
      if(propInfo.getPageDesc() == null)
      {
        throw new IllegalStateException("Page class is not null, but the page descriptor is null");
      }

      getAssembler().pushStepPage(propInfo.getPageDesc(), false);
    }
    else
    {
      // A null step page is still pushed so that the pop after the body always has a matching
      // push.
      getAssembler().pushStepPage((PageDescriptor)null, false);
    }
    
    // The page is popped only if the body is handled without an exception.
    super.handleTag(aTag, aVisitor);
    // The push and pop bracket the body so that nested tags resolve against this embedded page.
    getAssembler().popStepPage();
  }
}
