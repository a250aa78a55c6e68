/*
 * Decides, once the import is done, whether the schema update of derived tables is queued. It
 * reads the caller's option, asks the schema process whether core classes changed, writes the
 * decision back to that same process and logs it.
 */
package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.deploy.internal.util.IImportOptions;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

/**
 * After a bundle whose schema archive holds core classes is imported: when the import changed the
 * schema of core classes and the options ask for it, the schema update of the applications' tables
 * derived from them is queued on the schema process; otherwise it is not.
 */
public class UASImportExtension implements ImportExtension
{
    private static final long serialVersionUID = 1L;
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(UASImportExtension.class);

    private final IImportOptions mOptions;
    private final ISchemaImportProcess mSchemaProcess;

    public UASImportExtension(IImportOptions aOptions, ISchemaImportProcess aSchemaProcess)
    {
        mOptions = aOptions;
        mSchemaProcess = aSchemaProcess;
    }

    @Override
    public void execute() throws PRException
    {
        // Both conditions must hold; when the option is off, the && skips asking the schema
        // process about core class changes.
        boolean queue = mOptions.isQueueUASAfterImport() && mSchemaProcess.importedCoreClassChanges();
        // Written even when false, so the schema process always ends with this import's decision
        // rather than any earlier value.
        mSchemaProcess.setQueueUASAfterImport(queue);
        oLog.infoForced(queue ? "Queued the schema update of the tables derived from the imported core classes"
                : "No schema update of derived tables is needed");
    }
}
