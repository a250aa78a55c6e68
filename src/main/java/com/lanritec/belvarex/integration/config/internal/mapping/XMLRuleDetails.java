/*
 * Records the identity of one mapping rule as final fields plus a generic flag. Equality covers
 * all of them and the concrete class, so a set of details keeps one entry for each distinct rule.
 */
package com.lanritec.belvarex.integration.config.internal.mapping;

import java.util.Objects;

import javax.xml.namespace.QName;

/**
 * What a rule generator records for one XML mapping rule of a class: the rule name, the element
 * the rule reads or writes, the namespace key of a parse rule and whether the mapped property is
 * a single value. A generic rule (of a component class) takes the element's name and namespace
 * from the page it maps, in the properties the rule names. Details are kept in sets per class,
 * so equal details make one rule.
 */
abstract class XMLRuleDetails
{
    /** Rule name: the stream name of a stream rule, the element name of a parse rule. */
    final String name;

    /** The element the rule writes or reads. */
    final QName elementQName;

    /** The namespace key of a parse rule; for a generic rule the property holding the namespace. */
    final String namespace;

    /** True when the mapped property is a single value of the class, not a page. */
    final boolean isSimple;

    /**
     * The flag is part of equals and hashCode, so makeGeneric must be called before the details go
     * into a hash set, or the entry can no longer be found.
     */
    private boolean mIsGeneric = false;

    XMLRuleDetails(String aName, QName aElementQName, String aNamespace, boolean aIsSimple)
    {
        name = aName;
        elementQName = aElementQName;
        namespace = aNamespace;
        isSimple = aIsSimple;
    }

    /** Marks these details as those of a generic rule of a component class. */
    void makeGeneric()
    {
        mIsGeneric = true;
    }

    boolean isGeneric()
    {
        return mIsGeneric;
    }

    @Override
    public boolean equals(Object aOther)
    {
        if (this == aOther)
        {
            return true;
        }
        // Details of different subclasses are never equal, even when all their fields match.
        if (aOther == null || aOther.getClass() != getClass())
        {
            return false;
        }
        XMLRuleDetails other = (XMLRuleDetails) aOther;
        return isSimple == other.isSimple && mIsGeneric == other.mIsGeneric
               && Objects.equals(name, other.name)
               && Objects.equals(elementQName, other.elementQName)
               && Objects.equals(namespace, other.namespace);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same fields and class that equals compares, keeping the two consistent.
        return Objects.hash(getClass(), name, elementQName, namespace, isSimple, mIsGeneric);
    }

    @Override
    public String toString()
    {
        // A stream details entry has a null namespace, which prints as null here.
        return getClass().getSimpleName() + "[" + namespace + " " + name + " " + elementQName + "]";
    }
}
