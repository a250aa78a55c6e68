/*
 * Checks that nested base-page pushes on a BuildStream each open their own stack frame through
 * PegaStreamAPI. It then checks that restoring the returned StreamStack handles, inner before
 * outer, pops each of those frames with false as the second argument. The API is a mock, so the
 * frames are only distinct objects that the calls are matched against.
 */
package Pega;

import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import org.junit.Test;

/**
 * Base pages pushed by a stream, each on a stack frame of its own, and restored again.
 */
public class BuildStreamTest {

    @Test
    public void nestedPushesPopBothFramesWhenRestored() {
        PegaStreamAPI tools = mock(PegaStreamAPI.class);
        ClipboardPage outer = mock(ClipboardPage.class);
        ClipboardPage inner = mock(ClipboardPage.class);
        PRStackFrame outerFrame = mock(PRStackFrame.class);
        PRStackFrame innerFrame = mock(PRStackFrame.class);
        // Stubbing each page separately with same() gives every push its own frame, so the
        // verifies below can tell which frame each restore popped.
        when(tools.pushStackFrame(eq("basePagePush"), (ParameterPage) isNull(), same(outer), eq(false), eq(false))).thenReturn(outerFrame);
        when(tools.pushStackFrame(eq("basePagePush"), (ParameterPage) isNull(), same(inner), eq(false), eq(false))).thenReturn(innerFrame);
        // An empty perform is enough, because the test only exercises basePagePush and restore.
        BuildStream stream = new BuildStream(tools) {
            public void perform() {
            }
        };

        BuildStream.StreamStack toBase = stream.basePagePush(new Page(tools, outer));
        BuildStream.StreamStack toOuter = stream.basePagePush(new Page(tools, inner));
        // Restoring runs in the reverse of push order, the inner handle first.
        toOuter.restore();
        toBase.restore();

        verify(tools).popStackFrame(innerFrame, false);
        verify(tools).popStackFrame(outerFrame, false);
    }
}
