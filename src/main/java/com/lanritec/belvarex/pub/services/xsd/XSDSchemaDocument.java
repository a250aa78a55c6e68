/*
 * Models the schema element of one schema document: its top-level attribute values as strings, its
 * include, import, redefine and notation children, and the global declarations and named
 * definitions it holds, each returned as an XSDComponentList.
 */
package com.lanritec.belvarex.pub.services.xsd;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A wrapper around the XSD specification's <i>schema</i> element of a schema
 * document.
 */
public interface XSDSchemaDocument
    extends XSDComponent
{
final static String       VERSION = ModuleVersion.register("$Id: XSDSchemaDocument.java 0 2019-10-10 14:59:56Z - $");
final static String       COPYRIGHT = "Copyright (c) 2008  Pegasystems Inc.";

    public String getVersionValue ();

    public String getTargetNamespaceValue ();

    public String getElementFormDefaultValue ();

    public String getAttributeFormDefaultValue ();

    public String getBlockDefaultValue ();

    public String getFinalDefaultValue ();

    /**
     * The include, import and redefine lists link this document to other documents;
     * XSDComponentBuilder.loadAllReferencedDocuments is documented to load imported and included
     * documents into one collection.
     */
    public XSDComponentList getSchemaIncludes ();

    public XSDComponentList getSchemaImports ();

    public XSDComponentList getSchemaRedefines ();

    public XSDComponentList getSchemaNotations ();

    public XSDComponentList getGlobalElementDeclarations ();

    public XSDComponentList getGlobalAttributeDeclarations ();

    public XSDComponentList getNamedComplexTypeDefinitions ();

    public XSDComponentList getNamedSimpleTypeDefinitions ();

    public XSDComponentList getNamedModelGroupDefinitions ();

    public XSDComponentList getAttributeGroupDefinitions ();
}
