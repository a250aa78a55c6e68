/*
 * Callback pair registered through Session.addListener, one for entering safe mode and one for
 * leaving it.
 */
package com.lanritec.platform.serviceregistry.session;

public interface SafeModeListener
{
  void onSafeMode();

  void onSafeModeExit();
}
