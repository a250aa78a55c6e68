/*
 * Holds a tree of query specifications for reading nested rows in one batch. The root names a
 * query and a class; each child added through addRowSpec also names the keys that tie its rows to
 * the parent row and the parent property that receives them. A reader walks this tree and joins
 * each child's rows onto the parent rows whose key values match.
 */
package com.lanritec.decision.dsm.structureddata.cursor;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * A specification for requesting a batched structured list.  It supports recursively specified descendants.
 * This assumes that a result of each sub query in the recursion has the parent key included in the results
 */
public class BatchStructuredRowSpecification {
  public static final String COPYRIGHT = "Copyright (c) 2013  Example Vendor Ltd.";
  public static final String VERSION = ModuleVersion.register("$Id: BatchStructuredRowSpecification.java 0 2019-10-10 14:59:40Z - $");

  private final String mQuery;
  /**
   * Key names read from this spec's own rows; null on the root.
   */
  private final String[] mJoinKeys;
  /**
   * Key names read from the parent's row and compared in order with mJoinKeys; null on the root.
   */
  private final String[] mParentJoinKeys;

  /**
   * Mutable list, returned as is by getChildSpecs, so callers can still add to it.
   */
  private List<BatchStructuredRowSpecification> mChildSpecifications = new ArrayList<BatchStructuredRowSpecification>();
  private final String mClassName;
  private final String mDestinationProperty;
  /**
   * When true, matching rows are appended to the destination; otherwise each match replaces the
   * value.
   */
  private final boolean mPageList;

  public BatchStructuredRowSpecification(String aQuery, String aClassName) {
    mQuery = aQuery;
    mClassName = aClassName;

    mParentJoinKeys = null;
    mJoinKeys = null;
    mDestinationProperty = null;
    mPageList = false;
  }

  /**
   * Used only by addRowSpec to build child specs.
   */
  private BatchStructuredRowSpecification(String aQuery, String aClassName, String[] aKeys, String[] aParentKeys, String aDestinationProperty, boolean aPageList) {
    mQuery = aQuery;
    mClassName = aClassName;
    mJoinKeys = aKeys;
    mParentJoinKeys = aParentKeys;
    mDestinationProperty = aDestinationProperty;
    mPageList = aPageList;
  }

  /**
   * Builds a child, adds it here and returns it, so further levels can be added to that child. The
   * third argument becomes the child's own join keys and the fourth becomes its parent join keys.
   */
  public BatchStructuredRowSpecification addRowSpec(String aQuery, String aClassName, String[] aChildKeys, String[] aKeys, String aDestinationProperty, boolean aPageList) {
    BatchStructuredRowSpecification childSpec = new BatchStructuredRowSpecification(aQuery, aClassName, aChildKeys, aKeys, aDestinationProperty, aPageList);
    mChildSpecifications.add(childSpec);
    return childSpec;
  }

  public String getQuery() {
    return mQuery;
  }

  public String getClassName() {
    return mClassName;
  }

  public String[] getJoinKeys() {
    return mJoinKeys;
  }

  public String[] getParentJoinKeys() {
    return mParentJoinKeys;
  }

  public String getDestinationProperty() {
    return mDestinationProperty;
  }

  public boolean isPageList() {
    return mPageList;
  }

  public List<BatchStructuredRowSpecification> getChildSpecs() {
    return mChildSpecifications;
  }
}
