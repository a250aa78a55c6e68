/*
 * Translates a parsed JSP page tree into Java source through a StreamBuilderAssembler. generate
 * runs three steps in a fixed order: the page's imports are added, a first visitor walk gives
 * every custom tag a tag handler pool name and registers it with the assembler, and then
 * GenerateVisitor walks the tree again. That second walk emits code for expressions, scriptlets,
 * declarations, standard actions and template text, and hands custom tags to registered handlers
 * that call back into the visitor. Template text is also scanned for "$P" references, and each one
 * found becomes a generated call that notes an input property.
 */
package com.lanritec.belvarex.generation.internal.stream.jsp;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.stream.runtime.StreamTools;
import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.generation.internal.stream.TagAssemblyHandler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Generates Java source from JSPNodes by invoking visit and visitBody
 * methods.
 */

public final class JSPGenerator
{

    /*
    ** Object initialization
    */
    static void generate(JSPCompiler aCompiler, JSPNode.Nodes aPage)
        throws JSPException
    {
        // The pool-naming walk runs before the generating walk, so each custom tag already carries
        // its pool name when its handler is invoked.
        JSPGenerator generator = new JSPGenerator(aCompiler);

        generator.generatePreamble(aPage);
        generator.compileTagHandlerPoolList(aPage, aCompiler.getAssembler());
        aPage.visit(generator.new GenerateVisitor(aCompiler.getAssembler()));
    }

    JSPGenerator(JSPCompiler aCompiler)
    {
        // The bean repository comes from the page info; the GetProperty visit uses it to decide
        // between a typed getter call and a runtime lookup.
        mPageInfo = aCompiler.getPageInfo();
        mBeanInfo = mPageInfo.getBeanRepository();
        mCompiler = aCompiler;
    }


    /*
    ** Object fields
    */
    private final JSPPageInfo mPageInfo;
    private final JSPCompiler mCompiler;
    final JSPBeanRepository mBeanInfo;
    /**
     * Resolved once per generator; GetProperty uses it to find a bean property's read method while
     * generating code.
     */
    final StreamTools mStreamTools = PREngineProvider.getGen()
                                                     .getStreamTools();


    /*
    ** Object methods
    */
    private void generatePreamble(JSPNode.Nodes aPage)
        throws JSPException
    {
        // A null import list means the page declared no imports; otherwise each import is added in
        // list order.
        List<String> imports = mPageInfo.getImports();
        if (imports != null) {
            Iterator<String> importIter = imports.iterator();
            while (importIter.hasNext()) mCompiler.getAssembler().addImport(importIter.next());
        }
    }
    
    private void compileTagHandlerPoolList(JSPNode.Nodes aPage, StreamBuilderAssembler aAssembler )
        throws JSPException
    {
        // Only CustomTag nodes are handled by this visitor, and it recurses into their bodies, so
        // nested custom tags are named as well.
        aPage.visit( new TagHandlerPoolVisitor( aAssembler ) );    
    }

    

    /*
    ** Class level fields
    */
    private static final String VERSION = ModuleVersion.register(
        "$Id: JSPGenerator.java 69724 2013-09-24 19:19:02Z DevOne $"
    );
    private static final String COPYRIGHT = "Copyright (c) 2007  Example Vendor";

    /*
    ** Support classes
    */
    public class GenerateVisitor extends JSPNode.Visitor
    {
        GenerateVisitor(StreamBuilderAssembler aAssembler)
        {
            mAssembler = aAssembler;
        }

        // Fields
        final StreamBuilderAssembler mAssembler;
        /**
         * Depth counter that tag handlers raise and lower through incrementMethodNesting and
         * decrementMethodNesting; when it is above zero, a forward emits "return true;" instead of
         * a plain "return;".
         */
        private int mMethodNesting = 0;
        private String mPushBodyCountVar = null;
        /**
         * Two-level cache from tag prefix to tag short name to TagHandlerInfo, filled lazily by
         * getRuntimeTagHandlerInfo.
         */
        private Map<String,Map<String,TagHandlerInfo>> mHandlerInfo = new HashMap<String,Map<String,TagHandlerInfo>>();
        
        // Visit methods
        @Override
        void visit(JSPNode.Expression aNode)
        {
            // The expression text is copied verbatim into out.print(...), so its Java syntax is
            // checked only when the generated class is compiled.
            mAssembler.addCode("out.print(")
                      .append(aNode.getText())
                      .append(");\n");
        }

        @Override
        void visit(JSPNode.Scriptlet aNode)
        {
            mAssembler.addCode(new String(aNode.getText()))
                      .append("\n");
        }

        @Override
        void visit(JSPNode.Declaration aNode)
        {
            // Declarations go to the support section of the generated class; restoreFocus must
            // follow, or later page code would also land there.
            mAssembler.focusOnSupport();
            mAssembler.addCode(new String(aNode.getText()))
                      .append("\n");
            mAssembler.restoreFocus();
        }

        @Override
        void visit(JSPNode.IncludeAction aNode)
        {
            // Besides flagging the source with a message, the code emits a throw wrapped in "if
            // (true)", so the statements generated after it are not unreachable and the class
            // still compiles.
            mAssembler.getDefinition()
                      .getProperty("pySourceStream")
                      .addMessage("pzJSPIncludeActionNotSpported");
            // The generated code always throws an UnresolvedAssemblyError
            mAssembler.addCode("if (true) {\n");
            mAssembler.addCode("\tthrow new UnresolvedAssemblyError(\"Include action: The JSP include action is not supported; please use the pega:include tag instead\");\n");
            mAssembler.addCode("}\n");
        }

        /**
         * Returns a Java expression, not a value: "" for a missing value, the raw expression for
         * runtime attributes (wrapped in URLEncoder.encode("" + expr) when aEncode is set), or a
         * quoted and escaped literal. A literal "a b" with aEncode set is encoded now and yields
         * "a+b" in quotes.
         */
        String attributeValue(JSPNode.JSPAttribute aAttr, boolean aEncode)
        {
            String val = aAttr.getValue();
            if (val == null) {
                return "";
            }

            if (aAttr.isExpression()) {
                if (aEncode) {
                    mAssembler.addImport("java.net.URLEncoder");
                    return "URLEncoder.encode(\"\" + " + val + ")";
                }
                return val;
            }

            if (aEncode) {
                try
                {
                    val = URLEncoder.encode(val, "UTF-8");
                }
                catch (UnsupportedEncodingException ex)
                {
                    // Java requires every runtime to support UTF-8, so this path is not expected
                    // to run.
                    throw new IllegalStateException(ex);
                }
            }

            return "\"" + StringUtils.escapeIntoJavaString(val) + "\"";
        }

        /**
         * Appends each jsp:param in the body as " + sep + \"name=\" + value", directly after the
         * page expression that the caller has already emitted. A page of "/x.jsp?a=1" with params
         * b and c gives "/x.jsp?a=1" + "&" + "b=" + ... + "&" + "c=" + ...; without a '?' the
         * first separator is "?".
         */
        private void printParams(JSPNode aNode, JSPNode.JSPAttribute aPage)
            throws JSPException
        {
            String pageVal = aPage.getValue();          
            String sep;

            if (aPage.isExpression()) {
                // For a runtime page expression the separator is picked when the generated code
                // runs, as a char that string concatenation then appends.
                sep = "((" + pageVal + ").indexOf('?')>0? '&': '?')";
            } else {
                sep = pageVal.indexOf('?')>0? "\"&\"": "\"?\"";
            }

            if (aNode.getBody() != null) {
            
                final class ParameterVisitor extends JSPNode.Visitor
                {
                    String mSeparator;

                    ParameterVisitor(String aSeparator)
                    {
                        mSeparator = aSeparator;
                    }

                    @Override
                    public void visit(JSPNode.ParamAction aNode)
                        throws JSPException
                    {
                        mAssembler.addCode(" + ").append(mSeparator)
                                  .append(" + \"").append(aNode.getAttributeVal("name")).append("=\" + ").append(attributeValue(aNode.getValue(), true));
                        // Only the first parameter uses the chosen separator; every later one is
                        // joined with "&".
                        mSeparator = "\"&\"";
                    }

                }

                aNode.getBody().visit(new ParameterVisitor(sep));

            }
        }

        @Override
        void visit(JSPNode.ForwardAction aNode)
            throws JSPException
        {
            // The forward is followed by a return, so the rest of the page is not produced; "if
            // (true)" keeps the statements that follow reachable.
            mAssembler.addCode("if (true) {");
            mAssembler.addCode("\tpageContext.forward(").append(attributeValue(aNode.getPage(), false));
            printParams(aNode, aNode.getPage());
            mAssembler.addCode(");\n");
            mAssembler.addCode(mMethodNesting > 0? "\treturn true;\n" : "\treturn;\n");
            mAssembler.addCode("}\n");
        }

        @Override
        void visit(JSPNode.GetProperty aNode)
        {
            String name = aNode.getAttributeVal("name");
            String property = aNode.getAttributeVal("property");
            // A bean declared through useBean has a known type, so the generated code casts it and
            // calls the read method found now. Other names fall back to a runtime lookup by
            // property name.
            if (mBeanInfo.checkVariable(name)) {
                Class bean = mBeanInfo.getBeanType(name);
                String beanName = bean.getName();
                Method meth = mStreamTools.getReadMethod(bean, property);
                String methodName = meth.getName();
                mAssembler.addCode("tools.appendString(pega.toString((((")
                          .append(beanName)
                          .append(") pageContext.findAttribute(\"").append(name).append("\"))." )
                          .append(methodName).append("())));\n");
            } else {
                mAssembler.addCode("tools.appendString(pega.toString(pega.handleGetProperty(pageContext.findAttribute(\"")
                          .append(name).append("\"), \"").append(property).append("\")));\n");
            }
        }

        @Override
        void visit(JSPNode.SetProperty aNode)
        {
            String name = aNode.getAttributeVal("name");
            String property = aNode.getAttributeVal("property");
            String param = aNode.getAttributeVal("param");
            JSPNode.JSPAttribute value = aNode.getValue();

            // Four cases: "*" copies all request parameters into the bean; no value reads the
            // request parameter named by param, defaulting to the property name; a runtime
            // expression goes through handleSetProperty; a literal goes through introspectHelper
            // with null request arguments.
            if ("*".equals(property)) {
                mAssembler.addCode("pega.introspect(pageContext.findAttribute(\"").append(name).append("\"), request);\n");
            } else if (value == null) {
                if (param == null) param = property;
                mAssembler.addCode("pega.introspectHelper(pageContext.findAttribute(\"").append(name).append("\"), \"")
                        .append(property).append("\", request.getParameter(\"").append(param)
                        .append("\"), request, \"").append(param).append("\", false);\n");
            } else if (value.isExpression()) {
                mAssembler.addCode("pega.handleSetProperty(pageContext.findAttribute(\"")
                          .append(name).append("\"), \"")
                          .append(property).append("\",").append(attributeValue(value, false))
                          .append(");\n");
            } else {
                mAssembler.addCode("pega.introspectHelper(pageContext.findAttribute(\"")
                      .append(name).append("\"), \"")
                      .append(property).append("\",").append(attributeValue(value, false))
                      .append(",null, null, false);\n");
            }
        }

        @Override
        void visit(JSPNode.UseBean aNode)
            throws JSPException
        {
            String name = aNode.getAttributeVal("id");
            String scope = aNode.getAttributeVal("scope");
            String klass = aNode.getAttributeVal("class");
            String type = aNode.getAttributeVal("type");
            JSPNode.JSPAttribute beanName = aNode.getBeanName();
            // Without a type attribute, the variable is declared with the class attribute as its
            // type.
            if (type == null) type = klass;
            // Page scope is the default; the generated code locks on the object that matches the
            // scope, so concurrent requests sharing that scope don't both create the bean.
            String scopename = "PageContext.PAGE_SCOPE";
            String lock = "pageContext";
            if ("request".equals(scope)) {
                scopename = "PageContext.REQUEST_SCOPE";
                lock = "request";
            } else if ("session".equals(scope)) {
                scopename = "PageContext.SESSION_SCOPE";
                lock = "session";
            } else if ("application".equals(scope)) {
                scopename = "PageContext.APPLICATION_SCOPE";
                lock = "application";
            }

            // Generated flow: declare the variable, look up the attribute in the scope, and only
            // when it is absent create the bean, store it back in the scope and run the tag body.
            mAssembler.addCode(type).append(" ").append(name).append(" = null;\n");
            mAssembler.addCode("synchronized (").append(lock).append(") {\n");
            mAssembler.addCode("\t").append(name)
                      .append(" = (").append(type).append(") pageContext.getAttribute(\"")
                      .append(StringUtils.escapeIntoJavaString(name)).append("\", ")
                      .append(scopename).append(");\n");
            mAssembler.addCode("\tif (").append(name).append(" == null) {\n");
            // With neither class nor beanName, the bean can only come from the scope, so a missing
            // attribute throws InstantiationException at runtime.
            if (klass == null && beanName == null) {
                mAssembler.addCode("\t\tthrow new java.lang.InstantiationException(\"bean ")
                          .append(name).append(" not found within scope\");\n");
            }
            else {
                String className;
                if (beanName != null)
                    className = attributeValue(beanName, false);
                else
                    className = StringUtils.concat(0, "\"", StringUtils.escapeIntoJavaString(klass), "\"");
                mAssembler.addCode("\t\ttry {\n");
                mAssembler.addImport("java.beans.Beans");
                mAssembler.addCode("\t\t\t").append(name).append(" = (").append(type)
                          .append(") Beans.instantiate(")
                          .append("this.getClass().getClassLoader(), ")
                          .append(className).append(");\n");
                mAssembler.addCode("\t\t} catch (ClassNotFoundException exc) {\n");
                mAssembler.addCode("\t\t\tthrow new InstantiationException(exc.getMessage());\n");
                mAssembler.addCode("\t\t} catch (Exception exc) {\n");
                mAssembler.addCode("\t\t\tthrow new ServletException(")
                          .append("\"Cannot create bean of class \" + ")
                          .append(className).append(", exc);\n");
                mAssembler.addCode("\t\t}\n");

                mAssembler.addCode("\t\tpageContext.setAttribute(\"")
                          .append(StringUtils.escapeIntoJavaString(name)).append("\", ").append(name).append(", ")
                          .append(scopename).append(");\n");
                // The body is generated inside the null branch, so it runs only when the bean was
                // just created.
                visitBody(aNode);
            }
            mAssembler.addCode("\t}");
            mAssembler.addCode("\t}");
        }

        @Override
        void visit(JSPNode.PlugIn aNode)
        {
            // ignored
        }

        @Override
        void visit(JSPNode.UninterpretedTag aNode)
        {
            // ignored
        }

        // Delegates to the assembly handler registered for the tag's prefix and name
        @Override
        void visit(JSPNode.CustomTag aNode)
            throws JSPException
        {
            // The handler is chosen by prefix and short name and receives this visitor, so it can
            // emit code, visit the tag body and adjust the nesting and push-body state.
            TagAssemblyHandler handler = mAssembler.getTagHandler( aNode.getPrefix(), aNode.getShortName() );            
            handler.handleTag( aNode, this );        
        }
        

        @Override
        void visit(JSPNode.TemplateText aNode)
        {
            String text = new String(aNode.getText());
            // References in the text are noted before the text itself is added to the stream.
            noteInputPropertiesInText(text);
            mAssembler.addText(text, 0, text.length());
        }

        public String getPushBodyCountVar() {
            return mPushBodyCountVar;
        }

        /**
         * Returns the previous variable so a caller can restore it once its nested tag is
         * finished.
         */
        public String setPushBodyCountVar(String aNewPushBodyCountVar) {
            String oldVar = mPushBodyCountVar;
            mPushBodyCountVar = aNewPushBodyCountVar;
            return oldVar;
        }
        
        public int getMethodNesting() {
            return mMethodNesting;
        }

        
        public int incrementMethodNesting() {
            mMethodNesting++;
            return mMethodNesting;
        }
        
        public int decrementMethodNesting() {
            mMethodNesting--;
            return mMethodNesting;
        }
 
        public TagHandlerInfo getRuntimeTagHandlerInfo( JSPNode.CustomTag aNode  )
        throws JSPException
        {
            // The same prefix and short name always get the same cached TagHandlerInfo, so each
            // handler class is introspected at most once per visitor.
            Map<String, TagHandlerInfo> handlerInfosByShortName = mHandlerInfo.get(aNode.getPrefix());
            if (handlerInfosByShortName == null) {
                handlerInfosByShortName = new HashMap<String,TagHandlerInfo>();
                mHandlerInfo.put(aNode.getPrefix(), handlerInfosByShortName);
            }
            TagHandlerInfo handlerInfo = handlerInfosByShortName.get(aNode.getShortName());
            if (handlerInfo == null) {
                handlerInfo = new TagHandlerInfo(aNode, aNode.getTagHandlerClass());
                handlerInfosByShortName.put(aNode.getShortName(), handlerInfo);
            }
            return handlerInfo;
        }

        @Override
        void flushTextContent() {
            // Passes the request on to the assembler so that any pending text content is flushed
            // into the stream.
            mAssembler.flushStream();
        }

    }

    /**
     * Finds the property references in this JSP text and notes each of them
     * as an input property of the current thread.
     * 
     * Rules for a reference: starts with $P, then more characters can be an
     * english letter, digit, $ or ].
     */
    void noteInputPropertiesInText(String aText)
    {
        // A "$P" is considered only when at least two characters follow it; the character after
        // "P" must be a reference character, and the reference then runs to the first character
        // that is not one. For "x $Pab] y" the noted name is "$Pab]".
        int entryIdx = aText.indexOf("$P");
        while (entryIdx >= 0 && entryIdx < aText.length()-3) {
            // if not a valid start to the name then skip it.
            if (!isEntryHandleChar(aText.charAt(entryIdx+2))) {
                entryIdx = aText.indexOf("$P", entryIdx+1);
                continue;
            }

            // The scan starts at the 'P' rather than past it; because 'P' is a letter it is
            // consumed, and the substring still begins at the '$'.
            int entryCodeEnd = entryIdx+1;
            // skip over the rest of the reference
            while (entryCodeEnd < aText.length() && isEntryHandleChar(aText.charAt(entryCodeEnd))) {
                entryCodeEnd++;
            }
            mCompiler.getAssembler().addImport("com.lanritec.belvarex.priv.context.PegaThread");
            mCompiler.getAssembler().addCode("((PegaThread) tools.getThread()).noteInputProperty(\"")
                .append(aText.substring(entryIdx, entryCodeEnd)).append("\");\n");
            // The search resumes one character past the current "$P" rather than at the end of the
            // reference, so a "$P" inside a reference such as "$Pa$Pbc" is noted again as "$Pbc".
            entryIdx = aText.indexOf("$P", entryIdx+1);
        }
    }

    /**
     * Tests if this character is a valid part of an entryName
     */
    private boolean isEntryHandleChar(char aChar) {
        // Reference characters are '$', ']', ASCII letters and ASCII digits.
        if (aChar == '$' || aChar == '$' || aChar == ']') {
            return true;
        }
        if ('a' <= aChar && aChar <= 'z') {
            return true;
        } else if ('A' <= aChar && aChar <= 'Z') {
            return true;
        } else if ('1' <= aChar && aChar <= '9') {
            return true;
        } else if (aChar == '0') {
            return true;
        } else {
            return false;
        }
    }

    /*
    ** Support classes
    */
    private final class TagHandlerPoolVisitor extends JSPNode.Visitor
    {
        private final StreamBuilderAssembler mAssembler;
        
        TagHandlerPoolVisitor( StreamBuilderAssembler aAssembler )
        {
            mAssembler = aAssembler;
        }
        
        @Override
        void visit(JSPNode.CustomTag aNode)
            throws JSPException
        {
            // Every custom tag gets the same pool name, and the assembler is handed that name once
            // for each tag visited.
            String name = "JSPTagHandlerPool.getInstance()";
            aNode.setTagHandlerPoolName( name );
            mAssembler.addTagHandlerPoolName( name );
            visitBody(aNode);
        }
    }
    
    public static class TagHandlerInfo
    {
        private final Class mTagHandlerClass;
        private final Map<String,Method> mMethodMap;
        private final Map<String,Class> mPropertyEditorMap;
        
        TagHandlerInfo( JSPNode aNode, Class aTagHandlerClass )
        throws JSPException
        {
            mTagHandlerClass = aTagHandlerClass;
            mMethodMap = new HashMap<String,Method>();
            mPropertyEditorMap = new HashMap<String,Class>();
            try {
              // The bean info includes properties inherited from superclasses, so inherited
              // setters can also receive tag attributes.
              BeanInfo tagClassInfo = Introspector.getBeanInfo(aTagHandlerClass);

              PropertyDescriptor[] pd = tagClassInfo.getPropertyDescriptors();
              for(int propertyDescriptorIdx = 0; propertyDescriptorIdx<pd.length; propertyDescriptorIdx++) {
                // Only writable properties are kept, keyed by property name; callers look setters
                // up by tag attribute name, so an attribute with no matching setter yields null.
                if (pd[propertyDescriptorIdx].getWriteMethod() != null)
                    mMethodMap.put(pd[propertyDescriptorIdx].getName(), pd[propertyDescriptorIdx].getWriteMethod());
                if(pd[propertyDescriptorIdx].getPropertyEditorClass() != null)
                    mPropertyEditorMap.put(pd[propertyDescriptorIdx].getName(),
                      pd[propertyDescriptorIdx].getPropertyEditorClass());
              }
            } 
            catch (IntrospectionException ie) {
                // The introspection failure is wrapped as a JSPException that names the handler
                // class, so it surfaces during page generation.
                throw new JSPException( "Encountered a problem when introspecting tag handler class "
                    + aTagHandlerClass.getName(), ie );
            }
        }
        
        public Class getTagHandlerClass() {
            return mTagHandlerClass;
        }
        
        public Method getSetterMethod( String aAttrName ) {
           return mMethodMap.get(aAttrName);
        }
        
        public Class getPropertyEditorClass( String aAttrName ) {
            return mPropertyEditorMap.get(aAttrName);
        }
    }
    
    
    
}
