/*
 * Lets Guice's $FastClass call SearchBroker's constructor and public methods by integer index
 * instead of through java.lang.reflect. A caller first resolves an index with one of the getIndex
 * overloads: by signature descriptor, by name plus parameter classes, or by constructor parameter
 * classes. It then passes that index to invoke, with a target SearchBroker and an argument array,
 * or to newInstance for the constructor. Method indices 0 to 5 are SearchBroker's six factory
 * methods and 6 to 14 are the methods inherited from Object. Failed lookups return -1, and invoke
 * or newInstance given an unmatched index throw IllegalArgumentException.
 */
package com.lanritec.platform.search;

import com.google.inject.internal.cglib.core.$Signature;
import com.google.inject.internal.cglib.reflect.$FastClass;
import com.lanritec.platform.datastore.connection.internal.config.search.SearchConfigurationImpl;
import com.lanritec.platform.search.internal.ESIndexNameProvider;
import com.lanritec.platform.search.internal.SearchConfiguration;
import com.lanritec.platform.search.preprocessor.QueryPhrasePreprocessor;
import com.lanritec.platform.search.searchmanager.SearchManager;
import com.lanritec.platform.securitycore.SecurityCore;

import java.lang.reflect.InvocationTargetException;

/**
 * Every index here is fixed in code, so adding, removing or changing a public SearchBroker method
 * or its constructor means updating each getIndex overload, invoke, newInstance and getMaxIndex
 * together.
 */
public class SearchBroker$$FastClassByGuice$$88afe71e extends $FastClass {
    /**
     * The class argument goes to the $FastClass base unchanged; the lookup tables below ignore it
     * and always answer for SearchBroker.
     */
    public SearchBroker$$FastClassByGuice$$88afe71e(Class type) {
        super(type);
    }

    /**
     * Resolves a method by its full descriptor, which is the name followed by JVM parameter and
     * return type codes, as given by the signature's toString. For example, the descriptor for
     * wait with a long and an int yields 6, and wait with only a long yields 7.
     */
    public int getIndex($Signature signature) {
        String descriptor = signature.toString();
        // Each case label is the hash code of the one descriptor tested inside it; the equals
        // check means a different descriptor that shares a hash still falls through to -1.
        switch(descriptor.hashCode()) {
            case -1725733088:
                if (descriptor.equals("getClass()Ljava/lang/Class;")) {
                    return 12;
                }
                break;
            case -1026001249:
                if (descriptor.equals("wait(JI)V")) {
                    return 6;
                }
                break;
            case -752981469:
                // The same numbers are used by invoke, so a descriptor's index here and the
                // matching invoke case must always agree.
                if (descriptor.equals("getIndexAdmin(Lcom/lanritec/platform/datastore/connection/internal/config/search/SearchConfigurationImpl;Lcom/lanritec/platform/search/SearchProvider;Lcom/lanritec/platform/search/searchmanager/SearchManager;)Lcom/lanritec/platform/search/indexmanager/IndexAdmin;")) {
                    return 0;
                }
                break;
            case -740110725:
                if (descriptor.equals("getIndexExecutor(Lcom/lanritec/platform/datastore/connection/internal/config/search/SearchConfigurationImpl;Lcom/lanritec/platform/search/SearchProvider;Lcom/lanritec/platform/search/searchmanager/SearchManager;)Lcom/lanritec/platform/search/indexer/IndexExecutor;")) {
                    return 3;
                }
                break;
            case -160014260:
                if (descriptor.equals("getBulkIndexProvider(Lcom/lanritec/platform/datastore/connection/internal/config/search/SearchConfigurationImpl;Lcom/lanritec/platform/search/SearchProvider;)Lcom/lanritec/platform/search/indexer/BulkIndexProvider;")) {
                    return 4;
                }
                break;
            case 243996900:
                if (descriptor.equals("wait(J)V")) {
                    return 7;
                }
                break;
            case 946854621:
                if (descriptor.equals("notifyAll()V")) {
                    return 14;
                }
                break;
            case 1116248544:
                if (descriptor.equals("wait()V")) {
                    return 8;
                }
                break;
            case 1438800518:
                if (descriptor.equals("getSearchManager(Lcom/lanritec/platform/datastore/connection/internal/config/search/SearchConfigurationImpl;Lcom/lanritec/platform/search/SearchProvider;)Lcom/lanritec/platform/search/searchmanager/SearchManager;")) {
                    return 1;
                }
                break;
            case 1659897780:
                if (descriptor.equals("getSearchExecutor(Lcom/lanritec/platform/datastore/connection/internal/config/search/SearchConfigurationImpl;Lcom/lanritec/platform/search/SearchProvider;)Lcom/lanritec/platform/search/searcher/Searcher;")) {
                    return 2;
                }
                break;
            case 1826985398:
                if (descriptor.equals("equals(Ljava/lang/Object;)Z")) {
                    return 9;
                }
                break;
            case 1902039948:
                if (descriptor.equals("notify()V")) {
                    return 13;
                }
                break;
            case 1913648695:
                if (descriptor.equals("toString()Ljava/lang/String;")) {
                    return 10;
                }
                break;
            case 1984935277:
                if (descriptor.equals("hashCode()I")) {
                    return 11;
                }
                break;
            case 2050157221:
                if (descriptor.equals("getSearchProvider(Lcom/lanritec/platform/datastore/connection/internal/config/search/SearchConfigurationImpl;)Lcom/lanritec/platform/search/SearchProvider;")) {
                    return 5;
                }
        }

        // Reached for any descriptor not in the table, including the private mode check and a
        // known name with different parameter or return types.
        return -1;
    }

    /**
     * Resolves a method by name and parameter classes, ignoring the return type. It matches the
     * name by hash and equals, then the argument count, then each parameter's Class.getName, which
     * for primitives is the bare keyword such as long or int. For example, getSearchProvider with
     * one SearchConfigurationImpl class gives 5. The same name with a SearchConfiguration class
     * gives -1, because class names must match exactly, not by assignability.
     */
    public int getIndex(String methodName, Class[] parameterTypes) {
        switch(methodName.hashCode()) {
            case -1776922004:
                if (methodName.equals("toString")) {
                    switch(parameterTypes.length) {
                        case 0:
                            return 10;
                    }
                }
                break;
            case -1295482945:
                if (methodName.equals("equals")) {
                    switch(parameterTypes.length) {
                        case 1:
                            // Only an exact java.lang.Object parameter matches, so a query for
                            // equals with a narrower parameter type returns -1.
                            if (parameterTypes[0].getName().equals("java.lang.Object")) {
                                return 9;
                            }
                    }
                }
                break;
            case -1052912581:
                if (methodName.equals("getBulkIndexProvider")) {
                    switch(parameterTypes.length) {
                        case 2:
                            if (parameterTypes[0].getName().equals("com.lanritec.platform.datastore.connection.internal.config.search.SearchConfigurationImpl") && parameterTypes[1].getName().equals("com.lanritec.platform.search.SearchProvider")) {
                                return 4;
                            }
                    }
                }
                break;
            case -1039689911:
                if (methodName.equals("notify")) {
                    switch(parameterTypes.length) {
                        case 0:
                            return 13;
                    }
                }
                break;
            case -387553391:
                if (methodName.equals("getSearchExecutor")) {
                    switch(parameterTypes.length) {
                        case 2:
                            if (parameterTypes[0].getName().equals("com.lanritec.platform.datastore.connection.internal.config.search.SearchConfigurationImpl") && parameterTypes[1].getName().equals("com.lanritec.platform.search.SearchProvider")) {
                                return 2;
                            }
                    }
                }
                break;
            case 3641717:
                // The three wait overloads share one name and are told apart by argument count,
                // giving 8, 7 and 6 for zero, one and two parameters.
                if (methodName.equals("wait")) {
                    switch(parameterTypes.length) {
                        case 0:
                            return 8;
                        case 1:
                            if (parameterTypes[0].getName().equals("long")) {
                                return 7;
                            }
                            // This break keeps a one-argument query whose type is not long from
                            // being tested against the two-argument wait; it falls out to -1
                            // instead.
                            break;
                        case 2:
                            if (parameterTypes[0].getName().equals("long") && parameterTypes[1].getName().equals("int")) {
                                return 6;
                            }
                    }
                }
                break;
            case 147696667:
                if (methodName.equals("hashCode")) {
                    switch(parameterTypes.length) {
                        case 0:
                            return 11;
                    }
                }
                break;
            case 421221779:
                if (methodName.equals("getIndexAdmin")) {
                    switch(parameterTypes.length) {
                        case 3:
                            if (parameterTypes[0].getName().equals("com.lanritec.platform.datastore.connection.internal.config.search.SearchConfigurationImpl") && parameterTypes[1].getName().equals("com.lanritec.platform.search.SearchProvider") && parameterTypes[2].getName().equals("com.lanritec.platform.search.searchmanager.SearchManager")) {
                                return 0;
                            }
                    }
                }
                break;
            case 876901551:
                if (methodName.equals("getSearchProvider")) {
                    switch(parameterTypes.length) {
                        case 1:
                            if (parameterTypes[0].getName().equals("com.lanritec.platform.datastore.connection.internal.config.search.SearchConfigurationImpl")) {
                                return 5;
                            }
                    }
                }
                break;
            case 1033949487:
                if (methodName.equals("getSearchManager")) {
                    switch(parameterTypes.length) {
                        case 2:
                            if (parameterTypes[0].getName().equals("com.lanritec.platform.datastore.connection.internal.config.search.SearchConfigurationImpl") && parameterTypes[1].getName().equals("com.lanritec.platform.search.SearchProvider")) {
                                return 1;
                            }
                    }
                }
                break;
            case 1735806991:
                if (methodName.equals("getIndexExecutor")) {
                    switch(parameterTypes.length) {
                        case 3:
                            if (parameterTypes[0].getName().equals("com.lanritec.platform.datastore.connection.internal.config.search.SearchConfigurationImpl") && parameterTypes[1].getName().equals("com.lanritec.platform.search.SearchProvider") && parameterTypes[2].getName().equals("com.lanritec.platform.search.searchmanager.SearchManager")) {
                                return 3;
                            }
                    }
                }
                break;
            case 1902066072:
                if (methodName.equals("notifyAll")) {
                    switch(parameterTypes.length) {
                        case 0:
                            return 14;
                    }
                }
                break;
            case 1950568386:
                if (methodName.equals("getClass")) {
                    switch(parameterTypes.length) {
                        case 0:
                            return 12;
                    }
                }
        }

        return -1;
    }

    /**
     * Resolves a constructor by its parameter classes. SearchBroker has one, at index 0, and a
     * match needs exactly five parameters with these class names in this order; any other count,
     * order or class gives -1.
     */
    public int getIndex(Class[] parameterTypes) {
        switch(parameterTypes.length) {
            case 5:
                if (parameterTypes[0].getName().equals("com.lanritec.platform.search.internal.SearchConfiguration") && parameterTypes[1].getName().equals("com.lanritec.platform.search.internal.ESIndexNameProvider") && parameterTypes[2].getName().equals("com.lanritec.platform.search.ConnectorOptionProvider") && parameterTypes[3].getName().equals("com.lanritec.platform.securitycore.SecurityCore") && parameterTypes[4].getName().equals("com.lanritec.platform.search.preprocessor.QueryPhrasePreprocessor")) {
                    return 0;
                }
            // A five-parameter array whose names do not all match falls through from case 5 into
            // this default.
            default:
                return -1;
        }
    }

    /**
     * Calls the method at an index from getIndex on target with args in declaration order, with
     * primitives boxed. Primitive results are boxed, and void methods return null.
     */
    public Object invoke(int index, Object target, Object[] args) throws InvocationTargetException {
        // This cast is outside the try, so a target that is not a SearchBroker raises
        // ClassCastException directly rather than an InvocationTargetException.
        SearchBroker broker = (SearchBroker)target;

        try {
            switch(index) {
                case 0:
                    // Argument casts happen inside the try, so a wrong argument type comes back
                    // wrapped in InvocationTargetException, the same as an exception thrown by the
                    // called method.
                    return broker.getIndexAdmin((SearchConfigurationImpl)args[0], (SearchProvider)args[1], (SearchManager)args[2]);
                case 1:
                    return broker.getSearchManager((SearchConfigurationImpl)args[0], (SearchProvider)args[1]);
                case 2:
                    return broker.getSearchExecutor((SearchConfigurationImpl)args[0], (SearchProvider)args[1]);
                case 3:
                    return broker.getIndexExecutor((SearchConfigurationImpl)args[0], (SearchProvider)args[1], (SearchManager)args[2]);
                case 4:
                    return broker.getBulkIndexProvider((SearchConfigurationImpl)args[0], (SearchProvider)args[1]);
                case 5:
                    return broker.getSearchProvider((SearchConfigurationImpl)args[0]);
                case 6:
                    // Primitive arguments arrive boxed and are read through Number, so any numeric
                    // wrapper works; for example, Integer 500 and Integer 0 call wait(500L, 0).
                    broker.wait(((Number)args[0]).longValue(), ((Number)args[1]).intValue());
                    return null;
                case 7:
                    broker.wait(((Number)args[0]).longValue());
                    return null;
                case 8:
                    broker.wait();
                    return null;
                case 9:
                    boolean isEqual = broker.equals(args[0]);
                    return new Boolean(isEqual);
                case 10:
                    return broker.toString();
                case 11:
                    int hash = broker.hashCode();
                    return new Integer(hash);
                case 12:
                    return broker.getClass();
                case 13:
                    broker.notify();
                    return null;
                case 14:
                    broker.notifyAll();
                    return null;
                default:
                    break;
            }
        } catch (Throwable e) {
            // Catches every Throwable from the casts or the call, errors included, and wraps it as
            // the cause.
            throw new InvocationTargetException(e);
        }
        // Reached only when the index matches no case, for example -1 from a failed lookup, or 15.
        // It sits outside the try, so it is not wrapped.
        throw new IllegalArgumentException("Cannot find matching method/constructor");
    }

    /**
     * Builds a SearchBroker for constructor index 0 from five arguments in the order checked by
     * getIndex(Class[]). Cast and constructor failures are wrapped in InvocationTargetException,
     * and any other index gives IllegalArgumentException.
     */
    public Object newInstance(int index, Object[] args) throws InvocationTargetException {
        try {
            switch(index) {
                case 0:
                    return new SearchBroker((SearchConfiguration)args[0], (ESIndexNameProvider)args[1], (ConnectorOptionProvider)args[2], (SecurityCore)args[3], (QueryPhrasePreprocessor)args[4]);
                default:
                    break;
            }
        } catch (Throwable e) {
            throw new InvocationTargetException(e);
        }
        throw new IllegalArgumentException("Cannot find matching method/constructor");
    }

    /**
     * Highest method index, counting the six factory methods and nine Object methods as 0 to 14;
     * it does not cover the constructor table, whose only index is 0.
     */
    public int getMaxIndex() {
        return 14;
    }
}
