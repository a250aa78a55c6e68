/*
 * Describes one node inside a class in the extract tree: its name, path name, type, output name
 * and key name. Values are set with chained builder methods that return this and are read back
 * through getters. The path name has no getter and appears only in toString.
 */
package com.lanritec.belvarex.priv.extract;

import java.io.Serializable;

/**
 * Page, page list, page group nodes within each class and their properties data
 *
 */
public class TreeNode implements Serializable {
    public static final String COPYRIGHT = "Copyright (c) 2013  Example Vendor Ltd.";
    public static final String VERSION =
        com.lanritec.belvarex.priv.ModuleVersion.register(
            "$Id: TreeNode.java 0 2019-10-10 14:59:45Z - $");

    private static final long serialVersionUID = 1L;

    /* Property Name */
    private String            name;

    /* Property Path Name */
    private String            pathName;

    /* Property Type */
    private String            type;

    /* Output Name */
    private String            outputName;

    /* Key Name */
    private String            keyName;

    /*-----------------------------------------------------------------------*
     * Builder API
     *-----------------------------------------------------------------------*/

    public TreeNode name(String name) {
        // Setters overwrite the field without checks, so calling one twice keeps the last value,
        // and passing null clears it.
        this.name = name;
        return this;
    }

    public TreeNode pathName(String pathName) {
        this.pathName = pathName;
        return this;
    }

    public TreeNode type(String type) {
        this.type = type;
        return this;
    }

    public TreeNode outputName(String outputName) {
        this.outputName = outputName;
        return this;
    }

    public TreeNode keyName(String keyName) {
        this.keyName = keyName;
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

    public String getKeyName() {
        return this.keyName;
    }

    /**
     * Prints each field on a labelled line, with unset fields shown as null. For example, a node
     * with only the name "items" prints "Node [ items ]" followed by "Type: null".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Node [ ").append(this.name).append(" ]").append("\n");
        sb.append("Type: ").append(this.type).append("\n");
        sb.append("Path name: ").append(this.pathName).append("\n");
        sb.append("Key name: ").append(this.keyName).append("\n");
        sb.append("Output name: ").append(this.outputName).append("\n");
        return sb.toString();
    }
}
