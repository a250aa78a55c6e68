package com.lanritec.belvarex.monitor.internal.tracer;

/**
 * The engine through which a tracer request reaches the node of its target requestor. A request
 * run on the node it was made on (all that the tracer API accepts) carries none.
 */
public interface EngineInterface
{
}
