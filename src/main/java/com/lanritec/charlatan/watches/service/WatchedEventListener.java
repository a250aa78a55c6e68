/*
 * Callback that receives a watched event, with a flag telling whether the event comes from
 * replaying a write request.
 */
package com.lanritec.charlatan.watches.service;

import com.lanritec.charlatan.watches.bean.WatchedEvent;

public interface WatchedEventListener {
    void processWatchedEvent(WatchedEvent we, boolean replayWriteRequest);

}
