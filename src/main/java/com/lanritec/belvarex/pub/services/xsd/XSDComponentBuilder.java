package com.lanritec.belvarex.pub.services.xsd;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

import javax.xml.namespace.QName;

/**
 * This interface provides a facade over a collection of XSD documents.
 */
public interface XSDComponentBuilder
{
/**
 * VERSION registers this interface's identifier through ModuleVersion when the interface is
 * initialized.
 */
final static String       VERSION = ModuleVersion.register("$Id: XSDComponentBuilder.java 0 2019-10-10 14:59:56Z - $");
final static String       COPYRIGHT = "Copyright (c) 2008  Pegasystems Inc.";

        /** Returns the value of the first target namespace encountered in the collection.
     */
    public String getTargetNamespaceValue () throws PRException;

        /** Tries to load all imported and included documents so that the entire collection
     * of documents is available to the XSDComponentBuilder implementation.
     */
    public void loadAllReferencedDocuments () throws PRException;

        /** Returns a description of the XSD document (or collection of XSD documents)
     * which is maintained by this XSDComponentBuilder.
     */
    public String getDocumentSummary () throws PRException;

        /** Returns a list of strings representing the locations (Uri's) of the
     * schema documents.
     */
    public java.util.List getReferencedDocumentLocations () throws PRException;

        /** Returns a list of strings representing all of the namespace Uri's
     * which are defined within the collection of schema documents.
     */
    public java.util.List getDefinedNamespaceURIs () throws PRException;

        /** Given a namespace URI, this method returns true if one or more global
     * declarations or definitions are defined within the schema documents for
     * this namespace; false if this namespace is not defined.
     */
    public boolean isNamespaceDefined (String namespaceURI) throws PRException;

        /** Returns a List of QName objects for every global element declaration
     * defined in the collection of all XSD documents which comprise the logical
     * schema.  The list is empty when there are no global element declarations.
     * The order of QName objects in the list is consistent with the order of
     * declaration as encountered.
     */
    public java.util.List getGlobalElementQNames () throws PRException;

        /** Returns a List of QName objects for every global attribute declaration
     * defined in the collection of all XSD documents which comprise the logical
     * schema.  The list is empty when there are no global attribute
     * declarations.
     * The order of QName objects in the list is consistent with the order of
     * declaration as encountered.
     */
    public java.util.List getGlobalAttributeQNames () throws PRException;

        /** Returns a List of QName objects for every named complex type definition
     * defined in the collection of all XSD documents which comprise the logical
     * schema.  The list is empty when there are no complex type definitions.
     * The order of QName objects in the list is consistent with the order of
     * definition as encountered.
     */
    public java.util.List getComplexTypeQNames () throws PRException;

        /** Returns a List of QName objects for every named simple type definition
     * defined in the collection of all XSD documents which comprise the logical
     * schema.  The list is empty when there are no simple type definitions.
     * The order of QName objects in the list is consistent with the order of
     * definition as encountered.
     */
    public java.util.List getSimpleTypeQNames () throws PRException;

        /** Returns a List of QName objects for every model group definition
     * defined in the collection of all XSD documents which comprise the logical
     * schema.  The list is empty when there are no model group definitions.
     * The order of QName objects in the list is consistent with the order of
     * definition as encountered.
     */
    public java.util.List getModelGroupQNames () throws PRException;

        /** Returns a List of QName objects for every attribute group definition
     * defined in the collection of all XSD documents which comprise the logical
     * schema.  The list is empty when there are no attribute group definitions.
     * The order of QName objects in the list is consistent with the order of
     * definition as encountered.
     */
    public java.util.List getAttributeGroupQNames () throws PRException;

        /** Returns a List of local name strings for every global element declaration
     * defined in the collection of all XSD documents for the specified namespace
     * which comprise the logical schema.  The list is empty when there are no
     * global element declarations in this namespace.  Undefined namespaces never
     * return any list entries.
     */
    public java.util.List getGlobalElementNames (String namespaceURI) throws PRException;

        /** Returns a List of local name strings for every global attribute declaration
     * defined in the collection of all XSD documents for the specified namespace
     * which comprise the logical schema.  The list is empty when there are no
     * global attribute declarations in this namespace.  Undefined namespaces never
     * return any list entries.
     */
    public java.util.List getGlobalAttributeNames (String namespaceURI) throws PRException;

        /** Returns a List of local name strings for every named complex type definition
     * defined in the collection of all XSD documents for the specified namespace
     * which comprise the logical schema.  The list is empty when there are no
     * complex type definitions in this namespace.  Undefined namespaces never
     * return any list entries.
     */
    public java.util.List getComplexTypeNames (String namespaceURI) throws PRException;

        /** Returns a List of local name strings for every named simple type definition
     * defined in the collection of all XSD documents for the specified namespace
     * which comprise the logical schema.  The list is empty when there are no
     * simple type definitions in this namespace.  Undefined namespaces never
     * return any list entries.
     */
    public java.util.List getSimpleTypeNames (String namespaceURI) throws PRException;

        /** Returns a List of local name strings for every model group definition
     * defined in the collection of all XSD documents for the specified namespace
     * which comprise the logical schema.  The list is empty when there are no
     * model group definitions in this namespace.  Undefined namespaces never
     * return any list entries.
     */
    public java.util.List getModelGroupNames (String namespaceURI) throws PRException;

        /** Returns a List of local name strings for every attribute group definition
     * defined in the collection of all XSD documents for the specified namespace
     * which comprise the logical schema.  The list is empty when there are no
     * attribute group definitions in this namespace.  Undefined namespaces never
     * return any list entries.
     */
    public java.util.List getAttributeGroupNames (String namespaceURI) throws PRException;

        /** Given a QName for which a global element declaration is sought, this
     * method returns true when a global element declaration exists for the
     * namespace URI and local name contained within the given QName; it returns
     * false when no such global element declaration exists.
     */
    public boolean isElementDeclared (QName elementQName) throws PRException;

        /** Given a QName for which a global attribute declaration is sought, this
     * method returns true when a global attribute declaration exists for the
     * namespace URI and local name contained within the given QName; it returns
     * false when no such global attribute declaration exists.
     */
    public boolean isAttributeDeclared (QName attributeQName) throws PRException;

        /** Given a QName for which a named complex type definition is sought, this
     * method returns true when a named complex type definition exists for the
     * namespace URI and local name contained within the given QName; it returns
     * false when no such complex type definition exists.
     */
    public boolean isComplexTypeDefined (QName typeQName) throws PRException;

        /** Given a QName for which a named simple type definition is sought, this
     * method returns true when a named simple type definition exists for the
     * namespace URI and local name contained within the given QName; it returns
     * false when no such simple type definition exists.
     */
    public boolean isSimpleTypeDefined (QName typeQName) throws PRException;

        /** Given a QName for which a named model group definition is sought, this
     * method returns true when a named model group definition exists for the
     * namespace URI and local name contained within the given QName; it returns
     * false when no such model group definition exists.
     */
    public boolean isModelGroupDefined (QName typeQName) throws PRException;

        /** Given a QName for which a named attribute group definition is sought, this
     * method returns true when a named attribute group definition exists for the
     * namespace URI and local name contained within the given QName; it returns
     * false when no such attribute group definition exists.
     */
    public boolean isAttributeGroupDefined (QName typeQName) throws PRException;

        /** Given a QName for a global element declaration, this method returns true
     * when the referenced global element declaration has a complex type definition.
     * It returns false when the global element has a simple type definition.  An
     * exception is thrown if the reference QName is not known.
     */
    public boolean elementHasComplexType (QName elementQName) throws PRException;

        /** Returns a List of QName objects returned by the getGlobalElementQNames()
     * method which have the "abstract" attribute value true.
     */
    public java.util.List getAbstractElementQNames () throws PRException;

        /** Returns a List of QName objects returned by the getComplexTypeQNames()
     * method which have the "abstract" attribute value true.
     */
    public java.util.List getAbstractTypeQNames () throws PRException;

        /** Returns a List of QName objects for the elements within the substitution
     * group of the given head element.  The returned QName List will be empty
     * when no such elements are found.
     *
     * @param headElementQName      A QName which references a global element declaration
     * which is potentially a head element within a substitution group.
     *
     * @throws PRException Thrown when the given headElementQName does not reference
     * a known global element declaration.
     */
    public java.util.List getSubstituteElementQNames (QName headElementQName) throws PRException;

        /** Returns a List of QName objects for all named complex types which
     * derive from the given named complex type (as referenced by the given QName).
     * The returned QName List will be empty when no such types are found.
     *
     * @param baseTypeQName      A QName which references a named complex type definition
     * which is potentially a "base" type within a (type) substitution.
     *
     * @throws PRException Thrown when the given baseTypeQName does not reference
     * a known named complex type definition.
     */
    public java.util.List getSubstituteTypeQNames (QName baseTypeQName) throws PRException;

        /** Returns a boolean which indicates whether any substitute types are defined
     * within this schema.
     */
    public boolean hasSubstituteTypes () throws PRException;

        /** Returns an XSDComponentList containing the schema documents which
     * define the named component (an element declaration, attribute declaration,
     * or type definition).
     *
     * @param componentName  A non-null and non-empty "Clark Notation" name which
     * provides the namespace and local name of the logical schema component in question.
     * <br>Example:  {<i>namespace</i>}<i>localName</i>
     */
    public XSDComponentList getSchemaDocuments (String componentName) throws PRException;

        /** Given a QName for which a global element declaration is sought, this
     * method returns a wrapped global element declaration for the
     * namespace URI and local name contained within the given QName; it returns
     * null when no such global element declaration exists.
     */
    public XSDElementDeclaration getGlobalElementDeclaration (QName elementQName) throws PRException;

        /** Given a QName for which a global attribute declaration is sought, this
     * method returns a wrapped global attribute declaration for the
     * namespace URI and local name contained within the given QName; it returns
     * null when no such global attribute declaration exists.
     */
    public XSDAttributeDeclaration getGlobalAttributeDeclaration (QName attributeQName) throws PRException;

        /** Given a QName for which a named complex type definition is sought, this
     * method returns a wrapped named complex type definition for the
     * namespace URI and local name contained within the given QName; it returns
     * null when no such complex type definition exists.
     */
    public XSDComplexTypeDefinition getNamedComplexTypeDefinition (QName typeQName) throws PRException;

        /** Given a QName for which a named simple type definition is sought, this
     * method returns a wrapped named simple type definition for the
     * namespace URI and local name contained within the given QName; it returns
     * null when no such simple type definition exists.
     */
    public XSDSimpleTypeDefinition getNamedSimpleTypeDefinition (QName typeQName) throws PRException;

        /** Given a QName for which a named model group definition is sought, this
     * method returns a wrapped named model group definition for the
     * namespace URI and local name contained within the given QName; it returns
     * null when no such model group definition exists.
     */
    public XSDModelGroupDefinition getNamedModelGroupDefinition (QName modelGroupQName) throws PRException;

        /** Given a QName for which a named attribute group definition is sought, this
     * method returns a wrapped named attribute group definition for the
     * namespace URI and local name contained within the given QName; it returns
     * null when no such attribute group definition exists.
     */
    public XSDAttributeGroupDefinition getAttributeGroupDefinition (QName attributeGroupQName) throws PRException;

        /**
     * Returns a list of non-fatal (recoverable) parse problems, being a list of String values.
     */
    public java.util.List getParseWarnings ();

}
