/*
 * Lets a caller run OpenAPIGeneratorImpl's methods and its no-argument constructor by integer
 * index instead of through java.lang.reflect.Method. A caller first turns a method into an index
 * with one of the getIndex overloads, then passes that index, a target and an argument array to
 * invoke; newInstance does the same for the constructor. All these methods share one index table:
 * 0 and 1 are the two OpenAPI generation methods, and 2 to 10 are the java.lang.Object methods
 * wait, equals, toString, hashCode, getClass, notify and notifyAll. If a number changes in one
 * method but not in the others, invoke runs the wrong method.
 */
package com.lanritec.platform.integrationengine.openapigen.internal;

import com.google.inject.internal.cglib.core.$Signature;
import com.google.inject.internal.cglib.reflect.$FastClass;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.integrationengine.openapigen.OpenAPIGenerator;

import java.lang.reflect.InvocationTargetException;

/**
 * The Class given to the constructor is passed to $FastClass unchanged, and the indices below only
 * make sense when it is OpenAPIGeneratorImpl.
 */
public class OpenAPIGeneratorImpl$$FastClassByGuice$$1658a627 extends $FastClass {
    public OpenAPIGeneratorImpl$$FastClassByGuice$$1658a627(Class type) {
        super(type);
    }

    /**
     * Maps a JVM-style signature, a name plus a descriptor such as wait(J)V, to its index. The
     * switch on the descriptor's String.hashCode narrows the search to one candidate, and the
     * equals check confirms it, so a different descriptor with the same hash still ends at -1. Any
     * signature not listed gives -1, including one that differs only in its return type.
     */
    public int getIndex($Signature signature) {
        String descriptor = signature.toString();
        switch (descriptor.hashCode()) {
            case -1725733088:
                if (descriptor.equals("getClass()Ljava/lang/Class;")) {
                    return 8;
                }
                break;
            case -1026001249:
                if (descriptor.equals("wait(JI)V")) {
                    return 2;
                }
                break;
            case 243996900:
                if (descriptor.equals("wait(J)V")) {
                    return 3;
                }
                break;
            case 946854621:
                if (descriptor.equals("notifyAll()V")) {
                    return 10;
                }
                break;
            case 1054952842:
                // Parameter types are written as internal descriptors, so the nested OutputFormat
                // enum appears with a $ separator.
                if (descriptor.equals("generateOASDefinition(Lcom/lanritec/belvarex/pub/clipboard/ClipboardPage;Lcom/lanritec/belvarex/pub/clipboard/ClipboardPage;Lcom/lanritec/platform/integrationengine/openapigen/OpenAPIGenerator$OutputFormat;Lcom/lanritec/belvarex/pub/context/PRThread;)Ljava/lang/String;")) {
                    return 0;
                }
                break;
            case 1116248544:
                if (descriptor.equals("wait()V")) {
                    return 4;
                }
                break;
            case 1826985398:
                if (descriptor.equals("equals(Ljava/lang/Object;)Z")) {
                    return 5;
                }
                break;
            case 1902039948:
                if (descriptor.equals("notify()V")) {
                    return 9;
                }
                break;
            case 1913648695:
                if (descriptor.equals("toString()Ljava/lang/String;")) {
                    return 6;
                }
                break;
            case 1984935277:
                if (descriptor.equals("hashCode()I")) {
                    return 7;
                }
                break;
            case 2144368659:
                if (descriptor.equals("generateOASDefinitionforSvcPkg(Lcom/lanritec/belvarex/pub/clipboard/ClipboardPage;Lcom/lanritec/belvarex/pub/clipboard/ClipboardPage;Lcom/lanritec/platform/integrationengine/openapigen/OpenAPIGenerator$OutputFormat;Lcom/lanritec/belvarex/pub/context/PRThread;)Ljava/lang/String;")) {
                    return 1;
                }
        }

        return -1;
    }

    /**
     * Finds a method by plain name and parameter classes. It compares Class.getName() strings
     * rather than Class identity, so a same-named type from another class loader still matches.
     * For example, wait with one parameter whose getName() is "long" gives 3, while wait with an
     * Integer parameter gives -1. A wrong parameter count or wrong types leave the inner switch
     * and reach the final -1.
     */
    public int getIndex(String methodName, Class[] parameterTypes) {
        switch (methodName.hashCode()) {
            case -1776922004:
                if (methodName.equals("toString")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 6;
                        default:
                            break;
                    }
                }
                break;
            case -1475725921:
                if (methodName.equals("generateOASDefinition")) {
                    switch (parameterTypes.length) {
                        case 4:
                            // All four parameter type names must match, in order; a mismatch falls
                            // into default and ends at -1.
                            if (parameterTypes[0].getName().equals("com.lanritec.belvarex.pub.clipboard.ClipboardPage") &&
                                    parameterTypes[1].getName().equals("com.lanritec.belvarex.pub.clipboard.ClipboardPage") &&
                                    parameterTypes[2].getName().equals("com.lanritec.platform.integrationengine.openapigen.OpenAPIGenerator$OutputFormat") &&
                                    parameterTypes[3].getName().equals("com.lanritec.belvarex.pub.context.PRThread")) {
                                return 0;
                            }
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
                                return 5;
                            }
                        default:
                            break;
                    }
                }
                break;
            case -1039689911:
                if (methodName.equals("notify")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 9;
                        default:
                            break;
                    }
                }
                break;
            case -235205962:
                if (methodName.equals("generateOASDefinitionforSvcPkg")) {
                    switch (parameterTypes.length) {
                        case 4:
                            if (parameterTypes[0].getName().equals("com.lanritec.belvarex.pub.clipboard.ClipboardPage") &&
                                    parameterTypes[1].getName().equals("com.lanritec.belvarex.pub.clipboard.ClipboardPage") &&
                                    parameterTypes[2].getName().equals("com.lanritec.platform.integrationengine.openapigen.OpenAPIGenerator$OutputFormat") &&
                                    parameterTypes[3].getName().equals("com.lanritec.belvarex.pub.context.PRThread")) {
                                return 1;
                            }
                        default:
                            break;
                    }
                }
                break;
            case 3641717:
                if (methodName.equals("wait")) {
                    switch (parameterTypes.length) {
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
                    switch (parameterTypes.length) {
                        case 0:
                            return 7;
                        default:
                            break;
                    }
                }
                break;
            case 1902066072:
                if (methodName.equals("notifyAll")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 10;
                        default:
                            break;
                    }
                }
                break;
            case 1950568386:
                if (methodName.equals("getClass")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 8;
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
     * Constructor lookup: only an empty parameter list matches, giving index 0 for the no-argument
     * constructor that newInstance builds; any other length gives -1.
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
     * Runs the method with the index from getIndex on target, taking args in declaration order.
     * Primitive results are boxed, and void methods return null.
     */
    public Object invoke(int index, Object target, Object[] args) throws InvocationTargetException {
        // This cast is outside the try, so a target of another type throws ClassCastException
        // directly instead of being wrapped.
        OpenAPIGeneratorImpl impl = (OpenAPIGeneratorImpl) target;

        try {
            switch (index) {
                case 0:
                    return impl.generateOASDefinition((ClipboardPage) args[0], (ClipboardPage) args[1], (OpenAPIGenerator.OutputFormat) args[2], (PRThread) args[3]);
                case 1:
                    return impl.generateOASDefinitionforSvcPkg((ClipboardPage) args[0], (ClipboardPage) args[1], (OpenAPIGenerator.OutputFormat) args[2], (PRThread) args[3]);
                case 2:
                    // The wait arguments accept any Number and are narrowed to long and int, so an
                    // Integer timeout works as well as a Long.
                    impl.wait(((Number) args[0]).longValue(), ((Number) args[1]).intValue());
                    return null;
                case 3:
                    impl.wait(((Number) args[0]).longValue());
                    return null;
                case 4:
                    impl.wait();
                    return null;
                case 5:
                    boolean equals = impl.equals(args[0]);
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
            throw new InvocationTargetException(e);
        }

        // Reached only for an index outside 0 to 10, since every listed case returns.
        throw new IllegalArgumentException("Cannot find matching method/constructor");
    }

    /**
     * Only index 0 exists, and args is ignored because that constructor takes no arguments.
     */
    public Object newInstance(int index, Object[] args) throws InvocationTargetException {
        try {
            switch (index) {
                case 0:
                    return new OpenAPIGeneratorImpl();
            }
        } catch (Throwable e) {
            throw new InvocationTargetException(e);
        }

        throw new IllegalArgumentException("Cannot find matching method/constructor");
    }

    /**
     * This is the highest valid index, not a count: there are eleven methods, numbered 0 through
     * 10.
     */
    public int getMaxIndex() {
        return 10;
    }
}
