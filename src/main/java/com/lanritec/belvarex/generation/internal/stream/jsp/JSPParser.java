/*
 * Turns JSP source text into a tree of JSPNode objects by recursive descent over a JSPReader. The
 * static parse method creates a parser, whose constructor first adds the built-in tag library
 * under two prefixes to the compiler's prefix map. It then calls parseElements until the reader
 * has no more input, dispatching on the opening sequence at the current position. Each node is
 * created with its parent as a constructor argument and the result is not kept. Bodies of actions
 * and custom tags recurse through parseBody back into parseElements until the matching end tag.
 * Taglib directives add prefixes to the same map that parseCustomTag consults, so a custom prefix
 * is only recognised after its directive has been parsed.
 */
package com.lanritec.belvarex.generation.internal.stream.jsp;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.CharArrayWriter;
import java.util.Map;

import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

final class JSPParser {
    private final JSPParserController mParserController;
    private final JSPReader mReader;
    /**
     * Prefix-to-library map taken from the compiler's page info. The constructor and each complete
     * taglib directive put entries into it, and parseCustomTag looks prefixes up in it.
     */
    private final Map<String,TagLibraryInfo> mTagLibs;

    private static final String VERSION = ModuleVersion.register("$Id: JSPParser.java 69724 2013-09-24 19:19:02Z JaneDoe $");
    private static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";
    private final JSPCompilationContext mCtxt;
    
    /**
     * Read once when the class is initialised, from the setting assembly/jsp/onetldinfo with a
     * default of true. When it is true, every parser shares one pair of tag library info objects
     * instead of building two new ones each time.
     */
    private static boolean gUseOneTLDInfo = PREngineProvider.getExec().getSettings().getAsBoolean("assembly/jsp/onetldinfo", true);
    /**
     * Shared library info for the first built-in prefix, built lazily by the first parser that
     * runs with gUseOneTLDInfo on.
     */
    private static JSPTagLibraryInformation oPegaInfo;
    /**
     * Info for the second built-in prefix "p", derived from oPegaInfo at the same moment.
     */
    private static JSPTagLibraryInformation oPInfo;
    
    
      
    /**
     * Every construction registers the built-in prefixes again, including the throwaway parser
     * made by the static parseAttributes.
     */
    private JSPParser(  JSPParserController aParserController,  JSPReader aReader) throws JSPException {
        mParserController = aParserController;
        mCtxt = mParserController.getJSPCompilationContext();
        mReader = aReader;
        mTagLibs = aParserController.getCompiler().getPageInfo().getTagLibraries();
        registerPegaTagLibraries();
    }

    /**
     * Maps both built-in prefixes to the library at one URI, resolving its TLD location through
     * the compilation context. Map.put replaces any earlier entry, so a taglib directive for
     * either prefix is overwritten by the next parser built over the same map.
     */
    private void registerPegaTagLibraries()throws JSPException {

        String[] location = mCtxt.getTLDLocation("http://belvarex.lanritec.com/engine/pega-taglib");
 
        if (gUseOneTLDInfo){
         
            

            // Only the first call builds the shared pair. Later parsers reuse it, so only the
            // first parser's context and location are ever used for it.
            if (oPegaInfo==null) {
                oPegaInfo = new JSPTagLibraryInformation(mCtxt, "pega", "http://belvarex.lanritec.com/engine/pega-taglib", location);
                oPInfo = new JSPTagLibraryInformation(oPegaInfo,"p");
            }

            mTagLibs.put("pega", oPegaInfo);
            mTagLibs.put("p", oPInfo);

        } else {
        
            // Without sharing, each prefix gets its own info object built from this parser's
            // context.
            mTagLibs.put("pega", new JSPTagLibraryInformation(mCtxt, "pega","http://belvarex.lanritec.com/engine/pega-taglib", location));
            mTagLibs.put("p", new JSPTagLibraryInformation(mCtxt, "p", "http://belvarex.lanritec.com/engine/pega-taglib", location));
        }
    }
    /**
     * Parses one whole input at top level into a new Root, created with a null first argument and
     * the caller's parent, and returns it wrapped in Nodes.
     */
    static JSPNode.Nodes parse(JSPParserController aParserController, JSPReader aReader, JSPNode aParent) throws JSPException {
        JSPParser parser = new JSPParser(aParserController, aReader);
        JSPNode.Root root = new JSPNode.Root(null, aParent);
        while (aReader.hasMoreInput()) {
            parser.parseElements(root);
        }
        return new JSPNode.Nodes(root);
    }
       
    /**
     * The order of tests matters, because a successful matches consumes the sequence. "<%--" must
     * come before "<%@", "<%!" and "<%=", and these before the bare "<%", since each one also
     * starts with "<%". Anything that is not a registered custom tag falls through to template
     * text.
     */
    private void parseElements(JSPNode parent) throws JSPException {
        if (mReader.matches("<%--")) {
            parseComment(parent);
        } else if (mReader.matches("<%@")) {
            parseDirective(parent);
        } else if (mReader.matches("<%!")) {
            parseDeclaration(parent);
        } else if (mReader.matches("<%=")) {
            parseExpression(parent);
        } else if (mReader.matches("<%")) {
            parseScriptlet(parent);
        } else if (mReader.matches("<jsp:")) {
            parseAction(parent);
        } else if (! parseCustomTag(parent)) {
            parseTemplateText(parent);
        }
    }
    
    /**
     * Reads name=value pairs separated by whitespace and stops at the first position where no name
     * can start, such as '/' or '>'. The reader is left there so the caller can check the
     * terminator.
     */
    private Attributes parseAttributes() throws JSPException {
        AttributesImpl attrs = new AttributesImpl();
        mReader.skipSpaces();
        while (parseAttribute(attrs)) {
            mReader.skipSpaces();
        }
        return attrs;
    }

    /**
     * Builds a temporary parser over the given reader only to read attributes; its constructor
     * still registers the built-in prefixes.
     */
    private static Attributes parseAttributes( JSPParserController aParserController, JSPReader aReader) throws JSPException{
        JSPParser tmpParser = new JSPParser(aParserController, aReader);
        return tmpParser.parseAttributes();
    }
    
    /**
     * Returns false without consuming anything when no name starts here, which ends the loop in
     * parseAttributes. Otherwise it requires '=' and then a single or double quote, and allows
     * whitespace on both sides of '='.
     */
    private boolean parseAttribute(AttributesImpl aAttrs) throws JSPException {
        String name = parseName();
        if (name == null) {
            return false;
        }
        mReader.skipSpaces();
        if (! mReader.matches("=")) {
            throw new JSPException("JSP-AttributeNoEqual\t" +name);
        }
        mReader.skipSpaces();
        char quote = (char)mReader.nextChar();
        if (quote != '\'' && quote != '"') {
            throw new JSPException("JSP-AttributeNoQuote\t" + name);
        }
        // A value that opens with "<%=" is read up to "%>" followed by the same quote, so quotes
        // inside the expression do not end the value. A plain value is read up to the closing
        // quote, so 'abc' yields abc.
        String watchString = "";
        if (mReader.matches("<%=")) {
            watchString = "%>" + quote;
        } else {
            watchString = String.valueOf(quote);
        }
        String attr = parseAttributeVal(watchString);
        // The parsed name serves as both local and qualified name, with an empty namespace URI and
        // type CDATA. A repeated name is added as a second entry, not merged.
        aAttrs.addAttribute("", name, name, "CDATA", attr);
        return true;
    }

    /**
     * The first character must be a letter, '_' or ':'; after that, letters, digits, '.', '_', '-'
     * and ':' are taken. For example, my-attr2="x" yields my-attr2 and stops at '='. Returns null,
     * consuming nothing, if the first character does not qualify.
     */
    private String parseName()throws JSPException {
        char ch = (char)mReader.peekChar();
        if (Character.isLetter(ch) || ch == '_' || ch == ':') {
            StringBuilder buf = StringBuilderFactory.acquire(1024);
            buf.append(ch);
            mReader.nextChar();
            for (ch=(char)mReader.peekChar(); Character.isLetter(ch) || Character.isDigit(ch) || ch == '.' || ch == '_' || ch == '-' || ch == ':'; ch=(char)mReader.peekChar()) {
                buf.append(ch);
                mReader.nextChar();
            }
            return StringBuilderFactory.exchangeForString(buf);
        }
        return null;
    }

    /**
     * The value text runs from the current position to where skipUntilIgnoreEsc finds aWatch, and
     * a missing terminator raises an error that names aWatch. A one-character watch means a plain
     * quoted value, which is returned decoded. A longer watch means an expression, which is
     * decoded and wrapped again in "<%=" and "%>".
     */
    private String parseAttributeVal(String aWatch) throws JSPException {
        JSPMark start = mReader.mark();
        JSPMark stop = mReader.skipUntilIgnoreEsc(aWatch);
        if (stop == null) {
            throw new JSPException("JSP-AttributeUnterminated\t" + aWatch);
        }
        String ret = parseQuoted(mReader.getText(start, stop));
        if (aWatch.length() == 1) {
            return ret;
        }
        return StringUtils.concat(0, "<%=", ret, "%>");
    }

    // Decodes &apos; and &quot; entities and backslash escapes in an attribute value.
    private String parseQuoted(char[] tx) {
        StringBuilder buf = StringBuilderFactory.acquire(tx.length+128);
        int size = tx.length;
        // Walks the characters once, with a variable step. For example, the characters a\"b&quot;c
        // become a"b"c.
        for (int i=0; i<size; ) {
            char ch = tx[i];
            if (ch == '&') {
                // Entities need six characters, hence i+5 < size; "&apos;" becomes ' and "&quot;"
                // becomes ", any other '&' is copied literally.
                if (i+5 < size && tx[i+1] == 'a' && tx[i+2] == 'p' && tx[i+3] == 'o' &&
                        tx[i+4] == 's' && tx[i+5] == ';') {
                    buf.append('\'');
                    i += 6;
                } else if (i+5 < size && tx[i+1] == 'q' && tx[i+2] == 'u' && tx[i+3] == 'o' &&
                        tx[i+4] == 't' && tx[i+5] == ';') {
                    buf.append('"');
                    i += 6;
                } else {
                    buf.append(ch);
                    i++;
                }
            } else if (ch == '\\' && i+1 < size) {
                ch = tx[i+1];
                if (ch == '\\' || ch == '"' || ch == '\'' || ch == '>') {
                    buf.append(ch);
                    i += 2;
                } else {
                    buf.append('\\');
                    i++;
                }
            } else {
                buf.append(ch);
                i++;
            }
        }
        return StringBuilderFactory.exchangeForString(buf);
    }
    
    // Replaces the escaped sequence %\> with %>.
    private char[] parseScriptText(char[] aText) {
        CharArrayWriter cw = new CharArrayWriter();
        int size = aText.length;
        // A match needs three characters from i, so a trailing %\ stays unchanged. For example, a
        // %\> b becomes a %> b, which lets script code contain %> without ending the block.
        for (int i=0; i<size; ) {
            char ch = aText[i];
            if (i+2 < size && ch == '%' && aText[i+1] == '\\' && aText[i+2] == '>') {
                cw.write('%');
                cw.write('>');
                i += 3;
            } else {
                cw.write(ch);
                i++;
            }
        }
        cw.close();
        return cw.toCharArray();
    }
    
    /**
     * Only "import" attributes are passed to addImport, one call per occurrence, so several import
     * attributes all reach the node.
     */
    private void parsePageDirective(JSPNode aParent) throws JSPException {
        Attributes attrs = parseAttributes();
        JSPNode.PageDirective node = new JSPNode.PageDirective(attrs, aParent);
        for (int attrIdx=0; attrIdx<attrs.getLength(); attrIdx++) {
            if ("import".equals(attrs.getQName(attrIdx))) {
                node.addImport(attrs.getValue(attrIdx));
            }
        }
    }
    
    /**
     * Attributes are read only to move the reader past them. No node is created and nothing is
     * included.
     */
    private void parseIncludeDirective(JSPNode aParent) throws JSPException {
        parseAttributes();
    }

    /**
     * A directive missing uri or prefix still yields a TaglibDirective node but registers nothing.
     * One that has both replaces any existing library for that prefix.
     */
    private void parseTaglibDirective(JSPNode aParent) throws JSPException {
        Attributes attrs = parseAttributes();
        String uri = attrs.getValue("uri");
        String prefix = attrs.getValue("prefix");
        TagLibraryInfo tl;
        if (uri != null && prefix != null) {
            String[] location = mCtxt.getTLDLocation(uri);
            tl = new JSPTagLibraryInformation(mCtxt, prefix, uri, location);
            mTagLibs.put(prefix, tl);
        }
        new JSPNode.TaglibDirective(attrs, aParent);
    }
    
    /**
     * After the named directive's attributes, the "%>" terminator is required. The error text uses
     * substring(4), so "<%@ page" gives "page".
     */
    private void parseDirective(JSPNode aParent) throws JSPException {
        mReader.skipSpaces();
        String directive = null;
        if (mReader.matches("page")) {
            directive = "<%@ page";
            parsePageDirective(aParent);
        } else if (mReader.matches("include")) {
            directive = "<%@ include";
            parseIncludeDirective(aParent);
        } else if (mReader.matches("taglib")) {
            directive = "<%@ taglib";
            parseTaglibDirective(aParent);
        } else {
            throw new JSPException("Encountered invalid JSP directive name (next to \"<%@\")");
        } 
        mReader.skipSpaces();
        if (! mReader.matches("%>")) {
            throw new JSPException("JSP-DirectiveUnterminated\t"+directive.substring(4));
        }
    }

    /**
     * The text between "<%--" and "--%>" becomes the comment node; reaching the end of input
     * without the terminator is an error.
     */
    private void parseComment(JSPNode aParent) throws JSPException {
        JSPMark start = mReader.mark();
        JSPMark stop = mReader.skipUntil("--%>");
        if (stop == null) {
            throw new JSPException("JSP-CommentUnterminated");
        }
        new JSPNode.Comment(mReader.getText(start, stop), aParent);
    }

    /**
     * Declarations, expressions and scriptlets share one shape: content up to the first "%>" is
     * taken, and parseScriptText turns each escaped %\> into %>.
     */
    private void parseDeclaration(JSPNode aParent) throws JSPException {
        JSPMark start = mReader.mark();
        JSPMark stop = mReader.skipUntil("%>");
        if (stop == null) {
            throw new JSPException("JSP-DeclarationUnterminated");
        }
        new JSPNode.Declaration(parseScriptText(mReader.getText(start, stop)), aParent);
    }

    /**
     * The first "%>" ends the expression even inside a Java string literal; a literal %> has to be
     * written as %\>.
     */
    private void parseExpression(JSPNode aParent) throws JSPException {
        JSPMark start = mReader.mark();
        JSPMark stop = mReader.skipUntil("%>");
        if (stop == null) {
            throw new JSPException("JSP-ExpressionUnterminated");
        }
        new JSPNode.Expression(parseScriptText(mReader.getText(start, stop)), aParent);
    }
    
    private void parseScriptlet(JSPNode aParent) throws JSPException {
        JSPMark start = mReader.mark();
        JSPMark stop = mReader.skipUntil("%>");
        if (stop == null) {
            throw new JSPException("JSP-ScriptletUnterminated");
        }
        new JSPNode.Scriptlet(parseScriptText(mReader.getText(start, stop)), aParent);
    }
    
    /**
     * Each param must be self-closing, and its attributes are stored as given.
     */
    private void parseParam(JSPNode aParent) throws JSPException {
        if (! mReader.matches("<jsp:param")) {
            throw new JSPException("Invalid text when a jsp:param was expected");
        }
        Attributes attrs = parseAttributes();
        mReader.skipSpaces();
        if (! mReader.matches("/>")) {
            throw new JSPException("Unterminated jsp:param");
        }
        new JSPNode.ParamAction(attrs, aParent);
    }

    /**
     * Parses params until matchesEndTag finds the end tag of aTag. At end of input the loop just
     * stops, without an error.
     */
    private void parseParams(JSPNode aParent, String aTag) throws JSPException {
        while (mReader.hasMoreInput() && ! mReader.matchesEndTag(aTag)) {
            parseParam(aParent);
            mReader.skipSpaces();
        }
    }

    /**
     * The self-closing form makes a bare node. The '>' form makes the node and then parses
     * jsp:param children into it until </jsp:include>.
     */
    private void parseInclude(JSPNode aParent) throws JSPException {
        Attributes attrs = parseAttributes();
        mReader.skipSpaces();
        if (mReader.matches("/>")) {
            new JSPNode.IncludeAction(attrs, aParent);
            return;
        } else if (! mReader.matches(">")) {
            throw new JSPException("Unterminated JSP include");
        }
        mReader.skipSpaces();
        parseParams(new JSPNode.IncludeAction(attrs, aParent), "jsp:include");
    }
    
    /**
     * Same two forms as jsp:include, with params ending at </jsp:forward>.
     */
    private void parseForward(JSPNode aParent) throws JSPException {
        Attributes attrs = parseAttributes();
        mReader.skipSpaces();
        if (mReader.matches("/>")) {
            new JSPNode.ForwardAction(attrs, aParent);
            return;
        } else if (! mReader.matches(">")) {
            throw new JSPException("Unterminated JSP forward");
        }
        mReader.skipSpaces();
        JSPNode forwardNode = new JSPNode.ForwardAction(attrs, aParent);
        parseParams(forwardNode, "jsp:forward");
    }
    
    /**
     * Only the self-closing form is accepted.
     */
    private void parseGetProperty(JSPNode aParent) throws JSPException {
        Attributes attrs = parseAttributes();
        mReader.skipSpaces();
        if (! mReader.matches("/>")) {
            throw new JSPException("Unterminated JSP getProperty");
        }
        new JSPNode.GetProperty(attrs, aParent);
    }
    
    /**
     * Only the self-closing form is accepted.
     */
    private void parseSetProperty(JSPNode aParent) throws JSPException {
        Attributes attrs = parseAttributes();
        mReader.skipSpaces();
        if (! mReader.matches("/>")) {
            throw new JSPException("Unterminated jsp:setProperty");
        }
        new JSPNode.SetProperty(attrs, aParent);
    }
    
    /**
     * With a body, the contents are parsed as full JSP (scriptlets, actions and custom tags) into
     * the bean node until </jsp:useBean>.
     */
    private void parseUseBean(JSPNode aParent) throws JSPException {
        Attributes attrs = parseAttributes();
        mReader.skipSpaces();
        if (mReader.matches("/>")) {
            new JSPNode.UseBean(attrs, aParent);
            return;
        } else if (! mReader.matches(">")) {
            throw new JSPException("Unterminated jsp:useBean");
        }
        JSPNode beanNode = new JSPNode.UseBean(attrs, aParent);
        parseBody(beanNode, "jsp:useBean");
    }

    /**
     * Called after "<jsp:params" has been consumed. The tag takes no attributes, and its children
     * must all be jsp:param.
     */
    private void parseJspParams(JSPNode aParent) throws JSPException {
        mReader.skipSpaces();
        if (mReader.matches(">")) {
        } else {
            throw new JSPException("Unterminated JSP params");
        }
        mReader.skipSpaces();
        JSPNode jspParamsNode = new JSPNode.ParamsAction(aParent);
        parseParams(jspParamsNode, "jsp:params");
    }

    /**
     * The fallback body is not parsed: everything up to </jsp:fallback> becomes a single template
     * text node.
     */
    private void parseFallBack(JSPNode aParent) throws JSPException {
        mReader.skipSpaces();
        if (mReader.matches(">")) {
        } else {
            throw new JSPException("Unterminated JSP fallback");
        }
        JSPNode.FallBackAction fallback = new JSPNode.FallBackAction(aParent);
        parseBodyText(fallback, "jsp:fallback");
    }
    
    /**
     * A plugin must have a body. Inside it come an optional params block, then an optional
     * fallback, in that order, then the end tag. A fallback placed before params fails at the
     * end-tag check.
     */
    private void parsePlugin(JSPNode aParent) throws JSPException {
        Attributes attrs = parseAttributes();
        mReader.skipSpaces();
        if (mReader.matches(">")) {
        } else {
            throw new JSPException("Unterminated jsp:plugin");
        }
        mReader.skipSpaces();
        JSPNode pluginNode = new JSPNode.PlugIn(attrs, aParent);
        if (mReader.matches("<jsp:params")) {
            parseJspParams(pluginNode);
            mReader.skipSpaces();
        }
        if (mReader.matches("<jsp:fallback")) {
            parseFallBack(pluginNode);
            mReader.skipSpaces();
        }
        if (mReader.matchesEndTag("jsp:plugin")){
        } else {
            throw new JSPException("Unterminated jsp:plugin");
        }
    }
    
    /**
     * Called after "<jsp:" has been consumed. jsp:param and jsp:fallback reach the final branch,
     * because they are only parsed inside the actions that allow them.
     */
    private void parseAction(JSPNode aParent) throws JSPException {
        if (mReader.matches("include")) {
            parseInclude(aParent);
        } else if (mReader.matches("forward")) {
            parseForward(aParent);
        } else if (mReader.matches("getProperty")) {
            parseGetProperty(aParent);
        } else if (mReader.matches("setProperty")) {
            parseSetProperty(aParent);
        } else if (mReader.matches("useBean")) {
            parseUseBean(aParent);
        } else if (mReader.matches("plugin")) {
            parsePlugin(aParent);        
        } else {
        // Does not handle params or fallback.  Those always follow certain
        //  actions and are handled there.
            throw new JSPException("Bad JSP action specified");
        }
    }
    
    /**
     * Rewinds to start and returns false when the next text is not <prefix:name with a registered
     * prefix, so the caller treats it as template text; <b> and <x:y> with x unregistered both do
     * this. A registered prefix with an unknown tag name, or a handler class that fails to load
     * through the context's class loader, raises an error instead.
     */
    private boolean parseCustomTag(JSPNode aParent) throws JSPException {
        JSPMark start = mReader.mark();
        if (mReader.peekChar() != '<') {
            return false;
        }
        mReader.nextChar();
        String tagName = mReader.parseToken();
        int i = tagName.indexOf(':');
        if (i == -1) {
            mReader.reset(start);
            return false;
        }
        String prefix = tagName.substring(0,i);
        String shortTagName = tagName.substring(i+1);
        TagLibraryInfo tagLibInfo = mTagLibs.get(prefix);
        if (tagLibInfo == null) {
            mReader.reset(start);
            return false;
        }
        TagInfo tagInfo = tagLibInfo.getTag(shortTagName);
        if (tagInfo == null) {
            throw new JSPException("JSP-BadTag\t"+prefix+"\t"+shortTagName);
        }
        Class tagHandlerClass;
        try {
            tagHandlerClass = mCtxt.getClassLoader().loadClass(tagInfo.getTagClassName());
        } catch (Exception e) {
            throw new JSPException("JSP-CannotLoadTagHandlerClass\t"+prefix+"\t"+shortTagName+"\t"+tagInfo.getTagClassName(), e);
        }
        Attributes attrs = parseAttributes();
        mReader.skipSpaces();
        if (mReader.matches("/>")) {
            new JSPNode.CustomTag(attrs, tagName, prefix, shortTagName, tagHandlerClass, tagInfo, aParent);
            return true;
        } else if (! mReader.matches(">")) {
            throw new JSPException("JSP-MalformedTag\t"+shortTagName);
        }
        // The tag's body-content, compared without regard to case, picks the handling. "empty"
        // requires the end tag to come next, "tagdependent" keeps the body as raw text, and "JSP"
        // parses it recursively.
        String bodyContent = tagInfo.getBodyContent();
        // The node is created before its body is parsed so that the children can be given it as
        // their parent.
        JSPNode tagNode = new JSPNode.CustomTag(attrs, tagName, prefix, shortTagName, tagHandlerClass, tagInfo, aParent);
        if (bodyContent.equalsIgnoreCase("empty")) {
            if (! mReader.matchesEndTag(tagName)) {
                throw new JSPException("JSP-EmptyBodyContentNotEmpty\t"+tagName);
            }
        } else if (bodyContent.equalsIgnoreCase("tagdependent")) {
            parseBodyText(tagNode, tagName);
        } else if (bodyContent.equalsIgnoreCase("JSP")) {
            parseBody(tagNode, tagName);
        } else {
            throw new JSPException("Encountered unrecognized tag body type \""+bodyContent+"\" in the tag info for tag "+tagName);
        }
        return true;
    }

    /**
     * The sequence <\% in template text stands for a literal <%. It is consumed and replaced by
     * '<' and '%' in front of the following content, so <\%x becomes the text <%x.
     */
    private void parseTemplateText(JSPNode aParent) throws JSPException {
        if (mReader.matches("<\\%")) {
            char[] content = mReader.nextContent();
            char[] text = new char[content.length+2];
            text[0] = '<';
            text[1] = '%';
            System.arraycopy(content, 0, text, 2, content.length);
            new JSPNode.TemplateText(text, aParent);
        } else {
            new JSPNode.TemplateText(mReader.nextContent(),aParent);
        }
    }
    
    /**
     * The body is taken unparsed, as one text node, up to the end tag; a missing end tag is an
     * error.
     */
    private void parseBodyText(JSPNode aParent, String tag) throws JSPException {
        JSPMark bodyStart = mReader.mark();
        JSPMark bodyEnd = mReader.skipUntilEndTag(tag);
        if (bodyEnd == null) {
            throw new JSPException("JSP-TagUnterminated\t"+tag);
        }
        new JSPNode.TemplateText(mReader.getText(bodyStart, bodyEnd), aParent);
    }

    /**
     * Returns once the end tag has been matched. Reaching the end of input first is an error that
     * names the tag.
     */
    private void parseBody(JSPNode aParent, String aTag) throws JSPException {
        while (mReader.hasMoreInput()) {
            if (mReader.matchesEndTag(aTag)) {
                return;
            }
            parseElements(aParent);
        }
        throw new JSPException("JSP-TagUnterminated\t<"+aTag+">");
    }
}
