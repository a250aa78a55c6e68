package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.priv.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.SerializationException;
import org.apache.commons.lang.SerializationUtils;

/**
 * Miscellaneous methods used in diagnosing passivation failures.
 * 
 */
public class PassivationSerializationDiagnostics {
    static final LogHelper oLog = new LogHelper("PassivationSerializationDiagnostics");

    private PassivationSerializationDiagnostics() {
        // prevent instantiation.
    }

    /**
     * If passivation logging (not the same as logging a passivation in progress) is on debug level, log an attempt to serialize an object.  If in attempting
     * to serialize the object a SerializationException is thrown, log the exception as an error.  Note, the object is not actually written anywhere, only 
     * serialized in memory to check if it can be serialized so this will work in passivation modes other than "save completed sessions as files".
     * 
     * @param tag - the object's label
     * @param obj - object to serialize
     */
    static void checkObjIsSerializable(String tag, Serializable obj) {
        // The check costs a full in-memory serialization, so it runs only when debug logging is
        // enabled.
        if(oLog.isDebugEnabled()) {
            oLog.debug("Attempting to serialize object with tag %s", tag);
            try {
                // do not need obj.clone() since we are serializing immediately.
                if(obj != null)
                    SerializationUtils.serialize(obj);
            } catch (SerializationException se) {
                // The failure is only logged; callers never see the exception.
                oLog.error("Serializable check failed", se);
            }
        }
    }

    /**
     * If passivation logging (not the same as logging a passivation in progress) is on debug level, log an attempt to serialize a page map.  If in attempting
     * to serialize the map a SerializationException is thrown, log the exception as an error.  The content of the map (as a String) is also
     * logged.  Note, the map is not actually written anywhere, only serialized in memory to check if it can be serialized so this will work in
     * passivation modes other than "save completed sessions as files".
     * 
     * @param tag - pagename
     * @param pageMap - page map
     */
    static void checkMapIsSerializable(String tag, Map pageMap) {
        // A map that does not implement Serializable makes the cast below throw
        // ClassCastException, which the catch does not handle.
        if(oLog.isDebugEnabled()) {
            oLog.debug("Attempting to serialize page with tag %s", tag) ;
            try {
                // do not need pageMap.clone() since we are serializing immediately.
                if(pageMap != null)
                    SerializationUtils.serialize((Serializable)pageMap);
            } catch (SerializationException se) {
                // Only the map contents are logged here, not the exception.
                oLog.error("Serialization check failed for page:");
                oLog.error(convertMapToString(pageMap));
            }
        } 
    }

    /**
     * After a failure is caught during serialization, `checkMapIsSerializable` logs the pageMap 
     * by converting it to string here - used for logging purposes only.
     * @return the map as text, or null if the default charset is not supported
     */
    private static String convertMapToString(Map map) {
        // The stream and the decoding both use the JVM default charset, so the text is read back
        // with the charset it was written in.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            String defaultCharset = Charset.defaultCharset().toString();
            // Closing the PrintStream flushes everything into baos before it is read.
            try (PrintStream ps = new PrintStream(baos, true, defaultCharset)) {
                MapUtils.debugPrint(ps, "Page Data", map);
            }
            return baos.toString(defaultCharset);
        } catch (UnsupportedEncodingException uee) {
            oLog.error("Unable to convert map to string. %s charset not supported on this system", Charset.defaultCharset().toString());
            return null;
        } 
    }

}
