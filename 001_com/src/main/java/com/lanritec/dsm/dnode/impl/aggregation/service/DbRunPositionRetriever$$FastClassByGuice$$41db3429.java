/*
 * Dispatches calls on DbRunPositionRetriever by integer index through Guice's repackaged cglib
 * $FastClass, so no Java reflection is needed per call. Index lookup comes first, from a
 * $Signature or from a method name with parameter types, and the index is then handed to invoke;
 * newInstance serves the no-argument constructor. Index 0 is getRunPositions, and 1 to 9 are the
 * methods inherited from Object, numbered the same way by both lookups and by invoke.
 */
package com.lanritec.dsm.dnode.impl.aggregation.service;

import com.google.inject.internal.cglib.core.$Signature;
import com.google.inject.internal.cglib.reflect.$FastClass;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.lang.reflect.InvocationTargetException;

public class DbRunPositionRetriever$$FastClassByGuice$$41db3429 extends $FastClass {
    /**
     * The Class is only passed on to the superclass; all index tables live in the switches below.
     */
    public DbRunPositionRetriever$$FastClassByGuice$$41db3429(Class c) {
        super(c);
    }

    @Override
    public int getIndex($Signature signature) {
        // The string is the method name plus its JVM descriptor; the switch narrows by hash, and
        // the equals test in each case guards against a different signature with a colliding hash.
        String toString = signature.toString();
        switch (toString.hashCode()) {
            case -1725733088:
                if (toString.equals("getClass()Ljava/lang/Class;")) {
                    return 7;
                }
                break;
            case -1151202113:
                if (toString.equals("getRunPositions(Lcom/lanritec/belvarex/pub/runtime/PublicAPI;Ljava/lang/String;)Ljava/util/Map;")) {
                    // Trace: getRunPositions with parameters PublicAPI and String returning Map
                    // matches here and gives 0, which invoke maps back to getRunPositions.
                    return 0;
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
            default:
                break;
        }
        // No match, or a hash hit whose text differs, yields -1; passing -1 to invoke ends in
        // IllegalArgumentException.
        return -1;
    }

    @Override
    public int getIndex(String name, Class[] parameterTypes) {
        // Matching goes by name hash, then parameter count, then Class.getName() of each
        // parameter, which is the qualified name for classes and the keyword, such as long or int,
        // for primitives.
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
            case -1353371499:
                if (name.equals("getRunPositions")) {
                    switch (parameterTypes.length) {
                        case 2:
                            // Both parameters must match by exact class name and order; for
                            // example (String, PublicAPI) falls through to -1.
                            if (parameterTypes[0].getName().equals("com.lanritec.belvarex.pub.runtime.PublicAPI") && parameterTypes[1].getName().equals("java.lang.String")) {
                                return 0;
                            }
                            break;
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
                    // wait overloads split by count: none gives 3, one long gives 2, and long then
                    // int gives 1.
                    switch (parameterTypes.length) {
                        case 0:
                            return 3;
                        case 1:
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
        // Constructor lookup knows only the no-argument constructor, index 0; any parameter list
        // with entries gives -1.
        switch (parameterTypes.length) {
            case 0:
                return 0;
            default:
                return -1;
        }
    }

    @Override
    public Object invoke(int index, Object obj, Object[] args) throws InvocationTargetException {
        // This cast is outside the try, so a receiver of another class throws ClassCastException
        // unwrapped.
        DbRunPositionRetriever dbRunPositionRetriever = (DbRunPositionRetriever) obj;
        try {
            switch (index) {
                case 0:
                    // The argument casts are inside the try, so a wrong type or a missing element
                    // surfaces as InvocationTargetException.
                    return dbRunPositionRetriever.getRunPositions((PublicAPI) args[0], (String) args[1]);
                case 1:
                    // Timeouts are read through Number, so an Integer or a Long in args both work.
                    dbRunPositionRetriever.wait(((Number) args[0]).longValue(), ((Number) args[1]).intValue());
                    return null;
                case 2:
                    dbRunPositionRetriever.wait(((Number) args[0]).longValue());
                    return null;
                case 3:
                    dbRunPositionRetriever.wait();
                    return null;
                case 4:
                    boolean equals = dbRunPositionRetriever.equals(args[0]);
                    // Boolean and int results are boxed for the Object return; the void methods
                    // return null.
                    return new Boolean(equals);
                case 5:
                    return dbRunPositionRetriever.toString();
                case 6:
                    int hashCode = dbRunPositionRetriever.hashCode();
                    return new Integer(hashCode);
                case 7:
                    return dbRunPositionRetriever.getClass();
                case 8:
                    dbRunPositionRetriever.notify();
                    return null;
                case 9:
                    dbRunPositionRetriever.notifyAll();
                    return null;
                default:
                    break;
            }
        } catch (Throwable e) {
            // Anything thrown by the target, checked or not, is wrapped, such as
            // InterruptedException from wait.
            throw new InvocationTargetException(e);
        }
        // Thrown only for an index with no case, such as -1 or 10, and outside the try, so it is
        // not wrapped.
        throw new IllegalArgumentException("Cannot find matching method/constructor");
    }

    @Override
    public Object newInstance(int index, Object[] args) throws InvocationTargetException {
        try {
            switch (index) {
                case 0:
                    return new DbRunPositionRetriever();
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
        // Highest method index is 9, giving ten methods numbered 0 to 9.
        return 9;
    }
}
