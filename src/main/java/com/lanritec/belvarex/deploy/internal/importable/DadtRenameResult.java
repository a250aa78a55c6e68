/*
 * Immutable, serializable record of one renamed table mapping: the class name, the table named in
 * the archive and the table named after the rename, set once in the constructor and read back
 * through getters. No argument is checked, so any of them may be null.
 */
package com.lanritec.belvarex.deploy.internal.importable;

import java.io.Serializable;

/**
 * A database table mapping (Data-Admin-DB-Table) that an import renamed: the class it maps, the
 * table it named in the archive and the table it names after the rename.
 */
public class DadtRenameResult implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String mClassName;
    private final String mOriginalTable;
    private final String mRenamedTable;

    public DadtRenameResult(String aClassName, String aOriginalTable, String aRenamedTable)
    {
        mClassName = aClassName;
        mOriginalTable = aOriginalTable;
        mRenamedTable = aRenamedTable;
    }

    public String getClassName()
    {
        return mClassName;
    }

    public String getOriginalTable()
    {
        return mOriginalTable;
    }

    public String getRenamedTable()
    {
        return mRenamedTable;
    }
}
