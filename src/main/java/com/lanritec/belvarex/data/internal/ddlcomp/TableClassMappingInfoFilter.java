package com.lanritec.belvarex.data.internal.ddlcomp;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.TableClassMappingInfo;
import com.lanritec.belvarex.priv.rulemgmt.schema.DDLWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Responsible for consolidating {@link TableClassMappingInfo} objects representing the same table
 * and for filtering {@link DDLWrapper} objects to only represent those statements necessary for the resulting table
 */
public class TableClassMappingInfoFilter {
  private static final String VERSION = ModuleVersion.register("$Id: TableClassMappingInfoFilter.java 189926 2016-04-29 02:17:50Z RobinHale $");


  /**
   * Filters the provided list of TableClassMappingInfos to remove duplicate DDL.
   * @param tcmiList The list of TCMI to filter.  The list and the objects contained in the list may be modified by this method.
   * @return The filter output, which will be a different object instance than the one provided as input to this method.
   */
  public List<TableClassMappingInfo> filter(List<TableClassMappingInfo> tcmiList) {
      // Order matters: tables are merged first so that the add-column and drop-index deduplication
      // can see statements from every class on the same table.
      return consolidateIndexesToRemove(reconcileConflictingAddColumnStmts(consolidateTCMIs(tcmiList)));
  }

  // Multiple TCMIs contain drop index statements for the same index, filter all but one of the duplicates.
  protected List<TableClassMappingInfo> consolidateIndexesToRemove(List<TableClassMappingInfo> tcmiList) {
      // The set is shared across all TCMIs, so an identical statement is kept only in the first
      // TCMI that has it. Every statement of such a TCMI is deduplicated, not only drop-index
      // ones.
      Set<String> distinctDropIndexStatements = new HashSet<>();
      tcmiList.forEach(tcmi -> {
          // TCMIs with no indexes to remove keep their DDL unchanged, even if it repeats
          // statements elsewhere.
          if(tcmi.getIndexesToRemove() != null && tcmi.getIndexesToRemove().size() > 0 ) {
              List<DDLWrapper> filteredWrappers = tcmi.getDDLToApply().stream().filter(ddl -> {
                  if (distinctDropIndexStatements.contains(ddl.getStatement())) {
                      return false;
                  } else {
                      distinctDropIndexStatements.add(ddl.getStatement());
                      return true;
                  }
              }).collect(Collectors.toList());
              tcmi.setDDLToApply(filteredWrappers);
          }
      });
      return tcmiList;
  }

  // Reconciles the add column statements so that the widest version is picked when multiple statements for the _same_ variably-sized column are
  // found.  This picks the larger of two statements so that values will properly fit within the column.  The larger of two statements is the one
  // that is found to have the most relative "size".  The 'inferred size' is based on the precision and scale of the statement in question.
  //
  // Examples: ALTER TABLE FOO ADD Bar NVARCHAR(100)
  //            Larger than --
  //           ALTER TABLE FOO ADD Bar NVARCHAR(50)
  //
  //          ALTER TABLE FOO ADD Bar DECIMAL(6, 1)
  //            Larger than --
  //          ALTER TABLE FOO ADD Bar DECIMAL(5, 1)
  //
  protected List<TableClassMappingInfo> reconcileConflictingAddColumnStmts(final List<TableClassMappingInfo> consolidateTCMIs) {

      consolidateTCMIs.forEach(tcmi -> {
          Map<String, VariablySizedColumnHelper> largestCols = findLargestCols(tcmi);
          List<DDLWrapper> oldDDL = tcmi.getDDLToApply();
          List<DDLWrapper> newDDL = new ArrayList<>();  // New/filtered DDL
          oldDDL.forEach(wrapper -> {
              // Non-matching statements that contain "(" make the helper constructor throw
              // IllegalArgumentException.
              if(wrapper.isNewColumn() && hasVariableSizedDataType(wrapper)) {
                  VariablySizedColumnHelper thisChange = new VariablySizedColumnHelper(wrapper);
                  VariablySizedColumnHelper largest = largestCols.get(thisChange.getSizeIndependentRepresentation());
                  // The largest entry is removed once emitted, so later statements for the same
                  // column find null and are dropped.
                  if (largest != null && largest.getRelativeSize() >= thisChange.getRelativeSize()) {
                      // First statement seen for this column: emit the largest one once (protects against duplicates)
                      newDDL.add(largest.getWrapper());
                      largestCols.remove(thisChange.getSizeIndependentRepresentation());
                  }
                  // Otherwise the largest statement for this column was already added, so drop this one
              } else {
                  // Non-variable columnChanges aren't of interest here...
                  newDDL.add(wrapper);
              }
          });
          tcmi.setDDLToApply(newDDL);
      });
      return consolidateTCMIs;
  }

  /**
   * Finds the largest (most relative "size") conflicting ADD COLUMN statements for a given table
   * Note that relative "size" is not absolute byte size but is relative to other statements that consider the same column!
   * @param tcmi the TableClassMappingInfo to consider
   * @return map of VariablySizedColumn to their largest statement
   */
  protected Map<String, VariablySizedColumnHelper> findLargestCols(TableClassMappingInfo tcmi) {
      Map<String, VariablySizedColumnHelper> largestCols = new HashMap<>();
      tcmi.getDDLToApply().forEach(wrapper -> {
          if(wrapper.isNewColumn() && hasVariableSizedDataType(wrapper)) {
              VariablySizedColumnHelper thisChange = new VariablySizedColumnHelper(wrapper);
              VariablySizedColumnHelper previous = largestCols.get(thisChange.getSizeIndependentRepresentation());
              // Strict less-than keeps the first statement seen when sizes tie.
              if (previous == null || previous.getRelativeSize() < thisChange.getRelativeSize()) {
                  largestCols.put(thisChange.getSizeIndependentRepresentation(), thisChange);
              }
          }
      });
      return largestCols;
  }

  /**
   * Consolidates multiple TCMIs representing the same "logical" table into their own unique TCMI.
   * For example, two TCMIs may exist with the table name of R_PYTABLENAMES_S, but will be considered identical and will be merged into a single TCMI in the result.
   * @param tcmiList list of TableClassMappingInfos that may be in need of consolidation. Note that all of the objects contained in the list may be altered and returned by this method
   * @return consolidated list of TableClassMappingInfos.
   */
  protected List<TableClassMappingInfo> consolidateTCMIs(List<TableClassMappingInfo> tcmiList) {
      // Mapping of the lower-cased table name to a set of TCMIs that "belong" to that table
      Map<String, Set<TableClassMappingInfo>> groupedTCMIs = tcmiList.stream().collect(Collectors.groupingBy(tcmi -> tcmi.getTableName().toLowerCase(), Collectors.toSet()));
      List<TableClassMappingInfo> consolidatedTCMIs = new ArrayList<>();
      // A Set gives no ordering, so which TCMI survives as the merge target, and the order of
      // merged DDL and of the result, is unspecified.
      groupedTCMIs.values().forEach(TCMIs -> {
          TableClassMappingInfo firstTCMI = null;
          for(TableClassMappingInfo tcmi: TCMIs) {
              if (firstTCMI == null) {
                  firstTCMI = tcmi;
                  continue;
              }
              List<DDLWrapper> ddl = firstTCMI.getDDLToApply();
              // This appends to the first TCMI's own list, so that list must be mutable and is
              // altered in place.
              ddl.addAll(tcmi.getDDLToApply());
              firstTCMI.setDDLToApply(ddl);
          }
          consolidatedTCMIs.add(firstTCMI);
      });
      return consolidatedTCMIs;
  }

    /**
     * Quick examines the given DDL statement to see if it is in need of size-based statement consideration
     * @param wrapper the DDL statement to examine
     * @return true if the statement contains a parenthesized size
     */
  private boolean hasVariableSizedDataType(DDLWrapper wrapper) {
      // Any "(" counts, including in names or defaults; the helper must still parse such
      // statements.
      return wrapper.getStatement().contains("(");
  }
}
