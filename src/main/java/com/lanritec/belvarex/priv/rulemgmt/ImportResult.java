/*
 * Read-only outcome of an import: the rule types, handles, SQL statements and code jars involved,
 * the imported, skipped and failed counts, the move-log handles, the duration, the channel and the
 * input used.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.wrapper.PRWrappable;

import java.util.List;

public interface ImportResult extends PRWrappable
{
  String VERSION = ModuleVersion.register("$Id: ImportResult.java 0 2019-10-10 14:59:48Z - $");
  List<String> getRuleTypes();
  List<String> getHandles();
  
  List<String> getSQLStatements();
  List<String> getCodeJarNames();
  
  ImportChannel getImportChannel();
  int getImportedCount();
  int getSkippedCount();
  int getFailedCount();
  List<String> getMoveLogHandles();
  double getDuration();
  ImportInput getImportInput();
}
