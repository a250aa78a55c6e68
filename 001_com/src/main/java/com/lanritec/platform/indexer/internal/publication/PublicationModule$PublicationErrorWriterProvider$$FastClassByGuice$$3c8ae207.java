/*
 * Lets a caller reach the methods and the constructor of
 * PublicationModule.PublicationErrorWriterProvider by integer index instead of through
 * java.lang.reflect. A caller first turns a method into an index with one of the getIndex
 * overloads, either by descriptor string or by name and parameter types. It turns the constructor
 * into an index by its parameter types. It then passes that index to invoke or newInstance. Method
 * indexes 0 to 10 cover the typed get, the Object-returning get declared by Provider, and the nine
 * methods from Object; -1 means no match.
 */
package com.lanritec.platform.indexer.internal.publication;

import com.google.common.eventbus.EventBus;
import com.google.inject.internal.cglib.core.$Signature;
import com.google.inject.internal.cglib.reflect.$FastClass;

import java.lang.reflect.InvocationTargetException;

import javax.inject.Provider;

public class PublicationModule$PublicationErrorWriterProvider$$FastClassByGuice$$3c8ae207
extends $FastClass {
    public PublicationModule$PublicationErrorWriterProvider$$FastClassByGuice$$3c8ae207(Class type) {
        super(type);
    }

    /**
     * Takes a descriptor made of the name, the parameter types and the return type, such as
     * "wait(J)V", and returns its index. The hash switch only narrows the candidates, and the
     * equals check in each case turns away a different string with the same hash, which then ends
     * at -1. For example, "wait(J)V" returns 3, the index that invoke uses for wait(long).
     */
    public int getIndex($Signature signature) {
        String key = ((Object)signature).toString();
        switch (key.hashCode()) {
            case -1725733088: {
                if (!key.equals("getClass()Ljava/lang/Class;")) break;
                return 8;
            }
            case -1026001249: {
                if (!key.equals("wait(JI)V")) break;
                return 2;
            }
            case 243996900: {
                if (!key.equals("wait(J)V")) break;
                return 3;
            }
            case 588430515: {
                if (!key.equals("get()Ljava/lang/Object;")) break;
                return 1;
            }
            case 805000703: {
                if (!key.equals("get()Lcom/lanritec/platform/indexer/internal/publication/error/PublicationErrorWriter;")) break;
                return 0;
            }
            case 946854621: {
                if (!key.equals("notifyAll()V")) break;
                return 10;
            }
            case 1116248544: {
                if (!key.equals("wait()V")) break;
                return 4;
            }
            case 1826985398: {
                if (!key.equals("equals(Ljava/lang/Object;)Z")) break;
                return 5;
            }
            case 1902039948: {
                if (!key.equals("notify()V")) break;
                return 9;
            }
            case 1913648695: {
                if (!key.equals("toString()Ljava/lang/String;")) break;
                return 6;
            }
            case 1984935277: {
                if (!key.equals("hashCode()I")) break;
                return 7;
            }
        }
        return -1;
    }

    /**
     * Parameter types are compared by Class.getName, so primitives match as "long" and "int". For
     * example, the name "wait" with no parameters gives 4, with one long gives 3, with a long and
     * an int gives 2, and with any other list gives -1.
     */
    public int getIndex(String name, Class[] parameterTypes) {
        switch (name.hashCode()) {
            case -1776922004: {
                if (!name.equals("toString")) break;
                switch (parameterTypes.length) {
                    case 0: {
                        return 6;
                    }
                }
                break;
            }
            case -1295482945: {
                if (!name.equals("equals")) break;
                switch (parameterTypes.length) {
                    case 1: {
                        if (!parameterTypes[0].getName().equals("java.lang.Object")) break;
                        return 5;
                    }
                }
                break;
            }
            case -1039689911: {
                if (!name.equals("notify")) break;
                switch (parameterTypes.length) {
                    case 0: {
                        return 9;
                    }
                }
                break;
            }
            case 102230: {
                if (!name.equals("get")) break;
                switch (parameterTypes.length) {
                }
                break;
            }
            case 3641717: {
                if (!name.equals("wait")) break;
                switch (parameterTypes.length) {
                    case 0: {
                        return 4;
                    }
                    case 1: {
                        if (!parameterTypes[0].getName().equals("long")) break;
                        return 3;
                    }
                    case 2: {
                        if (!parameterTypes[0].getName().equals("long") || !parameterTypes[1].getName().equals("int")) break;
                        return 2;
                    }
                }
                break;
            }
            case 147696667: {
                if (!name.equals("hashCode")) break;
                switch (parameterTypes.length) {
                    case 0: {
                        return 7;
                    }
                }
                break;
            }
            case 1902066072: {
                if (!name.equals("notifyAll")) break;
                switch (parameterTypes.length) {
                    case 0: {
                        return 10;
                    }
                }
                break;
            }
            case 1950568386: {
                if (!name.equals("getClass")) break;
                switch (parameterTypes.length) {
                    case 0: {
                        return 8;
                    }
                }
                break;
            }
        }
        return -1;
    }

    /**
     * Only a single parameter whose class name is exactly com.google.common.eventbus.EventBus
     * matches, giving constructor index 0 for newInstance. Names are compared, not assignability,
     * so a subclass of EventBus gets -1.
     */
    public int getIndex(Class[] parameterTypes) {
        switch (parameterTypes.length) {
            case 1: {
                if (!parameterTypes[0].getName().equals("com.google.common.eventbus.EventBus")) break;
                return 0;
            }
        }
        return -1;
    }

    /**
     * The cast of target comes before the try, so a target of the wrong type throws
     * ClassCastException unwrapped. Any Throwable from inside the switch, including a failed cast
     * or unboxing of args, is wrapped in InvocationTargetException. An index outside 0 to 10 falls
     * out of the switch and raises IllegalArgumentException.
     */
    public Object invoke(int index, Object target, Object[] args) throws InvocationTargetException {
        PublicationModule.PublicationErrorWriterProvider publicationErrorWriterProvider = (PublicationModule.PublicationErrorWriterProvider)target;
        try {
            switch (index) {
                case 0: {
                    return publicationErrorWriterProvider.get();
                }
                case 1: {
                    // Index 1 calls get through the Provider interface, which runs the same method
                    // as index 0, so each call yields a new writer.
                    return ((Provider)((Object)publicationErrorWriterProvider)).get();
                }
                case 2: {
                    // Primitive arguments arrive boxed, and casting to Number accepts any Number
                    // subclass. For example, an Integer 500 becomes the long timeout 500L.
                    publicationErrorWriterProvider.wait(((Number)args[0]).longValue(), ((Number)args[1]).intValue());
                    return null;
                }
                case 3: {
                    publicationErrorWriterProvider.wait(((Number)args[0]).longValue());
                    return null;
                }
                case 4: {
                    publicationErrorWriterProvider.wait();
                    return null;
                }
                case 5: {
                    boolean equal = publicationErrorWriterProvider.equals(args[0]);
                    // Primitive results are boxed so that invoke can return Object, and the void
                    // methods return null.
                    return new Boolean(equal);
                }
                case 6: {
                    return publicationErrorWriterProvider.toString();
                }
                case 7: {
                    int hash = publicationErrorWriterProvider.hashCode();
                    return new Integer(hash);
                }
                case 8: {
                    return publicationErrorWriterProvider.getClass();
                }
                case 9: {
                    publicationErrorWriterProvider.notify();
                    return null;
                }
                case 10: {
                    publicationErrorWriterProvider.notifyAll();
                    return null;
                }
            }
        }
        catch (Throwable e) {
            throw new InvocationTargetException(e);
        }
        throw new IllegalArgumentException("Cannot find matching method/constructor");
    }

    public Object newInstance(int index, Object[] args) throws InvocationTargetException {
        try {
            switch (index) {
                case 0: {
                    // args[0] must be an EventBus or null. Any other value fails the cast inside
                    // the try and comes back wrapped in InvocationTargetException.
                    return new PublicationModule.PublicationErrorWriterProvider((EventBus)args[0]);
                }
            }
        }
        catch (Throwable e) {
            throw new InvocationTargetException(e);
        }
        throw new IllegalArgumentException("Cannot find matching method/constructor");
    }

    public int getMaxIndex() {
        // This is the highest index that invoke accepts, so method indexes run from 0 to 10
        // inclusive.
        return 10;
    }
}
