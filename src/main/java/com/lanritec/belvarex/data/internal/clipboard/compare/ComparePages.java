/*
 * Builds a tree of PropertyNode objects for each clipboard page by acting as the callback writer
 * that CompareXMLStream drives while walking a page, then runs one of three matchers over the two
 * trees so that differences end up attached to nodes of the first tree. The results are then
 * either printed as XML, flattened into a list of string rows, or merged into the first page as
 * copied properties and messages. The tree-building callbacks share mutable fields (current node,
 * node and property stacks, node counter, page root), so each conversion must finish before the
 * next begins and one instance cannot run two comparisons at once. The ignored and no-flag name
 * arrays are searched with binary search, so they must be sorted.
 */
package com.lanritec.belvarex.data.internal.clipboard.compare;

import com.lanritec.eclipse.compare.PegaOrderedMatching;
import com.lanritec.eclipse.compare.bridge.Difference;
import com.lanritec.eclipse.compare.bridge.PropertyNode;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.internal.clipboard.CompareXMLStream;
import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * Compare two pages for editing and merging, providing information about differences.
 *
 * Node types used in the compare tree: 0 scalar, 1 property list, 2 property group,
 * 3 page, 4 page list, 5 page group.
 */

@SuppressWarnings({"rawtypes", "unchecked"})
public class ComparePages
  implements IXMLStreamWriter
  {
  private static final String VERSION = ModuleVersion.register
    ("$Id: ComparePages.java 99841 2014-07-31 16:59:29Z devuser $");
  private static final LogHelper oLog = new LogHelper(ComparePages.class);

  // Display names indexed by the ALGORITHM_ constants below (0, 1, 2); gAlgorithmAPICodes uses the
  // same order, so the two arrays and the constants must be kept in step.
  public static final String[] gAlgorithmNames =
    new String[]{"XMLUnit", "Pega", "PegaTest"};

  public static final String[] gAlgorithmAPICodes =
    new String[]{"<<compare_xmlunit>>", "<<compare_pega>>", "<<compare_pegatest>>"};

  // Values tested in performMatching; any other value set through setUseAlgorithm makes
  // performMatching convert both pages but run no matcher.
  public static final int ALGORITHM_XMLUNIT = 0;
  public static final int ALGORITHM_PEGA_HYBRID = 1;
  public static final int ALGORITHM_PEGATEST = 2;

  private static final boolean gDebugStack = false;
  private static final boolean gDebugPrint = false;

  // Created in the field initializer with this instance as the callback writer, so every
  // doConversion call drives the writeXML methods below; getConverter turns off emptiness checks
  // and attribute fetching.
  private CompareXMLStream mConverter = getConverter(this);
  private ClipboardPage mPage1 = null;
  private ClipboardPage mPage2 = null;
  // Roots of the two trees, copied from mPageRoot right after each conversion because the second
  // conversion replaces mPageRoot.
  private PropertyNode mPage1Data = null;
  private PropertyNode mPage2Data = null;
  // Equal to mNodeIndex after each conversion, which is the number of nodes created including the
  // root; the ordered matcher receives these counts.
  private int mPage1NodeCount = 0;
  private int mPage2NodeCount = 0;
  // Passed to the converter and written by printOneNode; the list and merge entry points set it to
  // a writer over a fresh StringBuilder whose content is never read here.
  private Writer mXMLStream = null;
  // Tree-building state, reset at each top-level writeXMLBeginPage: mCurrentNode receives new
  // children, mNodeStack holds nodes to return to, mCurrentProperty is stamped on each new node,
  // and mNodeIndex numbers nodes in creation order from 0.
  private PropertyNode mPageRoot;
  private PropertyNode mCurrentNode;
  private Stack mNodeStack;
  private ClipboardProperty mCurrentProperty;
  private Stack mPropertyStack;
  private int mNodeIndex;

  // Names that shouldWritePropertyToStream excludes from conversion; looked up with
  // Arrays.binarySearch, so the array must be sorted in natural String order or names can be
  // missed.
  private String[] mIgnoredProperties = null; // if this property is seen, don't
  // When true, writeXMLEndProperty asks the current node to drop its last scalar child if it is
  // empty, so valueless scalars do not reach the matchers or the output.
  private boolean mIgnoreEmptyProperties = true;
  // parse any underlying data in a page, and just ignore it
  private String[] mNoFlagProperties = null; // if this property is seen, don't
  // put messages on it.
  private boolean mFlagAggregates = false;
  // Controls whether markScalarChildrenWithMessage flags each scalar member of an inserted or
  // deleted aggregate; mFlagAggregates separately controls messages on page aggregates themselves.
  private boolean mFlagAggregateElements = true;
  private int mUseAlgorithm = ALGORITHM_PEGATEST;
  private boolean mDebug = false;
  // Forwarded to doConversion for every page converted.
  private boolean mSortProperties = false;
  // When true, buildDifferenceList turns an insert or delete on a non-scalar node into one row per
  // scalar descendant instead of one row, and drops other difference kinds on such nodes.
  private boolean mListExpandAggregateChanges = false;

  // CPU timestamps from the last performMatching: mTime1 minus mTime0 is the matching time, and
  // for the hybrid algorithm mTime2 minus mTime1 is the edit-script time; the other algorithms set
  // mTime2 equal to mTime1.
  public double mTime0, mTime1, mTime2;

  private static CompareXMLStream getConverter(IXMLStreamWriter writer)
    {
    CompareXMLStream cvt = new CompareXMLStream(writer);
    cvt.setCheckIsEmpty(false);
    cvt.setGetAttributes(false);
    return cvt;
    }

  public String[] getIgnoredProperties()
    {
    return mIgnoredProperties;
    }

  public void setIgnoredProperties(String[] aIgnoredProperties)
    {
    mIgnoredProperties = aIgnoredProperties;
    }

  public boolean isIgnoreEmptyProperties()
    {
    return mIgnoreEmptyProperties;
    }

  public void setIgnoreEmptyProperties(boolean aIgnoreEmptyProperties)
    {
    mIgnoreEmptyProperties = aIgnoreEmptyProperties;
    }

  public boolean isFlagAggregateElements()
    {
    return mFlagAggregateElements;
    }

  public void setFlagAggregateElements(boolean aFlagAggregateElements)
    {
    mFlagAggregateElements = aFlagAggregateElements;
    }

  public boolean isFlagAggregates()
    {
    return mFlagAggregates;
    }

  public void setFlagAggregates(boolean aFlagAggregates)
    {
    mFlagAggregates = aFlagAggregates;
    }

  public String[] getNoFlagProperties()
    {
    return mNoFlagProperties;
    }

  public void setNoFlagProperties(String[] aNoFlagProperties)
    {
    mNoFlagProperties = aNoFlagProperties;
    }

  // Takes effect at the next performMatching; only the three ALGORITHM_ values select a matcher.
  public void setUseAlgorithm(int aUseAlgorithm)
    {
    mUseAlgorithm = aUseAlgorithm;
    }

  public boolean isDebug()
    {
    return mDebug;
    }

  public void setDebug(boolean aDebug)
    {
    mDebug = aDebug;
    }

  public boolean isSortProperties() 
    {
    return mSortProperties;
    }

  public void setSortProperties(boolean aSortProperties) 
    {
    mSortProperties = aSortProperties;
    }

  public boolean isListExpandAggregateChanges() 
    {
    return mListExpandAggregateChanges;
    }

  public void setListExpandAggregateChanges(boolean aListExpandAggregateChanges) 
    {
    mListExpandAggregateChanges = aListExpandAggregateChanges;
    }

  /**
   * Convert an input page into a stream of XML.
   */
  public void streamOnePage( ClipboardPage aPage1, Writer target)
    {
    // mPage2 is cleared so no state from an earlier comparison lingers; only one conversion runs
    // and no matcher, so the printed tree carries no differences.
    mPage1 = aPage1;
    mPage2 = null;
    mXMLStream = target;
    try
      {
      mConverter.doConversion(mPage1, target, mSortProperties);
      // mPageRoot is the root built by the doConversion call just above; an IOException from
      // either step is logged and swallowed, leaving target with partial output.
      printOneNode(mPageRoot);
      }
    catch (java.io.IOException e)
      {
      oLog.error("Problem analyzing pages for debugging/comparision", e);
      }
    }

  /**
   * Compare two clipboard pages and create the output XML into the provided output stream.
   */
  public void compareTwoPages(ClipboardPage aPage1, ClipboardPage aPage2, Writer target)
    {
    mPage1 = aPage1;
    mPage2 = aPage2;
    mXMLStream = target;
    try
      {
      // Matching must run before printing because it attaches differences to the page 1 tree;
      // performMatching catches its own IOExceptions, so the catch here only sees failures from
      // printOneNode.
      performMatching();
      printOneNode(mPage1Data);
      }
    catch (java.io.IOException  e)
      {
      oLog.error("Problem analyzing pages for comparision", e);
      }
    }

  /**
   * Compare two clipboard pages and call out the differences in the passed
   * list. The first is the target (primary) page; the second is the reference
   * (source) page. This method does not perform a merge.
   */
  public void compareTwoPages(ClipboardPage aPage1, ClipboardPage aPage2, List changes)
    {
    mPage1 = aPage1;
    mPage2 = aPage2;
    // Conversion output written here is discarded; the caller gets only the rows appended to
    // changes, which must be a mutable, non-null list.
    Writer target = (Writer) PREngineProvider.getExec().ctorStringBuilderWriter(new StringBuilder());
    mXMLStream = target;
    performMatching();
    // Appends to changes rather than clearing it, so rows from earlier calls stay in the list.
    buildDifferenceList(mPage1Data, changes);
    }

  /**
   * Compare two clipboard pages, placing information about the differences into
   * the first page.
   */
  public void mergeTwoPages(ClipboardPage aPage1, ClipboardPage aPage2)
    {
    mPage1 = aPage1;
    mPage2 = aPage2;
    Writer target = (Writer) PREngineProvider.getExec().ctorStringBuilderWriter(new StringBuilder());
    mXMLStream = target;
    performMatching();
    // Walks the page 1 tree and edits aPage1 in place; aPage2 is only read to fetch properties
    // that page 1 lacks.
    applyChanges(mPage1Data, aPage1, aPage2);
    }

  private void performMatching()
    {
      try
        {
        // Page 1 is converted first and its root and count are saved at once, because the page 2
        // conversion resets mPageRoot and mNodeIndex through writeXMLBeginPage.
        mConverter.doConversion(mPage1, mXMLStream, mSortProperties);
        mPage1Data = mPageRoot;
        mPage1NodeCount = mNodeIndex;
        mConverter.doConversion(mPage2, mXMLStream, mSortProperties);
        mPage2Data = mPageRoot;
        mPage2NodeCount = mNodeIndex;
        // Each branch brackets its matcher with CPU timestamps; only the hybrid branch has a
        // separate edit-script step, which turns the match into differences on the nodes.
        if (mUseAlgorithm == ALGORITHM_PEGA_HYBRID)
          {
          PegaOrderedMatching m = new PegaOrderedMatching();
          m.setDebug(mDebug);
          mTime0 = CpuTimer.getElapsedSeconds();
          m.match(mPage1Data, mPage1NodeCount, mPage2Data, mPage2NodeCount);
          mTime1 = CpuTimer.getElapsedSeconds();
          m.editScript(mPage1Data, mPage2Data);
          mTime2 = CpuTimer.getElapsedSeconds();
          }
        else if (mUseAlgorithm == ALGORITHM_XMLUNIT)
          {
          DifferenceEngine diff = new DifferenceEngine();
          mTime0 = CpuTimer.getElapsedSeconds();
          diff.compareNode(mPage1Data, mPage2Data);
          mTime1 = CpuTimer.getElapsedSeconds();
          mTime2 = mTime1;
          }
        else if (mUseAlgorithm == ALGORITHM_PEGATEST)
          {
          DifferenceEngineTest2012 diff = new DifferenceEngineTest2012();
          mTime0 = CpuTimer.getElapsedSeconds();
          diff.compare(mPage1Data, mPage2Data);
          mTime1 = CpuTimer.getElapsedSeconds();
          mTime2 = mTime1;
          }
        }
      catch (java.io.IOException  e)
        {
        oLog.error("Problem analyzing pages for comparision", e);
        }
    }

  /******************************************************************************************
   * These methods allow us to construct node trees for both pages
   ******************************************************************************************/
  private void pushNode(String aName, int aType)
    throws java.io.IOException
    {
    // Emit the new node
    PropertyNode node = new PropertyNode(mCurrentNode, mCurrentProperty, aName, aType, mNodeIndex++);
    // The reference appends ".name" to the parent's reference; with the root's empty reference, a
    // top-level page Emb becomes ".Emb" and its property City becomes ".Emb.City".
    mCurrentNode.addStructuredChild(node);
    node.setReference(mCurrentNode.getReference() + "." + aName);
    // The parent goes on the stack before the new node becomes current, so the matching popNode
    // returns to it.
    mNodeStack.push(mCurrentNode);
    mCurrentNode = node;
    }

  private void pushNode(String aName, int aType,
                        String aIndex)
    throws java.io.IOException
    {
    // Emit the new node
    PropertyNode node = new PropertyNode(mCurrentNode, mCurrentProperty, aName, aType, mNodeIndex++);
    // An indexed element's reference appends "(index)" with no dot, so element 2 of list ".Addr"
    // becomes ".Addr(2)"; applyOneDifference uses these strings to find properties on the real
    // pages.
    node.setRepeatingIndex(aIndex);
    node.setReference(mCurrentNode.getReference() + "(" + aIndex + ")");
    mCurrentNode.addStructuredChild(node);
    mNodeStack.push(mCurrentNode);
    mCurrentNode = node;
    }


  private void popNode()
    throws java.io.IOException
    {
    // Each call must pair with an earlier push, or the stack and the tree position get out of
    // step.
    mCurrentNode = (PropertyNode) mNodeStack.pop();
    }

  private void addScalarNode(String aName)
    throws java.io.IOException
    {
    // Scalar nodes are added but not pushed, so later siblings still attach to the same parent;
    // their value arrives afterward through writeXMLStringValue.
    PropertyNode node = new PropertyNode(mCurrentNode, mCurrentProperty, aName, 0, mNodeIndex++);
    node.setReference(mCurrentNode.getReference() + "." + aName);
    mCurrentNode.addScalarChild(node);
    }

  private void addScalarNode(String aName,
                             String aIndex)
    throws java.io.IOException
    {
    PropertyNode node = new PropertyNode(mCurrentNode, mCurrentProperty, aName, 0, mNodeIndex++);
    node.setRepeatingIndex(aIndex);
    node.setReference(mCurrentNode.getReference() + "(" + aIndex + ")");
    mCurrentNode.addScalarChild(node);
    }

  private void addScalarValue(String aValue)
    {
    // Get the most recently pushed value.  If we have multiple string
    // properties with the same name, this value will double up in the
    // element...
    int len = mCurrentNode.getScalarChildren().size();
    // The value belongs to the newest scalar child; with none, for example if the scalar was
    // excluded from the tree, the value is dropped and only logged.
    if (len > 0)
      {

      PropertyNode node = (PropertyNode)
                          mCurrentNode.getScalarChildren().get(len - 1);
      node.setValue(aValue);
      }
    else
      oLog.debug("no children...");
    }

  private void popScalarNodeIfNull()
    {
    // Runs at the end of a scalar property, so it only ever removes the node that property just
    // added.
    mCurrentNode.removeLastScalarChildIfEmpty();
    }

  // Maps a property mode character to a node type from the class comment; for example 'L' becomes
  // 4 (page list) and 'l' becomes 1 (property list), and any unlisted mode is treated as scalar.
  private int propertyTypeToNodeType(int aMode)
    {
    int nodeType = 0; // assume a scalar
    switch (aMode)
      {
      case 'O':
      case 'g':
        nodeType = 2;
        break;

      case 'o':
      case 'y':
      case 'l':
        nodeType = 1;
        break;

      case 'L':
        nodeType = 4;
        break;


      case 'G':
        nodeType = 5;
        break;

      case 'S':
        nodeType = 3;
        break;

      default:
        nodeType = 0;
        break;
      }
      return nodeType;
    }

  /******************************************************************************************
   * These methods override the base class XMLStreamWriter
   ******************************************************************************************/
  @Override
  public void writeXMLBeginPage(boolean aTopPage,
                                String aPageName,    // Name of this page.
                                                     // REF: embedded name is ".reference"
                                String aReferenceInfo) // Info related to the page (reference
    // to the page) for embedded pages,
    // ID for top level page.
    throws java.io.IOException
    {
    if (aTopPage)
      {
      // A top-level page starts a fresh tree, so node numbers and stacks from the previous page
      // are discarded.
      mNodeIndex = 0;
      // The root has an empty reference so its children's references start with a dot, and
      // applyOneDifference treats an empty parent reference as the top page itself.
      mPageRoot = new PropertyNode(null, null, "pagedata", 3, mNodeIndex++);
      mPageRoot.setReference("");
      mCurrentNode = mPageRoot;
      mNodeStack = new Stack();
      // The root is pushed so that the popNode in writeXMLEndPage for the top page restores it as
      // the current node.
      mNodeStack.push(mCurrentNode);
      mCurrentProperty = null;
      mPropertyStack = new Stack();
      }
    else
      { // if the page structure involves a page or a group
      // (Page, PropertyGroup, PageGroup), then push that as well.
      int type = mCurrentNode.getNodeType();
      // An embedded page inside a page or group node pushes that node again, so the popNode in
      // writeXMLEndPage returns to it and the later end-of-property pop can then leave it.
      if (((type == 3) ||
           (type == 2)) ||
          (type == 5))
        {
        mNodeStack.push(mCurrentNode);
        }
      }
    }

  @Override
  public void writeXMLBeginProperty(ClipboardProperty aProperty, boolean aInAggregate, String aRepeatingIndex)
    throws java.io.IOException
    {
    // Lightweight lists are only logged; conversion continues, but their elements cannot be
    // flagged later.
    if (aProperty.isLightweight())
      oLog.error
        ("Cannot flag changes for Lightweight lists: " + aProperty.getName());
    // The property stack lets writeXMLEndProperty restore the enclosing property, so new nodes
    // always carry the property being streamed.
    mPropertyStack.push(aProperty);
    mCurrentProperty = aProperty;
    }

  @Override
  public boolean writeXMLBeginProperty(String aName,
                                       ImmutablePropertyInfo aInfo,
                                       char aAttributes[],
                                       int aAttribStartAt, int aAttribLength,
                                       boolean aIsEmpty,
                                       boolean aInAggregate,
                                       String aRepeatingIndex,
                                       String aReferenceString)
    throws java.io.IOException
    {
    int nodeType = propertyTypeToNodeType(aInfo.getMode());
    // An aggregate element becomes a node named "rowdata" with its index; elements of scalar lists
    // and groups stay scalar nodes, while page elements are pushed so their contents nest under
    // them.
    if (aInAggregate && (aRepeatingIndex != null))
      {
      String name = "rowdata";
      if (nodeType == 1
          || nodeType == 2
          || nodeType == 0)
        addScalarNode(name, aRepeatingIndex);
      else
        pushNode(name, nodeType, aRepeatingIndex);
      }
    else
      {
      if (nodeType == 0)
        {
        addScalarNode(aName);
        }
      else pushNode(aName, nodeType);
      }
    // True for exactly the modes that map to non-zero node types other than 'S'.
    boolean thisPropIsAggregate;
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

      default:
        thisPropIsAggregate = false;
      }
    return thisPropIsAggregate;
    }

  @Override
  public void writeXMLCDATA() throws java.io.IOException
    {
    }

  @Override
  public void writeXMLEndPage(boolean aTopPage,
                              String aPageName) throws java.io.IOException
    {
    // Balances the push made in writeXMLBeginPage, for the top page or an embedded page inside a
    // page or group.
    popNode();
    }

  @Override
  public void writeXMLEndProperty(ClipboardProperty aProperty, boolean aInAggregate)
    throws java.io.IOException
    {
    mPropertyStack.pop();
    // After the pop the enclosing property, or null at top level, becomes current again.
    mCurrentProperty = mPropertyStack.isEmpty() ? null : (ClipboardProperty) mPropertyStack.peek();
    writeXMLEndProperty(aProperty.getName(), ((ClipboardPropertyAPI) aProperty).getPropertyInfo(),
      false, aInAggregate);

    }

  @Override
  public void writeXMLEndProperty(String aName,
                                  ImmutablePropertyInfo aInfo,
                                  boolean aInAggregate,
                                  boolean aIsEmpty
  )
    throws java.io.IOException
    {
    // Must mirror writeXMLBeginProperty: scalars were never pushed, so they are only dropped when
    // empty rather than popped.
    int nodeType = propertyTypeToNodeType(aInfo.getMode());
    if (nodeType == 0)
      {
      if (mIgnoreEmptyProperties )  popScalarNodeIfNull(); // if we are going to hold back generating
      // properties without values, pop it too...
      }
    else if (nodeType != 1 &&
             nodeType != 2 ||
             aName != null)
      popNode();
    }

  @Override
  public void writeXMLHeader() throws java.io.IOException
    {
    }

  @Override
  public void writeXMLMessages(ClipboardPage aPage, Collection aPropertyCollection)
    throws java.io.IOException
    {
    }

  @Override
  public void writeXMLStringValue(String aString)
    throws java.io.IOException
    {
    addScalarValue(aString);
    }

  @Override
  public boolean shouldWritePropertyToStream(ClipboardProperty aProperty)
    {
    // A null ignore list leaves res at -1, so every property is written; binarySearch returns a
    // negative value only when the name is absent.
    int res = -1;
    if (mIgnoredProperties != null)
      {
        res = Arrays.binarySearch(mIgnoredProperties, aProperty.getName());
      }
    return res < 0;
    }

  /***********************************************************************************
   *    Output Methods
   ***********************************************************************************/
  private void printOneNode(PropertyNode node)
    throws IOException
    {
    int type = node.getNodeType();
    // Emits one element per node, with REPEATINGINDEX and REPEATINGTYPE attributes where they
    // apply.
    mXMLStream.write('<');
    mXMLStream.write(node.getName());
    if (node.getRepeatingIndex() != null)
      {
      mXMLStream.write(" REPEATINGINDEX=\"");
      mXMLStream.write(node.getRepeatingIndex());
      mXMLStream.write("\"");
      }
    switch (type)
      {
      case 1:
        mXMLStream.write(" REPEATINGTYPE=\"PropertyList\"");
        break;
      case 2:
        mXMLStream.write(" REPEATINGTYPE=\"PropertyGroup\"");
        break;
      case 4:
        mXMLStream.write(" REPEATINGTYPE=\"PageList\"");
        break;
      case 5:
        mXMLStream.write(" REPEATINGTYPE=\"PageGroup\"");
        break;
      }
    // Each difference becomes its own DIFFERENCE attribute on a new line, using the difference's
    // toString text.
    if ((node.getDifferences() != null) &&
        (node.getDifferences().size() > 0))
      {
      Iterator itr = node.getDifferences().iterator();
      while (itr.hasNext())
        {
        Difference diff = (Difference) itr.next();
        mXMLStream.write("\nDIFFERENCE=\"");
        mXMLStream.write(diff.toString());
        mXMLStream.write("\"");
        }
      mXMLStream.write("\n");
      }
    // A scalar with a null or empty value, or an aggregate with no children, is written as a
    // self-closing element.
    if ((type == 0) &&
        ((node.getValue() == null) || (node.getValue().length() == 0))
        )
      mXMLStream.write("/>\n");
    else if ((type != 0) &&
             (node.getStructuredChildren().size() == 0) &&
             (node.getScalarChildren().size() == 0))
      mXMLStream.write("/>\n");
    else
      {
      mXMLStream.write('>');
      // Lists, property groups and pages get a newline after the opening tag; a scalar's value
      // stays inline between its tags.
      if (type == 1 ||
          type == 4 ||
          type == 2)
        mXMLStream.write("\n");
      if (type == 0)
        {
        if (node.getValue() != null)
          mXMLStream.write(node.getValue());
        }
      else
        {
        if (node.getNodeType() == 3)
          mXMLStream.write("\n");
        // Scalar children are printed before structured ones, so output order is not the page's
        // property order.
        Iterator itr = node.getScalarChildren().iterator();
        while (itr.hasNext())
          {
          PropertyNode cnode = (PropertyNode) itr.next();
          printOneNode(cnode);
          }
        itr = node.getStructuredChildren().iterator();
        while (itr.hasNext())
          {
          PropertyNode cnode = (PropertyNode) itr.next();
          printOneNode(cnode);
          }
        }
      mXMLStream.write("</");
      mXMLStream.write(node.getName());
      mXMLStream.write(">\n");
      }
    }

  // Depth-first walk of the tree: a node's own differences are added before those of its scalar
  // children, then its structured children.
  private void buildDifferenceList(PropertyNode node, List changes)
    {
    int type = node.getNodeType();
    if ((node.getDifferences() != null) && (node.getDifferences().size() > 0))
      {
      Iterator itr = node.getDifferences().iterator();
      while (itr.hasNext())
        {
        Difference diff = (Difference) itr.next();
        PropertyNode cnode = diff.getNode1();
        // Expansion applies only to non-scalar nodes; scalar differences always go in as the
        // single row from getDiffElements.
        boolean expandChanges = mListExpandAggregateChanges && cnode.getNodeType() != 0;
        if (!expandChanges)
          {
          changes.add(diff.getDiffElements());
          }
        else
          {
          // Only inserted (2) and deleted (3) are expanded; any other kind on an aggregate adds no
          // row in this mode.
          switch (diff.getDiffType())
            {
            case 2: // inserted
              noteScalarChildren(cnode, changes, 2);
              noteStructuredChildren(cnode, changes, 2);
              break;
            case 3: // deleted
              noteScalarChildren(cnode, changes, 3);
              noteStructuredChildren(cnode, changes, 3);
              break;
            default:
              break;
            }
          }
        }
      }
    // Scalar nodes have no children, so recursion stops at them.
    if (type != 0)
      {
      Iterator itr = node.getScalarChildren().iterator();
      while (itr.hasNext())
        {
        PropertyNode cnode = (PropertyNode) itr.next();
        buildDifferenceList(cnode, changes);
        }
      itr = node.getStructuredChildren().iterator();
      while (itr.hasNext())
        {
        PropertyNode cnode = (PropertyNode) itr.next();
        buildDifferenceList(cnode, changes);
        }
      }
    }

  // Each row has seven strings: the difference number and name for aType, the child's reference
  // and value, then three empty fields.
  private void noteScalarChildren(PropertyNode aNode, List changes, int aType)
    {
    Iterator itr = aNode.getScalarChildren().iterator();
    while (itr.hasNext())
      {
      PropertyNode cnode = (PropertyNode) itr.next();
      String[] diff = new String[]
        {Difference.gDiffNumbers[aType],
         Difference.gDiffNames[aType],
         cnode.getReference(),
         cnode.getValue(),
         "", "", ""};
      changes.add(diff);
      }
    }

  // Goes one level down: scalar children of each structured child are noted, and deeper nodes are
  // not reached.
  private void noteStructuredChildren(PropertyNode aNode, List changes, int aType)
    {
    Iterator itr = aNode.getStructuredChildren().iterator();
    while (itr.hasNext())
      {
      PropertyNode cnode = (PropertyNode) itr.next();
      noteScalarChildren(cnode, changes, aType);
      }
    }

  /**
   * Recursively walk the compare tree, merging in information on differences.
   */
  private void applyChanges(PropertyNode node, ClipboardPage aPage, ClipboardPage aOtherPage)
    {
    // Uses the same visit order as buildDifferenceList, so a parent's inserts happen before its
    // children's differences are applied.
    int type = node.getNodeType();
    if ((node.getDifferences() != null) && (node.getDifferences().size() > 0))
      {
      Iterator itr = node.getDifferences().iterator();
      while (itr.hasNext())
        {
        Difference diff = (Difference) itr.next();
        applyOneDifference(node, diff, aPage, aOtherPage);
        }
      }
    if (type != 0)
      {
      Iterator itr = node.getScalarChildren().iterator();
      while (itr.hasNext())
        {
        PropertyNode cnode = (PropertyNode) itr.next();
        applyChanges(cnode, aPage, aOtherPage);
        }
      itr = node.getStructuredChildren().iterator();
      while (itr.hasNext())
        {
        PropertyNode cnode = (PropertyNode) itr.next();
        applyChanges(cnode, aPage, aOtherPage);
        }
      }
    }

  /**
   * Integrate one (well, 0 or 1) difference for a tree node into the current page.
   */
  private void applyOneDifference(PropertyNode aParent,
                                  Difference aDiff,
                                  ClipboardPage aPage, ClipboardPage aOtherPage)
    {
    // Node1 is the page 1 node for most kinds, but for an insert its reference is looked up in the
    // other page.
    PropertyNode pn = aDiff.getNode1();
    String ref = pn.getReference();
    String pnName = pn.getName();
    ClipboardProperty pnProp = pn.getProperty();
    String otherValue = null;
    int diffType = aDiff.getDiffType();
    switch (diffType)
      {
      // Kind 0 leaves the value alone and adds a message showing the other page's value.
      case 0:
        otherValue = "DIFF: Other: " + aDiff.getValue2();
        markWithMessage(pn, pnProp, otherValue);
        break;
      // Kind 1 overwrites the page 1 value with the annotated value and adds a fixed message,
      // unless the name is in the no-flag list.
      case 1:
        if (shouldMarkProperty(pnName))
          {
          pnProp.setValue(aDiff.getAnnotatedValue());
          pnProp.addMessage("pzAnnotatedDifferences");
          }
        break;
      case 2:  // inserted
        String parentRef = aParent.getReference();
        // The inserted property is taken from the other page by the node's reference, such as
        // ".Addr(2)".
        ClipboardProperty otherProp = aOtherPage.getProperty(ref);
        int parentType = aParent.getNodeType();
        if (parentType == 0)
          {
          oLog.error("Internal Error: cannot insert into a scalar value");
          }
        else if (parentType == 3)
          {
          // An empty parent reference means the parent is the top page; otherwise the embedded
          // page is found by reference.
          ClipboardPage thisPage = parentRef.length() == 0
                                   ? aPage : aPage.getPage(parentRef);
          thisPage.put(otherProp);
          if (pn.isPageAggregate() && mFlagAggregates)
            thisPage.addMessage("pzInsertedDifference" +
              '\t' + pnName);
          ClipboardProperty thisProp = thisPage.getProperty(pnName);
          markScalarChildrenWithMessage(pn, thisProp, "DIFF: Inserted");
          }
        else if (parentType == 2 ||
                 parentType == 5
          )
          {                             // we are adding a member of a group
          // Group members are added under the name of the copied property and then read back by
          // that name so the copy on page 1 can be flagged.
          ClipboardProperty parentProp = aPage.getProperty(parentRef);
          String groupName = otherProp.getName();
          parentProp.add(groupName, otherProp);
          ClipboardProperty thisProp = parentProp.getProperty(groupName);
          if (pn.isPageAggregate() && mFlagAggregates)
            thisProp.addMessage("pzInsertedDifference");
          markScalarChildrenWithMessage(pn, thisProp, "DIFF: Inserted");
          }
        else
          { // we are adding a member
          // of a list
          ClipboardProperty parentProp = aPage.getProperty(parentRef);
          ClipboardProperty thisProp = null;
          // A subscript of 0 or less means no target was found, so the copy is appended; with 3
          // elements it lands at position 4 (size plus one, 1-based). Otherwise it is placed at
          // the found subscript.
          int bestSubscript= pn.findTargetSubscript(parentProp); 

          if (bestSubscript <= 0)
            {
            int size = parentProp.size();
            parentProp.add(otherProp);
            thisProp = parentProp.getPropertyValue(size + 1);
            }
          else
            {
            parentProp.add(bestSubscript, otherProp);
            thisProp = parentProp.getPropertyValue(bestSubscript);
            }
          // Records the new page 1 element on the node.
          pn.setMatchingProperty(thisProp);
          if (pn.isPageAggregate() && mFlagAggregates)
            thisProp.addMessage("pzInsertedDifference");
          markScalarChildrenWithMessage(pn, thisProp, "DIFF: Inserted");
          }
        break;
      case 3:  // deleted
        // Deletion only adds messages; nothing is removed from page 1.
        if (pn.getNodeType() == 0)
          {
          otherValue = "DIFF: Delete this value";
          markWithMessage(pn, pnProp, otherValue);
          }
        else
          { // may be an aggregate, or we may be
          // removing a member of a page list
          if (pn.isPageAggregate() && mFlagAggregates)
            aPage.addMessage("pzDeletePropertyDifference\t" + ref);
          markScalarChildrenWithMessage(pn, pnProp, "DIFF: Delete this property");
          }
        break;
      // Kinds 4 to 6 only add a message naming the difference and giving the other page's value.
      case 4:
      case 5:
      case 6:
        otherValue = "DIFF: (incomplete) " + Difference.gDiffNames[diffType] +
                     ": was " + aDiff.getValue2() + " in other page";
        markWithMessage(pn, pnProp, otherValue);
        break;
      default:
        break;
      }
    }


  // A scalar is marked directly; an aggregate has its scalar members marked one by one, except
  // names in the no-flag list.
  private void markScalarChildrenWithMessage(PropertyNode aNode, ClipboardProperty aProp, String aMessage)
    {
    if (aProp.isScalar())
      markWithMessage(aNode, aProp, aMessage);
    else if (mFlagAggregateElements)
      {
      try
        {
        Iterator itr = aProp.iterator();
        while (itr.hasNext())
          {
          Object obj = itr.next();
          // Elements of a lightweight list are not ClipboardProperty objects, so they are logged
          // and skipped.
          if (obj instanceof ClipboardProperty)
            {
            ClipboardProperty oneProp = (ClipboardProperty) obj;
            if (oneProp.isScalar() && shouldMarkProperty(oneProp.getName()))
              {
              oneProp.addMessage(aMessage);
              }
            }
          else oLog.error("Can't flag elements of a lightweight list");
          }
        }
      catch (WrongModeException wme)
        {
        // The iterator failure is logged with its stack trace and the rest of the aggregate is
        // left unmarked.
        oLog.error("Can't get iterator for inserted aggregate...");
        wme.printStackTrace();
        }
      }
    }

  private void markWithMessage(PropertyNode aNode, ClipboardProperty aProp, String aMessage)
    {
    // Page aggregates get a message only when mFlagAggregates is on; for example an inserted page
    // list without it gets no message of its own here.
    if (aNode.isPageAggregate() && !mFlagAggregates)
      return;
    if (shouldMarkProperty(aNode.getName()))
      {
      aProp.addMessage(aMessage);
      }
    }

  private boolean shouldMarkProperty(String aName)
    {
    // A null no-flag list leaves res at -1, so every name may be marked; the array must be sorted
    // for binarySearch to find names.
    int res = -1;
    if (mNoFlagProperties != null)
      {
        res = Arrays.binarySearch(mNoFlagProperties, aName);
      }
    return res < 0;
    }

  }
