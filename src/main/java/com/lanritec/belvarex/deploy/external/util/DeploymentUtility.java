/*
 * Looks up public methods of the runtime class by name and parameter types through reflection and
 * hands them to a DeploymentRunner. The runner runs them either inside a requestor, of type "APP"
 * by default or for a tenant, or without one. performAction invokes a method on this object and
 * returns either its result or the Throwable it raised, so failures travel as return values.
 * getBooleanWithRequestor turns those values back into exceptions, and a failed lookup is logged
 * and yields null. copyPRFileToFile separately copies a PRFile's bytes into a same-named file
 * under a directory.
 */
package com.lanritec.belvarex.deploy.external.util;

import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

public class DeploymentUtility
{

    private static final String VERSION = ModuleVersion
            .register("$Id: DeploymentUtility.java 122400 2015-01-29 20:54:43Z SamRivera $");

    /**
     * Only getMethod writes to this log, when a lookup fails.
     */
    private static final LogHelper oLog = new LogHelper(DeploymentUtility.class);

    /**
     * Method used to perform a method via reflection and return the result
     */
    Object performAction(Method aMethod, Object[] aArguments)
    {
        Object aReturn = null;

        try
        {
            // Static methods ignore the target. An exception thrown inside the called method comes
            // back wrapped in InvocationTargetException, while bad arguments or access give
            // IllegalArgumentException or IllegalAccessException.
            aReturn = aMethod.invoke(this, aArguments);
        }
        catch (Throwable t)
        {
            // Returning the Throwable instead of rethrowing means callers must test the result's
            // type to tell a failure from a success.
            aReturn = t;
        }

        return (aReturn);
    }

    private Method getMethod(String aMethodName, Class[] aParameterTypes)
    {
        Method aMethod = null;
        try
        {
            // Searching this.getClass() finds public methods of the subclass and its ancestors;
            // non-public methods are not found.
            aMethod = this.getClass().getMethod(aMethodName, aParameterTypes);
        }
        catch (Exception e)
        {
            // NoSuchMethodException and SecurityException end here and null is returned, so the
            // run methods below also return null.
            oLog.error("Unable to call " + aMethodName, e);
        }
        return aMethod;
    }

    /**
     * Run a thing in a requestor
     */
    protected Object runMethodWithRequestor(String aMethodName, Class[] aParameterTypes, Object[] aParameters)
            throws PRException, IOException
    {
        return runMethodWithRequestor(aMethodName, aParameterTypes, aParameters, "APP");
    }

    protected Object runMethodWithRequestor(String aMethodName, Class[] aParameterTypes, Object[] aParameters,
            String requestorType) throws PRException, IOException
    {
        Object result = null;

        Method aMethod = getMethod(aMethodName, aParameterTypes);

        // A missing method skips the runner, so the result stays null just as if the method itself
        // had returned null.
        if (aMethod != null)
        {
            DeploymentRunner aRunner = new DeploymentRunner(this, true);
            result = aRunner.startRequestor(aMethod, aParameters, requestorType);
        }

        return result;
    }

    /**
     * Run a thing in a tenant requestor.
     */
    protected Object runMethodWithRequestor(String aMethodName, Class[] aParameterTypes, Object[] aParameters,
            String requestorType, TenantIdentifier tenantIdentifier) throws PRException, IOException
    {
        Object result = null;

        Method aMethod = getMethod(aMethodName, aParameterTypes);

        if (aMethod != null)
        {
            DeploymentRunner aRunner = new DeploymentRunner(this, true);
            result = aRunner.startRequestor(aMethod, aParameters, requestorType, tenantIdentifier);
        }

        return result;
    }

    protected Object runMethodWithoutRequestor(String aMethodName, Class[] aParameterTypes, Object[] aParameters)
            throws PRException, IOException
    {
        Object result = null;

        Method aMethod = getMethod(aMethodName, aParameterTypes);

        if (aMethod != null)
        {
            DeploymentRunner aRunner = new DeploymentRunner(this, false);
            result = aRunner.processRequest(aMethod, aParameters);
        }

        return result;
    }

    /**
     * Run a thing that returns a Boolean, returning the Boolean. If the thing returns an Exception, throw it.
     * If it returns null or anything other than a Boolean, throw an IllegalStateException.
     */
    protected Boolean getBooleanWithRequestor(String aMethodName, Class[] aParameterTypes, Object[] aParameters) throws Exception
    {
        Object result = null;

        Method aMethod = getMethod(aMethodName, aParameterTypes);

        if (aMethod == null)
        {
            // Unlike the run methods, a missing method is an error here rather than a null result.
            throw new IllegalStateException("Could not find method " + aMethodName);
        }
        
        DeploymentRunner aRunner = new DeploymentRunner(this, true);
        result = aRunner.startRequestor(aMethod, aParameters, "APP");

        if (result == null)
        {
            throw new IllegalStateException(aMethodName + " returned null");
        }

        // Tested after null so an exception result is thrown to the caller; a Throwable that is
        // not an Exception, such as an Error, falls through to the unexpected-class case.
        if (result instanceof Exception)
        {
            throw (Exception)result;
        }
        
        if (result instanceof Boolean)
        {
            return (Boolean)result; 
        }

        throw new IllegalStateException(aMethodName + " returned unexpected result of class " + result.getClass().getName());
    }
    
    /**
     * Copy a PRFile to a regular file.
     */
    protected File copyPRFileToFile(PRFile aPRFile, String aDirectory) throws Exception
    {
        File oNewDir = new File(aDirectory);
        // Create the new directory (and any of its parents).
        oNewDir.mkdirs();
        // For directory "out" and a PRFile named "a.txt" this yields the absolute path of out plus
        // "a.txt". The result of mkdirs is ignored, so a directory that could not be created
        // surfaces as FileNotFoundException when the stream opens.
        File oNewFile = new File(oNewDir.getAbsolutePath() + File.separator + aPRFile.getName());

        PRInputStream oPRInputStream = null;
        FileOutputStream oFileOutputStream = null;
        int len = 0;
        byte[] buffer = null;

        try
        {
            oPRInputStream = new PRInputStream(aPRFile);

            try
            {
                // An existing file of that name is truncated and overwritten.
                oFileOutputStream = new FileOutputStream(oNewFile);

                // Allocate sufficient space.
                buffer = new byte[32 * 1024];

                // read returns -1 at end of stream; a zero-length read writes nothing and the loop
                // continues.
                while ((len = oPRInputStream.read(buffer)) >= 0)
                {
                    oFileOutputStream.write(buffer, 0, len);
                }

                oFileOutputStream.flush();
            }
            finally
            // May throw, but we're throwing anyway
            {
                // Close the file
                if (oFileOutputStream != null)
                {
                    // The output is closed before the outer finally closes the input; an exception
                    // from close replaces any exception already in flight.
                    oFileOutputStream.close();
                    oFileOutputStream = null;
                }

                // Free up memory.
                buffer = null;
            }
        }
        finally
        // May throw, but we're throwing anyway
        {
            if (oPRInputStream != null)
            {
                oPRInputStream.close();
            }
            oPRInputStream = null;
        }
        return oNewFile;
    }
        
}
