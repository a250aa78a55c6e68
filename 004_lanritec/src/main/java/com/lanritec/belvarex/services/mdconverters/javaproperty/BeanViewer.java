/*
 * Turns a Java object's bean properties into a flat list of tree nodes and copies that list into a
 * clipboard list page. TreeBuilder walks the object by reflection, depth first, and appends one
 * BeanNode per property, per array or list element and per repeated visit. It links each child to
 * its parent through node id strings. The nodes list belongs to BeanViewer and is shared with
 * every TreeBuilder it creates, so the buildTree methods must run before toCodePegaList. Values
 * meant for display are HTML-escaped, or rendered by a registered JavaPropertyTransform when one
 * exists for the property type.
 */
package com.lanritec.belvarex.services.mdconverters.javaproperty;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.collections.map.HashedMap;
import com.lanritec.belvarex.priv.util.JavaPropertyTransformRegistry;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.JavaPropertyTransform;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.services.mdconverters.util.BeanUtils;
import com.lanritec.belvarex.services.mdconverters.util.PRIndexedPropertyDescriptor;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BeanViewer
{
  /**
   * Static initialisation runs in text order, so beanViewerClass is still null here; this
   * expression looks the class up once and stores it in that field.
   */
  protected static final LogHelper oLog = new LogHelper(
      (BeanViewer.beanViewerClass == null) ? BeanViewer.beanViewerClass = classForName( "com.lanritec.belvarex.services.mdconverters.javaproperty.BeanViewer" )
          : BeanViewer.beanViewerClass);
  
  /**
   * Grows with every build call and is never cleared, so a second build on the same viewer appends
   * a second node with id "root".
   */
  private List nodes = new ArrayList();
  
  /** default constructor */
  public BeanViewer()
  {
  }
  
  /**
   * The root node is named after the object's class name, so TreeBuilder.buildTree sees a matching
   * name and shows no separate class value for the root.
   */
  public void buildTree(Object bean) throws IntrospectionException
  {
    if (bean == null)
      throw new PRRuntimeException("Can't build tree for null object.");
    
    String rootName = bean.getClass().getName();
    TreeBuilder builder = new TreeBuilder(rootName,this.nodes);
    builder.buildTree(bean);
  }
  
  /**
   * A reference with no dot is looked up as a page name; a dotted one is resolved as a property of
   * the thread page. When nothing is found, theBean stays null and the tree gets a single ERROR
   * root node instead of an exception.
   */
  public void buildTreeFromReference(String aReference) throws IntrospectionException
  {
    PRThread prThread = ThreadContainer.get();
    if ( prThread == null ) throw new PRRuntimeException("No current processing thread, unable to satisfy this request.");
    
    Object theBean = null;
    if ( aReference.indexOf('.') == -1 ) 
    {
      if ( prThread.pageExists( aReference ) ) 
      {
        ClipboardPage page = prThread.getPage( aReference );
        if ( page.getAttachedJavaObject() != null ) {
          theBean = page.getAttachedJavaObject().prGetWrappedObject();
        }
      }
    }
    else 
    {
      ClipboardProperty property = prThread.getThreadPage().getIfPresent( aReference );
      if ( property != null ) 
      {
        if ( property.isJavaObject() ) {
          theBean = property.getObjectValue();
        }
        else if ( property.isPage() ) 
        {
          ClipboardPage page = property.getPageValue();
          if ( page.getAttachedJavaObject() != null ) {
            theBean = page.getAttachedJavaObject().prGetWrappedObject();
          }
        }
      }
    }
    
    TreeBuilder builder = new TreeBuilder(aReference,this.nodes);
    builder.buildTree(theBean);
  }
  
  /**
   * Entries are filled from index 1 in list order. Parents always come before their children,
   * because a node is added before its subtree is built.
   */
  public ClipboardPage toCodePegaList(String aName)
  {
    PRThread prThread = ThreadContainer.get();
    if ( prThread == null ) throw new PRRuntimeException("No current processing thread, unable to satisfy this request.");
    
    ClipboardPage listPage = prThread.createPage( "Code-Pega-List", aName );
    ClipboardProperty results = listPage.getProperty( "pxResults" );
    int pageIndex = 1;
    for ( Iterator it = nodes.iterator(); it.hasNext(); ) 
    {
      ClipboardPage page = results.getPageValue( pageIndex++ );
      BeanNode node = (BeanNode)it.next();
      node.node2Page(page);
    }
    
    oLog.infoForced( listPage.getXML() );
    return listPage;
  }
  
  /**
   * Turns the checked ClassNotFoundException into an unchecked error, so it can be called from a
   * static field initialiser.
   */
  static Class classForName( String className )
  {
    try
    {
      return Class.forName( className );
    }
    catch ( ClassNotFoundException e )
    {
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }

  /**
   * One builder per build call; its cycle set and transform cache live only for that call, while
   * nodes is the viewer's shared list.
   */
  class TreeBuilder
  {
    private final String NULL_VALUE = "<b><i>null</i></b>";
    private List nodes = null;
    /**
     * Caches transform instances by class name, so each transform class is instantiated at most
     * once per build.
     */
    Map transformMap = new HashedMap();
    /**
     * HashSet membership uses equals and hashCode, and the set is never emptied during a build.
     * Any object met again anywhere in the walk, not only on the current path, becomes a "cycle
     * detected" leaf.
     */
    Set instanceSet = new HashSet();
    private String rootName;
    
    public TreeBuilder(String aName, List aNodes)
    {
      this.nodes = aNodes;
      this.rootName = aName;
    }
    
    /**
     * The root always has id "root" and an empty parent id, and every other id is built from it.
     */
    public void buildTree(Object bean) throws IntrospectionException
    {
      BeanNode root = new BeanNode("root","", "instance_on", this.rootName);
      nodes.add(root);
      
      if ( bean != null ) 
      {
        String beanClassName = bean.getClass().getName();
        // For a reference like "pg.Order", the class name differs, so the root shows the actual
        // class in italics under the reference name.
        if ( !rootName.equalsIgnoreCase(beanClassName) ) root.setNodeValue( "<i>"+beanClassName+"</i>" );
        treeBuilder(root,bean);
      }
      else 
      {
        root.setNodeName( "ERROR:" );
        root.setNodeValue( "&nbsp;<b>'"+this.rootName+"' was either not found or the associated instance was null.</b>" );
      }
      
      // Logs every node in the shared list, including nodes from earlier builds on the same
      // viewer.
      if ( oLog.isDebugEnabled() ) for ( Iterator it = nodes.iterator(); it.hasNext(); )
      {
        BeanNode node = (BeanNode)it.next();
        oLog.debug( node.toString() );
      }
    } 
    
    /**
     * Appends one node per readable property of aBean under aParent and recurses into properties
     * that are not stringable. Child ids are the parent id plus "_" and a counter, so the second
     * property of the root gets "root_1".
     */
    public void treeBuilder(BeanNode aParent, Object aBean) throws IntrospectionException
    {
      if ( aBean == null ) return;

      Class beanClass = aBean.getClass();
      // The leaf reuses suffix 0; this is safe because the method returns before adding any
      // property nodes under aParent.
      if ( instanceSet.contains(aBean) ) 
      {
        String nodeId = aParent.getNodeId()+"_"+0;
        BeanNode node = new BeanNode( nodeId, aParent.getNodeId(), "instance_on", "cycle detected" );
        node.setNodeValue( "<i>object hash: "+aBean.hashCode()+"</i>" );
        nodes.add( node );
        return;
      }
      instanceSet.add(aBean);
      
      // Each property descriptor is re-resolved below; when that returns null, no node is made and
      // the counter does not advance, so ids stay contiguous.
      PropertyDescriptor[] properties = PRIndexedPropertyDescriptor.getPropertyDescriptors(beanClass);
      int propertyIndex = 0;
      for ( int indx = 0; indx < properties.length; indx++ ) 
      {
        PRIndexedPropertyDescriptor desc = PRIndexedPropertyDescriptor.getPropertyDescriptor(beanClass,properties[indx]);
        if ( desc != null ) 
        {
          String nodeId = aParent.getNodeId()+"_"+propertyIndex++;
          String nodeName = desc.getName();
          BeanNode node = new BeanNode( nodeId, aParent.getNodeId(), "instance_on", nodeName );
          nodes.add( node );
          
          // Exceptions are caught per property, so one failing getter only marks its own node and
          // the loop continues with the next property.
          try
          {
            if ( desc.isIndexed() ) 
            {
              // Returns -1 for a null array or list, which is shown as null rather than as zero
              // elements.
              int length = indexedPropertySize(desc, aBean);
              if ( length == -1 ) 
              {
                node.setNodeValue(NULL_VALUE);
              }
              else 
              {
                // A list of three items named items becomes the node "items[3]", with children
                // "items(0)" to "items(2)" and ids like "root_2:0".
                String parentBaseName = nodeName; 
                nodeName += "["+length+"]";
                node.setNodeName(nodeName);
                Class componentType = desc.getIndexedPropertyType();
                
                // Build out child nodes
                for ( int indy = 0; indy < length; indy++ ) 
                {
                  String childId = nodeId + ":" + indy;
                  String childName = parentBaseName+"("+indy+")"; 
                  BeanNode childNode = new BeanNode( childId, nodeId, "instance_on", childName );
                  nodes.add( childNode );
                  if ( BeanUtils.isStringable(componentType) ) 
                  {
                    String value = getStringValue(aBean,desc,indy);
                    // A null element value is left null here, not NULL_VALUE, so node2Page writes
                    // no pyNodeValue for that child.
                    childNode.setNodeValue( value == null ? null : escapeHtml(value) );
                    childNode.setNodeIcon( "instance" );
                  }
                  else 
                  {
                    // An element that is not stringable is read through the indexed read method
                    // and expanded recursively like a nested property.
                    Object anotherBean = getValue(aBean,desc,indy);
                    if ( anotherBean == null ) 
                    {
                      childNode.setNodeValue(NULL_VALUE);
                    }
                    else 
                    {
                      childNode.setNodeValue( "<i>"+anotherBean.getClass().getName()+"</i>" );
                      treeBuilder( childNode, anotherBean );
                    }
                  }                
                }
              }
            }
            else 
            {
              Class propertyType = desc.getPropertyType();
              if ( BeanUtils.isStringable(propertyType) ) 
              {
                String value = getStringValue(aBean,desc);
                node.setNodeValue( value == null ? NULL_VALUE : escapeHtml(value) );
                node.setNodeIcon( "instance" );
              }
              else 
              {
                Object anotherBean = getValue(aBean,desc);
                if ( anotherBean == null ) 
                {
                  node.setNodeValue(NULL_VALUE);
                }
                else 
                {
                  node.setNodeValue( "<i>"+anotherBean.getClass().getName()+"</i>" );
                  treeBuilder( node, anotherBean );
                }
              }            
            }
          }
          catch (Throwable t)
          {
            // The stack trace text becomes the node's value without HTML escaping; child nodes
            // added before the failure stay in the list.
            oLog.infoForced( "unexpected exception", t );
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            t.printStackTrace(printWriter);
            node.setNodeValue( stringWriter.toString() );
          }
        }
      }
    }

    /**
     * Escapes the five HTML-significant characters, so "a<b & 'c'" becomes "a&lt;b &amp;
     * &#39;c&#39;".
     */
    private String escapeHtml( String text )
    {
      StringBuffer sb = new StringBuffer( text.length() );
      for ( int i = 0; i < text.length(); i++ )
      {
        char c = text.charAt( i );
        switch ( c )
        {
          case '&': sb.append( "&amp;" ); break;
          case '<': sb.append( "&lt;" ); break;
          case '>': sb.append( "&gt;" ); break;
          case '"': sb.append( "&quot;" ); break;
          case '\'': sb.append( "&#39;" ); break;
          default: sb.append( c );
        }
      }
      return sb.toString();
    }

    private Object getValue(Object bean, PRIndexedPropertyDescriptor desc) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
      Object result = null;
      Method readMethod = desc.getReadMethod();
      // A null argument array is accepted by Method.invoke for a no-argument getter.
      if ( readMethod != null ) result = readMethod.invoke(bean, null);
      return result;
    }
    
    /**
     * Returns null when the descriptor has no indexed read method, which the caller renders as
     * NULL_VALUE.
     */
    private Object getValue(Object bean, PRIndexedPropertyDescriptor desc, int indx) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
      Object result = null;
      Method readMethod = desc.getIndexedReadMethod();
      if ( readMethod != null ) 
      {
        Object[] args =
          {
            new Integer(indx)
        };
        result = readMethod.invoke(bean, args);
      }
      return result;
    }
    
    /**
     * Reads one element and renders it with the transform registered for the element type, or with
     * toString otherwise; a null element gives null.
     */
    private String getStringValue( Object bean, PRIndexedPropertyDescriptor desc, int indx ) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, SecurityException, ClassNotFoundException, NoSuchMethodException, InstantiationException 
    {
      String result = null;
      Object value = null;
      
      Method readMethod = desc.getIndexedReadMethod();
      if ( readMethod != null ) 
      {
        Object[] args =
        {
          new Integer(indx)
        };
        value = readMethod.invoke(bean, args);
      }
      
      if ( value != null ) 
      {
        // Lookup is by the declared indexed type, not by the runtime class of the value.
        Class type = desc.getIndexedPropertyType();
        if ( JavaPropertyTransformRegistry.isRegistered(type) ) 
        {
          JavaPropertyTransformRegistry.RegistryEntry entry = JavaPropertyTransformRegistry.getRegistryEntry(type);
          result = invokeTransform(entry.getTransformClassName(), value);
        }
        else 
        {
          result = value.toString();
        }
      }
      return result;
    }
 
    /**
     * Same as the indexed variant, but reads the whole property through the plain read method and
     * uses the declared property type.
     */
    private String getStringValue( Object bean, PRIndexedPropertyDescriptor desc ) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, SecurityException, ClassNotFoundException, NoSuchMethodException, InstantiationException 
    {
      String result = null;
      Object value = null;
      
      Method readMethod = desc.getReadMethod();
      if ( readMethod != null ) 
      {
        value = readMethod.invoke(bean, null);
      }
      
      if ( value != null ) 
      {
        Class type = desc.getPropertyType();
        if ( JavaPropertyTransformRegistry.isRegistered(type) ) 
        {
          JavaPropertyTransformRegistry.RegistryEntry entry = JavaPropertyTransformRegistry.getRegistryEntry(type);
          result = invokeTransform(entry.getTransformClassName(), value);
        }
        else 
        {
          result = value.toString();
        }
      }
      return result;
    }

    /**
     * Sizes an indexed property through its plain getter, not the indexed one, so the whole array
     * or list is fetched.
     */
    private int indexedPropertySize(PRIndexedPropertyDescriptor aDesc, Object aBean) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
    {
      Method readMethod = aDesc.getReadMethod();
      
      // Array.getLength also handles primitive arrays such as int[].
      if ( aDesc.isArray() )
      {
        Object array = readMethod.invoke(aBean);
        if ( array == null ) return -1;
        
        return Array.getLength(array);
      }

      // Any non-array indexed property is cast to List; a getter returning something else throws
      // ClassCastException, which treeBuilder catches and shows on the node.
      List list = (List)readMethod.invoke(aBean);
      return list == null ? -1 : list.size();
    }
    
    private String invokeTransform( String transformName, Object value ) throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException 
    {
      JavaPropertyTransform transform = (JavaPropertyTransform)transformMap.get(transformName);
      if ( transform == null ) 
      {
        Class transformClass = Class.forName(transformName);
        // The transform class needs a public no-argument constructor; otherwise
        // NoSuchMethodException reaches treeBuilder's catch.
        Constructor constructor = transformClass.getConstructor();
        transform = (JavaPropertyTransform)constructor.newInstance();
        transformMap.put( transformName, transform );
      }
      
      // The first argument is passed as null, so the transform only receives the value itself.
      return transform.instanceToString(null, value);
    }
  }
  
  /**
   * One row of the flattened tree. The id and parent id are fixed at construction, while the name,
   * icon and value can change after the node is added to the list.
   */
  public class BeanNode
  {
    private String nodeId;
    private String parentNodeId;
    private String nodeIcon;
    private String nodeName;
    private String nodeValue;
    
    BeanNode(String aNodeId, String aParentNodeId, String aNodeIcon, String aNodeName )
    {
      this.nodeId = aNodeId;
      this.parentNodeId = aParentNodeId;
      this.nodeIcon = aNodeIcon;
      this.nodeName = aNodeName;
      this.nodeValue = null;
    }
    
    /**
     * Writes the node's fields into one pxResults entry; the value is omitted when null, so that
     * entry has no pyNodeValue.
     */
    public void node2Page(ClipboardPage thePage)
    {
      thePage.putString("pyParentNodeID",this.parentNodeId);
      thePage.putString("pyNodeID",this.nodeId);
      thePage.putString( "pyNodeIcon", this.nodeIcon );
      thePage.putString( "pyNodeName", this.nodeName );
      if ( this.nodeValue != null ) 
      {
        thePage.putString( "pyNodeValue", this.nodeValue );
      }
    }
    
    public String getNodeValue()
    {
      return this.nodeValue;
    }

    public void setNodeValue( String value )
    {
      this.nodeValue = value;
    }

    public String getNodeId()
    {
      return nodeId;
    }

    public String getNodeName()
    {
      return nodeName;
    }
    
    public void setNodeName(String value)
    {
      this.nodeName = value;
    }
    
    public String getParentNodeId()
    {
      return parentNodeId;
    }

    public String getNodeIcon()
    {
      return nodeIcon;
    }

    public void setNodeIcon( String nodeIcon )
    {
      this.nodeIcon = nodeIcon;
    }

    /**
     * Used for debug logging in the form id:parentId(name:value).
     */
    public String toString()
    {
      return nodeId+":"+parentNodeId+"("+nodeName+":"+this.nodeValue+")";
    }
  }
  
  /**
   * Has no initializer of its own, so the value stored during oLog's initialisation is kept.
   */
  static Class beanViewerClass;
}
