package com.lanritec.belvarex.priv.services.jsr94;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * This class holds all the information that is needed to identify a Service included Package
 * name, Class Name and Method Name that will be invoked on the Class.
 *
 *
 */
public class ServiceInfo implements Serializable
{
    /** version information */
    private static final String VERSION = ModuleVersion.register("$Id: ServiceInfo.java 31 2009-06-24 13:38:04Z dvance $");

    /** So that the class can be serialized if it needs to be */
    static final long serialVersionUID = 1605070119251920000L;

    /** store the PackageName for this instance */
    private String mPackageName;

    /** store the ClassName for this instance */
    private String mClassName;

    /** store the Method Name for this instance */
    private String mMethodName;

    /** Instantiate logging */
    private static final LogHelper oLog = new LogHelper( ServiceInfo.class );

    /**
     * Constructor to create an Service Info Object
     * 
     * @param aPackageName
     * @param aClassName
     * @param aMethodName
     */
    public ServiceInfo( String aPackageName, String aClassName, String aMethodName )
    {

        // The debug check avoids building the log call when debug logging is off.
        if ( oLog.isDebugEnabled() )
        {
            oLog.debug( "ServiceInfo() -- Start of Constructor" );
        }

        // Check if the PackageName or Class Name is zero length or not
        if ( ( aPackageName == null ) || ( aClassName == null ) || ( aMethodName == null )
                || aPackageName.equals( "" ) || aClassName.equals( "" ) || aMethodName.equals( "" ) )
        {
            oLog.error( "ServiceInfo() - PackageName/Class Name/Method name Null/ Zero length string" );
            throw new IllegalArgumentException( "PackageName/Class Name/Method Name can not be null or can not be zero length strings" );
        }

        // The fields are assigned only after validation, so a failed construction never leaves a
        // partly set object.
        mPackageName = aPackageName;
        mClassName = aClassName;
        mMethodName = aMethodName;

        if ( oLog.isDebugEnabled() )
        {
            oLog.debug( "ServiceInfo() -- End of Constructor" );
        }
    }

    /**
     * Assigns a Package Name
     * 
     * @param aPackageName
     */
    public void setPackageName( String aPackageName )
    {
        // Same rule as the constructor: null and "" are refused, so the field never becomes empty
        // after construction.
        if ( ( aPackageName == null ) || aPackageName.equals( "" ) )
        {
            oLog.error( "setPackageName() - PackageName Null" );
            throw new IllegalArgumentException( "Package Name can not be null" );
        }

        mPackageName = aPackageName;
    }

    /**
     * Returns a Package Name
     * 
     * @return the package name
     */
    public String getPackageName()
    {
        return mPackageName;
    }

    /**
     * Assigns a Class Name
     * 
     * @param aClassName
     */
    public void setClassName( String aClassName )
    {
        // Keeps the class name non-null and non-empty, as the constructor requires.
        if ( ( aClassName == null ) || aClassName.equals( "" ) )
        {
            oLog.error( "setClassName() - ClassName Null" );
            throw new IllegalArgumentException( "Class Name can not be null" );
        }

        mClassName = aClassName;
    }

    /**
     * Returns a Class Name
     * 
     * @return the class name
     */
    public String getClassName()
    {
        return mClassName;
    }

    /**
     * Assigns a method Name
     * 
     * @param aMethodName
     */
    public void setMethodName( String aMethodName )
    {
        // Keeps the method name non-null and non-empty, as the constructor requires.
        if ( ( aMethodName == null ) || aMethodName.equals( "" ) )
        {
            oLog.error( "setMethodName() - methodName Null" );
            throw new IllegalArgumentException( "Method name can not be null" );
        }

        mMethodName = aMethodName;
    }

    /**
     * Returns a Method Name
     * 
     * @return the method name
     */
    public String getMethodName()
    {
        return mMethodName;
    }
}
