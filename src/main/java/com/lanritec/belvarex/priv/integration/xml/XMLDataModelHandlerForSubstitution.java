/*
 * Handles SAX start-element events by turning each element into a backslash-joined path key of the
 * form name{uri} and recording it in processedData. processedData, contextStack and nameSpaces are
 * state inherited from XMLDataModelHandler. Each key extends the path on top of contextStack and
 * is then pushed, so child elements build on their parent's path, including any number suffix.
 * Elements whose path equals the base node or one of the substitutable paths are numbered by one
 * counter shared by all of them, while other repeats are numbered from their own stored count.
 * Attributes, including xsi:type, are stored as further keys under the element's path.
 */
package com.lanritec.belvarex.priv.integration.xml;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XMLDataModelHandlerForSubstitution extends XMLDataModelHandler 
{
   public static final String VERSION = ModuleVersion.register("$Id: XMLDataModelHandlerForSubstitution.java 0 2019-10-10 14:59:45Z - $");

   /**
    * Path of the base node; while it is null, no element counts as substitutable, whatever the set
    * holds.
    */
   private String substitutableName = null;
   private Set<String> substitutablesSet = new HashSet<String>();
   /**
    * Counts substitutable elements across the whole handler and is never reset here, so it
    * supplies the suffix for every substitutable path, not for just one.
    */
   private int currentIndex=0;
    
   public XMLDataModelHandlerForSubstitution(String baseNodeInfo, Set<String> substitutableSet)
   {
       substitutablesSet = substitutableSet;
       substitutableName = baseNodeInfo;
   }
   
   /*
    * verify if the current element is a substitutable element
    */
   private boolean isSubStitutable(String path)
   {
       // Checks for an exact string match against the base path first, then against each set
       // entry. The set must not be null once the base path is set and does not match.
       if(substitutableName != null)
       {
           if(substitutableName.equals(path))
           {
               return true;
           }
           else 
           {
               for (String substitutableInfo : substitutablesSet) 
               {
                   if(substitutableInfo.equals(path))
                   {
                       return true;
                   }
               }
           }
       }
       
       return false;
   }
   
   @Override
   public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
   {
       StringBuilder temp = new StringBuilder();
       String[] contextArr = new String[1];
       contextArr[0] = "";
       String currentContext = "";
       String parentContext = null;
       // When the top entry of the stack is null, the key stays empty.
       if (contextStack.peek() != null)
       {
           parentContext = contextStack.peek()[0];
       }
       // index for page property at current level
       int pageIndex = -1; 
       if (parentContext != null) 
       {
           temp.append(parentContext);
           // The backslash is left out under an empty parent, so top-level keys do not start with
           // one. For parent "A{u}" and child B in namespace v, the key is "A{u}\B{v}".
           if (!parentContext.equals("")) 
           {
               temp.append("\\");
           }
           temp.append(localName);
           temp.append("{");
           temp.append(uri);
           temp.append("}");
       }
   
       currentContext = temp.toString();
       contextArr[0] = currentContext;
   
       
       boolean isSubstitutableElement = isSubStitutable(currentContext);
       if(isSubstitutableElement)
       {
           currentIndex++;
           PRPCProperty property = processedData.get(currentContext);
           if (property == null) 
           {
               property = new PRPCProperty(true, currentContext, uri);
               // first time encountered
               property.setCount(0);
               processedData.put(currentContext, property);                
               // Only the first substitutable element the handler meets is flagged isSpecial, and
               // only when its path is new.
               if(currentIndex == 1)
               {
            	   property.isSpecial = true;
               }
           }
           int count = property.getCount();
           count++;
           // pageIndex is this path's count after this occurrence; it later becomes the new page's
           // actual index.
           pageIndex = count;
           property.setCount(count);
           // The suffix comes from the shared counter. The first substitutable element keeps its
           // plain path, and the second gets "(2)" even if its path differs from the first.
           if(currentIndex > 1)
           {
        	   temp.append("(");
        	   temp.append(currentIndex);
        	   temp.append(")");
           }

           currentContext = temp.toString();
           contextArr[0] = currentContext;
       } 
       else 
       {
           // A repeat of a recorded non-substitutable path gets "(n)", where n is its stored count
           // after the increment, so siblings get distinct keys.
           if (processedData.containsKey(currentContext)) 
           {
                PRPCProperty property = processedData.get(currentContext);
                int count = property.getCount();
                count++;
                property.setCount(count);
                temp.append("(");
                temp.append(count);
                temp.append(")");

                currentContext = temp.toString();
                contextArr[0] = currentContext;
           }
       }
       //To populate Context for next search
       contextStack.push(contextArr);

       int attrLength = attributes.getLength();
       // The same builder object as temp, but each attribute starts from a fresh copy of it, so
       // the element path itself is never extended.
       StringBuilder elementPath = temp;
       if (attrLength > 0) 
       {
           PRPCProperty page = null;
           // The first substitutable element keeps its plain path, which was already recorded
           // above, so it gets no second page.
           if (!processedData.containsKey(currentContext))
           {
               // create a page
               page = new PRPCProperty(true, currentContext, uri);
               processedData.put(currentContext, page);
               if(pageIndex > -1)
               {
                   page.setActualIndex(pageIndex);
               }
           }
           for (int i = 0; i < attrLength; i++) 
           {
               temp = new StringBuilder(elementPath);
               String attrName = attributes.getLocalName(i);
               String attrURI = attributes.getURI(i);
               if (!attrName.equals("")) 
               {
                   // For xsi:type, the value's local name is stored twice: first under a key
                   // ending in "{", then with the URI its prefix maps to in nameSpaces, or the
                   // default namespace when the value has no prefix. For value "ns:Car" with ns
                   // bound to "urn:x" on path P, the keys are "P\@Car{" and "P\@Car{urn:x}", both
                   // mapping to one rule.
                   if (attrName.equalsIgnoreCase("type")&& attrURI.equalsIgnoreCase("http://www.w3.org/2001/XMLSchema-instance"))
                   {
                       PRPCProperty rule = new PRPCProperty(attributes.getValue(i), attributes.getURI(i));
                       temp.append("\\");
                       temp.append("@");
   
                       String attrValue = attributes.getValue(i);
                       String attrValueLocalName = attrValue.substring(attrValue.indexOf(":") + 1);// remove the namespace-prefix
                       temp.append(attrValueLocalName);
                       temp.append("{");
   
                       processedData.put(temp.toString(), rule);
                       String attrValueURI = "";
                       // indexOf > 0 treats a value that starts with ':' as unprefixed; an unbound
                       // prefix falls back to an empty URI.
                       if (attrValue.indexOf(":") > 0) 
                       {
                           attrValueURI = nameSpaces.get(attrValue.substring(0, attrValue.indexOf(":")));
                       } 
                       else
                       {
                           attrValueURI = nameSpaces.get("");
                       }
                       if (attrValueURI == null)
                       {
                           attrValueURI = "";
                       }
                       temp.append(attrValueURI);
                       temp.append("}");
                       processedData.put(temp.toString(), rule);
                       temp = new StringBuilder(elementPath);
                   }
                   // Every named attribute, xsi:type included, is also stored under its own name
                   // and URI, as "P\@name{uri}".
                   PRPCProperty rule = new PRPCProperty(attributes.getValue(i), attributes.getURI(i));
                   temp.append("\\");
                   temp.append("@");
                   temp.append(attrName);
                   temp.append("{");
                   temp.append(attributes.getURI(i));
                   temp.append("}");
                   processedData.put(temp.toString(), rule);
                }
           }
       }
       else
       {
           // else if the current element is fresh element, create a page
           if(!processedData.containsKey(currentContext) && !currentContext.equals(""))
           {
               // An element without attributes gets a page only when its path is new and
               // non-empty, so an empty key is never stored here.
               PRPCProperty page = new PRPCProperty(true, currentContext, uri);
               if(pageIndex > -1)
               {
                   page.setActualIndex(pageIndex);
               }
               processedData.put(currentContext, page);
           }
       }
   }
}
