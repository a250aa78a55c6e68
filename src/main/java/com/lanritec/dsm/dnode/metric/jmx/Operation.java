/*
 * Holds an MBean operation call with its arrays kept exactly as given: the constructor stores the
 * arrays themselves and the getters return those same arrays, so later changes to them show in the
 * operation. As in JMX invoke, the type name at each index of signatures belongs to the argument
 * at that index of parameters.
 */
package com.lanritec.dsm.dnode.metric.jmx;

/**
 * An MBean operation to invoke through {@link JmxClient}: its name, the arguments and the type
 * names of its parameters.
 */
public class Operation {

    private final String name;
    private final Object[] parameters;
    private final String[] signatures;

    public Operation(String name, Object[] parameters, String[] signatures) {
        this.name = name;
        this.parameters = parameters;
        this.signatures = signatures;
    }

    public String getName() {
        return name;
    }

    public Object[] getParameters() {
        return parameters;
    }

    public String[] getSignatures() {
        return signatures;
    }
}
