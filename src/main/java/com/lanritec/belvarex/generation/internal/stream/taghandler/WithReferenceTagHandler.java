package com.lanritec.belvarex.generation.internal.stream.taghandler;

import com.lanritec.belvarex.generation.external.assembly.ReferenceInformation;
import com.lanritec.belvarex.generation.internal.stream.DefaultTagHandler;
import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPGenerator;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPNode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Handler for &lt;withReference name=fred&gt;&lt;/withReference/>
 * 
 * Resets state for subfields is the reference does not map back to the state passed in.
 */
public class WithReferenceTagHandler extends DefaultTagHandler
{

  private static final LogHelper oLog = new LogHelper(WithReferenceTagHandler.class);
  private static final String VERSION =
      ModuleVersion
          .register("$Id: WithReferenceTagHandler.java 31693 2012-07-23 13:31:08Z dev.one@mail.example $");

  private static final String sAttributeName = "name";

  /**
   * @param aAssembler
   */
  public WithReferenceTagHandler(StreamBuilderAssembler aAssembler)
  {
    super(aAssembler);
  }

  // Stuff to handle our special tag
  private final String[] oTagNames = { "withReference" };

  /**
   * Method getTagNames.
   * 
   * @return String []
   */
  @Override
  public String[] getTagNames()
  {
    return oTagNames;
  }

  /**
   * Handle the withReference tag
   * 
   * @param aTag
   *            the JSP tag currently being visited
   * @param aVisitor
   *            the generate visitor itself, which can invoke subhandlers
   */
  @Override
  public void handleTag(JSPNode.CustomTag aTag, JSPGenerator.GenerateVisitor aVisitor)
      throws JSPException
  {
    /* Extract from withReference tag all parameters needed for generation. */
    String name = aTag.getAttributeVal(sAttributeName);

    // A JSP expression has no value until run time, so it is treated as if no name were given and
    // the body gets the pseudo active object.
    if (isJSPExpression(name))
    {
      name = null;
    }

    ReferenceInformation refInfo = null;

    if (name != null)
    {
      switch (getStreamTools().getRefType(name))
      {
        case -1:
        {
          if (isProperty(name))
          {
            // Type -1 names resolve with flag 1, while types 0 and 3 resolve with flag 17; the
            // values are passed through unchanged to createReferenceInformation.
            refInfo =
                getAssembler().createReferenceInformation(name,
                    1,
                    getAssembler().getDefinition().getProperty("pySourceStream"));

            // A scalar reference to a simple named page is reported but still used; refInfo stays
            // set, so the body below runs with that page as active.
            if (refInfo.getMode() == 'S'
                && refInfo.isSimpleNamedPage())
            {
              addMessage("JSP-SimpleNamedPageRefNotAccepted\twithReference\tname", name);
            }
          }
          else
          {
            addMessage("withReference: Symbolic reference \"" + name
                + "\" may not be used with this tag");
          }
          break;
        }
        case 0:
        case 3:
        {
          refInfo =
              getAssembler().createReferenceInformation(name,
                  17,
                  getAssembler().getDefinition().getProperty("pySourceStream"));
          break;
        }
      }
    }

    // The previous active object is saved so it can be restored after the body; a JSPException
    // from the body skips the restore.
    Object prevActive = getAssembler().getActive();

    // Scalar reference?
    if ((refInfo != null) && (refInfo.getMode() == 'S'))
    {
      // Inside this branch refInfo is already known to be non-null, so only the page class matters
      // here.
      if ((refInfo != null) && (refInfo.getPageClass() != null))
      {
        // A page class must come with a page descriptor; switch to that descriptor.
        if (refInfo.getPageDesc() == null)
        {
          throw new IllegalStateException("Page class was not null, but it had no associated page descriptor");
        }
        // A scalar reference with a page class makes its descriptor active, so nested tags resolve
        // against that page.
        getAssembler().putActive(refInfo.getPageDesc());
      }
      else
      {
        // No page class
        getAssembler().putActive(
            getAssembler().createPageDescriptor(null, null, false, false, false));
      }
    }
    else
    {
      // No page will be within this tag, so push the pseudoActive object.
      getAssembler().putActive(StreamBuilderAssembler.Property.oActive);
    }

    // invoke handlers for contained scripttags
    super.handleTag(aTag, aVisitor);

    getAssembler().putActive(prevActive);
  }
}
