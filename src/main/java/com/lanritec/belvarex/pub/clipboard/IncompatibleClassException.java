package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This is thrown when the type of an object trying to be created or adjusted
 * doesn't match the type of object required by the rules definitions.
 *
 * 
 */
public class IncompatibleClassException extends com.lanritec.belvarex.pub.clipboard.ReadOnlyException
{
    /**
     * This class has no constructors of its own, so only the parent's no-argument constructor
     * applies.
     */
    private static final String VERSION = ModuleVersion.register("$Id: IncompatibleClassException.java 31 2009-06-24 13:38:04Z devuser7 $"); //$NON-NLS-1$
    
    /**
     * The same serialVersionUID is reused across several exception classes; this is harmless
     * because each class is serialised separately.
     */
    static final long serialVersionUID = 1605070119251920000L;

}
