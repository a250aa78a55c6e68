/*
 * Describes one property in the extract tree, either at the top level of an output or inside a
 * node. It holds a name, output name, type, precision, tree level, owning node name and several
 * flags. Values are set through chained builder methods that each return this; unset flags read as
 * false and the level reads as 0. Getters expose most fields, and precision is read back only
 * through toString.
 */
package com.lanritec.belvarex.priv.extract;

import java.io.Serializable;

/**
 * Details for properties in tree structure, including properties in nodes and leaf
 *
 */
public class PropertyData implements Serializable {
    public static final String COPYRIGHT = "Copyright (c) 2013  Example Vendor Ltd.";
    public static final String VERSION =
        com.lanritec.belvarex.priv.ModuleVersion.register(
            "$Id: PropertyData.java 0 2019-10-10 14:59:45Z - $");

    private static final long serialVersionUID = 1L;

    /* Property Name */
    private String            name;

    /* Output Name */
    private String            outputName;

    /* Property Type */
    private String            type;

    /* precision */
    private String            precision;

    /* Level in the tree */
    private int               nodeLevel;

    private boolean         isGenerated;

    /**
     * Set only through the isPageProp(boolean) builder and read through isPageProp().
     */
    private boolean         isPageProp;

    /**
     * Name of the node that holds this property; stays null for a property built without it.
     */
    private String            nodeName;

    private boolean         isIndexOrKey;

 /*-----------------------------------------------------------------------*
     * Builder API
     *-----------------------------------------------------------------------*/

    public PropertyData name(String name) {
        this.name = name;
        return this;
    }

    public PropertyData outputName(String outputName) {
        this.outputName = outputName;
        return this;
    }

    public PropertyData type(String type) {
        this.type = type;
        return this;
    }

    public PropertyData precision(String precision) {
        this.precision = precision;
        return this;
    }

    /**
     * No range check is made, so any int, including a negative one, is stored as given.
     */
    public PropertyData nodeLevel(int nodeLevel) {
        this.nodeLevel = nodeLevel;
        return this;
    }

    /**
     * The builder and the getter share the name isGenerated. The version that takes a boolean sets
     * the flag and returns this; the no-argument version reads it.
     */
    public PropertyData isGenerated(boolean isGenerated) {
        this.isGenerated = isGenerated;
        return this;
    }

    /**
     * Same naming pattern as isGenerated: this overload with an argument sets the flag, and
     * isPageProp() reads it.
     */
    public PropertyData isPageProp(boolean isPageProp) {
        this.isPageProp = isPageProp;
        return this;
    }

    public PropertyData nodeName(String nodeName) {
        this.nodeName = nodeName;
        return this;
    }

    public PropertyData isIndexOrKey(boolean isIndexOrKey) {
        this.isIndexOrKey = isIndexOrKey;
        return this;
    }

    /*-----------------------------------------------------------------------*
     * PUBLIC API
     *-----------------------------------------------------------------------*/

    public String getName() {
        return this.name;
    }

    public String getOutputName() {
        return this.outputName;
    }

    public String getType() {
        return this.type;
    }

    public int getNodeLevel() {
        return this.nodeLevel;
    }

    public boolean isGenerated() {
        return this.isGenerated;
    }

    public boolean isPageProp() {
        return this.isPageProp;
    }

    public String getNodeName() {
        return this.nodeName;
    }

    /**
     * Prints each field on its own labelled line. For example, a property "amount" at level 2
     * starts with "Property [ amount ]" and then "Level: 2". Unset strings print as null and unset
     * flags as false.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Property [ ").append(this.name).append(" ]").append("\n");
        sb.append("Level: ").append(this.nodeLevel).append("\n");
        sb.append("Type: ").append(this.type).append("\n");
        sb.append("Precision: ").append(this.precision).append("\n");
        sb.append("Node name: ").append(this.nodeName).append("\n");
        sb.append("Output name: ").append(this.outputName).append("\n");
        sb.append("Is Page: ").append(this.isPageProp).append("\n");
        sb.append("Is Generated: ").append(this.isGenerated).append("\n");
        return sb.toString();
    }
}
