package com.lanritec.belvarex.session.internal.mgmt.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IChangeFrame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PageChangeTrackerTest
{
    /** Records the merges and the disposal of a frame */
    private static final class RecordingFrame implements IChangeFrame
    {
        final List<String> log;
        int id;
        boolean disposed;

        RecordingFrame(List<String> aLog) { log = aLog; }
        public void setId(int aId) { id = aId; }
        public int getId() { return id; }
        public void mergeChange(ClipboardPage aSource, ClipboardPage aTarget) { log.add("merge " + id); }
        public void incrementThreadUse() { }
        public void decrementThreadUse() { }
        public boolean isAnyThreadUsing() { return false; }
        public void dispose() { disposed = true; }
        public int getPropertiesCount() { return 0; }
        public int getThreadUseCount() { return 0; }
    }

    @Test
    public void threadCopyCatchesUpWithTheFramesAddedAfterItsOwn()
    {
        PageChangeTracker tracker = new PageChangeTracker();
        List<String> log = new ArrayList<String>();
        tracker.useThread(-1);
        RecordingFrame first = new RecordingFrame(log), second = new RecordingFrame(log);
        assertEquals(1, tracker.addChangeFrame(first));
        assertEquals(2, tracker.addChangeFrame(second));

        assertEquals(2, tracker.mergeChanges(null, null, -1));
        assertEquals("[merge 1, merge 2]", log.toString());
        // No thread is left below frame 2, so frame 1 is no longer needed; the newest stays
        assertTrue(first.disposed);
        assertFalse(second.disposed);

        log.clear();
        assertEquals(2, tracker.mergeChanges(null, null, 2));
        assertTrue(log.isEmpty());
    }

    @Test
    public void frameIsKeptWhileAThreadCopyIsOlder()
    {
        PageChangeTracker tracker = new PageChangeTracker();
        List<String> log = new ArrayList<String>();
        tracker.useThread(-1);
        tracker.useThread(-1);
        RecordingFrame first = new RecordingFrame(log);
        tracker.addChangeFrame(first);
        tracker.addChangeFrame(new RecordingFrame(log));
        tracker.mergeChanges(null, null, -1);
        assertFalse(first.disposed);
        tracker.stopUsing(-1);
        assertTrue(first.disposed);
    }
}
