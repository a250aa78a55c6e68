package com.lanritec.platform.constellationui;

/**
 * Processes the request context of the Constellation UI runtime; handed out by
 * IRuntime.getContextProcessor(). No caller invokes an operation on it yet.
 */
public interface IContextProcessor {
}
