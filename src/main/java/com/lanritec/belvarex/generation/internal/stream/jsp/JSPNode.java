/*
 * Defines the node classes of a JSP parse tree and a double-dispatch walker over it. Each node's
 * constructor appends the node to its parent's body, so constructing nodes in document order
 * builds the tree. Each subclass's accept calls the Visitor overload for its own type. The base
 * Visitor's overloads only descend into bodies, so a visitor overrides just the kinds it handles.
 * Nodes.visit drives the walk and calls flushTextContent before every non-text node and at the
 * end, which lets a visitor batch runs of adjacent template text. Validated attribute values and
 * custom tag flags are attached later through setters.
 */
package com.lanritec.belvarex.generation.internal.stream.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.TryCatchFinally;
import javax.servlet.jsp.tagext.VariableInfo;

import org.xml.sax.Attributes;

/**
 * A node of the parse tree of a stream's JSP source. The parser builds the tree (each node adds
 * itself to the body of its parent), the validator fills in what the parser could not (the
 * request-time attributes, the tag data), the collector notes what each custom tag holds, and the
 * generator walks it with a {@link Visitor} to write the Java source of the stream.
 */
public abstract class JSPNode
{
    private static final String VERSION = ModuleVersion.register("$Id: JSPNode.java 69724 2013-09-24 19:19:02Z JaneDoe $");

    /** The element's name as written in the source ("jsp:include", "pega:reference"), or null. */
    protected final String mQName;
    /**
     * SAX attributes as parsed. Comments, scripting elements, template text, jsp:params and
     * jsp:fallback are built with null here.
     */
    protected final Attributes mAttrs;
    /**
     * Set only by the constructor; null on a tree's top node.
     */
    protected final JSPNode mParent;
    /**
     * Created by addChild on the first child. A leaf keeps null, which visitBody relies on.
     */
    protected Nodes mBody;
    /**
     * The raw characters of comments, scripting elements and template text; null for elements.
     */
    protected char[] mText;

    /**
     * The constructors are package-private, so only this package builds nodes. The parent records
     * the child before the subclass constructor has set its own fields.
     */
    JSPNode(String aQName, Attributes aAttrs, char[] aText, JSPNode aParent)
    {
        mQName = aQName;
        mAttrs = aAttrs;
        mText = aText;
        mParent = aParent;
        // The new child goes at the end of the parent's body, so children keep source order.
        if (aParent != null) {
            aParent.addChild(this);
        }
    }

    private void addChild(JSPNode aChild)
    {
        if (mBody == null) {
            mBody = new Nodes();
        }
        mBody.add(aChild);
    }

    /** Calls the visitor's method for this kind of node. */
    public abstract void accept(Visitor aVisitor) throws JSPException;

    public String getElementName()
    {
        return mQName;
    }

    public Attributes getAttributes()
    {
        return mAttrs;
    }

    /** The value of the named attribute as written in the source, or null when it is absent. */
    public String getAttributeVal(String aName)
    {
        // Returns null both for an absent attribute and for a node built without attributes.
        return mAttrs == null ? null : mAttrs.getValue(aName);
    }

    /** The nodes inside this element, or null when it has none. */
    public Nodes getBody()
    {
        return mBody;
    }

    /**
     * Replaces the whole body. The nodes set here keep whatever parent they were built with.
     */
    public void setBody(Nodes aBody)
    {
        mBody = aBody;
    }

    public JSPNode getParent()
    {
        return mParent;
    }

    public char[] getText()
    {
        return mText;
    }

    /*
    ** Kinds of nodes
    */

    /** The top of a parsed page; its body holds the page's elements. */
    public static class Root extends JSPNode
    {
        Root(Attributes aAttrs, JSPNode aParent)
        {
            // A root has no name and no text; its parent may be null or another node.
            super(null, aAttrs, null, aParent);
        }

        @Override
        public void accept(Visitor aVisitor) throws JSPException
        {
            aVisitor.visit(this);
        }
    }

    /** &lt;%@ page ... %&gt;; keeps the classes and packages its import attributes name. */
    public static class PageDirective extends JSPNode
    {
        /**
         * Keeps the import attributes in order, without removing duplicates.
         */
        private final List<String> mImports = new ArrayList<String>();

        PageDirective(Attributes aAttrs, JSPNode aParent)
        {
            super("page", aAttrs, null, aParent);
        }

        @Override
        public void accept(Visitor aVisitor) throws JSPException
        {
            aVisitor.visit(this);
        }

        /** Adds the comma separated imports of one import attribute, trimmed. */
        public void addImport(String aValue)
        {
            // Splits on every comma. "java.util.*, java.io.File" gives "java.util.*" and
            // "java.io.File"; "a," gives "a" and an empty entry; "" gives one empty entry.
            int start = 0;
            int comma;
            while ((comma = aValue.indexOf(',', start)) != -1) {
                mImports.add(aValue.substring(start, comma).trim());
                start = comma + 1;
            }
            mImports.add(aValue.substring(start).trim());
        }

        public List<String> getImports()
        {
            // Returns the list itself, so a caller's change is seen by later passes.
            return mImports;
        }
    }

    /** &lt;%@ include ... %&gt; */
    public static class IncludeDirective extends JSPNode
    {
        IncludeDirective(Attributes aAttrs, JSPNode aParent)
        {
            super("include", aAttrs, null, aParent);
        }

        @Override
        public void accept(Visitor aVisitor) throws JSPException
        {
            aVisitor.visit(this);
        }
    }

    /** &lt;%@ taglib ... %&gt; */
    public static class TaglibDirective extends JSPNode
    {
        TaglibDirective(Attributes aAttrs, JSPNode aParent)
        {
            super("taglib", aAttrs, null, aParent);
        }

        @Override
        public void accept(Visitor aVisitor) throws JSPException
        {
            aVisitor.visit(this);
        }
    }

    /** &lt;%-- ... --%&gt;; the text is the comment without its delimiters. */
    public static class Comment extends JSPNode
    {
        Comment(char[] aText, JSPNode aParent)
        {
            // A comment has no name and no attributes; only its text reaches a visitor.
            super(null, null, aText, aParent);
        }

        @Override
        public void accept(Visitor aVisitor) throws JSPException
        {
            aVisitor.visit(this);
        }
    }

    /** &lt;%! ... %&gt; */
    public static class Declaration extends JSPNode
    {
        Declaration(char[] aText, JSPNode aParent)
        {
            super(null, null, aText, aParent);
        }

        @Override
        public void accept(Visitor aVisitor) throws JSPException
        {
            aVisitor.visit(this);
        }
    }

    /** &lt;%= ... %&gt; */
    public static class Expression extends JSPNode
    {
        Expression(char[] aText, JSPNode aParent)
        {
            super(null, null, aText, aParent);
        }

        @Override
        public void accept(Visitor aVisitor) throws JSPException
        {
            aVisitor.visit(this);
        }
    }

    /** &lt;% ... %&gt; */
    public static class Scriptlet extends JSPNode
    {
        Scriptlet(char[] aText, JSPNode aParent)
        {
            super(null, null, aText, aParent);
        }

        @Override
        public void accept(Visitor aVisitor) throws JSPException
        {
            aVisitor.visit(this);
        }
    }

    /** &lt;jsp:param name= value= /&gt; */
    public static class ParamAction extends JSPNode
    {
        /**
         * Filled in after parsing; getAttributeVal still returns the raw source text.
         */
        private JSPAttribute mValue;

        ParamAction(Attributes aAttrs, JSPNode aParent)
        {
            super("jsp:param", aAttrs, null, aParent);
        }

        @Override
        public void accept(Visitor aVisitor) throws JSPException
        {
            aVisitor.visit(this);
        }

        public void setValue(JSPAttribute aValue)
        {
            mValue = aValue;
        }

        public JSPAttribute getValue()
        {
            return mValue;
        }
    }

    /** &lt;jsp:params&gt; of a plugin. */
    public static class ParamsAction extends JSPNode
    {
        ParamsAction(JSPNode aParent)
        {
            // jsp:params carries no attributes, only its body of jsp:param nodes.
            super("jsp:params", null, null, aParent);
        }

        @Override
        public void accept(Visitor aVisitor) throws JSPException
        {
            aVisitor.visit(this);
        }
    }

    /** &lt;jsp:fallback&gt; of a plugin; its body is kept as template text. */
    public static class FallBackAction extends JSPNode
    {
        FallBackAction(JSPNode aParent)
        {
            super("jsp:fallback", null, null, aParent);
        }

        @Override
        public void accept(Visitor aVisitor) throws JSPException
        {
            aVisitor.visit(this);
        }
    }

    /** &lt;jsp:include page= /&gt; */
    public static class IncludeAction extends JSPNode
    {
        /**
         * Null until the validated page attribute is set.
         */
        private JSPAttribute mPage;

        IncludeAction(Attributes aAttrs, JSPNode aParent)
        {
            super("jsp:include", aAttrs, null, aParent);
        }

        @Override
        public void accept(Visitor aVisitor) throws JSPException
        {
            aVisitor.visit(this);
        }

        public void setPage(JSPAttribute aPage)
        {
            mPage = aPage;
        }

        public JSPAttribute getPage()
        {
            return mPage;
        }
    }

    /** &lt;jsp:forward page= /&gt; */
    public static class ForwardAction extends JSPNode
    {
        /**
         * Null until the validated page attribute is set; getAttributeVal still returns the raw
         * text.
         */
        private JSPAttribute mPage;

        ForwardAction(Attributes aAttrs, JSPNode aParent)
        {
            super("jsp:forward", aAttrs, null, aParent);
        }

        @Override
        public void accept(Visitor aVisitor) throws JSPException
        {
            aVisitor.visit(this);
        }

        public void setPage(JSPAttribute aPage)
        {
            mPage = aPage;
        }

        public JSPAttribute getPage()
        {
            return mPage;
        }
    }

    /** &lt;jsp:getProperty name= property= /&gt; */
    public static class GetProperty extends JSPNode
    {
        GetProperty(Attributes aAttrs, JSPNode aParent)
        {
            super("jsp:getProperty", aAttrs, null, aParent);
        }

        @Override
        public void accept(Visitor aVisitor) throws JSPException
        {
            aVisitor.visit(this);
        }
    }

    /** &lt;jsp:setProperty name= property= value= param= /&gt; */
    public static class SetProperty extends JSPNode
    {
        /**
         * Null until the validated value is set.
         */
        private JSPAttribute mValue;

        SetProperty(Attributes aAttrs, JSPNode aParent)
        {
            super("jsp:setProperty", aAttrs, null, aParent);
        }

        @Override
        public void accept(Visitor aVisitor) throws JSPException
        {
            aVisitor.visit(this);
        }

        public void setValue(JSPAttribute aValue)
        {
            mValue = aValue;
        }

        public JSPAttribute getValue()
        {
            return mValue;
        }
    }

    /** &lt;jsp:useBean id= ... &gt; */
    public static class UseBean extends JSPNode
    {
        /**
         * Null until the validated beanName attribute is set.
         */
        private JSPAttribute mBeanName;

        UseBean(Attributes aAttrs, JSPNode aParent)
        {
            super("jsp:useBean", aAttrs, null, aParent);
        }

        @Override
        public void accept(Visitor aVisitor) throws JSPException
        {
            aVisitor.visit(this);
        }

        public void setBeanName(JSPAttribute aBeanName)
        {
            mBeanName = aBeanName;
        }

        public JSPAttribute getBeanName()
        {
            return mBeanName;
        }
    }

    /** &lt;jsp:plugin ... &gt; */
    public static class PlugIn extends JSPNode
    {
        /**
         * The two request-time capable sizes of a plugin, each null until set.
         */
        private JSPAttribute mHeight;
        private JSPAttribute mWidth;

        PlugIn(Attributes aAttrs, JSPNode aParent)
        {
            super("jsp:plugin", aAttrs, null, aParent);
        }

        @Override
        public void accept(Visitor aVisitor) throws JSPException
        {
            aVisitor.visit(this);
        }

        public void setHeight(JSPAttribute aHeight)
        {
            mHeight = aHeight;
        }

        public JSPAttribute getHeight()
        {
            return mHeight;
        }

        public void setWidth(JSPAttribute aWidth)
        {
            mWidth = aWidth;
        }

        public JSPAttribute getWidth()
        {
            return mWidth;
        }
    }

    /** An element of no tag library, kept as it stands. */
    public static class UninterpretedTag extends JSPNode
    {
        UninterpretedTag(String aQName, Attributes aAttrs, JSPNode aParent)
        {
            // An uninterpreted element keeps its qualified name and attributes so that a visitor
            // can write them back out.
            super(aQName, aAttrs, null, aParent);
        }

        @Override
        public void accept(Visitor aVisitor) throws JSPException
        {
            aVisitor.visit(this);
        }
    }

    /** A tag of a tag library (pega:..., p:..., or one a taglib directive names). */
    public static class CustomTag extends JSPNode
    {
        private final String mPrefix;
        private final String mShortName;
        /**
         * May be null; all three implements flags are then false.
         */
        private final Class mTagHandlerClass;
        private final TagInfo mTagInfo;
        /**
         * Filled after parsing; while it is null getVarInfo returns null.
         */
        private TagData mTagData;
        /**
         * The validated attributes, null until setJspAttributes is called.
         */
        private JSPAttribute[] mJspAttrs;
        /**
         * Null until a later pass names the pool.
         */
        private String mTagHandlerPoolName;
        /**
         * This flag and the four below are false until a later pass sets them.
         */
        private boolean mScriptless;
        private boolean mHasUseBean;
        private boolean mHasIncludeAction;
        private boolean mHasSetProperty;
        private boolean mHasScriptingVars;
        private final boolean mImplementsIterationTag;
        private final boolean mImplementsBodyTag;
        private final boolean mImplementsTryCatchFinally;

        CustomTag(Attributes aAttrs, String aQName, String aPrefix, String aShortName, Class aTagHandlerClass, TagInfo aTagInfo, JSPNode aParent)
        {
            super(aQName, aAttrs, null, aParent);
            mPrefix = aPrefix;
            mShortName = aShortName;
            mTagHandlerClass = aTagHandlerClass;
            mTagInfo = aTagInfo;
            // Computed once, because the handler class cannot change. BodyTag extends IterationTag
            // in the JSP API, so a body tag handler reports both.
            mImplementsIterationTag = aTagHandlerClass != null && IterationTag.class.isAssignableFrom(aTagHandlerClass);
            mImplementsBodyTag = aTagHandlerClass != null && BodyTag.class.isAssignableFrom(aTagHandlerClass);
            mImplementsTryCatchFinally = aTagHandlerClass != null && TryCatchFinally.class.isAssignableFrom(aTagHandlerClass);
        }

        /** True when the tag's handler class may repeat its body (doAfterBody). */
        public boolean implementsIterationTag()
        {
            return mImplementsIterationTag;
        }

        /** True when the tag's handler class takes its body's content (doInitBody, setBodyContent). */
        public boolean implementsBodyTag()
        {
            return mImplementsBodyTag;
        }

        /** True when the tag's handler class is told of exceptions (doCatch, doFinally). */
        public boolean implementsTryCatchFinally()
        {
            return mImplementsTryCatchFinally;
        }

        @Override
        public void accept(Visitor aVisitor) throws JSPException
        {
            aVisitor.visit(this);
        }

        /** The tag's full name, prefix included ("pega:reference"). */
        public String getName()
        {
            // Returns the same qualified name as getElementName.
            return mQName;
        }

        public String getPrefix()
        {
            return mPrefix;
        }

        public String getShortName()
        {
            return mShortName;
        }

        public Class getTagHandlerClass()
        {
            return mTagHandlerClass;
        }

        public TagInfo getTagInfo()
        {
            return mTagInfo;
        }

        public void setTagData(TagData aTagData)
        {
            mTagData = aTagData;
        }

        public TagData getTagData()
        {
            return mTagData;
        }

        public void setJspAttributes(JSPAttribute[] aJspAttrs)
        {
            mJspAttrs = aJspAttrs;
        }

        public JSPAttribute[] getJspAttributes()
        {
            return mJspAttrs;
        }

        /** The scripting variables the tag's extra info declares for its tag data, or null. */
        public VariableInfo[] getVarInfo()
        {
            // Both the tag info and the tag data are needed. A caller that runs before the tag
            // data is set must handle null.
            if (mTagInfo == null || mTagData == null) {
                return null;
            }
            // TagInfo.getVariableInfo asks the tag's extra-info class, when it has one, for the
            // variables these attribute values declare.
            return mTagInfo.getVariableInfo(mTagData);
        }

        /** The scripting variables the tag library descriptor declares for the tag, or null. */
        public TagVariableInfo[] getTagVariableInfos()
        {
            // These are the variable entries written in the tag library descriptor itself, as
            // distinct from those computed by getVarInfo.
            return mTagInfo == null ? null : mTagInfo.getTagVariableInfos();
        }

        public void setTagHandlerPoolName(String aName)
        {
            mTagHandlerPoolName = aName;
        }

        public String getTagHandlerPoolName()
        {
            return mTagHandlerPoolName;
        }

        public void setScriptless(boolean aScriptless)
        {
            mScriptless = aScriptless;
        }

        public boolean isScriptless()
        {
            return mScriptless;
        }

        public void setHasUseBean(boolean aHasUseBean)
        {
            mHasUseBean = aHasUseBean;
        }

        public boolean hasUseBean()
        {
            return mHasUseBean;
        }

        public void setHasIncludeAction(boolean aHasIncludeAction)
        {
            mHasIncludeAction = aHasIncludeAction;
        }

        public boolean hasIncludeAction()
        {
            return mHasIncludeAction;
        }

        public void setHasSetProperty(boolean aHasSetProperty)
        {
            mHasSetProperty = aHasSetProperty;
        }

        public boolean hasSetProperty()
        {
            return mHasSetProperty;
        }

        public void setHasScriptingVars(boolean aHasScriptingVars)
        {
            mHasScriptingVars = aHasScriptingVars;
        }

        public boolean hasScriptingVars()
        {
            return mHasScriptingVars;
        }
    }

    /** Text outside of any JSP element. */
    public static class TemplateText extends JSPNode
    {
        TemplateText(char[] aText, JSPNode aParent)
        {
            super(null, null, aText, aParent);
        }

        @Override
        public void accept(Visitor aVisitor) throws JSPException
        {
            aVisitor.visit(this);
        }

        /** True when the text holds nothing but spaces and control characters. */
        public boolean isWhitespace()
        {
            // Counts a character as blank when it is either whitespace or a space character. A
            // non-breaking space (U+00A0) fails isWhitespace but passes isSpaceChar, so it counts
            // as blank. Empty text returns true.
            for (int charIdx = 0; charIdx < mText.length; charIdx++) {
                if (!Character.isWhitespace(mText[charIdx]) && !Character.isSpaceChar(mText[charIdx])) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * An attribute's value once validated: the text of a request-time expression (without
     * "&lt;%=" and "%&gt;") or the literal value.
     */
    public static class JSPAttribute
    {
        private final String mName;
        private final String mValue;
        /**
         * When true, mValue is Java expression text to splice into generated code; when false, it
         * is the literal value.
         */
        private final boolean mExpression;

        public JSPAttribute(String aName, String aValue, boolean aExpression)
        {
            mName = aName;
            mValue = aValue;
            mExpression = aExpression;
        }

        public String getName()
        {
            return mName;
        }

        public String getValue()
        {
            return mValue;
        }

        public boolean isExpression()
        {
            return mExpression;
        }
    }

    /** An ordered list of sibling nodes. */
    public static class Nodes
    {
        /**
         * Insertion order is visiting order.
         */
        private final List<JSPNode> mList = new ArrayList<JSPNode>();

        public Nodes()
        {
        }

        /** The nodes of a parsed page: just its root. */
        public Nodes(Root aRoot)
        {
            // Gives a one-element list, so a walk can start at a page's root.
            mList.add(aRoot);
        }

        public void add(JSPNode aNode)
        {
            mList.add(aNode);
        }

        public int size()
        {
            return mList.size();
        }

        public JSPNode getNode(int aIndex)
        {
            // Indexes here start at 0. An index out of range throws IndexOutOfBoundsException.
            return mList.get(aIndex);
        }

        /**
         * Visits each node in turn. Text that the visitor has gathered is flushed before an
         * element that is not text and at the end of the list, so generated code keeps the order
         * of the source.
         */
        public void visit(Visitor aVisitor) throws JSPException
        {
            // The size is read on each pass, so nodes added during the walk are visited too. For
            // the nodes text, text, scriptlet, text, the visitor flushes before the scriptlet and
            // once at the end, so the first two texts reach it as one run.
            for (int nodeIdx = 0; nodeIdx < mList.size(); nodeIdx++) {
                JSPNode node = mList.get(nodeIdx);
                // Template text skips the flush so that adjacent text nodes accumulate in the
                // visitor.
                if (!(node instanceof TemplateText)) {
                    aVisitor.flushTextContent();
                }
                node.accept(aVisitor);
            }
            // This flush runs even for an empty list or one that ends with an element, when there
            // may be nothing to write.
            aVisitor.flushTextContent();
        }
    }

    /**
     * Walks a tree of nodes. Each visit method by default visits the node's body; a visitor
     * overrides the methods of the kinds of nodes it handles.
     */
    public static class Visitor
    {
        /** Visits the body of the node, if it has one. */
        public void visitBody(JSPNode aNode) throws JSPException
        {
            // Leaves have a null body, so nothing is visited for them.
            if (aNode.getBody() != null) {
                aNode.getBody().visit(this);
            }
        }

        /** Writes out the text a generating visitor has gathered; nothing by default. */
        void flushTextContent()
        {
        }

        /**
         * These overloads are package-private, so a visitor can only override them from within
         * this package.
         */
        void visit(Root aNode) throws JSPException
        {
            visitBody(aNode);
        }

        void visit(PageDirective aNode) throws JSPException
        {
            visitBody(aNode);
        }

        void visit(IncludeDirective aNode) throws JSPException
        {
            visitBody(aNode);
        }

        void visit(TaglibDirective aNode) throws JSPException
        {
            visitBody(aNode);
        }

        void visit(Comment aNode) throws JSPException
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

        void visit(ParamAction aNode) throws JSPException
        {
            visitBody(aNode);
        }

        void visit(ParamsAction aNode) throws JSPException
        {
            visitBody(aNode);
        }

        void visit(FallBackAction aNode) throws JSPException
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
            // By default a custom tag's content is still walked, so nested tags and text are
            // reached without an override.
            visitBody(aNode);
        }

        void visit(TemplateText aNode) throws JSPException
        {
            // Template text is built with no body, so by default visiting it does nothing.
            visitBody(aNode);
        }
    }
}
