/*
 * Stands in for a complex type that is known only by namespace and name. Every content query gets
 * a fixed empty answer: null for the model group, base type and SOAP array type, an empty list for
 * attributes, substitutes, facets and annotations, and an empty string for the text values. Only
 * the name, the namespace and the abstract flag come from the constructor, and the unique ID is
 * derived from the first two. Instances never change after construction.
 */
package com.lanritec.belvarex.integration.config.internal.mapping.xsd;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.services.xsd.XSDComplexTypeDefinition;
import com.lanritec.belvarex.pub.services.xsd.XSDComponent;
import com.lanritec.belvarex.pub.services.xsd.XSDComponentList;
import com.lanritec.belvarex.pub.services.xsd.XSDModelGroupDefinition;
import com.lanritec.belvarex.pub.services.xsd.XSDModelGroupReference;
import com.lanritec.belvarex.pub.services.xsd.XSDTypeDefinition;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.namespace.QName;

/**
 * A complex type known only by its reference: an element of a WSDL message names a type that no
 * loaded schema defines. The rule generators give it a class of that name with no content: no
 * model group, no attributes, no base type, no substitutes.
 */
public class XSDComplexTypeDefinitionImpl implements XSDComplexTypeDefinition
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * One shared list serves every empty collection. It has no state, so all instances and all of
     * its callers can use it.
     */
    private static final XSDComponentList EMPTY = new XSDComponentList()
    {
        @Override
        public int size()
        {
            return 0;
        }

        @Override
        public XSDComponent get(int aIndex)
        {
            // Any index fails, for example get(0) throws with the message Index: 0, Size: 0.
            throw new IndexOutOfBoundsException("Index: " + aIndex + ", Size: 0");
        }

        @Override
        public Iterator iterator()
        {
            return Collections.emptyIterator();
        }
    };

    private final String mNamespaceURI;
    private final String mName;
    private final boolean mIsAbstract;

    /**
     * @param aNamespaceURI namespace of the referenced type
     * @param aName local name of the referenced type
     * @param aIsAbstract whether the type is abstract
     */
    public XSDComplexTypeDefinitionImpl(String aNamespaceURI, String aName, boolean aIsAbstract)
    {
        // A null namespace becomes empty, so getNamespaceURI and getUniqueID never see null.
        mNamespaceURI = aNamespaceURI == null ? "" : aNamespaceURI;
        mName = aName;
        mIsAbstract = aIsAbstract;
    }

    @Override
    public String getContentType()
    {
        // With no content model, the content type is always empty.
        return "empty";
    }

    @Override
    public String getBlockValue()
    {
        return "";
    }

    @Override
    public boolean isAbstract()
    {
        return mIsAbstract;
    }

    @Override
    public XSDModelGroupDefinition getModelGroupDefinition()
    {
        return null;
    }

    @Override
    public XSDModelGroupReference getModelGroupReference()
    {
        return null;
    }

    @Override
    public XSDComponentList getAttributeComponents()
    {
        return EMPTY;
    }

    @Override
    public XSDComponentList getSubstituteTypeDefinitions()
    {
        return EMPTY;
    }

    @Override
    public QName getSOAPArrayTypeReferenceValue()
    {
        return null;
    }

    @Override
    public int getSOAPArrayBounds()
    {
        // Zero bounds match the null array type: the type is never a SOAP array.
        return 0;
    }

    @Override
    public XSDTypeDefinition getSOAPArrayTypeDefinition()
    {
        return null;
    }

    @Override
    public String getNamespaceURI()
    {
        return mNamespaceURI;
    }

    @Override
    public String getName()
    {
        return mName;
    }

    @Override
    public String getFinalValue()
    {
        return "";
    }

    /** A type known by reference only derives from nothing that is known. */
    @Override
    public String getDerivationType()
    {
        return "";
    }

    /** A referenced type is a named, global one. */
    @Override
    public boolean isGlobal()
    {
        return true;
    }

    @Override
    public boolean isRedefine()
    {
        return false;
    }

    @Override
    public QName getBaseTypeReferenceValue()
    {
        return null;
    }

    @Override
    public XSDTypeDefinition getBaseTypeDefinition()
    {
        return null;
    }

    @Override
    public XSDComponentList getRestrictionFacets()
    {
        return EMPTY;
    }

    @Override
    public String getIDValue()
    {
        return "";
    }

    @Override
    public XSDComponentList getAnnotations()
    {
        return EMPTY;
    }

    @Override
    public String getAllMetadata()
    {
        return "";
    }

    /** The type's QName in "{namespace}name" form, which names one type. */
    @Override
    public String getUniqueID()
    {
        // QName.toString gives {namespace}name, or the bare name when the namespace is empty. For
        // example, urn:a and Order give {urn:a}Order, while no namespace gives Order.
        return new QName(mNamespaceURI, mName).toString();
    }
}
