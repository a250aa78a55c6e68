/*
 * Maps the methods and the one constructor of RegistrationEligibilityServiceImpl to fixed integer
 * indexes, then runs calls by index, so a caller looks a member up once and afterwards invokes it
 * with a switch instead of reflection. The three getIndex overloads turn a signature descriptor, a
 * method name plus parameter types, or constructor parameter types into an index. invoke and
 * newInstance take that index back and perform the matching call. All of them share one table:
 * each number a getIndex returns must select the same member in invoke or newInstance, so adding,
 * removing or reordering a member means changing every one of them and getMaxIndex. An unmatched
 * lookup yields -1 and an unmatched index throws IllegalArgumentException.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import com.google.inject.internal.cglib.core.$Signature;
import com.google.inject.internal.cglib.reflect.$FastClass;
import com.lanritec.platform.environment.nodeclassification.NodeClassification;
import com.lanritec.platform.executor.jobscheduler.internal.config.JobScheduleConfig;
import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessControllerForUpgradeRegistrar;

import java.lang.reflect.InvocationTargetException;

/**
 * Extends $FastClass from Guice's internal cglib package. The table holds four service methods
 * (indexes 0 to 3), four access$ members (4 to 7) and nine java.lang.Object methods (8 to 16),
 * seventeen entries in all.
 */
public class RegistrationEligibilityServiceImpl$$FastClassByGuice$$c0f3dab4
        extends $FastClass {

    /**
     * type goes to the superclass unchanged, but invoke and newInstance cast to
     * RegistrationEligibilityServiceImpl, so this table only fits that class.
     */
    public RegistrationEligibilityServiceImpl$$FastClassByGuice$$c0f3dab4(Class type) {
        super(type);
    }

    /**
     * The descriptor is the name, the parameter types in parentheses, then the return type, as the
     * strings matched below show; for example "wait(J)V" for wait(long) yields 9.
     */
    public int getIndex($Signature signature) {
        String descriptor = signature.toString();
        // Switching on the descriptor's String hash picks a candidate case in one step, but the
        // equals check in each case is still needed because different strings can share a hash; a
        // hash hit with a different string breaks out and ends at -1.
        switch (descriptor.hashCode()) {
            case -2143140313 :
                if (descriptor.equals("isEligibleForRegistration(Lcom/lanritec/platform/executor/jobscheduler/internal/config/JobScheduleConfig;Z)Z")) {
                    return 1;
                }
                break;
            case -1725733088 :
                if (descriptor.equals("getClass()Ljava/lang/Class;")) {
                    return 14;
                }
                break;
            case -1125919922 :
                if (descriptor.equals("access$200(Lcom/lanritec/platform/executor/jobscheduler/internal/RegistrationEligibilityServiceImpl;)Z")) {
                    return 4;
                }
                break;
            case -1026001249 :
                if (descriptor.equals("wait(JI)V")) {
                    return 8;
                }
                break;
            case -317579172 :
                if (descriptor.equals("enableJobs()V")) {
                    return 3;
                }
                break;
            case -189959916 :
                if (descriptor.equals("access$400(Lcom/lanritec/platform/executor/jobscheduler/internal/RegistrationEligibilityServiceImpl;)Lcom/lanritec/platform/environment/nodeclassification/NodeClassification;")) {
                    return 6;
                }
                break;
            case 137967447 :
                if (descriptor.equals("disableJobs()V")) {
                    return 2;
                }
                break;
            case 243996900 :
                if (descriptor.equals("wait(J)V")) {
                    return 9;
                }
                break;
            case 796244249 :
                if (descriptor.equals("access$300(Lcom/lanritec/platform/executor/jobscheduler/internal/RegistrationEligibilityServiceImpl;)Ljava/util/function/Supplier;")) {
                    return 5;
                }
                break;
            case 946854621 :
                if (descriptor.equals("notifyAll()V")) {
                    return 16;
                }
                break;
            case 1116248544 :
                if (descriptor.equals("wait()V")) {
                    return 10;
                }
                break;
            case 1185489413 :
                if (descriptor.equals("areJobsDisabledExceptStartUpJobs()Z")) {
                    return 0;
                }
                break;
            case 1333329676 :
                if (descriptor.equals("access$202(Lcom/lanritec/platform/executor/jobscheduler/internal/RegistrationEligibilityServiceImpl;Z)Z")) {
                    return 7;
                }
                break;
            case 1826985398 :
                if (descriptor.equals("equals(Ljava/lang/Object;)Z")) {
                    return 11;
                }
                break;
            case 1902039948 :
                if (descriptor.equals("notify()V")) {
                    return 15;
                }
                break;
            case 1913648695 :
                if (descriptor.equals("toString()Ljava/lang/String;")) {
                    return 12;
                }
                break;
            case 1984935277 :
                if (descriptor.equals("hashCode()I")) {
                    return 13;
                }
                break;
            default :
                break;
        }

        // Reached for any descriptor not in the table, including an overload whose parameter or
        // return types differ from the listed ones.
        return -1;
    }

    /**
     * Matches by simple name, then by parameter count, then by each parameter's Class.getName(),
     * where primitives appear as "boolean", "long" and "int" and reference types by fully
     * qualified name. methodName must be non-null, and parameterTypes must be non-null once a name
     * matches.
     */
    public int getIndex(String methodName, Class[] parameterTypes) {
        switch (methodName.hashCode()) {
            case -1776922004 :
                if (methodName.equals("toString")) {
                    switch (parameterTypes.length) {
                        case 0 :
                            return 12;
                        default :
                            break;
                    }
                }
                break;
            case -1696058175 :
                if (methodName.equals("isEligibleForRegistration")) {
                    switch (parameterTypes.length) {
                        case 2 :
                            // Parameters are compared by name, so passing java.lang.Boolean for
                            // the second parameter does not match "boolean" and the lookup returns
                            // -1.
                            if (parameterTypes[0].getName().equals("com.lanritec.platform.executor.jobscheduler.internal.config.JobScheduleConfig")
                                    && parameterTypes[1].getName().equals("boolean")) {
                                return 1;
                            }
                            break;
                        default :
                            break;
                    }
                }
                break;
            case -1316231948 :
                if (methodName.equals("areJobsDisabledExceptStartUpJobs")) {
                    switch (parameterTypes.length) {
                        case 0 :
                            return 0;
                        default :
                            break;
                    }
                }
                break;
            case -1295482945 :
                if (methodName.equals("equals")) {
                    switch (parameterTypes.length) {
                        case 1 :
                            if (parameterTypes[0].getName().equals("java.lang.Object")) {
                                return 11;
                            }
                            break;
                        default :
                            break;
                    }
                }
                break;
            case -1143504270 :
                if (methodName.equals("access$200")) {
                    switch (parameterTypes.length) {
                        case 1 :
                            if (parameterTypes[0].getName().equals("com.lanritec.platform.executor.jobscheduler.internal.RegistrationEligibilityServiceImpl")) {
                                return 4;
                            }
                            break;
                        default :
                            break;
                    }
                }
                break;
            case -1143504268 :
                if (methodName.equals("access$202")) {
                    switch (parameterTypes.length) {
                        case 2 :
                            if (parameterTypes[0].getName().equals("com.lanritec.platform.executor.jobscheduler.internal.RegistrationEligibilityServiceImpl")
                                    && parameterTypes[1].getName().equals("boolean")) {
                                return 7;
                            }
                            break;
                        default :
                            break;
                    }
                }
                break;
            case -1143503309 :
                if (methodName.equals("access$300")) {
                    switch (parameterTypes.length) {
                        case 1 :
                            if (parameterTypes[0].getName().equals("com.lanritec.platform.executor.jobscheduler.internal.RegistrationEligibilityServiceImpl")) {
                                return 5;
                            }
                            break;
                        default :
                            break;
                    }
                }
                break;
            case -1143502348 :
                if (methodName.equals("access$400")) {
                    switch (parameterTypes.length) {
                        case 1 :
                            if (parameterTypes[0].getName().equals("com.lanritec.platform.executor.jobscheduler.internal.RegistrationEligibilityServiceImpl")) {
                                return 6;
                            }
                            break;
                        default :
                            break;
                    }
                }
                break;
            case -1039689911 :
                if (methodName.equals("notify")) {
                    switch (parameterTypes.length) {
                        case 0 :
                            return 15;
                        default :
                            break;
                    }
                }
                break;
            // Three overloads share this name, so the parameter count decides: none gives 10, a
            // single long gives 9, and long then int gives 8; a single int or any other shape
            // falls through to -1.
            case 3641717 :
                if (methodName.equals("wait")) {
                    switch (parameterTypes.length) {
                        case 0 :
                            return 10;
                        case 1 :
                            if (parameterTypes[0].getName().equals("long")) {
                                return 9;
                            }
                            break;
                        case 2 :
                            if (parameterTypes[0].getName().equals("long") && parameterTypes[1].getName().equals("int")) {
                                return 8;
                            }
                            break;
                        default :
                            break;
                    }
                }
                break;
            case 147696667 :
                if (methodName.equals("hashCode")) {
                    switch (parameterTypes.length) {
                        case 0 :
                            return 13;
                        default :
                            break;
                    }
                }
                break;
            case 1353039710 :
                if (methodName.equals("disableJobs")) {
                    switch (parameterTypes.length) {
                        case 0 :
                            return 2;
                        default :
                            break;
                    }
                }
                break;
            case 1892940921 :
                if (methodName.equals("enableJobs")) {
                    switch (parameterTypes.length) {
                        case 0 :
                            return 3;
                        default :
                            break;
                    }
                }
                break;
            case 1902066072 :
                if (methodName.equals("notifyAll")) {
                    switch (parameterTypes.length) {
                        case 0 :
                            return 16;
                        default :
                            break;
                    }
                }
                break;
            case 1950568386 :
                if (methodName.equals("getClass")) {
                    switch (parameterTypes.length) {
                        case 0 :
                            return 14;
                        default :
                            break;
                    }
                }
                break;
            default :
                break;
        }

        return -1;
    }

    /**
     * Constructor lookup by parameter types alone. Only the two-argument form, NodeClassification
     * followed by BackgroundProcessControllerForUpgradeRegistrar, is indexed, as 0, which matches
     * case 0 of newInstance; the reversed order returns -1.
     */
    public int getIndex(Class[] parameterTypes) {
        switch (parameterTypes.length) {
            case 2 :
                if (parameterTypes[0].getName().equals("com.lanritec.platform.environment.nodeclassification.NodeClassification")
                        && parameterTypes[1].getName().equals("com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessControllerForUpgradeRegistrar")) {
                    return 0;
                }
                break;
            default :
                break;
        }

        return -1;
    }

    /**
     * target must be a RegistrationEligibilityServiceImpl and args must hold the arguments in
     * declaration order; primitive results come back boxed and void methods return null.
     */
    public Object invoke(int index, Object target, Object[] args) throws InvocationTargetException {
        // The cast runs before the try block, so a target of another type throws
        // ClassCastException directly instead of being wrapped.
        RegistrationEligibilityServiceImpl service = (RegistrationEligibilityServiceImpl) target;

        // Any Throwable raised inside is wrapped in InvocationTargetException with the original as
        // its cause, whether it comes from the called method or from casting or unboxing an
        // element of args.
        try {
            switch (index) {
                case 0 : {
                    boolean jobsDisabled = service.areJobsDisabledExceptStartUpJobs();
                    return new Boolean(jobsDisabled);
                }
                case 1 : {
                    boolean eligible = service.isEligibleForRegistration((JobScheduleConfig) args[0], (Boolean) args[1]);
                    return new Boolean(eligible);
                }
                case 2 :
                    service.disableJobs();
                    return null;
                case 3 :
                    service.enableJobs();
                    return null;
                // Indexes 4 to 7 ignore target and act on the instance passed as args[0], reading
                // or writing its fields directly.
                case 4 : {
                    boolean state = ((RegistrationEligibilityServiceImpl) args[0]).evaluateBackgroundProcessingState;
                    return new Boolean(state);
                }
                case 5 :
                    // The Supplier itself is returned, not its value, so the controller is not
                    // consulted here.
                    return ((RegistrationEligibilityServiceImpl) args[0]).backgroundProcessingEnabled;
                case 6 :
                    return ((RegistrationEligibilityServiceImpl) args[0]).nodeClassification;
                case 7 : {
                    // The value of the assignment, which is args[1] unboxed, is what gets
                    // returned; a null args[1] fails on unboxing and is wrapped like any other
                    // failure.
                    boolean state = ((RegistrationEligibilityServiceImpl) args[0]).evaluateBackgroundProcessingState = (Boolean) args[1];
                    return new Boolean(state);
                }
                case 8 :
                    // Arguments are read as Number and narrowed, so any Number subclass, such as
                    // an Integer for the long timeout, is accepted; as with any Object.wait call,
                    // the current thread must hold the target's monitor.
                    service.wait(((Number) args[0]).longValue(), ((Number) args[1]).intValue());
                    return null;
                case 9 :
                    service.wait(((Number) args[0]).longValue());
                    return null;
                case 10 :
                    service.wait();
                    return null;
                case 11 : {
                    boolean equal = service.equals(args[0]);
                    return new Boolean(equal);
                }
                case 12 :
                    return service.toString();
                case 13 : {
                    int hashCode = service.hashCode();
                    return new Integer(hashCode);
                }
                case 14 :
                    return service.getClass();
                case 15 :
                    service.notify();
                    return null;
                case 16 :
                    service.notifyAll();
                    return null;
                default :
                    break;
            }
        } catch (Throwable e) {
            throw new InvocationTargetException(e);
        }

        // Reached only for an index outside 0 to 16; this throw sits outside the try, so it is not
        // wrapped.
        throw new IllegalArgumentException("Cannot find matching method/constructor");
    }

    /**
     * args[0] must be the NodeClassification and args[1] the background process controller, in
     * that order, matching the index 0 lookup above.
     */
    public Object newInstance(int index, Object[] args) throws InvocationTargetException {
        try {
            switch (index) {
                case 0 :
                    return new RegistrationEligibilityServiceImpl((NodeClassification) args[0],
                            (BackgroundProcessControllerForUpgradeRegistrar) args[1]);
                default :
                    break;
            }
        } catch (Throwable e) {
            throw new InvocationTargetException(e);
        }

        throw new IllegalArgumentException("Cannot find matching method/constructor");
    }

    /**
     * The highest method index, so valid method indexes run from 0 to 16; it has to grow with any
     * new case added to getIndex and invoke.
     */
    public int getMaxIndex() {
        return 16;
    }
}
