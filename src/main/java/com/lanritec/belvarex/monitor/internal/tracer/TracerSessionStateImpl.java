/*
 * Holds the run state of one traced requestor as a set of bit flags, together with a wait timer
 * and the current activity number. Setting a break or watch clears the running bit and starts the
 * timer at MAX_WAIT_AT_BREAK. setSuspendedWait starts the timer with a capped duration of the
 * caller's choosing, and isWaitExpired compares the elapsed time against it. The disable setters
 * and clearDisabled replace the whole state, while the suspend setters and clearers change single
 * bits. MAX_WAIT_AT_BREAK is read once, at class load, from the engine settings.
 */
package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.monitor.external.tracer.TracerSessionState;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * State of TracerSession (target instance)
 */
public class TracerSessionStateImpl implements TracerSessionState {

	public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Ltd.";
	/**
	 * Registers the version string with ModuleVersion when the class loads.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: TracerSessionState.java,v 1.12 2007/02/01 21:59:55 devuser Exp $");

	/**
	 * Logs under the TracerSession class name, not this class.
	 */
	private static final LogHelper oLog = new LogHelper(TracerSession.class);

	/**
	 * STATE_DISABLED - disabled/inactive state
	 * STATE_RUNNING - running/active state
	 * STATE_SUSPEND_BREAK = suspended explicit break point reached
	 * STATE_SUSPEND_WATCH - suspended implicit break point reached
	 * STATE_SUSPEND_WAIT = suspended wait - debugger waiting for further user input (step/ resume/ ...)
	 */
	final static int STATE_DISABLED = 1;
	/**
	 * States are bit flags so several suspend reasons can be set together; isSuspended relies on
	 * every suspend flag being greater than STATE_RUNNING.
	 */
	final static int STATE_RUNNING = 2;
	final static int STATE_SUSPEND_BREAK = 4;
	final static int STATE_SUSPEND_WATCH = 8;
	final static int STATE_SUSPEND_WAIT = 16;
	/**
	 * Only setWaitingForTrigger sets this bit, and always together with STATE_DISABLED.
	 */
	final static int STATE_DISABLED_TRIGGER = 32;

    /**
     * If debugger is waiting for further user input (step/ resume/ ...)
     * then stop waiting after this maximum amount of milliseconds.
     */
    static final long MAX_WAIT_AT_BREAK;
    /**
     * The default is in milliseconds: 3,600 × 1,000 = 3,600,000.
     */
    static final int DEFAULT_MAX_WAIT_AT_BREAK = (3600 * 1000); // 60 minutes
    static {
    
    	final String key = "initialization/tracermaxwait";
    	
    	// The setting is read in seconds, yet its fallback is the millisecond default; when the
    	// key is absent, 3,600,000 * 1000 overflows int to a negative value, which the next check
    	// then replaces with the default.
    	int maxWaitAtBreakSecs = PREngineProvider.getExec().getSettings().getAsInt(key, DEFAULT_MAX_WAIT_AT_BREAK);
    	// For example, a setting of 120 seconds becomes 120,000 ms.
    	if (maxWaitAtBreakSecs > 0) { // Use the property, if available; converts seconds to milliseconds.
    		maxWaitAtBreakSecs *= 1000;
    	} 
    	// Covers zero, negative settings and multiplication overflow, so MAX_WAIT_AT_BREAK is
    	// always positive.
    	if (maxWaitAtBreakSecs<=0) {
			// A non-positive value falls back to the default.
    		maxWaitAtBreakSecs = DEFAULT_MAX_WAIT_AT_BREAK;
    	}
    	// Fixed for the life of the class, so changing the setting has no effect until the class
    	// is loaded again.
    	MAX_WAIT_AT_BREAK = maxWaitAtBreakSecs;
    }
    // End static Block
    
    
    private int state;
	/**
	 * Long.MAX_VALUE marks "no wait pending"; isWaitExpired treats it as already expired.
	 */
	private long waitStart = Long.MAX_VALUE;
	/**
	 * Starts at the default cap but only matters once a suspend setter has set waitStart.
	 */
	private long duration = DEFAULT_MAX_WAIT_AT_BREAK;
	/**
	 * Kept here so the activity number travels with the state and its clones.
	 */
	private int activityNumber;

	/**
	 * Constructor for TracerSessionStateImpl.
	 */
	public TracerSessionStateImpl(int activityNumber) {
		super();
		this.activityNumber = activityNumber;
		// A new state is running with no wait pending, so isWaitExpired returns true at once.
		state = STATE_RUNNING;
	}

	/**
	 * Prefix for break text - "", "Breakpoint" or " WatchChange"
	 * @return prefix for break text - "", "Breakpoint" or " WatchChange"
	 */
	public String breakText() {
		// Break takes precedence when both the break and the watch flags are set.
		if (isSuspendedBreak()) {
			return "Breakpoint";
		} else if (isSuspendedWatch()) {
			return " WatchChange";
		} else {
			return "";
		}
	}
	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {
		try {
			// Object.clone copies the fields one by one. It throws, and this method returns null,
			// only if the class is not Cloneable.
			return super.clone();
		} catch (CloneNotSupportedException ex) {
			return null;
		}
	}

	/**
	 * Returns the activityNumber.
	 * @return int
	 */
	public int getActivityNumber() {
		return activityNumber;
	}

	/**
	 * Sets the activityNumber.
	 * @param value The activityNumber to set
	 */
	public void setActivityNumber(int value) {
		this.activityNumber = value;
	}
	
	/**
	 * Returns TRUE if suspended
	 */
	public boolean isSuspended() {
		// True when any bit above RUNNING is set, including the disabled-trigger flag (32), so a
		// state waiting for a trigger also counts as suspended.
		return state > STATE_RUNNING;
	}

	/**
	 * Returns TRUE if 'disabled' or 'disabled waiting for trigger'
	 */
	public boolean isDisabled() {
		// For example, setWaitingForTrigger leaves state 33, and 33 & 1 = 1, so this method
		// returns true.
		return (state & STATE_DISABLED) == STATE_DISABLED;
	}

	/**
	 * Returns TRUE if disabled and waiting for trigger
	 */
	public boolean isWaitingForTrigger() {
		return (state & STATE_DISABLED_TRIGGER) == STATE_DISABLED_TRIGGER;
	}
	/**
	 * Returns TRUE if suspended at an (explicit) break point
	 */
	public boolean isSuspendedBreak() {
		return (state & STATE_SUSPEND_BREAK) == STATE_SUSPEND_BREAK;
	}

	/**
	 * Returns TRUE if suspended at a (implicit) break point (=data change callback)
	 */
	public boolean isSuspendedWatch() {
		return (state & STATE_SUSPEND_WATCH) == STATE_SUSPEND_WATCH;
	}

	/**
	 * Returns TRUE if suspended at a wait
	 */
	public boolean isSuspendedWait() {
		return (state & STATE_SUSPEND_WAIT) == STATE_SUSPEND_WAIT;
	}

	/**
	 * Returns TRUE if the wait has expired
	 * @return true if no wait is pending or the wait duration has passed
	 */
	public boolean isWaitExpired() {
		if (waitStart == Long.MAX_VALUE) {
			return true;
		}
		// For example, after setSuspendedBreak with the default cap, the wait has expired once
		// 3,600,001 ms have passed.
		long diff = System.currentTimeMillis() - waitStart;
		// A negative difference, from a clock moved backwards, never counts as expired.
		return (diff > 0 && diff > duration);
	}

	/**
	 * Clears 'suspend' state, sets 'run'
	 */
	public void clearSuspended() {
		// Clears every suspend reason at once, then restores running and resets the wait.
		state = state & ~STATE_SUSPEND_BREAK & ~STATE_SUSPEND_WATCH & ~STATE_SUSPEND_WAIT;
		// Adding the running bit also resets the wait to none pending.
		setRunning();
	}

	/**
	 * Clears the 'suspended at break point' state; sets 'run' if no longer suspended.
	 */
	public void clearSuspendedBreak() {
		// For example, with both break and watch set (state 12), clearing break leaves 8, which is
		// still suspended, so running stays off.
		state &= ~STATE_SUSPEND_BREAK;
		if (!isSuspended()) {
			setRunning();
		}
	}
	
	/**
	 * Clears the 'suspended at watch' state; sets 'run' if no longer suspended.
	 */
	public void clearSuspendedWatch() {
		// Mirrors clearSuspendedBreak for the watch flag.
		state &= ~STATE_SUSPEND_WATCH;
		if (!isSuspended()) {
			setRunning();
		}
	}
	
	/**
	 * Clears 'disabled' state, sets 'run'
	 */
	public void clearDisabled() {
		// Replaces the whole state rather than clearing one bit, so any suspend flags are also
		// dropped.
		state = STATE_RUNNING;
	}
	/**
	 * Clears 'disabled and waiting for trigger' state, sets 'disabled'
	 */
	public void clearDisabledTrigger() {
		// Leaves STATE_DISABLED set, so the session stays disabled.
		state &= ~STATE_DISABLED_TRIGGER;
	}

	/**
	 * Sets 'suspend' state
	 */
	public void setSuspendedBreak() {
		// Other flags are kept, so a break can be set together with a watch or a wait.
		state |= STATE_SUSPEND_BREAK;
		// Each suspension restarts the wait timer with the maximum break wait.
		waitStart = System.currentTimeMillis();
		duration = MAX_WAIT_AT_BREAK;
		// Dropping the running bit turns, for example, 2 | 4 = 6 into 4.
		clearRunning();
	}

	/**
	 * Sets 'suspend' state
	 */
	public void setSuspendedWatch() {
		// Like setSuspendedBreak, the watch timer starts again from now with the full cap.
		state |= STATE_SUSPEND_WATCH;
		waitStart = System.currentTimeMillis();
		duration = MAX_WAIT_AT_BREAK;
		clearRunning();
	}

	/**
	 * Clears 'wait' state
	 */
	public void clearSuspendedWait() {
		// Unlike clearSuspendedBreak, this neither sets running nor checks remaining suspend
		// flags.
		waitStart = Long.MAX_VALUE;
		// Long.MAX_VALUE in both fields means no wait is pending, the same marker setRunning uses.
		duration = Long.MAX_VALUE;
		state = state & ~STATE_SUSPEND_WAIT;
	}

	/**
	 * Sets 'wait' state
	 * @param duration in milli-seconds
	 */
	public void setSuspendedWait(final long duration) {
		// Replaces any break or watch timer already running with this wait's timer.
		waitStart = System.currentTimeMillis();
		// Caps the requested wait at MAX_WAIT_AT_BREAK; e.g. 5,000,000 ms with the default cap
		// becomes 3,600,000 ms.
		this.duration = Math.min(duration, MAX_WAIT_AT_BREAK);
		// Unlike break and watch, this keeps the running bit: from running (2) the state becomes
		// 18, which isSuspended reports as suspended because 18 > 2.
		state = state | STATE_SUSPEND_WAIT;
	}

	/**
	 * Sets 'disabled' state
	 */
	public void setDisabled() {
		// Overwrites every bit, so the running bit and all suspend flags are dropped; the wait
		// timer is left as it was.
		state = STATE_DISABLED;
	}
	/**
	 * Sets 'disabled and waiting for trigger' state
	 */
	public void setWaitingForTrigger() {
		// Sets both bits, so isDisabled and isWaitingForTrigger are both true.
		state = STATE_DISABLED|STATE_DISABLED_TRIGGER;
	}

	/**
	 * Clears 'run' state
	 */
	private void clearRunning() {
		// Used only by the break and watch setters, after their flag is set.
		state = state & ~STATE_RUNNING;
	}

	/**
	 * Sets 'run' state and resets the wait
	 */
	private void setRunning() {
		state = state | STATE_RUNNING;
		// Resetting the timer here means isWaitExpired returns true as soon as the state is
		// running again.
		waitStart = Long.MAX_VALUE;
		duration = Long.MAX_VALUE;
	}
}
