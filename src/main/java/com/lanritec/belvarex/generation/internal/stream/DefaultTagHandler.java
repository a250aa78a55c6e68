/*
 * Generates Java source for a custom tag inside a compiled stream. The JSP generator's visitor
 * calls handleTag for each custom tag, and the code goes out through the shared
 * StreamBuilderAssembler. That code takes a handler from a pool, calls its setters, runs
 * doStartTag, the visited body, doAfterBody and doEndTag, and then returns the handler to the
 * pool. Scriptless tags without scripting variables get their own private method in the
 * assembler's support section, with attribute values passed in as parameters, and the calling site
 * returns when that method reports a skipped page. The remaining helpers parse Param references
 * into ParameterReference and ParameterNode objects, check nested param tags, collect dictionary
 * property definitions, record rule dependencies and decide whether an extension rule may be
 * inlined.
 */
package com.lanritec.belvarex.generation.internal.stream;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.dictionary.EngineClassInfo;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.generation.external.stream.runtime.StreamTools;
import com.lanritec.belvarex.generation.internal.assembly.FUAInstance;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPGenerator;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPNode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.generator.LiteweightPropertyDefinition;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * All generated text goes to the single assembler given at construction, so a handler writes into
 * whichever section that assembler currently has in focus.
 */
public class DefaultTagHandler implements TagAssemblyHandler {
   private static final String VERSION = ModuleVersion.register("$Id: DefaultTagHandler.java 186844 2016-04-11 18:17:37Z JohnSample $");
   private static final LogHelper oLog = new LogHelper(DefaultTagHandler.class);
   private static final boolean gParameterizeMethods = true;
   /**
    * Source of every code buffer, unique name, dictionary lookup and dependency record used here;
    * the focus it holds decides where addCode text lands.
    */
   private final StreamBuilderAssembler mAssembler;
   /**
    * Looked up once per handler from the engine's generator; isReserved uses it.
    */
   private final StreamTools mStreamTools = PREngineProvider.getGen().getStreamTools();

   protected StreamTools getStreamTools() {
      return this.mStreamTools;
   }

   /**
    * Writes one custom tag's start code, then lets aVisitor.visitBody write the body, then writes
    * the end code. Nested tags re-enter this method, and every brace opened by generateCustomStart
    * is closed by generateCustomEnd.
    */
   @Override
   public void handleTag(JSPNode.CustomTag aTag, JSPGenerator.GenerateVisitor aVisitor) throws JSPException {
      JSPGenerator.TagHandlerInfo handlerInfo = aVisitor.getRuntimeTagHandlerInfo(aTag);
      String baseVar = this.createTagVarName(aTag.getName(), aTag.getPrefix(), aTag.getShortName());
      // Only scriptless tags without scripting variables move into their own method. What they
      // need from the caller is passed in: the page context, the push-body counter if there is
      // one, and the attribute values.
      boolean createSeparateMethod = aTag.isScriptless() && !aTag.hasScriptingVars();
      IGeneratedMethod theMethod = null;
      String pushBodyCountVar = null;
      int methodNesting = 0;
      // Non-null only in the separate-method case; generateSetters tests this to decide whether to
      // turn attribute values into method parameters.
      StringBuilder parameterDeclaration = null;
      StringBuilder parameterInvocation = null;
      if (createSeparateMethod) {
         parameterDeclaration = new StringBuilder(512);
         parameterInvocation = new StringBuilder(512);
         // Example: base name c_out_ gives _jspx_meth_c_out_; the name actually used is the one
         // theMethod.close() returns later.
         String tagMethod = StringUtils.concat(0, "_jspx_meth_", baseVar);
         // Switching focus before createMethod puts the method body in the support section; the
         // restoreFocus call further down must pair with it, or the caller's code would keep
         // landing there.
         this.mAssembler.focusOnSupport();
         theMethod = this.mAssembler.createMethod(tagMethod, true);
         // Captured before the nesting count is raised, so the call site written after
         // restoreFocus can pass the enclosing counter and can choose between return true and a
         // plain return for the enclosing context.
         pushBodyCountVar = aVisitor.getPushBodyCountVar();
         methodNesting = aVisitor.getMethodNesting();
         aVisitor.incrementMethodNesting();
         this.mAssembler.addImport("javax.servlet.jsp.tagext.Tag");
         this.mAssembler.addImport("javax.servlet.jsp.PageContext");
         this.addCode("/**\n");
         this.addCode(" * Implements a ").append(aTag.getName()).append(" tag.\n");
         this.addCode(" */");
         this.mAssembler.addCode("private boolean ");
         // Hands the method the buffer at the spot right after "private boolean ", where its name
         // is to be placed.
         theMethod.insertMethodName(this.mAssembler.addCode(""));
         this.mAssembler.addCode("(PageContext aPageContext");
         // An enclosing counter is passed in as an int parameter under the same variable name, so
         // code inside the new method that refers to it still compiles.
         if (aVisitor.getPushBodyCountVar() != null) {
            this.mAssembler.addCode(", int ").append(aVisitor.getPushBodyCountVar());
         }

         this.mAssembler.addCode(") throws Throwable {\n");
      } else {
         // Inline code shares the enclosing method's scope, so the base name is made unique there
         // to keep two tags of the same kind from declaring the same locals.
         baseVar = this.mAssembler.getUniqueID(baseVar);
      }

      // For base name c_out_ these give _jspx_eval_c_out_, _jspx_th_c_out_ and
      // _jspx_push_body_count_c_out_.
      String tagEvalVar = StringUtils.concat(0, "_jspx_eval_", baseVar);
      String tagHandlerVar = StringUtils.concat(0, "_jspx_th_", baseVar);
      String tagPushBodyCountVar = StringUtils.concat(0, "_jspx_push_body_count_", baseVar);
      this.generateCustomStart(aTag, handlerInfo, tagHandlerVar, tagEvalVar, tagPushBodyCountVar, aVisitor, parameterDeclaration, parameterInvocation);
      String prevParentTagVar = null;
      // Only tags with a body become the parent of nested tags. The generated code saves
      // mParentTag, points it at this handler while the body runs and restores it afterward, so
      // nested handlers' setParent calls see this tag.
      if (aTag.getBody() != null) {
         if (createSeparateMethod) {
            // A fixed name is enough inside the new method because it is declared in that method's
            // own body; inline, it needs a unique name so it does not clash with other saved
            // parents.
            prevParentTagVar = "prevParentTag";
         } else {
            prevParentTagVar = this.getUniqueID("prevParentTag");
         }

         this.getAssembler().addImport("javax.servlet.jsp.tagext.Tag");
         this.addCode("final Tag ").append(prevParentTagVar).append(" = mParentTag;\n");
         this.addCode("mParentTag = ").append(tagHandlerVar).append(";\n");
      }

      String tmpPushBodyCountVar = null;
      // While this tag's body is visited, the visitor's counter name is swapped to this tag's own
      // counter. Nested body tags then bump this counter, so the generated catch block can pop
      // exactly that many bodies; the later setPushBodyCountVar call restores the previous name.
      if (aTag.implementsTryCatchFinally()) {
         tmpPushBodyCountVar = aVisitor.setPushBodyCountVar(tagPushBodyCountVar);
      }

      // Recursion point: nested nodes write their code here, between the start and end blocks.
      aVisitor.visitBody(aTag);
      if (aTag.getBody() != null) {
         this.addCode("mParentTag = ").append(prevParentTagVar).append(";\n");
      }

      if (aTag.implementsTryCatchFinally()) {
         aVisitor.setPushBodyCountVar(tmpPushBodyCountVar);
      }

      // Runs after the parent tag is restored and the visitor's counter name is put back, so the
      // end code sees the enclosing context.
      this.generateCustomEnd(aTag, tagHandlerVar, tagEvalVar, tagPushBodyCountVar, aVisitor);
      if (createSeparateMethod) {
         // A doEndTag that returns SKIP_PAGE already makes the method return true inside
         // generateCustomEnd; reaching the end returns false, meaning the page continues.
         if (aVisitor.getMethodNesting() > 0) {
            this.mAssembler.addCode("return false;\n");
         }

         this.mAssembler.addCode("}\n");
         // Only a tag with at least one non-null attribute adds parameters; an empty declaration
         // leaves the signature as written above.
         if (parameterDeclaration != null && parameterDeclaration.length() > 0) {
            theMethod.setParameterDeclaration(parameterDeclaration.toString());
         }

         // close finishes the method and yields its final name, which the call site below must
         // use.
         String methodName = theMethod.close();
         aVisitor.decrementMethodNesting();
         this.mAssembler.restoreFocus();
         // The call site goes back into the caller's section. If the method reports a skipped
         // page, the caller returns too: with true when the caller is itself a generated method
         // (methodNesting > 0), and with a plain return at top level.
         this.mAssembler.addCode("if (").append(methodName).append("(pageContext");
         if (pushBodyCountVar != null) {
            this.mAssembler.addCode(", ");
            this.mAssembler.addCode(pushBodyCountVar);
         }

         if (parameterInvocation != null && parameterInvocation.length() > 0) {
            this.mAssembler.addCode(parameterInvocation.toString());
         }

         this.mAssembler.addCode(")) {\n");
         this.mAssembler.addCode(methodNesting > 0 ? "\treturn true;\n" : "\treturn;\n");
         this.mAssembler.addCode("}\n");
         parameterDeclaration = null;
         parameterInvocation = null;
      }

   }

   /**
    * The assembler stays fixed for the handler's lifetime.
    */
   public DefaultTagHandler(StreamBuilderAssembler aAssembler) {
      this.mAssembler = aAssembler;
   }

   @Override
   public String[] getTagNames() {
      return null;
   }

   /**
    * Builds a base name from the tag prefix and short name. '-' and '.' in either part, and ':' in
    * the short name, are replaced by the $1, $2 and $3 markers given. The parts are then joined
    * with underscores, e.g. prefix c and short name out give c_out_.
    */
   private String createTagVarName(String aFullName, String aPrefix, String aShortName) {
      if (aPrefix.indexOf(45) >= 0) {
         aPrefix = StringUtils.replaceAll(aPrefix, "-", "$1");
      }

      if (aPrefix.indexOf(46) >= 0) {
         aPrefix = StringUtils.replaceAll(aPrefix, ".", "$2");
      }

      if (aShortName.indexOf(45) >= 0) {
         aShortName = StringUtils.replaceAll(aShortName, "-", "$1");
      }

      if (aShortName.indexOf(46) >= 0) {
         aShortName = StringUtils.replaceAll(aShortName, ".", "$2");
      }

      if (aShortName.indexOf(58) >= 0) {
         aShortName = StringUtils.replaceAll(aShortName, ":", "$3");
      }

      String varName = StringUtils.concat(0, aPrefix, "_", aShortName, "_");
      return varName;
   }

   /**
    * Returns true only for a CustomTag whose prefix equals one of the two prefixes tested; any
    * other node gives false.
    */
   protected boolean isPegaTag(JSPNode aTag) {
      if (!(aTag instanceof JSPNode.CustomTag)) {
         return false;
      } else {
         JSPNode.CustomTag customTag = (JSPNode.CustomTag)aTag;
         return customTag.getPrefix().equals("pega") || customTag.getPrefix().equals("p");
      }
   }

   /**
    * Turns a literal attribute string into a Java source expression of the setter's parameter
    * type. A property editor class takes precedence over every type. Otherwise primitives become
    * literals and wrapper types become constructor calls: int "42" gives 42, long "5" gives 5l,
    * float "1.5" gives 1.5f and Double "2" gives new Double(2.0). Boolean treats only a
    * case-insensitive "true" as true. Unparsable numbers throw NumberFormatException from valueOf
    * during generation.
    */
   private String convertString(Class aClass, String aString, String aAttrName, Class aPropEditorClass) {
      if (aPropEditorClass != null) {
         StringBuilder output = StringBuilderFactory.acquire();
         output.append("(").append(aClass.getName()).append(") pega.getValueFromBeanInfoPropertyEditor(").append(aClass.getName()).append(".class, \"").append(aAttrName).append("\", \"").append(StringUtils.escapeIntoJavaString(aString)).append("\", ").append(aPropEditorClass.getName()).append(".class)");
         return StringBuilderFactory.exchangeForString(output);
      } else if (aClass == String.class) {
         return StringUtils.concat(0, "\"", StringUtils.escapeIntoJavaString(aString), "\"");
      } else if (aClass == Boolean.TYPE) {
         return Boolean.valueOf(aString).toString();
      } else if (aClass == Boolean.class) {
         return "new Boolean(" + Boolean.valueOf(aString).toString() + ")";
      } else if (aClass == Byte.TYPE) {
         return "((byte)" + Byte.valueOf(aString).toString() + ")";
      } else if (aClass == Byte.class) {
         return "new Byte((byte)" + Byte.valueOf(aString).toString() + ")";
      } else if (aClass == Character.TYPE) {
         if (aString.length() > 0) {
            char ch = aString.charAt(0);
            return "((char) " + (int) ch + ")";
         } else {
            throw new NumberFormatException("Cannot extract a char from a zero length array");
         }
      } else if (aClass == Character.class) {
         if (aString.length() > 0) {
            char ch = aString.charAt(0);
            return "new Character((char) " + (int) ch + ")";
         } else {
            throw new NumberFormatException("Cannot extract a Character from a zero length array");
         }
      } else if (aClass == Double.TYPE) {
         return Double.valueOf(aString).toString();
      } else if (aClass == Double.class) {
         return "new Double(" + Double.valueOf(aString).toString() + ")";
      } else if (aClass == Float.TYPE) {
         return Float.valueOf(aString).toString() + "f";
      } else if (aClass == Float.class) {
         return "new Float(" + Float.valueOf(aString).toString() + "f)";
      } else if (aClass == Integer.TYPE) {
         return Integer.valueOf(aString).toString();
      } else if (aClass == Integer.class) {
         return "new Integer(" + Integer.valueOf(aString).toString() + ")";
      } else if (aClass == Short.TYPE) {
         return "((short) " + Short.valueOf(aString).toString() + ")";
      } else if (aClass == Short.class) {
         return "new Short(" + Short.valueOf(aString).toString() + ")";
      } else if (aClass == Long.TYPE) {
         return Long.valueOf(aString).toString() + "l";
      } else if (aClass == Long.class) {
         return "new Long(" + Long.valueOf(aString).toString() + "l)";
      } else if (aClass == Object.class) {
         return StringUtils.concat(0, "new String(\"", StringUtils.escapeIntoJavaString(aString), "\")");
      } else {
         StringBuilder output = StringBuilderFactory.acquire();
         output.append("(").append(aClass.getName()).append(") pega.getValueFromPropertyEditorManager(").append(aClass.getName()).append(".class, \"").append(aAttrName).append("\", \"").append(StringUtils.escapeIntoJavaString(aString)).append("\")");
         return StringBuilderFactory.exchangeForString(output);
      }
   }

   /**
    * Writes the handler's page context and parent, then one setter call per attribute with a
    * non-null value, in the order getJspAttributes returns them. A missing setter stops generation
    * with a JSPException whose message is a tab-separated key, tag short name and attribute name.
    */
   private void generateSetters(JSPNode.CustomTag aNode, String aTagHandlerVar, JSPGenerator.TagHandlerInfo aHandlerInfo, JSPGenerator.GenerateVisitor aVisitor, StringBuilder aParameterDeclaration, StringBuilder aParameterInvocation) throws JSPException {
      this.mAssembler.addCode(aTagHandlerVar).append(".setPageContext(pageContext);\n");
      // mParentTag still holds the enclosing tag here, because handleTag repoints it only after
      // the start code.
      this.mAssembler.addCode(aTagHandlerVar).append(".setParent(mParentTag);\n");
      JSPNode.JSPAttribute[] attrs = aNode.getJspAttributes();

      for(int attrIdx = 0; attrIdx < attrs.length; ++attrIdx) {
         String attrValue = attrs[attrIdx].getValue();
         if (attrValue != null) {
            String attrName = attrs[attrIdx].getName();
            Method setterMethod = aHandlerInfo.getSetterMethod(attrName);
            if (setterMethod == null) {
               throw new JSPException("JSP-UnableToFindMethod\t" + aNode.getShortName() + "\t" + attrName);
            }

            Class[] paramTypes = setterMethod.getParameterTypes();
            // Expression attributes are copied as written, as Java code; every other value goes
            // through convertString to become a literal of the setter's first parameter type.
            if (!attrs[attrIdx].isExpression()) {
               attrValue = this.convertString(paramTypes[0], attrValue, attrName, aHandlerInfo.getPropertyEditorClass(attrName));
            }

            // In parameterized form the value expression moves to the call site and the setter
            // receives a method parameter. For example, a String attribute title adds ",
            // java.lang.String aTitle" to the declaration and ", " plus the quoted value to the
            // invocation, and the handler variable's setTitle(aTitle) call is written.
            if (aParameterDeclaration != null) {
               String pName = "a" + attrName.substring(0, 1).toUpperCase() + attrName.substring(1);
               aParameterDeclaration.append(", ").append(paramTypes[0].getName()).append(" ").append(pName);
               aParameterInvocation.append(", ").append(attrValue);
               this.mAssembler.addCode(aTagHandlerVar).append(".").append(setterMethod.getName()).append("(").append(pName).append(");\n");
            } else {
               this.mAssembler.addCode(aTagHandlerVar).append(".").append(setterMethod.getName()).append("(").append(attrValue).append(");\n");
            }
         }
      }

   }

   /**
    * Writes the opening half of the tag code: a comment with the tag name and a handler taken from
    * the tag's pool and cast. Then come the setters, a counter and try for TryCatchFinally tags,
    * doStartTag, and for tags with a body the guards that open the body block. Blocks opened here
    * are left open for generateCustomEnd.
    */
   private void generateCustomStart(JSPNode.CustomTag aNode, JSPGenerator.TagHandlerInfo aHandlerInfo, String aTagHandlerVar, String aTagEvalVar, String aTagPushBodyCountVar, JSPGenerator.GenerateVisitor aVisitor, StringBuilder aParameterDeclaration, StringBuilder aParameterInvocation) throws JSPException {
      Class tagHandlerClass = aHandlerInfo.getTagHandlerClass();
      this.mAssembler.addCode("/* ").append(aNode.getName()).append(" */\n");
      this.mAssembler.addCode(tagHandlerClass.getName()).append(" ").append(aTagHandlerVar).append(" = (").append(tagHandlerClass.getName()).append(") ").append(aNode.getTagHandlerPoolName()).append(".get(").append(tagHandlerClass.getName()).append(".class);\n");
      this.generateSetters(aNode, aTagHandlerVar, aHandlerInfo, aVisitor, aParameterDeclaration, aParameterInvocation);
      if (aNode.implementsTryCatchFinally()) {
         this.mAssembler.addCode("int ").append(aTagPushBodyCountVar).append(" = 0;\n");
         this.mAssembler.addCode("try {\n");
      }

      this.mAssembler.addCode("int ").append(aTagEvalVar).append(" = ").append(aTagHandlerVar).append(".doStartTag();\n");
      if (aNode.getBody() != null) {
         this.mAssembler.addImport("javax.servlet.jsp.tagext.Tag");
         // The body block opens unless doStartTag returned SKIP_BODY; its closing brace comes from
         // generateCustomEnd.
         this.mAssembler.addCode("if (").append(aTagEvalVar).append(" != Tag.SKIP_BODY) {\n");
         // For BodyTag handlers a fresh BodyContent is pushed, out is redirected to it and the
         // handler is initialized with it. This is skipped when doStartTag asked for
         // EVAL_BODY_INCLUDE, which keeps writing to the current out.
         if (aNode.implementsBodyTag()) {
            this.mAssembler.addCode("\tif (").append(aTagEvalVar).append(" != Tag.EVAL_BODY_INCLUDE) {\n");
            this.mAssembler.addImport("javax.servlet.jsp.tagext.BodyContent");
            this.mAssembler.addCode("\t\tBodyContent bodyContent = pageContext.pushBody();\n");
            // Each push is counted, in this tag's own counter or else in the enclosing one, so an
            // exception path can pop the same number.
            if (aNode.implementsTryCatchFinally()) {
               this.mAssembler.addCode("\t\t").append(aTagPushBodyCountVar).append("++;\n");
            } else if (aVisitor.getPushBodyCountVar() != null) {
               this.mAssembler.addCode("\t\t").append(aVisitor.getPushBodyCountVar()).append("++;");
            }

            this.mAssembler.addCode("\t\tout = bodyContent;\n");
            this.mAssembler.addCode("\t\t").append(aTagHandlerVar).append(".setBodyContent(bodyContent);\n");
            this.mAssembler.addCode("\t\t").append(aTagHandlerVar).append(".doInitBody();\n");
            this.mAssembler.addCode("\t}");
         }

         // The do loop repeats the body while doAfterBody returns EVAL_BODY_AGAIN;
         // generateCustomEnd writes its tail.
         if (aNode.implementsIterationTag()) {
            this.mAssembler.addCode("\tdo {\n");
         }
      }

   }

   /**
    * Writes the closing half, in reverse order of generateCustomStart: the doAfterBody loop test,
    * the pop of the BodyContent and the body block's brace. Then come the doEndTag check that
    * returns on SKIP_PAGE, the catch and finally for TryCatchFinally tags, and the handler's
    * return to its pool.
    */
   private void generateCustomEnd(JSPNode.CustomTag aNode, String aTagHandlerVar, String aTagEvalVar, String aTagPushBodyCountVar, JSPGenerator.GenerateVisitor aVisitor) {
      if (aNode.getBody() != null) {
         if (aNode.implementsIterationTag()) {
            this.mAssembler.addCode("\t\tint evalDoAfterBody = ").append(aTagHandlerVar).append(".doAfterBody();\n");
            this.mAssembler.addCode("\t\tif (evalDoAfterBody != javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_AGAIN) {\n");
            this.mAssembler.addCode("\t\t\tbreak;\n");
            this.mAssembler.addCode("\t\t}\n");
            this.mAssembler.addCode("\t} while (true);\n");
         }

         if (aNode.implementsBodyTag()) {
            this.mAssembler.addCode("\tif (").append(aTagEvalVar).append(" != javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE) {\n");
            this.mAssembler.addCode("\t\tout = pageContext.popBody();\n");
            if (aNode.implementsTryCatchFinally()) {
               this.mAssembler.addCode("\t").append(aTagPushBodyCountVar).append("--;");
            } else if (aVisitor.getPushBodyCountVar() != null) {
               this.mAssembler.addCode("\t").append(aVisitor.getPushBodyCountVar()).append("--;");
            }
            this.mAssembler.addCode("\t}\n");
         }

         this.mAssembler.addCode("}\n");
      }

      // SKIP_PAGE ends the page: inside a generated method the code returns true so the caller
      // stops too; at top level it simply returns.
      this.mAssembler.addCode("if (").append(aTagHandlerVar).append(".doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {\n");
      this.mAssembler.addCode(aVisitor.getMethodNesting() > 0 ? "\treturn true;\n" : "\treturn;\n");
      this.mAssembler.addCode("}\n");
      // The catch pops every body this tag pushed, counting its counter down to zero, before
      // handing the exception to doCatch; doFinally runs however the try ends.
      if (aNode.implementsTryCatchFinally()) {
         this.mAssembler.addCode("} catch (Throwable _jspx_exception) {\n");
         this.mAssembler.addCode("\twhile (").append(aTagPushBodyCountVar).append("-- > 0) {\n");
         this.mAssembler.addCode("\t\tout = pageContext.popBody();\n");
         this.mAssembler.addCode("\t}\n");
         this.mAssembler.addCode("\t").append(aTagHandlerVar).append(".doCatch(_jspx_exception);\n");
         this.mAssembler.addCode("} finally {\n");
         this.mAssembler.addCode(aTagHandlerVar).append(".doFinally();\n");
      }

      // In the TryCatchFinally form this sits inside finally, so the handler goes back to the pool
      // however the try exits; otherwise it follows the doEndTag check.
      this.mAssembler.addCode(aNode.getTagHandlerPoolName()).append(".reuse(").append(aTagHandlerVar).append(");\n");
      if (aNode.implementsTryCatchFinally()) {
         this.mAssembler.addCode("}\n");
      }

   }

   /**
    * True only for a whole scriptlet expression such as <%= x %>; null gives false.
    */
   public static boolean isJSPExpression(String aVal) {
      return aVal != null && aVal.startsWith("<%=") && aVal.endsWith("%>");
   }

   protected final StreamBuilderAssembler getAssembler() {
      return this.mAssembler;
   }

   /**
    * Joins the parts with tabs, e.g. ("Key", "a", "b") gives Key, a and b separated by tab
    * characters. The result is attached as a message to the definition's pySourceStream property,
    * which reports problems without stopping generation.
    */
   protected void addMessage(String... aMessage) {
      StringBuilder msg = StringBuilderFactory.acquire();

      for(String msgPart : aMessage) {
         if (msg.length() > 0) {
            msg.append("\t");
         }

         msg.append(msgPart);
      }

      this.mAssembler.getDefinition().getProperty("pySourceStream").addMessage(StringBuilderFactory.exchangeForString(msg));
   }

   /**
    * Returns the assembler's descriptor for the page name, or null when it has none.
    */
   protected PageDescriptor getClassForPageName(String aPageName) {
        PageDescriptor page = this.mAssembler.getPageDescriptor(aPageName, false);
        if (page == null){
           return null;
        } else {
           return page;
        }
   }

   /**
    * Resolves the class of the current step page through the dictionary; null when there is no
    * step page.
    */
   protected ClassInfo getCurrentStepPageClass() {
      PageDescriptor stepPage = this.mAssembler.getStepPage();
      if (stepPage == null) {
         return null;
      } else {
         return this.mAssembler.getDictionary().getClassInfo(stepPage.getClassName());
      }
   }

   /**
    * Returns false for values that start with $, except $THIS and $THIS. (any case), and for
    * values that start with PARAM. in any case; everything else gives true. For example, $NONE and
    * Param.x give false, while .pyName and $this.pyName give true.
    */
   protected boolean isProperty(String aValue) {
      return aValue.startsWith("$") && !aValue.regionMatches(true, 0, "$THIS.", 0, "$THIS.".length()) && !aValue.equalsIgnoreCase("$THIS") || aValue.regionMatches(true, 0, "PARAM.", 0, "PARAM.".length()) ? false : true;
   }

   /**
    * The stream tools' lookup returns -1 for a value that is not a reserved reference.
    */
   protected boolean isReserved(String aValue) {
      return this.getStreamTools().isReservedStringRef(aValue) != -1;
   }

   private Object validatePropertyWithSymbolicClass(String aProperty, String aSymbolicClass) {
      String className = this.getClassForPageName(aProperty).getClassName();

      if( aSymbolicClass.equals( "-" ) && className == null ) 
          className = "@baseclass";

      if (className == null || "".equals(className) || className.startsWith("$") && ("$NONE".equalsIgnoreCase(className) || "$ANY".equalsIgnoreCase(className) || "$CLASS".equalsIgnoreCase(className))) {
            return StreamBuilderAssembler.Property.oActive;
      } else {
         return this.getAssembler().createPageDescriptor(null, className, true, false);
      }
   }

   /**
    * Validates a reference that must begin with Param.; a parse error is reported through
    * addMessage and turned into false rather than thrown.
    */
   protected boolean checkParamRef(String aParamRef) {
      try {
         new ParameterReference(aParamRef, true, false);
         return true;
      } catch (StreamException ex) {
         this.addMessage(ex.getMessage());
         return false;
      }
   }

   /**
    * Parsed form of a parameter reference or declaration: one node per named dot-separated part,
    * typed by position and by parentheses. Construction either succeeds or throws StreamException
    * with a message naming the reason.
    */
   protected class ParameterReference {
      private final List<DefaultTagHandler.ParameterNode> mNodes;
      /**
       * Declarations must use empty subscripts such as x(); references must use a filled, valid
       * one such as x(1).
       */
      final boolean mIsDeclaration;

      /**
       * Example with aStartsWithParam: "Param.a.b(1)" is cut to ".a.b(1)" and split into "", "a"
       * and "b(1)". That yields a page node a and a list-or-group node b with subscript 1. Without
       * the Param. form, a complex reference must itself start with a dot.
       */
      ParameterReference(String aRef, boolean aStartsWithParam, boolean aIsDeclaration) throws StreamException {
         this.mIsDeclaration = aIsDeclaration;
         aRef = aRef.trim();
         String originalRef = aRef;
         if (aRef.length() == 0) {
            throw DefaultTagHandler.this.new StreamException("An empty parameter reference is invalid", null);
         } else {
            if (aStartsWithParam) {
               if (aRef.equalsIgnoreCase("PARAM.")) {
                  throw DefaultTagHandler.this.new StreamException("The parameter reference \"" + aRef + "\" is invalid", null);
               }

               if (aRef.length() <= "PARAM.".length() || !aRef.regionMatches(true, 0, "PARAM.", 0, "PARAM.".length())) {
                  throw DefaultTagHandler.this.new StreamException("The parameter reference \"" + aRef + "\" is invalid as it does not start with \"Param.\"", null);
               }

               // Cuts one character less than the prefix so the dot stays, turning Param.x into
               // .x; getNode skips the empty first part that split then yields.
               aRef = aRef.substring("PARAM.".length() - 1);
            }

            // Checked here because String.split drops trailing empty strings, so getNode would
            // never see the empty last part of a reference ending in a dot.
            if (aRef.endsWith(".")) {
               throw DefaultTagHandler.this.new StreamException("The parameter reference \"" + originalRef + "\" is invalid as it ends with a dot", null);
            } else {
               String[] parts = aRef.split("[.]");
               this.mNodes = new ArrayList<>(parts.length);

               for(int partIdx = 0; partIdx < parts.length; ++partIdx) {
                  this.getNode(aRef, parts, partIdx);
               }

            }
         }
      }

      /**
       * Validates one part and appends its node; the empty first part of a dotted reference adds
       * nothing.
       */
      private void getNode(String aRef, String[] aAllParts, int aThisPartIdx) throws StreamException {
         String thisPart = aAllParts[aThisPartIdx];
         int length = thisPart.length();
         thisPart = thisPart.trim();
         // A part whose trimmed length differs has spaces next to a dot, e.g. ". a"; the reference
         // as a whole was already trimmed.
         if (thisPart.length() != length) {
            throw DefaultTagHandler.this.new StreamException("The parameter reference \"" + aRef + "\" is invalid as it has embedded spaces around \"" + thisPart + "\"", null);
         } else if (thisPart.length() == 0) {
            // An empty part is allowed only first, where it comes from a leading dot; anywhere
            // else it means two dots in a row, since a trailing dot was refused earlier.
            if (aThisPartIdx == 0) {
               return;
            } else if (aThisPartIdx == aAllParts.length - 1) {
               throw DefaultTagHandler.this.new StreamException("The parameter reference \"" + aRef + "\" is invalid as it ends with a dot", null);
            } else {
               throw DefaultTagHandler.this.new StreamException("The parameter reference \"" + aRef + "\" is invalid as it has two dots in a row", null);
            }
         } else if (aThisPartIdx == 0 && aAllParts.length > 1) {
            throw DefaultTagHandler.this.new StreamException("The parameter reference \"" + aRef + "\" is invalid as it is complex but does not start with a dot", null);
         } else {
            // Requires at most one left and one right parenthesis, both or neither, with the right
            // one after the left.
            int leftIdx = thisPart.indexOf(40);
            if (leftIdx > -1 && thisPart.lastIndexOf(40) != leftIdx) {
               throw DefaultTagHandler.this.new StreamException("The parameter reference \"" + aRef + "\" is invalid as it has more than one left parenthesis", null);
            } else {
               int rightIdx = thisPart.indexOf(41);
               if (rightIdx > -1 && thisPart.lastIndexOf(41) != rightIdx) {
                  throw DefaultTagHandler.this.new StreamException("The parameter reference \"" + aRef + "\" is invalid as it has more than one right parenthesis", null);
               } else if (leftIdx == -1 && rightIdx > -1 || leftIdx > -1 && rightIdx == -1) {
                  throw DefaultTagHandler.this.new StreamException("The parameter reference \"" + aRef + "\" is invalid as it does not have balanced parentheses", null);
               } else if (leftIdx > -1 && rightIdx < leftIdx) {
                  throw DefaultTagHandler.this.new StreamException("The parameter reference \"" + aRef + "\" is invalid as it does not have balanced parentheses", null);
               } else {
                  // Position decides the node type: the last part holds a value (scalar or value
                  // list or group), and earlier parts are pages.
                  boolean lastPart = aThisPartIdx == aAllParts.length - 1;
                  String name;
                  if (leftIdx == -1) {
                     this.mNodes.add(DefaultTagHandler.this.new ParameterNode(lastPart ? DefaultTagHandler.ParameterNodeType.oScalar : DefaultTagHandler.ParameterNodeType.oPage, thisPart, null));
                  } else {
                     name = thisPart.substring(0, leftIdx);
                     if (!PropertyReference.isValidJavaIdentifier(name)) {
                        throw DefaultTagHandler.this.new StreamException("The parameter reference \"" + aRef + "\" is invalid as it contains the illegal name \"" + name + "\"", null);
                     } else {
                        // The text between the parentheses, e.g. 1 from b(1).
                        String subscript = thisPart.substring(leftIdx + 1, rightIdx);
                        if (this.mIsDeclaration) {
                           if (subscript.length() != 0) {
                              throw DefaultTagHandler.this.new StreamException("The parameter declaration \"" + aRef + "\" is invalid as one of its parts contains a subscript \"" + subscript + "\"", null);
                           }

                           this.mNodes.add(DefaultTagHandler.this.new ParameterNode(lastPart ? DefaultTagHandler.ParameterNodeType.oValListOrGoup : DefaultTagHandler.ParameterNodeType.oPageListOrGroup, name, null));
                        } else {
                           if (subscript.length() == 0) {
                              throw DefaultTagHandler.this.new StreamException("The parameter declaration \"" + aRef + "\" is invalid as it has an empty subscript", null);
                           }

                           int subscriptLength = subscript.length();
                           subscript = subscript.trim();
                           if (subscript.length() != subscriptLength) {
                              throw DefaultTagHandler.this.new StreamException("The parameter reference \"" + aRef + "\" is invalid as it contains spaces around subscript \"" + subscript + "\"", null);
                           }

                           if (!PropertyReference.isValidListSubscript(subscript) && !PropertyReference.isValidGroupSubscript(subscript)) {
                              throw DefaultTagHandler.this.new StreamException("The parameter reference \"" + aRef + "\" is invalid as it contains the illegal subscript \"" + subscript + "\"", null);
                           }

                           this.mNodes.add(DefaultTagHandler.this.new ParameterNode(lastPart ? DefaultTagHandler.ParameterNodeType.oValListOrGoup : DefaultTagHandler.ParameterNodeType.oPageListOrGroup, name, subscript));
                        }

                     }
                  }
               }
            }
         }
      }

      /**
       * Simple means exactly one scalar node, e.g. Param.x or x, but not .a.x or x(1).
       */
      boolean isSimple() {
         if (this.mNodes.size() == 1) {
            return this.mNodes.get(0).mType == DefaultTagHandler.ParameterNodeType.oScalar;
         } else {
            return false;
         }
      }

      /**
       * Rebuilds the reference without the Param. prefix. A leading dot appears only when there is
       * more than one node, parts are joined by dots, and subscripts are kept except in
       * declarations. For example, Param.a.b(1) gives .a.b(1), Param.x gives x, and a declaration
       * gives .a.b().
       */
      String getCanonicalForm() {
         StringBuilder rep = StringBuilderFactory.acquire();
         if (this.mNodes.size() > 1) {
            rep.append(".");
         }

         Iterator<ParameterNode> nodeI = this.mNodes.iterator();

         while(nodeI.hasNext()) {
            ParameterNode node = nodeI.next();
            rep.append(node.mName);
            if (node.mType == DefaultTagHandler.ParameterNodeType.oValListOrGoup || node.mType == DefaultTagHandler.ParameterNodeType.oPageListOrGroup) {
               rep.append("(");
               if (!this.mIsDeclaration) {
                  rep.append(node.mSubscript);
               }

               rep.append(")");
            }

            if (nodeI.hasNext()) {
               rep.append(".");
            }
         }

         return StringBuilderFactory.exchangeForString(rep);
      }

      /**
       * Callable only on a declaration. It matches when both have the same number of nodes with
       * equal types and names, ignoring subscripts, so declaration .a.b() matches reference
       * .a.b(3).
       */
      boolean doesReferenceMatch(ParameterReference aOther) {
         if (!this.mIsDeclaration) {
            throw new IllegalStateException();
         } else if (this.mNodes.size() != aOther.mNodes.size()) {
            return false;
         } else {
            for(int nodeIdx = 0; nodeIdx < this.mNodes.size(); ++nodeIdx) {
               ParameterNode declaredNode = this.mNodes.get(nodeIdx);
               ParameterNode refNode = aOther.mNodes.get(nodeIdx);
               if (declaredNode.mType != refNode.mType || !declaredNode.mName.equals(refNode.mName)) {
                  return false;
               }
            }

            return true;
         }
      }

      /**
       * Tests the first node's name against the reserved prefix given.
       */
      boolean isSpecialPega() {
         String firstNodeName = this.mNodes.get(0).mName;
         return firstNodeName.startsWith("pega_") || firstNodeName.startsWith(".pega_");
      }
   }

   /**
    * One part of a reference: its type, its name without parentheses, and its subscript, which
    * stays null for plain parts and declarations.
    */
   private class ParameterNode {
      final DefaultTagHandler.ParameterNodeType mType;
      final String mName;
      final String mSubscript;

      ParameterNode(DefaultTagHandler.ParameterNodeType aType, String aName, String aSubscript) {
         this.mType = aType;
         this.mName = aName;
         this.mSubscript = aSubscript;
      }
   }

   /**
    * Last-position parts get oScalar or oValListOrGoup; earlier parts get oPage or
    * oPageListOrGroup.
    */
   private static enum ParameterNodeType {
      oScalar,
      oValListOrGoup,
      oPage,
      oPageListOrGroup;
   }

   /**
    * Parse error raised by ParameterReference; the callers shown turn its message into an
    * addMessage entry.
    */
   private class StreamException extends PRException {
      static final long serialVersionUID = 160507011920000L;

      StreamException(String aMsg, Throwable aEx) {
         super(0, aMsg, null, aEx);
      }
   }

   /**
    * Looks up a property in its class and builds its lightweight definition, or returns null when
    * the class has no such property. When the dictionary gives a stream name, the non-empty
    * entries of the property's pyHTMLPropertyParams page, except pyTempPlaceHolder, become name
    * and value arrays; otherwise the stream name becomes Default. A built definition is registered
    * with the assembler and the property rule is noted for aPageDesc.
    */
   protected final LiteweightPropertyDefinition collectLightweightPropertyInfo(ClassInfo aReferenceBaseClassInfo, String aFullPropertyReference, ClassInfo aPropertyClass, String aPropertyName, PageDescriptor aPageDesc, boolean aIsForLocalization) {
      ImmutablePropertyInfo ipiBasicInfo = aPropertyClass.getImmutablePropertyInfo(aPropertyName);
      if (ipiBasicInfo == null) {
         return null;
      } else {
         String sHTMLProperty = ((EngineDictionary.I)this.mAssembler.getDictionary()).getStreamName(aPropertyClass.getClassName(), aPropertyName);
         boolean useForLocalization = ((EngineDictionary.I)this.getAssembler().getDictionary()).getUseForLocalization(aPropertyClass.getClassName(), aPropertyName);
         String sPropertyRefClean = aPropertyName;
         // Example: .pyLabel is stored as pyLabel.
         if (sPropertyRefClean.charAt(0) == '.') {
            sPropertyRefClean = sPropertyRefClean.substring(1);
         }

         LiteweightPropertyDefinition lpdInfo = null;
         if (sHTMLProperty != null && sHTMLProperty.length() != 0) {
            ClipboardPage cpHtmlPropRef = ((EngineClassInfo)aPropertyClass).getPropertyDefinition(aPropertyName);
            if (cpHtmlPropRef != null) {
               ClipboardPage cpHtmlPropParams = cpHtmlPropRef.getPage("pyHTMLPropertyParams");
               if (cpHtmlPropParams != null) {
                  Set cpHtmlPropParamsSet = cpHtmlPropParams.keySet();
                  int nNumberOfParams = cpHtmlPropParamsSet.size();
                  // The placeholder key is always skipped below, but it lowers the array size only
                  // when it has a value; entries with empty values are skipped too, so trailing
                  // slots can stay null.
                  if (cpHtmlPropParams.getString("pyTempPlaceHolder").length() > 0) {
                     --nNumberOfParams;
                  }

                  if (nNumberOfParams > 0) {
                     String[] paramNames = new String[nNumberOfParams];
                     String[] paramValues = new String[nNumberOfParams];
                     Iterator propParamsIterator = cpHtmlPropParamsSet.iterator();
                     int paramIdx = 0;

                     while(propParamsIterator.hasNext()) {
                        String paramName = (String)propParamsIterator.next();
                        if (!"pyTempPlaceHolder".equalsIgnoreCase(paramName)) {
                           String paramValue = cpHtmlPropParams.getString(paramName);
                           if (paramValue.length() > 0) {
                              paramNames[paramIdx] = paramName;
                              paramValues[paramIdx] = paramValue;
                              ++paramIdx;
                           }
                        }
                     }

                     lpdInfo = new LiteweightPropertyDefinition(aPropertyClass.getClassName(), sPropertyRefClean, ipiBasicInfo.getEntryCode(), ipiBasicInfo.hasAccessSpecial(), true, sHTMLProperty, useForLocalization, paramNames, paramValues);
                  }
               }
            }
         } else {
            sHTMLProperty = "Default";
         }

         // Falls back to the definition without parameters when there is no stream name, no
         // property definition page, no params page or no counted parameter.
         if (lpdInfo == null) {
            lpdInfo = new LiteweightPropertyDefinition(aPropertyClass.getClassName(), sPropertyRefClean, ipiBasicInfo.getEntryCode(), ipiBasicInfo.hasAccessSpecial(), true, sHTMLProperty, useForLocalization);
         }

         this.mAssembler.addLightweightPropertyDef(lpdInfo);
         this.noteProperty(aPropertyClass.getClassName(), sPropertyRefClean, aPageDesc);
         return lpdInfo;
      }
   }

   /**
    * Builds the key of the property's Rule-Obj-Property instance: class, property name, and the
    * instance key, rule set, rule set version and update time from the dictionary. The assembler
    * records that key as an instance used for aPageDesc.
    */
   protected final void noteProperty(String aClass, String aProperty, PageDescriptor aPageDesc) {
      StringMap keys = new HashStringMap();
      keys.putString("pxObjClass", "Rule-Obj-Property");
      keys.putString("pyClassName", aClass);
      keys.putString("pyPropertyName", aProperty);
      String pzInskey = ((EngineDictionary.I)this.mAssembler.getDictionary()).getInstanceKey(aClass, aProperty);
      String ruleset = ((EngineDictionary.I)this.mAssembler.getDictionary()).getRuleSet(aClass, aProperty);
      String rulesetVersion = ((EngineDictionary.I)this.mAssembler.getDictionary()).getRuleSetVersion(aClass, aProperty);
      keys.putString("pzInsKey", pzInskey);
      keys.putString("pyRuleSet", ruleset);
      keys.putString("pyRuleSetVersion", rulesetVersion);
      String updateDateTime = ((EngineDictionary.I)this.mAssembler.getDictionary()).getUpdateDateTime(aClass, aProperty);
      keys.putString("pxUpdateDateTime", updateDateTime);
      this.mAssembler.noteInstanceUsed(keys, aPageDesc);
   }

   /**
    * Returns the buffer in focus, so callers can chain append calls onto the same text.
    */
   protected StringBuffer addCode(String aCode) {
      return this.mAssembler.addCode(aCode);
   }

   /**
    * Must be paired with restoreFocus.
    */
   protected void focusOnSupport() {
      this.mAssembler.focusOnSupport();
   }

   protected void restoreFocus() {
      this.mAssembler.restoreFocus();
   }

   protected String getUniqueID(String aPrefix) {
      return this.mAssembler.getUniqueID(aPrefix);
   }

   /**
    * Default false: checkParams then reports any complex param name as invalid. A subclass
    * returning true accepts complex names unless they come with a ref attribute.
    */
   protected boolean acceptsComplexParams() {
      return false;
   }

   /**
    * Checks the param children of a tag that includes aInRule and visits every other child
    * normally. When the included rule is not a Rule-HTML-Section, Rule-HTML-Property or
    * Rule-Obj-XML instance, one message is reported and no child is checked or visited. Param
    * children are checked here but not visited.
    */
   protected void checkParams(JSPNode.Visitor aVisitor, JSPNode.CustomTag aTag, ClipboardPage aInRule) throws JSPException {
      JSPNode.Nodes children = aTag.getBody();
      if (children != null && children.size() != 0) {
         int childIdx;
         if (aInRule != null) {
            String includedRuleClass = aInRule.getClassName();
            if (!includedRuleClass.equals("Rule-HTML-Section") && !includedRuleClass.equals("Rule-HTML-Property") && !includedRuleClass.equals("Rule-Obj-XML")) {
               this.addMessage("JSP-RuleDoesNotAcceptParams", aTag.getShortName(), includedRuleClass, aInRule.getString("pyRuleName"));
               return;
            }
         }

         for(childIdx = 0; childIdx < children.size(); ++childIdx) {
            JSPNode node = children.getNode(childIdx);
            if (this.isPegaTag(node)) {
               JSPNode.CustomTag pegaTag = (JSPNode.CustomTag)node;
               if (pegaTag.getShortName().equals("param")) {
                  String name = pegaTag.getAttributeVal("name");
                  ParameterReference paramRef = null;
                  // A name given as an expression is known only at run time, so it is not parsed.
                  if (isJSPExpression(name)) {
                     name = null;
                  } else {
                     try {
                        // Names are parsed without the Param. prefix, e.g. x or .a.x.
                        paramRef = new ParameterReference(name, false, false);
                     } catch (StreamException ex) {
                        this.addMessage(aTag.getShortName() + " tag: " + ex.getMessage());
                        paramRef = null;
                     }
                  }

                  String ref = pegaTag.getAttributeVal("ref");
                  String val = pegaTag.getAttributeVal("value");
                  // Exactly one of value and ref must be present; each violation adds a message
                  // and checking goes on.
                  if (val == null && ref == null) {
                     this.addMessage("pzJSPValueOrRefRequired\t" + aTag.getName());
                  }

                  if (val != null && ref != null) {
                     this.addMessage("pzJSPOnlyOneRequired\t" + aTag.getName());
                  }

                  if (this.acceptsComplexParams()) {
                     if (ref != null && paramRef != null && !paramRef.isSimple()) {
                        this.addMessage("pzJSPRefAttribNotApplicable\t" + aTag.getShortName());
                     }
                  } else if (paramRef != null && !paramRef.isSimple()) {
                     this.addMessage("pzJSPInvalidIdentifier\t" + aTag.getShortName());
                  }
               } else {
                  pegaTag.accept(aVisitor);
               }
            } else {
               node.accept(aVisitor);
            }
         }

      }
   }

   /**
    * Returns null when inlining may proceed and a reason string when it may not. The check runs
    * only when keys are given and the assembly cache disables inlining of extension rules. The
    * rule is then opened from the database, or the keys are taken as the rule page, and a
    * pyMethodStatus of Extension refuses inlining after an info log line. A database failure also
    * returns a reason instead of throwing.
    */
   public String canInlineIfExtensionRule(StringMap akeys, boolean doDbOpen) {
      if (akeys != null && PREngineProvider.getGen().getAssemblyCache().isInlineExtensionRulesDisabled()) {
         ClipboardPage instance = null;
         if (doDbOpen) {
            try {
               instance = this.getAssembler().openRule(akeys, false);
            } catch (DatabaseException dbEx) {
               return "Database Error while performing JSP inlining" + dbEx.getMessage();
            }
         } else {
            // Without a database open, the caller must pass the rule page itself; the cast fails
            // for any other StringMap.
            instance = (ClipboardPage)akeys;
         }

         if (instance != null && instance.getString("pyMethodStatus").equalsIgnoreCase("Extension")) {
            if (FUAInstance.oLogExtensionPointInlining.isInfoEnabled()) {
               String key;
               if (akeys instanceof ClipboardPage) {
                  key = akeys.getString("pzInsKey");
               } else {
                  key = akeys.toString();
               }

               FUAInstance.oLogExtensionPointInlining.info("skipping inlining for extension rule " + key + " while assembling " + this.getAssembler().getDefinition().getString("pzInsKey"));
            }

            return "Could not inline \"" + akeys + "\" because it is defined as an extension rule.";
         }
      }

      return null;
   }

   /**
    * Delegates to the assembler's setting.
    */
   protected boolean noInlining() {
      return this.mAssembler.noInlining();
   }
}
