/*
 * Parses one delimited string of attachment entries into an ordered list. Each entry is a
 * comma-separated name, type and reference, and the reference may be URL-decoded. Each
 * FileAttachment keeps a link back to the list object that created it.
 */
package com.lanritec.belvarex.integration.engine.internal.services;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.LinkedList;
import java.util.List;

public class FileAttachments {
    
    private static final String VERSION = ModuleVersion.register("$Id$");

    
    private List<FileAttachment> attachments;
    

    /**
     * The delimiter goes to String.split, so it is a regular expression: with ";" the text
     * a.pdf,file,r1;b.txt,text,r2 yields two attachments in that order. Null or empty text gives
     * an empty list. An entry with fewer than three comma parts throws
     * ArrayIndexOutOfBoundsException, and any parts after the third are dropped.
     */
    public FileAttachments(String attachmentInfo, String delimiter, boolean decode) {
        attachments = new LinkedList<>();
        if((attachmentInfo != null) && (attachmentInfo.length() > 0)) {
            String[] attachmentsArray = attachmentInfo.split(delimiter);
            for(int i = 0; i < attachmentsArray.length; ++i) {
                String[] attachTokens = attachmentsArray[i].split(",");
                String attachName = attachTokens[0];
                String attachType = attachTokens[1];
                String attachRef = null;
                // Decoding runs after the comma split, so the split always sees the encoded
                // reference.
                if(decode)
                    attachRef = StringUtils.decodeURL(attachTokens[2]);
                else
                    attachRef = attachTokens[2];
                attachments.add(new FileAttachment(this, attachName, attachType, attachRef));
            }
        }
    }
    
    public List<FileAttachment> getAttachments() {
        // Returns the internal list itself, so callers that add or remove items change this
        // object.
        return attachments;
    }

    /**
     * One attachment of the list: its name, its type and the reference to its content (a
     * clipboard property or a file, as the type says), taken from one "name,type,reference" entry.
     */
    public static class FileAttachment {

        /** The list this attachment was read from. */
        private final FileAttachments attachments;
        private final String attachName;
        private final String attachType;
        private final String attachRef;

        FileAttachment(FileAttachments attachments, String attachName, String attachType, String attachRef) {
            this.attachments = attachments;
            this.attachName = attachName;
            this.attachType = attachType;
            this.attachRef = attachRef;
        }

        public String getAttachName() {
            return attachName;
        }

        public String getAttachType() {
            return attachType;
        }

        public String getAttachRef() {
            return attachRef;
        }
    }
}
