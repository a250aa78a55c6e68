package com.lanritec.belvarex.generation.internal.compiler;

import com.lanritec.belvarex.internal.bootstrap.phase2.loaderfs.AccessibleElementFunctions;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.Map;

/**
 * The Class ErrorWriterInterceptor can be used to re-format compilation errors of the java code
 */
public final class ErrorWriterInterceptor extends PrintWriter {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * The following pair holds a common Java error message format as a key
     * and the custom message format that replaces it as a value
     */
    private static final Map.Entry<String, String> METHOD_IS_NOT_VISIBLE = new AbstractMap.SimpleImmutableEntry<String, String>("The method %s from the type %s is not visible", "The use of method %s from the type %s is not permitted");

    /**
     * Only Method elements are checked; other element kinds are ignored.
     */
    final AnnotatedElement[] inaccessibleElements;

    /**
     * Instantiates a new writer interceptor.
     *
     * @param outputStream the output stream to write to
     * @param autoFlush whether println flushes the output
     * @param inaccessibleElements the inaccessible elements
     */
    public ErrorWriterInterceptor(OutputStream outputStream, boolean autoFlush, AnnotatedElement[] inaccessibleElements) {
        super(outputStream, autoFlush);
        this.inaccessibleElements = inaccessibleElements;
    }

    /*
     * (non-Javadoc)
     * @see java.io.PrintWriter#write(java.lang.String, int, int)
     */
    @Override
    public void write(String text, int off, int len) {
        // The length is recomputed because the rewritten message may differ in length from the
        // original.
        String message = interceptErrorMessage(text.substring(off, off + len));
        super.write(message, 0, message.length());
    }

    /*
     * (non-Javadoc)
     * @see java.io.PrintWriter#write(char[], int, int)
     */
    @Override
    public void write(char[] chars, int off, int len) {
        // Only the off..len range is converted, and the new text is then written whole.
        char[] message = interceptErrorMessage(new String(chars, off, len)).toCharArray();
        super.write(message, 0, message.length);
    }

    /**
     * Intercept compilation message if applicable
     *
     * @param text the text of the java compilation failure
     * @return the custom message from {@link #METHOD_IS_NOT_VISIBLE} if the text matches, otherwise the original message
     */
    protected String interceptErrorMessage(String text) {
        for(AnnotatedElement element: inaccessibleElements) {
            if (element instanceof Method) {
                String className = AccessibleElementFunctions.SIMPLE_CLASS_NAME.apply(element);
                String methodSignature = AccessibleElementFunctions.METHOD_SIGNATURE.apply(element);
                String error = String.format(METHOD_IS_NOT_VISIBLE.getKey(), methodSignature, className);
                // Only an exact whole-string match is rewritten; text with extra prefix, suffix or
                // line ending passes through unchanged.
                if (text.equals(error)) {
                    return String.format(METHOD_IS_NOT_VISIBLE.getValue(), methodSignature, className);
                }
            }
        }
        return text;
    }
}
