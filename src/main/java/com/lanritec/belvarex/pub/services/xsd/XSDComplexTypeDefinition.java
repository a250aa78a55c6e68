/*
 * Declares read access to a complex type definition: its content kind, block and abstract
 * settings, its model group given either as a definition or as a reference, its attribute
 * components, its substitute types and its SOAP array details.
 */
package com.lanritec.belvarex.pub.services.xsd;

import com.lanritec.belvarex.priv.ModuleVersion;

import javax.xml.namespace.QName;

/**
 * An XSD complex type definition.
 */
public interface XSDComplexTypeDefinition
    extends XSDTypeDefinition
{
final static String       VERSION = ModuleVersion.register("$Id: XSDComplexTypeDefinition.java 0 2019-10-10 14:59:56Z - $");
final static String       COPYRIGHT = "Copyright (c) 2008  Pegasystems Inc.";

    public String getContentType ();

    public String getBlockValue ();

    public boolean isAbstract ();

    public XSDModelGroupDefinition getModelGroupDefinition ();

    public XSDModelGroupReference getModelGroupReference ();

    public XSDComponentList getAttributeComponents ();

    public XSDComponentList getSubstituteTypeDefinitions ();

    /**
     * The three SOAP array getters belong together: the referenced array type name, its bounds as
     * an int, and the resolved type definition.
     */
    public QName getSOAPArrayTypeReferenceValue ();

    public int getSOAPArrayBounds ();

    public XSDTypeDefinition getSOAPArrayTypeDefinition ();

}
