/*
 * Holds one instance from a rollback response as a key and the operation applied to it. toString
 * renders both as one-tab-indented lines ending in a newline.
 */
package com.lanritec.belvarex.serviceclient.operation.handler.custom;

public class RollbackInstance {

    private static final String VERSION = "$Id: ExposeOperation.java 165291 2015-11-25 08:44:47Z ChrisLee $";

    private final String key;
    private final String operation;

    public RollbackInstance(String key, String operation) {
        this.key = key;
        this.operation = operation;
    }

    public String getKey() {
        return key;
    }

    public String getOperation() {
        return operation;
    }

    @Override
    public String toString() {
        return "\tKey: " + key + "\n" + "\tOperation: " + operation + "\n";
    }
}
