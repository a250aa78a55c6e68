/*
 * Models one property of a clipboard tree as a node, so that two such trees can be compared and
 * their differences reported. Each node is built with its parent, type and name. It computes a
 * path-like signature from its parent's signature, so parents must be built before their children.
 * Children are held in two lists, scalar and structured, which the equivalence, counting and
 * subscript searches walk. While comparing, each node keeps its matched counterpart and per-pair
 * distance and match facts about nodes of the other tree, keyed by identity.
 */
package com.lanritec.eclipse.compare.bridge;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

public class PropertyNode {
    public static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: PropertyNode.java,v 1.11 2007/02/28 16:40:01 jdoe Exp $");
    private static final LogHelper oLog = new LogHelper( PropertyNode.class );
    
    /**
     * The type letters and signs below are joined into signatures; a scalar segment ends in
     * SIGNATURE_TEXT and any other segment ends in SIGNATURE_ELEMENT.
     */
    public static final String TYPE_ELEMENT      = "E";
    public static final String TYPE_TEXT         = "T";
    public static final String SIGN_SEPARATOR    = ">";
    public static final String SIGN_ENCLOSING    = "$";
    public static final String SIGN_ELEMENT      = "$E$";
    public static final String SIGN_TEXT         = "$T$";
    public static final String SIGNATURE_ELEMENT = SIGN_SEPARATOR + SIGN_ELEMENT;
    public static final String SIGNATURE_TEXT    = SIGN_SEPARATOR + SIGN_TEXT;

    /**
     * Sentinel built through the private constructor, so its child lists are null; mMatchingNode
     * starts as this node to tell "never set" apart from an explicit null match.
     */
    private static final PropertyNode [] gEmptyChildren = new PropertyNode [0];
    private static final PropertyNode gEmptyNode = new PropertyNode();
    /**
     * Shared empty list handed out by getAllChildList for nodes with no children, so every such
     * node returns the same instance.
     */
    private static final ArrayList gEmptyList = new ArrayList();

    public final static int SCALAR_VALUE  = 0;
    public final static int SCALAR_LIST   = 1;
    public final static int SCALAR_GROUP  = 2;
    public final static int PAGE          = 3;
    public final static int PAGE_LIST     = 4;
    public final static int PAGE_GROUP    = 5;

    /**
     * Indexed by the type constants above, e.g. gTypeNames[PAGE_LIST] is "PAGE_LIST".
     */
    public final static String [] gTypeNames = {
             "SCALAR_VALUE",
             "SCALAR_LIST", 
             "SCALAR_GROUP", 
             "PAGE", 
             "PAGE_LIST", 
             "PAGE_GROUP"};
    
    private ClipboardProperty mProperty;
    private PropertyNode mParent;          // null if root
    private PropertyNode mMatchingNode = gEmptyNode; // gEmptyNode until a match is set
    private ClipboardProperty mMatchingProperty;    // may be null
    private int mNodeType;                 // SCALAR_VALUE ... PAGE_GROUP
    private int mNodeIndex;                // index in parent array (scalar or structured)
    private ArrayList mStructuredChildren;
    private ArrayList mScalarChildren;
    /**
     * -1 means the count has not been computed yet; getChildNodeCount fills it on first use.
     */
    private int mChildNodeCount = -1;
    private String mName;
    private String mReference;
    private String mValue;                 // scalar node value
    private String mRepeatingIndex;
    /**
     * Stays null until the first addDifference, so callers of getDifferences must handle null.
     */
    private List mDifferences;
    private String fID;
    private String fSignature;
    private PropertyNode [] fAllChildren;
    private ArrayList mAllChildList;
    // Per-pair facts kept while comparing against nodes of the other tree: the distance found to a
    // node, whether it was matched with it, and whether the match came at another subscript.
    private IdentityHashMap mDistances;
    private IdentityHashMap mMatchedWith;
    private IdentityHashMap mSubscriptChanged;

    private PropertyNode() {
    }

    public PropertyNode( PropertyNode aParent, ClipboardProperty aProperty, String aName, int aType, int aNodeIndex ) {
        mParent = aParent;
        mProperty = aProperty;
        mNodeType = aType;
        mNodeIndex = aNodeIndex;
        mName = aName;
        setReference( aName );
        mStructuredChildren = new ArrayList();
        mScalarChildren = new ArrayList();
        setValue( null );
        setRepeatingIndex( null );
        mDifferences = null;
        // Must run after mNodeType and mName are assigned, because the signature is built from
        // them and from the parent's already computed signature.
        updateSignature(aParent);
    }

    /**
     * Creates the list lazily, so a node with no differences keeps a null list.
     */
    public void addDifference( Difference diff ) {
        if ( getDifferences() == null ) {
            mDifferences = new ArrayList();
        }
        mDifferences.add( diff );
    }

    public List getDifferences() {
        return mDifferences;
    }

    
    public String getName() {
        return mName;
    }
    
    public int getNodeIndex() {
        return mNodeIndex;
    }

    public int getNodeType() {
        return mNodeType;
    }

    public PropertyNode getParent() {
        return mParent;
    }

    public ClipboardProperty getProperty() {
        return mProperty;
    }

    public void setReference( String aRef ) {
        mReference = aRef;
    }

    public String getReference() {
        return mReference;
    }
    
    public void setRepeatingIndex( String aIndex ) {
        mRepeatingIndex = aIndex;
    }
    
    public String getRepeatingIndex() {
        return mRepeatingIndex;
    }
    
    public ArrayList getScalarChildren() {
        return mScalarChildren;
    }
    

    public void addScalarChild( PropertyNode aNode ) {
        mScalarChildren.add( aNode );
    }

    /**
     * Drops only the last scalar child, and only when its value is null or empty; earlier children
     * are never examined.
     */
    public void removeLastScalarChildIfEmpty() {
        int len = mScalarChildren.size();
        if (len > 0) {
            PropertyNode node = (PropertyNode)mScalarChildren.get(len-1);
            if (node.getValue() == null || node.getValue().length() == 0) {
                mScalarChildren.remove(len-1);
            }
        }
    }
    
    public ArrayList getStructuredChildren() {
        return mStructuredChildren;
    }
    
    public void addStructuredChild( PropertyNode aNode ) {
        mStructuredChildren.add( aNode );
    }

    /**
     * The sum is cached on the first call, so children added after that call are not counted in
     * later results.
     */
    public int getChildNodeCount() {
        if ( mChildNodeCount < 0 ) {
            mChildNodeCount = mScalarChildren.size() + mStructuredChildren.size();
        }
        return mChildNodeCount;
    }

    public boolean isLeaf() {
        return mScalarChildren.size() == 0 && mStructuredChildren.size() == 0;
    }

    public void setValue( String aValue ) {
        mValue = aValue;
    }
    
    public String getValue() {
        return mValue;
    }

    public PropertyNode getMatchingNode() {
        return mMatchingNode;
    }
    
    /**
     * Any earlier value other than the sentinel, including null, counts as already matched and
     * logs a warning; the new node still replaces the old one.
     */
    public void setMatchingNode( PropertyNode aNode ) {
        if ( mMatchingNode != gEmptyNode ) {
            String ref1 = mMatchingNode == null ? "null" : mMatchingNode.mReference;
            String ref2 = aNode == null ? "null" : aNode.mReference;
            oLog.warn( "ERROR: multiple matching nodes for: " + mReference + " (1) = " + ref1 + " (2) = " + ref2 );
        }
        mMatchingNode = aNode;
    }
    
    public void setMatchingProperty( ClipboardProperty aProp ) {
        mMatchingProperty = aProp;
    }
    
    public boolean isPageAggregate() {
        return ( (mNodeType == PAGE) || (mNodeType == PAGE_LIST) || (mNodeType == PAGE_GROUP));

    }
    

    public boolean isOrdered() {
        return ( (mNodeType == PAGE_LIST) || (mNodeType == SCALAR_LIST ) );
    }

    public boolean isKeyed() {
        return ( (mNodeType == PAGE_GROUP || mNodeType == SCALAR_GROUP) );
    }


    
    /**
     * Compares type, name, value, repeating index and both child lists in order, recursing into
     * children through equalsOrNull; reference, property, signature and match state are ignored.
     */
    public boolean equivalent(Object other) {
        if (this == other)
            return true;
        if (other == null)
            return false;
        if (getClass() != other.getClass())
            return false;
        PropertyNode node = (PropertyNode)other;
        boolean equivalent = getNodeType() == node.getNodeType()
           && equalsOrNull(getName(), node.getName()) 
           && equalsOrNull(getValue(), node.getValue())
           && equalsOrNull(getRepeatingIndex(), node.getRepeatingIndex())
           && listsEquivalent(getStructuredChildren(), node.getStructuredChildren())
           && listsEquivalent(getScalarChildren(), node.getScalarChildren());
        return equivalent;
    }
    
    /**
     * Prefers the reference; only when it is null or empty are the name and index shown, e.g.
     * reference "Order" with value "5" gives "Order value: '5'".
     */
    public String toString() {
        StringBuffer buf = new StringBuffer(64);
        if ( mReference != null && mReference.length() > 0 ) {
            buf.append( mReference );
        }
        else {
            buf.append( getName() );
            if ( getRepeatingIndex() != null && getRepeatingIndex().length() > 0 ) {
                buf.append( " index: ").append( getRepeatingIndex() );
            }
        }
        if ( getValue() != null && getValue().length() > 0 ) {
            buf.append( " value: '" ).append( getValue() ).append( "'" );
        }
        return buf.toString();
    }
    
    /**
     * PropertyNode pairs go through equivalent() because equals() is not overridden; other
     * objects use equals().
     */
    public static boolean equalsOrNull(Object a, Object b) {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        if (a instanceof PropertyNode && b instanceof PropertyNode)
            return ((PropertyNode)a).equivalent(b);
        else
            return a.equals(b);
    }

    /**
     * Lists are equivalent only with equal size and element-by-element equivalence in the same
     * order, so reordered children make two nodes differ.
     */
    private static boolean listsEquivalent(List a, List b) {
        if (a == b)
            return true;
        if (a == null || b == null || a.size() != b.size())
            return false;
        for (int i = 0; i < a.size(); i++) {
            if (!equalsOrNull(a.get(i), b.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Example: a root page named "A" gets "A>$E$", and its scalar child "B" gets "A>$E$B>$T$"; a
     * null parent contributes an empty prefix.
     */
    private void updateSignature(PropertyNode aParent) {
        String sig = (aParent == null) ? "" : aParent.fSignature;  // parent's signature
        if (mNodeType == PropertyNode.SCALAR_VALUE) {
                sig = sig + mName + PropertyNode.SIGNATURE_TEXT; 
        } else {
                sig = sig + mName + PropertyNode.SIGNATURE_ELEMENT;
        }
        fSignature = sig;
    }
    
    /**
     * Built once and cached: structured children first, then scalar ones. A single non-null list
     * is returned as it is rather than copied, and later additions to the children are not
     * reflected.
     */
    public ArrayList getAllChildList() {
        if (mAllChildList == null) {
            if (mStructuredChildren == null && mScalarChildren == null) {
                mAllChildList = gEmptyList;
            } else if (mStructuredChildren == null || mScalarChildren == null) {
                if (mStructuredChildren != null) {
                    mAllChildList = mStructuredChildren;
                } else {
                    mAllChildList = mScalarChildren;
                }
            } else {
                int len = mStructuredChildren.size()+mScalarChildren.size();
                if (len == 0) {
                    mAllChildList = gEmptyList;
                } else {
                    mAllChildList = new ArrayList(len);
                    mAllChildList.addAll(mStructuredChildren);
                    mAllChildList.addAll(mScalarChildren);
                }
            }
        }
        return mAllChildList;
    }

    public String getSignature() {
        return fSignature;
    }
    
    /**
     * Counts the root plus each scalar child once, recursing only into structured children; e.g. a
     * root with two scalar children and one structured child holding three scalars gives 1 + 2 +
     * (1 + 3) = 7.
     */
    private static int countNodes( PropertyNode root ) {
        if ( root == null ) {
            return 0;
        }
        int count = 1;
        count += root.mScalarChildren.size();
        if ( root.mStructuredChildren.size() > 0 ) {
            Iterator itr = root.mStructuredChildren.iterator();
            while ( itr.hasNext() ) {
                PropertyNode node = (PropertyNode)itr.next();
                count += countNodes( node );
            }
        }
        return count;
    }


    // Finds the position next to the nearest matched neighbor in the parent list.
    // Returns the 1-relative position to insert at, or -1 to append.
    public int findTargetSubscript( ClipboardProperty aTarget ) {
        int bestSubscript = -1;
        if ( mParent == null || !mParent.isOrdered() ) {
            throw new InternalError( "findTargetSubscript called for non-list property" );
        }
        if ( aTarget == null || !aTarget.isList() ) {
            throw new IllegalArgumentException( "findTargetSubscript called with non-list property" );
        }
        // now that we know that the property (and obviously its parent) are a list
        // find their nearest mapped neighbor.  That is, a neighbor that matches a
        // property in the target.

        ArrayList source = (mParent.mNodeType == PropertyNode.SCALAR_LIST) ? mParent.mScalarChildren : mParent.mStructuredChildren;
        // Located by identity, so an equivalent but distinct node in the list is not taken for
        // this one.
        int idx = -1;
        for ( int i = 0; i < source.size(); i += 1 ) {
            if ( source.get( i ) == this ) {
                idx = i;
                break;
            }
        }
        if ( idx < 0 ) {
            throw new InternalError( "findTargetSubscript, could not find self in parent list" );
        }

        boolean insertBefore = true;
        PropertyNode targetNode = null;
        ClipboardProperty targetProperty = null;
        // search forward first
        for ( int i = idx + 1; i < source.size(); i += 1 ) {
            PropertyNode candidate = (PropertyNode)source.get( i );
            if ( candidate.mMatchingNode != null && candidate.mMatchingNode != gEmptyNode ) {
                targetNode = candidate.mMatchingNode;
                break;
            }
            else if ( candidate.mMatchingProperty != null ) {
                targetProperty = candidate.mMatchingProperty;
                break;
            }
        }
        // if we get to here and have no target, search backward
        if ( targetNode == null && targetProperty == null ) {
            // A neighbor found only behind this node means insertion goes after it rather than
            // before.
            insertBefore = false;
            // search backward
            for ( int i = idx - 1; i >= 0; i -= 1 ) {
                PropertyNode candidate = (PropertyNode)source.get( i );
                if ( candidate.mMatchingNode != null && candidate.mMatchingNode != gEmptyNode ) {
                    targetNode = candidate.mMatchingNode;
                    break;
                }
                else if ( candidate.mMatchingProperty != null ) {
                    targetProperty = candidate.mMatchingProperty;
                    break;
                }
            }
        }
        if ( targetNode == null && targetProperty == null ) {
            // totally alone -- just append
            bestSubscript = -1;
        }
        else {
            // last resort, if there is no matching node then the matching property is the target
            targetProperty = (targetProperty == null ) ? targetNode.mProperty : targetProperty;
            if ( targetProperty == null ) {
                bestSubscript = -1;
            }
            else {
                int pos = targetProperty.indexOf();
                /* if the indexOf returns -1, it's not a list element */
                if ( pos > 0 ) {
                    if ( insertBefore ) {
                        // the property ends up where the target is.  this shifts it down by one
                        bestSubscript = pos;
                    }
                    else {
                        // Example: the only matched sibling is earlier, at position 2, so the
                        // property goes to 3, just after it.
                        bestSubscript = pos + 1;
                    }
                }
                else {
                    bestSubscript = -1;
                }
            }
        }
        return bestSubscript;
    }

    /**
     * The distance recorded to aNode of the other tree, or Integer.MIN_VALUE if none is recorded yet.
     */
    public int getDistanceTo( PropertyNode aNode ) {
        // Entries are keyed by identity, so two distinct nodes that are equivalent still keep
        // separate distances.
        Integer distance = mDistances == null ? null : (Integer) mDistances.get( aNode );
        return distance == null ? Integer.MIN_VALUE : distance.intValue();
    }

    /**
     * The map is created on first use, and a later call for the same node replaces the earlier
     * distance.
     */
    public void setDistanceTo( PropertyNode aNode, int aDistance ) {
        if ( mDistances == null ) {
            mDistances = new IdentityHashMap();
        }
        mDistances.put( aNode, Integer.valueOf( aDistance ) );
    }

    /**
     * False when no map exists, when nothing is recorded for aNode, or when false was recorded.
     */
    public boolean isMatchWith( PropertyNode aNode ) {
        return mMatchedWith != null && Boolean.TRUE.equals( mMatchedWith.get( aNode ) );
    }

    public void setMatchWith( PropertyNode aNode, boolean aMatch ) {
        if ( mMatchedWith == null ) {
            mMatchedWith = new IdentityHashMap();
        }
        mMatchedWith.put( aNode, Boolean.valueOf( aMatch ) );
    }

    /**
     * Follows the same rule as isMatchWith: only an explicitly recorded true gives true.
     */
    public boolean isSubscriptChanged( PropertyNode aNode ) {
        return mSubscriptChanged != null && Boolean.TRUE.equals( mSubscriptChanged.get( aNode ) );
    }

    public void setSubscriptChanged( PropertyNode aNode, boolean aChanged ) {
        if ( mSubscriptChanged == null ) {
            mSubscriptChanged = new IdentityHashMap();
        }
        mSubscriptChanged.put( aNode, Boolean.valueOf( aChanged ) );
    }
}
