package com.lanritec.belvarex.session.internal.mgmt.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PassivationStorageUtilTest
{
    private static Map<String, String> codesets(String... aPairs)
    {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < aPairs.length; i += 2)
            map.put(aPairs[i], aPairs[i + 1]);
        return map;
    }

    @Test
    public void patchVersionDifferenceIsIgnoredOnlyWhenAsked()
    {
        Map<String, String> saved = codesets("Pega-EngineCode", "08.10.01");
        Map<String, String> current = codesets("Pega-EngineCode", "08.10.02");
        assertTrue(PassivationStorageUtil.areCodesetVersionCompatible(saved, current, true));
        assertFalse(PassivationStorageUtil.areCodesetVersionCompatible(saved, current, false));
        assertFalse(PassivationStorageUtil.areCodesetVersionCompatible(saved, codesets("Pega-EngineCode", "08.11.01"), true));
    }

    @Test
    public void differentCodesetsOrAMissingMapAreIncompatible()
    {
        Map<String, String> saved = codesets("Pega-EngineCode", "08.10.01");
        assertFalse(PassivationStorageUtil.areCodesetVersionCompatible(saved, codesets("Other", "08.10.01"), true));
        assertFalse(PassivationStorageUtil.areCodesetVersionCompatible(saved, null, true));
        assertTrue(PassivationStorageUtil.areCodesetVersionCompatible(null, null, true));
    }
}
