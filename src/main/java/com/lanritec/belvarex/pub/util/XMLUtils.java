package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility methods for working with XML DOM nodes and with XML held as text.
 */
public class XMLUtils{
    
  private static final String VERSION = ModuleVersion.register("$Id: XMLUtils.java 131765 2015-04-13 18:35:16Z JaneDeveloper $");
	private static final LogHelper oLog = new LogHelper(XMLUtils.class);
  static final String ATTRIBUTE_PATTERN = "[a-zA-Z0-9_:-]+=((\"[^\"]*\")|('[^']*'))";
    
    /**
     * Tries to determine a namespace URI for a given prefix. This starts at the specified
     * node and works it's way up the tree until the specified prefix is found. If the Global NS Prefix is found
     * at the root of the document, then we'll return the value associated with it. This method does not traverse
     * imports.  The prefix "xml" is always associated with "http://www.w3.org/XML/1998/namespace". This method
     * will return null if the prefix cannot be resolved.
     * @param aNode the node where resolution should start.
     * @param aPrefix the prefix to resolve.
     * @return the namespace URI if it was found.
     */
    public static String resolveNamespaceURI(Element aNode, String aPrefix) {
        // The "xml" prefix is predefined as belonging to "http://www.w3.org/XML/1998/namespace"
        if ("xml".equals(aPrefix))
            return "http://www.w3.org/XML/1998/namespace";
        
        // The default namespace is declared with a bare "xmlns"; an empty or null prefix resolves
        // against that.
        String attrName = "xmlns";
        if (aPrefix != null && aPrefix.length() > 0)
            attrName += ":" + aPrefix;
        
        Node n = aNode;
        // The walk stops at the Document node, so only element ancestors are looked at.
        while (n != null && n.getNodeType() == Node.ELEMENT_NODE) {
            // The value is trimmed, and a declaration present with an empty value is returned as
            // "" rather than null.
            String namespaceURI = getAttributeValue((Element)n, attrName);
            if (namespaceURI != null) {
                return namespaceURI;
            }
            n = n.getParentNode();
        }
        return null;
    }

    /**
     * Finds the prefix to a particular namespace uri if any exists, starting at a particular point
     * and working up through the ancestor elements.
     * @param aNode the node where resolution should start
     * @param aNamespaceURI the namespace uri to find the prefix of
     * @return the prefix found or null
     */
    public static String resolveNSPrefix(Element aNode, String aNamespaceURI) {
        // aNamespaceURI must not be null, or this throws NullPointerException.
        if (aNamespaceURI.equals("http://www.w3.org/XML/1998/namespace")) {
            return "xml";
        } else {
            Node n = aNode;
            while (n != null && n.getNodeType() == Node.ELEMENT_NODE) {
                NamedNodeMap allAttributes = n.getAttributes();
                int attrCount = allAttributes.getLength();
                
                // On each element the first matching declaration in attribute order wins, and
                // nearer ancestors win over farther ones.
                for (int i = 0; i < attrCount; i++){
                    Attr attr = (Attr) allAttributes.item(i);
                    String attrName = attr.getName();
                    // if the name of the attribute is "xmlns" and the value is equal to the namespace passed
                    // then we've found it
                    if (attrName.equals("xmlns") && attr.getValue().equals(aNamespaceURI)) {
                        // An empty string means the URI is the default namespace; null below means
                        // no declaration was found.
                        return "";
                    // if the name of the attribute starts with "xmlns:" and the value is equal to the namespace then
                    // we've found it.
                    } else if (attrName.startsWith("xmlns:") && attr.getValue().equals(aNamespaceURI)) {
                        // 6 is the length of "xmlns:", so "xmlns:soap" gives "soap".
                        return attrName.substring(6);
                    }                    
                }
                n = n.getParentNode();
            }
        }
        return null;
    }
    
    /**
     * Resolves a "prefix:local" reference against the declarations in scope at aNode; returns null
     * if the prefix has no declaration.
     */
    public static QName resolveQNameRef(Element aNode, String aRefVal) {
        // A leading ':' (idx 0) is not taken as a prefix, so the whole string becomes the local
        // name under the default namespace.
        int idx = aRefVal.indexOf(':');
        String prefix = idx > 0 ? aRefVal.substring(0, idx) : "";
        String localName = idx > 0 ? aRefVal.substring(idx + 1) : aRefVal;
        
        String namespaceURI = resolveNamespaceURI(aNode, prefix);
        if (namespaceURI == null)
            return null;
        
        return new QName(namespaceURI, localName);
    }

    /**
     * Gets the QName associated with the aNode's xsi:type attribute for this instance--
     * or null if not found.  Will also return null if the prefix for the value cannot
     * be resolved.
     *
     * @param aNode The node for which we should find the xsi:type value.
     * @return QName associated if found on the node, or null.
     */
    public static QName getTypeQName(Element aNode) {
        String namespaceURI = "http://www.w3.org/2001/XMLSchema-instance";
        // The namespaced lookup does not trim, unlike the name-based getAttributeValue.
        String typeRef = getAttributeValue(aNode, namespaceURI, "type");
        if (typeRef == null) {
            return null;
        }

        // The prefix of the xsi:type value is resolved from aNode upward, not from the document
        // root.
        return resolveQNameRef(aNode, typeRef);
    }

    
	/**
	 * Returns the trimmed value of an attribute for the canonical name on a named node. If not found, returns null.
	 * @param aNode
	 * @param aAttrName
	 * @return String
	 */
	public static String getAttributeValue(Element aNode, String aAttrName) {
		Attr attr = aNode.getAttributeNode(aAttrName);
		// The value is trimmed, so a whitespace-only value becomes "".
		return (attr != null) ? attr.getValue().trim() : null;
	}

    
    /**
     * Returns true if and only if this node has the following attributed set:
     *  xsi:nil="true'
     * @param aNode
     * @return true if the node is marked as nil
     */
    public static boolean isNil(Element aNode) {
        String attrVal = getAttributeValue(aNode, "http://www.w3.org/2001/XMLSchema-instance", "nil");
        // Only the exact lowercase "true" counts; "1" and surrounding spaces do not.
        return attrVal != null && attrVal.equals("true");
    }
    
	/** 
	 * Returns the value of an attribute for the given name for the attribute in the
	 * given namespace uri. If not found, returns null. 
	 * @param aNode
	 * @param aNamespaceURI
	 * @param aLocalName
	 * @return the attribute value or null
	 */
	public static String getAttributeValue(Element aNode, String aNamespaceURI, String aLocalName) {
		Attr attr = aNode.getAttributeNodeNS(aNamespaceURI, aLocalName);
		// Unlike the two-argument overload, this returns the value without trimming.
		return (attr != null) ? attr.getValue() : null;
	}
	
    /**
     * Returns the concatenated value of all text and cdata child nodes of an element.
     * This differs from taking the node value of the first child as some
     * implementations of the xml parser may return multiple text/cdata child nodes.  This returns
     * an empty string if there are no text or cdata nodes.
     * @param aNode the node whose text and cdata child nodes we want to accumulate.
     * @param aIgnoreWhiteSpace if false, a value consisting only of whitespace is returned as an
     * empty string; if true, such a value is returned as is
     * @return the complete text value of the node.
     */
    public static String getElementNodeValue(Element aNode, boolean aIgnoreWhiteSpace){
        StringBuffer buf = new StringBuffer();
        
        for (Node n = aNode.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only text and CDATA children are read; text inside child elements is not included.
            switch (n.getNodeType()) {
                case Node.TEXT_NODE :
                case Node.CDATA_SECTION_NODE:
                    CharacterData data = (CharacterData)n;
                    try {
                        buf.append(data.getData());
                    } catch (Throwable t) {
                        // A failure reading one node is logged and that node is skipped; the rest
                        // of the text is still returned.
                        oLog.error("unable to get text data for a node", t);
                    }
            }
        }

        String val = buf.toString();
        // Despite its name, aIgnoreWhiteSpace true keeps whitespace-only text; false turns it into
        // "".
        if (!aIgnoreWhiteSpace && val.length() > 0 && val.trim().length() == 0) {
            if (oLog.isWarnEnabled()) {
                oLog.warn("Node text resulted only in whitespace. Will return empty string instead.");
            }
            val = "";
        }

        return val;
    }

    /**
     * Returns the concatenated value of all text and cdata child nodes of an element.
     * This differs from taking the node value of the first child as some
     * implementations of the xml parser may return multiple text/cdata child nodes.  This returns
     * an empty string if there are no text or cdata nodes, or if the text consists only
     * of whitespace.
     * @param aNode the node whose text and cdata child nodes we want to accumulate.
     * @return the complete text value of the node, empty string if whitespace only
     */
    public static String getElementNodeValue(Element aNode){
        return getElementNodeValue(aNode, false);
    }

    /** 
     * Finds the first child element node (unqualified, not limited to a specific namespace)
     * if any and returns that.  If none exists, returns null.  This method will only return
     * the first occurrence of an element. 
     * @param aNode the parent whose children we're examining
     * @return the first child element found or null
     */
    public static Element getFirstChildElement(Element aNode){
	    for (Node n = aNode.getFirstChild(); n != null; n = n.getNextSibling()) {
	        if (n.getNodeType() == Node.ELEMENT_NODE) {
	            return (Element)n;
	        }
	    }
	    return null;
    }

    /** 
     * Runs from the current node and returns the first following sibling that is an element.
     * @param aNode the node whose siblings we're searching for.
     * @return the sibling node we found, null otherwise.
     */
    public static Element getNextSiblingElement(Element aNode){
	    for (Node n = aNode.getNextSibling(); n != null; n = n.getNextSibling()) {
	        if (n.getNodeType() == Node.ELEMENT_NODE) {
	            return (Element)n;
	        }
	    }
	    return null;
    }
    
	/** 
	 * Finds the first child element node with the given name if any and returns that.
	 * If none exists, returns null.  This method will only return the first occurrence of an element. 
	 * @param aNode the parent whose children we're examining
	 * @param aElemName the name of the element to return
	 * @return the first child found or null
	 */
    public static Element getNamedChildElement(Element aNode, String aElemName){
	    for (Node n = aNode.getFirstChild(); n != null; n = n.getNextSibling()) {
	        // getLocalName is null for nodes built without namespace support, which would throw
	        // NullPointerException here.
	        if (n.getNodeType() == Node.ELEMENT_NODE && n.getLocalName().equals(aElemName)) {
	            return (Element)n;
	        }
	    }
	    return null;
    }

	/** 
	 * Finds the first child element node with the given name if any and returns that.
	 * If none exists, returns null.  This method will only return the first occurrence of an element. 
	 * 
	 * @param aNode the parent whose children we're examining.
	 * @param aNamespaceURI the namespace uri of the children elements we're searching for (null indicates unspecified).
	 * @param aLocalName the local name of the elements we're searching.
	 * @return the first child found or null if none
	 */
    public static Element getNamedChildElement(Element aNode, String aNamespaceURI, String aLocalName){
	    for (Node n = aNode.getFirstChild(); n != null; n = n.getNextSibling()) {
	        // A null or empty aNamespaceURI matches only elements with no namespace; any other
	        // value must equal the element's namespace exactly.
	        if (n.getNodeType() == Node.ELEMENT_NODE && n.getLocalName().equals(aLocalName)
	            && ((aNamespaceURI == null && n.getNamespaceURI() == null)
                || (aNamespaceURI != null && aNamespaceURI.length() == 0 && n.getNamespaceURI() == null)
                || (aNamespaceURI != null && n.getNamespaceURI() != null && n.getNamespaceURI().equals(aNamespaceURI)))) {

	            return (Element)n;
	        }
	    }
	    return null;
    }

	/** 
	 * Runs from the current node and returns the first following sibling element with the given name.
	 * @param aNode the node whose siblings we're searching for.
	 * @param aElemName the name of the element we're searching for.
	 * @return the sibling node we found, null otherwise.
	 */
    public static Element getNamedSiblingElement(Element aNode, String aElemName){
	    for (Node n = aNode.getNextSibling(); n != null; n = n.getNextSibling()) {
	        if (n.getNodeType() == Node.ELEMENT_NODE && n.getLocalName().equals(aElemName)) {
	            return (Element)n;
	        }
	    }
	    return null;
    }

	/** 
	 * Finds the first sibling node with the given name if any and returns that.
	 * If none exists, returns null.  This method will only return the first occurrence of an element. 
	 * 
	 * @param aNode the node whose siblings we're examining.
	 * @param aNamespaceURI the namespace uri of the sibling elements we're searching for (null indicates unspecified).
	 * @param aLocalName the local name of the elements we're searching.
	 * @return the first sibling found or null if none
	 */
    public static Element getNamedSiblingElement(Element aNode, String aNamespaceURI, String aLocalName){
	    for (Node n = aNode.getNextSibling(); n != null; n = n.getNextSibling()) {
	        // The namespace check works as in getNamedChildElement: null or empty matches no
	        // namespace, anything else must match exactly.
	        if (n.getNodeType() == Node.ELEMENT_NODE && n.getLocalName().equals(aLocalName)
	            && ((aNamespaceURI == null && n.getNamespaceURI() == null)
                      || (aNamespaceURI != null && aNamespaceURI.length() == 0 && n.getNamespaceURI() == null)
                      || (aNamespaceURI != null && n.getNamespaceURI() != null && n.getNamespaceURI().equals(aNamespaceURI)))) {

	            return (Element)n;
            }
	    }
	    return null;
    }

	/** 
	 * Finds the children elements node with the given name if any and returns them in the form of
	 * a list.  If none exists, returns an empty list. 
	 * 
	 * @param aNode the parent whose children we're examining.
	 * @param aElemName the name of the elements we're searching.
	 * @return the List of children found or empty list
	 */
    public static List getNamedChildElements(Element aNode, String aElemName){
	    List elemList = new ArrayList();
	    for (Node n = aNode.getFirstChild(); n != null; n = n.getNextSibling()) {
	        if (n.getNodeType() == Node.ELEMENT_NODE && n.getLocalName().equals(aElemName)) {
	            elemList.add(n);
            }
	    }
	    return elemList;
    }

	/** 
	 * Finds the children elements node with the given name and uri if any and returns them in the form of
	 * a list.  If none exists, returns an empty list.
	 *  
	 * @param aNode the parent whose children we're examining.
	 * @param aNamespaceURI the namespace uri of the children elements we're searching for (null indicates unspecified).
	 * @param aLocalName the local name of the elements we're searching.
	 * @return the List of children found or empty list
	 */
    public static List getNamedChildElements(Element aNode, String aNamespaceURI, String aLocalName){
	    List elemList = new ArrayList();
	    for (Node n = aNode.getFirstChild(); n != null; n = n.getNextSibling()) {
	        if (n.getNodeType() == Node.ELEMENT_NODE && n.getLocalName().equals(aLocalName)
            && ((aNamespaceURI == null && n.getNamespaceURI() == null)
                || (aNamespaceURI != null && aNamespaceURI.length() == 0 && n.getNamespaceURI() == null)
                || (aNamespaceURI != null && n.getNamespaceURI() != null && n.getNamespaceURI().equals(aNamespaceURI)))) {
	            elemList.add(n);
            }
	    }
	    return elemList;
    }
	/** 
	 * Collects the attribute nodes of the given node and returns them
	 * in the form of a list.  If none exists, returns an empty list. 
	 * 
	 * @param aNode the element whose attributes we're examining.
	 * @return the List of attribute nodes found or empty list
	 */
    public static List getAllAttributes(Element aNode){					      
	    List attrList = new ArrayList();
	    // Attributes are not child nodes in DOM, so they are read from the element's attribute map.
	    NamedNodeMap attrMap = aNode.getAttributes();
	    for (int i = 0; i < attrMap.getLength(); i++) {
	        attrList.add(attrMap.item(i));
	    }
	    return attrList;
    }

	/** 
	 * Finds allthe children elements node and returns them in the form of
	 * a list.  If none exists, returns an empty list. 
	 * 
	 * @param aNode the parent whose children we're examining.
	 * @return the List of children found or empty list
	 */
    public static List getAllChildElements(Element aNode){					      
	    List elemList = new ArrayList();
	    for (Node n = aNode.getFirstChild(); n != null; n = n.getNextSibling()) {
	        if (n.getNodeType() == Node.ELEMENT_NODE) {
	            elemList.add(n);
            }
	    }
	    return elemList;
    }
    
    /**
     * Get the child element by given tag name.
     * @param aParent the parent element.
     * @param aName the element name we want to get
     * @return the element by given tag name or null if no element exist.
     */
    public static Element getChildElement(Element aParent,String aName){
        // getElementsByTagName searches all descendants in document order, so a deeper match can
        // be returned, not only a direct child.
        NodeList nl = aParent.getElementsByTagName(aName);
        if(nl!=null)
            for(int i=0;i<nl.getLength();i++){
                // The match is on the qualified node name, so "a" does not match "ns:a".
                if(aName.equals(nl.item(i).getNodeName()))
                     return (Element)nl.item(i);
            }
        return null;         
    }
        
        
    /**
     * Escapes the in string and returns the result.  Control characters from 0x00 to 0x14, except tab,
     * line feed and carriage return, will be converted to a space.  The following entities will be converted:
     * <ul>
     *   <li>&lt; to &amp;lt;</li>
     *   <li>&gt; to &amp;gt;</li>
     *   <li>" to &amp;quot;</li>
     *   <li>' to &amp;#39;</li>
     *   <li>&amp; to &amp;amp;</li>
     * </ul>
     *
     * @param in the string to be processed
     * @return an un-modified string if nothing was replaced or a new string with the encoded text included.
     */
    public static String encodeString (String in)
    {
        if (in == null)
            return null;
        
        StringBuilder out = null;
        
        int len = in.length();
        for (int i = 0; i < len; i++) {
            char c = in.charAt(i);
            String replacement = null;
            
            switch (c) {
                case '<': // less than
                    replacement = "&lt;";
                    break;
                case '>':
                    replacement = "&gt;";
                    break;
                case '&':
                    replacement = "&amp;";
                    break;
                case '\"':
                    replacement = "&quot;";
                    break;
                case '\'':	
                    replacement = "&#39;";
                    break;
                default:
                    // control characters up to 0x14, other than tab, line feed and carriage return
                    if (c <= 0x14 && c != '\t' && c != '\n' && c != '\r') {
                        replacement = " ";
                    }
            }
            
            if (replacement != null) {
                if (out == null) {
                    // if we made a replacement, then initialize the out variable to a strb twice as large and append the in string up until this point
                    // because if we're here, then we haven't appended it yet
                    out = StringBuilderFactory.acquire(len * 2);
                    // Copies the characters before index i, all of which needed no replacement,
                    // into the new builder.
                    out.insert(out.length(), in, 0, i);
                }
                out.append(replacement);
            } else if (out != null) {
                out.append(c);
            }
        }
        if (out == null) {
            // When nothing needed escaping, the same String instance is returned and no builder is
            // taken.
            return in;
        }
        // Hands the builder back to StringBuilderFactory and returns its contents as a String.
        return StringBuilderFactory.exchangeForString(out);
    } 

    /**
     * Escapes the string and returns it in a string buffer.  The following entities will be converted:
     * <ul>
     *   <li>&lt; to &amp;lt;</li>
     *   <li>&gt; to &amp;gt;</li>
     *   <li>" to &amp;quot;</li>
     *   <li>' to &amp;#39;</li>
     *   <li>&amp; to &amp;amp;</li>
     * </ul>
     * 
     * Note: Unlike encodeString, this method does NOT convert control characters.
     *
     * @param string the string to be processed
     * @return a string buffer with the encoded text, or an empty string buffer if the string is null
     */                                                                                                                                   
    public static StringBuffer encode (String string)
    {
        if (string == null) {
            return new StringBuffer();
        }
        return encode(new StringBuffer(string));
    }  
        
    /**
     * Escapes the in string buffer and returns the buffer.  The following entities will be converted:
     * <ul>
     *   <li>&lt; to &amp;lt;</li>
     *   <li>&gt; to &amp;gt;</li>
     *   <li>" to &amp;quot;</li>
     *   <li>' to &amp;#39;</li>
     *   <li>&amp; to &amp;amp;</li>
     * </ul>
     * 
     * @param in a string buffer to be processed
     * @return a new string buffer with the encoded text included or the same strb if there were no entities to encode
     */                                                                                                                                   
    public static StringBuffer encode (StringBuffer in)
    {
        if (in == null)
            return null;
        
        StringBuffer out = null;

        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            String replacement = null;
            
            switch (c) {
                case '<': // less than
                    replacement = "&lt;";
                    break;
                case '>':
                    replacement = "&gt;";
                    break;
                case '&':
                    replacement = "&amp;";
                    break;
                case '\"':
                    replacement = "&quot;";
                    break;
                case '\'':
                    replacement = "&#39;";
                    break;
            }
            
            if (replacement != null) {
                if (out == null) {
                    // if we made a replacement, then initialize the out variable to a 50 percent larger buffer and append the in string up until this point
                    // because if we're here, then we haven't appended it yet
                    out = new StringBuffer((int)(in.length() * 1.5));
                    out.append(in.subSequence(0, i));
                }
                out.append(replacement);
            } else if (out != null) {
                out.append(c);
            }
        }
        if (out == null) {
            // When nothing needed escaping, the caller's buffer itself is returned, so changing
            // the result changes the input.
            return in;
        }
        return out;
    }                                                                                                            
        
    /**
     * Escapes the in string buffer and returns the buffer.  The following entities will be converted:
     * <ul>
     *   <li>&lt; to &amp;lt;</li>
     *   <li>&gt; to &amp;gt;</li>
     *   <li>" to &amp;quot;</li>
     *   <li>' to &amp;#39;</li>
     *   <li>&amp; to &amp;amp;</li>
     * </ul>
     * 
     * @param in a string buffer to be processed
     * @return a new string buffer with the encoded text included or the same strb if there were no entities to encode
     */                                                                                                                                   
    public static StringBuilder encode (StringBuilder in)
    {
        if (in == null)
            return null;
        
        StringBuilder out = null;

        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            String replacement = null;
            
            switch (c) {
                case '<': // less than
                    replacement = "&lt;";
                    break;
                case '>':
                    replacement = "&gt;";
                    break;
                case '&':
                    replacement = "&amp;";
                    break;
                case '\"':
                    replacement = "&quot;";
                    break;
                case '\'':
                    replacement = "&#39;";
                    break;
            }
            
            if (replacement != null) {
                if (out == null) {
                    // if we made a replacement, then initialize the out variable to a 50 percent larger buffer and append the in string up until this point
                    // because if we're here, then we haven't appended it yet
                    out = new StringBuilder((int)(in.length() * 1.5));
                    out.append(in.subSequence(0, i));
                }
                out.append(replacement);
            } else if (out != null) {
                out.append(c);
            }
        }
        if (out == null) {
            // When nothing needed escaping, the caller's builder itself is returned, so changing
            // the result changes the input.
            return in;
        }
        return out;
    }    
    
    /**
     * Simply Adds data as an element ensuring that the data is encoded so that the xml is not created
     * improperly and appends it to xml
     * 
     * @param xml 
     * 				the output buffer where the xml will be put.
     * @param tag 
     * 				the name of the tag that will be wrapped around the data.
     * 				All opening and ending tags will be appropriately included.
     * @param data 
     * 				the input that should be put into the created element.  The xml characters
     * 				will be encoded properly so that no xml invalid exceptions will be thrown.
     **/
    public static void simpleAddElement(StringBuffer xml, String tag, StringBuffer data) {
        // The tag name is written unescaped; only the data is escaped.
        xml.append("<").append(tag).append(">");
        if (data != null)
            xml.append(encode(data).toString());
        xml.append("</").append(tag).append(">");
    }
    
    public static void simpleAddElement(StringBuilder xml, String tag, StringBuilder data) {
        xml.append("<").append(tag).append(">");
        if (data != null)
            xml.append(encode(data));
        xml.append("</").append(tag).append(">");
    }
    
    public static void simpleAddElement(StringBuffer xml, String tag, String data) {
        xml.append("<").append(tag).append(">");
        if (data != null)
            xml.append(encodeString(data));
        xml.append("</").append(tag).append(">");
    }
    
    public static void simpleAddElement(StringBuilder xml, String tag, String data) {
        xml.append("<").append(tag).append(">");
        if (data != null)
            xml.append(encodeString(data));
        xml.append("</").append(tag).append(">");
    }

    public static void simpleAddElement(StringBuffer xml, String tag, long data) {
        xml.append("<").append(tag).append(">");
        // Numbers need no escaping.
        xml.append(Long.toString(data));
        xml.append("</").append(tag).append(">");
    }
    
    public static void simpleAddElement(StringBuilder xml, String tag, long data) {
        xml.append("<").append(tag).append(">");
        xml.append(Long.toString(data));
        xml.append("</").append(tag).append(">");
    }
    
    /**
     * Simply Adds indata as an element ensuring that the data IS NOT encoded so that the xml is not created
     * properly if the data isn't encoded properly so YOU SHOULD TAKE CARE IN SENDING THIS DATA.
     * 
     * @param xml 
     * 			  Added elements will be added to this buffer
     * @param tag 
     * 			  wrapper tag
     * @param data 
     * 			  the xml fragment that will be wrapped by a tag and appended to the xml string
     */
    public static void simpleEmbedElements(StringBuffer xml, String tag, StringBuffer data) {
        xml.append("<").append(tag).append(">");
        // data is appended raw; it has to be well-formed XML already.
        if (data != null)
            xml.append(data);
        xml.append("</").append(tag).append(">");
    }
    
    /**
     * Simply Adds indata as an element ensuring that the data IS NOT encoded so that the xml is not created
     * properly if the data isn't encoded properly so YOU SHOULD TAKE CARE IN SENDING THIS DATA.
     * 
     * @param xml 
     * 			  Added elements will be added to this buffer
     * @param tag 
     * 			  wrapper tag
     * @param data 
     * 			  the xml fragment that will be wrapped by a tag and appended to the xml string
     **/
    public static void simpleEmbedElements(StringBuilder xml, String tag, StringBuilder data) {
        xml.append("<").append(tag).append(">");
        if (data != null)
            xml.append(data);
        xml.append("</").append(tag).append(">");
    }

    
    /**
     * Simply Adds indata as an element ensuring that the data IS NOT encoded so that the xml is not created
     * properly if the data isn't encoded properly so YOU SHOULD TAKE CARE IN SENDING THIS DATA.
     * 
     * @param xml 
     * 			  Added elements will be added to this buffer
     * @param tag 
     * 			  wrapper tag
     * @param data 
     * 			  the xml fragment that will be wrapped by a tag and appended to the xml string
     */
    public static void simpleEmbedElements(StringBuffer xml, String tag, String data) {
        xml.append("<").append(tag).append(">");
        if (data != null)
            xml.append(data);
        xml.append("</").append(tag).append(">");
    }
    
    /**
     * Simply Adds indata as an element ensuring that the data IS NOT encoded so that the xml is not created
     * properly if the data isn't encoded properly so YOU SHOULD TAKE CARE IN SENDING THIS DATA.
     * 
     * @param xml 
     * 			  Added elements will be added to this buffer
     * @param tag 
     * 			  wrapper tag
     * @param data 
     * 			  the xml fragment that will be wrapped by a tag and appended to the xml string
     **/
    public static void simpleEmbedElements(StringBuilder xml, String tag, String data) {
        xml.append("<").append(tag).append(">");
        if (data != null)
            xml.append(data);
        xml.append("</").append(tag).append(">");
    }

    /**
     * Strips everything up to and including the last occurrence of ?&gt;, resulting in a string with
     * (roughly) one root element and possibly many children elements.
     * This method is used to take an entire xml document with its xml declaration
     * at the top, i.e.
     *  
     * &lt;?xml version="1.0"?&gt;
     * &lt;RootTag&gt;
     *   &lt;ChildTag1&gt;
     *     &lt;ChildTag2/&gt;
     *   &lt;/ChildTag1&gt;
     * &lt;/RootElement&gt;
     * 
     * 
     * and convert it to: 
     * &lt;RootTag&gt; &lt;ChildTag1&gt; &lt;ChildTag2/&gt;&lt;/ChildTag1&gt; &lt;/RootElement&gt;
     * 
     * If the string passed in doesn't have any ?&gt;
     * characters then the entire string is returned.  
     * 
     * @param xml an xml document with and xml declaration header.
     * @return the xml document without the declaration.
     */
    public static String simpleStripHeader(String xml) {
        // Uses the last "?>", so everything before a processing instruction later in the document
        // is stripped as well.
        int pos = xml.lastIndexOf("?>");
        if (pos != -1)
            return xml.substring(pos+2);
        else
            return xml;
    }
    
    /**
     * Strips everything up to the first occurrence of &gt; and from the last occurrence of &lt;/ resulting in a string with
     * (roughly) one root element and possible many children elements.  The returned string 
     * from this method should be parseable if it was parseable before, but not neccessarily.
     * This method is used to take an entire xml document so that the root is simply a transporter.
     * 
     * &lt;RootTag&gt;
     * 	&lt;ChildTag1&gt;
     *    &lt;ChildTag2/&gt;
     * 	&lt;/ChildTag1&gt;
     * &lt;/RootElement&gt;
     * 
     * and convert it to the content between the root tags.
     * 
     * If the string passed in doesn't have a &gt; or a &lt;/
     * characters then the entire string is returned.  
     * 
     * @param xml a xml document
     * @return the xml document with the top level root element removed.
     */
    public static String simpleStripRoot(String xml) {
        if(xml == null) return null;
        // Everything through the first '>' is cut, which is the header if a declaration is
        // present, not the root's opening tag.
        int pos1 = xml.indexOf('>');
        int pos2 = xml.lastIndexOf("</");
        if (pos1 != -1 && pos2 != -1)
            return xml.substring(pos1+1,pos2);
        else
            return xml;
    }

    /** 
     * A simple method for removing all instances of XML SOAP Elements, with their content, that are scoped by the
     * given namespace prefix.  This method find elements by looking for the open element tags
     * in the following form:<br><code>"&lt" + whitespace + "NSPrefix" + whitespace + ":"</code><br>
     * This routine is only as good as it is lazy.  
     * @param  aXMLBuffer the soap document to cleanup
     * @param  aNsPrefix a string the namespace prefix of the elements to remove
     * @param  aIgnoreCase a boolean, if true, case-insensitively remove the namespace prefixes.
     */
    public static void removeElementsByNSPrefix(StringBuilder aXMLBuffer, String aNsPrefix, boolean aIgnoreCase) {
        // The prefix is spliced into a regex, and whitespace is allowed before the ':'.
        removeElements(aXMLBuffer, aNsPrefix + "\\s*:", true, aIgnoreCase);
    }
    
    /**
     * A simple method for removing all instances of XML SOAP Elements that match the provided
     * regular expression.  Exact matches of type or type prefixes can be done using a type
     * Name like "tagname", while prefix matches can be done with type names like  "tag\\s*:".
     * While the pattern could also match the closing tag of an element, the code will leave
     * the closing tag in place if no corresponding opening tag exists. <br>
     * <b>Note:</b> When aIsPrefix is true, an opening tag is considered matched even if the tag isn't followed immediately 
     * by an end of tag character '&gt;' or whitespace.
     * This routine is only as good as it is lazy.  
     * @param  aXMLBuffer the soap document to cleanup
     * @param  aTypeRegex a string of the regular expression to match node types against
     * @param  aIgnoreCase a boolean, if true, case-insensitively remove the elements.
     * @param  aIsPrefix a boolean, if true, the type is as a prefix and elements starting with
     *         the provided type are matched; otherwise exact matches are performed.
     */
    public static void removeElements(StringBuilder aXMLBuffer, String aTypeRegex, 
                                      boolean aIsPrefix, boolean aIgnoreCase) 
    {
        // Removing with no collection; elements are deleted from aXMLBuffer in place.
        processElements(aXMLBuffer, aTypeRegex, aIsPrefix, aIgnoreCase, true, null);
    }
    
    /**
     * A simple method for collecting and optionally removing all instances of XML SOAP Elements that 
     * match the provided regular expression.  Exact matches of type or type prefixes can 
     * be done using a type Name like "tagname", while prefix matches can be done with 
     * type names like  "tag\\s*:".  While the pattern could also match the closing tag of 
     * an element, the code will leave the closing tag in place if no corresponding
     * opening tag exists.<br>
     * Collected elements are added to the provided collection as raw xml elements.
     * <b>Note:</b> When aIsPrefix is true, an opening tag is considered matched even if the tag isn't followed immediately 
     * by an end of tag character '&gt;' or whitespace.
     * This routine is only as good as it is lazy.  
     * @param  aXMLBuffer the soap document to cleanup. Required.
     * @param  aTypeRegex a string of the regular expression to match node types against. Required.
     * @param  aIgnoreCase a boolean, if true, case-insensitively remove the elements. Required.
     * @param  aIsPrefix a boolean, if true, the type is as a prefix and elements starting with
     *         the provided type are matched; otherwise exact matches are performed. Required.
     * @param aRemove a boolean, if true, remove the elements matched. Required.
     * @param aCollection A collection to host the collected nodes. Required.
     */
    public static void collectElements(StringBuilder aXMLBuffer, String aTypeRegex, 
                                       boolean aIsPrefix, boolean aIgnoreCase, 
                                       boolean aRemove, Collection aCollection) 
    {
        // Unlike processElements, this entry point requires a collection.
        if (aCollection == null)
            throw new PRRuntimeException("A non-null Collection must be provided for XMLUtils.collectElements");
        
        processElements(aXMLBuffer, aTypeRegex, aIsPrefix, aIgnoreCase, aRemove, aCollection);
    }
    
    /**
     * <p>
     * This method will convert all
     * of the attributes found into a map with the keys being the node's
     * attribute names and the values being the associated attribute values.
     * 
     * Example:  If you have the dom String "&lt;color hue="red" intensity="dark"&gt;
     * then the map would correspond to: 
     * "hue"->"red" and "intensity"->"dark"
     * </p>
     * <p>
     *
     * NOTE: The routine will not bother putting in attributes that aren't currently populated. 
     * </p>
     * <p>NOTE: If the aTag is a blank string or null string or has a length of less than 2
     * then an empty map will be returned.
     * </p>
     *
     * @param aTag the XML tag to be converted into a map
     * @return a Map of String keys to String values representing the xml elements
     *         attributes
     * @throws IllegalArgumentException is thrown if there is a problem splitting the attributes
     *                                  from the tag.
     */
    public static Map<String, String> getAttributesFromTag(String aTag)
        throws IllegalArgumentException
    {
        return getAttributesFromTag( aTag, false );
    }

    /**
     * <p>
     * This method will convert all
     * of the attributes found into a map with the keys being the node's
     * attribute names and the values being the associated attribute values.
     * 
     * Example:  If you have the dom String "&lt;color hue="red" intensity="dark"&gt;
     * then the map would correspond to: 
     * "hue"->"red" and "intensity"->"dark" 
     * </p>
     * <p>
     *
     * NOTE: The routine will not bother putting in attributes that aren't currently populated. 
     * </p>
     * <p>NOTE: If the aTag is a blank string or null string or has a length of less than 2
     * then an empty map will be returned.
     * </p>
     * @param  aTag the XML tag to be converted into a map
     * @param  isHTML HTML is case insensitive; XML isn't. This flag indicates whether or not
     *         we're parsing HTML (and thus mapping keys to lower case)
     * @return a Map of String keys to String values representing the xml elements
     *         attributes
     * @throws IllegalArgumentException is thrown if there is a problem splitting the attributes
     *                                  from the tag.
     */
    public static Map<String, String> getAttributesFromTag( String aTag, boolean isHTML )
	throws IllegalArgumentException
    {
	HashMap<String, String> map = new HashMap<String, String>();
        
	// don't try to pull attributes from null or empty strings
	if (aTag == null || aTag.length() < 2) {
	    return map;
	}

	StringBuilder tagScraper = StringBuilderFactory.acquire();
	tagScraper.append(aTag);
	
	// strip out the front and back angle brackets
	tagScraper.deleteCharAt(0);
	tagScraper.deleteCharAt(tagScraper.length()-1);
	
	// short circuit for tag with no attributes
	if (tagScraper.length() == 0) {
	    return map;
	}

	// now lets get rid of the tag name, we'll do this by finding
	// the first space and deleting up to that location and the space too
	int space = tagScraper.indexOf(" ");
	// if space is 0, then we'll quit anyway, because the tag would start with a space
	// which you're not supposed to do..
	if (space > 0)
	    tagScraper.delete(0, space + 1);
	
	// if the last character is a trailing slash, get rid of it.
	if (tagScraper.length() > 0 && tagScraper.charAt(tagScraper.length() - 1) == '/') {
	    tagScraper.deleteCharAt(tagScraper.length() - 1);
	}

	// Only quoted values match ATTRIBUTE_PATTERN, so unquoted or value-less attributes are left
	// out of the map.
	Pattern pat = Pattern.compile(ATTRIBUTE_PATTERN);
	// Hands tagScraper back to StringBuilderFactory, so it is set to null below and must not be
	// used again.
	Matcher matcher = pat.matcher(StringBuilderFactory.exchangeForString(tagScraper));
	tagScraper = null;
	
        StringBuilder attrScraper = StringBuilderFactory.acquire();
        try {
            // A key that appears twice keeps the value that comes last in the tag.
            while(matcher.find())
            {
                attrScraper.append(matcher.group().trim());
                int eq = attrScraper.indexOf("=");
                // The pattern always contains '=', so this branch is not reached for matches of
                // ATTRIBUTE_PATTERN.
                if(eq < 0)
                    continue;
                String key = attrScraper.substring(0,eq).trim();

                if (isHTML)
                    key = key.toLowerCase();

                attrScraper.delete(0, eq+1);
                while(attrScraper.length() > 0 && attrScraper.charAt(0) == ' ')
                    attrScraper.deleteCharAt(0);
                int len = 0;
                // get rid of trailing blanks
                while((len = attrScraper.length()) > 0 && attrScraper.charAt(len - 1) == ' ')
                    attrScraper.deleteCharAt(len - 1);
                // the following check the attribute value is valid.
                if (attrScraper.length() < 2)
                    throw new IllegalArgumentException();
                // remove quote characters.
                attrScraper.deleteCharAt(0);				
                // Drops the closing quote; the opening quote was dropped on the line above.
                attrScraper.deleteCharAt(attrScraper.length() - 1);
                String val = attrScraper.toString().trim(); // trim it. doesn't fix x-line termination...
                map.put(key, val);
                // Empties the shared builder so the next attribute starts from nothing.
                attrScraper.setLength(0);
            }
	
        } finally {
            // The builder is released even when the IllegalArgumentException is thrown.
            if (attrScraper != null)
               StringBuilderFactory.release(attrScraper);
        }
	
	return map;
    }
    
    public static String makeCloseTag(String aType) {
        return makeTag(aType, null, false, true);
    }
    
    /**
     * This routine constructs a tag with the provided attributes.
     * @param aType      the tag type. 
     * @param aAttrMap   Maps attribute name to attribute value. Optional
     * @param aSelfClosing indicates whether or not the opening tag is immediately
     *                     closed (i.e. &lt;tag ... /&gt;
     * @return the created Tag (String)
     */
    public static String makeTag(String aType, Map<String,String> aAttrMap, boolean aSelfClosing) {
        return makeTag(aType, aAttrMap, aSelfClosing, false);
    }

    /**
     * This routine constructs a tag with the provided attributes.
     * @param aType      the tag type. 
     * @param aAttrMap   Maps attribute name to attribute value. Optional
     * @param aSelfClosing indicates whether or not the opening tag is immediately 
     *                     closed (i.e. &lt;tag ... /&gt;
     * @param aIsEndTag  indicates whether or not you want to create and end tag or 
     *                   an open tag (though the attribute map gets ignored if this is true)
     * @return the created tag as a String
     */
    protected static String makeTag(String aType, Map<String,String> aAttrMap, 
                                    boolean aSelfClosing, boolean aIsEndTag) 
    {

        StringBuilder sb = StringBuilderFactory.acquire();
        sb.append('<');
        if(aIsEndTag)
            sb.append('/');
        sb.append(aType);
        if(!aIsEndTag && aAttrMap != null) {
            // Attributes are written in the map's iteration order, and names and values are
            // trimmed but not escaped. A null value throws NullPointerException.
            for(String key: aAttrMap.keySet())
                sb.append(' ').append(key.trim()).append("=\"").append(aAttrMap.get(key).trim()).append('"');
        }
        // A self-closing end tag would come out as "</a/>"; the end-tag path only passes false
        // here.
        if(aSelfClosing)
            sb.append('/');
        sb.append('>');
        // Hands the builder back to StringBuilderFactory and returns its contents.
        return StringBuilderFactory.exchangeForString(sb);
    }

    /** 
     * This heavyweight method handles processing of xml elements. <br>
     * Elements are collected before removal.
     * @param aXMLBuffer an XML buffer to work on. Required.
     * @param aTypeRegex a regular expression to look for in matching element type names
     * @param aIsPrefix  indicates whether or not a regex prefix exists in aTypeRegex
     * @param aIgnoreCase indicates that case should be ignored in matching
     * @param aRemove         indicates whether or not to remove the matching elements 
     *                        as they are processed or leave them in the buffer.
     * @param aCollection     an optional collection to host collected/matched elements. 
     *                        If this is not null, vivisected elements are collected into 
     *                        this collection.
     */
    // Dev note: If coding complexity is an issue, this method could be refactored into
    // a method to find the start and end tag location and the calling routines could
    // deal with what to do from there. For example, removeElements and collectElements
    // could become the same method, functionally. 
    private static void processElements(StringBuilder aXMLBuffer, String aTypeRegex, 
                                        boolean aIsPrefix, boolean aIgnoreCase, 
                                        boolean aRemove, Collection aCollection) 
    {
        if (aXMLBuffer == null)
            return;
        
        StringBuilder expressionBuilder = StringBuilderFactory.acquire();
        try {
            // Note: we're building quite a bit of pattern logic, so the same StringBuilder
            // is reused for every pattern.
            // 1) the opening tag
            expressionBuilder.append("<\\s*").append(aTypeRegex);
            // 2) unless we're prefix matching, some whitespace or a close of the tag ends the type
            if (!aIsPrefix)
                expressionBuilder.append("((\\s|(").append(ATTRIBUTE_PATTERN).append("))*)/?>");
            // 3) compile the opening pattern
            String openingStr = expressionBuilder.toString();
            Pattern openingPat = null;
            if(aIgnoreCase)
                openingPat = Pattern.compile(openingStr, Pattern.CASE_INSENSITIVE);
            else
                openingPat = Pattern.compile(openingStr);
            
            Matcher m = openingPat.matcher(aXMLBuffer);
            while (m.find()) {
                // Each find starts where the last match ended; after a deletion the matcher is
                // rebuilt, so the next find rescans from the start of the shortened buffer.
                int opening = m.start();
                
                int endingBracket = aXMLBuffer.indexOf(">", opening);
                // if I don't check if this is a self-closing element, then I run the risk of printing
                // out some bizarre xml further below.
                if(aXMLBuffer.substring(opening+1, endingBracket).trim().endsWith("/")) {
                    if (aCollection != null)
                        aCollection.add(aXMLBuffer.substring(opening, endingBracket+1));
                    if (aRemove) {
                        // The '+1' takes in the '>' itself, since delete's end index is exclusive.
                        aXMLBuffer.delete(opening, endingBracket+1); // delete one beyond the offset
                        // Deleting changes every later offset, so a matcher over the old contents
                        // would report wrong positions.
                        m = openingPat.matcher(aXMLBuffer);
                    }
                    continue;
                }
                
                // Skips only spaces after '<'; tabs or newlines there are left in and are removed
                // by the trim below.
                int typeStart = opening + 1;
                while(typeStart < endingBracket && aXMLBuffer.charAt(typeStart) == ' ')
                    ++typeStart;
                
                // The type name runs up to the first space or the '>', whichever comes first; for
                // "<ns:a x='1'>" that is "ns:a".
                int typeEnd = aXMLBuffer.indexOf(" ", typeStart);
                if(typeEnd < 0 || typeEnd > endingBracket)
                    typeEnd = endingBracket;
                
                String type = aXMLBuffer.substring(typeStart, typeEnd).trim();
                
                // now update our pattern for looking for the end of the element
                expressionBuilder.setLength(0);
                // note: no factoring out /type>...we can easily have white-space" > </type >
                expressionBuilder.append("<\\s*/").append(type).append("\\s*>");
                String closingStr = expressionBuilder.toString();
                Pattern closingPat = null;
                if(aIgnoreCase)
                    closingPat = Pattern.compile(closingStr, Pattern.CASE_INSENSITIVE);
                else
                    closingPat = Pattern.compile(closingStr);
                Matcher endMatcher = closingPat.matcher(aXMLBuffer);
                
                // we'll need this for bookkeeping below.
                int endLoc = -1;
                // Searching from the opening tag finds the first closing tag of the same type
                // after it, which may belong to a nested element.
                if(endMatcher.find(opening))
                    endLoc = endMatcher.start();

                // while we can guarantee that the closing tag will come after the opening tag assuming
                // correct xml, we can't guarantee that it will come before another opening tag
                // of the same type. 
                expressionBuilder.setLength(0);
                // This pattern has no boundary after the name, so "<a" also matches "<ab"; those
                // tags count as nested openings too.
                expressionBuilder.append("<\\s*").append(type);
                String nextStr = expressionBuilder.toString();
                Pattern nextPat = null;
                if(aIgnoreCase)
                    nextPat = Pattern.compile(nextStr, Pattern.CASE_INSENSITIVE);
                else
                    nextPat = Pattern.compile(nextStr);
                int nextOpening = -1;

                Matcher nextMatch = nextPat.matcher(aXMLBuffer);
                // Starts one past the opening so the current tag is not counted as its own nested
                // opening.
                if(nextMatch.find(opening+1)) {
                    nextOpening = nextMatch.start();
                    // if there is another opening tag between us and the end tag, then go find the next closing tag.
                    while(nextOpening >= 0 && nextOpening < endLoc) {
                        if(endMatcher.find()) {
                            endLoc = endMatcher.start();
                        } else {
                            // No closing tag remains, so endLoc becomes -1; the loop then stops
                            // because no opening can come before -1.
                            endLoc = -1;
                        }
                        // now reset it..look for the next tag of the same type.
                        if(nextMatch.find()) {
                            nextOpening = nextMatch.start();
                        } else {
                            nextOpening = -1;
                        }
                    }
                }

                // make sure that if we found the end of the removed tag, we're not
                // dumping ahead past extra opening tags.  one situation where we could still
                // end up with this problem is if we have misnested or malformed xml like this:
                // <a> <b></a></b>, but we still shouldn't trample the rest of the buffer in these cases.
                if(endLoc < 0)
                    endingBracket = aXMLBuffer.indexOf(">", opening);
                else
                    endingBracket = aXMLBuffer.indexOf(">", endLoc);
                
                // If we have a collection option, put the tag in there before we
                // remove it from the buffer.
                if (aCollection != null) {
                    // The substring spans from the '<' of the opening tag to the '>' of the
                    // closing tag, both included.
                    if (opening >= 0 && opening < endingBracket)
                    {
                        try {
                            aCollection.add(aXMLBuffer.substring(opening, endingBracket+1));
                        }
                        catch (Throwable t) {
                            // Any failure from the caller's collection is wrapped with the regex
                            // that was in use.
                            throw new PRRuntimeException("Caught unhandled exception while collecting nodes using regex: " + aTypeRegex, t);
                        }
                    }
                }
                
                // remove the section.
                if (aRemove) {
                    aXMLBuffer.delete(opening, endingBracket+1);
                    // When aRemove is false the buffer is unchanged and the matcher goes on after
                    // the current match, so nested matches inside a collected element are
                    // collected as well.
                    m = openingPat.matcher(aXMLBuffer);
                }
            } 
        } finally {
             // The builder comes from StringBuilderFactory and is released here on every path,
             // including exceptions.
             if (expressionBuilder != null)
                StringBuilderFactory.release(expressionBuilder);
        }
    }

    /**
     * This routine allows you to search for an XML Node within another XML node by matching criteria
     * and return that node.  If a node isn't found within the first level of a child of the aElement
     * then it returns null.  If any arguments are blank or otherwise invalid an
     * IllegalArgumentException is thrown.
     * @param aElement the XML Element to search within (one level nodes are children of this node) (must not be null)
     * @param aNodeType aNodeType is the type of node to search for (must not be null)
     * @param aAttrKey Then name of the attribute on the node to search for (must not be null or empty)
     * @param aAttrValue Then value the attribute on the node to must match (must not be null or empty)
     * @return If a matching node is found the node is returned, otherwise null is returned.
     */
    public static Node findNode(Element aElement, String aNodeType, String aAttrKey, String aAttrValue) {
        // The checks treat blank strings as empty; the stored key and value are not trimmed, so
        // they must match the attribute exactly.
        if (aAttrKey == null || aAttrKey.trim().length() < 1) {
            throw new IllegalArgumentException("The attribute key argument must not be empty");
        }
        
        if (aAttrValue == null || aAttrValue.trim().length() < 1) {
            throw new IllegalArgumentException("The attribute value argument must not be empty");
        }
        
        Map<String,String> map = new HashMap<String,String>();
        map.put(aAttrKey, aAttrValue);
        return findNode(aElement, aNodeType, map);
    }


    /**
     * This routine allows you to search for an XML Node within another XML node by matching criteria
     * and return that node.  If a node isn't found within the first level of a child of the aElement
     * then it returns null.
     * @param aElement is the XML Element to search within (one level nodes are children of this node)
     * @param aNodeType is the type of node to search for
     * @param aAttributeMap is the key (String) value (String) mapping of all attributes and values that must
     * match on order to return a match.
     * @return If a matching node is found the node is returned, otherwise null is returned.
     */
    public static Node findNode(Element aElement, String aNodeType, Map<String,String> aAttributeMap) {
        if (aNodeType == null || aNodeType.trim().length() < 1) {
            throw new IllegalArgumentException("The node type argument must not be empty");
        }
        if (aAttributeMap == null || aAttributeMap.size() == 0) {
            throw new IllegalArgumentException("The attribute map argument must not be empty");
        }
        if (aElement == null) {
            throw new IllegalArgumentException("The Element must not be null");
        }
        
        NodeList nl = aElement.getChildNodes();
        // Only direct children are searched, not deeper descendants.
        if(nl == null) return null;
        
        String typeForSearch = aNodeType.trim();
        Map<String,String> attributesForSearch = aAttributeMap;
        
        for(int i = 0; i < nl.getLength(); i++) {
            Node curNode = nl.item(i);
            // The node name is the qualified name, so a prefixed element must be searched for with
            // its prefix.
            String curNodeType = nl.item(i).getNodeName().trim();
            if(curNodeType != null && curNodeType.equals(typeForSearch)) {
                NamedNodeMap nodeAttrMap = curNode.getAttributes();
                // An element with no attributes cannot match, because the map must be non-empty.
                if( nodeAttrMap == null || nodeAttrMap.getLength() == 0 ) {
                    continue;
                }
                // Every key in the map must be present with an equal value; the first such child
                // in document order is returned.
                for(String key : attributesForSearch.keySet()) {
                    Node attribute = nodeAttrMap.getNamedItem( key );
                    if (attribute == null) {
                        // Setting curNode to null marks this child as a failed match for the check
                        // below.
                        curNode = null;
                        break;
                    }
                    String value = attribute.getNodeValue();
                    if(value == null || !value.equals(attributesForSearch.get(key))) {
                        curNode = null;
                        break;
                    }
                }
                
                // we found a match let's return it!
                if(curNode != null) {
                    return curNode;
                }
            }
        }
        return null;
    }
}
