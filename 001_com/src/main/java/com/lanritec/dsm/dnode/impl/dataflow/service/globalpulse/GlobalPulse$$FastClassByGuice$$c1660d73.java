/*
 * Implements Guice's internal $FastClass for GlobalPulse, so GlobalPulse's methods and its one
 * constructor can be called by integer index instead of through reflection. A caller first turns a
 * method into an index with one of the getIndex overloads, either from a JVM descriptor signature
 * or from a name plus parameter types. It then passes that index to invoke, with the target and
 * boxed arguments. Constructors go through getIndex(Class[]) and newInstance in the same way. The
 * indexes 0 to 11 are shared by every lookup and by invoke, so all of them must be changed
 * together.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.globalpulse;

import com.google.inject.internal.cglib.core.$Signature;
import com.google.inject.internal.cglib.reflect.$FastClass;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class GlobalPulse$$FastClassByGuice$$c1660d73 extends $FastClass {
    public GlobalPulse$$FastClassByGuice$$c1660d73(Class type) {
        super(type);
    }

    /**
     * Resolves a descriptor such as getTasks()Ljava/util/Map; to its index. The switch runs on the
     * String hashCode of the descriptor, and each case still compares the full text with equals,
     * so a different signature that happens to share a hash falls through to -1 instead of being
     * sent to the wrong method. Any signature not listed here yields -1.
     */
    public int getIndex($Signature signature) {
        String description = signature.toString();
        switch (description.hashCode()) {
            case -2072122104:
                if (description.equals("getPulseType()Ljava/lang/String;")) {
                    return 1;
                }
                break;
            case -1725733088:
                if (description.equals("getClass()Ljava/lang/Class;")) {
                    return 9;
                }
                break;
            case -1026001249:
                if (description.equals("wait(JI)V")) {
                    return 3;
                }
                break;
            case -973790729:
                if (description.equals("shouldExecute()Z")) {
                    return 0;
                }
                break;
            case -702691822:
                if (description.equals("getTasks()Ljava/util/Map;")) {
                    return 2;
                }
                break;
            case 243996900:
                if (description.equals("wait(J)V")) {
                    return 4;
                }
                break;
            case 946854621:
                if (description.equals("notifyAll()V")) {
                    return 11;
                }
                break;
            case 1116248544:
                if (description.equals("wait()V")) {
                    return 5;
                }
                break;
            case 1826985398:
                if (description.equals("equals(Ljava/lang/Object;)Z")) {
                    return 6;
                }
                break;
            case 1902039948:
                if (description.equals("notify()V")) {
                    return 10;
                }
                break;
            case 1913648695:
                if (description.equals("toString()Ljava/lang/String;")) {
                    return 7;
                }
                break;
            case 1984935277:
                if (description.equals("hashCode()I")) {
                    return 8;
                }
        }

        return -1;
    }

    /**
     * Matches the method name first, then the parameter count, then each parameter type by its
     * Class.getName text. Primitive types match by their primitive names, so wait with
     * {long.class, int.class} gives 3, while wait with {Long.class} gives -1 because that name is
     * java.lang.Long.
     */
    public int getIndex(String name, Class[] parameterTypes) {
        switch(name.hashCode()) {
            case -1776922004:
                if (name.equals("toString")) {
                    switch(parameterTypes.length) {
                        case 0:
                            return 7;
                    }
                }
                break;
            case -1356383678:
                if (name.equals("shouldExecute")) {
                    switch(parameterTypes.length) {
                        case 0:
                            return 0;
                    }
                }
                break;
            case -1295482945:
                if (name.equals("equals")) {
                    switch(parameterTypes.length) {
                        case 1:
                            // Only the exact type Object matches; equals looked up with a narrower
                            // parameter type such as String returns -1.
                            if (parameterTypes[0].getName().equals("java.lang.Object")) {
                                return 6;
                            }
                    }
                }
                break;
            case -1039689911:
                if (name.equals("notify")) {
                    switch(parameterTypes.length) {
                        case 0:
                            return 10;
                    }
                }
                break;
            case 3641717:
                if (name.equals("wait")) {
                    switch(parameterTypes.length) {
                        case 0:
                            return 5;
                        case 1:
                            if (parameterTypes[0].getName().equals("long")) {
                                return 4;
                            }
                            break;
                        case 2:
                            if (parameterTypes[0].getName().equals("long") && parameterTypes[1].getName().equals("int")) {
                                return 3;
                            }
                    }
                }
                break;
            case 147696667:
                if (name.equals("hashCode")) {
                    switch(parameterTypes.length) {
                        case 0:
                            return 8;
                    }
                }
                break;
            case 1902066072:
                if (name.equals("notifyAll")) {
                    switch(parameterTypes.length) {
                        case 0:
                            return 11;
                    }
                }
                break;
            case 1918704573:
                if (name.equals("getPulseType")) {
                    switch(parameterTypes.length) {
                        case 0:
                            return 1;
                    }
                }
                break;
            case 1950568386:
                if (name.equals("getClass")) {
                    switch(parameterTypes.length) {
                        case 0:
                            return 9;
                    }
                }
                break;
            case 1965957592:
                if (name.equals("getTasks")) {
                    switch(parameterTypes.length) {
                        case 0:
                            return 2;
                    }
                }
        }

        return -1;
    }

    /**
     * Constructor lookup: a single parameter whose class name is exactly java.util.Map gives 0,
     * while a subtype such as HashMap, or any other parameter count, reaches the default branch
     * and returns -1.
     */
    public int getIndex(Class[] parameterTypes) {
        switch(parameterTypes.length) {
            case 1:
                if (parameterTypes[0].getName().equals("java.util.Map")) {
                    return 0;
                }
            default:
                return -1;
        }
    }

    /**
     * The cast of target sits outside the try, so a wrong target type throws ClassCastException
     * directly. Every exception raised inside the switch, including argument cast errors and
     * exceptions from the called method, comes back wrapped in InvocationTargetException.
     */
    public Object invoke(int index, Object target, Object[] args) throws InvocationTargetException {
        GlobalPulse pulse = (GlobalPulse)target;

        try {
            switch(index) {
                case 0:
                    boolean shouldExecute = pulse.shouldExecute();
                    // Primitive results are boxed because invoke returns Object; the void methods
                    // return null.
                    return new Boolean(shouldExecute);
                case 1:
                    return pulse.getPulseType();
                case 2:
                    return pulse.getTasks();
                case 3:
                    // Arguments are read through Number, so any numeric box works; for example, an
                    // Integer 500 for the timeout becomes 500L. As with any Object.wait or notify,
                    // the caller must hold the target's monitor, otherwise the
                    // IllegalMonitorStateException is returned wrapped.
                    pulse.wait(((Number)args[0]).longValue(), ((Number)args[1]).intValue());
                    return null;
                case 4:
                    pulse.wait(((Number)args[0]).longValue());
                    return null;
                case 5:
                    pulse.wait();
                    return null;
                case 6:
                    boolean equals = pulse.equals(args[0]);
                    return new Boolean(equals);
                case 7:
                    return pulse.toString();
                case 8:
                    int hashCode = pulse.hashCode();
                    return new Integer(hashCode);
                case 9:
                    return pulse.getClass();
                case 10:
                    pulse.notify();
                    return null;
                case 11:
                    pulse.notifyAll();
                    return null;
            }
        } catch (Throwable e) {
            throw new InvocationTargetException(e);
        }

        // Reached only when index is outside 0 to 11.
        throw new IllegalArgumentException("Cannot find matching method/constructor");
    }

    public Object newInstance(int index, Object[] args) throws InvocationTargetException {
        try {
            switch(index) {
                case 0:
                    // A non-Map argument fails the cast, and that error is wrapped like any other.
                    return new GlobalPulse((Map)args[0]);
            }
        } catch (Throwable e) {
            throw new InvocationTargetException(e);
        }

        throw new IllegalArgumentException("Cannot find matching method/constructor");
    }

    /**
     * The highest index that invoke accepts; it must grow if a new index is added to the lookups
     * and to the switch.
     */
    public int getMaxIndex() {
        return 11;
    }
}
