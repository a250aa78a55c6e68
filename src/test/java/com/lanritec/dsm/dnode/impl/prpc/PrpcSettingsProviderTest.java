/*
 * Tests PrpcSettingsProvider's cached enum settings by overriding getDatabase to return a mocked
 * Database. Every read of a stored setting then goes through database.open and the opened page's
 * value under SETTING_PROPERTY_KEY. The helper stored decides what that page holds; without it,
 * open returns null, which counts as a missing setting.
 */
package com.lanritec.dsm.dnode.impl.prpc;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.google.common.base.Supplier;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.util.StringMap;

import org.junit.Test;

public class PrpcSettingsProviderTest {

    enum Mode { FAST, SLOW }

    private final Database database = mock(Database.class);
    /**
     * All three constructor suppliers return null; these tests rely only on the overridden
     * getDatabase.
     */
    private final PrpcSettingsProvider settings = new PrpcSettingsProvider(() -> null, () -> null, () -> null) {
        @Override
        protected Database getDatabase() {
            return database;
        }
    };

    private ClipboardPage stored(String value) throws Exception {
        ClipboardPage page = mock(ClipboardPage.class);
        when(page.getString(PrpcSettingsProvider.SETTING_PROPERTY_KEY)).thenReturn(value);
        // Each call to stored restubs open, so any later open with false returns the newest page.
        when(database.open(any(StringMap.class), eq(false))).thenReturn(page);
        return page;
    }

    @Test
    public void aCachedEnumSettingIsReadOnceAndKeptWhileTheStoredValueChanges() throws Exception {
        ClipboardPage page = stored("FAST");
        Supplier<Mode> mode = settings.getCachedDynamicSystemSetting("dnode/mode", Mode.class, Mode.SLOW);

        assertEquals(Mode.FAST, mode.get());
        // The page's value changes after the first get, so a second FAST shows that the supplier
        // kept its cached value rather than reading again.
        when(page.getString(PrpcSettingsProvider.SETTING_PROPERTY_KEY)).thenReturn("SLOW");
        assertEquals(Mode.FAST, mode.get());
        // One open across both get calls confirms the value was read a single time.
        verify(database, times(1)).open(any(StringMap.class), eq(false));
    }

    @Test
    public void anEnumSettingFallsBackToItsDefaultWhenMissingOrUnknown() throws Exception {
        // Nothing is stored yet, so open returns null and the default SLOW comes back.
        assertEquals(Mode.SLOW, settings.getCachedDynamicSystemSetting("dnode/mode", Mode.class, Mode.SLOW).get());
        // Lowercase fast matches no constant, so the lookup falls back to SLOW; a new supplier is
        // built so no cached value interferes.
        stored("fast");
        assertEquals(Mode.SLOW, settings.getCachedDynamicSystemSetting("dnode/mode", Mode.class, Mode.SLOW).get());
    }
}
