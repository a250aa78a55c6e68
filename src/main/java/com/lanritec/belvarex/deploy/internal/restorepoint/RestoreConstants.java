/*
 * Holds string constants for restore point action names, the initial creation memo and the import
 * label, plus a read-only list of restricted actions.
 */
package com.lanritec.belvarex.deploy.internal.restorepoint;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RestoreConstants {

  private static final String VERSION = ModuleVersion.register(
      "$Id: RestoreConstants.java 207476 2016-08-09 16:05:47Z JaneRoe $");

  public static final String SAVE_ACTION = "Save";
  public static final String VERSION_RESTORE_ACTION = "Version Restore";
  public static final String DELETE_ACTION = "Delete";
  public static final String RENAME_ACTION = "Rename";
  public static final String NEW_ACTION = "New";
  public static final String NOTE_ACTION = "Note";
  public static final String SKIMMING_ACTION = "skimming";
  public static final String SAVE_AS_ACTION = "SaveAs";

  public static final String INITIAL_CREATION_MEMO = "Initial Creation";

  public static final String RESTOREPOINT_LABEL_FOR_IMPORT = "Import: ";

  /**
   * New, Save and Delete. The unmodifiable wrapper rejects any add, remove or set on this shared
   * list.
   */
  public static final List<String> RESTRICTED_ACTIONS =
      Collections.unmodifiableList(Arrays.asList(RestoreConstants.NEW_ACTION, RestoreConstants.SAVE_ACTION, RestoreConstants.DELETE_ACTION));

  /**
   * Private constructor so the class is used only through its static constants.
   */
  private RestoreConstants () {
  }
}
