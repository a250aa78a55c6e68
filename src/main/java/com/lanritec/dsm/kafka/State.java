/*
 * Lists broker states with integer codes: the non-negative codes are read from the broker's
 * BrokerState MBean, and the negative ones are produced locally. getState(int) looks a code up and
 * returns null for an unmapped one.
 */
package com.lanritec.dsm.kafka;

import java.util.HashMap;
import java.util.Map;

public enum State {
    NotConnected(-1),
    NotRunning(0),
    Starting(1),
    RecoveringFromUncleanShutdown(2),
    RunningAsBroker(3),
    PendingControlledShutdown(6),
    BrokerShuttingDown(7),
    ServerNotRunning(-2),
    Unknown(-999);

    /**
     * Filled from values() in the static block, so each constant's code resolves to its constant.
     */
    private static Map<Integer, State> stateCodes = new HashMap<>(6);

    static {
        for (State state : values()) {
            stateCodes.put(state.getCode(), state);
        }
    }

    private int code;

    State(int code) {
        this.code = code;
    }

    public static State getState(int code) {
        return stateCodes.get(code);
    }

    public int getCode() {
        return code;
    }
}
