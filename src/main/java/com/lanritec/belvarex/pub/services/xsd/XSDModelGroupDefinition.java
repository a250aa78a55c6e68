package com.lanritec.belvarex.pub.services.xsd;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * An XSD model group (group, all, choice or sequence).
 */
public interface XSDModelGroupDefinition
    extends XSDComponent
{
/**
 * VERSION registers this interface's identifier through ModuleVersion when the interface is
 * initialized.
 */
final static String       VERSION = ModuleVersion.register("$Id: XSDModelGroupDefinition.java 0 2019-10-10 14:59:56Z - $");
final static String       COPYRIGHT = "Copyright (c) 2008  Pegasystems Inc.";

    public String getNamespaceURI ();

    public String getName ();

    /**
     * Returns the model group kind; XSDConstants supplies the MODEL_GROUP_TYPE_ values "group",
     * "all", "choice" and "sequence".
     */
    public String getGroupType ();

    /** Returns the value of the "minOccurs" attribute within the model group
     * definition.  The default value is "1".
     */
    public int getMinOccursValue ();

    /** Returns the value of the "maxOccurs" attribute within the model group
     * definition.  The default value is "1".
     */
    public int getMaxOccursValue ();

    /**
     * Pairs with getNamespaceURI and getName, which identify the group when it is named.
     */
    public boolean isGlobal ();

    /** Returns true when this model group redefines a previously defined
     * model group; false otherwise.
     */
    public boolean isRedefine ();

    /** List of element declarations, references to element declarations,
     * model groups and references to model groups which comprise the content
     * of this named model group.
     */
    public XSDComponentList getComponents ();

}
