/*
 * Extracts searchable text from an attachment stream with Apache Tika's auto-detecting parser.
 * parseAttachment wraps the work in error handling and always closes the stream. append builds the
 * metadata, the parser and a size-capped handler, and parseInputStream runs the parse and
 * tolerates reaching the cap. The result is the metadata values followed by the body text, or an
 * empty string when parsing fails.
 */
package com.lanritec.platform.indexer.internal.engine.serializer;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.configuration.IndexerSettings;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.WriteOutContentHandler;
import org.xml.sax.SAXException;

/**
 * Parses the content of attachments
 */
public class AttachmentContentParser {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(AttachmentContentParser.class);
    /**
     * Supplies the attachment size limit that caps how much text is kept.
     */
    private final IndexerSettings indexerSettings;

    @Inject
    public AttachmentContentParser(IndexerSettings indexerSettings) {
        this.indexerSettings = indexerSettings;
    }

    /**
     * Parses attachment
     *
     * @param attachmentName attachment name
     * @param inputStream    attachment content stream
     * @return parsed content
     */
    public String parseAttachment(String attachmentName, InputStream inputStream) {
        StringBuilder sb = new StringBuilder();
        // Parse failures are logged, never thrown. Because append writes to sb only after a
        // successful parse, a failure returns an empty string.
        try {
            append(attachmentName, inputStream, sb);
        }
        catch (TikaException se) {
            String msg = String.format("Could not parse attachment [%s] for work object ", attachmentName);
            oLog.warnForced(msg);
        }
        catch (Exception e) {
            String msg = String.format("Could not parse attachment [%s] for work object. Reason: [%s].",
                    attachmentName, e.getMessage());

            oLog.warnForced(msg);
        }
        finally {
            try {
                // Closes the stream even when parsing fails. A failure to close is only logged, so
                // the text already gathered is still returned.
                inputStream.close();
            }
            catch (Exception ie) {
                oLog.warn(ie);
            }
        }
        return sb.toString();
    }

    /**
     * Appends parsed content to StringBuilder
     *
     * @param attachmentName attachment name
     * @param inputStream    attachment content stream
     * @param sb             stringBuilder
     * @throws IOException
     * @throws TikaException
     */
    private void append(String attachmentName, InputStream inputStream, StringBuilder sb)
            throws IOException, TikaException {
        Metadata metadata = new Metadata();
        AutoDetectParser parser = new AutoDetectParser();
        // The handler stops after this many characters: the MB limit converted to bytes and
        // divided by four. For example, 10 MB allows 10,485,760 / 4 = 2,621,440 characters.
        WriteOutContentHandler handler = new WriteOutContentHandler(
                (indexerSettings.getMaximalSizeOfAttachmentInMB() * 1024 * 1024) / 4);
        parseInputStream(attachmentName, inputStream, metadata, handler, parser);
        // Metadata is read only after parsing because the parser fills it. Each value is followed
        // by a space and comes before the body text.
        for (String name : metadata.names()) {
            sb.append(metadata.get(name)).append(" ");
        }
        sb.append(handler.toString());
    }

    /**
     * Parses the content of attachment as inputStream
     *
     * @throws IOException
     * @throws TikaException
     */
    private void parseInputStream(String attachmentName, InputStream inputStream,
                                  Metadata metadata, WriteOutContentHandler handler, AutoDetectParser parser)
            throws IOException, TikaException {
        try {
            parser.parse(inputStream, new BodyContentHandler(handler), metadata, new ParseContext());
        }
        catch (SAXException e) {
            // Reaching the write limit surfaces as a SAXException. That case is swallowed so the
            // truncated text stays in the handler, while any other SAX failure becomes a
            // TikaException.
            if (!handler.isWriteLimitReached(e)) {
                // This should never happen with BodyContentHandler...
                throw new TikaException("Unexpected SAX processing failure", e);
            }
            // If we abort early at write limit, this means attachment bigger than configured
            if (oLog.isDebugEnabled()) {
                oLog.warnForced("[Attachment: %s] : %s",
                        attachmentName, e.getMessage());
            }
        }
    }
}
