/*
 * Resolves methods and the constructor of PegaSearchImpl to fixed integer indexes, then calls them
 * by index through a switch instead of through reflection. Lookups come in three forms: a
 * signature string, a method name with parameter types, or constructor parameter types. Each
 * returns -1 when nothing matches. A caller first asks for an index and then passes it to invoke
 * or newInstance. All of these methods depend on one shared numbering: 0 to 4 are the five
 * PegaSearchImpl getters, 5 to 13 are the java.lang.Object methods, and getMaxIndex reports the
 * top of that range.
 */
package com.lanritec.platform.pegasearch.internal;

import com.google.inject.internal.cglib.core.$Signature;
import com.google.inject.internal.cglib.reflect.$FastClass;
import com.lanritec.platform.pegasearch.clustermanager.SearchClusterAdmin;
import com.lanritec.platform.pegasearch.indexadmin.PegaIndexAdmin;
import com.lanritec.platform.pegasearch.indexer.PegaIndexManager;
import com.lanritec.platform.pegasearch.searcher.PegaSearcher;
import com.lanritec.platform.pegasearch.searchmanager.PegaSearchManager;

import java.lang.reflect.InvocationTargetException;

public class PegaSearchImpl$$FastClassByGuice$$d029479a extends $FastClass {

    /**
     * The table and dispatch below are fixed to PegaSearchImpl. The invoke method casts every
     * target to that type whatever class is passed here.
     */
    public PegaSearchImpl$$FastClassByGuice$$d029479a(Class c) {
        super(c);
    }

    /**
     * The signature's string form is the method name followed by its JVM descriptor, such as
     * "wait(J)V" for wait(long), which maps to 6. Any signature not listed returns -1, including
     * one that differs only in return type.
     */
    public int getIndex($Signature signature) {
        String descriptor = signature.toString();
        // Switching on the descriptor's hash code narrows the choice to one case cheaply. The
        // equals check inside each case is still needed, because a different string with the same
        // hash code would otherwise be given a wrong index.
        switch (descriptor.hashCode()) {
            case -1725733088:
                if (descriptor.equals("getClass()Ljava/lang/Class;")) {
                    return 11;
                }
                break;
            case -1026001249:
                if (descriptor.equals("wait(JI)V")) {
                    return 5;
                }
                break;
            case -658768426:
                if (descriptor.equals("getSearchClusterManager()Lcom/lanritec/platform/pegasearch/clustermanager/SearchClusterAdmin;")) {
                    return 4;
                }
                break;
            case -163208834:
                if (descriptor.equals("getPegaIndexManager()Lcom/lanritec/platform/pegasearch/indexer/PegaIndexManager;")) {
                    return 1;
                }
                break;
            case 243996900:
                if (descriptor.equals("wait(J)V")) {
                    return 6;
                }
                break;
            case 487449874:
                if (descriptor.equals("getPegaSearchManager()Lcom/lanritec/platform/pegasearch/searchmanager/PegaSearchManager;")) {
                    return 0;
                }
                break;
            case 946854621:
                if (descriptor.equals("notifyAll()V")) {
                    return 13;
                }
                break;
            case 1116248544:
                if (descriptor.equals("wait()V")) {
                    return 7;
                }
                break;
            case 1349922658:
                if (descriptor.equals("getPegaIndexAdmin()Lcom/lanritec/platform/pegasearch/indexadmin/PegaIndexAdmin;")) {
                    return 3;
                }
                break;
            case 1826985398:
                if (descriptor.equals("equals(Ljava/lang/Object;)Z")) {
                    return 8;
                }
                break;
            case 1877791360:
                if (descriptor.equals("getPegaSearchExecutor()Lcom/lanritec/platform/pegasearch/searcher/PegaSearcher;")) {
                    return 2;
                }
                break;
            case 1902039948:
                if (descriptor.equals("notify()V")) {
                    return 12;
                }
                break;
            case 1913648695:
                if (descriptor.equals("toString()Ljava/lang/String;")) {
                    return 9;
                }
                break;
            case 1984935277:
                if (descriptor.equals("hashCode()I")) {
                    return 10;
                }
                break;
            default:
                break;
        }
        return -1;
    }

    /**
     * Matches on the method name first, then on the parameter count, then on the exact parameter
     * class names. The three wait overloads are told apart by count: no parameters gives 7, one
     * long gives 6, and long plus int gives 5. A boxed Long parameter type fails because its name
     * is "java.lang.Long", not "long".
     */
    public int getIndex(String methodName, Class[] parameterTypes) {
        switch (methodName.hashCode()) {
            case -1776922004:
                if (methodName.equals("toString")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 9;
                        default:
                            break;
                    }
                }
                break;
            case -1295482945:
                if (methodName.equals("equals")) {
                    switch (parameterTypes.length) {
                        case 1:
                            if (parameterTypes[0].getName().equals("java.lang.Object")) {
                                return 8;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case -1039689911:
                if (methodName.equals("notify")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 12;
                        default:
                            break;
                    }
                }
                break;
            case -31501950:
                if (methodName.equals("getPegaIndexAdmin")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 3;
                        default:
                            break;
                    }
                }
                break;
            case 3641717:
                if (methodName.equals("wait")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 7;
                        case 1:
                            if (parameterTypes[0].getName().equals("long")) {
                                return 6;
                            }
                            break;
                        case 2:
                            if (parameterTypes[0].getName().equals("long") && parameterTypes[1].getName().equals("int")) {
                                return 5;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 138648288:
                if (methodName.equals("getPegaSearchManager")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 0;
                        default:
                            break;
                    }
                }
                break;
            case 147696667:
                if (methodName.equals("hashCode")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 10;
                        default:
                            break;
                    }
                }
                break;
            case 771567761:
                if (methodName.equals("getSearchClusterManager")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 4;
                        default:
                            break;
                    }
                }
                break;
            case 1766300960:
                if (methodName.equals("getPegaIndexManager")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 1;
                        default:
                            break;
                    }
                }
                break;
            case 1902066072:
                if (methodName.equals("notifyAll")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 13;
                        default:
                            break;
                    }
                }
                break;
            case 1922880512:
                if (methodName.equals("getPegaSearchExecutor")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 2;
                        default:
                            break;
                    }
                }
                break;
            case 1950568386:
                if (methodName.equals("getClass")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 11;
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

    /**
     * Only the five-argument constructor matches, and only with its parameter types in exactly
     * this order; it gets constructor index 0. Any other count or order returns -1.
     */
    public int getIndex(Class[] parameterTypes) {
        switch (parameterTypes.length) {
            case 5:
                if (parameterTypes[0].getName().equals("com.lanritec.platform.pegasearch.searchmanager.PegaSearchManager")
                        && parameterTypes[1].getName().equals("com.lanritec.platform.pegasearch.searcher.PegaSearcher")
                        && parameterTypes[2].getName().equals("com.lanritec.platform.pegasearch.indexer.PegaIndexManager")
                        && parameterTypes[3].getName().equals("com.lanritec.platform.pegasearch.clustermanager.SearchClusterAdmin")
                        && parameterTypes[4].getName().equals("com.lanritec.platform.pegasearch.indexadmin.PegaIndexAdmin")) {
                    return 0;
                }
                break;
            default:
                break;
        }
        return -1;
    }

    /**
     * The index must come from one of the getIndex methods. For example, invoke(6, impl, new
     * Object[]{500}) calls impl.wait(500L) and returns null.
     */
    public Object invoke(int index, Object target, Object[] args) throws InvocationTargetException {
        // This cast sits outside the try block, so a target of the wrong type throws
        // ClassCastException directly instead of being wrapped.
        PegaSearchImpl impl = (PegaSearchImpl) target;

        try {
            switch (index) {
                case 0:
                    return impl.getPegaSearchManager();
                case 1:
                    return impl.getPegaIndexManager();
                case 2:
                    return impl.getPegaSearchExecutor();
                case 3:
                    return impl.getPegaIndexAdmin();
                case 4:
                    return impl.getSearchClusterManager();
                case 5:
                    // Arguments are unboxed through Number, so any numeric wrapper is accepted. An
                    // Integer 500 becomes 500L for the timeout, and the second argument becomes
                    // the int nanos value.
                    impl.wait(((Number) args[0]).longValue(), ((Number) args[1]).intValue());
                    return null;
                case 6:
                    impl.wait(((Number) args[0]).longValue());
                    return null;
                case 7:
                    impl.wait();
                    return null;
                case 8: {
                    boolean equals = impl.equals(args[0]);
                    // The return type is Object, so primitive results are boxed before they are
                    // returned. void methods return null.
                    return new Boolean(equals);
                }
                case 9:
                    return impl.toString();
                case 10: {
                    int hashCode = impl.hashCode();
                    return new Integer(hashCode);
                }
                case 11:
                    return impl.getClass();
                case 12:
                    impl.notify();
                    return null;
                case 13:
                    impl.notifyAll();
                    return null;
                default:
                    break;
            }
        } catch (Throwable e) {
            // Wraps any Throwable, whether it comes from the called method or from casting the
            // arguments, so callers see a single checked exception type.
            throw new InvocationTargetException(e);
        }

        // Reached only for an index outside 0 to 13, because every valid case returns from inside
        // the switch.
        throw new IllegalArgumentException("Cannot find matching method/constructor");
    }

    /**
     * Index 0 builds a PegaSearchImpl from five arguments, which must be in the same order that
     * getIndex(Class[]) checks. Any other index falls through to IllegalArgumentException.
     * Failures during construction, including bad argument casts, are wrapped in
     * InvocationTargetException.
     */
    public Object newInstance(int index, Object[] args) throws InvocationTargetException {
        try {
            switch (index) {
                case 0:
                    return new PegaSearchImpl((PegaSearchManager) args[0], (PegaSearcher) args[1], (PegaIndexManager) args[2], (SearchClusterAdmin) args[3], (PegaIndexAdmin) args[4]);
                default:
                    break;
            }
        } catch (Throwable e) {
            throw new InvocationTargetException(e);
        }

        throw new IllegalArgumentException("Cannot find matching method/constructor");
    }

    /**
     * The highest valid method index. Indexes run from 0 to 13, so there are fourteen dispatchable
     * methods.
     */
    public int getMaxIndex() {
        return 13;
    }
}
