/*
 * Gives fast, index-based method dispatch for AggregationServiceLockManagerImpl through the
 * FastClass type repackaged in Guice. The getIndex overloads map a method signature, a name with
 * parameter types, or a constructor's parameter types to a fixed integer. invoke and newInstance
 * then switch on that integer to call the method or constructor directly on the target. Indices 0
 * and 1 are the two lock methods and 2 to 10 are the Object methods, so the numbering in getIndex
 * and invoke must stay in step.
 */
package com.lanritec.dsm.dnode.impl.aggregation.service;

import com.google.inject.internal.cglib.core.$Signature;
import com.google.inject.internal.cglib.reflect.$FastClass;
import com.lanritec.dsm.dnode.util.OperationWithLock;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.lang.reflect.InvocationTargetException;

public class AggregationServiceLockManagerImplFastClassByGuiceClosure83860266 extends $FastClass {
    public AggregationServiceLockManagerImplFastClassByGuiceClosure83860266(Class type) {
        super(type);
    }

    /**
     * Switches on the hash code of the signature string, which is the method name followed by its
     * JVM descriptor, then confirms the match with equals because different strings can share a
     * hash. For example "wait(J)V" gives 3.
     */
    public int getIndex($Signature signature) {
        String signatureString = signature.toString();
        switch(signatureString.hashCode()) {
            case -1725733088:
                if (signatureString.equals("getClass()Ljava/lang/Class;")) {
                    return 8;
                }
                break;
            case -1026001249:
                if (signatureString.equals("wait(JI)V")) {
                    return 2;
                }
                break;
            case -897168296:
                // The "$" in OperationWithLock$LockedOperation is the binary name of the nested
                // type, as the JVM descriptor writes it.
                if (signatureString.equals("executeConfigurationWithLock(Lcom/lanritec/belvarex/pub/runtime/PublicAPI;Lcom/lanritec/dsm/dnode/util/OperationWithLock$LockedOperation;Ljava/lang/String;)V")) {
                    return 1;
                }
                break;
            case 243996900:
                if (signatureString.equals("wait(J)V")) {
                    return 3;
                }
                break;
            case 574230029:
                if (signatureString.equals("executeServiceWithLock(Lcom/lanritec/belvarex/pub/runtime/PublicAPI;Lcom/lanritec/dsm/dnode/util/OperationWithLock$LockedOperation;)V")) {
                    return 0;
                }
                break;
            case 946854621:
                if (signatureString.equals("notifyAll()V")) {
                    return 10;
                }
                break;
            case 1116248544:
                if (signatureString.equals("wait()V")) {
                    return 4;
                }
                break;
            case 1826985398:
                if (signatureString.equals("equals(Ljava/lang/Object;)Z")) {
                    return 5;
                }
                break;
            case 1902039948:
                if (signatureString.equals("notify()V")) {
                    return 9;
                }
                break;
            case 1913648695:
                if (signatureString.equals("toString()Ljava/lang/String;")) {
                    return 6;
                }
                break;
            case 1984935277:
                if (signatureString.equals("hashCode()I")) {
                    return 7;
                }
        }

        // Unknown signatures give -1, including those whose hash matches a case but whose string
        // does not.
        return -1;
    }

    /**
     * Matches the method name by hash and equality, then the parameter count, then each
     * parameter's Class.getName(); primitive types compare by names such as "long" and "int".
     */
    public int getIndex(String methodName, Class[] parameterTypes) {
        switch(methodName.hashCode()) {
            case -1776922004:
                if (methodName.equals("toString")) {
                    switch(parameterTypes.length) {
                        case 0:
                            return 6;
                    }
                }
                break;
            case -1295482945:
                if (methodName.equals("equals")) {
                    switch(parameterTypes.length) {
                        case 1:
                            // A wrong parameter type falls through to the default branch and then
                            // breaks out of the outer switch, ending in -1.
                            if (parameterTypes[0].getName().equals("java.lang.Object")) {
                                return 5;
                            }
                        default:
                            break;
                    }
                }
                break;
            case -1039689911:
                if (methodName.equals("notify")) {
                    switch(parameterTypes.length) {
                        case 0:
                            return 9;
                    }
                }
                break;
            case -591553102:
                if (methodName.equals("executeConfigurationWithLock")) {
                    switch(parameterTypes.length) {
                        case 3:
                            if (parameterTypes[0].getName().equals("com.lanritec.belvarex.pub.runtime.PublicAPI") && parameterTypes[1].getName().equals("com.lanritec.dsm.dnode.util.OperationWithLock$LockedOperation") && parameterTypes[2].getName().equals("java.lang.String")) {
                                return 1;
                            }
                        default:
                            break;
                    }
                }
                break;
            case 3641717:
                // The three wait overloads are told apart by parameter count: none gives 4, a
                // single long gives 3, and long plus int gives 2.
                if (methodName.equals("wait")) {
                    switch(parameterTypes.length) {
                        case 0:
                            return 4;
                        case 1:
                            if (parameterTypes[0].getName().equals("long")) {
                                return 3;
                            }
                            break;
                        case 2:
                            if (parameterTypes[0].getName().equals("long") && parameterTypes[1].getName().equals("int")) {
                                return 2;
                            }
                    }
                }
                break;
            case 147696667:
                if (methodName.equals("hashCode")) {
                    switch(parameterTypes.length) {
                        case 0:
                            return 7;
                    }
                }
                break;
            case 507249841:
                if (methodName.equals("executeServiceWithLock")) {
                    switch(parameterTypes.length) {
                        case 2:
                            if (parameterTypes[0].getName().equals("com.lanritec.belvarex.pub.runtime.PublicAPI") && parameterTypes[1].getName().equals("com.lanritec.dsm.dnode.util.OperationWithLock$LockedOperation")) {
                                return 0;
                            }
                        default:
                            break;
                    }
                }
                break;
            case 1902066072:
                if (methodName.equals("notifyAll")) {
                    switch(parameterTypes.length) {
                        case 0:
                            return 10;
                    }
                }
                break;
            case 1950568386:
                if (methodName.equals("getClass")) {
                    switch(parameterTypes.length) {
                        case 0:
                            return 8;
                    }
                }
        }

        return -1;
    }

    /**
     * Constructor lookup: only an empty parameter list matches, giving index 0, which newInstance
     * maps to the no-argument constructor.
     */
    public int getIndex(Class[] parameterTypes) {
        switch(parameterTypes.length) {
            case 0:
                return 0;
            default:
                return -1;
        }
    }

    public Object invoke(int index, Object target, Object[] args) throws InvocationTargetException {
        // The cast sits outside the try block, so a target of the wrong type throws
        // ClassCastException unwrapped.
        AggregationServiceLockManagerImpl impl = (AggregationServiceLockManagerImpl)target;
        int methodIndex = index;

        try {
            switch(methodIndex) {
                case 0:
                    // Arguments are cast to the declared parameter types inside the try block, so
                    // a wrong type or a short array ends up wrapped in InvocationTargetException.
                    impl.executeServiceWithLock((PublicAPI)args[0], (OperationWithLock.LockedOperation)args[1]);
                    return null;
                case 1:
                    impl.executeConfigurationWithLock((PublicAPI)args[0], (OperationWithLock.LockedOperation)args[1], (String)args[2]);
                    return null;
                case 2:
                    // Primitive arguments arrive boxed and are unboxed through Number; void
                    // methods return null.
                    impl.wait(((Number)args[0]).longValue(), ((Number)args[1]).intValue());
                    return null;
                case 3:
                    impl.wait(((Number)args[0]).longValue());
                    return null;
                case 4:
                    impl.wait();
                    return null;
                case 5:
                    boolean equals = impl.equals(args[0]);
                    // Primitive results are boxed before being returned as Object.
                    return new Boolean(equals);
                case 6:
                    return impl.toString();
                case 7:
                    int hashCode = impl.hashCode();
                    return new Integer(hashCode);
                case 8:
                    return impl.getClass();
                case 9:
                    impl.notify();
                    return null;
                case 10:
                    impl.notifyAll();
                    return null;
            }
        } catch (Throwable e) {
            // Every Throwable from the call, including the target method's own exceptions, is
            // wrapped so callers can unwrap the cause.
            throw new InvocationTargetException(e);
        }

        // An index outside 0 to 10 leaves the switch and is reported here; this exception is not
        // wrapped because it is thrown outside the try block.
        throw new IllegalArgumentException("Cannot find matching method/constructor");
    }

    /**
     * Only index 0 builds an instance, and the arguments are ignored.
     */
    public Object newInstance(int index, Object[] args) throws InvocationTargetException {
        try {
            switch(index) {
                case 0:
                    return new AggregationServiceLockManagerImpl();
            }
        } catch (Throwable e) {
            throw new InvocationTargetException(e);
        }

        throw new IllegalArgumentException("Cannot find matching method/constructor");
    }

    public int getMaxIndex() {
        // The highest index that invoke accepts.
        return 10;
    }
}
