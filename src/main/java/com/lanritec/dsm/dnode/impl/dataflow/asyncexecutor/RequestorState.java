/*
 * Takes a snapshot of six boolean flags on a requestor's thread and can later set back any flag
 * whose value has changed. getInstance keeps one instance per Java thread in a ThreadLocal and
 * rebuilds it when the cached instance belongs to another requestor or to a different requestor
 * thread, so the snapshot is taken when that pairing is first seen. restore runs one Runnable per
 * flag; each compares the current value with the captured one and sets it back if they differ.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

class RequestorState {

  private final static String VERSION = ModuleVersion.register("$Id:$");
  private static LogHelper oLog = QueueProcessorConstants.getLogger();
  private final static ThreadLocal<RequestorState> local = new ThreadLocal<>();

  private final IPRRequestor requestor;
  private final IPRThread thread;
  private final Iterable<Runnable> cachedStates;

  /**
   * After remove, the recursive call creates a fresh instance from the same requestor, which then
   * passes both identity checks.
   */
  static RequestorState getInstance(IPRRequestor requestor) {
    RequestorState instance = local.get();
    if (instance == null) {
      instance = new RequestorState(requestor);
      local.set(instance);
    }
    if (instance.requestor != requestor) {
      oLog.error("Requestors mismatch %s != %s", requestor.getId(), instance.requestor.getId());
      local.remove();
      return getInstance(requestor);
    }
    if (instance.thread != requestor.getThread()) {
      oLog.error("Threads mismatch %s != %s", requestor.getThread(), instance.thread);
      local.remove();
      return getInstance(requestor);
    }
    return instance;
  }

  void restore() {
    cachedStates.forEach(Runnable::run);
  }

  private RequestorState(final IPRRequestor requestor) {
    this.requestor = Objects.requireNonNull(requestor);
    // Throws NullPointerException when the requestor's thread is null or is not an IPRThread.
    this.thread = Optional.of(requestor.getThread())
        .filter(IPRThread.class::isInstance)
        .map(IPRThread.class::cast)
        .orElseThrow(NullPointerException::new);

    // The first four flags use the default predicate b -> !b, so a failed reset is retried only
    // when the captured value was false. The last two use identity, so they are retried only when
    // it was true.
    cachedStates = ImmutableList.of(
        cache("DisableAutoChaining", thread::getDisableAutoChaining, thread::setDisableAutoChaining),
        cache("DisableAutoPopulate", thread::getDisableAutoPopulate, thread::setDisableAutoPopulate),
        cache("DisableDataPageLoading", thread::getDisableDataPageLoading, thread::setDisableDataPageLoading),
        cache("DisableDataPageReLoading", thread::getDisableDataPageReLoading, thread::setDisableDataPageReLoading),
        cache("InferenceEngineEnabled", thread::getInferenceEngineEnabled, thread::setInferenceEngineEnabled, UnaryOperator.identity()),
        cache("JavaPageObjectGenerationEnabled", thread::getJavaPageObjectGenerationEnabled, thread::setJavaPageObjectGenerationEnabled, UnaryOperator.identity())
    );
  }

  private Runnable cache(final String label, final BooleanSupplier getter, final Consumer<Boolean> setter) {
    return cache(label, getter, setter, thread::restoreClipboardDeclarativeProcessing);
  }

  private Runnable cache(final String label, final BooleanSupplier getter, final Consumer<Boolean> setter,
                          UnaryOperator<Boolean> initialValuePredicate) {
    return cache(label, getter, setter, initialValuePredicate, thread::restoreClipboardDeclarativeProcessing);
  }

  private static Runnable cache(final String label, final BooleanSupplier getter, final Consumer<Boolean> setter,
                                final Runnable featureToggle) {
    return cache(label, getter, setter, b -> !b, featureToggle);
  }

  private static Runnable cache(final String label, final BooleanSupplier getter, final Consumer<Boolean> setter,
                                UnaryOperator<Boolean> initialValuePredicate, final Runnable featureToggle) {
    // The value is read once, when the instance is built, so restore always goes back to the
    // values from that moment.
    final boolean initialValue = getter.getAsBoolean();
    return () -> {
      // Flags that still hold their captured value are left alone.
      if (initialValue != getter.getAsBoolean()) {
        oLog.warn("Requestor has corrupted %s flag. Restore to initial value %s.", label, initialValue);
        try {
          setter.accept(initialValue);
        } catch (PRRuntimeException e) {
          // When the predicate is false, the exception is swallowed and the flag keeps its changed
          // value. When it is true, declarative processing is restored and the setter is called
          // again, and a second failure propagates.
          if (initialValuePredicate.apply(initialValue)) {
            oLog.warn("Requestor has corrupted feature toggle. Restore .", e);
            featureToggle.run();
            oLog.info("Requestor has corrupted %s flag. Restore to initial value %s.", label, initialValue);
            setter.accept(initialValue);
          }
        }
      }
    };
  }

}
