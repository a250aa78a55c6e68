package com.lanritec.belvarex.engine.generator.jsp;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

import java.util.HashMap;

public class ForEachTagHandler implements ITagHandler {

  public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";

  public static final String VERSION = ModuleVersion
      .register("$Id: ForEachTagHandler.java,v 1.3 2006/12/21 22:06:56 devuser Exp $");

  private static final LogHelper oLog = new LogHelper(ForEachTagHandler.class);

  private static final String ATTRIBUTE_NAME = "name";

  private JSPTagProcessor mProcessor = null;

  private int mTotalTags = 0;

  private int mTotalComplexSkipped = 0;

  public ForEachTagHandler(JSPTagProcessor aProcessor) {
    mProcessor = aProcessor;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.engine.generator.jsp.ITagHandler#getName()
   */
  public String getName() {
    return "forEach";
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

  /**
   * Pushes exactly one page-class context per start tag. The matching end tag pops it, so start
   * and end tags must stay balanced or later property resolution uses the wrong context.
   */
  public boolean handleStartTag(HashMap aAttributes) throws MalformedStreamException {

    // A forEach with no attributes or no "name" cannot be resolved, so the stream is rejected
    // rather than a guessed context being pushed.
    if (aAttributes == null) {
      throw new MalformedStreamException("forEach tag includes no attributes", mProcessor);
    }

    String sName = (String) aAttributes.get(ATTRIBUTE_NAME);
    if (sName == null) {
      throw new MalformedStreamException("forEach tag lacks \"name\" attribute", mProcessor);
    }

    // Counted only after validation, so malformed tags that throw are not included in the total.
    mTotalTags++;

    // Resolve the name provided
    Object[] objPropInfo = ObjectArrayFactory.acquire(3);
    // Fills the three-slot array in place. Slot 0 is read as the class info and slot 1 as the
    // property name.
    mProcessor.resolveReference(sName, objPropInfo);

    // If resolved, and if resolved to a property, check whether that property
    // is a page reference, which then gets pushed as the context... otherwise,
    // push an empty context
    ClassInfo ciContext = (ClassInfo) objPropInfo[0];
    String sPropertyName = (String) objPropInfo[1];
    // Both values are read out before the array goes back to the factory, because the array may be
    // reused after release.
    ObjectArrayFactory.release(objPropInfo);

    if (sPropertyName != null) {

      // Check that our property refers to the correct type of property
      ImmutablePropertyInfo ipiCheckProperty = ciContext.getImmutablePropertyInfo(sPropertyName);

      if (ipiCheckProperty == null) {
        // Property not found... don't set any context
        ciContext = null;
      } else {
        // Property info available... use its embedded page class as the new context
        String sEmbeddedPageClass = ipiCheckProperty.getEmbeddedPageClass();

        // An empty, "+" or "-" embedded class gives no usable class to look up. In those cases a
        // null context is pushed instead.
        if (sEmbeddedPageClass != null && sEmbeddedPageClass.length() != 0 &&
            !sEmbeddedPageClass.equals("+") && !sEmbeddedPageClass.equals("-")) {
          ciContext = mProcessor.getExecutable().getDictionary().getClassInfo(sEmbeddedPageClass);
        } else {
          // No usable class, so no context
          ciContext = null;
        }
      }
    }

    // Push this as the now-active embedded page context, so we can resolve
    // embedded properties
    mProcessor.pushActivePageClass(ciContext);

    // The tag itself stays in the output; only the processor's context stack changes.
    return true;
  }

  /**
   * Pops unconditionally. This relies on handleStartTag having pushed, including the null-context
   * case.
   */
  public boolean handleEndTag(HashMap aAttributes) throws MalformedStreamException {

    // Pop the current embedded page class
    mProcessor.popActivePageClass();

    return true;
  }

  /**
   * An empty element has no body, so no context is pushed and no pop is needed.
   */
  public boolean handleEmptyElementTag(HashMap aAttributes) throws MalformedStreamException {
    // Nothing to do for empty tags
    return true;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.engine.generator.jsp.ITagHandler#reset()
   */
  public void reset() {
    // Clears the counters so stats from one run do not carry into the next.
    mTotalTags = 0;
    mTotalComplexSkipped = 0;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.engine.generator.jsp.ITagHandler#writeStatsToLog()
   */
  public void writeStatsToLog() {
    oLog.infoForced("[pega:forEach]");
    oLog.infoForced("\tTotal Tags Encountered: " + mTotalTags);
    oLog.infoForced("\tTotal Tags Skipped due to Complexity: " + mTotalComplexSkipped);
  }

}
