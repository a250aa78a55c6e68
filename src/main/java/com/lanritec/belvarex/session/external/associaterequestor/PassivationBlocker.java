/*
 * Contract for blocking and releasing passivation after init(String); block and release each come
 * with and without a reason string, and getPassivationBlockerState reports the state as an int.
 */
package com.lanritec.belvarex.session.external.associaterequestor;

public interface PassivationBlocker
{

  void init(String aId);

  boolean attemptToBlockPassivation(String aReason);

  boolean attemptToBlockPassivation();

  void releaseForPassivation(String aReason);

  void releaseForPassivation();

  boolean attemptPassivation();

  void releaseForActiavtion();

  boolean waitForPassivation(int aTimeout);

  void clearForReuse();

  int getPassivationBlockerState();

}
