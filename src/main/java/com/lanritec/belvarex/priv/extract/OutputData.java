/*
 * Describes one extract output: its name, table, top-level properties and sub nodes. Instances are
 * filled through chained builder setters, each returning this, and read back through getters. The
 * name has no getter and appears only in toString, which walks both lists and appends each
 * element's own text.
 */
package com.lanritec.belvarex.priv.extract;

import java.io.Serializable;
import java.util.List;

/**
 * Extract output data
 *
 */
public class OutputData implements Serializable {
    public static final String COPYRIGHT = "Copyright (c) 2013  Example Vendor Ltd.";
    public static final String VERSION =
        com.lanritec.belvarex.priv.ModuleVersion.register(
            "$Id: OutputData.java 0 2019-10-10 14:59:45Z - $");

    private static final long serialVersionUID = 1L;

    /* Output Name */
    private String             name;

    /* Output Table */
    private String             table;

    /* Top level properties */
    private List<PropertyData>            properties;

    /* Sub nodes */
    private List<TreeNode>       nodes;

    /*-----------------------------------------------------------------------*
     * Builder API
     *-----------------------------------------------------------------------*/

    public OutputData name(String name) {
        this.name = name;
        return this;
    }

    public OutputData table(String table) {
        this.table = table;
        return this;
    }

    public OutputData properties(List<PropertyData> properties) {
        this.properties = properties;
        return this;
    }

    public OutputData nodes(List<TreeNode> nodes) {
        this.nodes = nodes;
        return this;
    }

    public OutputData addProperty(PropertyData property) {
        // Appends to whatever list properties(...) supplied. That setter must run first with a
        // list that accepts additions, because the field starts out null.
        this.properties.add(property);
        return this;
    }

    public OutputData addNode(TreeNode node) {
        // Same rule as addProperty: nodes(...) must first have set a list that accepts additions.
        this.nodes.add(node);
        return this;
    }

    /*-----------------------------------------------------------------------*
     * PUBLIC API
     *-----------------------------------------------------------------------*/

    public String getTable() {
        return this.table;
    }

    public List<PropertyData> getProperties() {
        return this.properties;
    }

    public List<TreeNode> getNodes() {
        return this.nodes;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Output [ ").append(this.name).append(" ]").append("\n");
        sb.append("Table: ").append(this.table).append("\n");
        sb.append("Properties: ").append("\n");
        // Both lists must be set before printing, because the loops read them directly. An empty
        // list prints only its heading line, for example "Nodes: " with nothing after it.
        for (PropertyData prop : this.properties) {
            sb.append(prop);
        }
        sb.append("Nodes: ").append("\n");
        for (TreeNode node : this.nodes) {
            sb.append(node);
        }
        return sb.toString();
    }
}
