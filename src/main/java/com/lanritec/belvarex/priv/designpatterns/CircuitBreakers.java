package com.lanritec.belvarex.priv.designpatterns;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

/**
 * An implementation of the circuit breaker design pattern, applied to service interfaces. A construction factory is provided
 * to wrap an instance of a service interface (the <i>primary</i> service) and return an instance of the same type,
 * which wraps the primary. The circuit's SLA (<i>service level agreement</i>) is evaluated on each invocation of the primary and a policy parameter determines when
 * the circuit will "break" and invocations are delegated to a secondary instance, either provided or using a "fail fast" approach.
 * <p>
 * A quick example follows. Note that Java generics are being used to automatically infer proxy types.
 * 
 * <pre>
 * Service primary = new ServiceImpl();
 * Service secondary = new SecondaryServiceImpl();
 * 
 * // Class type is explicitly required to preserve generic type of proxy
 * Service proxy = CircuitBreakers.builder(Service.class, primary)
 * 		.withSecondary(secondary)
 * 		.maxExecutionTime(500)
 * 		.addSLAException(EncodingException.class)
 * 		.addSLAException(IllegalArgumentException.class)
 * 		.build();
 * 
 * // Use proxy like service in client code
 * proxy.execute(...)
 * </pre>
 */
@ThreadSafe
public class CircuitBreakers {

	public final static String VERSION = ModuleVersion.register("$Id: CircuitBreakers.java 0 2019-10-10 14:59:43Z - $"); //$NON-NLS-1$

	/**
	 * Zero disables the time check in DefaultSLA, and the builder setter only accepts positive
	 * values, so zero is only reachable as this default.
	 */
	private static final long DEFAULT_MAX_EXECUTION_TIME = 0;
	private static final boolean DEFAULT_EXCEPTIONS_INCLUSIVE = true;
	/**
	 * With a limit of one, the first SLA violation breaks the circuit.
	 */
	private static final int DEFAULT_MAX_CONSECUTIVE_VIOLATIONS = 1;
	private static final boolean DEFAULT_DELEGATE_EXCEPTION_VIOLATIONS = false;
	/**
	 * A one-millisecond interval means a broken circuit retries the primary on almost every call.
	 */
	private static final long DEFAULT_RETRY_INTERVAL = 1;

	/**
	 * Construct a proxy with a single interface which delegates to a given primary instance. Default SLA policies are applied.
	 * 
	 * @param targetInterface Interface descriptor to proxy
	 * @param primary Primary instance to delegate to
	 * @return A proxy instance with circuit breaker logic applied
	 */
	public static <T> T create(Class<T> targetInterface, T primary) {
		return create(targetInterface, primary, DEFAULT_RETRY_INTERVAL);
	}

	/**
	 * Construct a proxy with a single interface which delegates to a given primary instance. Default SLA policies are applied.
	 * 
	 * @param targetInterface Interface descriptor to proxy
	 * @param primary Primary instance to delegate to
	 * @param retryInterval retry interval in millis
	 * @return A proxy instance with circuit breaker logic applied
	 */
	public static <T> T create(Class<T> targetInterface, T primary, long retryInterval) {
		return create(targetInterface, primary, null, retryInterval);
	}

	/**
	 * Construct a proxy with a single interface which delegates to a given primary instance, and secondary on error. Default SLA policies are applied.
	 * 
	 * @param targetInterface Interface descriptor to proxy
	 * @param primary Primary instance to delegate to
	 * @param secondary Secondary instance to delegate to
	 * @param retryInterval retry interval in millis
	 * @return A proxy instance with circuit breaker logic applied
	 */
	public static <T> T create(Class<T> targetInterface, T primary, T secondary, long retryInterval) {
		return builder(targetInterface, primary).withSecondary(secondary).retryInterval(retryInterval).build();
	}

	/**
	 * Construct a new builder capable of creating multiple proxies with the same SLA policies
	 * 
	 * @param targetInterface Interface descriptor to proxy
	 * @param primary Primary instance to delegate to
	 * @return Builder instance for customizing SLA policy
	 */
	public static <T> Builder<T> builder(Class<T> targetInterface, T primary) {
		return new Builder<T>(targetInterface, primary);
	}

	@NotThreadSafe
	public static final class Builder<T> {

		private final Class<T> targetInterface;
		private final T primary;

		private T secondary;
		private Listener listener;
		private CircuitBreakerSLA customSLA;
		private long maxExecutionTime = DEFAULT_MAX_EXECUTION_TIME;
		private final Set<Class<? extends Throwable>> slaExceptions = new HashSet<Class<? extends Throwable>>();
		private boolean exceptionsInclusive = DEFAULT_EXCEPTIONS_INCLUSIVE;
		private boolean delegateExceptionViolations = DEFAULT_DELEGATE_EXCEPTION_VIOLATIONS;
		private BreakPolicy customBreakPolicy;
		private int maxConsecutiveViolations = DEFAULT_MAX_CONSECUTIVE_VIOLATIONS;
		private RetryPolicy customRetryPolicy;
		private long retryInterval = DEFAULT_RETRY_INTERVAL;

		Builder(Class<T> targetInterface, T primary) {
			Preconditions.checkArgument(targetInterface != null);
			Preconditions.checkArgument(primary != null);
			this.targetInterface = targetInterface;
			this.primary = primary;
		}

		/**
		 * Set the secondary instance to delegate to
		 * 
		 * @param secondary Secondary instance to delegate to
		 * @return Builder instance for further customizations
		 */
		public Builder<T> withSecondary(T secondary) {
			this.secondary = secondary;
			return this;
		}

		/**
		 * Set a listener for circuit breaker notifications
		 * 
		 * @param listener Listener instance
		 * @return Builder instance for further customizations
		 */
		public Builder<T> withListener(Listener listener) {
			Preconditions.checkArgument(listener != null);
			this.listener = listener;
			return this;
		}

		/**
		 * Set a custom implementation of the circuit breaker SLA logic
		 * 
		 * @param customSLA SLA implementation
		 * @return Builder instance for further customizations
		 */
		public Builder<T> withCustomSLA(CircuitBreakerSLA customSLA) {
			Preconditions.checkArgument(customSLA != null);
			this.customSLA = customSLA;
			return this;
		}

		/**
		 * Configure a maximum execution time for the primary instance. Used in conjunction with default SLA implementation. Method executions that take longer than
		 * this value in milliseconds are evaluated as violations of the SLA.
		 * 
		 * @param maxExecutionTime Maximum number of millis for a compliant execution
		 * @return Builder instance for further customizations
		 */
		public Builder<T> maxExecutionTime(long maxExecutionTime) {
			Preconditions.checkArgument(maxExecutionTime > 0);
			this.maxExecutionTime = maxExecutionTime;
			return this;
		}

		/**
		 * Add an exception type that may occur during primary execution and cause the SLA evaluation to fail. Used in conjunction with default SLA implementation.
		 * 
		 * @param exception Exception type
		 * @return Builder instance for further customizations
		 */
		public Builder<T> addSLAException(Class<? extends Throwable> exception) {
			Preconditions.checkArgument(exception != null);
			this.slaExceptions.add(exception);
			return this;
		}

		/**
		 * Exceptions are inclusive of sub-types. Method execution that generates an exception that matches a configured exception type will violate the SLA.
		 * Exceptions that do not match any configured types will not violate the SLA. Used in conjunction with default SLA.
		 * 
		 * @return Builder instance for further customizations
		 */
		public Builder<T> exceptionsInclusive() {
			this.exceptionsInclusive = true;
			return this;
		}

		/**
		 * Exceptions specify types that are allowed. Method execution that generates an exception that matches a configured exception type will not violate the
		 * SLA. Exceptions that do not match any configured types will violate the SLA. Used in conjunction with default SLA.
		 * 
		 * @return Builder instance for further customizations
		 */
		public Builder<T> exceptionsExclusive() {
			this.exceptionsInclusive = false;
			return this;
		}

		/**
		 * Set to delegate violations to secondary instance. By default exceptions will be thrown. Without a secondary instance a FailFastException is thrown
		 * instead.
		 * 
		 * @param delegateExceptionViolations
		 *            <ul>
		 *            <li>true = delegate on exception
		 *            <li>false = throw exception back to caller
		 *            </ul>
		 * @return Builder instance for further customizations
		 */
		public Builder<T> delegateExceptionViolations(boolean delegateExceptionViolations) {
			this.delegateExceptionViolations = delegateExceptionViolations;
			return this;
		}

		/**
		 * Define a custom policy for when to break the circuit from autonomous delegation.
		 * 
		 * @param customBreakPolicy Custom implementation of BreakPolicy interface
		 * @return Builder instance for further customizations
		 */
		public Builder<T> withCustomBreakPolicy(BreakPolicy customBreakPolicy) {
			Preconditions.checkArgument(customBreakPolicy != null);
			this.customBreakPolicy = customBreakPolicy;
			return this;
		}

		/**
		 * Configure number of allowed consecutive SLA violations before circuit is broken. Used in conjunction with default policy.
		 * 
		 * @param maxConsecutiveViolations Number of allowed consecutive violations
		 * @return Builder instance for further customizations
		 */
		public Builder<T> maxConsecutiveViolations(int maxConsecutiveViolations) {
			Preconditions.checkArgument(maxConsecutiveViolations > 0);
			this.maxConsecutiveViolations = maxConsecutiveViolations;
			return this;
		}

		/**
		 * Define a custom policy for when to retry the primary instance. Supercedes any specification of the retryInterval.
		 * 
		 * @param customRetryPolicy Custom implementation of RetryPolicy interface
		 * @return Builder instance for further customizations
		 */
		public Builder<T> withCustomRetryPolicy(RetryPolicy customRetryPolicy) {
			Preconditions.checkArgument(customRetryPolicy != null);
			this.customRetryPolicy = customRetryPolicy;
			return this;
		}

		/**
		 * Configure the retry interval. Number of millis to wait before attempting to retry primary after the circuit is broken.
		 * 
		 * @param retryInterval Number of millis to wait
		 * @return Builder instance for further customizations
		 */
		public Builder<T> retryInterval(long retryInterval) {
			Preconditions.checkArgument(retryInterval > 0);
			this.retryInterval = retryInterval;
			return this;
		}

		/**
		 * Instantiate a new proxy with all state that has been configured
		 * 
		 * @return Proxy instance with circuit breaker logic applied
		 */
		public T build() {
			// Custom policies replace the defaults entirely, so settings such as maxExecutionTime
			// or slaExceptions have no effect once a custom SLA is given.
			CircuitBreakerSLA sla = customSLA != null ? customSLA : new DefaultSLA(maxExecutionTime, exceptionsInclusive, slaExceptions, delegateExceptionViolations);
			BreakPolicy breakPolicy = customBreakPolicy != null ? customBreakPolicy : new BreakOnConsecutiveViolationsPolicy(maxConsecutiveViolations);
			RetryPolicy retryPolicy = customRetryPolicy != null ? customRetryPolicy : new RetryAfterIntervalPolicy(retryInterval);
			CircuitBreakerHandler<T> handler = new CircuitBreakerHandler<T>(primary, secondary, sla, breakPolicy, retryPolicy, listener);
			// The cast is unchecked but holds because the proxy implements exactly
			// targetInterface; a non-interface class makes newProxyInstance throw.
			T result = (T) Proxy.newProxyInstance(targetInterface.getClassLoader(), new Class<?>[] { targetInterface }, handler);
			return result;
		}
	}

	private CircuitBreakers() {
		// Blocks instantiation even through reflection.
		throw new AssertionError();
	}

	/**
	 * Thrown when delegation to the primary instance has failed and no secondary instance is available to delegate to
	 */
	public static final class FailFastException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		FailFastException(Throwable original) {
			super(original);
		}
	}

	/**
	 * Interface for SLA policy implementations
	 */
	@ThreadSafe
	public interface CircuitBreakerSLA {

		/**
		 * Evaluate whether SLA has been violated based on an execution time value for a given method
		 * 
		 * @param method Method being evaluated
		 * @param executionTime Execution time of the method in millis
		 * @return SLA pass/fail
		 */
		boolean isExecutionTimeViolation(Method method, long executionTime);

		/**
		 * Evaluate whether SLA has been violated based on an exception thrown when a given method is invoked
		 * 
		 * @param method Method being evaluated
		 * @param exception Exception thrown during method execution
		 * @return SLA pass/fail
		 */
		boolean isExceptionViolation(Method method, Throwable exception);

		/**
		 * Evaluate whether method invocation failure should delegate to secondary
		 * <ul>
		 * <li>true - delegate to secondary if exists
		 * <li>false - throw exception
		 * </ul>
		 * 
		 * @param method Method being evaluated
		 * @param exception Exception thrown during method execution
		 * @return delegate on exception pass/fail
		 */
		boolean delegateException(Method method, Throwable exception);
	}

	/**
	 * Interface for policy implementations which evaluate violation reports from the SLA and dictate when the circuit should break.
	 */
	@ThreadSafe
	public interface BreakPolicy {

		/**
		 * Evaluate whether the circuit should break, given the results of the last method invocation and its evaluation by the SLA policy.
		 * 
		 * @param lastCallViolatedSLA SLA pass/fail
		 * @return Break/no-break decision
		 */
		boolean breakNow(boolean lastCallViolatedSLA);

		/**
		 * Reset whatever policies or state once the primary instance is viable again. Effectively a callback.
		 */
		void repaired();
	}

	/**
	 * Interface for policy implementations which evaluate whether to retry primary when the circuit is broken.
	 */
	@ThreadSafe
	public interface RetryPolicy {

		/**
		 * An implementation can perform some state management once the breaker has tripped. e.g. record timestamps. Effectively a callback.
		 */
		void broken();

		/**
		 * Determine whether to attempt calling primary again or just terminate right away and use secondary (or throw)
		 * 
		 * @return Retry/no-retry decision
		 */
		boolean retryNow();
	}

	/**
	 * Interface for consumers of circuit breaker operations
	 */
	@ThreadSafe
	public interface Listener {

		/**
		 * Callback upon the violation of an SLA by a method execution
		 * 
		 * @param method Method being evaluated
		 * @param executionTime Execution time of the method in millis
		 */
		void slaExecutionTimeViolation(Method method, long executionTime);

		/**
		 * Callback upon the violation of an SLA by a method execution
		 * 
		 * @param method Method being evaluated
		 * @param exception Exception thrown during method execution
		 */
		void slaExceptionViolation(Method method, Throwable exception);

		/**
		 * Callback when circuit has broken fully
		 * 
		 * @param method Method being evaluated
		 */
		void broken(Method method);

		/**
		 * Callback when circuit has been repaired and is viable again
		 * 
		 * @param method Method being evaluated
		 */
		void repaired(Method method);
	}

	/**
	 * Default implementation of a SLA using multiple conditions to evaluate behaviour of methods after invocation.
	 */
	@ThreadSafe
	public static class DefaultSLA implements CircuitBreakerSLA {

		private final long maxExecutionTime;
		private final ImmutableSet<Class<? extends Throwable>> slaExceptions;
		private final boolean exceptionsInclusive;
		private final boolean delegateExceptionViolations;

		public DefaultSLA(long maxExecutionTime, boolean exceptionsInclusive, Iterable<Class<? extends Throwable>> slaExceptions,
				boolean delegateExceptionViolations) {
			this.maxExecutionTime = maxExecutionTime;
			this.slaExceptions = ImmutableSet.copyOf(slaExceptions);
			this.exceptionsInclusive = exceptionsInclusive;
			this.delegateExceptionViolations = delegateExceptionViolations;
		}

		@Override
		public boolean isExecutionTimeViolation(Method method, long executionTime) {
			// Strictly greater: with a 500 ms limit, a 500 ms call passes and 501 ms violates.
			return maxExecutionTime > 0 && executionTime > maxExecutionTime;
		}

		@Override
		public boolean isExceptionViolation(Method method, Throwable exception) {
			// With no configured types, every exception counts as a violation whichever mode is
			// set.
			if (slaExceptions.isEmpty())
				return true;
			for (Class<? extends Throwable> match : slaExceptions) {
				// Matching includes subclasses; in inclusive mode a match violates, in exclusive
				// mode a match is allowed.
				if (match.isAssignableFrom(exception.getClass()))
					return exceptionsInclusive;
			}
			return !exceptionsInclusive;
		}

		@Override
		public boolean delegateException(Method method, Throwable exception) {
			// Only exceptions that violate the SLA may be delegated to the secondary; others are
			// rethrown.
			return delegateExceptionViolations && isExceptionViolation(method, exception);
		}
	}

	/**
	 * Default implementation which breaks the circuit when it sees a number of consecutive SLA violations.
	 */
	@ThreadSafe
	public static class BreakOnConsecutiveViolationsPolicy implements BreakPolicy {

		private final int violationLimit;
		private final AtomicInteger consecutiveViolations = new AtomicInteger(0);

		public BreakOnConsecutiveViolationsPolicy(int violationLimit) {
			this.violationLimit = violationLimit;
		}

		@Override
		public boolean breakNow(boolean lastCallViolatedSLA) {
			if (lastCallViolatedSLA)
				return consecutiveViolations.incrementAndGet() >= violationLimit;
			else {
				consecutiveViolations.set(0);
				return false;
			}
		}

		@Override
		public void repaired() {
			consecutiveViolations.set(0);
		}
	}

	/**
	 * Default implementation which waits a fixed amount of time before retrying the primary instance once the circuit is broken.
	 */
	@ThreadSafe
	public static class RetryAfterIntervalPolicy implements RetryPolicy {

		private final long retryInterval;
		/**
		 * Starts at zero, so before any break retryNow is true; the handler only asks it while
		 * broken.
		 */
		private final AtomicLong lastRetry = new AtomicLong(0L);

		public RetryAfterIntervalPolicy(long retryInterval) {
			this.retryInterval = retryInterval;
		}

		@Override
		public void broken() {
			lastRetry.set(System.currentTimeMillis());
		}

		@Override
		public boolean retryNow() {
			// The interval is measured from the moment the circuit broke, not from the last retry
			// attempt.
			return System.currentTimeMillis() - lastRetry.get() >= retryInterval;
		}
	}

	@ThreadSafe
	private static final class CircuitBreakerHandler<T> implements InvocationHandler {

		private final T primary;
		private final Optional<T> secondary;
		private final CircuitBreakerSLA sla;
		private final BreakPolicy breakPolicy;
		private final RetryPolicy retryPolicy;
		private final Optional<Listener> listener;
		private final AtomicBoolean broken = new AtomicBoolean(false);
		private final Lock retryLock = new ReentrantLock();

		CircuitBreakerHandler(T primary, T secondary, CircuitBreakerSLA sla, BreakPolicy breakPolicy, RetryPolicy retryPolicy, Listener listener) {
			this.primary = primary;
			this.secondary = Optional.fromNullable(secondary);
			this.sla = sla;
			this.breakPolicy = breakPolicy;
			this.retryPolicy = retryPolicy;
			this.listener = Optional.fromNullable(listener);
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// While broken, calls go to the secondary or fail fast until the retry policy allows a
			// probe of the primary.
			if (broken.get()) {
				if (retryPolicy.retryNow())
					return retry(method, args);
				else
					return invokeSecondary(method, args, null);
			} else
				return invokePrimary(method, args, false);
		}

		private Object retry(Method method, Object[] args) throws Throwable {
			// Only one thread probes the primary at a time; others that arrive during the probe go
			// to the secondary instead of blocking.
			if (retryLock.tryLock()) {
				try {
					return invokePrimary(method, args, true);
				} finally {
					retryLock.unlock();
				}
			} else
				return invokeSecondary(method, args, null);
		}

		private Object invokePrimary(Method method, Object[] args, boolean isRetry) throws Throwable {
			Object result = null;
			Throwable exception = null;
			// Time is measured even when the call throws, so a slow failure can count as both
			// kinds of violation.
			long start = System.currentTimeMillis();
			try {
				result = invokeMethod(primary, method, args);
			} catch (Throwable t) {
				exception = t;
			}
			long executionTime = System.currentTimeMillis() - start;

			// If current invocation has not violated SLA but was a retry, consider primary repaired
			boolean exceptionViolation = isExceptionViolation(method, exception);
			// Short-circuit evaluation skips the time check and its listener callback when an
			// exception violation already occurred.
			boolean slaViolation = exceptionViolation || isExecutionTimeViolation(method, executionTime);
			// Repair happens before breakNow so the policy's counter is reset first; a successful
			// retry then closes the circuit.
			if (isRetry && !slaViolation)
				repair(method);

			// Give breaker policy a chance to break the circuit
			if (breakPolicy.breakNow(slaViolation))
				breakIt(method);

			// A failed retry always falls back to the secondary, or throws FailFastException,
			// regardless of delegateException.
			if (exceptionViolation && isRetry) {
				return invokeSecondary(method, args, exception);
			}

			// Not a retry? Then just throw exception back to caller when needed
			if(exception != null) {
    			// Delegate to secondary if configured to do so, otherwise throw back to caller
    			if (sla.delegateException(method, exception))
    				return invokeSecondary(method, args, exception);
    			else
    				throw exception;
			}

			// A slow but successful call still returns its result; the time violation only feeds
			// the break policy.
			return result;
		}

		private boolean isExceptionViolation(Method method, Throwable exception) {
			// A null exception means success and is never passed to the SLA.
			boolean violation = exception != null && sla.isExceptionViolation(method, exception);
			if (violation && listener.isPresent())
				listener.get().slaExceptionViolation(method, exception);
			return violation;
		}

		private boolean isExecutionTimeViolation(Method method, long executionTime) {
			boolean violation = sla.isExecutionTimeViolation(method, executionTime);
			if (violation && listener.isPresent())
				listener.get().slaExecutionTimeViolation(method, executionTime);
			return violation;
		}

		private Object invokeSecondary(Method method, Object[] args, Throwable originalException) throws Throwable {
			if (secondary.isPresent())
				return invokeMethod(secondary.get(), method, args);
			else
			    // Fail fast with passed original exception if any
				throw new FailFastException(originalException);
		}

		private Object invokeMethod(T target, Method method, Object[] args) throws Throwable {
			try {
				return method.invoke(target, args);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				// Unwraps reflection's wrapper so callers see the target's own exception; checked
				// exceptions not declared by the interface reach callers as
				// UndeclaredThrowableException from the proxy.
				throw cause != null ? cause : e;
			}
		}

		private void breakIt(Method method) {
			// The flag is set before the retry timestamp, so a concurrent caller may see broken
			// while retryNow still uses the previous timestamp.
			broken.set(true);
			retryPolicy.broken();
			if (listener.isPresent())
				listener.get().broken(method);
		}

		private void repair(Method method) {
			broken.set(false);
			breakPolicy.repaired();
			if (listener.isPresent())
				listener.get().repaired(method);
		}
	}
}
