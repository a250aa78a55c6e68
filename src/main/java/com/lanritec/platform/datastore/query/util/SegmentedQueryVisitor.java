package com.lanritec.platform.datastore.query.util;

import com.lanritec.platform.datastore.query.ListQueryDefinition;
import com.lanritec.platform.datastore.query.SegmentedQueryDefinition;
import com.lanritec.platform.datastore.query.SliceQueryDefinition;
import com.lanritec.platform.datastore.query.SummaryQueryDefinition;

/**
 * Segmented Query Visitor interface
 * 
 */
public interface SegmentedQueryVisitor {

  /**
   * Visit segmented query list def callback 
   * 
   * @param segmentedDef Query def
   */
  <T extends ListQueryDefinition & SegmentedQueryDefinition> void visit(T segmentedDef);
  
  /**
   * Visit segmented query summary def callback 
   * 
   * @param segmentedDef Query def
   */
  <T extends SummaryQueryDefinition & SegmentedQueryDefinition> void visit(T segmentedDef);
  
  /**
   * Visit segmented query slice def callback 
   * 
   * @param segmentedDef Query def
   */
  <T extends SliceQueryDefinition & SegmentedQueryDefinition> void visit(T segmentedDef);
}
