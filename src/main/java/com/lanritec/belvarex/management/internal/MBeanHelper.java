/*
 * Serves as the base of the MBean wrappers and sends each operation to the engine. It obtains the
 * "Engine" delegate from the WebEnvironment and packs class name, operation, parameter types and
 * argument values into a pooled four-slot array in that fixed order. It passes the array to
 * invokeEngine together with the name of the engine-side reflective invoker, then takes the first
 * slot of the reply as the result. Both methods turn any exception into the fatal-exception
 * response instead of throwing, and both hand the delegate back to the WebEnvironment in a finally
 * block.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.internal.etier.interfaces.EngineBI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.InvalidClassInvocationException;
import com.lanritec.belvarex.priv.context.web.WebEnvironment;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;

import java.util.List;

public class MBeanHelper {
    private static final String VERSION = ModuleVersion.register("$Id: MBeanHelper.java 88796 2014-05-08 09:53:34Z DevAlpha $");
    private static final LogHelper oLog = new LogHelper(MBeanHelper.class);
    /**
     * Engine-side class that unpacks the request array by position, so slots 0 to 3 below must
     * keep this order.
     */
    private static final String MB2ENGINECLASS = "com.lanritec.belvarex.management.internal.MB2EngineAccess";

    @SuppressWarnings({"unchecked"})
    public String invokeOperation(String classname, String operation, List inputTypes, List inputObjects) {
        String result = null;

        /* Obtain the proxy instance by way of the Web Environment */
        EngineBI engineImpl = null;

        try {
            // get by context name...
            engineImpl = (EngineBI)WebEnvironment.getInstance().getDelegate("Engine", null, null, false, true);
            if (engineImpl != null) {
                Object[] requestList = ObjectArrayFactory.acquire(4);
                requestList[0] = classname;
                requestList[1] = operation;
                requestList[2] = inputTypes;
                requestList[3] = inputObjects;
                Object[] resultList = null;
                // The engine returns a pooled array; slot 0 holds the operation's return value or
                // the engine-side error text.
                resultList = engineImpl.invokeEngine(MB2ENGINECLASS, requestList);

                if (resultList != null) {
                    // The cast makes this method usable only for String-returning operations; any
                    // other type raises ClassCastException, which the catch block turns into the
                    // fatal-exception text.
                    result = (String)resultList[0];
                    ObjectArrayFactory.release(resultList);
                }
                ObjectArrayFactory.release(requestList);
            } else {
                // A missing delegate is turned into an exception here so that it reaches the same
                // catch block and the caller gets the fatal-exception text.
                throw new InvalidClassInvocationException("Unable to locate implementation of BelvaRex Engine class");
            }
        } catch (Exception e) {
            // Errors go back to the MBean caller as the returned String rather than as an
            // exception.
            result = ManagementAPIHelper.processFatalException("Exception trying to access MBean", e);
        }
        finally {
            // release the delegate back to the WebEnvironment
            WebEnvironment.getInstance().removeDelegate(engineImpl);
        }
        return result;
    }

    //Version of the above call that will return whatever object type the engine returns.
                @SuppressWarnings({"unchecked"})
                public Object invokeOperationWithObjectReturnValue(String classname, String operation, List inputTypes, List inputObjects) {
                    // Follows the same steps as invokeOperation but returns slot 0 uncast, for
                    // operations whose result is a collection or other object. On failure the
                    // result is the fatal-exception response, so callers must be ready for that
                    // instead of the expected type.
                    Object result = null;

                    /* Obtain the proxy instance by way of the Web Environment */
                    EngineBI engineImpl = null;

                    try {
                        // get by context name...
                        engineImpl = (EngineBI)WebEnvironment.getInstance().getDelegate("Engine", null, null, false, true);
                        if (engineImpl != null) {
                            Object[] requestList = ObjectArrayFactory.acquire(4);
                            requestList[0] = classname;
                            requestList[1] = operation;
                            requestList[2] = inputTypes;
                            requestList[3] = inputObjects;
                            Object[] resultList = null;
                            resultList = engineImpl.invokeEngine(MB2ENGINECLASS, requestList);

                            if (resultList != null) {
                                result = resultList[0];
                                ObjectArrayFactory.release(resultList);
                            }
                            ObjectArrayFactory.release(requestList);
                        } else {
                            throw new InvalidClassInvocationException("Unable to locate implementation of BelvaRex Engine class");
                        }
                    } catch (Exception e) {
                        result = ManagementAPIHelper.processFatalException("Exception trying to access MBean", e);
                    }
                    finally {
                        // release the delegate back to the WebEnvironment
                        WebEnvironment.getInstance().removeDelegate(engineImpl);
                    }
                    return result;
                }
}
