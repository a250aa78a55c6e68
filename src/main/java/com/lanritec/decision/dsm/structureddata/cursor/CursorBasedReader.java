/*
 * Reads hierarchical data by opening one batch reader per specification and joining child rows
 * onto parent rows in a single forward pass. The constructor builds a node tree that mirrors the
 * specification tree, and each node creates its reader. readAll takes top-level rows one at a
 * time, fills their children, and passes each finished page to the callback. Matching is a merge.
 * Each child reader only moves forward, and a row that does not match the current parent is held
 * in its node for the next parent. Because of this, every child query must return its rows grouped
 * by key, in the same order as its parent's rows.
 */
package com.lanritec.decision.dsm.structureddata.cursor;

import com.lanritec.decision.dsm.batch.BatchReader;
import com.lanritec.decision.dsm.batch.RDBListBatchReader;
import com.lanritec.decision.dsm.structureddata.StructuredDataReader;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Cursor Based Implementation of StructuredDataReader.  This current version is only for reading hierarchical data in one go.
 *
 */
final class CursorBasedReader implements StructuredDataReader {
  public static final String COPYRIGHT = "Copyright (c) 2013  Example Vendor Ltd.";
  public static final String VERSION = ModuleVersion.register("$Id: CursorBasedReader.java 0 2019-10-10 14:59:40Z - $");
  private StructuredBatchNode mTopLevelNode;
  private PublicAPI tools;

  public CursorBasedReader(PublicAPI tools, BatchStructuredRowSpecification aSpec) {
    this.tools = tools;
    mTopLevelNode = new StructuredBatchNode(aSpec);
    recursivelyPopulateNodeTree(mTopLevelNode);
  }

  @Override
  public void readAll(final StructuredDataHandler callback, String... customerIds) {
    // Any customer id passed causes this exception.
    if (customerIds.length > 0) {
      throw new IllegalArgumentException("Cursor base approach does not support reading separate customers");
    }
    final BatchReader reader = mTopLevelNode.getBatchReader();
    if (reader != null) {
      try {
        boolean shouldContinue = true;
        // Reading stops early as soon as the callback returns false.
        while (shouldContinue && reader.hasNext()) {
          ClipboardPage topLevelResult = reader.next();
          // Children are attached before the callback sees the page.
          recursivelyPopulateResults(mTopLevelNode, topLevelResult);
          shouldContinue = callback.handleResult(topLevelResult);
        }
      } finally {
        // All readers in the tree are released after this pass, even when the loop stops early or
        // throws.
        release();
      }
    }
  }

  private void release() {
    recursivelyReleaseAllBatchReaders(mTopLevelNode);
  }

  private void recursivelyPopulateResults(StructuredBatchNode aNode, ClipboardPage aResultPage) {
    List<StructuredBatchNode> childNodes = aNode.getChildren();
    for (StructuredBatchNode node : childNodes) {
      // The parent's key values are read with the child's parent join key names.
      String[] matchValues = getCurrentKeyValues(aResultPage, node.getSpecification().getParentJoinKeys());
      fillInAllMatchingResults(node, matchValues, aResultPage);
    }
  }

  private void fillInAllMatchingResults(StructuredBatchNode aNode, String[] aKeyValues, ClipboardPage aResultPage) {
    BatchReader reader = aNode.getBatchReader();
    BatchStructuredRowSpecification spec = aNode.getSpecification();
    ClipboardPage currentRow = null;
    String[] currentKeyValues = null;
    // The loop continues while a held row remains, even after the reader is exhausted.
    while (reader.hasNext() || aNode.hasRow()) {
      // A row held back by an earlier parent is used before anything new is read.
      if (aNode.hasRow()) {
        currentRow = aNode.getCurrentRow();
      } else {
        currentRow = reader.next();
      }
      currentKeyValues = getCurrentKeyValues(currentRow, spec.getJoinKeys());
      // Example: the parent key is {"7"} and the next child row has key {"8"}. That row is held
      // and the loop ends, and the next parent with {"8"} picks it up.
      if (!areValueListsEqual(aKeyValues, currentKeyValues)) {
        //the next one we are attempting to fill is actually not matching, so store it and remove it at the next instance.
        aNode.setHasRow(true);
        aNode.setCurrentRow(currentRow);
        break;
      } else {
        ClipboardProperty destinationProp = aResultPage.getProperty(spec.getDestinationProperty());
        // Grandchildren are filled into the child row through this same node's children before it
        // is attached.
        recursivelyPopulateResults(aNode, currentRow);
        if (spec.isPageList()) {
          destinationProp.add(currentRow);
        } else {
          // For single-valued destinations, each later match overwrites the earlier one, so the
          // last match wins.
          destinationProp.setValue(currentRow);
        }

        // The held row has been used, so the held state is cleared and the next pass reads from
        // the reader.
        aNode.setHasRow(false);
        aNode.setCurrentRow(null);
      }
    }
  }

  /**
   * Returns one value per key name, in the order of the names.
   */
  private String[] getCurrentKeyValues(ClipboardPage aResult, String[] aPropNames) {
    int numKeys = aPropNames.length;
    String[] returnValues = new String[numKeys];
    for (int i = 0; i < numKeys; i++) {
      returnValues[i] = aResult.getString(aPropNames[i]);
    }
    return returnValues;
  }

  /**
   * Compares the values position by position with String.equals.
   */
  private boolean areValueListsEqual(String[] values1, String[] values2) {
    if (values1.length != values2.length) {
      return false;
    } else {
      for (int i = 0; i < values1.length; i++) {
        if (!values1[i].equals(values2[i])) {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * Releases depth-first, each parent before its children.
   */
  private void recursivelyReleaseAllBatchReaders(StructuredBatchNode aNode) {
    BatchReader reader = aNode.getBatchReader();
    if (reader == null) {
      throw new IllegalStateException("Attempted to release batch reader for a node that has no reader initialized.");
    }
    reader.release();
    List<StructuredBatchNode> childNodes = aNode.getChildren();
    for (StructuredBatchNode node : childNodes) {
      recursivelyReleaseAllBatchReaders(node);
    }
  }

  public void remove() {
    throw new UnsupportedOperationException("RDBBatchIterator does not support remove");
  }

  /**
   * Each new node opens its reader here, so every query's reader is created when the reader is
   * constructed.
   */
  private void recursivelyPopulateNodeTree(StructuredBatchNode aParentNode) {
    List<BatchStructuredRowSpecification> childSpecs = aParentNode.getSpecification().getChildSpecs();
    for (BatchStructuredRowSpecification spec : childSpecs) {
      StructuredBatchNode newChild = new StructuredBatchNode(spec);
      aParentNode.addChild(newChild);
      recursivelyPopulateNodeTree(newChild);
    }
  }

  /**
   * An inner class, because each node builds its reader with the outer tools.
   */
  class StructuredBatchNode {
    private BatchStructuredRowSpecification mSpec;
    private RDBListBatchReader mReader;
    private List<StructuredBatchNode> mChildren;
    /**
     * Lookahead state: a row read by this node that belongs to a later parent.
     */
    private boolean mHasRow = false;
    private ClipboardPage mCurrentRow = null;

    public StructuredBatchNode(BatchStructuredRowSpecification aSpec) {
      mSpec = aSpec;
      mReader = new RDBListBatchReader(tools, mSpec.getQuery(), mSpec.getClassName());
      mChildren = new ArrayList<StructuredBatchNode>();
    }

    public BatchStructuredRowSpecification getSpecification() {
      return mSpec;
    }

    public RDBListBatchReader getBatchReader() {
      return mReader;
    }

    public List<StructuredBatchNode> getChildren() {
      return mChildren;
    }

    public void addChild(StructuredBatchNode aChildNode) {
      mChildren.add(aChildNode);
    }

    public boolean hasRow() {
      return mHasRow;
    }

    public void setHasRow(boolean aSet) {
      mHasRow = aSet;
    }

    /**
     * Returns null whenever no row is held, even if mCurrentRow is set.
     */
    public ClipboardPage getCurrentRow() {
      if (mHasRow) {
        return mCurrentRow;
      } else {
        return null;
      }
    }

    public void setCurrentRow(ClipboardPage aPage) {
      mCurrentRow = aPage;
    }
  }
}
