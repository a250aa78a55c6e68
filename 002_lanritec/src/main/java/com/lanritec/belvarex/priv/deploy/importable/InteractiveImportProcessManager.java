package com.lanritec.belvarex.priv.deploy.importable;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.BackgroundDeployable;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;

/**
 * Represents an import process which expects to provide information on registered components
 * and to execute those components. The process is interactive, since it maintains state between
 * method calls.
 */
public interface InteractiveImportProcessManager extends BackgroundDeployable, Serializable, Closeable {
    public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor";
    public static final String VERSION = ModuleVersion.register("$Id: InteractiveImportProcessManager.java 0 2019-10-10 14:59:43Z - $");
    
    /**
     * Callers test hasMoreComponents before advanceToNextComponent; getCurrentComponent then
     * returns the component that was advanced to last.
     */
    public boolean hasMoreComponents();
    public ImportProcess advanceToNextComponent() throws IOException;
    public ImportProcess getCurrentComponent();
    public ImportOptions getImportOptions();
    /**
     * Redeclares Closeable.close without IOException, so callers do not need to catch it.
     */
    public void close();
    public void logFatalError(String message);
}
