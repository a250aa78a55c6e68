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
 * Processes a forEach tag from JSP.  The page named by the tag's name attribute is made the
 * assembler's active reference while the tag is handled, and the previous active reference
 * is restored afterwards.
 */
public class ForEachTagHandler extends DefaultTagHandler {
  private static final String VERSION =
      ModuleVersion.register("$Id: ForEachTagHandler.java 68553 2013-09-12 10:27:25Z ManoojMurali $");

  private static final LogHelper oLog = new LogHelper(ForEachTagHandler.class);

  private static final String sAttributeName = "name";

  public ForEachTagHandler(StreamBuilderAssembler aAssembler) {
    super(aAssembler);
  }

  private final String[] oTagNames = new String[]{ "forEach" };

  public String[] getTagNames() {
    return oTagNames;
  }

  /**
   * Sets the active reference for the tag's name, then drops through to the regular handling
   * and restores the previous active reference when done.
   */
  @Override
  public void handleTag(JSPNode.CustomTag aTag, JSPGenerator.GenerateVisitor aVisitor) throws JSPException  {
    String name = aTag.getAttributeVal(sAttributeName);
    // The previous active reference is saved so it can be restored once the body has been handled.
    Object prevActive = getAssembler().getActive();

    // A runtime expression cannot be resolved while generating, so the generic active property is
    // used.
    if (isJSPExpression(name)) {
      // TODO: validate this as a Java expression using parser and offer warning if something is wrong
      getAssembler().putActive(StreamBuilderAssembler.Property.oActive);
    }
    else {
      byte isReserved = getStreamTools().isReservedStringRef(name);

      switch (isReserved) {
        // These reserved codes keep the current active reference unchanged.
        case 12:
        case 13:
        case 15:
          break;
        case 14:
          // Reserved code 14 clears the active reference.
          getAssembler().putActive(null);
          break;
        case -1: // Not reserved, let's check if it is nested this.
          switch (getStreamTools().isNestedThis(name)) {
            case (byte) -1: // Not nested this, so next attempt is to make a reference information object for it.

              // A name that is not a property only produces a warning and falls back to the
              // generic active property.
              if (!isProperty(name)) {
                addMessage("forEach tag: " + name + " starts with $, however it is not recognized as a valid reserved word");

                getAssembler().putActive(StreamBuilderAssembler.Property.oActive);
              }
              else {
                ReferenceInformation thisDotRefInfo =
                    getAssembler().createReferenceInformation(name, 1, /* Assume property reference */
                        getAssembler().getDefinition().getProperty("pySourceStream"));

                // A page-mode reference must carry a page descriptor whenever it has a page class.
                if (thisDotRefInfo.isSomePageMode()) {
                  if ((thisDotRefInfo.getPageClassName() != null) && (thisDotRefInfo.getPageDesc() == null))
                    throw new IllegalStateException("RefInfo had page class, but not a descriptor");

                  // oActive is set (locals and scalars will have page descriptors)
                  getAssembler().putActive(thisDotRefInfo.getPageDesc());
                }
                else if ((thisDotRefInfo.getMode() == 'l') || (thisDotRefInfo.getMode() == 'g')) {
                  // Defines a local value, which gets dropped into the active biscuit
                  getAssembler().putActive(new StreamBuilderAssembler.Property(null, thisDotRefInfo.isRelative()));
                }
              }
              break;

            case 0: // nested times 0; look at the active page....
              // This is probably ".", (note that "this" won't raise nested "this" status.
              getAssembler().putActive(getAssembler().createPageDescriptor(name, null, false, false));
              break;
            case 1: // This nested times 1, so we have a page reference
              ReferenceInformation  thisDotRefInfo = getAssembler().createReferenceInformation(name, 1, /* Assume property reference */ getAssembler().getDefinition().getProperty("pySourceStream"));

              if ((thisDotRefInfo.getPageClassName() != null) && (thisDotRefInfo.getPageDesc() == null))
                throw new IllegalStateException("RefInfo had page class, but not a descriptor");

              // oActive is set (locals and scalars will have page descriptors)
              getAssembler().putActive(thisDotRefInfo.getPageDesc());
              break;
          }
          break;
        default:
          addMessage("forEach tag: " + name + " is not supported in forEach as a name");
          break;
      }
    }

    // The active reference is restored only after a normal return; if an exception is thrown it is
    // not restored.
    super.handleTag(aTag, aVisitor);
    getAssembler().putActive(prevActive);
  }
}
