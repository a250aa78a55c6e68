/*
 * Defines how a clipboard page is turned into bytes and back: getPageBytes serializes a
 * ClipboardPageAPI, and createPage rebuilds one from those bytes for a given class name using the
 * supplied tools. Failures surface as the two nested unchecked exceptions, which wrap a cause or
 * carry a message.
 */
package com.lanritec.dsm.dnode.util;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public interface ClipboardPageSerializer {
    byte[] getPageBytes( ClipboardPageAPI pageAPI ) throws SerializationException;
    ClipboardPageAPI createPage( PublicAPI tools, byte[] pegaClipboardPage, String className ) throws DeserializationException;

    public class SerializationException extends RuntimeException {
        public SerializationException( Exception e ) {
            super( e );
        }
        /**
         * Unlike DeserializationException, this also accepts any Throwable as the cause.
         */
        public SerializationException( Throwable e ) {
            super( e );
        }
        public SerializationException( String message ) {
            super( message );
        }
    }

    public class DeserializationException extends RuntimeException {

        public DeserializationException( Exception e ) {
            super( e );
        }

        public DeserializationException( String message ) {
            super( message );
        }
    }
}
