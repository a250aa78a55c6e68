/*
 * Gives DataFlowRunTrackerImpl methods fixed integer indices so they can be called without
 * java.lang.reflect.Method lookups. A caller first turns a method into an index with one of the
 * getIndex overloads, from either a name-plus-descriptor signature or a name with parameter
 * classes, and then passes that index to invoke along with the target and an argument array.
 * Indices 0 to 7 cover the tracker's own methods and 8 to 16 the methods it inherits from Object.
 * Both getIndex overloads and invoke must use the same numbering, and getMaxIndex reports its
 * upper end. The single no-argument constructor is index 0 for newInstance.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.run;

import com.google.inject.internal.cglib.core.$Signature;
import com.google.inject.internal.cglib.reflect.$FastClass;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;

import java.lang.reflect.InvocationTargetException;

/**
 * Subclass of Guice's internal $FastClass; the Class passed to the constructor is handed to the
 * superclass unchanged, and every index below refers to methods of DataFlowRunTrackerImpl.
 */
public class DataFlowRunTrackerImpl$$FastClassByGuice$$deee2ed3 extends $FastClass {
    public DataFlowRunTrackerImpl$$FastClassByGuice$$deee2ed3(Class type) {
        super(type);
    }

    /**
     * Resolves a method from its name joined to its JVM descriptor, such as "wait(JI)V" for
     * wait(long, int) or "isRunning(Ljava/lang/String;)Z" for isRunning(String).
     */
    public int getIndex($Signature signature) {
        String descriptor = signature.toString();
        // The switch on the string's hash code narrows the search to one case. The equals check
        // inside each case then confirms the exact text, because different strings can share a
        // hash. A string that hits a case but fails its equals check breaks out and ends at -1.
        switch (descriptor.hashCode()) {
            case -1725733088:
                if (descriptor.equals("getClass()Ljava/lang/Class;")) {
                    return 14;
                }
                break;
            case -1308756803:
                if (descriptor.equals("getAllLocalRuns()Lcom/lanritec/dsm/dnode/api/stream/DataObservable;")) {
                    return 0;
                }
                break;
            case -1026001249:
                if (descriptor.equals("wait(JI)V")) {
                    return 8;
                }
                break;
            case -904606215:
                // The descriptor spells out all four parameter types and the int return type, so a
                // signature differing in any one of them is not matched here.
                if (descriptor.equals("registerOrUpdateRun(Ljava/lang/String;Lcom/lanritec/dsm/dnode/impl/dataflow/model/RuntimeData$RunType;ILcom/lanritec/dsm/dnode/impl/dataflow/service/run/RunMetricsManager;)I")) {
                    return 5;
                }
                break;
            case -887840078:
                if (descriptor.equals("getNumberOfProcessingThreads(Ljava/lang/String;)I")) {
                    return 1;
                }
                break;
            case -881911826:
                if (descriptor.equals("isRunning(Ljava/lang/String;)Z")) {
                    return 7;
                }
                break;
            case -736789998:
                if (descriptor.equals("getLocalStreamRuns()Lcom/lanritec/dsm/dnode/api/stream/DataObservable;")) {
                    return 2;
                }
                break;
            case -345872925:
                if (descriptor.equals("getNumberOfLocallyRunningRuns()I")) {
                    return 3;
                }
                break;
            case 243996900:
                if (descriptor.equals("wait(J)V")) {
                    return 9;
                }
                break;
            case 325742439:
                if (descriptor.equals("getRunMetricsManagerForRun(Ljava/lang/String;)Ljava/util/Optional;")) {
                    return 4;
                }
                break;
            case 946854621:
                if (descriptor.equals("notifyAll()V")) {
                    return 16;
                }
                break;
            case 1116248544:
                if (descriptor.equals("wait()V")) {
                    return 10;
                }
                break;
            case 1693808874:
                if (descriptor.equals("unregisterThreadForRun(Ljava/lang/String;)I")) {
                    return 6;
                }
                break;
            case 1826985398:
                if (descriptor.equals("equals(Ljava/lang/Object;)Z")) {
                    return 11;
                }
                break;
            case 1902039948:
                if (descriptor.equals("notify()V")) {
                    return 15;
                }
                break;
            case 1913648695:
                if (descriptor.equals("toString()Ljava/lang/String;")) {
                    return 12;
                }
                break;
            case 1984935277:
                if (descriptor.equals("hashCode()I")) {
                    return 13;
                }
                break;
            default:
                break;
        }
        // -1 means no match; invoke has no case for it and throws IllegalArgumentException if
        // given it.
        return -1;
    }

    /**
     * Resolves the same indices from the bare method name, then the parameter count, then each
     * parameter's Class.getName(). Primitives compare by keyword, such as "long" or "int", and
     * nested classes by binary name with '$', as in RuntimeData$RunType. Names match exactly, so a
     * subclass or boxed type such as java.lang.Long does not match "long".
     */
    public int getIndex(String methodName, Class[] parameterTypes) {
        switch (methodName.hashCode()) {
            case -1992765944:
                if (methodName.equals("unregisterThreadForRun")) {
                    // unregisterThreadForRun matches only with exactly one String parameter; any
                    // other count skips the inner switch and returns -1.
                    switch (parameterTypes.length) {
                        case 1:
                            if (parameterTypes[0].getName().equals("java.lang.String")) {
                                return 6;
                            }
                            break;
                    }
                }
                break;
            case -1776922004:
                if (methodName.equals("toString")) {
                    // Methods without parameters accept only length 0; a non-empty array for
                    // toString yields -1.
                    switch (parameterTypes.length) {
                        case 0:
                            return 12;
                    }
                }
                break;
            case -1354776731:
                if (methodName.equals("getNumberOfLocallyRunningRuns")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 3;
                    }
                }
                break;
            case -1295482945:
                if (methodName.equals("equals")) {
                    switch (parameterTypes.length) {
                        case 1:
                            if (parameterTypes[0].getName().equals("java.lang.Object")) {
                                return 11;
                            }
                            break;
                    }
                }
                break;
            case -1039689911:
                if (methodName.equals("notify")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 15;
                    }
                }
                break;
            case -483516803:
                if (methodName.equals("getLocalStreamRuns")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 2;
                    }
                }
                break;
            case -130934976:
                if (methodName.equals("getNumberOfProcessingThreads")) {
                    switch (parameterTypes.length) {
                        case 1:
                            if (parameterTypes[0].getName().equals("java.lang.String")) {
                                return 1;
                            }
                            break;
                    }
                }
                break;
            case 3641717:
                // wait is the only overloaded name here, so the parameter count chooses among 10,
                // 9 and 8 before any type is checked. For example, wait(int) has length 1 but
                // fails the "long" check and returns -1.
                if (methodName.equals("wait")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 10;
                        case 1:
                            if (parameterTypes[0].getName().equals("long")) {
                                return 9;
                            }
                            break;
                        case 2:
                            // Both parameter types are checked in order; (int, long) does not
                            // match.
                            if (parameterTypes[0].getName().equals("long") && parameterTypes[1].getName().equals("int")) {
                                return 8;
                            }
                            break;
                    }
                }
                break;
            case 147696667:
                if (methodName.equals("hashCode")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 13;
                    }
                }
                break;
            case 402812860:
                if (methodName.equals("registerOrUpdateRun")) {
                    switch (parameterTypes.length) {
                        case 4:
                            // All four parameter classes must match in declaration order for index
                            // 5.
                            if (parameterTypes[0].getName().equals("java.lang.String") && parameterTypes[1].getName()
                                    .equals("com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData$RunType") && parameterTypes[2].getName()
                                    .equals("int") && parameterTypes[3].getName()
                                    .equals("com.lanritec.dsm.dnode.impl.dataflow.service.run.RunMetricsManager")) {
                                return 5;
                            }
                            break;
                    }
                }
                break;
            case 694092289:
                if (methodName.equals("getRunMetricsManagerForRun")) {
                    switch (parameterTypes.length) {
                        case 1:
                            if (parameterTypes[0].getName().equals("java.lang.String")) {
                                return 4;
                            }
                            break;
                    }
                }
                break;
            case 971005237:
                if (methodName.equals("isRunning")) {
                    switch (parameterTypes.length) {
                        case 1:
                            if (parameterTypes[0].getName().equals("java.lang.String")) {
                                return 7;
                            }
                            break;
                    }
                }
                break;
            case 1515502376:
                if (methodName.equals("getAllLocalRuns")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 0;
                    }
                }
                break;
            case 1902066072:
                if (methodName.equals("notifyAll")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 16;
                    }
                }
                break;
            case 1950568386:
                if (methodName.equals("getClass")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 14;
                    }
                }
                break;
            default:
                break;
        }

        return -1;
    }

    /**
     * Constructor lookup: only an empty parameter list maps to index 0, the one constructor
     * newInstance knows; any other length gives -1.
     */
    public int getIndex(Class[] parameterTypes) {
        switch (parameterTypes.length) {
            case 0:
                return 0;
            default:
                return -1;
        }
    }

    /**
     * Casts the target to DataFlowRunTrackerImpl, so a target of another class throws
     * ClassCastException. The catch wraps that, like any exception from the called method, in
     * InvocationTargetException. Primitive results are boxed and void methods return null.
     */
    public Object invoke(int index, Object target, Object[] args) throws InvocationTargetException {
        DataFlowRunTrackerImpl tracker = (DataFlowRunTrackerImpl) target;
        try {
            switch (index) {
                case 0:
                    return tracker.getAllLocalRuns();
                case 1:
                {
                    // args[0] is cast to String, so an argument of another type fails with
                    // ClassCastException, reported wrapped.
                    int numberOfProcessingThreads = tracker.getNumberOfProcessingThreads((String) args[0]);
                    return new Integer(numberOfProcessingThreads);
                }
                case 2:
                    return tracker.getLocalStreamRuns();
                case 3:
                {
                    int numberOfLocallyRunningRuns = tracker.getNumberOfLocallyRunningRuns();
                    return new Integer(numberOfLocallyRunningRuns);
                }
                case 4:
                    // The Optional is returned as is; it is empty for a run id the tracker does
                    // not hold.
                    return tracker.getRunMetricsManagerForRun((String) args[0]);
                case 5:
                {
                    // args[2] is read through Number, so any numeric box works; for example, a
                    // Long 3 becomes int 3. The returned Integer is the run's thread total after
                    // the addition.
                    int registeredThreads = tracker.registerOrUpdateRun((String) args[0], (RuntimeData.RunType) args[1],
                            ((Number) args[2]).intValue(), (RunMetricsManager) args[3]);

                    return new Integer(registeredThreads);
                }
                case 6:
                {
                    // The tracker throws IllegalArgumentException for an unregistered run; here it
                    // reaches the caller wrapped in InvocationTargetException.
                    int remainingThreads = tracker.unregisterThreadForRun((String) args[0]);
                    return new Integer(remainingThreads);
                }
                case 7:
                {
                    // Boxed because invoke returns Object; callers unbox it to read isRunning.
                    boolean running = tracker.isRunning((String) args[0]);
                    return new Boolean(running);
                }
                case 8:
                    // wait and notify act on the tracker's own monitor, so the caller must hold
                    // that lock or they throw IllegalMonitorStateException, which also arrives
                    // wrapped.
                    tracker.wait(((Number) args[0]).longValue(), ((Number) args[1]).intValue());
                    return null;
                case 9:
                    tracker.wait(((Number) args[0]).longValue());
                    return null;
                case 10:
                    tracker.wait();
                    return null;
                case 11:
                {
                    // Compares against the raw args[0] with no cast, so any object, including
                    // null, is accepted.
                    boolean equal = tracker.equals(args[0]);
                    return new Boolean(equal);
                }
                case 12:
                    return tracker.toString();
                case 13:
                {
                    int hashCode = tracker.hashCode();
                    return new Integer(hashCode);
                }
                case 14:
                    // getClass returns the target's runtime class, which may be a subclass of
                    // DataFlowRunTrackerImpl.
                    return tracker.getClass();
                case 15:
                    tracker.notify();
                    return null;
                case 16:
                    tracker.notifyAll();
                    return null;
            }

        } catch (Throwable e) {
            throw new InvocationTargetException(e);
        }
        // Reached only when the index matched no case, including -1. It sits outside the try, so
        // it is not wrapped in InvocationTargetException.
        throw new IllegalArgumentException("Cannot find matching method/constructor");
    }

    /**
     * Index 0 builds a tracker with the no-argument constructor, ignoring args. Failures during
     * construction are wrapped, and any other index falls through to IllegalArgumentException.
     */
    public Object newInstance(int index, Object[] args) throws InvocationTargetException {
        try {
            switch (index) {
                case 0:
                    return new DataFlowRunTrackerImpl();
            }
        } catch (Throwable e) {
            throw new InvocationTargetException(e);
        }
        throw new IllegalArgumentException("Cannot find matching method/constructor");
    }

    /**
     * Highest index invoke accepts; valid indices run from 0 to 16 inclusive, 17 methods in all.
     */
    public int getMaxIndex() {
        return 16;
    }
}
