package com.lanritec.belvarex.parserule;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import org.xml.sax.Attributes;

/**
 * A Node in the xml file.<BR>
 * The Node object will comtain a value and the attribute object.
 * The tag value can be empty.<BR>
 */

public class XMLNode
{
    /** Copyright notice include mark. */
    public static final String COPYRIGHT =
        "Copyright (c) 2005  Example Corp.";

    /* Release and Ident tags */
    public static final String VERSION = ModuleVersion.register(
        "$Id: XMLNode.java,v 1.4 2006/09/01 14:43:20 devuser2 Exp $");

    /** Cached class object used for the logging helper. */
    static Class xmlNodeClass;

    /** Logging helper instance. */
    private static final LogHelper oLog = 
        new LogHelper(xmlNodeClass == null ? 
        (xmlNodeClass = classForName("com.lanritec.belvarex.parserule.XMLNode")) :
        xmlNodeClass);

    /** The tag Value. Can be null if the tag pairs are empty */
    private String tagValue=null;
    /** The tag Name. */
    private String tagName=null;

    /** The Atribute for the tag. Can be null if there are no values */
    private Attributes  attributes=null;
    
    
    /** The path for the node. Can be null if it is a root.<BR>
     * Example: /NewDataSet/Customers/ 
     */
    private String path=null;
    /** The parent Node. will be null if it is the root.*/
    private XMLNode parentNode = null;
    
    /** The list containing the node Children.<BR> 
     * Can be null if it is the last leaf of the XML.*/
    private XMLNodeList listChildren=null;
    
    /** Default constructor */   
    public XMLNode() {}
    
    /** Constructor with the tagName
     * @param tagname - The tag name
     */
    public XMLNode(String tagname)   
    {
        // Value, attributes, path and parent stay null until set.
        this.tagName=tagname;
    }
    /** Constructor with the tagName and its value
     * @param tagname - The tag name
     * @param tagValue - The tag Value
     */
    public XMLNode(String tagname, String tagValue)   
    {
        this.tagName=tagname;
        this.tagValue=tagValue;
    }
    /** Constructor with the tagName and attributes
     * @param tagname
     * @param attributes
     */
    public XMLNode(String tagname, Attributes attributes)
    {
        this.tagName=tagname;
        this.attributes=attributes;
    }
    /** Constructor with the tagName the tag Value and its attributes
     * @param tagname - The tag name
     * @param tagValue - The tag Value
     * @param attributes - The tag attributes
     */
    public XMLNode(String tagname, String tagValue, Attributes attributes)   
    {
        this.tagName=tagname;
        this.tagValue=tagValue;
        this.attributes = attributes;
    }
    /** Constructor with the tagName the tag Value, its attributes and its path.
     * @param tagname - The tag name
     * @param tagValue - The tag Value
     * @param attributes - The tag attributes
     * @param path - The node path
     */
    public XMLNode(String tagname, String tagValue, Attributes attributes,String path)   
    {
        this.tagName=tagname;
        this.tagValue=tagValue;
        this.attributes = attributes;
        this.path=path;
    }
    
    /**
     * Renames the node in place; the path is not recomputed.
     */
    public void setNodeName(String tagname)
    {
        this.tagName=tagname;
    }
    
    /**Return the tagName
     * @return the tag name
     */
    public String getNodeName()
    {
        return this.tagName;
    }
    
    /**Return the tag Value.
     * Can return null
     * @return the tag value
     */
    public String getNodeValue()
    {
        return this.tagValue;
    }
    
    /**Set the tag Value.
     */
    public void setNodeValue(String tagvalue)
    {
        this.tagValue=tagvalue;
    }

    /**
     * Appends text to the tag value, as character data arrives in pieces.
     * tagValue must be non-null before text is appended, or concat throws; a node created with a
     * null value takes its text through setNodeValue.
     */
    public void appendToNodeValue(String subValue)
    {
        if (null != subValue) {
            tagValue = tagValue.concat(subValue);
        }
    }
    
    /**
     * @param attributes The attributes to set.
     */
    public void setAttributes(Attributes attributes)
    {
        this.attributes = attributes;
    }
    
    /**
     * @return the attributes of the tag
     */
    public Attributes getAttributes()
    {
        return this.attributes;
    }
    
    
    /**
     * @return path
     */
    public String getPath() {
        return path;
    }
    /**
     * @param path
     */
    public void setPath(String path) {
        this.path = path;
    }
    
    
    /**
     * @param zeAttSearch
     * @return the string value, empty if the attribute is missing
     */
    public String getAttributeValue(String zeAttSearch)
    {
        String theResult = null;
        
        // Throws NullPointerException when the node was built without attributes; an absent
        // attribute gives "" rather than null.
        theResult = attributes.getValue(zeAttSearch);
        if (theResult==null)
            theResult="";
        return theResult;
    }
    
    
    /**
     * @return the Node
     */
    public XMLNode getAttributeNode(String zeAttSearch)
    {
        String theResult = null;
        XMLNode zeResult = null;
        
        
        // A null name yields a null node, while an unknown name yields a node whose value is "".
        if (zeAttSearch!=null)
        {
        
        
            // Like getAttributeValue, this needs attributes to be set or it throws
            // NullPointerException.
            theResult = attributes.getValue(zeAttSearch);
            if (theResult==null)
                theResult="";
            zeResult=new XMLNode(zeAttSearch,theResult);
        }
        return zeResult;
    }    
    
    
    /**
     * @param xmlnode
     * @return the same node
     */
    public XMLNode appendChild(XMLNode xmlnode) 
    {
        //If is null create one
        if (listChildren==null)
            listChildren = new XMLNodeList();
        //Add to the list
        listChildren.addXMLNode(xmlnode);
        
        // Returns the argument, not this node, and does not set the child's parent, so
        // getParentNode on it stays null unless setParentNode is called. A null child is dropped
        // by the list but still returned.
        return xmlnode;
    }

    /**
     * @return the list of child nodes
     */
    public XMLNodeList getChildNodes()
    {
        return listChildren;
    }

    /**
     * @return the first node of the list
     */
    public XMLNode getFirstChild()
    {
        // Throws NullPointerException on a leaf that never had a child appended; check
        // hasChildNodes first.
        return listChildren.getFirstNode();
    }
    
    /**
     * @return the last node of the list
     */
    public XMLNode getLastChild()
    {
        // Same precondition as getFirstChild.
        return listChildren.getLastNode();
    }

    /**
     * @return the parent node
     */
    public XMLNode getParentNode()
    {
        return parentNode;
    }

    /**
     * True only when a child list exists and holds at least one node; a list that exists but is
     * empty gives false.
     */
    public boolean hasChildNodes()
    {
        boolean hasChildren = false;
        int theSize=0;
        
        if (listChildren!=null)
        {
            theSize=listChildren.getSize();
            if (theSize>0)
                hasChildren=true;
        }   
        return hasChildren;
    }
    
    /**
     * @param parentnode
     */
    public void setParentNode(XMLNode parentnode)
    {
        this.parentNode=parentnode;
    }
    
    
    
    /**
     * Turns a missing class into an Error so it can be used in a static field initializer, which
     * cannot throw checked exceptions.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    

}
