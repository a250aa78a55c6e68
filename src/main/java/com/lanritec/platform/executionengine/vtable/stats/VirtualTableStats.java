/*
 * computeStats recomputes, in one pass, the total, the mode and the mode's count over a list of
 * per-row candidate counts. The getters return the values of the last computation, which are all 0
 * before the first call and after an empty list.
 */
package com.lanritec.platform.executionengine.vtable.stats;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The load of the virtual table rows of one class (the classifier): the total number of candidates
 * over its rows, and the most frequent number of candidates in a row (the mode) with the number of
 * rows that have it.
 */
public class VirtualTableStats {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String classifier;
  private int total;
  private int mode;
  private int modeOccurances;

  public VirtualTableStats(String aClassifier) {
    classifier = aClassifier;
  }

  /**
   * @param candidatesPerRow the number of candidates of each row of the class
   */
  public void computeStats(List<Integer> candidatesPerRow) {
    // The fields are reset so that each call reflects only the list passed to it.
    total = 0;
    mode = 0;
    modeOccurances = 0;
    Map<Integer, Integer> occurances = new HashMap<>();
    for (Integer candidates : candidatesPerRow) {
      total += candidates;
      // merge returns the updated count for this value, so the running count can be compared with
      // the current mode at once.
      int count = occurances.merge(candidates, 1, Integer::sum);
      // On a tie the smaller candidate count is the mode.
      if (count > modeOccurances || (count == modeOccurances && candidates < mode)) {
        // Example: [2, 3, 3, 2] gives a total of 10. The first 2 becomes the mode with 1. The
        // first 3 ties at 1 but isn't smaller. The second 3 takes the mode with 2. The second 2
        // ties at 2 and, being smaller, becomes the mode, so the result is mode 2 with 2
        // occurrences.
        modeOccurances = count;
        mode = candidates;
      }
    }
  }

  public String getClassifier() {
    return classifier;
  }

  public int getTotal() {
    return total;
  }

  public int getMode() {
    return mode;
  }

  public int getModeOccurances() {
    return modeOccurances;
  }
}
