/*
 * Reads a rule's JSP source through an OlsokJSPReader and builds an OlsokJSPNode tree by recursive
 * descent. parse calls parseElements under a new Root until the input ends, and parseElements
 * tries each element opener in a fixed order before falling back to custom tags and then template
 * text. A tag with a body goes back into parseElements through parseTagEnd, once per child, until
 * its end tag appears. The set of custom-tag prefixes starts with pega and p and grows as taglib
 * directives are read, so a tag counts as custom only after its directive. Each parse call uses a
 * fresh parser, so the prefix set never carries over between sources.
 */
package com.lanritec.belvarex.exec.internal.util.pmd;

import com.lanritec.belvarex.exec.external.util.pmd.OlsokJSPMark;
import com.lanritec.belvarex.exec.external.util.pmd.OlsokPRJavaAnalyzerBase.StreamMarker;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Parses the JSP source of a rule's stream into {@link OlsokJSPNode}s for the PMD analyzers, as
 * the stream compiler's parser reads it but without a compilation: tags of the engine's tag
 * libraries (prefixes pega and p) and of the libraries that taglib directives name are custom tags
 * whose bodies are parsed as JSP, and no tag handler class is loaded. Each node is given the place
 * in the stream where it begins (for a scriptlet, declaration or expression, where its text begins).
 */
final class OlsokJSPParser
{
    public static final String VERSION = ModuleVersion.register("$Id: OlsokJSPParser.java $");

    private final OlsokJSPReader mReader;
    /**
     * Grows during a parse. A tag whose prefix is added later in the source is read as template
     * text where it appears earlier.
     */
    private final Set<String> mTagPrefixes = new HashSet<String>();

    private OlsokJSPParser(OlsokJSPReader aReader)
    {
        mReader = aReader;
        mTagPrefixes.add("pega");
        mTagPrefixes.add("p");
    }

    /**
     * Parses the whole input into the children of a new root under aParent.
     *
     * @throws JSPException when an element is not terminated or the source ends inside one
     */
    static OlsokJSPNode.Nodes parse(OlsokJSPReader aReader, OlsokJSPNode aParent) throws JSPException
    {
        // A new parser per call, so prefixes declared in one source never apply to another.
        OlsokJSPParser parser = new OlsokJSPParser(aReader);
        OlsokJSPNode.Root root = new OlsokJSPNode.Root(aParent);
        try {
            while (aReader.hasMoreInput()) {
                parser.parseElements(root);
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            // The reader looks ahead without a bounds check: a source that ends inside an element
            // runs past its end.
            throw new JSPException("JSP-UnexpectedEnd\t" + aReader, ex);
        }
        // Returns the root inside a one-element list so that the caller's visit starts at the
        // root.
        return new OlsokJSPNode.Nodes(root);
    }

    private static StreamMarker marker(OlsokJSPMark aMark)
    {
        // Copies the reader's cursor, line number and position in the line into the analyzer's own
        // marker type.
        return new StreamMarker(aMark.mCursor, aMark.mLineNumber, aMark.mPosInLine);
    }

    /**
     * "&lt;%--", "&lt;%@", "&lt;%!" and "&lt;%=" are tested before the bare "&lt;%"; what is no
     * element is template text.
     */
    private void parseElements(OlsokJSPNode aParent) throws JSPException
    {
        // Marks the element's '<' before any opener is consumed. Actions and custom tags use this
        // mark as their marker, and parseCustomTag rewinds to it when the tag is not custom.
        OlsokJSPMark start = mReader.mark();
        // "<%" is a prefix of every other script opener. Testing it first would turn "<%-- x --%>"
        // into a scriptlet whose text is "-- x --".
        if (mReader.matches("<%--")) {
            // A comment produces no node; everything up to "--%>" is dropped.
            if (mReader.skipUntil("--%>") == null) {
                throw new JSPException("JSP-CommentUnterminated");
            }
        } else if (mReader.matches("<%@")) {
            parseDirective();
        } else if (mReader.matches("<%!")) {
            // The marker is placed after "<%!" so that a position in the script text can be traced
            // from the start of that text.
            OlsokJSPMark text = mReader.mark();
            new OlsokJSPNode.Declaration(parseScript("JSP-DeclarationUnterminated"), marker(text), aParent);
        } else if (mReader.matches("<%=")) {
            OlsokJSPMark text = mReader.mark();
            new OlsokJSPNode.Expression(parseScript("JSP-ExpressionUnterminated"), marker(text), aParent);
        } else if (mReader.matches("<%")) {
            OlsokJSPMark text = mReader.mark();
            new OlsokJSPNode.Scriptlet(parseScript("JSP-ScriptletUnterminated"), marker(text), aParent);
        } else if (mReader.matches("<jsp:")) {
            parseAction(aParent, start);
        } else if (!parseCustomTag(aParent, start)) {
            parseTemplateText(aParent, start);
        }
    }

    /** The text up to the next "%&gt;", which is read. */
    private char[] parseScript(String aUnterminated) throws JSPException
    {
        OlsokJSPMark start = mReader.mark();
        OlsokJSPMark stop = mReader.skipUntil("%>");
        if (stop == null) {
            throw new JSPException(aUnterminated);
        }
        // The text lies between the opener and the "%>"; neither is included.
        return mReader.getText(start, stop);
    }

    /** A page, include or taglib directive; a taglib directive adds its prefix to the custom tags. */
    private void parseDirective() throws JSPException
    {
        mReader.skipSpaces();
        // Saved because only a taglib directive changes the parser's state; page and include
        // directives have their attributes read and then discarded.
        boolean taglib = mReader.matches("taglib");
        if (!taglib && !mReader.matches("page") && !mReader.matches("include")) {
            throw new JSPException("Encountered invalid JSP directive name (next to \"<%@\")");
        }
        Attributes attrs = parseAttributes();
        // Both uri and prefix are needed. For example, <%@ taglib uri="u" prefix="c" %> makes a
        // later <c:out> a CustomTag. Adding a prefix twice has no effect because it is a set.
        if (taglib && attrs.getValue("uri") != null && attrs.getValue("prefix") != null) {
            mTagPrefixes.add(attrs.getValue("prefix"));
        }
        mReader.skipSpaces();
        if (!mReader.matches("%>")) {
            throw new JSPException("JSP-DirectiveUnterminated");
        }
    }

    /** A jsp: action, the "&lt;jsp:" read; one the parser does not know is kept uninterpreted. */
    private void parseAction(OlsokJSPNode aParent, OlsokJSPMark aStart) throws JSPException
    {
        // The marker is the '<' of "<jsp:", taken before the opener was matched.
        StreamMarker marker = marker(aStart);
        OlsokJSPNode action;
        if (mReader.matches("include")) {
            action = new OlsokJSPNode.IncludeAction(parseAttributes(), marker, aParent);
        } else if (mReader.matches("forward")) {
            action = new OlsokJSPNode.ForwardAction(parseAttributes(), marker, aParent);
        } else if (mReader.matches("getProperty")) {
            action = new OlsokJSPNode.GetProperty(parseAttributes(), marker, aParent);
        } else if (mReader.matches("setProperty")) {
            action = new OlsokJSPNode.SetProperty(parseAttributes(), marker, aParent);
        } else if (mReader.matches("useBean")) {
            action = new OlsokJSPNode.UseBean(parseAttributes(), marker, aParent);
        } else if (mReader.matches("plugin")) {
            action = new OlsokJSPNode.PlugIn(parseAttributes(), marker, aParent);
        } else {
            // An unknown action keeps its full name, for example "jsp:text", so that its end tag
            // can be matched.
            String name = "jsp:" + mReader.parseToken();
            action = new OlsokJSPNode.UninterpretedTag(name, parseAttributes(), marker, aParent);
        }
        // The end tag is matched by the node's qualified name, for example "</jsp:forward>" for a
        // forward action.
        parseTagEnd(action, action.mQName);
    }

    /** A tag whose prefix is a tag library's, or false (nothing read) when there is none here. */
    private boolean parseCustomTag(OlsokJSPNode aParent, OlsokJSPMark aStart) throws JSPException
    {
        // Returns without reading when there is no '<', so no rewind is needed.
        if (mReader.peekChar() != '<') {
            return false;
        }
        mReader.nextChar();
        // A tag's name follows the '<' at once; a '<' ending the text starts none.
        String tagName = mReader.hasMoreInput() && Character.isLetter(mReader.peekChar()) ? mReader.parseToken() : "";
        int colon = tagName.indexOf(':');
        // A name without a colon, such as "div", or with an unknown prefix, such as "c:out" before
        // its taglib, is undone by rewinding to the '<'. The caller then reads it as template
        // text.
        if (colon == -1 || !mTagPrefixes.contains(tagName.substring(0, colon))) {
            mReader.reset(aStart);
            return false;
        }
        // Splits at the first colon: "pega:when" gives the prefix "pega" and the short name
        // "when".
        OlsokJSPNode tag = new OlsokJSPNode.CustomTag(parseAttributes(), tagName, tagName.substring(0, colon),
                                                      tagName.substring(colon + 1), marker(aStart), aParent);
        parseTagEnd(tag, tagName);
        return true;
    }

    /** The end of a tag's start: "/&gt;", or "&gt;" and the body, parsed as JSP, to the tag's end tag. */
    private void parseTagEnd(OlsokJSPNode aTag, String aTagName) throws JSPException
    {
        mReader.skipSpaces();
        // A self-closing tag gets no body.
        if (mReader.matches("/>")) {
            return;
        }
        if (!mReader.matches(">")) {
            throw new JSPException("JSP-MalformedTag\t" + aTagName);
        }
        // Each body element becomes a child of aTag. A nested tag with the same name is handled by
        // the recursive call and consumes its own end tag, so the first end tag seen at this level
        // closes aTag.
        while (mReader.hasMoreInput()) {
            if (mReader.matchesEndTag(aTagName)) {
                return;
            }
            parseElements(aTag);
        }
        // The input ended before the end tag was found.
        throw new JSPException("JSP-TagUnterminated\t<" + aTagName + ">");
    }

    /** "&lt;\%" stands for a literal "&lt;%" in template text. */
    private void parseTemplateText(OlsokJSPNode aParent, OlsokJSPMark aStart)
    {
        // The three characters "<\%" become the two characters "<%", placed before the content
        // read after them, so that "<\%x" yields text that starts "<%x".
        if (mReader.matches("<\\%")) {
            char[] content = mReader.nextContent();
            char[] text = new char[content.length + 2];
            text[0] = '<';
            text[1] = '%';
            System.arraycopy(content, 0, text, 2, content.length);
            new OlsokJSPNode.TemplateText(text, marker(aStart), aParent);
        } else {
            // Template text begins at start; that is where the '<' lies after a rejected custom
            // tag.
            new OlsokJSPNode.TemplateText(mReader.nextContent(), marker(aStart), aParent);
        }
    }

    /** name="value" pairs up to the first that no name starts. */
    private Attributes parseAttributes() throws JSPException
    {
        AttributesImpl attrs = new AttributesImpl();
        mReader.skipSpaces();
        // Stops at the first character that cannot start a name, such as '/', '>' or '%', and
        // leaves that character for the caller.
        for (String name = parseName(); name != null; name = parseName()) {
            mReader.skipSpaces();
            if (!mReader.matches("=")) {
                throw new JSPException("JSP-AttributeNoEqual\t" + name);
            }
            mReader.skipSpaces();
            // The character read must be a quote; the same character then closes the value.
            char quote = (char) mReader.nextChar();
            if (quote != '\'' && quote != '"') {
                throw new JSPException("JSP-AttributeNoQuote\t" + name);
            }
            // A request-time value "<%= ... %>" ends at "%>" and the quote, so it may hold the quote.
            boolean expression = mReader.matches("<%=");
            // For a double quote, the terminator of an expression is "%>\"". Quotes inside the
            // expression, as in "<%= m.get("a") %>", therefore do not end the value.
            String watch = expression ? "%>" + quote : String.valueOf(quote);
            OlsokJSPMark start = mReader.mark();
            OlsokJSPMark stop = mReader.skipUntilIgnoreEsc(watch);
            if (stop == null) {
                throw new JSPException("JSP-AttributeUnterminated\t" + watch);
            }
            // The mark after the opening quote (or after "<%=") and the mark at the terminator
            // bound the raw text, which is then unescaped.
            String value = parseQuoted(mReader.getText(start, stop));
            // An expression is stored with "<%=" and "%>" put back around it; SetProperty.getValue
            // recognises it by that prefix and strips it again.
            attrs.addAttribute("", name, name, "CDATA", expression ? StringUtils.concat(0, "<%=", value, "%>") : value);
            mReader.skipSpaces();
        }
        return attrs;
    }

    /** A name (a letter, '_' or ':', then also digits, '.' and '-'), or null when none starts here. */
    private String parseName()
    {
        char ch = (char) mReader.peekChar();
        // When no name starts here, nothing is consumed, and the attribute loop ends.
        if (!Character.isLetter(ch) && ch != '_' && ch != ':') {
            return null;
        }
        StringBuilder name = new StringBuilder();
        while (Character.isLetterOrDigit(ch) || ch == '.' || ch == '_' || ch == '-' || ch == ':') {
            name.append(ch);
            mReader.nextChar();
            ch = (char) mReader.peekChar();
        }
        return name.toString();
    }

    /** Decodes &amp;apos;, &amp;quot; and the backslash escapes \\, \", \' and \&gt; of an attribute value. */
    private static String parseQuoted(char[] aText)
    {
        StringBuilder buf = new StringBuilder(aText.length);
        for (int i = 0; i < aText.length; i++) {
            char ch = aText[i];
            // "&apos;" spans index i to i+5, so position i+5 must exist and must hold ';'. For
            // example, "it&apos;s" becomes "it's".
            if (ch == '&' && i + 5 < aText.length && aText[i + 5] == ';'
                && (new String(aText, i + 1, 4).equals("apos") || new String(aText, i + 1, 4).equals("quot"))) {
                // The first letter after '&' tells the two entities apart, because the test above
                // allows only "apos" and "quot".
                buf.append(aText[i + 1] == 'a' ? '\'' : '"');
                // Together with the loop's own increment, this skips all six characters of the
                // entity.
                i += 5;
            } else if (ch == '\\' && i + 1 < aText.length && "\\\"'>".indexOf(aText[i + 1]) >= 0) {
                buf.append(aText[++i]);
            } else {
                buf.append(ch);
            }
        }
        return buf.toString();
    }
}
