/*
 * Checks that an activity's password encryption returns whatever the API's crypto object produces
 * for the plain text, with mocks standing behind both the API and the crypto object.
 */
package Pega;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;

import org.junit.Test;

/**
 * An activity's password encryption.
 */
public class ActivityTest {

    @Test
    public void encryptPWReturnsTheEncryptedPassword() {
        PegaAPI tools = mock(PegaAPI.class);
        IPRCrypto crypto = mock(IPRCrypto.class);
        when(tools.getPRCrypto()).thenReturn(crypto);
        // The stub answers only for "secret", so a matching result also shows that the plain text
        // reaches encrypt unchanged.
        when(crypto.encrypt("secret")).thenReturn("\t{pr}c2VjcmV0");
        Activity activity = new Activity(tools) {
            public void perform() {
            }
        };

        assertEquals("\t{pr}c2VjcmV0", activity.encryptPW("secret"));
    }
}
