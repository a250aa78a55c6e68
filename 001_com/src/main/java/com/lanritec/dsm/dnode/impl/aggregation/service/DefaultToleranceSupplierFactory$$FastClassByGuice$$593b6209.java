/*
 * Gives fast, index-based calls into DefaultToleranceSupplierFactory through Guice's repackaged
 * cglib $FastClass, in place of Java reflection. A caller resolves an index from a $Signature or
 * from a name and parameter types, then passes it to invoke with the target and its arguments;
 * newInstance builds an instance through the no-argument constructor. Index 0 is
 * getToleranceSupplier and 1 to 9 cover the methods inherited from Object, and both lookups agree
 * with invoke on every number.
 */
package com.lanritec.dsm.dnode.impl.aggregation.service;

import com.google.inject.internal.cglib.core.$Signature;
import com.google.inject.internal.cglib.reflect.$FastClass;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationConfiguration;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.lang.reflect.InvocationTargetException;

public class DefaultToleranceSupplierFactory$$FastClassByGuice$$593b6209 extends $FastClass {
    /**
     * Just forwards the Class to $FastClass; the class keeps no fields of its own.
     */
    public DefaultToleranceSupplierFactory$$FastClassByGuice$$593b6209(Class c) {
        super(c);
    }

    @Override
    public int getIndex($Signature signature) {
        // The text compared is the name followed by the JVM descriptor; the hash picks a case and
        // equals confirms it, so a colliding string cannot return a wrong index.
        String toString = signature.toString();
        switch (toString.hashCode()) {
            case -1725733088:
                if (toString.equals("getClass()Ljava/lang/Class;")) {
                    return 7;
                }
                break;
            case -1026001249:
                if (toString.equals("wait(JI)V")) {
                    return 1;
                }
                break;
            case 243996900:
                if (toString.equals("wait(J)V")) {
                    return 2;
                }
                break;
            case 946854621:
                if (toString.equals("notifyAll()V")) {
                    return 9;
                }
                break;
            case 1116248544:
                if (toString.equals("wait()V")) {
                    return 3;
                }
                break;
            case 1826985398:
                if (toString.equals("equals(Ljava/lang/Object;)Z")) {
                    return 4;
                }
                break;
            case 1902039948:
                if (toString.equals("notify()V")) {
                    return 8;
                }
                break;
            case 1913648695:
                if (toString.equals("toString()Ljava/lang/String;")) {
                    return 5;
                }
                break;
            case 1984935277:
                if (toString.equals("hashCode()I")) {
                    return 6;
                }
                break;
            case 2108185254:
                // Trace: getToleranceSupplier taking PublicAPI and AggregationConfiguration and
                // returning a Guava Supplier matches this case and returns 0, the index invoke
                // uses to call it.
                if (toString.equals("getToleranceSupplier(Lcom/lanritec/belvarex/pub/runtime/PublicAPI;Lcom/lanritec/dsm/dnode/api/aggregation/service/internal/AggregationConfiguration;)Lcom/google/common/base/Supplier;")) {
                    return 0;
                }
                break;
            default:
                break;
        }
        // Falling through gives -1, the value for an unknown method; invoke rejects -1 with
        // IllegalArgumentException.
        return -1;
    }

    @Override
    public int getIndex(String name, Class[] parameterTypes) {
        // The lookup checks the name hash, then equals on the name, then the parameter count, then
        // each parameter's Class.getName().
        switch (name.hashCode()) {
            case -1776922004:
                if (name.equals("toString")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 5;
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
                                return 4;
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
                            return 8;
                        default:
                            break;
                    }
                }
                break;
            case 3641717:
                if (name.equals("wait")) {
                    // Count separates the wait overloads: 0 parameters gives 3, 1 long gives 2,
                    // long plus int gives 1; for example wait with {long.class, int.class} returns
                    // 1.
                    switch (parameterTypes.length) {
                        case 0:
                            return 3;
                        case 1:
                            // The name must be the primitive keyword; java.lang.Long as the
                            // parameter type does not match.
                            if (parameterTypes[0].getName().equals("long")) {
                                return 2;
                            }
                            break;
                        case 2:
                            if (parameterTypes[0].getName().equals("long") && parameterTypes[1].getName().equals("int")) {
                                return 1;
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
                            return 6;
                        default:
                            break;
                    }
                }
                break;
            case 1720186947:
                if (name.equals("getToleranceSupplier")) {
                    switch (parameterTypes.length) {
                        case 2:
                            // Both parameter class names must match exactly and in order; any
                            // other pair returns -1.
                            if (parameterTypes[0].getName().equals("com.lanritec.belvarex.pub.runtime.PublicAPI") && parameterTypes[1].getName().equals("com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregationConfiguration")) {
                                return 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 1902066072:
                if (name.equals("notifyAll")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 9;
                        default:
                            break;
                    }
                }
                break;
            case 1950568386:
                if (name.equals("getClass")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 7;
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
        // Only the empty parameter list maps to a constructor, index 0; every other list gives -1.
        switch (parameterTypes.length) {
            case 0:
                return 0;
            default:
                return -1;
        }
    }

    @Override
    public Object invoke(int index, Object obj, Object[] args) throws InvocationTargetException {
        // The receiver is cast before the try, so a wrong receiver class escapes as
        // ClassCastException rather than InvocationTargetException.
        DefaultToleranceSupplierFactory defaultToleranceSupplierFactory = (DefaultToleranceSupplierFactory) obj;
        try {
            switch (index) {
                case 0:
                    // Casting args inside the try means a mismatched argument or a short args
                    // array is reported as InvocationTargetException.
                    return defaultToleranceSupplierFactory.getToleranceSupplier((PublicAPI) args[0], (AggregationConfiguration) args[1]);
                case 1:
                    // Numbers are read through Number, so any numeric wrapper serves as the
                    // timeout; an Integer 20 becomes 20L.
                    defaultToleranceSupplierFactory.wait(((Number) args[0]).longValue(), ((Number) args[1]).intValue());
                    return null;
                case 2:
                    defaultToleranceSupplierFactory.wait(((Number) args[0]).longValue());
                    return null;
                case 3:
                    defaultToleranceSupplierFactory.wait();
                    return null;
                case 4:
                    boolean equals = defaultToleranceSupplierFactory.equals(args[0]);
                    // The boolean result is boxed here, as is the hashCode int below, while void
                    // calls return null.
                    return new Boolean(equals);
                case 5:
                    return defaultToleranceSupplierFactory.toString();
                case 6:
                    int hashCode = defaultToleranceSupplierFactory.hashCode();
                    return new Integer(hashCode);
                case 7:
                    return defaultToleranceSupplierFactory.getClass();
                case 8:
                    defaultToleranceSupplierFactory.notify();
                    return null;
                case 9:
                    defaultToleranceSupplierFactory.notifyAll();
                    return null;
                default:
                    break;
            }
        } catch (Throwable e) {
            // Every Throwable from the target is wrapped, including InterruptedException from wait
            // and IllegalMonitorStateException when the monitor is not held.
            throw new InvocationTargetException(e);
        }
        // Reached only when no case matches the index, such as -1 or 10; it sits outside the try,
        // so it is thrown as is.
        throw new IllegalArgumentException("Cannot find matching method/constructor");
    }

    @Override
    public Object newInstance(int index, Object[] args) throws InvocationTargetException {
        try {
            switch (index) {
                case 0:
                    return new DefaultToleranceSupplierFactory();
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
        // Highest method index, so indices run from 0 to 9.
        return 9;
    }
}
