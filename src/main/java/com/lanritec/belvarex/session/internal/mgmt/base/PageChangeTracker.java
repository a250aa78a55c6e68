/*
 * Frame ids only grow, from 1, until clearForReuse starts them again. A thread registers through
 * useThread at the id its copy is current to and leaves through stopUsing. mergeChanges moves a
 * thread forward by doing both. Every change to registrations or frames runs pruneFrames, which
 * keeps the frames some registered thread still lacks plus the newest. All methods synchronise on
 * the tracker, so frames and counts change together.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IChangeFrame;
import com.lanritec.belvarex.session.external.mgmt.IPageChangeTracker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Change frames of a multi-threaded requestor's shared requestor page. Each frame merged in by a
 * thread gets the next id; a thread's local copy of the page is current up to a frame id, and
 * catching up applies the frames after it. A frame is dropped once no thread is at an id below it.
 */
public class PageChangeTracker implements IPageChangeTracker
{
    /** Frame id -> frame, in id order */
    private final TreeMap<Integer, IChangeFrame> mFrames = new TreeMap<Integer, IChangeFrame>();

    /** Frame id -> number of threads whose copy is current up to that id (-1: a copy made before any frame) */
    private final Map<Integer, Integer> mThreadsAtFrame = new HashMap<Integer, Integer>();

    private int mLastFrameId = 0;

    /**
     * Applies to the thread's copy the frames added after the one it is current to.
     * @param local the shared requestor page
     * @param remote the thread's local copy
     * @param mergeMode the frame id the copy is current to
     * @return the frame id the copy is now current to
     */
    @Override
    public synchronized int mergeChanges(ClipboardPage local, ClipboardPage remote, int mergeMode)
    {
        for (IChangeFrame frame : mFrames.tailMap(mergeMode, false).values())
        {
            frame.mergeChange(local, remote);
        }
        // Example: a copy at 2, with frames 3, 4 and 5 present, gets all three applied and moves
        // to 5; with no frames left the copy keeps its id.
        int newFrameId = mFrames.isEmpty() ? mergeMode : Math.max(mergeMode, mFrames.lastKey());
        if (newFrameId != mergeMode)
        {
            // The move is recorded only when the id changed, so a thread that is already current
            // keeps a single registration.
            useThread(newFrameId);
            stopUsing(mergeMode);
        }
        return newFrameId;
    }

    @Override
    public synchronized int addChangeFrame(IChangeFrame remoteFrame)
    {
        int id = ++mLastFrameId;
        remoteFrame.setId(id);
        mFrames.put(id, remoteFrame);
        pruneFrames();
        return id;
    }

    @Override
    public synchronized void useThread(int senderThreadId)
    {
        Integer count = mThreadsAtFrame.get(senderThreadId);
        mThreadsAtFrame.put(senderThreadId, count == null ? 1 : count + 1);
        IChangeFrame frame = mFrames.get(senderThreadId);
        // There may be no frame for the id, as for -1 or a pruned frame; then only the count
        // changes.
        if (frame != null) frame.incrementThreadUse();
    }

    @Override
    public synchronized void stopUsing(int senderThreadId)
    {
        Integer count = mThreadsAtFrame.get(senderThreadId);
        // An id that was never registered is ignored, so a count never drops below one or gets
        // removed twice.
        if (count == null) return;
        if (count > 1) mThreadsAtFrame.put(senderThreadId, count - 1);
        else mThreadsAtFrame.remove(senderThreadId);
        IChangeFrame frame = mFrames.get(senderThreadId);
        if (frame != null) frame.decrementThreadUse();
        // The oldest registered id may have risen, letting more frames go.
        pruneFrames();
    }

    /** Drops the frames that every thread's copy already holds */
    private void pruneFrames()
    {
        int oldestInUse = Integer.MAX_VALUE;
        for (Integer id : mThreadsAtFrame.keySet()) oldestInUse = Math.min(oldestInUse, id);
        // The newest frame stays: the shared page carries its id, and a thread copying the page
        // later starts from it
        int bound = (oldestInUse == Integer.MAX_VALUE) ? mLastFrameId : Math.min(oldestInUse + 1, mLastFrameId);
        // Example: with frames 1 to 5 and threads at 2 and 4, the bound is 3 and this view holds 1
        // and 2. With no threads the bound is 5, so only frame 5 stays. A thread at -1 gives bound
        // 0, and nothing is dropped.
        Iterator<Map.Entry<Integer, IChangeFrame>> frames = mFrames.headMap(bound, false).entrySet().iterator();
        while (frames.hasNext())
        {
            frames.next().getValue().dispose();
            frames.remove();
        }
    }

    @Override
    public synchronized void clearForReuse()
    {
        for (IChangeFrame frame : mFrames.values()) frame.dispose();
        mFrames.clear();
        mThreadsAtFrame.clear();
        mLastFrameId = 0;
    }

    @Override
    public synchronized void clearForDisposal()
    {
        clearForReuse();
    }
}
