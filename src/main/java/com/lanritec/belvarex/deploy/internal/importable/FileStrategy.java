/*
 * Describes a serializable, file-backed import source that is opened, may yield a parsed
 * importable of type T, is closed, and reports its file name and path.
 */
package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.priv.rulemgmt.Importable;

import java.io.IOException;
import java.io.Serializable;
import java.util.Optional;

public interface FileStrategy<T extends Importable> extends Serializable{

    public final static String VERSION = "$Id:$";
    
    void open() throws IOException;
    Optional<T> getImportable();
    void close();
    String getFileName();
    String getFilePath();
}
