/*
 * Models the tree that OlsokJSPParser builds from a rule's JSP source, with one subclass per kind
 * of element: declarations, expressions, scriptlets, jsp: actions, tag-library tags and template
 * text. Each node holds a qualified name, SAX attributes, raw text and a stream marker, and any of
 * these may be null depending on its kind. Nodes are linked by their constructor, which appends
 * the new node to its parent's body, so children keep the order in which the parser created them.
 * A Visitor walks the tree by double dispatch: Nodes.visit calls accept on each node, and accept
 * calls the visitor's overload for that node's class. The default overloads only descend into the
 * body.
 */
package com.lanritec.belvarex.exec.internal.util.pmd;

import com.lanritec.belvarex.exec.external.util.pmd.OlsokPRJavaAnalyzerBase.StreamMarker;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * A node of the parse tree that the JSP parser of the PMD analyzers builds from a rule's stream.
 * Each node knows where it stands in the stream (its marker), so that the Java generated from it
 * can be traced back to the rule's line. The parser builds the tree (each node adds itself to the
 * body of its parent) and the generator walks it with a {@link Visitor}.
 */
abstract class OlsokJSPNode
{
    public static final String VERSION = ModuleVersion.register("$Id: OlsokJSPNode.java $");

    /**
     * Null for the root, scripts and template text; for actions it is the fixed "jsp:..." name,
     * and for custom tags it is the name with its prefix. It is package-visible because the parser
     * matches the end tag against it.
     */
    final String mQName;
    private final Attributes mAttrs;
    private final char[] mText;
    private final StreamMarker mMarker;
    /**
     * Stays null for a node without children, which visitBody tests; the first child's constructor
     * creates it.
     */
    private Nodes mBody;

    /**
     * A null aParent leaves the node detached; the parser passes one only for a Root created
     * without a parent.
     */
    OlsokJSPNode(String aQName, Attributes aAttrs, char[] aText, StreamMarker aMarker, OlsokJSPNode aParent)
    {
        mQName = aQName;
        mAttrs = aAttrs;
        mText = aText;
        mMarker = aMarker;
        if (aParent != null) {
            // Only the first child creates the list, and later siblings are appended to it. The
            // parser creates nodes as it reads, so the list is in source order.
            if (aParent.mBody == null) {
                aParent.mBody = new Nodes();
            }
            aParent.mBody.mList.add(this);
        }
    }

    /** Calls the visitor's method for this kind of node. */
    abstract void accept(Visitor aVisitor) throws JSPException;

    Attributes getAttributes()
    {
        return mAttrs;
    }

    /** The value of the named attribute as written in the source, or null when it is absent. */
    String getAttributeVal(String aName)
    {
        // Root, script and text nodes have no attributes, so this returns null for them rather
        // than throwing.
        return mAttrs == null ? null : mAttrs.getValue(aName);
    }

    char[] getText()
    {
        return mText;
    }

    /** Where the node's text (or the element) begins in the stream. */
    StreamMarker getMarker()
    {
        return mMarker;
    }

    /*
    ** Kinds of nodes
    */

    /** The top of a parsed page; its body holds the page's elements. */
    static class Root extends OlsokJSPNode
    {
        Root(OlsokJSPNode aParent)
        {
            // Has no name, attributes, text or marker; only its body carries content.
            super(null, null, null, null, aParent);
        }

        /**
         * Inside accept, the static type of this is Root, so overload resolution picks
         * visit(Root). Every subclass repeats this body so that its own overload is chosen.
         */
        @Override
        void accept(Visitor aVisitor) throws JSPException
        {
            aVisitor.visit(this);
        }
    }

    /** &lt;%! ... %&gt; */
    static class Declaration extends OlsokJSPNode
    {
        Declaration(char[] aText, StreamMarker aMarker, OlsokJSPNode aParent)
        {
            super(null, null, aText, aMarker, aParent);
        }

        @Override
        void accept(Visitor aVisitor) throws JSPException
        {
            aVisitor.visit(this);
        }
    }

    /** &lt;%= ... %&gt; */
    static class Expression extends OlsokJSPNode
    {
        Expression(char[] aText, StreamMarker aMarker, OlsokJSPNode aParent)
        {
            super(null, null, aText, aMarker, aParent);
        }

        @Override
        void accept(Visitor aVisitor) throws JSPException
        {
            aVisitor.visit(this);
        }
    }

    /** &lt;% ... %&gt; */
    static class Scriptlet extends OlsokJSPNode
    {
        Scriptlet(char[] aText, StreamMarker aMarker, OlsokJSPNode aParent)
        {
            super(null, null, aText, aMarker, aParent);
        }

        @Override
        void accept(Visitor aVisitor) throws JSPException
        {
            aVisitor.visit(this);
        }
    }

    /** &lt;jsp:include page= ... &gt; */
    static class IncludeAction extends OlsokJSPNode
    {
        IncludeAction(Attributes aAttrs, StreamMarker aMarker, OlsokJSPNode aParent)
        {
            // The fixed name is what parseTagEnd looks for as the end tag, for example
            // "</jsp:include>".
            super("jsp:include", aAttrs, null, aMarker, aParent);
        }

        @Override
        void accept(Visitor aVisitor) throws JSPException
        {
            aVisitor.visit(this);
        }
    }

    /** &lt;jsp:forward page= ... &gt; */
    static class ForwardAction extends OlsokJSPNode
    {
        ForwardAction(Attributes aAttrs, StreamMarker aMarker, OlsokJSPNode aParent)
        {
            super("jsp:forward", aAttrs, null, aMarker, aParent);
        }

        @Override
        void accept(Visitor aVisitor) throws JSPException
        {
            aVisitor.visit(this);
        }
    }

    /** &lt;jsp:getProperty name= property= /&gt; */
    static class GetProperty extends OlsokJSPNode
    {
        GetProperty(Attributes aAttrs, StreamMarker aMarker, OlsokJSPNode aParent)
        {
            super("jsp:getProperty", aAttrs, null, aMarker, aParent);
        }

        @Override
        void accept(Visitor aVisitor) throws JSPException
        {
            aVisitor.visit(this);
        }
    }

    /** &lt;jsp:setProperty name= property= value= /&gt;; the value is a request-time expression or a literal. */
    static class SetProperty extends OlsokJSPNode
    {
        SetProperty(Attributes aAttrs, StreamMarker aMarker, OlsokJSPNode aParent)
        {
            super("jsp:setProperty", aAttrs, null, aMarker, aParent);
        }

        @Override
        void accept(Visitor aVisitor) throws JSPException
        {
            aVisitor.visit(this);
        }

        /** The value attribute, or null when there is none. */
        JSPAttribute getValue()
        {
            // The parser stores a request-time value with "<%=" and "%>" still around it. So a
            // value starting with "<%=" loses 3 characters in front and 2 at the end: "<%= x %>"
            // becomes " x ", flagged as an expression.
            String value = getAttributeVal("value");
            if (value == null) {
                return null;
            }
            if (value.startsWith("<%=")) {
                return new JSPAttribute(value.substring(3, value.length() - 2), true);
            }
            return new JSPAttribute(value, false);
        }
    }

    /** &lt;jsp:useBean id= ... &gt; */
    static class UseBean extends OlsokJSPNode
    {
        UseBean(Attributes aAttrs, StreamMarker aMarker, OlsokJSPNode aParent)
        {
            super("jsp:useBean", aAttrs, null, aMarker, aParent);
        }

        @Override
        void accept(Visitor aVisitor) throws JSPException
        {
            aVisitor.visit(this);
        }
    }

    /** &lt;jsp:plugin ... &gt; */
    static class PlugIn extends OlsokJSPNode
    {
        PlugIn(Attributes aAttrs, StreamMarker aMarker, OlsokJSPNode aParent)
        {
            super("jsp:plugin", aAttrs, null, aMarker, aParent);
        }

        @Override
        void accept(Visitor aVisitor) throws JSPException
        {
            aVisitor.visit(this);
        }
    }

    /** A jsp: element that is no action the parser knows, kept as it stands. */
    static class UninterpretedTag extends OlsokJSPNode
    {
        UninterpretedTag(String aQName, Attributes aAttrs, StreamMarker aMarker, OlsokJSPNode aParent)
        {
            super(aQName, aAttrs, null, aMarker, aParent);
        }

        @Override
        void accept(Visitor aVisitor) throws JSPException
        {
            aVisitor.visit(this);
        }
    }

    /** A tag of a tag library (pega:..., p:..., or one a taglib directive names). */
    static class CustomTag extends OlsokJSPNode
    {
        /**
         * The part of the name before its first colon, for example "pega" in "pega:when".
         */
        private final String mPrefix;
        /**
         * The part after the first colon, for example "when".
         */
        private final String mShortName;

        CustomTag(Attributes aAttrs, String aQName, String aPrefix, String aShortName, StreamMarker aMarker, OlsokJSPNode aParent)
        {
            super(aQName, aAttrs, null, aMarker, aParent);
            mPrefix = aPrefix;
            mShortName = aShortName;
        }

        @Override
        void accept(Visitor aVisitor) throws JSPException
        {
            aVisitor.visit(this);
        }

        /** The tag's full name, prefix included ("pega:when"). */
        String getName()
        {
            return mQName;
        }

        String getPrefix()
        {
            return mPrefix;
        }

        String getShortName()
        {
            return mShortName;
        }

        /**
         * The tag's handler class, which only the tag library's descriptor names: the parser
         * reads the stream without it and loads none, so this is null.
         */
        Class getTagHandlerClass()
        {
            return null;
        }
    }

    /** Text outside of any JSP element. */
    static class TemplateText extends OlsokJSPNode
    {
        TemplateText(char[] aText, StreamMarker aMarker, OlsokJSPNode aParent)
        {
            super(null, null, aText, aMarker, aParent);
        }

        @Override
        void accept(Visitor aVisitor) throws JSPException
        {
            aVisitor.visit(this);
        }
    }

    /** An attribute's value: the text of a request-time expression (without "&lt;%=" and "%&gt;") or the literal. */
    static class JSPAttribute
    {
        private final String mValue;
        private final boolean mExpression;

        /**
         * For an expression, aValue is the text between "<%=" and "%>", with surrounding spaces
         * kept.
         */
        JSPAttribute(String aValue, boolean aExpression)
        {
            mValue = aValue;
            mExpression = aExpression;
        }

        String getValue()
        {
            return mValue;
        }

        boolean isExpression()
        {
            return mExpression;
        }
    }

    /** An ordered list of sibling nodes. */
    static class Nodes
    {
        /**
         * Appended to only by node constructors, or by the Root constructor of Nodes, so iteration
         * follows source order.
         */
        private final List<OlsokJSPNode> mList = new ArrayList<OlsokJSPNode>();

        Nodes()
        {
        }

        /** The nodes of a parsed page: just its root. */
        Nodes(Root aRoot)
        {
            // The parser returns the root wrapped in a list of one, so visiting the list starts at
            // the root and then goes through the page.
            mList.add(aRoot);
        }

        /**
         * Visits each node in turn. Text that the visitor has gathered is flushed before an
         * element that is not text and at the end of the list.
         */
        void visit(Visitor aVisitor) throws JSPException
        {
            // Only non-text nodes trigger a flush. Consecutive TemplateText nodes therefore build
            // up in the visitor as one run, and that run is written before the next element's own
            // output.
            for (OlsokJSPNode node : mList) {
                if (!(node instanceof TemplateText)) {
                    aVisitor.flushTextContent();
                }
                node.accept(aVisitor);
            }
            // Flushes text left at the end of a body before control returns to the parent's loop,
            // so text inside a tag is not merged with text after it.
            aVisitor.flushTextContent();
        }
    }

    /**
     * Walks a tree of nodes. Each visit method by default visits the node's body; a visitor
     * overrides the methods of the kinds of nodes it handles.
     */
    static class Visitor
    {
        /** Visits the body of the node, if it has one. */
        void visitBody(OlsokJSPNode aNode) throws JSPException
        {
            // Leaves have no body, so for them every default visit does nothing.
            if (aNode.mBody != null) {
                aNode.mBody.visit(this);
            }
        }

        /** Writes out the text a generating visitor has gathered; nothing by default. */
        void flushTextContent()
        {
        }

        /**
         * Each default overload only descends into the body. A subclass that overrides one must
         * call visitBody itself if it still wants the children visited.
         */
        void visit(Root aNode) throws JSPException
        {
            visitBody(aNode);
        }

        void visit(Declaration aNode) throws JSPException
        {
            visitBody(aNode);
        }

        void visit(Expression aNode) throws JSPException
        {
            visitBody(aNode);
        }

        void visit(Scriptlet aNode) throws JSPException
        {
            visitBody(aNode);
        }

        void visit(IncludeAction aNode) throws JSPException
        {
            visitBody(aNode);
        }

        void visit(ForwardAction aNode) throws JSPException
        {
            visitBody(aNode);
        }

        void visit(GetProperty aNode) throws JSPException
        {
            visitBody(aNode);
        }

        void visit(SetProperty aNode) throws JSPException
        {
            visitBody(aNode);
        }

        void visit(UseBean aNode) throws JSPException
        {
            visitBody(aNode);
        }

        void visit(PlugIn aNode) throws JSPException
        {
            visitBody(aNode);
        }

        void visit(UninterpretedTag aNode) throws JSPException
        {
            visitBody(aNode);
        }

        void visit(CustomTag aNode) throws JSPException
        {
            visitBody(aNode);
        }

        /**
         * The parser never makes TemplateText a parent, so this default returns without visiting
         * anything.
         */
        void visit(TemplateText aNode) throws JSPException
        {
            visitBody(aNode);
        }
    }
}
