package com.lanritec.belvarex.data.external.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

/**
 * Compares two clipboard pages. Static facade whose methods forward to the data provider's StaticI.
 */
public class ComparePagesAPI
{
    private static StaticI si = PREngineProvider.getData().getComparePagesAPIStaticCaller();

    /**
     * Compares the pages as the control map asks and returns the differences found (a list).
     */
    public static Object comparePagesStub(ClipboardPage aPage1, ClipboardPage aPage2, Map aControl)
    {
        return si.comparePagesStub(aPage1, aPage2, aControl);
    }

    public interface StaticI
    {
        Object comparePagesStub(ClipboardPage aPage1, ClipboardPage aPage2, Map aControl);
    }
}
