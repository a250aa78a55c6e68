/*
 * Subclasses EmailListenerDelegateImpl so that seven of its methods and five inherited from Object
 * (finalize, equals, toString, hashCode, clone) are routed through per-instance method
 * interceptors. A static initializer resolves each routed method to a reflective Method and a
 * $MethodProxy once per class load. Each instance then binds twelve interceptors, taken first from
 * a thread-local callback array and otherwise from a class-wide one, either in its constructor or
 * lazily on the first routed call. Each routed method hands its boxed arguments to its
 * interceptor, or calls the superclass directly when no interceptor is bound; a matching CGLIB$
 * method gives the interceptor a path back to the superclass code.
 */
package com.lanritec.platform.integrationengine.internal.email;

import com.google.inject.internal.cglib.core.$ReflectUtils;
import com.google.inject.internal.cglib.core.$Signature;
import com.google.inject.internal.cglib.proxy.$Callback;
import com.google.inject.internal.cglib.proxy.$MethodInterceptor;
import com.google.inject.internal.cglib.proxy.$MethodProxy;
import com.lanritec.belvarex.data.external.PRExecProviderForModules;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.platform.integrationcore.client.email.EmailClientResponse;
import com.lanritec.platform.integrationcore.client.email.PegaEmailMessage;
import com.lanritec.platform.integrationengine.EmailException;
import com.lanritec.platform.integrationengine.client.email.EmailClientConfigBuilderFactory;
import com.lanritec.platform.integrationengine.client.email.EmailClientProxy;
import com.lanritec.platform.integrationengine.client.email.EmailClientProxyFactory;
import com.lanritec.platform.integrationengine.email.EmailListenerRequestorManager;
import com.lanritec.platform.integrationengine.email.MessageStatus;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Every overriding method is final, so a further subclass cannot bypass the interceptor dispatch;
 * the protected ones (getNextUnprocessedRecord, finalize, clone) keep the visibility they are
 * overridden with.
 */
public class EmailListenerDelegateImpl$$EnhancerByGuice$$a02c8bf2 extends EmailListenerDelegateImpl {
    /**
     * Twelve interceptor slots, one per routed method; slot N is filled from index N of the
     * callback array in CGLIB$BIND_CALLBACKS and read only by the method whose name carries the
     * suffix $N (0 for getEmailClientProxyFactory up to 11 for clone).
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
    private $MethodInterceptor CGLIB$CALLBACK_10;
    private $MethodInterceptor CGLIB$CALLBACK_11;
    /**
     * Set once binding has been attempted, even when no callback array was found, so binding runs
     * at most once per instance.
     */
    private boolean CGLIB$BOUND;
    /**
     * Per-thread callback array set through CGLIB$SET_THREAD_CALLBACKS; when present at bind time
     * it takes precedence over CGLIB$STATIC_CALLBACKS. Nothing in this class clears it.
     */
    private static ThreadLocal CGLIB$THREAD_CALLBACKS;
    /**
     * Class-wide fallback callback array, used only when the current thread has none; shared by
     * every instance bound afterwards.
     */
    private static $Callback[] CGLIB$STATIC_CALLBACKS;
    /**
     * Each Method/$MethodProxy pair describes one routed method: the Method is what the
     * interceptor sees as the called method, and the proxy pairs it with the CGLIB$ method of the
     * same suffix so the interceptor can run the superclass code.
     */
    private static Method CGLIB$getEmailClientProxyFactory$0$Method;
    private static $MethodProxy CGLIB$getEmailClientProxyFactory$0$Proxy;
    /**
     * Shared zero-length argument array passed for every routed method that takes no parameters,
     * so no array is built per call.
     */
    private static Object[] CGLIB$emptyArgs;
    private static Method CGLIB$getEmailClientConfigBuilderFactory$1$Method;
    private static $MethodProxy CGLIB$getEmailClientConfigBuilderFactory$1$Proxy;
    private static Method CGLIB$persistMessageStubs$2$Method;
    private static $MethodProxy CGLIB$persistMessageStubs$2$Proxy;
    private static Method CGLIB$updateLogServiceEmailInstance$3$Method;
    private static $MethodProxy CGLIB$updateLogServiceEmailInstance$3$Proxy;
    private static Method CGLIB$getNextUnprocessedMessage$4$Method;
    private static $MethodProxy CGLIB$getNextUnprocessedMessage$4$Proxy;
    private static Method CGLIB$postProcessMessage$5$Method;
    private static $MethodProxy CGLIB$postProcessMessage$5$Proxy;
    private static Method CGLIB$getNextUnprocessedRecord$6$Method;
    private static $MethodProxy CGLIB$getNextUnprocessedRecord$6$Proxy;
    /**
     * The last five pairs describe methods resolved against java.lang.Object rather than
     * EmailListenerDelegateImpl.
     */
    private static Method CGLIB$finalize$7$Method;
    private static $MethodProxy CGLIB$finalize$7$Proxy;
    private static Method CGLIB$equals$8$Method;
    private static $MethodProxy CGLIB$equals$8$Proxy;
    private static Method CGLIB$toString$9$Method;
    private static $MethodProxy CGLIB$toString$9$Proxy;
    private static Method CGLIB$hashCode$10$Method;
    private static $MethodProxy CGLIB$hashCode$10$Proxy;
    private static Method CGLIB$clone$11$Method;
    private static $MethodProxy CGLIB$clone$11$Proxy;

    static {
        // Runs CGLIB$STATICHOOK2 at class initialization, so every Method, $MethodProxy, the
        // thread-local and the empty argument array exist before any instance or routed call.
        CGLIB$STATICHOOK2();
    }

    /**
     * Calls the superclass getter without interception; the $MethodProxy created for suffix 0 is
     * paired with this name, which lets an interceptor reach the original behaviour without
     * re-entering the intercepting override and recursing.
     */
    final EmailClientProxyFactory CGLIB$getEmailClientProxyFactory$0() {
        return super.getEmailClientProxyFactory();
    }

    public final EmailClientProxyFactory getEmailClientProxyFactory() {
        $MethodInterceptor interceptor = this.CGLIB$CALLBACK_0;
        // A null slot means either the constructor has not bound yet (for example the superclass
        // constructor calling this method) or no callbacks were available; binding is attempted
        // here and the slot re-read.
        if (interceptor == null) {
            CGLIB$BIND_CALLBACKS(this);
            interceptor = this.CGLIB$CALLBACK_0;
        }

        // With an interceptor bound, its return value is cast to the declared type, so returning
        // any other type fails with ClassCastException; without one, the superclass getter runs
        // directly.
        return interceptor != null ? (EmailClientProxyFactory) interceptor
                .intercept(this, CGLIB$getEmailClientProxyFactory$0$Method, CGLIB$emptyArgs,
                        CGLIB$getEmailClientProxyFactory$0$Proxy)
                : super.getEmailClientProxyFactory();
    }

    /**
     * Direct superclass call for suffix 1, the target of that method's $MethodProxy.
     */
    final EmailClientConfigBuilderFactory CGLIB$getEmailClientConfigBuilderFactory$1() {
        return super.getEmailClientConfigBuilderFactory();
    }

    /**
     * Same dispatch as getEmailClientProxyFactory, but through slot 1.
     */
    public final EmailClientConfigBuilderFactory getEmailClientConfigBuilderFactory() {
        $MethodInterceptor interceptor = this.CGLIB$CALLBACK_1;
        if (interceptor == null) {
            CGLIB$BIND_CALLBACKS(this);
            interceptor = this.CGLIB$CALLBACK_1;
        }

        return interceptor != null
                ? (EmailClientConfigBuilderFactory) interceptor
                .intercept(this, CGLIB$getEmailClientConfigBuilderFactory$1$Method,
                        CGLIB$emptyArgs,
                        CGLIB$getEmailClientConfigBuilderFactory$1$Proxy)
                : super.getEmailClientConfigBuilderFactory();
    }

    /**
     * Direct superclass call for suffix 2; its EmailException passes through unchanged.
     */
    final EmailClientResponse CGLIB$persistMessageStubs$2(String first, String second,
                                                          PRThread thread,
                                                          EmailClientProxy proxy, int count)
            throws EmailException {
        return super.persistMessageStubs(first, second, thread, proxy, count);
    }

    /**
     * Routed through slot 2; the int count is boxed because the interceptor receives all arguments
     * as an Object array in declaration order.
     */
    public final EmailClientResponse persistMessageStubs(String first, String second, PRThread thread,
                                                         EmailClientProxy proxy, int count)
            throws EmailException {
        $MethodInterceptor interceptor = this.CGLIB$CALLBACK_2;
        if (interceptor == null) {
            CGLIB$BIND_CALLBACKS(this);
            interceptor = this.CGLIB$CALLBACK_2;
        }

        if (interceptor != null) {
            // The array order must match the descriptor used for this method's $MethodProxy, since
            // a call back into the superclass unpacks the arguments by position.
            Object result = interceptor.intercept(this, CGLIB$persistMessageStubs$2$Method,
                    new Object[]{first, second, thread, proxy, new Integer(count)},
                    CGLIB$persistMessageStubs$2$Proxy);
            // A null result from the interceptor is returned as null; any non-response object
            // raises ClassCastException here.
            return (EmailClientResponse) result;
        } else {
            return super.persistMessageStubs(first, second, thread, proxy, count);
        }
    }

    /**
     * Direct superclass call for suffix 3, the target of that method's $MethodProxy.
     */
    final void CGLIB$updateLogServiceEmailInstance$3(ClipboardPage page, Database database,
                                                     MessageStatus status) throws PRException {
        super.updateLogServiceEmailInstance(page, database, status);
    }

    /**
     * Routed through slot 3; as a void method it discards whatever the interceptor returns.
     */
    public final void updateLogServiceEmailInstance(ClipboardPage page, Database database,
                                                    MessageStatus status) throws PRException {
        $MethodInterceptor interceptor = this.CGLIB$CALLBACK_3;
        if (interceptor == null) {
            CGLIB$BIND_CALLBACKS(this);
            interceptor = this.CGLIB$CALLBACK_3;
        }

        if (interceptor != null) {
            interceptor.intercept(this, CGLIB$updateLogServiceEmailInstance$3$Method,
                    new Object[]{page, database, status}, CGLIB$updateLogServiceEmailInstance$3$Proxy);
        } else {
            super.updateLogServiceEmailInstance(page, database, status);
        }
    }

    /**
     * Direct superclass call for suffix 4, passing all seven arguments through.
     */
    final ClipboardPage CGLIB$getNextUnprocessedMessage$4(PRThread thread,
                                                          EmailListenerRequestorManager manager,
                                                          String first, String second, int count,
                                                          EmailClientProxy proxy, boolean flag)
            throws EmailException {
        return super.getNextUnprocessedMessage(thread, manager, first, second, count, proxy, flag);
    }

    /**
     * Routed through slot 4; both primitives are boxed, e.g. count 5 and flag true reach the
     * interceptor as Integer 5 and Boolean true at positions 4 and 6 of the array.
     */
    public final ClipboardPage getNextUnprocessedMessage(PRThread thread,
                                                         EmailListenerRequestorManager manager,
                                                         String first, String second, int count,
                                                         EmailClientProxy proxy, boolean flag)
            throws EmailException {
        $MethodInterceptor interceptor = this.CGLIB$CALLBACK_4;
        if (interceptor == null) {
            CGLIB$BIND_CALLBACKS(this);
            interceptor = this.CGLIB$CALLBACK_4;
        }

        return interceptor != null ? (ClipboardPage) interceptor
                .intercept(this, CGLIB$getNextUnprocessedMessage$4$Method,
                        new Object[]{thread, manager, first, second, new Integer(count), proxy,
                                new Boolean(flag)},
                        CGLIB$getNextUnprocessedMessage$4$Proxy)
                : super.getNextUnprocessedMessage(thread, manager, first, second, count, proxy, flag);
    }

    /**
     * Direct superclass call for suffix 5, the target of that method's $MethodProxy.
     */
    final void CGLIB$postProcessMessage$5(ClipboardPage page, PegaEmailMessage message, PRThread thread,
                                          EmailListenerRequestorManager manager) throws PRException {
        super.postProcessMessage(page, message, thread, manager);
    }

    /**
     * Routed through slot 5; the interceptor's return value is ignored because the method is void.
     */
    public final void postProcessMessage(ClipboardPage page, PegaEmailMessage message,
                                         PRThread thread, EmailListenerRequestorManager manager)
            throws PRException {
        $MethodInterceptor interceptor = this.CGLIB$CALLBACK_5;
        if (interceptor == null) {
            CGLIB$BIND_CALLBACKS(this);
            interceptor = this.CGLIB$CALLBACK_5;
        }

        if (interceptor != null) {
            interceptor.intercept(this, CGLIB$postProcessMessage$5$Method,
                    new Object[]{page, message, thread, manager}, CGLIB$postProcessMessage$5$Proxy);
        } else {
            super.postProcessMessage(page, message, thread, manager);
        }
    }

    /**
     * Direct superclass call for suffix 6; the AtomicInteger is passed as the same object, so
     * changes the superclass makes to it are seen by the caller.
     */
    final ClipboardPage CGLIB$getNextUnprocessedRecord$6(PRThread thread,
                                                         EmailListenerRequestorManager manager,
                                                         String first, String second, int count,
                                                         AtomicInteger counter) throws EmailException {
        return super.getNextUnprocessedRecord(thread, manager, first, second, count, counter);
    }

    /**
     * Routed through slot 6 with the same protected visibility; only count is boxed, the counter
     * object goes into the array as it is.
     */
    protected final ClipboardPage getNextUnprocessedRecord(PRThread thread,
                                                           EmailListenerRequestorManager manager,
                                                           String first, String second, int count,
                                                           AtomicInteger counter)
            throws EmailException {
        $MethodInterceptor interceptor = this.CGLIB$CALLBACK_6;
        if (interceptor == null) {
            CGLIB$BIND_CALLBACKS(this);
            interceptor = this.CGLIB$CALLBACK_6;
        }

        return interceptor != null ? (ClipboardPage) interceptor
                .intercept(this, CGLIB$getNextUnprocessedRecord$6$Method,
                        new Object[]{thread, manager, first, second, new Integer(count), counter},
                        CGLIB$getNextUnprocessedRecord$6$Proxy)
                : super.getNextUnprocessedRecord(thread, manager, first, second, count, counter);
    }

    /**
     * Direct call to the superclass finalize for suffix 7.
     */
    final void CGLIB$finalize$7() throws Throwable {
        super.finalize();
    }

    /**
     * Garbage-collection finalization also passes through slot 7, so a bound interceptor decides
     * whether the superclass finalize runs at all.
     */
    protected final void finalize() throws Throwable {
        $MethodInterceptor interceptor = this.CGLIB$CALLBACK_7;
        if (interceptor == null) {
            CGLIB$BIND_CALLBACKS(this);
            interceptor = this.CGLIB$CALLBACK_7;
        }

        if (interceptor != null) {
            interceptor.intercept(this, CGLIB$finalize$7$Method, CGLIB$emptyArgs,
                    CGLIB$finalize$7$Proxy);
        } else {
            super.finalize();
        }
    }

    /**
     * Direct call to the superclass equals for suffix 8.
     */
    final boolean CGLIB$equals$8(Object other) {
        return super.equals(other);
    }

    /**
     * Routed through slot 8, so identity comparison itself depends on the bound interceptor.
     */
    public final boolean equals(Object other) {
        $MethodInterceptor interceptor = this.CGLIB$CALLBACK_8;
        if (interceptor == null) {
            CGLIB$BIND_CALLBACKS(this);
            interceptor = this.CGLIB$CALLBACK_8;
        }

        if (interceptor != null) {
            Object result = interceptor.intercept(this, CGLIB$equals$8$Method, new Object[]{other},
                    CGLIB$equals$8$Proxy);
            // A null interceptor result is read as false instead of failing on unboxing; a
            // non-Boolean result raises ClassCastException.
            return result == null ? false : ((Boolean) result).booleanValue();
        } else {
            return super.equals(other);
        }
    }

    /**
     * Direct call to the superclass toString for suffix 9.
     */
    final String CGLIB$toString$9() {
        return super.toString();
    }

    /**
     * Routed through slot 9; the result is cast to String.
     */
    public final String toString() {
        $MethodInterceptor interceptor = this.CGLIB$CALLBACK_9;
        if (interceptor == null) {
            CGLIB$BIND_CALLBACKS(this);
            interceptor = this.CGLIB$CALLBACK_9;
        }

        return interceptor != null
                ? (String) interceptor
                .intercept(this, CGLIB$toString$9$Method, CGLIB$emptyArgs, CGLIB$toString$9$Proxy)
                : super.toString();
    }

    /**
     * Direct call to the superclass hashCode for suffix 10.
     */
    final int CGLIB$hashCode$10() {
        return super.hashCode();
    }

    /**
     * Routed through slot 10, so hash-based collections see whatever the interceptor produces.
     */
    public final int hashCode() {
        $MethodInterceptor interceptor = this.CGLIB$CALLBACK_10;
        if (interceptor == null) {
            CGLIB$BIND_CALLBACKS(this);
            interceptor = this.CGLIB$CALLBACK_10;
        }

        if (interceptor != null) {
            Object result = interceptor.intercept(this, CGLIB$hashCode$10$Method, CGLIB$emptyArgs,
                    CGLIB$hashCode$10$Proxy);
            // A null result becomes 0, and any Number is accepted and narrowed: a Long 4294967297
            // returns 1, because intValue keeps only the low 32 bits.
            return result == null ? 0 : ((Number) result).intValue();
        } else {
            return super.hashCode();
        }
    }

    /**
     * Direct call to the superclass clone for suffix 11; it can throw CloneNotSupportedException.
     */
    final Object CGLIB$clone$11() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Routed through slot 11; the interceptor result is returned as an Object without a cast.
     */
    protected final Object clone() throws CloneNotSupportedException {
        $MethodInterceptor interceptor = this.CGLIB$CALLBACK_11;
        if (interceptor == null) {
            CGLIB$BIND_CALLBACKS(this);
            interceptor = this.CGLIB$CALLBACK_11;
        }

        return interceptor != null ? interceptor.intercept(this, CGLIB$clone$11$Method, CGLIB$emptyArgs,
                CGLIB$clone$11$Proxy) : super.clone();
    }

    /**
     * Maps a method name plus JVM descriptor (for example "hashCode()I") to the matching
     * $MethodProxy, or null when the signature is not one of the twelve routed methods.
     */
    public static $MethodProxy CGLIB$findMethodProxy($Signature signature) {
        String signatureString = signature.toString();
        // Switching on the string's hash picks a single candidate case quickly; the equals check
        // inside each case confirms it, since different strings can share a hash code.
        switch (signatureString.hashCode()) {
            case -2031417715:
                // A hash match with a different string breaks out of the switch and ends at the
                // null return rather than falling into the next case.
                if (signatureString.equals(
                        "postProcessMessage(Lcom/lanritec/belvarex/pub/clipboard/ClipboardPage;Lcom/lanritec/platform/integrationcore/client/email/PegaEmailMessage;Lcom/lanritec/belvarex/pub/context/PRThread;Lcom/lanritec/platform/integrationengine/email/EmailListenerRequestorManager;)V")) {
                    return CGLIB$postProcessMessage$5$Proxy;
                }
                break;
            case -1574182249:
                if (signatureString.equals("finalize()V")) {
                    return CGLIB$finalize$7$Proxy;
                }
                break;
            case -1242350969:
                if (signatureString.equals(
                        "updateLogServiceEmailInstance(Lcom/lanritec/belvarex/pub/clipboard/ClipboardPage;Lcom/lanritec/belvarex/pub/database/Database;Lcom/lanritec/platform/integrationengine/email/MessageStatus;)V")) {
                    return CGLIB$updateLogServiceEmailInstance$3$Proxy;
                }
                break;
            case -508378822:
                if (signatureString.equals("clone()Ljava/lang/Object;")) {
                    return CGLIB$clone$11$Proxy;
                }
                break;
            case -396670657:
                if (signatureString.equals(
                        "getNextUnprocessedRecord(Lcom/lanritec/belvarex/pub/context/PRThread;Lcom/lanritec/platform/integrationengine/email/EmailListenerRequestorManager;Ljava/lang/String;Ljava/lang/String;ILjava/util/concurrent/atomic/AtomicInteger;)Lcom/lanritec/belvarex/pub/clipboard/ClipboardPage;")) {
                    return CGLIB$getNextUnprocessedRecord$6$Proxy;
                }
                break;
            case 719740046:
                if (signatureString.equals(
                        "getEmailClientConfigBuilderFactory()Lcom/lanritec/platform/integrationengine/client/email/EmailClientConfigBuilderFactory;")) {
                    return CGLIB$getEmailClientConfigBuilderFactory$1$Proxy;
                }
                break;
            case 1078787694:
                if (signatureString.equals(
                        "getEmailClientProxyFactory()Lcom/lanritec/platform/integrationengine/client/email/EmailClientProxyFactory;")) {
                    return CGLIB$getEmailClientProxyFactory$0$Proxy;
                }
                break;
            case 1359206371:
                if (signatureString.equals(
                        "getNextUnprocessedMessage(Lcom/lanritec/belvarex/pub/context/PRThread;Lcom/lanritec/platform/integrationengine/email/EmailListenerRequestorManager;Ljava/lang/String;Ljava/lang/String;ILcom/lanritec/platform/integrationengine/client/email/EmailClientProxy;Z)Lcom/lanritec/belvarex/pub/clipboard/ClipboardPage;")) {
                    return CGLIB$getNextUnprocessedMessage$4$Proxy;
                }
                break;
            case 1826985398:
                if (signatureString.equals("equals(Ljava/lang/Object;)Z")) {
                    return CGLIB$equals$8$Proxy;
                }
                break;
            case 1913648695:
                if (signatureString.equals("toString()Ljava/lang/String;")) {
                    return CGLIB$toString$9$Proxy;
                }
                break;
            case 1984935277:
                if (signatureString.equals("hashCode()I")) {
                    return CGLIB$hashCode$10$Proxy;
                }
                break;
            case 2096960510:
                if (signatureString.equals(
                        "persistMessageStubs(Ljava/lang/String;Ljava/lang/String;Lcom/lanritec/belvarex/pub/context/PRThread;Lcom/lanritec/platform/integrationengine/client/email/EmailClientProxy;I)Lcom/lanritec/platform/integrationcore/client/email/EmailClientResponse;")) {
                    return CGLIB$persistMessageStubs$2$Proxy;
                }
        }

        // Signatures not routed here, including overloads with different parameter types, yield
        // null.
        return null;
    }

    /**
     * Takes the same six dependencies as the superclass constructor and forwards them unchanged,
     * so dependency injection can build this subclass wherever it would build
     * EmailListenerDelegateImpl.
     */
    public EmailListenerDelegateImpl$$EnhancerByGuice$$a02c8bf2(LogServiceEmail logServiceEmail,
                                                                PRExecProviderForModules execProvider,
                                                                EmailClientProxyFactory proxyFactory,
                                                                EmailClientConfigBuilderFactory configBuilderFactory,
                                                                PRStringFormatWrapper formatWrapper,
                                                                ThrottlingExceptionMatcher exceptionMatcher) {
        // The superclass constructor runs before binding; any routed method it calls binds lazily
        // through the null check in that method.
        super(logServiceEmail, execProvider, proxyFactory, configBuilderFactory, formatWrapper, exceptionMatcher);
        // Binds interceptors from the current thread's array, or from the class-wide one,
        // immediately after construction; if CGLIB$SET_THREAD_CALLBACKS was called on this thread
        // beforehand, that array wins.
        CGLIB$BIND_CALLBACKS(this);
    }

    /**
     * Stores the array for the calling thread only; other threads still fall back to
     * CGLIB$STATIC_CALLBACKS.
     */
    public static void CGLIB$SET_THREAD_CALLBACKS($Callback[] callbacks) {
        CGLIB$THREAD_CALLBACKS.set(callbacks);
    }

    /**
     * Replaces the class-wide fallback; instances that are already bound keep their interceptors.
     */
    public static void CGLIB$SET_STATIC_CALLBACKS($Callback[] callbacks) {
        CGLIB$STATIC_CALLBACKS = callbacks;
    }

    /**
     * Copies the twelve interceptors into the instance fields the first time it runs for an
     * instance; later calls return at once because CGLIB$BOUND is already set.
     */
    private static final void CGLIB$BIND_CALLBACKS(Object target) {
        EmailListenerDelegateImpl$$EnhancerByGuice$$a02c8bf2 enhanced = (EmailListenerDelegateImpl$$EnhancerByGuice$$a02c8bf2) target;
        if (!enhanced.CGLIB$BOUND) {
            // The flag is set before looking for callbacks, so an instance created when neither
            // source is available stays without interceptors: every later routed call sees a null
            // slot, attempts binding, finds it done, and runs the superclass method.
            enhanced.CGLIB$BOUND = true;
            // The thread-local value is checked first; the static array is consulted only when it
            // is null.
            Object callbackSource = CGLIB$THREAD_CALLBACKS.get();
            if (callbackSource == null) {
                callbackSource = CGLIB$STATIC_CALLBACKS;
                // With no callback source at all, the fields remain null and dispatch falls back
                // to the superclass.
                if (callbackSource == null) {
                    return;
                }
            }

            // The array must have at least twelve entries and each must be a $MethodInterceptor; a
            // shorter array throws ArrayIndexOutOfBoundsException and another callback type throws
            // ClassCastException, after CGLIB$BOUND is already true.
            $Callback[] callbacks = (($Callback[]) callbackSource);
            // Assigning the highest index first means a too-short array fails before any slot is
            // filled, leaving the instance with no interceptors at all.
            enhanced.CGLIB$CALLBACK_11 = (($MethodInterceptor) callbacks[11]);
            enhanced.CGLIB$CALLBACK_10 = (($MethodInterceptor) callbacks[10]);
            enhanced.CGLIB$CALLBACK_9 = (($MethodInterceptor) callbacks[9]);
            enhanced.CGLIB$CALLBACK_8 = (($MethodInterceptor) callbacks[8]);
            enhanced.CGLIB$CALLBACK_7 = (($MethodInterceptor) callbacks[7]);
            enhanced.CGLIB$CALLBACK_6 = (($MethodInterceptor) callbacks[6]);
            enhanced.CGLIB$CALLBACK_5 = (($MethodInterceptor) callbacks[5]);
            enhanced.CGLIB$CALLBACK_4 = (($MethodInterceptor) callbacks[4]);
            enhanced.CGLIB$CALLBACK_3 = (($MethodInterceptor) callbacks[3]);
            enhanced.CGLIB$CALLBACK_2 = (($MethodInterceptor) callbacks[2]);
            enhanced.CGLIB$CALLBACK_1 = (($MethodInterceptor) callbacks[1]);
            enhanced.CGLIB$CALLBACK_0 = (($MethodInterceptor) callbacks[0]);
        }

    }

    /**
     * Resolves every routed method once: finds the reflective Method on its declaring class and
     * creates a $MethodProxy pairing it with this class's CGLIB$ method of the same suffix.
     */
    static void CGLIB$STATICHOOK2() {
        try {
            // The thread-local is created here, before any instance can be built, because
            // CGLIB$BIND_CALLBACKS reads it without a null check.
            CGLIB$THREAD_CALLBACKS = new ThreadLocal();
            CGLIB$emptyArgs = new Object[0];
            // The class looks itself up by name, so the string must match the class's own name
            // exactly or class initialization fails.
            Class enhancedClass = Class.forName("com.lanritec.platform.integrationengine.internal.email.EmailListenerDelegateImpl$$EnhancerByGuice$$a02c8bf2");
            Class declaringClass;
            // findMethods takes name/descriptor pairs and returns matching Methods in pair order,
            // so methods[0] through methods[6] line up with suffixes 0 to 6 only while the seven
            // pairs stay in this order.
            Method[] methods = $ReflectUtils.findMethods(new String[]{"getEmailClientProxyFactory",
                    "()Lcom/lanritec/platform/integrationengine/client/email/EmailClientProxyFactory;",
                    "getEmailClientConfigBuilderFactory",
                    "()Lcom/lanritec/platform/integrationengine/client/email/EmailClientConfigBuilderFactory;",
                    "persistMessageStubs",
                    "(Ljava/lang/String;Ljava/lang/String;Lcom/lanritec/belvarex/pub/context/PRThread;Lcom/lanritec/platform/integrationengine/client/email/EmailClientProxy;I)Lcom/lanritec/platform/integrationcore/client/email/EmailClientResponse;",
                    "updateLogServiceEmailInstance",
                    "(Lcom/lanritec/belvarex/pub/clipboard/ClipboardPage;Lcom/lanritec/belvarex/pub/database/Database;Lcom/lanritec/platform/integrationengine/email/MessageStatus;)V",
                    "getNextUnprocessedMessage",
                    "(Lcom/lanritec/belvarex/pub/context/PRThread;Lcom/lanritec/platform/integrationengine/email/EmailListenerRequestorManager;Ljava/lang/String;Ljava/lang/String;ILcom/lanritec/platform/integrationengine/client/email/EmailClientProxy;Z)Lcom/lanritec/belvarex/pub/clipboard/ClipboardPage;",
                    "postProcessMessage",
                    "(Lcom/lanritec/belvarex/pub/clipboard/ClipboardPage;Lcom/lanritec/platform/integrationcore/client/email/PegaEmailMessage;Lcom/lanritec/belvarex/pub/context/PRThread;Lcom/lanritec/platform/integrationengine/email/EmailListenerRequestorManager;)V",
                    "getNextUnprocessedRecord",
                    "(Lcom/lanritec/belvarex/pub/context/PRThread;Lcom/lanritec/platform/integrationengine/email/EmailListenerRequestorManager;Ljava/lang/String;Ljava/lang/String;ILjava/util/concurrent/atomic/AtomicInteger;)Lcom/lanritec/belvarex/pub/clipboard/ClipboardPage;"},
                    (declaringClass = Class.forName("com.lanritec.platform.integrationengine.internal.email.EmailListenerDelegateImpl"))
                    .getDeclaredMethods());
            // The descriptor and the two names given to each $MethodProxy must match the routed
            // method and its CGLIB$ partner; a mismatch leaves the interceptor unable to call
            // through to the superclass.
            CGLIB$getEmailClientProxyFactory$0$Method = methods[0];
            CGLIB$getEmailClientProxyFactory$0$Proxy = $MethodProxy
                    .create(declaringClass, enhancedClass, "()Lcom/lanritec/platform/integrationengine/client/email/EmailClientProxyFactory;",
                            "getEmailClientProxyFactory",
                            "CGLIB$getEmailClientProxyFactory$0");
            CGLIB$getEmailClientConfigBuilderFactory$1$Method = methods[1];
            CGLIB$getEmailClientConfigBuilderFactory$1$Proxy = $MethodProxy
                    .create(declaringClass, enhancedClass, "()Lcom/lanritec/platform/integrationengine/client/email/EmailClientConfigBuilderFactory;",
                            "getEmailClientConfigBuilderFactory",
                            "CGLIB$getEmailClientConfigBuilderFactory$1");
            CGLIB$persistMessageStubs$2$Method = methods[2];
            CGLIB$persistMessageStubs$2$Proxy = $MethodProxy.create(declaringClass, enhancedClass,
                    "(Ljava/lang/String;Ljava/lang/String;Lcom/lanritec/belvarex/pub/context/PRThread;Lcom/lanritec/platform/integrationengine/client/email/EmailClientProxy;I)Lcom/lanritec/platform/integrationcore/client/email/EmailClientResponse;",
                    "persistMessageStubs", "CGLIB$persistMessageStubs$2");
            CGLIB$updateLogServiceEmailInstance$3$Method = methods[3];
            CGLIB$updateLogServiceEmailInstance$3$Proxy = $MethodProxy
                    .create(declaringClass, enhancedClass, "(Lcom/lanritec/belvarex/pub/clipboard/ClipboardPage;Lcom/lanritec/belvarex/pub/database/Database;Lcom/lanritec/platform/integrationengine/email/MessageStatus;)V",
                            "updateLogServiceEmailInstance",
                            "CGLIB$updateLogServiceEmailInstance$3");
            CGLIB$getNextUnprocessedMessage$4$Method = methods[4];
            CGLIB$getNextUnprocessedMessage$4$Proxy = $MethodProxy.create(declaringClass, enhancedClass,
                    "(Lcom/lanritec/belvarex/pub/context/PRThread;Lcom/lanritec/platform/integrationengine/email/EmailListenerRequestorManager;Ljava/lang/String;Ljava/lang/String;ILcom/lanritec/platform/integrationengine/client/email/EmailClientProxy;Z)Lcom/lanritec/belvarex/pub/clipboard/ClipboardPage;",
                    "getNextUnprocessedMessage", "CGLIB$getNextUnprocessedMessage$4");
            CGLIB$postProcessMessage$5$Method = methods[5];
            CGLIB$postProcessMessage$5$Proxy = $MethodProxy.create(declaringClass, enhancedClass,
                    "(Lcom/lanritec/belvarex/pub/clipboard/ClipboardPage;Lcom/lanritec/platform/integrationcore/client/email/PegaEmailMessage;Lcom/lanritec/belvarex/pub/context/PRThread;Lcom/lanritec/platform/integrationengine/email/EmailListenerRequestorManager;)V",
                    "postProcessMessage", "CGLIB$postProcessMessage$5");
            CGLIB$getNextUnprocessedRecord$6$Method = methods[6];
            CGLIB$getNextUnprocessedRecord$6$Proxy = $MethodProxy.create(declaringClass, enhancedClass,
                    "(Lcom/lanritec/belvarex/pub/context/PRThread;Lcom/lanritec/platform/integrationengine/email/EmailListenerRequestorManager;Ljava/lang/String;Ljava/lang/String;ILjava/util/concurrent/atomic/AtomicInteger;)Lcom/lanritec/belvarex/pub/clipboard/ClipboardPage;",
                    "getNextUnprocessedRecord", "CGLIB$getNextUnprocessedRecord$6");
            // A second lookup against java.lang.Object's declared methods fills suffixes 7 to 11,
            // again in pair order.
            methods = $ReflectUtils
                    .findMethods(new String[]{"finalize", "()V", "equals", "(Ljava/lang/Object;)Z",
                                    "toString", "()Ljava/lang/String;", "hashCode", "()I", "clone",
                                    "()Ljava/lang/Object;"},
                            (declaringClass = Class.forName("java.lang.Object")).getDeclaredMethods());
            // methods now holds the Object results, so index 0 here is finalize, not the first
            // delegate method.
            CGLIB$finalize$7$Method = methods[0];
            CGLIB$finalize$7$Proxy = $MethodProxy.create(declaringClass, enhancedClass, "()V", "finalize", "CGLIB$finalize$7");
            CGLIB$equals$8$Method = methods[1];
            CGLIB$equals$8$Proxy = $MethodProxy.create(declaringClass, enhancedClass, "(Ljava/lang/Object;)Z", "equals",
                    "CGLIB$equals$8");
            CGLIB$toString$9$Method = methods[2];
            CGLIB$toString$9$Proxy = $MethodProxy.create(declaringClass, enhancedClass, "()Ljava/lang/String;", "toString",
                    "CGLIB$toString$9");
            CGLIB$hashCode$10$Method = methods[3];
            CGLIB$hashCode$10$Proxy = $MethodProxy.create(declaringClass, enhancedClass, "()I", "hashCode",
                    "CGLIB$hashCode$10");
            CGLIB$clone$11$Method = methods[4];
            CGLIB$clone$11$Proxy = $MethodProxy.create(declaringClass, enhancedClass, "()Ljava/lang/Object;", "clone",
                    "CGLIB$clone$11");
        } catch (Throwable undeclared) {
            // Any failure during static setup, such as a class not found by name, is rethrown
            // unchecked; escaping a static initializer, it surfaces to the first user of the class
            // as ExceptionInInitializerError.
            throw rethrow$(undeclared);
        }
    }

    // Rethrows any throwable unchecked, bypassing checked-exception declarations.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is erased and never checked at run time, so the original throwable,
        // checked or not, propagates as it is.
        throw (T) thrown;
    }
}
