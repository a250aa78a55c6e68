/*
 * Calls methods on PulseTask.ExecutionTracker by an integer index rather than through reflection.
 * The getIndex overloads turn a method signature, or a name plus parameter types, into an index,
 * and invoke runs the matching method on a given tracker. Method indices run from 0 to the 17
 * returned by getMaxIndex and cover the tracker's own public methods and those it inherits from
 * Object, so the lookups and invoke must agree on every number. Constructors have a separate index
 * space, used by the parameter-type getIndex and by newInstance, that holds only the constructor
 * taking a Clock, at index 0. Unknown signatures give -1, and unknown indices raise
 * IllegalArgumentException.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.google.inject.internal.cglib.core.$Signature;
import com.google.inject.internal.cglib.reflect.$FastClass;

import java.lang.reflect.InvocationTargetException;
import java.time.Clock;

public class PulseTask$ExecutionTracker$$FastClassByGuice$$d23c7051 extends $FastClass {

    /**
     * The class is passed to the superclass as given, while the tables below stay tied to the
     * tracker whichever class is passed.
     */
    public PulseTask$ExecutionTracker$$FastClassByGuice$$d23c7051(Class type) {
        super(type);
    }

    /**
     * Looks up a full signature string: a method name followed by its descriptor, such as lap()V.
     * The switch picks a bucket by the string's hashCode, and the equals test then confirms the
     * exact text, so two signatures that share a hash cannot be confused. A hash match with
     * different text breaks out and returns -1.
     */
    public int getIndex($Signature signature) {
        final String key = signature.toString();
        switch (key.hashCode()) {
            case -1725733088:
                if (key.equals("getClass()Ljava/lang/Class;" )) {
                    return 15;
                }
                break;
            case -1568145580:
                if (key.equals("started()V" )) {
                    return 7;
                }
                break;
            case -1110061062:
                if (key.equals("lap()V" )) {
                    return 2;
                }
                break;
            case -1026001249:
                // The three wait overloads differ only in their descriptor: wait(JI)V is index 10,
                // wait(J)V is 11 and wait()V is 12, which matches how invoke unpacks their
                // arguments.
                if (key.equals("wait(JI)V" )) {
                    return 10;
                }
                break;
            case -750385355:
                if (key.equals("getClock()Ljava/time/Clock;" )) {
                    return 4;
                }
                break;
            case -350402618:
                if (key.equals("reset()V" )) {
                    return 9;
                }
                break;
            case -323979260:
                if (key.equals("now()Ljava/time/Instant;" )) {
                    return 8;
                }
                break;
            case 243996900:
                if (key.equals("wait(J)V" )) {
                    return 11;
                }
                break;
            case 429274613:
                if (key.equals("lastExecuted()Ljava/time/Instant;" )) {
                    return 1;
                }
                break;
            case 556935840:
                if (key.equals("getInvocationCount()J" )) {
                    return 5;
                }
                break;
            case 758796753:
                if (key.equals("hardReset()V" )) {
                    return 3;
                }
                break;
            case 946854621:
                if (key.equals("notifyAll()V" )) {
                    return 17;
                }
                break;
            case 1116248544:
                if (key.equals("wait()V" )) {
                    return 12;
                }
                break;
            case 1471892299:
                if (key.equals("getAverageExecutionTime()J" )) {
                    return 0;
                }
                break;
            case 1826985398:
                if (key.equals("equals(Ljava/lang/Object;)Z" )) {
                    return 13;
                }
                break;
            case 1902039948:
                if (key.equals("notify()V" )) {
                    return 16;
                }
                break;
            case 1913648695:
                if (key.equals("toString()Ljava/lang/String;" )) {
                    return 6;
                }
                break;
            case 1984935277:
                if (key.equals("hashCode()I" )) {
                    return 14;
                }
                break;
        }
        return -1;
    }

    /**
     * Same lookup, keyed by the bare method name. The parameter count, and for overloads each
     * parameter's class name, then selects the index. For example, wait with one parameter named
     * long gives 11, but one parameter of type Long gives -1, because Long's class name is
     * java.lang.Long and not long.
     */
    public int getIndex(String name, Class[] parameterTypes) {
        switch (name.hashCode()) {
            case -1897185151:
                if (name.equals("started" )) {
                    // Only a zero-length array matches here; any other length falls out of the
                    // inner switch to the break and ends in -1.
                    switch (parameterTypes.length) {
                        case 0:
                            return 7;
                    }
                }
                break;
            case -1776922004:
                if (name.equals("toString" )) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 6;
                    }
                }
                break;
            case -1322740695:
                if (name.equals("getInvocationCount" )) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 5;
                    }
                }
                break;
            case -1295482945:
                if (name.equals("equals" )) {
                    switch (parameterTypes.length) {
                        case 1:
                            // The single parameter must be exactly Object, so a narrower type such
                            // as String does not match equals.
                            if (parameterTypes[0].getName().equals("java.lang.Object" )) {
                                return 13;
                            }
                            break;
                    }
                }
                break;
            case -1039689911:
                if (name.equals("notify" )) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 16;
                    }
                }
                break;
            case -704821468:
                if (name.equals("hardReset" )) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 3;
                    }
                }
                break;
            case -629396642:
                if (name.equals("getAverageExecutionTime" )) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 0;
                    }
                }
                break;
            case 106907:
                if (name.equals("lap" )) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 2;
                    }
                }
                break;
            case 109270:
                if (name.equals("now" )) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 8;
                    }
                }
                break;
            case 3641717:
                if (name.equals("wait" )) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 12;
                        case 1:
                            if (parameterTypes[0].getName().equals("long" )) {
                                return 11;
                            }
                            break;
                        case 2:
                            if (parameterTypes[0].getName().equals("long" ) && parameterTypes[1].getName().equals("int" )) {
                                return 10;
                            }
                            break;
                    }
                }
                break;
            case 108404047:
                if (name.equals("reset" )) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 9;
                    }
                }
                break;
            case 147696667:
                if (name.equals("hashCode" )) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 14;
                    }
                }
                break;
            case 322566213:
                if (name.equals("lastExecuted" )) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 1;
                    }
                }
                break;
            case 1902066072:
                if (name.equals("notifyAll" )) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 17;
                    }
                }
                break;
            case 1950568386:
                if (name.equals("getClass" )) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 15;
                    }
                }
                break;
            case 1950581336:
                if (name.equals("getClock" )) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 4;
                    }
                }
                break;
        }
        return -1;
    }

    /**
     * Looks up a constructor by its parameter types alone. Only a single parameter whose class
     * name is exactly java.time.Clock is known, and it maps to constructor index 0, so passing a
     * concrete Clock subclass as the type gives -1.
     */
    public int getIndex(Class[] parameterTypes) {
        switch (parameterTypes.length) {
            case 1:
                if (parameterTypes[0].getName().equals("java.time.Clock" )) {
                    return 0;
                }
                break;
        }
        return -1;
    }

    /**
     * The target is cast to the tracker before the try, so a target of another type fails with an
     * unwrapped ClassCastException. Any Throwable from the called method is wrapped in
     * InvocationTargetException, and an index outside 0 to 17 falls through to
     * IllegalArgumentException.
     */
    public Object invoke(int index, Object obj, Object[] args) throws InvocationTargetException {
        com.lanritec.dsm.dnode.impl.dataflow.service.PulseTask.ExecutionTracker tracker = (com.lanritec.dsm.dnode.impl.dataflow.service.PulseTask.ExecutionTracker)obj;
        try {
            switch (index) {
                case 0:
                    long the_return_long_0 = tracker.getAverageExecutionTime();
                    // Primitive results are boxed so that every path returns an Object; the void
                    // methods return null.
                    return new Long(the_return_long_0);
                case 1:
                    return tracker.lastExecuted();
                case 2:
                    tracker.lap();
                    return null;
                case 3:
                    tracker.hardReset();
                    return null;
                case 4:
                    return tracker.getClock();
                case 5:
                    long the_return_long_5 = tracker.getInvocationCount();
                    return new Long(the_return_long_5);
                case 6:
                    return tracker.toString();
                case 7:
                    tracker.started();
                    return null;
                case 8:
                    return tracker.now();
                case 9:
                    tracker.reset();
                    return null;
                case 10:
                    // The arguments are read through Number, so any boxed numeric type works for
                    // the timeout and the nanos. A null or non-numeric argument throws inside the
                    // try and therefore surfaces as InvocationTargetException.
                    tracker.wait(((Number)args[0]).longValue(), ((Number)args[1]).intValue());
                    return null;
                case 11:
                    tracker.wait(((Number)args[0]).longValue());
                    return null;
                case 12:
                    tracker.wait();
                    return null;
                case 13:
                    // args[0] is passed through unchanged; the tracker does not override equals,
                    // so a null argument simply yields false.
                    boolean the_return_boolean_13 = tracker.equals(args[0]);
                    return new Boolean(the_return_boolean_13);
                case 14:
                    int the_return_int_14 = tracker.hashCode();
                    return new Integer(the_return_int_14);
                case 15:
                    return tracker.getClass();
                case 16:
                    tracker.notify();
                    return null;
                case 17:
                    tracker.notifyAll();
                    return null;
                default:
                    break;
            }
        } catch (Throwable e) {
            throw new InvocationTargetException(e);
        }
        throw new IllegalArgumentException("Cannot find matching method/constructor");
    }

    /**
     * Only constructor index 0 exists. A failure in the Clock cast or in the constructor itself is
     * wrapped in InvocationTargetException.
     */
    public Object newInstance(int index, Object[] args) throws InvocationTargetException {
        try {
            switch (index) {
                case 0:
                    return new com.lanritec.dsm.dnode.impl.dataflow.service.PulseTask.ExecutionTracker((Clock)args[0]);
                default:
                    break;
            }
        } catch (Throwable e) {
            throw new InvocationTargetException(e);
        }
        throw new IllegalArgumentException("Cannot find matching method/constructor");
    }

    /**
     * This is the highest method index, not a count: there are 18 methods, numbered 0 to 17.
     */
    public int getMaxIndex() {
        return 17;
    }
}
