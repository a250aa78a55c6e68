package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

/**
 * The Interface PRRequestorState.
 *
 * The PRRequestorState is externally loadable and allows you to modify the behavior of of the IPRRequestor during passivation and activation.
 * You can modify what gets written to and restored from the stream.  
 * 
 * To affect the state during a change of thread during one invocation of process, override the activate and passivate methods.
 */
public interface PRRequestorState
{
  /**
   * Source version identifier, registered with ModuleVersion.
   */
  static final String VERSION = ModuleVersion.register( "$Id: PRRequestorState.java 28680 2012-06-04 11:39:03Z UserBravo $" );

  /** Called by the requestor when it is 'checked back into the cache'.
   * Restore the state back to it's "bare metal" operation, free all resources.  The state will be externally persisted.
   */
  void clearForReuse();

  /** Is the last call to the state before it is disposed.
   * Restore the state back to it's "bare metal" operation, free all resources.   The state is about to be garbage collected.
   */
  void clearForDisposal();

  /** Restore the state from the sav map.  Call user exits.
   * 
   * @param saved The Map holding the previously saved state.
   */
  void activate(Map saved);  // allow state subclasses to restore state.

  /** Saved the state into the sav Map.  Call user exits.
   * 
   * @return Map The Map of state values to be saved.
   */
  Map passivate();  // allow state subclasses to save state.

  /** 
  * Called after the thread setup is complete, but before it has been initialized. 
  */
  void onBeforeInitCompletes();
} //End of PRRequestorState Interface.
