/*
 * Forms a tree linked by first-child, next-sibling and parent pointers, grown only through child
 * and setNext while BatchXMLHandler parses. Each node accumulates over all occurrences: the
 * attribute set only grows, and a list flag once set stays set. The first non-empty text is kept
 * as the sample value, and each new text widens the type through typeOf and mergeTypes.
 */
package com.lanritec.belvarex.integration.engine.internal.mapping.xml;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashSet;

/**
 * A node of the document model that {@link BatchXMLHandler} builds from sample XML documents:
 * one node per element name at each place of the documents, merged over all occurrences and all
 * samples. A node knows whether the element repeats under its parent (a list), the attributes
 * any occurrence had ("{uri}local"), the text of a leaf element and the type that text has in all
 * occurrences. Children are reached through {@link #getFirstChild()} and {@link #getNext()}.
 */
public class PRPCXMLNode
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private String mName;
    private final String mUri;
    private final PRPCXMLNode mParent;
    private final Integer mNameIndex;

    private PRPCXMLNode mFirstChild;
    private PRPCXMLNode mLastChild;
    private PRPCXMLNode mNext;

    private final HashSet<String> mAttributes = new HashSet<String>();
    private boolean mIsList = false;
    private boolean mHasChildElements = false;
    private String mValue;
    private String mType;

    PRPCXMLNode(String aName, String aUri, PRPCXMLNode aParent)
    {
        mName = aName;
        mUri = aUri == null ? "" : aUri;
        mParent = aParent;

        // an element nested in elements of its own name is told apart by how many there are
        int sameNamed = 0;
        // Ancestors are counted by name only, ignoring the namespace. In a/b/a the inner a gets 1,
        // and in a/a/a the innermost gets 2; with no same-named ancestor the index is null.
        for (PRPCXMLNode ancestor = aParent; ancestor != null; ancestor = ancestor.mParent)
        {
            if (aName.equals(ancestor.mName))
            {
                ++sameNamed;
            }
        }
        mNameIndex = sameNamed > 0 ? Integer.valueOf(sameNamed) : null;
    }

    /** The element's local name. */
    public String getName()
    {
        return mName;
    }

    /**
     * Later child lookups in the parent use the new name. The name index, computed at
     * construction, is not recomputed.
     */
    public void setName(String aName)
    {
        mName = aName;
    }

    /** The element's namespace URI, empty for none. */
    public String getUri()
    {
        return mUri;
    }

    /**
     * How many enclosing elements have this element's name, null when none has: the
     * element is told apart from them by this number.
     */
    public Integer getNameIndex()
    {
        return mNameIndex;
    }

    /** True when the element occurs more than once under one parent element. */
    public boolean isList()
    {
        return mIsList;
    }

    /** The attributes of the element, each as "{uri}local". */
    public HashSet<String> getAttributes()
    {
        // The live set is returned, so changes made by a caller alter the node.
        return mAttributes;
    }

    /** The text of the element as first met, null for an element without text. */
    public String getValue()
    {
        return mValue;
    }

    /**
     * The XML Schema type all texts of a leaf element have ("boolean", "integer", "decimal" or
     * "string"); null for an element that holds elements or never holds text.
     */
    public String getType()
    {
        // Once any occurrence has had child elements the type is hidden, even if other occurrences
        // held text.
        return mHasChildElements ? null : mType;
    }

    public PRPCXMLNode getFirstChild()
    {
        return mFirstChild;
    }

    /** The next element of the same parent (or the next document element). */
    public PRPCXMLNode getNext()
    {
        return mNext;
    }

    PRPCXMLNode getParent()
    {
        return mParent;
    }

    /** The child of the given name and namespace, made and appended when there is none yet. */
    PRPCXMLNode child(String aName, String aUri)
    {
        // Set before the lookup, so every call marks this node as holding elements, whether the
        // child is new or found.
        mHasChildElements = true;
        String uri = aUri == null ? "" : aUri;
        // Children are matched by namespace and name and kept in order of first appearance, each
        // new one appended after mLastChild.
        for (PRPCXMLNode node = mFirstChild; node != null; node = node.mNext)
        {
            if (node.mUri.equals(uri) && aName.equals(node.mName))
            {
                return node;
            }
        }
        PRPCXMLNode node = new PRPCXMLNode(aName, uri, this);
        if (mLastChild == null)
        {
            mFirstChild = node;
        }
        else
        {
            mLastChild.mNext = node;
        }
        mLastChild = node;
        return node;
    }

    /** Links a following sibling (a further document element). */
    void setNext(PRPCXMLNode aNext)
    {
        mNext = aNext;
    }

    void markList()
    {
        mIsList = true;
    }

    void addAttribute(String aUri, String aLocalName)
    {
        mAttributes.add("{" + (aUri == null ? "" : aUri) + "}" + aLocalName);
    }

    /** Records the text of one occurrence of a leaf element. */
    void addText(String aText)
    {
        // Empty text changes neither the value nor the type, so a leaf that is empty in some
        // samples keeps the type of the others.
        if (aText.length() == 0)
        {
            return;
        }
        if (mValue == null)
        {
            mValue = aText;
        }
        mType = mergeTypes(mType, typeOf(aText));
    }

    private static String typeOf(String aText)
    {
        // Only the exact texts "true" and "false" count, so "True" is a string. "42" and "-7" are
        // integers, "3.", "-0.5" and ".5" are decimals, and "1e3" or "1,5" fall through to string.
        if ("true".equals(aText) || "false".equals(aText))
        {
            return "boolean";
        }
        if (aText.matches("[+-]?\\d+"))
        {
            return "integer";
        }
        if (aText.matches("[+-]?(\\d+\\.\\d*|\\.\\d+)"))
        {
            return "decimal";
        }
        return "string";
    }

    private static String mergeTypes(String aKnown, String aNew)
    {
        // The first type is taken as it is. Integer and decimal widen to decimal, e.g. texts "1"
        // then "2.5" give decimal. Any other mix, such as boolean with integer, gives string, and
        // string never narrows again.
        if (aKnown == null || aKnown.equals(aNew))
        {
            return aNew;
        }
        if (("integer".equals(aKnown) && "decimal".equals(aNew)) || ("decimal".equals(aKnown) && "integer".equals(aNew)))
        {
            return "decimal";
        }
        return "string";
    }
}
