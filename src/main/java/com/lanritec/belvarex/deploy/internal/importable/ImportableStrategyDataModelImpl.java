/*
 * Reads an archive file and checks that it holds the one importable type given to the constructor.
 * getArchiveImportable lets PRRuleMgmtUtilsImpl read the file with its properties, rejects any
 * result that is not an instance of that type with an InvalidStreamError naming the file and the
 * expected type, and otherwise returns the result cast to that type.
 */
package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.deploy.external.util.IFileHolder;
import com.lanritec.belvarex.deploy.internal.PRRuleMgmtUtilsImpl;
import com.lanritec.belvarex.priv.rulemgmt.Importable;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;

import java.util.Properties;

/**
 * Reads an archive file as the importable of the kind a strategy imports (a PAR, a code archive,
 * a schema archive): the archive type is detected from the file, and a file of another kind is an
 * error.
 */
public class ImportableStrategyDataModelImpl<T extends Importable> implements ImportableStrategyDataModel<T>
{
    private static final long serialVersionUID = 1L;

    private final Class<T> mType;

    public ImportableStrategyDataModelImpl(Class<T> aType)
    {
        mType = aType;
    }

    @Override
    public T getArchiveImportable(IFileHolder archiveFile, Properties propFile) throws InvalidStreamError
    {
        Importable importable = PRRuleMgmtUtilsImpl.getInstance().readArchive(archiveFile, propFile);
        // isInstance is false for null, so a read that returns null also throws here.
        if (!mType.isInstance(importable))
        {
            throw new InvalidStreamError("ImportableStrategyDataModelImpl", "getArchiveImportable",
                    archiveFile.getName() + " is not a " + mType.getSimpleName());
        }
        return mType.cast(importable);
    }
}
