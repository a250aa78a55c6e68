/*
 * Has one no-argument void method, so prepareObject returns nothing to its caller.
 */
package com.lanritec.platform.newappapi.prepare.objects;

/**
 * One kind of record to prepare for a new application: prepareObject puts what is to be generated
 * for it onto the transaction's pages.
 */
public interface IPrepareObject {
    public void prepareObject();
}
