/*
 * Lets callers invoke DataFlowRunManagerImpl's public methods, the inherited Object methods and
 * its six-argument constructor through integer indices instead of java.lang.reflect lookups. A
 * caller first gets an index from one of the getIndex overloads, either from a JVM method
 * signature or from a name plus parameter classes. It then passes that index to invoke, with a
 * target and an argument array, or to newInstance for the constructor. The lookups, invoke and
 * getMaxIndex must agree on one numbering: 0 to 11 for the manager's own methods and 12 to 20 for
 * wait, equals, toString, hashCode, getClass, notify and notifyAll. No state is kept beyond the
 * class handed to the superclass.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.google.inject.internal.cglib.core.$Signature;
import com.google.inject.internal.cglib.reflect.$FastClass;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRun;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.impl.dataflow.listener.DataFlowEventListener;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.DataFlowRunPersistenceManager;
import com.lanritec.dsm.dnode.impl.dataflow.service.run.SingleCaseMetricsManager;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.lang.reflect.InvocationTargetException;

/**
 * Extends the cglib $FastClass repackaged inside Guice, which declares the lookup and dispatch
 * methods filled in below.
 */
public class DataFlowRunManagerImpl$$FastClassByGuice$$7964af85 extends $FastClass
   {


    public DataFlowRunManagerImpl$$FastClassByGuice$$7964af85(Class type)
    {
        // The superclass records the type, and nothing else is set up here.
        super(type);
    }


    /**
     * Resolves a full signature, meaning the name plus the JVM descriptor, to its dispatch index,
     * or to -1 when it is none of the 21 listed signatures.
     */
    public int getIndex($Signature signature){
    String signatureString = signature.toString();
    // Switching on the String hash narrows the search to one candidate. Each case then compares
    // the whole string, because different signatures can share a hash, and a mismatch breaks out
    // to the -1 return.
    switch(signatureString.hashCode()) {
        case 1419174436:
            if(signatureString.equals("restart(Lcom/lanritec/belvarex/pub/runtime/PublicAPI;Ljava/lang/String;)Lcom/lanritec/dsm/dnode/api/dataflow/service/Response;")) {
                return 0;
            }
            break;
        case -205937189:
            if(signatureString.equals("getRunsByType(Lcom/lanritec/belvarex/pub/runtime/PublicAPI;Lcom/lanritec/dsm/dnode/api/dataflow/service/DataFlowRun$DataFlowRunType;)Lcom/lanritec/dsm/dnode/api/stream/DataObservable;")) {
                return 1;
            }
            break;
        case 1714615853:
            if(signatureString.equals("getRunById(Lcom/lanritec/belvarex/pub/runtime/PublicAPI;Ljava/lang/String;)Ljava/util/Optional;")) {
                return 2;
            }
            break;
        case 1489460089:
            if(signatureString.equals("startById(Lcom/lanritec/belvarex/pub/runtime/PublicAPI;Ljava/lang/String;)Lcom/lanritec/dsm/dnode/api/dataflow/service/DataFlowRun;")) {
                return 3;
            }
            break;
        case -1018447369:
            if(signatureString.equals("reprocessFailedPartitions(Lcom/lanritec/belvarex/pub/runtime/PublicAPI;Ljava/lang/String;)Lcom/lanritec/dsm/dnode/api/dataflow/service/Response;")) {
                return 4;
            }
            break;
        case 384202841:
            if(signatureString.equals("updateRunConfiguration(Lcom/lanritec/belvarex/pub/runtime/PublicAPI;Lcom/lanritec/dsm/dnode/api/dataflow/service/DataFlowRunConfig;)Lcom/lanritec/dsm/dnode/api/dataflow/service/Response;")) {
                return 5;
            }
            break;
        case -407176856:
            if(signatureString.equals("getProgressSnapshotFor(Lcom/lanritec/belvarex/pub/runtime/PublicAPI;Ljava/lang/String;)Ljava/util/Optional;")) {
                return 6;
            }
            break;
        case 1700839228:
            if(signatureString.equals("getNodeProgressSnapshotFor(Lcom/lanritec/belvarex/pub/runtime/PublicAPI;Ljava/lang/String;Ljava/lang/String;)Ljava/util/Optional;")) {
                return 7;
            }
            break;
        case 974519152:
            if(signatureString.equals("getCompletionFuture(Lcom/lanritec/belvarex/pub/runtime/PublicAPI;Ljava/lang/String;)Lcom/google/common/util/concurrent/ListenableFuture;")) {
                return 8;
            }
            break;
        case -662404393:
            if(signatureString.equals("start(Lcom/lanritec/belvarex/pub/runtime/PublicAPI;Lcom/lanritec/dsm/dnode/api/dataflow/service/DataFlowRunConfig;)Lcom/lanritec/dsm/dnode/api/dataflow/service/DataFlowRun;")) {
                return 9;
            }
            break;
        case 982463544:
            if(signatureString.equals("delete(Lcom/lanritec/belvarex/pub/runtime/PublicAPI;Ljava/lang/String;)Z")) {
                return 10;
            }
            break;
        case 1571840535:
            if(signatureString.equals("stop(Lcom/lanritec/belvarex/pub/runtime/PublicAPI;Ljava/lang/String;)Lcom/lanritec/dsm/dnode/api/dataflow/service/Response;")) {
                return 11;
            }
            break;
        case -1026001249:
            // The three wait overloads get distinct indices because the whole descriptor must
            // match, not just the name; wait(JI)V is wait(long, int).
            if(signatureString.equals("wait(JI)V")) {
                return 12;
            }
            break;
        case 243996900:
            if(signatureString.equals("wait(J)V")) {
                return 13;
            }
            break;
        case 1116248544:
            if(signatureString.equals("wait()V")) {
                return 14;
            }
            break;
        case 1826985398:
            if(signatureString.equals("equals(Ljava/lang/Object;)Z")) {
                return 15;
            }
            break;
        case 1913648695:
            if(signatureString.equals("toString()Ljava/lang/String;")) {
                return 16;
            }
            break;
        case 1984935277:
            if(signatureString.equals("hashCode()I")) {
                return 17;
            }
            break;
        case -1725733088:
            if(signatureString.equals("getClass()Ljava/lang/Class;")) {
                return 18;
            }
            break;
        case 1902039948:
            if(signatureString.equals("notify()V")) {
                return 19;
            }
            break;
        // As the last case it needs no break, since control leaves the switch anyway and reaches
        // return -1.
        case 946854621:
            if(signatureString.equals("notifyAll()V")) {
                return 20;
            }
    }

        return -1;
    }


    /**
     * Resolves a method name plus parameter classes to the same indices as the signature overload;
     * the return type plays no part here.
     */
    public int getIndex(String methodName, Class[] parameterTypes)
    {
        // Narrows first by name hash and exact name, then by argument count, and finally compares
        // each parameter's Class.getName. So a subclass or implementation of a declared parameter
        // type does not match.
        switch (methodName.hashCode())
        {
        case 3641717:
            if (!methodName.equals("wait"))
            {
                break;
            }
            switch (parameterTypes.length)
            {
            case 2:
                // Primitive classes report their keyword as their name, so long.class with
                // int.class gives 12, long.class alone gives 13 and an empty array gives 14.
                if ((parameterTypes[0].getName().equals("long")) && (parameterTypes[1].getName().equals("int")))
                {
                    return 12;
                }
                break;
            case 1:
                if (parameterTypes[0].getName().equals("long"))
                {
                    return 13;
                }
                break;
            case 0:
                return 14;
            }
            break;
        case 542470197:
            if (!methodName.equals("getCompletionFuture"))
            {
                break;
            }
            switch (parameterTypes.length)
            {
            case 2:
                // When the types differ, control falls into default and breaks, and the outer
                // break then leads to -1. Every overload below follows the same pattern.
                if ((parameterTypes[0].getName().equals("com.lanritec.belvarex.pub.runtime.PublicAPI")) && (parameterTypes[1].getName().equals("java.lang.String")))
                {
                    return 8;
                }
            default:
                break;
            }
            break;
        case 1902066072:
            if (!methodName.equals("notifyAll"))
            {
                break;
            }
            switch (parameterTypes.length)
            {
            case 0:
                return 20;
            }
            break;
        case -257008032:
            if (!methodName.equals("getNodeProgressSnapshotFor"))
            {
                break;
            }
            switch (parameterTypes.length)
            {
            case 3:
                if ((parameterTypes[0].getName().equals("com.lanritec.belvarex.pub.runtime.PublicAPI")) && (parameterTypes[1].getName().equals("java.lang.String")) && (parameterTypes[2].getName().equals("java.lang.String")))
                {
                    return 7;
                }
            default:
                break;
            }
            break;
        case -1039689911:
            if (!methodName.equals("notify"))
            {
                break;
            }
            switch (parameterTypes.length)
            {
            case 0:
                return 19;
            }
            break;
        case 1473950095:
            if (!methodName.equals("getRunsByType"))
            {
                break;
            }
            switch (parameterTypes.length)
            {
            case 2:
                // The nested type is matched by its binary name with a dollar sign, which is the
                // form Class.getName reports.
                if ((parameterTypes[0].getName().equals("com.lanritec.belvarex.pub.runtime.PublicAPI")) && (parameterTypes[1].getName().equals("com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRun$DataFlowRunType")))
                {
                    return 1;
                }
            default:
                break;
            }
            break;
        case 1950568386:
            if (!methodName.equals("getClass"))
            {
                break;
            }
            switch (parameterTypes.length)
            {
            case 0:
                return 18;
            }
            break;
        case -1438331710:
            if (!methodName.equals("getProgressSnapshotFor"))
            {
                break;
            }
            switch (parameterTypes.length)
            {
            case 2:
                if ((parameterTypes[0].getName().equals("com.lanritec.belvarex.pub.runtime.PublicAPI")) && (parameterTypes[1].getName().equals("java.lang.String")))
                {
                    return 6;
                }
            default:
                break;
            }
            break;
        case 138649570:
            if (!methodName.equals("reprocessFailedPartitions"))
            {
                break;
            }
            switch (parameterTypes.length)
            {
            case 2:
                if ((parameterTypes[0].getName().equals("com.lanritec.belvarex.pub.runtime.PublicAPI")) && (parameterTypes[1].getName().equals("java.lang.String")))
                {
                    return 4;
                }
            default:
                break;
            }
            break;
        case 1309634324:
            if (!methodName.equals("updateRunConfiguration"))
            {
                break;
            }
            switch (parameterTypes.length)
            {
            case 2:
                if ((parameterTypes[0].getName().equals("com.lanritec.belvarex.pub.runtime.PublicAPI")) && (parameterTypes[1].getName().equals("com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig")))
                {
                    return 5;
                }
            default:
                break;
            }
            break;
        case -1295482945:
            if (!methodName.equals("equals"))
            {
                break;
            }
            switch (parameterTypes.length)
            {
            case 1:
                // Only an exact java.lang.Object parameter matches; an array holding String.class,
                // for example, yields -1.
                if (parameterTypes[0].getName().equals("java.lang.Object"))
                {
                    return 15;
                }
            default:
                break;
            }
            break;
        case 109757538:
            if (!methodName.equals("start"))
            {
                break;
            }
            switch (parameterTypes.length)
            {
            case 2:
                if ((parameterTypes[0].getName().equals("com.lanritec.belvarex.pub.runtime.PublicAPI")) && (parameterTypes[1].getName().equals("com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig")))
                {
                    return 9;
                }
            default:
                break;
            }
            break;
        case -1776922004:
            if (!methodName.equals("toString"))
            {
                break;
            }
            switch (parameterTypes.length)
            {
            case 0:
                return 16;
            }
            break;
        case 147696667:
            if (!methodName.equals("hashCode"))
            {
                break;
            }
            switch (parameterTypes.length)
            {
            case 0:
                return 17;
            }
            break;
        case 3540994:
            if (!methodName.equals("stop"))
            {
                break;
            }
            switch (parameterTypes.length)
            {
            case 2:
                if ((parameterTypes[0].getName().equals("com.lanritec.belvarex.pub.runtime.PublicAPI")) && (parameterTypes[1].getName().equals("java.lang.String")))
                {
                    return 11;
                }
            default:
                break;
            }
            break;
        case -1335458389:
            if (!methodName.equals("delete"))
            {
                break;
            }
            switch (parameterTypes.length)
            {
            case 2:
                if ((parameterTypes[0].getName().equals("com.lanritec.belvarex.pub.runtime.PublicAPI")) && (parameterTypes[1].getName().equals("java.lang.String")))
                {
                    return 10;
                }
            default:
                break;
            }
            break;
        case -2129816748:
            if (!methodName.equals("startById"))
            {
                break;
            }
            switch (parameterTypes.length)
            {
            case 2:
                if ((parameterTypes[0].getName().equals("com.lanritec.belvarex.pub.runtime.PublicAPI")) && (parameterTypes[1].getName().equals("java.lang.String")))
                {
                    return 3;
                }
            default:
                break;
            }
            break;
        case -1708619577:
            if (!methodName.equals("getRunById"))
            {
                break;
            }
            switch (parameterTypes.length)
            {
            case 2:
                if ((parameterTypes[0].getName().equals("com.lanritec.belvarex.pub.runtime.PublicAPI")) && (parameterTypes[1].getName().equals("java.lang.String")))
                {
                    return 2;
                }
            default:
                break;
            }
            break;
        case 1097506319:
            if (!methodName.equals("restart"))
            {
                break;
            }
            switch (parameterTypes.length)
            {
            case 2:
                if ((parameterTypes[0].getName().equals("com.lanritec.belvarex.pub.runtime.PublicAPI")) && (parameterTypes[1].getName().equals("java.lang.String")))
                {
                    return 0;
                }
            default:
                break;
            }
            break;
        }

        return -1;
    }



    /**
     * Looks up a constructor by parameter classes alone. Only the six-argument constructor, with
     * its parameters in exactly this order, is known, and it gets index 0.
     */
    public int getIndex(Class[] parameterTypes)
    {
        switch (parameterTypes.length)
        {
        case 6:
            if ((parameterTypes[0].getName().equals("com.lanritec.dsm.dnode.impl.dataflow.service.persistence.DataFlowRunPersistenceManager")) && (parameterTypes[1].getName().equals("com.lanritec.dsm.dnode.impl.dataflow.service.run.SingleCaseMetricsManager")) && (parameterTypes[2].getName().equals("com.lanritec.dsm.dnode.impl.dataflow.service.ServiceInstanceSupplier")) && (parameterTypes[3].getName().equals("com.lanritec.dsm.dnode.impl.dataflow.listener.DataFlowEventListener")) && (parameterTypes[4].getName().equals("com.lanritec.dsm.dnode.impl.dataflow.service.CompletionFutureFactory")) && (parameterTypes[5].getName().equals("com.lanritec.dsm.dnode.impl.dataflow.service.TaskDispatcherFactory")))
            {
                return 0;
            }
        }

        // Any other count, order or type, including an empty array, gives -1.
        return -1;
    }



    /**
     * Calls the method with the given index on target, takes the arguments from the array in
     * declaration order and boxes primitive results.
     */
    public Object invoke(int index, Object target, Object[] arguments)
            throws java.lang.reflect.InvocationTargetException
    {
        // The cast sits before the try, so a target of another class throws ClassCastException
        // directly instead of wrapped.
        DataFlowRunManagerImpl impl = (DataFlowRunManagerImpl) target;
        // Anything thrown inside, whether by the called method or by a failed argument cast,
        // reaches the caller as the cause of an InvocationTargetException.
        try
        {
            switch (index)
            {
                case 0:
                    return impl.restart((PublicAPI) arguments[0], (String) arguments[1]);
                case 1:
                    return impl.getRunsByType((PublicAPI) arguments[0], (DataFlowRun.DataFlowRunType) arguments[1]);
                case 2:
                    return impl.getRunById((PublicAPI) arguments[0], (String) arguments[1]);
                case 3:
                    return impl.startById((PublicAPI) arguments[0], (String) arguments[1]);
                case 4:
                    return impl.reprocessFailedPartitions((PublicAPI) arguments[0], (String) arguments[1]);
                case 5:
                    return impl.updateRunConfiguration((PublicAPI) arguments[0], (DataFlowRunConfig) arguments[1]);
                case 6:
                    return impl.getProgressSnapshotFor((PublicAPI) arguments[0], (String) arguments[1]);
                case 7:
                    return impl.getNodeProgressSnapshotFor((PublicAPI) arguments[0], (String) arguments[1], (String) arguments[2]);
                case 8:
                    return impl.getCompletionFuture((PublicAPI) arguments[0], (String) arguments[1]);
                case 9:
                    return impl.start((PublicAPI) arguments[0], (DataFlowRunConfig) arguments[1]);
                case 10:
                    // delete returns a primitive boolean, which is boxed to fit the Object return
                    // type; equals and hashCode below are boxed the same way.
                    return new Boolean(impl.delete((PublicAPI) arguments[0], (String) arguments[1]));
                case 11:
                    return impl.stop((PublicAPI) arguments[0], (String) arguments[1]);
                case 12:
                    // The arguments are read through Number, so a boxed Integer works for the
                    // timeout as well as a Long.
                    impl.wait(((Number) arguments[0]).longValue(), ((Number) arguments[1]).intValue());
                    // Void methods yield null.
                    return null;
                case 13:
                    impl.wait(((Number) arguments[0]).longValue());
                    return null;
                case 14:
                    impl.wait();
                    return null;
                case 15:
                    return new Boolean(impl.equals(arguments[0]));
                case 16:
                    return impl.toString();
                case 17:
                    return new Integer(impl.hashCode());
                case 18:
                    return impl.getClass();
                case 19:
                    impl.notify();
                    return null;
                case 20:
                    impl.notifyAll();
                    return null;
            }
        } catch (Throwable e)
        {
            throw new InvocationTargetException(e);
        }
        // Reached only when the index matches no case, for example -1 or 21.
        throw new IllegalArgumentException("Cannot find matching method/constructor");
    }



    /**
     * Builds a new DataFlowRunManagerImpl for constructor index 0, casting the six arguments in
     * the order checked by getIndex(Class[]). Exceptions from the constructor or the casts come
     * back wrapped in InvocationTargetException, and any other index ends in
     * IllegalArgumentException.
     */
    public Object newInstance(int index, Object[] arguments)
            throws java.lang.reflect.InvocationTargetException
    {
        try
        {
            switch (index)
            {
                case 0:
                    return new DataFlowRunManagerImpl((DataFlowRunPersistenceManager) arguments[0], (SingleCaseMetricsManager) arguments[1], (ServiceInstanceSupplier) arguments[2], (DataFlowEventListener) arguments[3], (CompletionFutureFactory) arguments[4], (TaskDispatcherFactory) arguments[5]);
            }
        } catch (Throwable e)
        {
            throw new InvocationTargetException(e);
        }
        throw new IllegalArgumentException("Cannot find matching method/constructor");
    }



    /**
     * This is the highest index the method lookups can return and invoke accepts, so valid method
     * indices run from 0 through 20.
     */
    public int getMaxIndex()
    {
        return 20;
    }

}
