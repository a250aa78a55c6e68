/*
 * Generates Java source for a Show step that fetches a stream rule by class and name and stores
 * it, with a frame name, on the thread page unless Show output is suppressed at run time. The
 * step's StreamName, StreamClass, StreamType, FrameName and ReadOnly parameters are read first.
 * The stream and frame names are translated into Java string expressions. The class definition
 * decides whether an extra type key and the no-input flag are added. The emitted code opens an if
 * block that the last append closes, so the appends must stay in this order.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.database.ClassDefinitionImpl;
import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * Method for the Show action in an activity, which wants to reuse an existing stream obj
 */
public class MethodShowStream implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2004  Sample Vendor";

  /**
   * Registering the id string with ModuleVersion happens once, during static initialization of the
   * class.
   */
  public static final String VERSION = ModuleVersion.register("$Id: MethodShowStream.java,v 1.9 2006/04/26 21:10:20 devuser Exp $");

  /**
   *    Show the stated stream object -- standard activity method signature
   */

  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler   aFUA = aContext.mFUA;

    // get the passed parameters, and get the reference Property for each of them
    ClipboardProperty   streamRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("StreamName");
    String              streamName = streamRef.getStringValue();
    ClipboardProperty   streamClassRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("StreamClass");
    String              streamClass = streamClassRef.getStringValue();
    // This may be null for an unknown class, so every later use checks classDef before calling it.
    ClassDefinitionImpl        classDef = ClassDefinitionImpl.getClass(streamClass);
    
    GeneratedCode         streamCode = FUAJavaGenerateHelper.getStringForExpression(streamName, streamRef, aFUA, true);
    // From here on streamName holds Java expression text, not the raw value, and it is spliced
    // into the output without added quotes.
    streamName = streamCode.getTertiary();
    String              streamType = aContext.mCurrentStepContext.mStepNamedParm.getString("StreamType");
    String              keyName = "";
    // A type key is added only when StreamType is non-empty and the class derives from
    // Rule-Obj-XML or Rule-Obj-Corr. The key name is the third entry of the class's key property
    // list, so for keys [pxObjClass, pyStreamName, pyType] it would be pyType.
    if (! "".equals(streamType) && classDef != null && (classDef.isInstanceOf("Rule-Obj-XML") || classDef.isInstanceOf("Rule-Obj-Corr"))) {
      keyName=(String) classDef.getKeyPropertyList().get(2);
    }
    ClipboardProperty   frameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("FrameName");
    String              frameName = frameRef.getStringValue();

    GeneratedCode         frameCode = FUAJavaGenerateHelper.getStringForExpression(frameName, frameRef, aFUA, true);
    // Like the stream name, the frame name becomes a Java expression that is emitted unquoted into
    // the pyHTMLFrame assignment.
    frameName = frameCode.getTertiary();


    // if we are suppressing show actions do nothing
    aFUA.addCode("boolean suppressShowMethod = tools.getThread().getRequestor().getSuppressShowMethod();\n")
      	.append("if (oLog.isDebugEnabled()) {").append("\n")
    	.append("\tif (suppressShowMethod) {").append("\n")
    	.append("\t\toLog.debug(\"Show method output is SUPPRESSED.\");").append("\n")
    	.append("\t} else {").append("\n")
    	.append("\t\toLog.debug(\"Show method output is NOT suppressed.\");").append("\n")
    	.append("\t}").append("\n")
    	.append("}").append("\n")
      	.append("if (!suppressShowMethod) {").append("\n")

    // create a map of keys for the stream(s)
	.append("StringMap  keys = new HashStringMap();").append("\n")
    .append("keys.putString(\"pxObjClass\", \"").append(streamClass).append("\");").append("\n")
    .append("keys.putString(\"pyStreamName\", ").append(streamName).append(");").append("\n");
    
    // An empty keyName means the class or type did not qualify, so no extra key line is emitted.
    if (! "".equals(keyName)) {
      // streamType is written inside quotes, so the generated code puts the raw parameter text as
      // a literal.
      aFUA.addCode("keys.putString(\"").append(keyName).append("\", \"").append(streamType).append("\");").append("\n");
    }

    // mark the stream as having no input if ReadOnly is selected
    if (classDef != null && classDef.isInstanceOf("Rule-Obj-HTML") && aContext.mCurrentStepContext.mStepNamedParm.getBoolean("ReadOnly")) {
      // The no-input marker applies only to classes deriving from Rule-Obj-HTML with ReadOnly set.
      // Other classes ignore ReadOnly.
      aFUA.addCode("keys.putString(\"pzInput\", StreamBuilder.sNoInput);").append("\n");
    }

    // get the stream and add to the thread page
    aFUA.addCode("ClipboardPage  threadPage = tools.getThread().getThreadPage();").append("\n")
      .append("threadPage.putString(\"pyHTMLFrame\", ").append(frameName).append(");").append("\n")
      .append("String  stream = tools.getStream(keys, myStepPage);").append("\n")
      .append("threadPage.putString(\"pxHTMLStream\", stream);").append("\n")
      .append("}").append("\n");
  }

} // class MethodShowStream
