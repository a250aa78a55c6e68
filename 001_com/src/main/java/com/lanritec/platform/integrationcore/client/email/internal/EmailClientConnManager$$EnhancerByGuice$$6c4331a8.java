/*
 * Subclasses EmailClientConnManager so that calls to get, equals, hashCode, finalize, toString and
 * clone pass through cglib method interceptors held by each instance. The static initializer finds
 * the reflective Method for each of these six methods and builds a $MethodProxy that pairs it with
 * a CGLIB$ method calling the superclass version. Each public override reads its interceptor slot
 * and binds callbacks once if the slot is empty. It then passes the Method, arguments and proxy to
 * the interceptor, or calls the superclass when no interceptor is bound. Callbacks come from a
 * thread-local array first and then a static array, so they must be set before an instance is
 * constructed.
 */
package com.lanritec.platform.integrationcore.client.email.internal;

import com.google.inject.internal.cglib.core.$ReflectUtils;
import com.google.inject.internal.cglib.core.$Signature;
import com.google.inject.internal.cglib.proxy.$Callback;
import com.google.inject.internal.cglib.proxy.$MethodInterceptor;
import com.google.inject.internal.cglib.proxy.$MethodProxy;
import com.lanritec.platform.integrationcore.client.email.EmailClient;
import com.lanritec.platform.integrationcore.client.email.EmailClientException;
import com.lanritec.platform.integrationcore.client.email.config.EmailProfile;

import java.lang.reflect.Method;

public class EmailClientConnManager$$EnhancerByGuice$$6c4331a8 extends EmailClientConnManager {
  /**
   * Set to true on the first bind attempt even when no callbacks are found, so an instance never
   * binds again later.
   */
  private boolean CGLIB$BOUND;
  /**
   * Callback array for the current thread; when an instance binds, this is checked before the
   * static array.
   */
  private static ThreadLocal CGLIB$THREAD_CALLBACKS;
  private static $Callback[] CGLIB$STATIC_CALLBACKS;
  /**
   * Slots 0 to 5 serve get, equals, hashCode, finalize, toString and clone in that order, matching
   * the array indices copied in CGLIB$BIND_CALLBACKS.
   */
  private $MethodInterceptor CGLIB$CALLBACK_0;
  private $MethodInterceptor CGLIB$CALLBACK_1;
  private $MethodInterceptor CGLIB$CALLBACK_2;
  private $MethodInterceptor CGLIB$CALLBACK_3;
  private $MethodInterceptor CGLIB$CALLBACK_4;
  private $MethodInterceptor CGLIB$CALLBACK_5;
  private static Method CGLIB$get$0$Method;
  private static $MethodProxy CGLIB$get$0$Proxy;
  /**
   * Shared zero-length argument array passed to the interceptor by every override that takes no
   * arguments.
   */
  private static Object[] CGLIB$emptyArgs;
  private static Method CGLIB$equals$1$Method;
  private static $MethodProxy CGLIB$equals$1$Proxy;
  private static Method CGLIB$hashCode$2$Method;
  private static $MethodProxy CGLIB$hashCode$2$Proxy;
  private static Method CGLIB$finalize$3$Method;
  private static $MethodProxy CGLIB$finalize$3$Proxy;
  private static Method CGLIB$toString$4$Method;
  private static $MethodProxy CGLIB$toString$4$Proxy;
  private static Method CGLIB$clone$5$Method;
  private static $MethodProxy CGLIB$clone$5$Proxy;

  /**
   * Runs once from the static initializer; it resolves each method by name and descriptor and
   * creates the MethodProxy an interceptor uses to reach the matching CGLIB$ super-call method.
   */
  static void CGLIB$STATICHOOK3() {
    try {
      CGLIB$THREAD_CALLBACKS = new ThreadLocal();
      CGLIB$emptyArgs = new Object[0];
      Class proxyClass = Class.forName("com.lanritec.platform.integrationcore.client.email.internal.EmailClientConnManager$$EnhancerByGuice$$6c4331a8");
      Class declaringClass;
      // findMethods takes alternating name and descriptor entries, and the result follows their
      // order: index 0 finalize, 1 toString, 2 clone.
      Method[] objectMethods = $ReflectUtils.findMethods(new String[]{"finalize", "()V", "toString", "()Ljava/lang/String;", "clone", "()Ljava/lang/Object;"}, (declaringClass = Class.forName("java.lang.Object")).getDeclaredMethods());
      CGLIB$finalize$3$Method = objectMethods[0];
      CGLIB$finalize$3$Proxy = $MethodProxy.create(declaringClass, proxyClass, "()V", "finalize", "CGLIB$finalize$3");
      CGLIB$toString$4$Method = objectMethods[1];
      CGLIB$toString$4$Proxy = $MethodProxy.create(declaringClass, proxyClass, "()Ljava/lang/String;", "toString", "CGLIB$toString$4");
      CGLIB$clone$5$Method = objectMethods[2];
      CGLIB$clone$5$Proxy = $MethodProxy.create(declaringClass, proxyClass, "()Ljava/lang/Object;", "clone", "CGLIB$clone$5");
      // The same lookup over EmailClientConnManager's declared methods gives index 0 get, 1 equals
      // and 2 hashCode.
      Method[] managerMethods = $ReflectUtils.findMethods(new String[]{"get", "()Lcom/lanritec/platform/integrationcore/client/email/EmailClient;", "equals", "(Ljava/lang/Object;)Z", "hashCode", "()I"}, (declaringClass = Class.forName("com.lanritec.platform.integrationcore.client.email.internal.EmailClientConnManager")).getDeclaredMethods());
      CGLIB$get$0$Method = managerMethods[0];
      CGLIB$get$0$Proxy = $MethodProxy.create(declaringClass, proxyClass, "()Lcom/lanritec/platform/integrationcore/client/email/EmailClient;", "get", "CGLIB$get$0");
      CGLIB$equals$1$Method = managerMethods[1];
      CGLIB$equals$1$Proxy = $MethodProxy.create(declaringClass, proxyClass, "(Ljava/lang/Object;)Z", "equals", "CGLIB$equals$1");
      CGLIB$hashCode$2$Method = managerMethods[2];
      CGLIB$hashCode$2$Proxy = $MethodProxy.create(declaringClass, proxyClass, "()I", "hashCode", "CGLIB$hashCode$2");
    } catch (Throwable thrown) {
      // rethrow$ rethrows the caught Throwable as it is, checked or not, without wrapping it.
      throw rethrow$(thrown);
    }
  }

  /**
   * Plain super call under the name registered with the MethodProxy, so an interceptor that
   * proceeds through the proxy reaches the pooled get without being intercepted again.
   */
  final EmailClient CGLIB$get$0() throws EmailClientException {
    return super.get();
  }

  /**
   * Reads slot 0 and binds if it is empty, then casts the interceptor's result to EmailClient;
   * with no interceptor it calls the synchronized superclass get directly.
   */
  public final EmailClient get() throws EmailClientException {
    $MethodInterceptor interceptor = this.CGLIB$CALLBACK_0;
    if (interceptor == null) {
      CGLIB$BIND_CALLBACKS(this);
      interceptor = this.CGLIB$CALLBACK_0;
    }

    return interceptor != null ? (EmailClient)interceptor.intercept(this, CGLIB$get$0$Method, CGLIB$emptyArgs, CGLIB$get$0$Proxy) : super.get();
  }

  final boolean CGLIB$equals$1(Object other) {
    return super.equals(other);
  }

  public final boolean equals(Object other) {
    $MethodInterceptor interceptor = this.CGLIB$CALLBACK_1;
    if (interceptor == null) {
      CGLIB$BIND_CALLBACKS(this);
      interceptor = this.CGLIB$CALLBACK_1;
    }

    if (interceptor != null) {
      Object result = interceptor.intercept(this, CGLIB$equals$1$Method, new Object[]{other}, CGLIB$equals$1$Proxy);
      // A null result from the interceptor becomes false instead of being unboxed.
      return result == null ? false : (Boolean)result;
    } else {
      return super.equals(other);
    }
  }

  final int CGLIB$hashCode$2() {
    return super.hashCode();
  }

  public final int hashCode() {
    $MethodInterceptor interceptor = this.CGLIB$CALLBACK_2;
    if (interceptor == null) {
      CGLIB$BIND_CALLBACKS(this);
      interceptor = this.CGLIB$CALLBACK_2;
    }

    if (interceptor != null) {
      Object result = interceptor.intercept(this, CGLIB$hashCode$2$Method, CGLIB$emptyArgs, CGLIB$hashCode$2$Proxy);
      // A null result becomes 0, and any Number result is narrowed with intValue.
      return result == null ? 0 : ((Number)result).intValue();
    } else {
      return super.hashCode();
    }
  }

  final void CGLIB$finalize$3() throws Throwable {
    super.finalize();
  }

  protected final void finalize() throws Throwable {
    $MethodInterceptor interceptor = this.CGLIB$CALLBACK_3;
    if (interceptor == null) {
      CGLIB$BIND_CALLBACKS(this);
      interceptor = this.CGLIB$CALLBACK_3;
    }

    if (interceptor != null) {
      interceptor.intercept(this, CGLIB$finalize$3$Method, CGLIB$emptyArgs, CGLIB$finalize$3$Proxy);
    } else {
      super.finalize();
    }
  }

  final String CGLIB$toString$4() {
    return super.toString();
  }

  public final String toString() {
    $MethodInterceptor interceptor = this.CGLIB$CALLBACK_4;
    if (interceptor == null) {
      CGLIB$BIND_CALLBACKS(this);
      interceptor = this.CGLIB$CALLBACK_4;
    }

    return interceptor != null ? (String)interceptor.intercept(this, CGLIB$toString$4$Method, CGLIB$emptyArgs, CGLIB$toString$4$Proxy) : super.toString();
  }

  final Object CGLIB$clone$5() throws CloneNotSupportedException {
    return super.clone();
  }

  protected final Object clone() throws CloneNotSupportedException {
    $MethodInterceptor interceptor = this.CGLIB$CALLBACK_5;
    if (interceptor == null) {
      CGLIB$BIND_CALLBACKS(this);
      interceptor = this.CGLIB$CALLBACK_5;
    }

    return interceptor != null ? interceptor.intercept(this, CGLIB$clone$5$Method, CGLIB$emptyArgs, CGLIB$clone$5$Proxy) : super.clone();
  }

  /**
   * Maps a signature string to its MethodProxy by switching on the string's hashCode and then
   * confirming with equals, because distinct strings can share a hash; for example, "finalize()V"
   * returns the finalize proxy, and a signature not overridden here returns null.
   */
  public static $MethodProxy CGLIB$findMethodProxy($Signature signature) {
    String descriptor = signature.toString();
    switch(descriptor.hashCode()) {
      case -1574182249:
        if (descriptor.equals("finalize()V")) {
          return CGLIB$finalize$3$Proxy;
        }
        break;
      case -508378822:
        if (descriptor.equals("clone()Ljava/lang/Object;")) {
          return CGLIB$clone$5$Proxy;
        }
        break;
      case 124326224:
        if (descriptor.equals("get()Lcom/lanritec/platform/integrationcore/client/email/EmailClient;")) {
          return CGLIB$get$0$Proxy;
        }
        break;
      case 1826985398:
        if (descriptor.equals("equals(Ljava/lang/Object;)Z")) {
          return CGLIB$equals$1$Proxy;
        }
        break;
      case 1913648695:
        if (descriptor.equals("toString()Ljava/lang/String;")) {
          return CGLIB$toString$4$Proxy;
        }
        break;
      case 1984935277:
        if (descriptor.equals("hashCode()I")) {
          return CGLIB$hashCode$2$Proxy;
        }
    }

    return null;
  }

  /**
   * Binds callbacks right after the superclass constructor has stored the profile, so interceptors
   * apply to every call made after construction.
   */
  public EmailClientConnManager$$EnhancerByGuice$$6c4331a8(EmailProfile profile) {
    super(profile);
    CGLIB$BIND_CALLBACKS(this);
  }

  public static void CGLIB$SET_THREAD_CALLBACKS($Callback[] callbacks) {
    CGLIB$THREAD_CALLBACKS.set(callbacks);
  }

  public static void CGLIB$SET_STATIC_CALLBACKS($Callback[] callbacks) {
    CGLIB$STATIC_CALLBACKS = callbacks;
  }

  /**
   * Binds at most once per instance. If neither the thread nor the static callbacks are set, the
   * slots stay null and every override falls back to the superclass.
   */
  private static void CGLIB$BIND_CALLBACKS(Object instance) {
    EmailClientConnManager$$EnhancerByGuice$$6c4331a8 proxy = (EmailClientConnManager$$EnhancerByGuice$$6c4331a8)instance;
    if (!proxy.CGLIB$BOUND) {
      proxy.CGLIB$BOUND = true;
      Object boundCallbacks = CGLIB$THREAD_CALLBACKS.get();
      if (boundCallbacks == null) {
        boundCallbacks = CGLIB$STATIC_CALLBACKS;
        if (boundCallbacks == null) {
          return;
        }
      }

      $Callback[] callbacks = ($Callback[])boundCallbacks;
      // Each element is cast to MethodInterceptor, so the array needs at least six entries, each
      // null or a MethodInterceptor; a shorter array or a different callback type throws here.
      proxy.CGLIB$CALLBACK_5 = ($MethodInterceptor)callbacks[5];
      proxy.CGLIB$CALLBACK_4 = ($MethodInterceptor)callbacks[4];
      proxy.CGLIB$CALLBACK_3 = ($MethodInterceptor)callbacks[3];
      proxy.CGLIB$CALLBACK_2 = ($MethodInterceptor)callbacks[2];
      proxy.CGLIB$CALLBACK_1 = ($MethodInterceptor)callbacks[1];
      proxy.CGLIB$CALLBACK_0 = ($MethodInterceptor)callbacks[0];
    }

  }

  /**
   * Because T is inferred at the call site as an unchecked type, the checked-exception rules let
   * any Throwable be rethrown; the RuntimeException return type only lets callers write throw
   * rethrow$(...).
   */
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }

  static {
    // Fills the Method and proxy fields when the class loads, before any instance can intercept a
    // call.
    CGLIB$STATICHOOK3();
  }
}
