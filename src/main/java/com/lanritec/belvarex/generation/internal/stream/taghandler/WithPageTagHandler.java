/*
 * Handles a withPage tag by resolving its name attribute to a reference against the definition's
 * pySourceStream property and, when that reference is scalar, taking its page descriptor. That
 * descriptor, or null, is pushed as the step page while the inherited handleTag processes the tag
 * body, and popped afterwards. Problems are reported through addMessage rather than thrown.
 */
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
 * Handles &lt;withPage name="..."&gt;
 */
public class WithPageTagHandler extends DefaultTagHandler
{
  private static final LogHelper oLog = new LogHelper(WithPageTagHandler.class);
  private static final String VERSION =
      ModuleVersion
          .register("$Id: WithPageTagHandler.java 31496 2012-07-19 13:49:37Z dev.one@mail.example $");

  private static final String sAttributeName = "name";

  private final String[] oTagNames =
  { "withPage" };

  @Override
  public String[] getTagNames()
  {
    return oTagNames;
  }

  public WithPageTagHandler(StreamBuilderAssembler aAssembler)
  {
    super(aAssembler);
  }

  /**
   * Handle tag definition and all of its inclusions
   * 
   * @param aTag
   *            the JSP node with tag name and attributes
   */
  @Override
  public void handleTag(JSPNode.CustomTag aTag, JSPGenerator.GenerateVisitor aVisitor)
      throws JSPException
  {
    String name = aTag.getAttributeVal(sAttributeName);

    // A JSP expression cannot be resolved while generating, so it is treated like a missing name
    // and the body runs with a null step page.
    if (isJSPExpression(name))
    {
      name = null;
    }

    ReferenceInformation refInfo = null;

    if (name != null)
    {
      // Ref types other than -1, 0 and 3 match no case, which leaves refInfo null with no message.
      switch (getStreamTools().getRefType(name))
      {
        // For -1 a reference is built only when isProperty accepts the name; otherwise the name is
        // reported and refInfo stays null.
        case -1:
          if (isProperty(name))
          {
            // Could be a property of the source stream
            refInfo =
                getAssembler().createReferenceInformation(name, 1,
                    getAssembler().getDefinition().getProperty("pySourceStream"));
          }
          else
          {
            addMessage("withPage: " + name
                + " starts with $, however it is not " + "recognized as a valid reserved word");
          }
          break;
        case 0:
        case 3:
          // Must resolve to property in the source stream
          refInfo =
              getAssembler().createReferenceInformation(name, 1,
                  getAssembler().getDefinition().getProperty("pySourceStream"));
          break;
      }
    }

    PageDescriptor page = null;

    if (refInfo != null)
    {
      // Only mode 'S' supplies a page; modes '?' and 's' leave it null without a message, and
      // every other mode is reported.
      switch (refInfo.getMode())
      {
        case 'S':
        {
          page = refInfo.getPageDesc();
          break;
        }
        case '?':
        case 's':
        {
          // Do nothing
          break;
        }
        default:
        {
          addMessage("withPage: used with non-scalar reference \"" + name + "\"");
          break;
        }
      }
    }

    // The push before the body and the pop after it must stay paired so that contained tags see
    // this page and the step page stack is balanced.
    getAssembler().pushStepPage(page, false);

    super.handleTag(aTag, aVisitor);

    getAssembler().popStepPage();
  }
}
