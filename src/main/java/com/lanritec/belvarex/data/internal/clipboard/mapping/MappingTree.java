package com.lanritec.belvarex.data.internal.clipboard.mapping;

import com.lanritec.belvarex.pub.clipboard.mapping.ClipboardEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes the data structure that maps between clipboard model paths and data stream 
 * elements.
 *
 */
public 
class MappingTree<DSType> implements Iterable<Mapping> {

  MappingNode<DSType> mRoot = new MappingNode<DSType>();

  /**
   * Deepest context length plus one, counting the named node itself.
   */
  int mMaxDepth = 0;
  int mSize = 0;

  public MappingTree() {
  }


  /**
   * Indicates whether the tree has no mappings.
   * 
   * @return True if the tree has no mappings.
   * 
   */
  public boolean isEmpty()
  {
    return mRoot.isEmpty();
  }

  /**
   * Returns the maximum stack depth in the tree, i.e. the maximum number of consecutive 
   * mappings.
   * 
   * @return The integer value representing the maximum stack depth.
   * 
   */
  public int getMaxDepth() {
    return mMaxDepth;
  }

  /**
   * Returns the total number of mappings added to the tree.
   * 
   * @return The integer value representing the number of mappings.
   * 
   */
  public int size() {
    return mSize;
  }

  /**
   * Walks or creates one node per context key for the first aDepth entries, so aContext must hold
   * at least aDepth keys.
   */
  protected void setMapping(String aName, int aDepth, String[] aContext, Mapping<DSType> aMapping) {
    MappingNode<DSType> curr = mRoot;
    for (int index = 0; index < aDepth; index++) {
      String key = aContext[index];
      MappingNode<DSType> next = curr.getChild(key);
      if (null == next) {
        next = curr.addChild(key);
      }
      curr = next;
    }

    MappingNode<DSType> next = curr.getChild(aName);
    if (null == next) {
      next = curr.addChild(aName);
    }
    // A mapping equal to one already stored is still appended, so a node can list duplicates and
    // mSize counts each add.
    next.addMapping(aMapping);
    mSize++;

    // With depth 2 the mapping sits three levels below the root, so mMaxDepth becomes 3.
    aDepth++;
    if (aDepth > mMaxDepth) {
      mMaxDepth = aDepth;
    }
  }

  Mapping<DSType> find(String aName, int aDepth, String[] aContext, Mapping<DSType> aMapping) {
    List<Mapping<DSType>> mappings = lookup(aName, aDepth, aContext);
    return getMappingInList(mappings, aMapping);
  }

  /**
   * Returns the Node mapping to a given context in the source data object.
   * 
   * @param aDepth The depth of the stack fo mappings.
   * 
   * @param aContext An array of strings describing the context.
   * 
   * @return The Node at the given context, or null if there is none.
   * 
   */
  MappingNode<DSType> lookupNodeAtContext(int aDepth, String[] aContext) {
    MappingNode<DSType> curr = mRoot;
    // Stops early at the first missing key and returns null; a depth of 0 returns the root.
    for (int ix = 0; (null != curr && ix < aDepth); curr = curr.getChild(aContext[ix]), ix++)
      ;

    return curr;
  }

  /**
   * Returns the Node mapping to a given context and a mapped name in the source data object. 
   * 
   * @param aName Tne name of the mapped context.
   * 
   * @param aDepth The depth of the stack fo mappings.
   * 
   * @param aContext An array of strings describing the context.
   * 
   * @return The Node for the given name and context, or null if there is none.
   * 
   */
  MappingNode<DSType> lookupNode(String aName, int aDepth, String[] aContext) {
    MappingNode<DSType> curr = lookupNodeAtContext(aDepth, aContext);
    if (null != curr) {
      curr = curr.getChild(aName);
    }

    return curr;
  }

  /**
   * Returns the node's live list, or null when the node or its mappings are absent.
   */
  List<Mapping<DSType>> lookup(String aName, int aDepth, String[] aContext) {
    MappingNode<DSType> found = lookupNode(aName, aDepth, aContext);
    if (null != found) {
      return found.getMappings();
    }

    return null;
  }

  /**
   * Data stream lookups take the first mapping at a node while clipboard and auto-map lookups take
   * the last, so a later add changes the clipboard answer only.
   */
  Mapping<DSType> lookupFirst(String aName, int aDepth, String[] aContext) {
    List<Mapping<DSType>> mappings = lookup(aName, aDepth, aContext);
    if (hasData(mappings)) {
      return mappings.get(0);
    }

    return null;
  }

  /**
   * Never returns null; an empty list means no mappings were found.
   */
  List<ClipboardEntity> getClipboardEntities(String aName, int aDepth, String[] aContext) {
    List<Mapping<DSType>> mappings = lookup(aName, aDepth, aContext);

    List<ClipboardEntity> entities = new ArrayList<ClipboardEntity>();

    if (hasData(mappings))
      mappings.forEach((mapping) -> entities.add(mapping.getClipboard()));

    return entities;
  }

  Mapping<DSType> lookupLast(String aName, int aDepth, String[] aContext)
  {
    List<Mapping<DSType>> mappings = lookup(aName, aDepth, aContext);
    if (hasData(mappings)) {
      return mappings.get(mappings.size() - 1);
    }

    return null;
  }

  ClipboardEntity getClipboard(String aName, int aDepth, String[] aContext) {
    Mapping<DSType> mapping = lookupLast(aName, aDepth, aContext);
    if (null != mapping) {
      return mapping.getClipboard();
    }

    return null;
  }

  DSType getDataStream(String aName, int aDepth, String[] aContext) {
    Mapping<DSType> mapping = lookupFirst(aName, aDepth, aContext);
    if (null != mapping) {
      return mapping.getDataStream();
    }

    return null;
  }

  /**
   * Determines whether is a mapping is automap.
   * 
   * @return True if the mapping is automap.
   * 
   */
  boolean isAutoMap(String aName, int aDepth, String[] aContext) {
    Mapping<DSType> mapping = lookupLast(aName, aDepth, aContext);
    if (null != mapping) {
      return mapping.isAutoMap();
    }

    return false;
  }

  @Override
  public String toString() {
    return mRoot.toString();
  }

  /**
   * One node per context key; mLevel is -1 at the root and one more for each step down.
   */
  static
    class MappingNode<DSType> {
    final int mLevel;
    final String mContextKey;
    final MappingNode<DSType> mParent;

    List<Mapping<DSType>> mMappings;
    LinkedHashMap<String, MappingNode<DSType>> mChildren = null;

    public MappingNode(MappingNode<DSType> aParent, int aLevel, String aContextKey) {
      mParent = aParent;
      mLevel = aLevel;
      mContextKey = aContextKey;
    }

    /**
     * Tests children only, so a root holding mappings directly but no children still counts as
     * empty.
     */
    public boolean isEmpty() {
      return ! hasData(mChildren);
    }
    
    protected
      MappingNode()
    {
      this(null, -1, null);
    }

    public
        List<Mapping<DSType>>  getMappings()
    {
        return mMappings;
    }

    public
      boolean  hasMappings()
    {
        return ((mMappings != null) && (mMappings.size() > 0));
    }


      MappingNode<DSType>
          getChild(String aKey)
          {
              if (null != mChildren)
              {
                  return mChildren.get(aKey);
              }
      
              return null;
          }

      
      public
          boolean isRoot()
          {
              return null == mParent;
          }

      public
          MappingNode<DSType> getParent()
          {
              return mParent;
          }

      public
          MappingNode<DSType> addChild(String aContextKey)
          {
              if (null == mChildren)
              {
                  mChildren = new LinkedHashMap<String, MappingNode<DSType>>();
              }
      
              MappingNode<DSType> node = new MappingNode<DSType>(this, mLevel+1, aContextKey);
              // Re-adding an existing key replaces that subtree; callers check getChild first to
              // avoid this.
              mChildren.put(aContextKey, node);
      
              return node;
          }
      
      
      public  Mapping<DSType> getMapping(Mapping<DSType> aMapping)
      {
          return  MappingTree.getMappingInList(mMappings, aMapping);
      }
      
      public  Mapping<DSType> getLastMapping()
      {
          if (! hasData(mMappings))
          {
              return null;
          }
          
          return mMappings.get(mMappings.size()-1);
      }
      
      
      /**
       * Copies the new auto-map flag onto an equal existing entry, then appends the new one too.
       */
      public  Mapping<DSType> addMapping(Mapping<DSType> aMapping)
      {
          Mapping<DSType> existing = getMapping(aMapping);
          if (null  != existing)
          {
              existing.setAutoMap(aMapping.isAutoMap());
          }
          if (null == mMappings)
          {
              mMappings = new ArrayList<Mapping<DSType>>();
          }
          
          mMappings.add(aMapping);
          return  aMapping;
      }

      
      public
          boolean hasChildren()
          {
              return hasData(mChildren);
          }

      public
          Map<String, MappingNode<DSType>>  getChildren()
          {
              return mChildren;
          }

          
      public
          String    toString()
          {
            StringBuilder  sb = new StringBuilder();
              // Skips the root line because the root's level is -1.
              if (mLevel >= 0)
              {
                  sb.append(mLevel + ": " + mContextKey + " => " + mMappings);
              }
              
              if (hasChildren())
              {
                for (MappingNode<DSType> child : mChildren.values())
                {
                    if (sb.length() > 0)
                        sb.append("\n");
                    
                    sb.append(child.toString());
                }
              }
          
              return  sb.toString();
          }
      
  }
  
  public static boolean hasData(Collection<?> coll) {
    return  ((null != coll) && (coll.size() > 0));
  }
  
  public static boolean hasData(Map<?, ?> coll) {
    return  ((null != coll) && (coll.size() > 0));
  }
  
  /**
   * Side effect: the matched entry takes the auto-map flag of aMapping, so a lookup with find also
   * rewrites state.
   */
  static
      <DSType> Mapping<DSType>    getMappingInList(List<Mapping<DSType>> aMappings, Mapping<DSType> aMapping)
      {
          if (hasData(aMappings))
          {
              for (Mapping<DSType> existing : aMappings)
              {
                  if (existing.equals(aMapping))
                  {
                      /*
                       * Reset the automap state
                       */
                      existing.setAutoMap(aMapping.isAutoMap());
                      return  existing;
                  }
              }
          }
      
          return  null;
      }
      
@Override
    public Iterator<Mapping> iterator() {
      return new MappingTreeIterator(this);
    }
}
