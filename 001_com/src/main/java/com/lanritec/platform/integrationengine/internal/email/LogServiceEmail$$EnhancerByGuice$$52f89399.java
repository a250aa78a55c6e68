/*
 * Routes each of five LogServiceEmail operations, plus the overridable Object methods, through a
 * per-method interceptor. Interceptors come from a thread-local or static callback array and are
 * bound to each instance once, by the constructor or by the first intercepted call. When a slot
 * has an interceptor, the call goes to it with the reflective Method and a method proxy. That
 * proxy can reach the matching CGLIB$ bypass method, which calls the superclass directly. When a
 * slot is empty, the override calls the superclass itself.
 */
package com.lanritec.platform.integrationengine.internal.email;

import com.google.inject.internal.cglib.core.$ReflectUtils;
import com.google.inject.internal.cglib.core.$Signature;
import com.google.inject.internal.cglib.proxy.$Callback;
import com.google.inject.internal.cglib.proxy.$MethodInterceptor;
import com.google.inject.internal.cglib.proxy.$MethodProxy;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.platform.integrationengine.EmailException;
import com.lanritec.platform.integrationengine.client.email.EmailClientProxy;
import com.lanritec.platform.integrationengine.email.MessageStatus;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

/**
 * Guice-generated subclass of LogServiceEmail that routes each overridden method
 * through its bound method interceptor, falling back to the superclass when none is bound.
 */
public class LogServiceEmail$$EnhancerByGuice$$52f89399 extends LogServiceEmail {
	/**
	 * Set to true on the first binding attempt, before any callbacks are looked up. Binding
	 * therefore runs at most once per instance, even if no callback array was available at that
	 * moment.
	 */
	private boolean CGLIB$BOUND;
	/**
	 * Per-thread callback array set by CGLIB$SET_THREAD_CALLBACKS. CGLIB$BIND_CALLBACKS checks it
	 * before the static array, so it must be set on the constructing thread before construction.
	 */
	private static ThreadLocal CGLIB$THREAD_CALLBACKS;
	private static $Callback[] CGLIB$STATIC_CALLBACKS;
	/**
	 * Slot N intercepts method N in this order: 0 updateStatus(page), 1 updateStatus(list), 2
	 * batchInsert, 3 getUnprocessedMessages, 4 delete, 5 finalize, 6 equals, 7 toString, 8
	 * hashCode, 9 clone. A null slot makes that method call the superclass directly.
	 */
	private $MethodInterceptor CGLIB$CALLBACK_0;
	private $MethodInterceptor CGLIB$CALLBACK_1;
	private $MethodInterceptor CGLIB$CALLBACK_2;
	private $MethodInterceptor CGLIB$CALLBACK_3;
	private $MethodInterceptor CGLIB$CALLBACK_4;
	private $MethodInterceptor CGLIB$CALLBACK_5;
	private $MethodInterceptor CGLIB$CALLBACK_6;
	private $MethodInterceptor CGLIB$CALLBACK_7;
	private $MethodInterceptor CGLIB$CALLBACK_8;
	private $MethodInterceptor CGLIB$CALLBACK_9;
	/**
	 * Each Method/MethodProxy pair describes one overridden method. The Method is the reflective
	 * handle passed to the interceptor, and the proxy lets the interceptor reach the matching
	 * CGLIB$ bypass.
	 */
	private static Method CGLIB$updateStatus$0$Method;
	private static $MethodProxy CGLIB$updateStatus$0$Proxy;
	/**
	 * Shared zero-length argument array, so the no-argument methods do not allocate a new array on
	 * each call.
	 */
	private static Object[] CGLIB$emptyArgs;
	private static Method CGLIB$updateStatus$1$Method;
	private static $MethodProxy CGLIB$updateStatus$1$Proxy;
	private static Method CGLIB$batchInsert$2$Method;
	private static $MethodProxy CGLIB$batchInsert$2$Proxy;
	private static Method CGLIB$getUnprocessedMessages$3$Method;
	private static $MethodProxy CGLIB$getUnprocessedMessages$3$Proxy;
	private static Method CGLIB$delete$4$Method;
	private static $MethodProxy CGLIB$delete$4$Proxy;
	private static Method CGLIB$finalize$5$Method;
	private static $MethodProxy CGLIB$finalize$5$Proxy;
	private static Method CGLIB$equals$6$Method;
	private static $MethodProxy CGLIB$equals$6$Proxy;
	private static Method CGLIB$toString$7$Method;
	private static $MethodProxy CGLIB$toString$7$Proxy;
	private static Method CGLIB$hashCode$8$Method;
	private static $MethodProxy CGLIB$hashCode$8$Proxy;
	private static Method CGLIB$clone$9$Method;
	private static $MethodProxy CGLIB$clone$9$Proxy;

	/**
	 * Resolves every Method and proxy once, when the class loads. findMethods returns methods in
	 * the order of the name/descriptor pairs, so indexes 0 to 4 must follow the order of the pairs
	 * in each array. Any failure here is rethrown unchecked from static initialization.
	 */
	static void CGLIB$STATICHOOK1() {
		try {
			CGLIB$THREAD_CALLBACKS = new ThreadLocal();
			CGLIB$emptyArgs = new Object[0];
			// The subclass is named here so each proxy pairs a base method with its CGLIB$ bypass
			// method in this class.
			Class enhancedClass = Class.forName("com.lanritec.platform.integrationengine.internal.email.LogServiceEmail$$EnhancerByGuice$$52f89399");
			Class objectClass;
			Method[] methods = $ReflectUtils.findMethods(new String[]{"finalize",
					"()V", "equals", "(Ljava/lang/Object;)Z", "toString", "()Ljava/lang/String;", "hashCode",
					"()I", "clone", "()Ljava/lang/Object;"}, (objectClass = Class.forName("java.lang.Object")).getDeclaredMethods());
			CGLIB$finalize$5$Method = methods[0];
			CGLIB$finalize$5$Proxy = $MethodProxy.create(objectClass, enhancedClass, "()V", "finalize", "CGLIB$finalize$5");
			CGLIB$equals$6$Method = methods[1];
			CGLIB$equals$6$Proxy = $MethodProxy.create(objectClass, enhancedClass, "(Ljava/lang/Object;)Z", "equals", "CGLIB$equals$6");
			CGLIB$toString$7$Method = methods[2];
			CGLIB$toString$7$Proxy = $MethodProxy.create(objectClass, enhancedClass, "()Ljava/lang/String;", "toString", "CGLIB$toString$7");
			CGLIB$hashCode$8$Method = methods[3];
			CGLIB$hashCode$8$Proxy = $MethodProxy.create(objectClass, enhancedClass, "()I", "hashCode", "CGLIB$hashCode$8");
			CGLIB$clone$9$Method = methods[4];
			CGLIB$clone$9$Proxy = $MethodProxy.create(objectClass, enhancedClass, "()Ljava/lang/Object;", "clone", "CGLIB$clone$9");
			Class baseClass;
			// Only the five methods declared by LogServiceEmail are looked up here. The Object
			// methods were resolved by the previous lookup.
			methods = $ReflectUtils.findMethods(
					new String[]{"updateStatus",
							"(Lcom/lanritec/belvarex/pub/clipboard/ClipboardPage;Lcom/lanritec/belvarex/pub/database/Database;Lcom/lanritec/platform/integrationengine/email/MessageStatus;)V",
							"updateStatus",
							"(Ljava/util/List;Lcom/lanritec/belvarex/pub/database/Database;Lcom/lanritec/platform/integrationengine/email/MessageStatus;)V",
							"batchInsert",
							"(Ljava/util/List;Ljava/lang/String;Ljava/lang/String;Lcom/lanritec/belvarex/pub/context/PRThread;Lcom/lanritec/platform/integrationengine/client/email/EmailClientProxy;)Ljava/util/List;",
							"getUnprocessedMessages",
							"(Lcom/lanritec/belvarex/pub/context/PRThread;Ljava/lang/String;Ljava/lang/String;ILjava/util/Set;)Ljava/util/List;",
							"delete",
							"(Lcom/lanritec/belvarex/pub/clipboard/ClipboardPage;Lcom/lanritec/belvarex/pub/database/Database;Lcom/lanritec/belvarex/pub/context/PRThread;)Z"},
					(baseClass = Class.forName("com.lanritec.platform.integrationengine.internal.email.LogServiceEmail")).getDeclaredMethods());
			CGLIB$updateStatus$0$Method = methods[0];
			CGLIB$updateStatus$0$Proxy = $MethodProxy.create(baseClass, enhancedClass,
					"(Lcom/lanritec/belvarex/pub/clipboard/ClipboardPage;Lcom/lanritec/belvarex/pub/database/Database;Lcom/lanritec/platform/integrationengine/email/MessageStatus;)V",
					"updateStatus", "CGLIB$updateStatus$0");
			CGLIB$updateStatus$1$Method = methods[1];
			CGLIB$updateStatus$1$Proxy = $MethodProxy.create(baseClass, enhancedClass,
					"(Ljava/util/List;Lcom/lanritec/belvarex/pub/database/Database;Lcom/lanritec/platform/integrationengine/email/MessageStatus;)V",
					"updateStatus", "CGLIB$updateStatus$1");
			CGLIB$batchInsert$2$Method = methods[2];
			CGLIB$batchInsert$2$Proxy = $MethodProxy.create(baseClass, enhancedClass,
					"(Ljava/util/List;Ljava/lang/String;Ljava/lang/String;Lcom/lanritec/belvarex/pub/context/PRThread;Lcom/lanritec/platform/integrationengine/client/email/EmailClientProxy;)Ljava/util/List;",
					"batchInsert", "CGLIB$batchInsert$2");
			CGLIB$getUnprocessedMessages$3$Method = methods[3];
			CGLIB$getUnprocessedMessages$3$Proxy = $MethodProxy.create(baseClass, enhancedClass,
					"(Lcom/lanritec/belvarex/pub/context/PRThread;Ljava/lang/String;Ljava/lang/String;ILjava/util/Set;)Ljava/util/List;",
					"getUnprocessedMessages", "CGLIB$getUnprocessedMessages$3");
			CGLIB$delete$4$Method = methods[4];
			CGLIB$delete$4$Proxy = $MethodProxy.create(baseClass, enhancedClass,
					"(Lcom/lanritec/belvarex/pub/clipboard/ClipboardPage;Lcom/lanritec/belvarex/pub/database/Database;Lcom/lanritec/belvarex/pub/context/PRThread;)Z",
					"delete", "CGLIB$delete$4");
		} catch (Throwable undeclared) {
			// Rethrows the original throwable instead of wrapping it in a checked exception the
			// signature could not declare.
			throw rethrow$(undeclared);
		}
	}

	/**
	 * Bypass that the method proxy reaches when an interceptor proceeds. Calling the public
	 * override from here instead would re-enter the interceptor and recurse.
	 */
	final void CGLIB$updateStatus$0(ClipboardPage page, Database database, MessageStatus status) throws EmailException {
		super.updateStatus(page, database, status);
	}

	/**
	 * Reads slot 0 and binds lazily if it is null. It then either intercepts, passing the
	 * arguments in declared order, or falls through to the superclass. The interceptor's return
	 * value is ignored because the method is void.
	 */
	public final void updateStatus(ClipboardPage page, Database database, MessageStatus status) throws EmailException {
		$MethodInterceptor interceptor = this.CGLIB$CALLBACK_0;
		if (interceptor == null) {
			CGLIB$BIND_CALLBACKS(this);
			interceptor = this.CGLIB$CALLBACK_0;
		}

		if (interceptor != null) {
			interceptor.intercept(this, CGLIB$updateStatus$0$Method, new Object[]{page, database, status},
					CGLIB$updateStatus$0$Proxy);
		} else {
			super.updateStatus(page, database, status);
		}
	}

	final void CGLIB$updateStatus$1(List list, Database database, MessageStatus status) throws EmailException {
		super.updateStatus(list, database, status);
	}

	/**
	 * Same pattern as the page overload, but uses slot 1 and its own Method and proxy, so the two
	 * overloads can be intercepted separately.
	 */
	public final void updateStatus(List list, Database database, MessageStatus status) throws EmailException {
		$MethodInterceptor interceptor = this.CGLIB$CALLBACK_1;
		if (interceptor == null) {
			CGLIB$BIND_CALLBACKS(this);
			interceptor = this.CGLIB$CALLBACK_1;
		}

		if (interceptor != null) {
			interceptor.intercept(this, CGLIB$updateStatus$1$Method, new Object[]{list, database, status},
					CGLIB$updateStatus$1$Proxy);
		} else {
			super.updateStatus(list, database, status);
		}
	}

	final List CGLIB$batchInsert$2(List list, String value, String otherValue, PRThread thread, EmailClientProxy clientProxy)
			throws PRException {
		return super.batchInsert(list, value, otherValue, thread, clientProxy);
	}

	public final List batchInsert(List list, String value, String otherValue, PRThread thread, EmailClientProxy clientProxy)
			throws PRException {
		$MethodInterceptor interceptor = this.CGLIB$CALLBACK_2;
		if (interceptor == null) {
			CGLIB$BIND_CALLBACKS(this);
			interceptor = this.CGLIB$CALLBACK_2;
		}

		if (interceptor != null) {
			// Whatever the interceptor returns is cast to List, so a non-List result fails here
			// with ClassCastException.
			return (List) interceptor.intercept(this, CGLIB$batchInsert$2$Method,
					new Object[] { list, value, otherValue, thread, clientProxy }, CGLIB$batchInsert$2$Proxy);
		} else {
			return super.batchInsert(list, value, otherValue, thread, clientProxy);
		}
	}

	final List CGLIB$getUnprocessedMessages$3(PRThread thread, String value, String otherValue, int count, Set set)
			throws EmailException {
		return super.getUnprocessedMessages(thread, value, otherValue, count, set);
	}

	public final List getUnprocessedMessages(PRThread thread, String value, String otherValue, int count, Set set)
			throws EmailException {
		$MethodInterceptor interceptor = this.CGLIB$CALLBACK_3;
		if (interceptor == null) {
			CGLIB$BIND_CALLBACKS(this);
			interceptor = this.CGLIB$CALLBACK_3;
		}

		if (interceptor != null) {
			// The int count is boxed into an Integer because the argument array holds only
			// objects.
			return (List) interceptor.intercept(this, CGLIB$getUnprocessedMessages$3$Method,
					new Object[] { thread, value, otherValue, new Integer(count), set }, CGLIB$getUnprocessedMessages$3$Proxy);
		} else {
			return super.getUnprocessedMessages(thread, value, otherValue, count, set);
		}
	}

	final boolean CGLIB$delete$4(ClipboardPage page, Database database, PRThread thread) throws PRException {
		return super.delete(page, database, thread);
	}

	public final boolean delete(ClipboardPage page, Database database, PRThread thread) throws PRException {
		$MethodInterceptor interceptor = this.CGLIB$CALLBACK_4;
		if (interceptor == null) {
			CGLIB$BIND_CALLBACKS(this);
			interceptor = this.CGLIB$CALLBACK_4;
		}

		if (interceptor != null) {
			Object result = interceptor.intercept(this, CGLIB$delete$4$Method, new Object[] { page, database, thread },
					CGLIB$delete$4$Proxy);
			// A null interceptor result becomes false, and a non-null result must be a Boolean.
			// For example, an interceptor returning Boolean.TRUE yields true.
			return result == null ? false : ((Boolean) result).booleanValue();
		} else {
			return super.delete(page, database, thread);
		}
	}

	final void CGLIB$finalize$5() throws Throwable {
		super.finalize();
	}

	/**
	 * The constructor has already bound the callbacks. So finalize, when run by the garbage
	 * collector, uses the interceptors captured at construction, not any thread-local array of the
	 * thread running it.
	 */
	protected final void finalize() throws Throwable {
		$MethodInterceptor interceptor = this.CGLIB$CALLBACK_5;
		if (interceptor == null) {
			CGLIB$BIND_CALLBACKS(this);
			interceptor = this.CGLIB$CALLBACK_5;
		}

		if (interceptor != null) {
			interceptor.intercept(this, CGLIB$finalize$5$Method, CGLIB$emptyArgs, CGLIB$finalize$5$Proxy);
		} else {
			super.finalize();
		}
	}

	final boolean CGLIB$equals$6(Object other) {
		return super.equals(other);
	}

	public final boolean equals(Object other) {
		$MethodInterceptor interceptor = this.CGLIB$CALLBACK_6;
		if (interceptor == null) {
			CGLIB$BIND_CALLBACKS(this);
			interceptor = this.CGLIB$CALLBACK_6;
		}

		if (interceptor != null) {
			Object result = interceptor.intercept(this, CGLIB$equals$6$Method, new Object[] { other },
					CGLIB$equals$6$Proxy);
			// As with delete, a null result from the interceptor counts as not equal.
			return result == null ? false : ((Boolean) result).booleanValue();
		} else {
			return super.equals(other);
		}
	}

	final String CGLIB$toString$7() {
		return super.toString();
	}

	public final String toString() {
		$MethodInterceptor interceptor = this.CGLIB$CALLBACK_7;
		if (interceptor == null) {
			CGLIB$BIND_CALLBACKS(this);
			interceptor = this.CGLIB$CALLBACK_7;
		}

		// The interceptor's result is cast and returned as is, including null, unlike the boolean
		// and int methods, which replace null with a default.
		return interceptor != null
				? (String) interceptor.intercept(this, CGLIB$toString$7$Method, CGLIB$emptyArgs, CGLIB$toString$7$Proxy)
				: super.toString();
	}

	final int CGLIB$hashCode$8() {
		return super.hashCode();
	}

	public final int hashCode() {
		$MethodInterceptor interceptor = this.CGLIB$CALLBACK_8;
		if (interceptor == null) {
			CGLIB$BIND_CALLBACKS(this);
			interceptor = this.CGLIB$CALLBACK_8;
		}

		if (interceptor != null) {
			Object result = interceptor.intercept(this, CGLIB$hashCode$8$Method, CGLIB$emptyArgs, CGLIB$hashCode$8$Proxy);
			// A null result becomes 0. Otherwise any Number is accepted and narrowed with
			// intValue, so a Long of 5 returns 5.
			return result == null ? 0 : ((Number) result).intValue();
		} else {
			return super.hashCode();
		}
	}

	final Object CGLIB$clone$9() throws CloneNotSupportedException {
		return super.clone();
	}

	protected final Object clone() throws CloneNotSupportedException {
		$MethodInterceptor interceptor = this.CGLIB$CALLBACK_9;
		if (interceptor == null) {
			CGLIB$BIND_CALLBACKS(this);
			interceptor = this.CGLIB$CALLBACK_9;
		}

		// The interceptor's result is returned without a cast, since clone's declared type is
		// Object.
		return interceptor != null ? interceptor.intercept(this, CGLIB$clone$9$Method, CGLIB$emptyArgs, CGLIB$clone$9$Proxy)
				: super.clone();
	}

	/**
	 * Looks up a proxy from a method signature given as name plus descriptor, such as
	 * "hashCode()I". It first switches on that string's hashCode, then confirms with equals,
	 * because different strings can share a hash. It returns null for any signature other than the
	 * ten proxied ones.
	 */
	public static $MethodProxy CGLIB$findMethodProxy($Signature signature) {
		String descriptor = signature.toString();
		switch (descriptor.hashCode()) {
		case -1574182249:
			if (descriptor.equals("finalize()V")) {
				return CGLIB$finalize$5$Proxy;
			}
			break;
		case -723733897:
			if (descriptor.equals(
					"getUnprocessedMessages(Lcom/lanritec/belvarex/pub/context/PRThread;Ljava/lang/String;Ljava/lang/String;ILjava/util/Set;)Ljava/util/List;")) {
				return CGLIB$getUnprocessedMessages$3$Proxy;
			}
			break;
		case -648280149:
			if (descriptor.equals(
					"updateStatus(Lcom/lanritec/belvarex/pub/clipboard/ClipboardPage;Lcom/lanritec/belvarex/pub/database/Database;Lcom/lanritec/platform/integrationengine/email/MessageStatus;)V")) {
				return CGLIB$updateStatus$0$Proxy;
			}
			break;
		case -508378822:
			if (descriptor.equals("clone()Ljava/lang/Object;")) {
				return CGLIB$clone$9$Proxy;
			}
			break;
		case 647682440:
			if (descriptor.equals(
					"updateStatus(Ljava/util/List;Lcom/lanritec/belvarex/pub/database/Database;Lcom/lanritec/platform/integrationengine/email/MessageStatus;)V")) {
				return CGLIB$updateStatus$1$Proxy;
			}
			break;
		case 1358554340:
			if (descriptor.equals(
					"batchInsert(Ljava/util/List;Ljava/lang/String;Ljava/lang/String;Lcom/lanritec/belvarex/pub/context/PRThread;Lcom/lanritec/platform/integrationengine/client/email/EmailClientProxy;)Ljava/util/List;")) {
				return CGLIB$batchInsert$2$Proxy;
			}
			break;
		case 1826985398:
			if (descriptor.equals("equals(Ljava/lang/Object;)Z")) {
				return CGLIB$equals$6$Proxy;
			}
			break;
		case 1913648695:
			if (descriptor.equals("toString()Ljava/lang/String;")) {
				return CGLIB$toString$7$Proxy;
			}
			break;
		case 1984935277:
			if (descriptor.equals("hashCode()I")) {
				return CGLIB$hashCode$8$Proxy;
			}
			break;
		case 2009972331:
			if (descriptor.equals(
					"delete(Lcom/lanritec/belvarex/pub/clipboard/ClipboardPage;Lcom/lanritec/belvarex/pub/database/Database;Lcom/lanritec/belvarex/pub/context/PRThread;)Z")) {
				return CGLIB$delete$4$Proxy;
			}
		}

		return null;
	}

	/**
	 * The superclass constructor runs before binding. If it calls an intercepted method, binding
	 * happens during that call, and CGLIB$BOUND keeps the later call here from binding again.
	 */
	public LogServiceEmail$$EnhancerByGuice$$52f89399(PRDataProviderForModules dataProvider) {
		super(dataProvider);
		CGLIB$BIND_CALLBACKS(this);
	}

	/**
	 * Callbacks set here apply only to instances constructed later on the same thread, until they
	 * are set again.
	 */
	public static void CGLIB$SET_THREAD_CALLBACKS($Callback[] callbacks) {
		CGLIB$THREAD_CALLBACKS.set(callbacks);
	}

	/**
	 * Fallback array, used by CGLIB$BIND_CALLBACKS only when the current thread has no
	 * thread-local callbacks.
	 */
	public static void CGLIB$SET_STATIC_CALLBACKS($Callback[] callbacks) {
		CGLIB$STATIC_CALLBACKS = callbacks;
	}

	static {
		// Resolves methods and proxies before any instance can be built or any override called.
		CGLIB$STATICHOOK1();
	}

	// Binds the interceptors once per instance, preferring thread-local callbacks over static ones.
	private static final void CGLIB$BIND_CALLBACKS(Object instance) {
		// The cast fails with ClassCastException for any other type. Every caller here passes
		// this.
		LogServiceEmail$$EnhancerByGuice$$52f89399 enhanced = (LogServiceEmail$$EnhancerByGuice$$52f89399) instance;
		if (!enhanced.CGLIB$BOUND) {
			enhanced.CGLIB$BOUND = true;
			Object boundCallbacks = CGLIB$THREAD_CALLBACKS.get();
			if (boundCallbacks == null) {
				boundCallbacks = CGLIB$STATIC_CALLBACKS;
				if (boundCallbacks == null) {
					// Returning with CGLIB$BOUND already true leaves every slot null for good, so
					// all ten methods go straight to the superclass.
					return;
				}
			}

			// The array needs at least 10 entries, each a MethodInterceptor or null. A shorter
			// array throws ArrayIndexOutOfBoundsException, and an entry of another type throws
			// ClassCastException.
			$Callback[] callbacks = (($Callback[]) boundCallbacks);
			enhanced.CGLIB$CALLBACK_9 = ($MethodInterceptor) callbacks[9];
			enhanced.CGLIB$CALLBACK_8 = ($MethodInterceptor) callbacks[8];
			enhanced.CGLIB$CALLBACK_7 = ($MethodInterceptor) callbacks[7];
			enhanced.CGLIB$CALLBACK_6 = ($MethodInterceptor) callbacks[6];
			enhanced.CGLIB$CALLBACK_5 = ($MethodInterceptor) callbacks[5];
			enhanced.CGLIB$CALLBACK_4 = ($MethodInterceptor) callbacks[4];
			enhanced.CGLIB$CALLBACK_3 = ($MethodInterceptor) callbacks[3];
			enhanced.CGLIB$CALLBACK_2 = ($MethodInterceptor) callbacks[2];
			enhanced.CGLIB$CALLBACK_1 = ($MethodInterceptor) callbacks[1];
			enhanced.CGLIB$CALLBACK_0 = ($MethodInterceptor) callbacks[0];
		}

	}

	// Rethrows any throwable unchecked, without wrapping it.
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so any throwable, checked or not, leaves this
		// method unchanged. Declaring RuntimeException as the return type lets callers write
		// "throw rethrow$(e)", so the compiler sees the branch end.
		throw (T) thrown;
	}
}
