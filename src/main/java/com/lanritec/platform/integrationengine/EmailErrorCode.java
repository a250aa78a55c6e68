/*
 * UNKNOWN is the code the shorter EmailException constructors set; DATABASE_EXCEPTION is the other
 * reason.
 */
package com.lanritec.platform.integrationengine;

/**
 * Why the engine's email processing (the email listener's message log) failed.
 */
public enum EmailErrorCode
{
    UNKNOWN,
    DATABASE_EXCEPTION
}
