/*
 * Callback that receives a PublicAPI context when a flush happens.
 */
package com.lanritec.dsm.dnode.api.dataflow;

import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface FlushListener {
  void onFlush(PublicAPI pal);
}
