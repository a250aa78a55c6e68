/*
 * Gives each method and constructor of AttachmentLowLevelDatabaseOpsProvider a fixed integer index
 * and dispatches calls by that index through plain Java calls instead of reflection. A caller
 * first resolves an index with one of the getIndex overloads, by descriptor signature, by name
 * plus parameter types, or by constructor parameter types. It then passes that index to invoke or
 * newInstance. Method indexes run from 0 to 10 and constructor indexes are 0 and 1. Each lookup
 * must agree with its dispatch case, so changing one mapping means changing the matching case too.
 */
package com.lanritec.platform.indexer.internal.engine.facade.database.attachment;

import com.google.inject.internal.cglib.core.$Signature;
import com.google.inject.internal.cglib.reflect.$FastClass;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;

import java.lang.reflect.InvocationTargetException;
import java.util.function.Supplier;

import javax.inject.Provider;

/**
 * Maps the provider's methods and constructors to indexes for reflection-free invocation.
 */
public class AttachmentLowLevelDatabaseOps$AttachmentLowLevelDatabaseOpsProvider$$FastClassByGuice$$5288d17c
    extends $FastClass {

    public AttachmentLowLevelDatabaseOps$AttachmentLowLevelDatabaseOpsProvider$$FastClassByGuice$$5288d17c(Class c) {
        super(c);
    }

    /**
     * Looks up a method by its name-plus-descriptor string; for example "wait(J)V", which is
     * wait(long), yields 3. The switch first narrows by String.hashCode and the equals check then
     * confirms the match, because distinct strings can share a hash. Any signature not listed
     * gives -1.
     */
    public int getIndex(final $Signature sig) {
        String string = sig.toString();
        switch (string.hashCode()) {
            case -1725733088:
                if (string.equals("getClass()Ljava/lang/Class;")) {
                    return 8;
                }
                break;
            case -1435335622:
                // The typed get declared by the provider itself; index 0 is the Object-returning
                // form required by javax.inject.Provider.
                if (string.equals("get()Lcom/lanritec/platform/indexer/internal/engine/facade/database/attachment/AttachmentLowLevelDatabaseOps;")) {
                    return 1;
                }
                break;
            case -1026001249:
                if (string.equals("wait(JI)V")) {
                    return 2;
                }
                break;
            case 243996900:
                if (string.equals("wait(J)V")) {
                    return 3;
                }
                break;
            case 588430515:
                if (string.equals("get()Ljava/lang/Object;")) {
                    return 0;
                }
                break;
            case 946854621:
                if (string.equals("notifyAll()V")) {
                    return 10;
                }
                break;
            case 1116248544:
                if (string.equals("wait()V")) {
                    return 4;
                }
                break;
            case 1826985398:
                if (string.equals("equals(Ljava/lang/Object;)Z")) {
                    return 5;
                }
                break;
            case 1902039948:
                if (string.equals("notify()V")) {
                    return 9;
                }
                break;
            case 1913648695:
                if (string.equals("toString()Ljava/lang/String;")) {
                    return 6;
                }
                break;
            case 1984935277:
                if (string.equals("hashCode()I")) {
                    return 7;
                }
                break;
        }
        return -1;
    }

    /**
     * Does the same lookup keyed by method name and parameter classes, compared by Class.getName
     * so that primitives match as "long" and "int". The arity switch separates overloads, so wait
     * with zero, one or two parameters maps to 4, 3 or 2. An unmatched name, parameter count or
     * type yields -1.
     */
    public int getIndex(final String s, final Class[] arr) {
        switch (s.hashCode()) {
            case -1776922004:
                if (s.equals("toString")) {
                    switch (arr.length) {
                        case 0:
                            return 6;
                    }
                }
                break;
            case -1295482945:
                if (s.equals("equals")) {
                    switch (arr.length) {
                        case 1:
                            if (arr[0].getName().equals("java.lang.Object")) {
                                return 5;
                            }
                    }
                }
                break;
            case -1039689911:
                if (s.equals("notify")) {
                    switch (arr.length) {
                        case 0:
                            return 9;
                    }
                }
                break;
            case 102230:
                if (s.equals("get")) {
                    switch (arr.length) {
                    }
                }
                break;
            case 3641717:
                if (s.equals("wait")) {
                    switch (arr.length) {
                        case 0:
                            return 4;
                        case 1:
                            if (arr[0].getName().equals("long")) {
                                return 3;
                            }
                            break;
                        case 2:
                            if (arr[0].getName().equals("long") && arr[1].getName().equals("int")) {
                                return 2;
                            }
                    }
                }
                break;
            case 147696667:
                if (s.equals("hashCode")) {
                    switch (arr.length) {
                        case 0:
                            return 7;
                    }
                }
                break;
            case 1902066072:
                if (s.equals("notifyAll")) {
                    switch (arr.length) {
                        case 0:
                            return 10;
                    }
                }
                break;
            case 1950568386:
                if (s.equals("getClass")) {
                    switch (arr.length) {
                        case 0:
                            return 8;
                    }
                }
                break;
        }
        return -1;
    }

    /**
     * Resolves a constructor by parameter types. One PRDataProviderForModules gives 0, that plus a
     * Supplier gives 1, and anything else gives -1.
     */
    public int getIndex(final Class[] arr) {
        switch (arr.length) {
            case 1:
                if (arr[0].getName().equals("com.lanritec.belvarex.data.external.PRDataProviderForModules")) {
                    return 0;
                }
                break;
            case 2:
                if (arr[0].getName().equals("com.lanritec.belvarex.data.external.PRDataProviderForModules") && arr[1]
                    .getName().equals("java.util.function.Supplier")) {
                    return 1;
                }
        }
        return -1;
    }

    /**
     * Runs method number index on target with boxed args. The target cast sits outside the try, so
     * a wrong target type surfaces as a ClassCastException. Anything the called method throws is
     * wrapped in InvocationTargetException, and an index outside 0..10 ends in
     * IllegalArgumentException.
     */
    public Object invoke(int index, Object target, Object[] args) throws InvocationTargetException {
        AttachmentLowLevelDatabaseOps.AttachmentLowLevelDatabaseOpsProvider provider = (AttachmentLowLevelDatabaseOps.AttachmentLowLevelDatabaseOpsProvider)target;

        try {
            switch (index) {
                case 0:
                    // Calls through the Provider interface, but dynamic dispatch still reaches the
                    // provider's own get, so indexes 0 and 1 run the same code.
                    return ((Provider)provider).get();
                case 1:
                    return provider.get();
                case 2:
                    // Numeric arguments arrive boxed and are unboxed through Number, so any Number
                    // subclass is accepted.
                    provider.wait(((Number)args[0]).longValue(), ((Number)args[1]).intValue());
                    return null;
                case 3:
                    provider.wait(((Number)args[0]).longValue());
                    return null;
                case 4:
                    provider.wait();
                    return null;
                case 5:
                    boolean equals = provider.equals(args[0]);
                    // Primitive results are boxed because invoke returns Object.
                    return new Boolean(equals);
                case 6:
                    return provider.toString();
                case 7:
                    int hashCode = provider.hashCode();
                    return new Integer(hashCode);
                case 8:
                    return provider.getClass();
                case 9:
                    provider.notify();
                    return null;
                case 10:
                    provider.notifyAll();
                    return null;
            }
        } catch (Throwable e) {
            throw new InvocationTargetException(e);
        }

        throw new IllegalArgumentException("Cannot find matching method/constructor");
    }

    /**
     * Builds a provider with the constructor chosen by index. Constructor failures, including a
     * null data provider rejected by requireNonNull and bad argument casts, come back wrapped in
     * InvocationTargetException.
     */
    public Object newInstance(int index, Object[] args)
        throws InvocationTargetException {
        try {
            switch (index) {
                case 0:
                    return new AttachmentLowLevelDatabaseOps.AttachmentLowLevelDatabaseOpsProvider((PRDataProviderForModules)args[0]);
                case 1:
                    return new AttachmentLowLevelDatabaseOps.AttachmentLowLevelDatabaseOpsProvider((PRDataProviderForModules)args[0],
                                                                     (Supplier)args[1]);
            }
        } catch (Throwable throwable) {
            throw new InvocationTargetException(throwable);
        }
        throw new IllegalArgumentException("Cannot find matching method/constructor");
    }

    /**
     * The highest method index handed out above, so valid method indexes are 0 through 10.
     */
    public int getMaxIndex() {
        return 10;
    }
}
