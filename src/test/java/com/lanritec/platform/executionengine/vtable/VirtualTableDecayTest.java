package com.lanritec.platform.executionengine.vtable;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;

import org.junit.Test;

/**
 * The virtual table's decay: an entry starts at half the maximum, each use counts one up to the
 * maximum, each decay run takes the decay amount off, down to zero.
 */
public class VirtualTableDecayTest {

    @Test
    public void usedEntriesRiseAndAllDecayDownToZero() {
        VirtualTableConfig config = mock(VirtualTableConfig.class);
        when(config.enableDecay()).thenReturn(true);
        when(config.getDecayMax()).thenReturn(10);
        when(config.getDecayAmount()).thenReturn(3);
        when(config.getExecutableCountMax()).thenReturn(1000);
        // The helper is a shared instance, so config must run before any increment for the mocked
        // limits to govern the counts below.
        VirtualTableDecayHelper decay = VirtualTableDecayHelper.getInstance();
        decay.config(config);

        VirtualRuleKey often = key("OFTEN");
        VirtualRuleKey once = key("ONCE");
        for (int i = 0; i < 8; i++) {
            decay.increment(often);
        }
        assertEquals(10, decay.getCount(often));   // 5 + 8, kept at the maximum
        // A new entry starts at half of 10, which is 5, and one use raises it to 6.
        assertEquals(6, decay.increment(once));

        // The test expects 2 as the number of entries reduced: often falls from 10 to 7 and once
        // from 6 to 3.
        assertEquals(2, decay.decayAll());
        assertEquals(7, decay.getCount(often));
        assertEquals(3, decay.getCount(once));

        decay.decayAll();
        decay.decayAll();
        // Two more runs take often from 7 to 4 to 1, and once from 3 to 0, where it stays instead
        // of going negative.
        assertEquals(1, decay.getCount(often));
        assertEquals(0, decay.getCount(once));
        // an entry at zero is not decayed again
        assertEquals(1, decay.decayAll());
        assertEquals(0, decay.getCount(often));
    }

    /**
     * Each call makes a distinct mock, and mocks compare by identity, so OFTEN and ONCE are
     * counted as separate entries.
     */
    private static VirtualRuleKey key(String group) {
        VirtualRuleKey key = mock(VirtualRuleKey.class);
        when(key.getGroupByKey()).thenReturn(group);
        when(key.getObjClassDefinition()).thenReturn(mock(ClassDefinition.class));
        return key;
    }
}
