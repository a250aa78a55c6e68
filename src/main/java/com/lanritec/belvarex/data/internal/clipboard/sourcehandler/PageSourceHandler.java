/*
 * Moves the source text of CSS, JavaScript and TypeScript pages out to separate files through a
 * SourceResolver, and back again. Extraction writes the source and replaces the property value
 * with the reference prefix plus the id the resolver returned. Loading reads such references back
 * into the property, and deletion removes the file named by pyFileSource. getFileType and
 * getSourceProperty decide which property holds the source.
 */
package com.lanritec.belvarex.data.internal.clipboard.sourcehandler;

import com.lanritec.belvarex.data.internal.rd.reference.InvalidReferenceException;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.clipboard.sourceresolver.SourceResolver;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PageSourceHandler {
    private static final String VERSION = ModuleVersion.register(
    "$Id$"
    );
    
    private static final LogHelper oLog = new LogHelper(PageSourceHandler.class);
    
    /**
     * Marker placed in front of a resolver file id. A property value starting with it is treated
     * as a reference, and anything else as inline source.
     */
    static final String FILE_REF_PREFIX = "!Ref ";
    private static final String CSS = "css";
    private static final String JS = "js";
    private static final String TS = "ts";
    
    public static final List<String> supportedFileTypes = Collections.unmodifiableList(Arrays.asList(CSS, JS, TS));
    
    private PageSourceHandler()
    {
    	// utility class
    }

    public static boolean isSupportedForSeparateFiles(String filetype, ClipboardProperty fSourceProperty)
    {
        return filetype != null && fSourceProperty != null && supportedFileTypes.contains(filetype.toLowerCase());
    }
    
    /**
     * Uses pyFileSource for css and js pages and pyTypeScriptSource for ts. The comparison is
     * exact, so any other or differently cased type yields null.
     */
    public static ClipboardProperty getSourceProperty(ClipboardPage page)
    {
        String type = getFileType(page);
        if (CSS.equals(type) || JS.equals(type)) {
            return page.getIfPresent("pyFileSource");
        }
        if (TS.equals(type)) {
            return page.getIfPresent("pyTypeScriptSource");
        }
        return null;
    }

    /**
     * A page counts as ts only when pyTypeScriptSource exists and pyTypeScript's value parses as
     * true, ignoring case. Otherwise the text of the pyFileType property is returned, or null if
     * it is absent.
     */
    public static String getFileType(ClipboardPage page)
    {
        final ClipboardProperty fTypeProperty = page.getIfPresent("pyFileType");
        final ClipboardProperty fTypeScriptSourceProperty = page.getIfPresent("pyTypeScriptSource");
        final ClipboardProperty tProp = page.getIfPresent("pyTypeScript");
        if (fTypeScriptSourceProperty != null && tProp != null && Boolean.valueOf(tProp.getStringValue())) {
            return TS;
        }

        return fTypeProperty != null ? fTypeProperty.toString() : null;
    }
    
    public static void extractSourceFilesFromPage(SourceResolver resolver, ClipboardPage page) throws IOException
    {
    	// An IOException from the resolver propagates to the caller, while an
    	// InvalidReferenceException is only logged as a warning.
    	try {
            final String fileType = getFileType(page);
            final ClipboardProperty fSourceProperty = getSourceProperty(page);
            if (isSupportedForSeparateFiles(fileType, fSourceProperty))
            {
                final String fileId = resolver.storeSource(fileType, fSourceProperty.getStringValue().getBytes(StandardCharsets.UTF_8));
    			fSourceProperty.setValue(FILE_REF_PREFIX + fileId);
            }
    	} catch (InvalidReferenceException e) {
			oLog.warn("Exception during sources extraction", e);
    	}
    }
    
    public static void loadSourceFilesToPage(SourceResolver resolver, ClipboardPage page)
    {
        String fileType = getFileType(page);
        ClipboardProperty pyFileSource = page.getIfPresent("pyFileSource");
        ClipboardProperty pyTypeScriptFileSource = page.getIfPresent("pyTypeScriptSource");
        
        try {
			// Unlike isSupportedForSeparateFiles, this check does not lower-case the type, and a
			// null type simply fails it. Both source properties are read when present, whichever
			// type the page has.
			if (supportedFileTypes.contains(fileType)) {
                if (pyFileSource != null) {
                    readFile(resolver, pyFileSource);
                }
                if (pyTypeScriptFileSource != null) {
                    readFile(resolver, pyTypeScriptFileSource);
                }
			}
        } catch (IOException e) {
        	oLog.error("Unable to load source code to rule: " + pyFileSource + ", " + pyTypeScriptFileSource, e);
        	// Read failures are logged with both properties and rethrown unchecked, so callers
        	// need not declare IOException.
        	throw new PRRuntimeException(e);
		}
    }
    
    public static void deleteSourceFileOfPage(SourceResolver resolver, ClipboardPage page) throws IOException
    {
        final ClipboardProperty src = page.getIfPresent("pyFileSource");
        // Only pyFileSource is checked, and only a value carrying the reference prefix has a file
        // to delete.
        if(src != null && src.getStringValue().startsWith(FILE_REF_PREFIX))
        {
            String fileName = src.getStringValue().substring(FILE_REF_PREFIX.length());
            resolver.deleteSource(fileName);
        }
    }
    
    private static void readFile(SourceResolver resolver, ClipboardProperty fSourceProperty) throws IOException
    {
        final String source = fSourceProperty.getStringValue();
        // Inline source is left untouched. The resolver is required only when a reference must be
        // resolved, so a null resolver works for pages without references.
        if (source.startsWith(FILE_REF_PREFIX))
        {
            if (resolver == null)
            {
                throw new NoSourceResolverSpecifiedException();
            }
            byte[] b = resolver.readSource(source.substring(FILE_REF_PREFIX.length()) );
            fSourceProperty.setValue(new String(b, StandardCharsets.UTF_8));
        }
    }
}
