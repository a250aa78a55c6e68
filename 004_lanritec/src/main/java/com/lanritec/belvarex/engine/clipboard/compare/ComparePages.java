/*
 * Compares two clipboard pages by turning each into a tree of PropertyNode objects and then
 * matching the two trees to attach differences to the first page's nodes. The tree is built
 * through callbacks: the converter is given this object as its IXMLStreamWriter, and the writeXML*
 * methods push, pop and fill nodes on a shared node stack while it walks a page. performMatching
 * converts page 1, saves the root and node count, converts page 2, then runs the chosen algorithm.
 * The results are then used in one of three ways: printed as annotated XML, flattened into a list
 * of change rows, or applied as values and messages onto page 1 (mergeTwoPages). Instances hold
 * per-call state in fields, so one instance should run one comparison at a time.
 */
package com.lanritec.belvarex.engine.clipboard.compare;

import com.lanritec.belvarex.engine.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.engine.clipboard.CompareXMLStream;
import com.lanritec.belvarex.nativeutil.NanoTimerImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.util.StringBufferWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * This class is the main API entry point
 * to request comparison of two pages and return
 * the differences, and to merge those differences
 * programmatically into the first page.
 *
 */
public class ComparePages
  implements IXMLStreamWriter
{
	public static final String COPYRIGHT = "Copyright (c) 2007  Example Software Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: ComparePages.java,v 1.19 2007/02/28 16:40:01 devuser Exp $");
	private static final LogHelper                        oLog            = new LogHelper(ComparePages.class);
	/**
	 * Parallel arrays indexed by the ALGORITHM_* constants below, e.g. index 1 gives the API code
	 * and display name of the hybrid algorithm.
	 */
	public static final String [] gAlgorithmAPICodes = { "<<compare_xmlunit>>", "<<compare_pega>>", "<<compare_pegatest>>" };
	public static final String [] gAlgorithmNames    = { "XMLUnit", "Pega", "PegaTest" };

	/**
	 * Values passed to setUseAlgorithm; performMatching tests only for 1 and 2, so any other
	 * value, 0 included, runs DifferenceEngine.
	 */
	public static final int ALGORITHM_XMLUNIT       = 0;
	public static final int ALGORITHM_PEGA_HYBRID   = 1;
	public static final int ALGORITHM_PEGATEST      = 2;

	private static final boolean gDebugStack = false;
	private static final boolean gDebugPrint = false;

	/**
	 * Built at field initialisation with this object as the callback writer, with the empty check
	 * and attribute reading turned off since attributes are never used here.
	 */
	private CompareXMLStream mConverter = getConverter(this);

	private ClipboardPage   mPage1 = null;
	private ClipboardPage   mPage2 = null;

	private PropertyNode    mPage1Data = null;
	private PropertyNode    mPage2Data = null;

	private int             mPage1NodeCount = 0;
	private int             mPage2NodeCount = 0;

	private Writer          mXMLStream      = null;

	/**
	 * Root of the tree from the most recent conversion; each top-level page replaces it, so
	 * performMatching copies it out after each page.
	 */
	private PropertyNode    mPageRoot;

	/**
	 * Node that new nodes are attached to; mNodeStack holds its ancestors so popNode can return to
	 * the enclosing node.
	 */
	private PropertyNode    mCurrentNode;

	private Stack           mNodeStack;

	/**
	 * Property most recently begun; every new node records it, and applyOneDifference later reads
	 * it back through getProperty.
	 */
	private ClipboardProperty mCurrentProperty;
	private Stack           mPropertyStack;

	/**
	 * Next index handed to a new node; the root takes 0, so after a conversion it equals the
	 * number of nodes built, e.g. root, one page and one scalar gives 3.
	 */
	private int             mNodeIndex;

	/**
	 * Must be sorted in the order Arrays.binarySearch expects, since shouldWritePropertyToStream
	 * searches it; null means no property is skipped.
	 */
	private String []       mIgnoredProperties = null;

	private boolean         mIgnoreEmptyProperties = true;

	/**
	 * Also searched with Arrays.binarySearch in shouldMarkProperty, so it must be sorted; null
	 * means every property may be flagged.
	 */
	private String []       mNoFlagProperties = null;  // like ignored properties, but just don't flag the property

	/**
	 * mFlagAggregates lets messages land on aggregate nodes themselves; mFlagAggregateElements
	 * lets messages land on the scalar elements inside an aggregate.
	 */
	private boolean         mFlagAggregates = false;
	private boolean         mFlagAggregateElements = true;

	private int             mUseAlgorithm = ALGORITHM_PEGA_HYBRID;
	
	private boolean         mDebug = false;
	
	private boolean         mSortProperties = false;
	
	private boolean         mListExpandAggregateChanges = false;
	
	/*
	 * note the timing values give only the comparision time (excluding XML conversion and clipboard IO)
	 * values recorded with nanotimer; value is relative and absolute number is not meaningful
	 */
	public long         mTime0;
	/**
	 * The match phase takes mTime1 - mTime0 and the edit-script phase mTime2 - mTime1; for the
	 * DifferenceEngine branch the second span is zero.
	 */
	public long         mTime1;
	public long         mTime2;

  public ComparePages()
  {
    // Empty
  }

  /**
   * Static so it can be called from the field initialiser; it configures the converter before any
   * conversion runs.
   */
  private static CompareXMLStream getConverter(IXMLStreamWriter writer) {
    CompareXMLStream cvt = new CompareXMLStream(writer);
    cvt.setCheckIsEmpty(false);
    cvt.setGetAttributes(false); // we don't use attributes
    return cvt;
  }

  public String [] getIgnoredProperties() {
    return mIgnoredProperties;
  }

  public void setIgnoredProperties(String [] aIgnoredProperties) {
    mIgnoredProperties = aIgnoredProperties;
  }

	public boolean isIgnoreEmptyProperties() {
		return mIgnoreEmptyProperties;
	}

	public void setIgnoreEmptyProperties(boolean aIgnoreEmptyProperties) {
		mIgnoreEmptyProperties = aIgnoreEmptyProperties;
	}

	public boolean isFlagAggregateElements() {
		return mFlagAggregateElements;
	}

	public void setFlagAggregateElements(boolean aFlagAggregateElements) {
		mFlagAggregateElements = aFlagAggregateElements;
	}

	public boolean isFlagAggregates() {
		return mFlagAggregates;
	}

	public void setFlagAggregates(boolean aFlagAggregates) {
		mFlagAggregates = aFlagAggregates;
	}

	public String[] getNoFlagProperties() {
		return mNoFlagProperties;
	}

	public void setNoFlagProperties(String[] aNoFlagProperties) {
		mNoFlagProperties = aNoFlagProperties;
	}

	public void setUseAlgorithm(int aUseAlgorithm) {
		mUseAlgorithm = aUseAlgorithm;
	}

	public boolean isDebug() {
		return mDebug;
	}
	public void setDebug(boolean aDebug) {
		mDebug = aDebug;
	}

	public boolean isSortProperties() {
		return mSortProperties;
	}
	public void setSortProperties(boolean aSortProperties) {
		mSortProperties = aSortProperties;
	}

	public boolean isListExpandAggregateChanges() {
		return mListExpandAggregateChanges;
	}
	public void setListExpandAggregateChanges(boolean aListExpandAggregateChanges) {
		mListExpandAggregateChanges = aListExpandAggregateChanges;
	}

  /**
   * Builds the tree for a single page and prints it to target without matching; an IOException is
   * logged and not passed on, so the caller gets no signal of failure.
   */
  public void streamOnePage(ClipboardPage aPage1, Writer target)
  {
    mPage1 = aPage1;
    mPage2 = null;
    mXMLStream = target;
    try
    {
      mConverter.doConversion(mPage1, target, mSortProperties);
      printOneNode(mPageRoot);
    } catch (IOException e)
    {
      oLog.error("Problem analyzing pages for debugging/comparision", e);
    }
  }

  /**
   * Prints the page-1 tree after matching, so the differences found are written as DIFFERENCE
   * attributes on page-1 elements.
   */
  public void compareTwoPages(ClipboardPage aPage1, ClipboardPage aPage2,
                              Writer target)
  {
    mPage1 = aPage1;
    mPage2 = aPage2;
    mXMLStream = target;
    try
    {
      performMatching();

      printOneNode(mPage1Data);

    } catch (IOException e)
    {
      oLog.error("Problem analyzing pages for comparision", e);
    }
  }

  /**
   * The StringBufferWriter only gives the converter somewhere to write; its buffer is discarded
   * and the result is the rows appended to changes.
   */
  public void compareTwoPages(ClipboardPage aPage1, ClipboardPage aPage2, List changes)
  {
    mPage1 = aPage1;
    mPage2 = aPage2;

    Writer target = new StringBufferWriter(new StringBuffer());
    mXMLStream = target;
    performMatching();

    buildDifferenceList(mPage1Data, changes);

  }

  /**
   * Writes onto aPage1: inserted properties are copied in from aPage2 and other differences become
   * values or messages; deletions are only flagged.
   */
  public void mergeTwoPages(ClipboardPage aPage1, ClipboardPage aPage2)
  {
    mPage1 = aPage1;
    mPage2 = aPage2;
    Writer target = new StringBufferWriter(new StringBuffer());
    mXMLStream = target;
    performMatching();
    applyChanges(mPage1Data,aPage1,aPage2);
  }

  /**
   * Order matters: doConversion resets mPageRoot and mNodeIndex for each top page, so page 1's
   * root and count must be saved before page 2 is converted.
   */
  private void performMatching() {
    try
    {
      mConverter.doConversion(mPage1, mXMLStream, mSortProperties);

      mPage1Data = mPageRoot;
      mPage1NodeCount = mNodeIndex;

      mConverter.doConversion(mPage2, mXMLStream, mSortProperties);

      mPage2Data = mPageRoot;
      mPage2NodeCount = mNodeIndex;

      if (mUseAlgorithm == ALGORITHM_PEGA_HYBRID)
      {
      	// match pairs nodes across the two trees using the node counts, and editScript then runs
      	// over the matched trees; both calls are timed separately.
      	PegaOrderedMatching pm = new PegaOrderedMatching();
      	pm.setDebug(mDebug);
	      mTime0 = NanoTimerImpl.nanoTime();
	      pm.match(mPage1Data, mPage1NodeCount, mPage2Data, mPage2NodeCount);
	      mTime1 = NanoTimerImpl.nanoTime();
	      pm.editScript(mPage1Data, mPage2Data);
	      mTime2 = NanoTimerImpl.nanoTime();
      }
      else if (mUseAlgorithm == ALGORITHM_PEGATEST)
      {
      	PegaOrderedMatching2 pm = new PegaOrderedMatching2();
      	pm.setDebug(mDebug);
	      mTime0 = NanoTimerImpl.nanoTime();
	      pm.match(mPage1Data, mPage1NodeCount, mPage2Data, mPage2NodeCount);
	      mTime1 = NanoTimerImpl.nanoTime();
	      pm.editScript(mPage1Data, mPage2Data);
	      mTime2 = NanoTimerImpl.nanoTime();
      }
      else
      {
	      DifferenceEngine de = new DifferenceEngine();
	      mTime0 = NanoTimerImpl.nanoTime();
	      de.compareNode(mPage1Data, mPage2Data);
	      mTime1 = NanoTimerImpl.nanoTime();
	      mTime2 = mTime1;
      }

    } catch (IOException e)
    {
      oLog.error("Problem analyzing pages for comparision", e);
    }
  }

  /**
   * Creates the next-indexed node under the current one, extends the dotted reference and
   * descends; e.g. parent ".Customer" and name "Address" give ".Customer.Address". The parent is
   * saved on the stack so popNode can return to it.
   */
  private void pushNode(String aName, int aType) throws IOException
  {
    PropertyNode node = new PropertyNode(mCurrentNode, mCurrentProperty, aName, aType, mNodeIndex++);
    mCurrentNode.addStructuredChild(node);
    node.setReference(mCurrentNode.getReference() + "." + aName);
    mNodeStack.push(mCurrentNode);
    mCurrentNode = node;
  }

  /**
   * Variant for repeating elements: the reference adds the index in parentheses instead of a
   * dotted name, e.g. ".Customer.Items" with index "2" gives ".Customer.Items(2)".
   */
  private void pushNode(String aName, int aType, String aIndex)
    throws IOException
  {
    PropertyNode node = new PropertyNode(mCurrentNode, mCurrentProperty, aName, aType, mNodeIndex++);
    node.setRepeatingIndex(aIndex);
    node.setReference(mCurrentNode.getReference() + "(" + aIndex + ")");
    mCurrentNode.addStructuredChild(node);
    mNodeStack.push(mCurrentNode);
    mCurrentNode = node;
  }

  private void popNode() throws IOException
  {
    mCurrentNode = (PropertyNode)mNodeStack.pop();
  }

  /**
   * Scalars are leaves: the node is added but mCurrentNode does not change, and its value arrives
   * later through addScalarValue.
   */
  private void addScalarNode(String aName) throws IOException
  {
    PropertyNode node = new PropertyNode(mCurrentNode, mCurrentProperty, aName, 0, mNodeIndex++);
    node.setReference(mCurrentNode.getReference() + "." + aName);
    mCurrentNode.addScalarChild(node);
  }

  private void addScalarNode(String aName, String aIndex)
    throws IOException
  {
    PropertyNode node = new PropertyNode(mCurrentNode, mCurrentProperty, aName, 0, mNodeIndex++);
    node.setRepeatingIndex(aIndex);
    node.setReference(mCurrentNode.getReference() + "(" + aIndex + ")");
    mCurrentNode.addScalarChild(node);
  }

  /**
   * The value goes to the last scalar child of the current node, the one just added by
   * addScalarNode; with no scalar child the value is dropped with a debug log.
   */
  private void addScalarValue(String aValue)
  {
    int len = mCurrentNode.getScalarChildren().size();
    if (len > 0)
    {
      PropertyNode node = (PropertyNode)mCurrentNode.getScalarChildren().get(len-1);
      node.setValue(aValue);
    } else
    {
      oLog.debug("no children...");
    }
  }

  private void popScalarNodeIfNull()
  {
    mCurrentNode.removeLastScalarChildIfEmpty();
  }


  /**
   * Maps a property mode to a node type:
   * 0 scalar, 1 property list, 2 property group, 3 page, 4 page list, 5 page group.
   */
  private int propertyTypeToNodeType(int aMode)
  {
    // The mode char is compared as an int; e.g. 'L' maps to 4 and any mode not listed, including
    // an unknown one, is treated as scalar.
    int nodeType = 0;
    switch (aMode)
    {
      case 'G' :
        nodeType = 5;
        break;
      case 'L' :
        nodeType = 4;
        break;
      case 'O':
      case 'g':
        nodeType = 2;
        break;
      case 'S':
        nodeType = 3;
        break;
      case 'l':
      case 'o':
      case 'y':
        nodeType = 1;
        break;
      default :
        nodeType = 0;
        break;
    }
    return nodeType;
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.engine.clipboard.compare.IXMLStreamWriter#writeXMLBeginPage(boolean, java.lang.String, java.lang.String)
   */
  public void writeXMLBeginPage(boolean aTopPage, String aPageName, String aReferenceInfo)
    throws IOException
  {
     // A top page starts a fresh tree: index, root, both stacks and the current property are
     // reset, and the root gets type 3.
     if (aTopPage)
    {
      mNodeIndex = 0;
      mPageRoot = new PropertyNode(null, null, "pagedata", 3, mNodeIndex++);
      mPageRoot.setReference("");
      mCurrentNode = mPageRoot;
      mNodeStack = new Stack();
      mNodeStack.push(mCurrentNode);
      mCurrentProperty = null;
      mPropertyStack = new Stack();
    } else
    {
      // For a nameless page inside a page, property group or page group the current node is pushed
      // again without creating a node, so the matching writeXMLEndPage pop leaves mCurrentNode
      // unchanged.
      if ((aPageName == null) || (aPageName.length() == 0))
      {
        // fake page for rows
        int type = mCurrentNode.getNodeType();
        if ((type == 3)
          || (type == 2)
          || (type == 5))
        {
          // ugly hack to just use the current node
          // note we ignore rows (repeating aggregates elements) here
          mNodeStack.push(mCurrentNode);
          return;
        }
      }
      pushNode(aPageName, 3);
    }
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.engine.clipboard.compare.IXMLStreamWriter#writeXMLBeginProperty(com.lanritec.belvarex.pub.clipboard.ClipboardProperty, boolean, java.lang.String)
   */
  public void writeXMLBeginProperty(ClipboardProperty aProperty, boolean aInAggregate, String aRepeatingIndex)
    throws IOException
  {
    // Lightweight properties are only logged; they are still pushed so writeXMLEndProperty finds a
    // matching entry to pop.
    if (aProperty.isLightweight())
    {
      oLog.error("Cannot flag changes for Lightweight lists: " + aProperty.getName());
    }
    mPropertyStack.push(aProperty);
    mCurrentProperty = aProperty;
  }

  public boolean writeXMLBeginProperty(
    String aName,
    ImmutablePropertyInfo aInfo,
    char[] aAttributes,
    int aAttribStartAt,
    int aAttribLength,
    boolean aIsEmpty,
    boolean aInAggregate,
    String aRepeatingIndex,
    String aReferenceString)
    throws IOException
  {
    int nodeType = propertyTypeToNodeType(aInfo.getMode());
    // Elements of an aggregate are named "rowdata"; rows of property lists, property groups and
    // scalars become scalar leaves, while page-type rows are pushed so their contents nest under
    // them.
    if (aInAggregate && (aRepeatingIndex != null))
    {
      String name = "rowdata";
      if ((nodeType == 1)
        || (nodeType == 2)
        || (nodeType == 0))
      {
        addScalarNode(name, aRepeatingIndex);
      } else
      {
        pushNode(name, nodeType, aRepeatingIndex);
      }
    } else
    {
      if (nodeType == 0)
      {
        addScalarNode(aName);
      } else
      {
        pushNode(aName, nodeType);
      }
    }
    //    we're done (all attributes ignored though)
    boolean thisPropIsAggregate = false;
    // Returns true for every aggregate mode; 'S' builds a page node above but still counts as
    // non-aggregate here.
    switch (aInfo.getMode())
    {
      case 'G':
      case 'L':
      case 'O':
      case 'g':
      case 'l':
      case 'o':
      case 'y':
        thisPropIsAggregate = true;
        break;
      default :
        thisPropIsAggregate = false;
        break;
    }
    return thisPropIsAggregate;
  }
  /*
   * @see com.lanritec.belvarex.engine.clipboard.compare.IXMLStreamWriter#writeXMLCDATA()
   */
  public void writeXMLCDATA() throws IOException
  {
  }

  /*
   * @see com.lanritec.belvarex.engine.clipboard.compare.IXMLStreamWriter#writeXMLEndPage(boolean, java.lang.String)
   */
  public void writeXMLEndPage(boolean aTopPage, String aPageName)
    throws IOException
  {
    // Undoes either a pushNode or the re-push of a nameless page in writeXMLBeginPage, keeping the
    // node stack balanced.
    popNode();
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.engine.clipboard.compare.IXMLStreamWriter#writeXMLEndProperty(com.lanritec.belvarex.pub.clipboard.ClipboardProperty, boolean)
   */
  public void writeXMLEndProperty(ClipboardProperty aProperty, boolean aInAggregate)
    throws IOException
  {
    // Restores mCurrentProperty from the property stack before handling the node side of the end.
    mCurrentProperty = (ClipboardProperty) mPropertyStack.pop();
    writeXMLEndProperty(aProperty.getName(), ((ClipboardPropertyAPI) aProperty).getPropertyInfo(), false, aInAggregate);

 }

  public void writeXMLEndProperty(
    String aName,
    ImmutablePropertyInfo aInfo,
    boolean aInAggregate,
    boolean aIsEmpty)
    throws IOException
  {
    // For a scalar, the empty node is removed when empty properties are ignored. For aggregates,
    // the pop is skipped only for a property list or group ended with a null name, so any node
    // pushed for one of those types must be ended with its name, or mCurrentNode stays one level
    // too deep.
    int nodeType = propertyTypeToNodeType(aInfo.getMode());
    if (nodeType == 0)
    {
      if (mIgnoreEmptyProperties)
      {
        popScalarNodeIfNull();
      }
    } else
    {
      if (((nodeType != 1)
          && (nodeType != 2))
          || (aName != null))
      {
        popNode();
      }
    }
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.engine.clipboard.compare.IXMLStreamWriter#writeXMLHeader()
   */
  public void writeXMLHeader() throws IOException
  {
    // empty
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.engine.clipboard.compare.IXMLStreamWriter#writeXMLMessages(com.lanritec.belvarex.pub.clipboard.ClipboardPage, java.util.Collection)
   */
  public void writeXMLMessages(ClipboardPage aPage, Collection aPropertyCollection)
    throws IOException
  {
    // empty
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.engine.clipboard.compare.IXMLStreamWriter#writeXMLStringValue(java.lang.String)
   */
  public void writeXMLStringValue(String aString) throws IOException
  {
    addScalarValue(aString);
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.engine.clipboard.compare.IXMLStreamWriter#shouldWritePropertyToStream(com.lanritec.belvarex.pub.clipboard.ClipboardProperty)
   */
  public boolean shouldWritePropertyToStream(ClipboardProperty aProperty)
  {
    // binarySearch returns a negative value when the name is absent, so a name is written unless
    // it is found in the ignore list.
    int res = -1;
    if (mIgnoredProperties != null) {
      res = Arrays.binarySearch(mIgnoredProperties, aProperty.getName());
    }
    return (res<0);
  }

  /**
   * Writes the node as an XML element named after it, e.g. a scalar "Name" with value "Bob" gives
   * <Name>Bob</Name>, while an empty scalar or a childless aggregate gives a self-closing tag.
   */
  private void printOneNode(PropertyNode node) throws IOException {
    int type = node.getNodeType();
    mXMLStream.write('<');
    mXMLStream.write(node.getName());
    if (node.getRepeatingIndex()!=null) {
      mXMLStream.write(" REPEATINGINDEX=\"");
      mXMLStream.write(node.getRepeatingIndex());
      mXMLStream.write("\"");
    }

    switch (type) {
      case 1 :
        mXMLStream.write(" REPEATINGTYPE=\"PropertyList\"");
        break;
      case 2 :
        mXMLStream.write(" REPEATINGTYPE=\"PropertyGroup\"");
        break;
      case 4 :
        mXMLStream.write(" REPEATINGTYPE=\"PageList\"");
        break;
      case 5 :
        mXMLStream.write(" REPEATINGTYPE=\"PageGroup\"");
        break;
    }
    // Each difference on the node is written as its own DIFFERENCE attribute on a new line, using
    // Difference.toString.
    if ((node.getDifferences() != null) && (node.getDifferences().size()>0)) {
      Iterator itr = node.getDifferences().iterator();
      while (itr.hasNext()) {
        Difference diff = (Difference) itr.next();
        mXMLStream.write("\nDIFFERENCE=\"");
        mXMLStream.write(diff.toString());
        mXMLStream.write("\"");
      }
      mXMLStream.write("\n");
    }
    if ((type == 0)
      && ((node.getValue()==null) || (node.getValue().length()==0))){
      mXMLStream.write("/>\n");
    } else {
      if ((type != 0)
        && (node.getStructuredChildren().size()==0)
        && (node.getScalarChildren().size()==0))
      {
        mXMLStream.write("/>\n");
      } else {
        mXMLStream.write('>');
        // Property lists, page lists and property groups get a line break after the opening tag,
        // and pages get a readability line break below; this only affects the layout of the
        // output.
        if ( (type == 1)
          || (type == 4)
          || (type == 2) )
        {
          mXMLStream.write("\n");
        }
        if (type == 0) {
          if (node.getValue()!=null) {
            mXMLStream.write(node.getValue());
          }
        } else {
          if (node.getNodeType() == 3) {
            // this adds a readability \n, doesn't mean anything
            mXMLStream.write("\n");
          }
          // Scalar children come before structured children; buildDifferenceList and applyChanges
          // walk the tree in the same order.
          Iterator itr = node.getScalarChildren().iterator();
          while ( itr.hasNext() ) {
            PropertyNode cnode = (PropertyNode)itr.next();
            printOneNode(cnode);
          }
          itr = node.getStructuredChildren().iterator();
          while ( itr.hasNext() ) {
            PropertyNode cnode = (PropertyNode)itr.next();
            printOneNode(cnode);
          }
        }
        mXMLStream.write("</");
        mXMLStream.write(node.getName());
        mXMLStream.write(">\n");
      }
    }
  }

  /**
   * Walks the tree in the same order as printOneNode and appends each difference's element array
   * to changes; recursion stops at scalar nodes.
   */
  private void buildDifferenceList(PropertyNode node, List changes) {
    int type = node.getNodeType();
    if ((node.getDifferences() != null) && (node.getDifferences().size()>0)) {
      Iterator itr = node.getDifferences().iterator();
      while (itr.hasNext()) {
        Difference diff = (Difference) itr.next();
        changes.add(diff.getDiffElements());
        
        // When expansion is on, a type 2 or type 3 difference on an aggregate also lists each
        // scalar child of the difference's first node as a separate row.
        if (mListExpandAggregateChanges && type!= 0) {
        	int diffType = diff.getDiffType();
        	PropertyNode cnode = diff.getNode1();
        	
        	switch (diffType) {
        		case 2:
        			noteScalarChildren(cnode,changes,2);
        			break;
        		case 3:
        			noteScalarChildren(cnode,changes,3);
        			break;
        	}
        }
      }
    }
    if (type != 0) {
      Iterator itr = node.getScalarChildren().iterator();
      while ( itr.hasNext() ) {
        PropertyNode cnode = (PropertyNode)itr.next();
        buildDifferenceList(cnode, changes);
      }
      itr = node.getStructuredChildren().iterator();
      while ( itr.hasNext() ) {
        PropertyNode cnode = (PropertyNode)itr.next();
        buildDifferenceList(cnode, changes);
      }
    }
  }
  
  /**
   * Each row has seven strings: diff number and name from Difference's tables for aType, then the
   * child's reference and value, then three empty fields.
   */
  private void noteScalarChildren(PropertyNode aNode, List changes, int aType) {
    Iterator itr = aNode.getScalarChildren().iterator();
    while ( itr.hasNext() ) {
      PropertyNode cnode = (PropertyNode)itr.next();
      String [] diff = new String[7];
      diff[0] = Difference.gDiffNumbers[aType];

      diff[1] = Difference.gDiffNames[aType];
      diff[2] = cnode.getReference();
      diff[3] = cnode.getValue();
      diff[4] = "";
      diff[5] = "";
      diff[6] = "";
      changes.add(diff);
    }
  }
  
  /**
   * Applies each node's differences before descending into its children, so a change to an
   * aggregate happens before any change to its elements.
   */
  private void applyChanges(PropertyNode node, ClipboardPage aPage, ClipboardPage aOtherPage) {
    int type = node.getNodeType();
    if ((node.getDifferences() != null) && (node.getDifferences().size()>0)) {
      Iterator itr = node.getDifferences().iterator();
      while (itr.hasNext()) {
        Difference diff = (Difference) itr.next();
        applyOneDifference(node,diff,aPage,aOtherPage);
      }
    }
    if (type != 0) {
      Iterator itr = node.getScalarChildren().iterator();
      while ( itr.hasNext() ) {
        PropertyNode cnode = (PropertyNode)itr.next();
        applyChanges(cnode, aPage, aOtherPage);
      }
      itr = node.getStructuredChildren().iterator();
      while ( itr.hasNext() ) {
        PropertyNode cnode = (PropertyNode)itr.next();
        applyChanges(cnode, aPage, aOtherPage);
      }
    }
  }

  /**
   * pn is the difference's first node, and its reference and recorded property say where the
   * change lands; the diff type selects a message (0, 3, 4 to 6), an annotated value (1) or an
   * insert (2).
   */
  private void applyOneDifference(PropertyNode aParent, Difference aDiff,
			ClipboardPage aPage, ClipboardPage aOtherPage)
  {
  	PropertyNode pn = aDiff.getNode1();
  	String ref = pn.getReference();
  	String pnName = pn.getName();
  	ClipboardProperty pnProp = pn.getProperty();
  	String otherValue = null;
  	int diffType = aDiff.getDiffType();
  	switch (diffType)
  	{
			// Keeps page 1's value and records the other page's value as a message.
			case 0:
				otherValue = "DIFF: Other: " + aDiff.getValue2();
				markWithMessage(pn,pnProp,otherValue);
				break;
			// Replaces the value with the annotated value from the difference, unless the name is
			// in the no-flag list.
			case 1:
				if (shouldMarkProperty(pnName)) {
		    	pnProp.setValue(aDiff.getAnnotatedValue());
		    	pnProp.addMessage("DIFF: Annotated differences");
				}
				break;
			case 2:
				// insert the property from the other page

				String parentRef = aParent.getReference();
				
				// The property to insert is looked up in aOtherPage by pn's reference; the branch
				// below is chosen by the parent node's type.
				ClipboardProperty otherProp = aOtherPage.getProperty(ref);
				int parentType = aParent.getNodeType();
				if (parentType == 0)
				{
					oLog.error("Internal Error: cannot insert into a scalar value");
				}
				else if (parentType == 3)
				{
					// Under a page, the property is put on the page found at the parent's
					// reference, then fetched back by name so it can be flagged.
					ClipboardPage thisPage = aPage.getPage(parentRef);
					thisPage.put(otherProp);
					
					if (pn.isPageAggregate() && mFlagAggregates)
					{
						thisPage.addMessage("DIFF: Inserted", pnName);
					}
					ClipboardProperty thisProp = thisPage.getProperty(pnName);
					markScalarChildrenWithMessage(pn, thisProp, "DIFF: Inserted");
				}
				else if ((parentType == 2)
				         || (parentType == 5))
				{
					// Under a property or page group, the property is added under its own name as
					// the group key.
					ClipboardProperty parentProp = aPage.getProperty(parentRef);
					String groupName = otherProp.getName();
					parentProp.add(groupName, otherProp);
					ClipboardProperty thisProp = parentProp.getProperty(groupName);
					if (pn.isPageAggregate() && mFlagAggregates)
					{
						thisProp.addMessage("DIFF: Inserted");
					}
					markScalarChildrenWithMessage(pn, thisProp, "DIFF: Inserted");
				}
				else
				{
					ClipboardProperty parentProp = aPage.getProperty(parentRef);
					ClipboardProperty thisProp = null;
					
					// Under a list, the node suggests a 1-based subscript; a result of zero or
					// less means append at the end.
					int bestSubscript = pn.findTargetSubscript(parentProp);
					
					if (bestSubscript <= 0)
					{
						int size = parentProp.size();
						parentProp.add(otherProp);
						// Subscripts are 1-based: a list of size 3 receives the new element at
						// subscript 4.
						thisProp = parentProp.getPropertyValue(size + 1); // the ' + 1'
						// breaks if someone else edits the list!
					}
					else
					{
						parentProp.add(bestSubscript, otherProp);
						thisProp = parentProp.getPropertyValue(bestSubscript);
					}
					// Records which property in page 1 now holds the inserted element.
					pn.setMatchingProperty(thisProp);
					
					if (pn.isPageAggregate() && mFlagAggregates)
					{
						thisProp.addMessage("DIFF: Inserted");
					}
					markScalarChildrenWithMessage(pn, thisProp, "DIFF: Inserted");
				}
				break;
			case 3:
				// A deleted scalar is flagged with a message; for an aggregate the page gets a
				// message under the reference when aggregates are flagged, and its scalar elements
				// are flagged too.
				if (pn.getNodeType() == 0)
				{
					otherValue = "DIFF: Delete this value";
					markWithMessage(pn,pnProp,otherValue);
				}
				else
				{
					// Note: we never really actually delete anything here, we only flag it
					if (pn.isPageAggregate() && mFlagAggregates)
					{
						aPage.addMessage("DIFF: Delete this property", ref );
					}
					markScalarChildrenWithMessage(pn, pnProp, "DIFF: Delete this property");
				}
			break;
			case 4:
			case 5:
			case 6:
				// Builds the message from the diff type's name in Difference.gDiffNames and the
				// other page's value.
				otherValue = "DIFF: (incomplete) " + Difference.gDiffNames[diffType] + ": was " + aDiff.getValue2() + " in other page";
				markWithMessage(pn,pnProp,otherValue);
				break;
		}
	}
	/**
	 * A scalar is marked directly; an aggregate is only expanded when element flagging is on, and
	 * then each scalar element not in the no-flag list gets the message. Non-property elements and
	 * a WrongModeException from iterator() are only logged.
	 */
	private void markScalarChildrenWithMessage(PropertyNode aNode, ClipboardProperty aProp, String aMessage)
  {
		if (aProp.isScalar())
		{
			markWithMessage(aNode,aProp,aMessage);
		}
		else if (mFlagAggregateElements)
		{
			try
      {
      	// note get iterator fails for scalar or lightweight list
      	
				Iterator itr = aProp.iterator();
				while (itr.hasNext())
				{
					Object obj = itr.next();
					if (obj instanceof ClipboardProperty)
					{
						ClipboardProperty oneProp = (ClipboardProperty) obj;
						if (oneProp.isScalar() && shouldMarkProperty(oneProp.getName()))
						{
							oneProp.addMessage(aMessage);
						}
					}
					else
					{
						// shouldn't happen
						oLog.error("Can't flag elements of a lightweight list");
					}
				}
      }
      catch (WrongModeException wme)
      {
        oLog.error("Can't get iterator for inserted aggregate...");
				wme.printStackTrace();
      }
		}
  }

	/**
	 * Aggregate nodes are left unmarked unless mFlagAggregates is set; otherwise the message is
	 * added unless the node's name is in the no-flag list.
	 */
	private void markWithMessage(PropertyNode aNode, ClipboardProperty aProp, String aMessage)
  {
		if (aNode.isPageAggregate() && (!mFlagAggregates)) {
			return;
		}
	  if (shouldMarkProperty(aNode.getName())) {
	  	aProp.addMessage(aMessage);
	  }
  }

	/**
	 * Same sorted-array binary search as shouldWritePropertyToStream, applied to the no-flag list:
	 * true unless the name is found.
	 */
	private boolean shouldMarkProperty(String aName)
  {
    int res = -1;
    if (mNoFlagProperties != null) {
      res = Arrays.binarySearch(mNoFlagProperties, aName);
    }
    return (res<0);
  }



}
