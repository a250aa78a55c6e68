/*
 * Lets a caller run the methods and the no-argument constructor of
 * DataFlowRunConfigBuilderFactoriesImpl by integer index instead of by Java reflection, as a
 * $FastClass from Guice's repackaged cglib. A caller first resolves an index with one of the
 * getIndex overloads, from a $Signature or from a name plus parameter types, and then passes that
 * index to invoke or newInstance. Indices 0 and 1 are the two builder factory methods and 2 to 10
 * are the methods inherited from Object. Both method lookups return the same index for the same
 * method, and invoke uses those same numbers.
 */
package com.lanritec.dsm.dnode.impl.aggregation.service;

import com.google.inject.internal.cglib.core.$Signature;
import com.google.inject.internal.cglib.reflect.$FastClass;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.lang.reflect.InvocationTargetException;

public class DataFlowRunConfigBuilderFactoriesImpl$$FastClassByGuice$$c4434159 extends $FastClass {
    /**
     * Only hands the target Class to the $FastClass superclass; every lookup table below is fixed
     * in switch statements, so the constructor builds nothing.
     */
    public DataFlowRunConfigBuilderFactoriesImpl$$FastClassByGuice$$c4434159(Class c) {
        super(c);
    }

    @Override
    public int getIndex($Signature signature) {
        // The signature's string form is the method name followed by its JVM descriptor, as in the
        // literals below; the hashCode switch narrows the candidates, and the equals check in each
        // case rejects any other string that shares that hash.
        String toString = signature.toString();
        switch (toString.hashCode()) {
            case -2042212075:
                // Trace: a signature for createResilienceConfigBuilder taking a PublicAPI and
                // returning a ResilienceConfigBuilder lands in this case, the full text matches,
                // and 0 comes back, the index invoke uses for that call.
                if (toString.equals("createResilienceConfigBuilder(Lcom/lanritec/belvarex/pub/runtime/PublicAPI;)Lcom/lanritec/dsm/dnode/api/dataflow/service/ResilienceConfig$ResilienceConfigBuilder;")) {
                    return 0;
                }
                break;
            case -1725733088:
                if (toString.equals("getClass()Ljava/lang/Class;")) {
                    return 8;
                }
                break;
            case -1026001249:
                if (toString.equals("wait(JI)V")) {
                    return 2;
                }
                break;
            case 243996900:
                if (toString.equals("wait(J)V")) {
                    return 3;
                }
                break;
            case 946854621:
                if (toString.equals("notifyAll()V")) {
                    return 10;
                }
                break;
            case 1116248544:
                if (toString.equals("wait()V")) {
                    return 4;
                }
                break;
            case 1266074979:
                if (toString.equals("createDataFlowRunConfigBuilder(Lcom/lanritec/belvarex/pub/runtime/PublicAPI;Ljava/lang/String;)Lcom/lanritec/dsm/dnode/api/dataflow/service/DataFlowRunConfig$DataFlowRunConfigBuilder;")) {
                    return 1;
                }
                break;
            case 1826985398:
                if (toString.equals("equals(Ljava/lang/Object;)Z")) {
                    return 5;
                }
                break;
            case 1902039948:
                if (toString.equals("notify()V")) {
                    return 9;
                }
                break;
            case 1913648695:
                if (toString.equals("toString()Ljava/lang/String;")) {
                    return 6;
                }
                break;
            case 1984935277:
                if (toString.equals("hashCode()I")) {
                    return 7;
                }
                break;
            default:
                break;
        }
        // Unknown signatures give -1, including ones whose hash matched but whose text did not;
        // invoke has no case for -1 and throws IllegalArgumentException.
        return -1;
    }

    @Override
    public int getIndex(String name, Class[] parameterTypes) {
        // Resolves by name hash, then by parameter count, then by comparing each Class.getName()
        // with the expected text, which is the fully qualified name for reference types and the
        // bare keyword, such as long, for primitives.
        switch (name.hashCode()) {
            case -1776922004:
                if (name.equals("toString")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 6;
                        default:
                            break;
                    }
                }
                break;
            case -1295482945:
                if (name.equals("equals")) {
                    switch (parameterTypes.length) {
                        case 1:
                            if (parameterTypes[0].getName().equals("java.lang.Object")) {
                                return 5;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case -1039689911:
                if (name.equals("notify")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 9;
                        default:
                            break;
                    }
                }
                break;
            case 3641717:
                if (name.equals("wait")) {
                    // The three wait overloads are told apart by parameter count: none gives 4,
                    // one long gives 3, and long then int gives 2; for example wait with
                    // {long.class} returns 3.
                    switch (parameterTypes.length) {
                        case 0:
                            return 4;
                        case 1:
                            // A boxed Long parameter type would not match, because its getName()
                            // is java.lang.Long, not long.
                            if (parameterTypes[0].getName().equals("long")) {
                                return 3;
                            }
                            break;
                        case 2:
                            if (parameterTypes[0].getName().equals("long") && parameterTypes[1].getName().equals("int")) {
                                return 2;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 147696667:
                if (name.equals("hashCode")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 7;
                        default:
                            break;
                    }
                }
                break;
            case 1902066072:
                if (name.equals("notifyAll")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 10;
                        default:
                            break;
                    }
                }
                break;
            case 1950568386:
                if (name.equals("getClass")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 8;
                        default:
                            break;
                    }
                }
                break;
            case 2026889740:
                if (name.equals("createResilienceConfigBuilder")) {
                    switch (parameterTypes.length) {
                        case 1:
                            // The test is on the exact class name, so a subtype of PublicAPI given
                            // as the parameter type yields -1.
                            if (parameterTypes[0].getName().equals("com.lanritec.belvarex.pub.runtime.PublicAPI")) {
                                return 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 2046478946:
                if (name.equals("createDataFlowRunConfigBuilder")) {
                    switch (parameterTypes.length) {
                        case 2:
                            if (parameterTypes[0].getName().equals("com.lanritec.belvarex.pub.runtime.PublicAPI") && parameterTypes[1].getName().equals("java.lang.String")) {
                                return 1;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        return -1;
    }

    @Override
    public int getIndex(Class[] parameterTypes) {
        // Only the no-argument constructor is known, at index 0; any parameter list with entries
        // gives -1.
        switch (parameterTypes.length) {
            case 0:
                return 0;
            default:
                return -1;
        }
    }

    @Override
    public Object invoke(int index, Object obj, Object[] args) throws InvocationTargetException {
        // The receiver cast sits outside the try, so an object of another type raises
        // ClassCastException directly rather than InvocationTargetException.
        DataFlowRunConfigBuilderFactoriesImpl dataFlowRunConfigBuilderFactoriesImpl = (DataFlowRunConfigBuilderFactoriesImpl) obj;
        try {
            switch (index) {
                case 0:
                    // Argument casts run inside the try, so a wrong argument type or an args array
                    // that is too short comes back wrapped in InvocationTargetException.
                    return dataFlowRunConfigBuilderFactoriesImpl.createResilienceConfigBuilder((PublicAPI) args[0]);
                case 1:
                    return dataFlowRunConfigBuilderFactoriesImpl.createDataFlowRunConfigBuilder((PublicAPI) args[0], (String) args[1]);
                case 2:
                    // Primitive arguments arrive boxed and are read through Number, so any numeric
                    // wrapper works: an Integer 500 in args[0] becomes the long timeout 500L.
                    dataFlowRunConfigBuilderFactoriesImpl.wait(((Number) args[0]).longValue(), ((Number) args[1]).intValue());
                    return null;
                case 3:
                    dataFlowRunConfigBuilderFactoriesImpl.wait(((Number) args[0]).longValue());
                    return null;
                case 4:
                    dataFlowRunConfigBuilderFactoriesImpl.wait();
                    return null;
                case 5:
                    boolean equals = dataFlowRunConfigBuilderFactoriesImpl.equals(args[0]);
                    // Primitive results are boxed to fit the Object return type; void methods
                    // above return null instead.
                    return new Boolean(equals);
                case 6:
                    return dataFlowRunConfigBuilderFactoriesImpl.toString();
                case 7:
                    int hashCode = dataFlowRunConfigBuilderFactoriesImpl.hashCode();
                    return new Integer(hashCode);
                case 8:
                    return dataFlowRunConfigBuilderFactoriesImpl.getClass();
                case 9:
                    dataFlowRunConfigBuilderFactoriesImpl.notify();
                    return null;
                case 10:
                    dataFlowRunConfigBuilderFactoriesImpl.notifyAll();
                    return null;
                default:
                    break;
            }
        } catch (Throwable e) {
            // Every Throwable from the target call is wrapped, including InterruptedException from
            // wait and IllegalMonitorStateException when wait or notify runs without holding the
            // monitor.
            throw new InvocationTargetException(e);
        }
        // Reached only for an index with no case, such as -1 or 11; it is thrown outside the try
        // and so is not wrapped.
        throw new IllegalArgumentException("Cannot find matching method/constructor");
    }

    @Override
    public Object newInstance(int index, Object[] args) throws InvocationTargetException {
        try {
            switch (index) {
                case 0:
                    return new DataFlowRunConfigBuilderFactoriesImpl();
                default:
                    break;
            }
        } catch (Throwable e) {
            throw new InvocationTargetException(e);
        }
        throw new IllegalArgumentException("Cannot find matching method/constructor");
    }

    @Override
    public int getMaxIndex() {
        // Highest valid method index, so method indices run from 0 to 10, eleven methods in all.
        return 10;
    }
}
