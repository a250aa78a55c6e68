/*
 * Maps each method of DataFlowServiceInstanceImpl, and its one constructor, onto a fixed integer
 * index, then calls it by that index with plain Java calls instead of java.lang.reflect. Indexes 0
 * to 3 are the four getters and 4 to 12 are the methods inherited from Object; constructor index 0
 * is the four-argument constructor. The three getIndex overloads and the two switches in invoke
 * and newInstance must all agree on these numbers. For example, both "wait(JI)V" and the name
 * "wait" with parameter types (long, int) resolve to 4, and invoke case 4 calls wait(long, int). A
 * lookup that matches nothing returns -1, and an index with no case makes invoke or newInstance
 * throw IllegalArgumentException.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.google.inject.internal.cglib.core.$Signature;
import com.google.inject.internal.cglib.reflect.$FastClass;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowServiceConfig;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceDeployment;

import java.lang.reflect.InvocationTargetException;

public class DataFlowServiceInstanceImpl$$FastClassByGuice$$e31229e7 extends $FastClass {

    public DataFlowServiceInstanceImpl$$FastClassByGuice$$e31229e7(Class type) {
        super(type);
    }

    @Override
    public int getIndex($Signature signature) {
        // The signature's string form is the method name followed by its JVM descriptor, for
        // example "wait(JI)V" for wait(long, int), so one string identifies one overload.
        String key = ((Object) signature).toString();
        // The switch on String.hashCode only narrows the candidates; each case still compares the
        // full string with equals, because two different strings can share a hash code.
        switch (key.hashCode()) {
            case -1725733088:
                if(key.equals("getClass()Ljava/lang/Class;")) {
                    return 10;
                }
                break;
            case -1026001249:
                if(key.equals("wait(JI)V")) {
                    return 4;
                }
                break;
            case 243220666:
                if(key.equals("getMonitoring()Lcom/lanritec/dsm/dnode/impl/dataflow/service/DataFlowMonitoring;")) {
                    return 0;
                }
                break;
            case 243996900:
                if(key.equals("wait(J)V")) {
                    return 5;
                }
                break;
            case 946854621:
                if(key.equals("notifyAll()V")) {
                    return 12;
                }
                break;
            case 1083918240:
                if(key.equals("getRunExecutor()Lcom/lanritec/dsm/dnode/impl/dataflow/service/DataFlowRunExecutor;")) {
                    return 1;
                }
                break;
            case 1116248544:
                if(key.equals("wait()V")) {
                    return 6;
                }
                break;
            case 1291185463:
                if(key.equals("getConfiguration()Lcom/lanritec/dsm/dnode/api/dataflow/service/DataFlowServiceConfig;")) {
                    return 2;
                }
                break;
            case 1657483812:
                if(key.equals("getDeployment()Lcom/lanritec/dsm/dnode/api/prpc/service/ServiceDeployment;")) {
                    return 3;
                }
                break;
            case 1826985398:
                if(key.equals("equals(Ljava/lang/Object;)Z")) {
                    return 7;
                }
                break;
            case 1902039948:
                if(key.equals("notify()V")) {
                    return 11;
                }
                break;
            case 1913648695:
                if(key.equals("toString()Ljava/lang/String;")) {
                    return 8;
                }
                break;
            case 1984935277:
                if(key.equals("hashCode()I")) {
                    return 9;
                }
                break;
            default:
                break;
        }

        return -1;
    }

    @Override
    public int getIndex(String name, Class[] parameterTypes) {
        // Lookup by name works in three stages: the hash of the name, an equals check on the name,
        // and then the parameter count, so overloads of one name such as the three forms of wait
        // are told apart by their arity.
        switch (name.hashCode()) {
            case -1776922004:
                if(name.equals("toString")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 8;
                        default:
                            break;
                    }
                }
                break;
            case -1295482945:
                if(name.equals("equals")) {
                    switch (parameterTypes.length) {
                        case 1:
                            // Parameter types are compared by Class.getName, so the match relies
                            // on the fully qualified name rather than on Class identity.
                            if(parameterTypes[0].getName().equals("java.lang.Object")) {
                                return 7;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case -1039689911:
                if(name.equals("notify")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 11;
                        default:
                            break;
                    }
                }
                break;
            case 3641717:
                if(name.equals("wait")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 6;
                        case 1:
                            // Primitive classes report their bare keyword as their name, so
                            // wait(long) matches "long" here and not "java.lang.Long".
                            if(parameterTypes[0].getName().equals("long")) {
                                return 5;
                            }
                            break;
                        case 2:
                            // Both parameters are checked in order, so (int, long) returns -1
                            // rather than 4.
                            if(parameterTypes[0].getName().equals("long") && parameterTypes[1].getName().equals("int")) {
                                return 4;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 4629320:
                if(name.equals("getRunExecutor")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 1;
                        default:
                            break;
                    }
                }
                break;
            case 147696667:
                if(name.equals("hashCode")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 9;
                        default:
                            break;
                    }
                }
                break;
            case 814952768:
                if(name.equals("getConfiguration")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 2;
                        default:
                            break;
                    }
                }
                break;
            case 1554340926:
                if(name.equals("getMonitoring")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 0;
                        default:
                            break;
                    }
                }
                break;
            case 1641771707:
                if(name.equals("getDeployment")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 3;
                        default:
                            break;
                    }
                }
                break;
            case 1902066072:
                if(name.equals("notifyAll")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 12;
                        default:
                            break;
                    }
                }
                break;
            case 1950568386:
                if(name.equals("getClass")) {
                    switch (parameterTypes.length) {
                        case 0:
                            return 10;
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
        // Constructors are identified by parameter types alone. Only a list of exactly four types,
        // in the order config, deployment, tracker, executor, gives index 0.
        switch (parameterTypes.length) {
            case 4:
                if(parameterTypes[0].getName().equals("com.lanritec.dsm.dnode.api.dataflow.service.DataFlowServiceConfig") && parameterTypes[1].getName().equals("com.lanritec.dsm.dnode.api.prpc.service.ServiceDeployment") && parameterTypes[2].getName().equals("com.lanritec.dsm.dnode.impl.dataflow.service.DataFlowRunTracker") && parameterTypes[3].getName().equals("com.lanritec.dsm.dnode.impl.dataflow.service.DataFlowRunExecutor")) {
                    return 0;
                }
                break;
            default:
                break;
        }

        return -1;
    }

    @Override
    public Object invoke(int index, Object target, Object[] args) throws InvocationTargetException {
        // The cast happens before the try block. A target of another type therefore fails with a
        // ClassCastException that is not wrapped in InvocationTargetException.
        DataFlowServiceInstanceImpl instance = (DataFlowServiceInstanceImpl) target;

        try {
            switch (index) {
                case 0: {
                    return instance.getMonitoring();
                }
                case 1: {
                    return instance.getRunExecutor();
                }
                case 2: {
                    return instance.getConfiguration();
                }
                case 3: {
                    return instance.getDeployment();
                }
                case 4: {
                    // Arguments arrive boxed and are unboxed through Number, so any Number subtype
                    // is accepted. For example, an Integer 500 as args[0] becomes the long timeout
                    // 500L.
                    instance.wait(((Number)args[0]).longValue(), ((Number)args[1]).intValue());
                    return null;
                }
                case 5: {
                    instance.wait(((Number)args[0]).longValue());
                    return null;
                }
                case 6: {
                    instance.wait();
                    // Methods that return void give back null, because invoke must always return
                    // an Object.
                    return null;
                }
                case 7: {
                    boolean equals = instance.equals(args[0]);
                    // Primitive results are boxed so they can be returned as Object, here a
                    // Boolean and in case 9 an Integer.
                    return new Boolean(equals);
                }
                case 8: {
                    return instance.toString();
                }
                case 9: {
                    int hashCode = instance.hashCode();
                    return new Integer(hashCode);
                }
                case 10: {
                    return instance.getClass();
                }
                case 11: {
                    instance.notify();
                    return null;
                }
                case 12: {
                    instance.notifyAll();
                    return null;
                }
                default:
                    break;
            }
        } catch (Throwable e) {
            // Anything thrown inside the try is wrapped, including a ClassCastException from a
            // badly typed argument as well as an exception from the called method itself.
            throw new InvocationTargetException(e);
        }

        throw new IllegalArgumentException("Cannot find matching method/constructor");
    }

    @Override
    public Object newInstance(int index, Object[] args) throws InvocationTargetException {
        try {
            switch (index) {
                case 0:
                    // The argument casts follow the same order as the type names that
                    // getIndex(Class[]) checks, so the index returned there lines up with this
                    // call.
                    return new DataFlowServiceInstanceImpl((DataFlowServiceConfig)args[0], (ServiceDeployment)args[1], (DataFlowRunTracker)args[2], (DataFlowRunExecutor)args[3]);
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
        // This is the highest index used in invoke, 12 for notifyAll. A method added to invoke
        // must raise it.
        return 12;
    }
}
