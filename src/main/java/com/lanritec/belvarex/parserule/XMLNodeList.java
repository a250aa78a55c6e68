package com.lanritec.belvarex.parserule;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.LinkedList;

/**
*  List of XML Nodes
*/
public class XMLNodeList 
{

    /** Copyright notice include mark. */
    public static final String COPYRIGHT =
        "Copyright (c) 2005 Example Corp.";

    /* Release and Ident tags */
    public static final String VERSION = ModuleVersion.register(
        "$Id: XMLNodeList.java,v 1.1 2006/09/01 14:44:27 devuser2 Exp $" );

    /** Cached class object used for the logging helper. */
    static Class xmlNodeListClass;
    
    /** Logging helper instance. */
    private static final LogHelper oLog = 
        new LogHelper(xmlNodeListClass == null ? 
        (xmlNodeListClass = classForName("com.lanritec.belvarex.parserule.XMLNodeList")) :
        xmlNodeListClass);

    
    /** Auxiliar variable for the method getNextNode(). */
    private int position=-1;

    /**
     * Created on the first add, so a list that was never added to holds null here.
     */
    private  LinkedList nodeList= null;

    /** Constructor */
    public XMLNodeList(){}
    
    public void addXMLNode(XMLNode xmlNode)
    {
        if (nodeList==null)
        {
            // The backing list is created even when the node to add is null, so a null add turns
            // getSize from -1 into 0.
            nodeList = new LinkedList();
        }
        if (xmlNode!=null)
        {
            nodeList.add(xmlNode);
        }
    
       
    }// end addXMLNode
    
    /**Returns the next XMLNode from the List.<BR> 
     * Can return null;
     * @return the next node
     */
    public XMLNode getNextNode()
    {
        XMLNode node = null;

        // The cursor advances even past the end or with no backing list, so once exhausted every
        // later call returns null and there is no reset.
        position=position+1;
        if (null!=nodeList)
        {
            // Position starts at -1, so the first call reads index 0.
            if (position< nodeList.size())
            {
                node=(XMLNode)nodeList.get(position);
            }
        }
        
        return node;
    }// end getNextNode
    
    /**Returns the first XMLNode from the List.<BR> 
     * Can be null;
     * @return the first node
     */
    public XMLNode getFirstNode()
    {
        XMLNode node = null;

        
        if (null!=nodeList)
        {
            if (0 < nodeList.size())
            {
                node=(XMLNode)nodeList.getFirst();
            }
        }
        
        return node;
    }// end getFirstNode
    
    /**Returns the last XMLNode from the List.<BR> 
     * Can be null;
     * @return the last node
     */
    public XMLNode getLastNode()
    {
        XMLNode node = null;

        
        if (null!=nodeList)
        {
            if (0 < nodeList.size())
            {
                node=(XMLNode)nodeList.getLast();
            }
        }
        
        return node;
    }// end getLastNode
    

    /**Returns an XMLNode from the List, based on one position.<BR> 
     * Can be null;
     * @param position
     * @return the node at the given position
     */
    public XMLNode getNode(int position)
    {
        XMLNode node = null;

        // Throws NullPointerException if nothing was ever added, and IndexOutOfBoundsException for
        // a negative position.
        if (position< nodeList.size())
        {
            node=(XMLNode)nodeList.get(position);
        }
        
        return node;
    }// end getNode
    
    
    /**
     * @return size of element in the list
     */
    public int getSize()
    {
        // -1 means the backing list was never created, which differs from 0 for an empty but
        // created list.
        int counter = -1;

        if (null!=nodeList)
        {
            counter = nodeList.size();
        }

        return counter;
    }// end getSize
    

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
