package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

/**
 * The Interface PRThreadState.
 *
 * The PRThreadState is externally loadable and allows you to modify the behaviour of of the IPRThread during passivation and activation.
 * You can modify what gets written to and restored from the stream.  
 *
 */
public interface PRThreadState
{
  /**
   * Source version identifier, registered with ModuleVersion.
   */
  static final String VERSION = ModuleVersion.register( "$Id: PRThreadState.java 89183 2014-05-13 12:26:01Z UserDelta $" );

  /** Called by the thread when it is 'checked back into the cache'.
   * Restore the state back to it's "bare metal" operation, free all resources.  The state will be externally persisted.
   */
  void clearForReuse();

  /** Is the last call to the state before it is disposed.
   * Restore the state back to it's "bare metal" operation, free all resources.   The state is about to be garbage collected.
   */
  void clearForDisposal();

  /** Saved the state into the sav Map.  Call user exits.
   * 
   * @return Map The Map of state values to be saved.
   */
  Map passivate();  // allow state subclasses to save state.

  /** Restore the state from the sav map.  Call user exits.
   * 
   * @param saved The Map holding the previously saved state.
   */
  void activate(Map saved);  // allow state subclasses to restore state.

  /**
   * Used to configure the thread according to the behavior of the requestor before it gets into use does not change the thread at run time
   */
  void configureThread();
  
  /** Example definition of a unit of work to be executed on a thread.
   *
   */
  interface ThreadAction {
    /**
     * Performs some action.
     */
    Object action();
  }

  /**
   * Engine facility settings that can be applied to a thread and later restored.
   */
  enum EngineFacilityState {
    /**
     * Each constant applies one engine setting through makeItSo and returns the previous value.
     * Pass that value to unwind on the same thread to restore it. Calls should be paired, and
     * nested pairs unwound in reverse order.
     */
    AUTOPOPULATE_DISABLED() {
      @Override
      Boolean makeItSo(IPRThread thread) {
        // The previous value is read before the setter runs, so unwind can restore exactly what
        // was there before.
        Boolean returnval = thread.getDisableAutoPopulate();
        thread.setDisableAutoPopulate(true);

        return returnval;
      }
      @Override
      void unwind(Boolean previousState, IPRThread thread) {
        thread.setDisableAutoPopulate(previousState);
      }
    },
    /**
     * AUTOCHAIN_ENABLED works by clearing the "disable" flag, so the value it saves is a disable
     * flag and not an enable flag.
     */
    AUTOCHAIN_ENABLED() {
      @Override
      Boolean makeItSo(IPRThread thread) {
        Boolean returnval = thread.getDisableAutoChaining();
        thread.setDisableAutoChaining(false);

        return returnval;
      }
      @Override
      void unwind(Boolean previousState, IPRThread thread) {
        thread.setDisableAutoChaining(previousState);
      }
    },
    /**
     * AUTOCHAIN_DISABLED uses the same flag as AUTOCHAIN_ENABLED, set to the opposite value. Both
     * save and restore the disable flag itself.
     */
    AUTOCHAIN_DISABLED() {
      @Override
      Boolean makeItSo(IPRThread thread) {
        Boolean returnval = thread.getDisableAutoChaining();
        thread.setDisableAutoChaining(true);

        return returnval;
      }
      @Override
      void unwind(Boolean previousState, IPRThread thread) {
        thread.setDisableAutoChaining(previousState);
      }
    },
    /**
     * Unlike the autochain constants, the inference engine flag is stored as an "enabled" flag. It
     * is set directly rather than inverted.
     */
    INFENGINE_ENABLED() {
      @Override
      Boolean makeItSo(IPRThread thread) {
        Boolean returnval = thread.getInferenceEngineEnabled();
        thread.setInferenceEngineEnabled(true);

        return returnval;
      }
      @Override
      void unwind(Boolean previousState, IPRThread thread) {
        thread.setInferenceEngineEnabled(previousState);
      }
    },
    INFENGINE_DISABLED() {
      @Override
      Boolean makeItSo(IPRThread thread) {
        Boolean returnval = thread.getInferenceEngineEnabled();
        thread.setInferenceEngineEnabled(false);

        return returnval;
      }
      @Override
      void unwind(Boolean previousState, IPRThread thread) {
        thread.setInferenceEngineEnabled(previousState);
      }
    },
    /**
     * Conclusion cache lookup is held as a "disable" flag, so enabling it means setting that flag
     * to false.
     */
    CONCLUSIONCCACHE_ENABLED() {
      @Override
      Boolean makeItSo(IPRThread thread) {
        Boolean returnval = thread.getDisableConclusionCacheLookup();
        thread.setDisableConclusionCacheLookup(false);

        return returnval;
      }
      @Override
      void unwind(Boolean previousState, IPRThread thread) {
        thread.setDisableConclusionCacheLookup(previousState);
      }
    },
    CONCLUSIONCACHE_DISABLED() {
      @Override
      Boolean makeItSo(IPRThread thread) {
        Boolean returnval = thread.getDisableConclusionCacheLookup();
        thread.setDisableConclusionCacheLookup(true);

        return returnval;
      }
      @Override
      void unwind(Boolean previousState, IPRThread thread) {
        thread.setDisableConclusionCacheLookup(previousState);
      }
    },
    /**
     * Change tracking is held as an "enabled" flag and is set directly.
     */
    CHANGETRACKING_ENABLED() {
      @Override
      Boolean makeItSo(IPRThread thread) {
        Boolean returnval = thread.getChangeTrackingEnabled();
        thread.setChangeTrackingEnabled(true);

        return returnval;
      }
      @Override
      void unwind(Boolean previousState, IPRThread thread) {
        thread.setChangeTrackingEnabled(previousState);
      }
    },
    CHANGETRACKING_DISABLED() {
      @Override
      Boolean makeItSo(IPRThread thread) {
        Boolean returnval = thread.getChangeTrackingEnabled();
        thread.setChangeTrackingEnabled(false);

        return returnval;
      }
      @Override
      void unwind(Boolean previousState, IPRThread thread) {
        thread.setChangeTrackingEnabled(previousState);
      }
    },
    /**
     * Applying this constant turns data page reloading off. unwind puts back whatever setting the
     * thread had before.
     */
    DATAPAGE_RELOAD_DISABLED() {
      @Override
      Boolean makeItSo(IPRThread thread) {
        Boolean disableDataPageReLoading = thread.getDisableDataPageReLoading();
        thread.setDisableDataPageReLoading(true);
        return disableDataPageReLoading;
      }
      @Override
      void unwind(Boolean previousState, IPRThread thread) {
        thread.setDisableDataPageReLoading(previousState);
      }
    };
    /**
     * Overriding implementations return the current state of the attribute they set, then set it as the
     * constant requires.
     * @param thread - The thread to apply the setting on.
     * @return The current value of the setting in question before changing it.
     */
    abstract Boolean makeItSo(IPRThread thread);

    /**
     * Overriding implementations set the facility back to its previous state for the thread in question.
     * @param previousState - The previous value for the enable/disabled state of the setting to reset.
     * @param thread - The thread to unwind
     */
    abstract void unwind(Boolean previousState, IPRThread thread);
  }
} //End of PRThreadState Interface.
