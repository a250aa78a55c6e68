/*
 * Generates Java source for a step that renders a stream rule and stores the rendered text on the
 * thread page. executeActivityMethod resolves the stream class through getStreamClass and turns
 * the StreamName and FrameName parameters into Java string expressions. While the assembler is
 * editing, it also asks verifyStreamExists whether a literal stream name names a rule that exists.
 * The emitted code builds a key map, wraps the stream call between openHTMLDoc and closeHTMLDoc,
 * and is skipped at run time when the requestor suppresses show-method output. Problems are
 * reported as messages on the offending parameter properties rather than thrown.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.database.ClassDefinitionImpl;
import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

public class MethodShowStream implements ExecuteStepMethod
  {
    public static final String COPYRIGHT = "Copyright (c) 2004  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: MethodShowStream.java,v 1.14 2007/05/03 15:55:03 devuser1 Exp $");

    public MethodShowStream()
    {
    }  

    /**
     * Works in a fixed order: required-parameter check, class lookup, stream name, stream type and
     * its check, frame name, then emission. Either early return leaves the step with no generated
     * code.
     */
    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
     if (aContext.mFUA.isEditing())
      {
       if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext,aContext.mCurrentStepContext.mStepMethodName))
        {
         return ;
        }
      }
     
     FirstUseAssembler     assembler = aContext.mFUA;
     String                streamName;
     String                streamType;
     String                frameName;
     String                streamTypePropertyName = "";
     // A null class ends the step. When editing, getStreamClass returns null after it has put a
     // message on the StreamClass parameter.
     ClassDefinitionImpl   classDef  = this.getStreamClass(aContext);
     
     if (classDef == null)
     {
       return ; // validated fails ...
     }
     
     ClipboardProperty     streamNameProp  = aContext.mCurrentStepContext.mStepNamedParm.getProperty("StreamName");
     streamName = streamNameProp.getStringValue();
     {
       // The tertiary text is the Java source used in the generated code. verifyStreamExists
       // relies on a literal name coming back wrapped in double quotes.
       GeneratedCode gc = FUAJavaGenerateHelper.getStringForExpression(streamName,streamNameProp,aContext.mFUA,true);
       streamName = gc.getTertiary();
     }   
          
     streamType = aContext.mCurrentStepContext.mStepNamedParm.getString("StreamType");
     
     {
       // An empty StreamType leaves streamTypePropertyName empty, so the generated keys get no
       // type entry and verification ignores the type.
       if ("".equals(streamType))
       {
       }
       else
       if (classDef != null)
       {
         // Only XML and correlation stream classes get a type key, read from their key property
         // list at index 2. For every other class StreamType is ignored.
         if (    classDef.isInstanceOf("Rule-Obj-XML")
              || classDef.isInstanceOf("Rule-Obj-Corr")
            )
         {
           // the third key property of XML and correlation streams holds the stream type
           streamTypePropertyName = (String)classDef.getKeyPropertyList().get(2);
         }
       }
           
       if (assembler.isEditing())
       {
        // The existence check opens rules at assembly time, so it runs only while editing.
        verifyStreamExists(aContext, classDef, streamNameProp, streamName, streamTypePropertyName, streamType);
       }
     }    

     {
       ClipboardProperty frameNameProp = aContext.mCurrentStepContext.mStepNamedParm.getProperty("FrameName");
       frameName = frameNameProp.getStringValue();
       GeneratedCode gc = FUAJavaGenerateHelper.getStringForExpression(frameName,frameNameProp,assembler,true);
       frameName = gc.getTertiary();
     }    

    // The generated code reads the suppress flag at run time. The opening "if
    // (!suppressShowMethod) {" is closed by the last addCode call, so every statement emitted in
    // between is skipped when suppression is on. The class name goes in as a quoted literal, while
    // streamName is pasted in as an expression.
    assembler.addCode("boolean suppressShowMethod = tools.getThread().getRequestor().getSuppressShowMethod();\n"+
                      "if (oLog.isDebugEnabled()) {\n" +
                      "\tif (suppressShowMethod) {\n" +
                      "\t\toLog.debug(\"Show method output is SUPPRESSED.\");\n" +
                      "\t} else {\n" +
                      "\t\toLog.debug(\"Show method output is NOT suppressed.\");\n" +
                      "\t}\n" +
                      "}\n" +
                      "if (!suppressShowMethod) {\n" +
                      "StringMap  keys = new HashStringMap();\n" +
                      "keys.putString(\"pxObjClass\", \"" + ((classDef == null) ? "" : classDef.getName()) + "\");\n" +
                      "keys.putString(\"pyStreamName\", " + streamName + ");\n");
     
      if (!"".equals(streamTypePropertyName))
      {
       // The stream type is written between quotes as a literal, so it is fixed when the code is
       // assembled. For example, a type of Default yields keys.putString with that property name
       // and the value "Default".
       assembler.addCode(  "keys.putString(\"" + streamTypePropertyName + "\", \"" + streamType + "\");\n");
      }
      
      // The ReadOnly parameter has an effect only for HTML stream classes. There it sets pzInput
      // to StreamBuilder.sNoInput.
      if (classDef != null && classDef.isInstanceOf("Rule-Obj-HTML"))
      {
        boolean readOnly = aContext.mCurrentStepContext.mStepNamedParm.getBoolean("ReadOnly");
        if (readOnly)
        {
          assembler.addCode("keys.putString(\"pzInput\", StreamBuilder.sNoInput);\n");
        }  
      }  
      // openHTMLDoc is emitted before the try, and closeHTMLDoc goes in the finally, so the
      // document is closed even if getStream throws.
      assembler.addCode(  "tools.openHTMLDoc();");
      assembler.addCode(  "try {");
      // The frame name is stored before the stream is built, and the resulting text is then saved
      // under pxHTMLStream on the same thread page.
      assembler.addCode(  "ClipboardPage  threadPage = tools.getThread().getThreadPage();\n"+
                          "threadPage.putString(\"pyHTMLFrame\", " + frameName + ");\n"+
                          "String  stream = tools.getStream(keys, myStepPage);\n"+
                          "threadPage.putString(\"pxHTMLStream\", stream);\n"
                        );
      assembler.addCode(  "} finally {");
      assembler.addCode(  "\ttools.closeHTMLDoc();");
      assembler.addCode(  "}");
     assembler.addCode("}\n"); 
    }  
    
   /**
    * Only a name quoted at both ends is checked. For example, "\"Main\"" gives the raw name Main.
    * Names given as expressions are known only at run time and are skipped. A failed lookup adds a
    * message and does not throw; database errors are rethrown wrapped in PRRuntimeException.
    */
   private void verifyStreamExists(ActivityAssemblerContext aActivityContext, ClassDefinition aStreamClass, ClipboardProperty aStreamNameProperty, String aStreamName, String aStreamTypePropertyName, String aStreamType) 
   {
    if (aStreamName.startsWith("\"") && aStreamName.endsWith("\""))
     {
      String  rawStreamName = aStreamName.substring(1, (aStreamName.length()-1));
      {
       StringMap  keys = new HashStringMap();
       
       keys.putString("pxObjClass", aStreamClass.getName());
       // The lookup uses the step page class for validation as pyClassName, so it matches the rule
       // the step would resolve.
       keys.putString("pyClassName", aActivityContext.mCurrentStepContext.getStepPageClassForValidation());
       keys.putString("pyStreamName", rawStreamName);
       if(aStreamTypePropertyName.length()>0)
       {
        keys.putString(aStreamTypePropertyName, aStreamType);
       }  
       try 
         {
          if (aActivityContext.mFUA.openRule(keys,false) == null)
           {
            StringBuffer  msg = StringBufferFactory.acquire();
            // The message is tab-separated: a key, the class name, then the name shown. For
            // example, class Rule-Obj-XML with inheritance, step page class Data-Order, name Main
            // and type Default gives "Data-Order.Main.Default".
            msg.append("FUAInstance-RuleNotFound\t").append(aStreamClass.getName()).append("\t");
            if (aStreamClass.usesInheritance())  
             {
              msg.append(aActivityContext.mCurrentStepContext.mStepPageClass)
                   .append(".");
             }
            msg.append(rawStreamName);
            if(aStreamTypePropertyName.length()>0)
             {
              msg.append(".").append(aStreamType);
             }
            aStreamNameProperty.addMessage(StringBufferFactory.exchangeForString(msg));
           }                    
         }
       catch (DatabaseException ex)
         {
          throw new PRRuntimeException(ex);
         } 
      }
    }
   }
   
   /**
    * A blank StreamClass defaults to Rule-Obj-HTML. When editing, the class must exist and descend
    * from Rule-Stream; otherwise a Validate-NonStreamClass message is added and null is returned.
    * A valid class is recorded as a referenced rule. When not editing, the lookup result is
    * returned unchecked.
    */
   private ClassDefinitionImpl getStreamClass(ActivityAssemblerContext aActivityContext)
   {
    ClassDefinitionImpl  classDef;
    final ClipboardProperty streamClassRef = aActivityContext.mCurrentStepContext.mStepNamedParm.getProperty("StreamClass"); 
    String               streamClass       = streamClassRef.getStringValue();
    
    if (streamClass.length() == 0)
     {
      streamClass = "Rule-Obj-HTML";
     }
    classDef = (ClassDefinitionImpl)aActivityContext.mFUA.getDatabase().getClassDef(streamClass);
    if (aActivityContext.mFUA.isEditing())
     {
      final ClassDefinitionImpl baseStreamClass = (ClassDefinitionImpl)aActivityContext.mFUA.getDatabase().getClassDef("Rule-Stream");
      // The null test comes first, so isAncestorOf is never handed a missing class.
      if (classDef == null || !baseStreamClass.isAncestorOf(classDef))
       {
        streamClassRef.addMessage(new StringBuffer().append("Validate-NonStreamClass\t").append(streamClass).toString());
        classDef = null;
       }
      else
       {  
        StringMap  instancekeys = new HashStringMap();
        instancekeys.putString("pxObjClass", "Rule-Obj-Class");
        instancekeys.putString("pyClassName", streamClass); 
        ActivityUtilityMethods.validateAndUpdateReferencingRules(aActivityContext, instancekeys, streamClassRef, streamClass);
       }
     }
    
    return classDef;
   }  
  }
