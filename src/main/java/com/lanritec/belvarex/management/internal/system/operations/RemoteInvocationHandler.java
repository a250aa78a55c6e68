/*
 * A dynamic proxy's calls arrive at invoke, which packs the getter name, method name and arguments
 * into an APIInvocationJobInput and sends an APIInvocationJob to one node through the remote stub.
 * On that node the job calls the getter on the provider singleton to get the API, finds the method
 * on the getter's return type by name and argument count, and invokes it. Arguments and result
 * must be Serializable to travel between nodes.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.management.internal.system.operations.jobinput.SystemOperationsJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobs.AbstractSystemOperationsJob;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Hands each call made on a system operations API proxy to one other node: a job on that node
 * takes the API from the system operations provider by its getter (getModuleVersionReportAPI, ...)
 * and calls the same method with the same arguments; its result comes back as the call's result.
 */
public class RemoteInvocationHandler implements InvocationHandler
{
    private static final String VERSION = ModuleVersion.register("$Id$");

    private final ClusterManagementRemoteStub mRemoteStub;
    /**
     * The name of a public no-argument method of the provider's class that returns the API.
     */
    private final String mAPIGetter;
    private final String mNodeId;

    public RemoteInvocationHandler(ClusterManagementRemoteStub aRemoteStub, String aAPIGetter, String aNodeId)
    {
        mRemoteStub = aRemoteStub;
        mAPIGetter = aAPIGetter;
        mNodeId = aNodeId;
    }

    @Override
    public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) throws Throwable
    {
        // The proxy argument is not used; every call goes to the node fixed at construction.
        return mRemoteStub.executeOnNode(createJobInformation(mAPIGetter, aMethod, aArgs), mNodeId);
    }

    static JobInformation<APIInvocationJobInput, Serializable> createJobInformation(String aAPIGetter, Method aMethod, Object[] aArgs)
    {
        // Proxies pass null arguments for methods without parameters.
        Serializable[] args = aArgs == null ? new Serializable[0] : Arrays.copyOf(aArgs, aArgs.length, Serializable[].class);
        // The arguments were copied into a Serializable array just above, which throws
        // ArrayStoreException for a non-serializable argument before anything is sent. Only the
        // method name travels, not its parameter types.
        return new JobInformation<>(APIInvocationJob.class, new APIInvocationJobInput(aAPIGetter, aMethod.getName(), args));
    }

    /**
     * The API getter, the method and its arguments of one call.
     */
    public static class APIInvocationJobInput extends SystemOperationsJobInput
    {
        private static final long serialVersionUID = 1L;

        private final String apiGetter;
        private final String methodName;
        private final Serializable[] params;

        public APIInvocationJobInput(String aAPIGetter, String aMethodName, Serializable[] aParams)
        {
            apiGetter = aAPIGetter;
            methodName = aMethodName;
            params = aParams;
        }

        public String getApiGetter()
        {
            return apiGetter;
        }

        public String getMethodName()
        {
            return methodName;
        }

        public Serializable[] getParams()
        {
            return params;
        }

        @Override
        public String toString()
        {
            // Getter "getModuleVersionReportAPI" with method "m" and no arguments prints as
            // "getModuleVersionReportAPI().m[]".
            return apiGetter + "()." + methodName + Arrays.toString(params);
        }
    }

    /**
     * Makes the call on the node it runs on.
     */
    public static class APIInvocationJob extends AbstractSystemOperationsJob<APIInvocationJobInput, Serializable>
    {
        @Override
        public Serializable invokeOperation(APIInvocationJobInput aJobInput)
        {
            try
            {
                Object provider = SystemOperationsProviderImpl.getInstance();
                // The getter is looked up on the provider's runtime class and must be public and
                // take no parameters.
                Method getter = provider.getClass().getMethod(aJobInput.getApiGetter());
                Object api = getter.invoke(provider);
                // The method is searched on the getter's declared return type, not on the class of
                // the object it returned.
                Method method = findMethod(getter.getReturnType(), aJobInput.getMethodName(), aJobInput.getParams().length);
                // A null result passes the cast; a non-null result that is not Serializable raises
                // a ClassCastException, which these catches do not handle.
                return (Serializable) method.invoke(api, (Object[]) aJobInput.getParams());
            }
            catch (NoSuchMethodException | IllegalAccessException e)
            {
                throw new PRRuntimeException("Cannot call " + aJobInput, e);
            }
            catch (InvocationTargetException e)
            {
                // The cause is passed on, so the caller sees the API's own exception rather than
                // the reflection wrapper.
                throw new PRRuntimeException("Call " + aJobInput + " failed", e.getCause());
            }
        }

        private static Method findMethod(Class<?> aApiType, String aMethodName, int aParamCount) throws NoSuchMethodException
        {
            for (Method method : aApiType.getMethods())
            {
                // The first public method with that name and parameter count is taken, inherited
                // ones included, in the order getMethods returns them.
                if (method.getName().equals(aMethodName) && method.getParameterCount() == aParamCount)
                {
                    return method;
                }
            }
            throw new NoSuchMethodException(aApiType.getName() + "." + aMethodName + " with " + aParamCount + " parameters");
        }
    }
}
