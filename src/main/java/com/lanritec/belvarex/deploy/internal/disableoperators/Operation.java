/*
 * The two actions an operator request can take on the operators it names.
 */
package com.lanritec.belvarex.deploy.internal.disableoperators;

/**
 * What an operator request does to the operators it names.
 */
public enum Operation
{
    ENABLE,
    DISABLE
}
