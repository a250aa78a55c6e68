/*
 * Callback that receives a PublicAPI context and a flag for whether a pulse started.
 */
package com.lanritec.dsm.dnode.api.dataflow;

import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface PulseListener {
  void onPulse(PublicAPI pal, boolean pulseStarted);
}
