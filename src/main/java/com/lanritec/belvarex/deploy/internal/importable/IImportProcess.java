/*
 * The internal import process contract. It adds a close call plus setup hooks for options, the log
 * manager and the revision container, on top of the public process and importable-source types.
 */
package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.deploy.internal.log.LogManager;
import com.lanritec.belvarex.deploy.internal.util.IImportOptions;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.importable.ImportProcess;

public interface IImportProcess extends ImportProcess, ImportableSource {

    public final static String VERSION = ModuleVersion.register("$Id$");

    void close();

    public void setOptions(IImportOptions options);
    
    public void setLogManager(LogManager logManager);

    public void setRevisionContainer(ImportRevisionContainer revisionContainer);

}
