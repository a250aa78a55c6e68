/*
 * A plain record with package-visible fields and no methods or constructor, so other classes of
 * this package create entries and set every field themselves. The file, its modification time and
 * the constructor all describe one load of the external class, so they are read and updated
 * together.
 */
package com.lanritec.belvarex.generation.internal.assembly;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.File;
import java.lang.reflect.Constructor;

/**
 * An external (developer) assembler that replaces a declared assembler: the class it stands for,
 * its own class, the class file it was loaded from with that file's time, and its constructor once
 * loaded. The relay reloads the class when the file's time moves on.
 */
class AssemblerEntry
{
    private static final String VERSION = ModuleVersion.register("$Id: AssemblerEntry.java $"); //$NON-NLS-1$

    /** The declared assembler class this entry replaces */
    String mOriginalAssemblerClass;

    /** The external assembler class */
    String mAssemblerClass;

    /** The class file of the external assembler, once found */
    File mFile;

    /** Last modification time of the class file when it was loaded; -1 before the first load */
    long mLastModified;

    /** Constructor of the loaded assembler class, or null when it could not be loaded */
    Constructor mConstructor;
}
