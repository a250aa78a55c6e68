/*
 * Describes a file for a report response: its path and URL are sent as JSON properties, while the
 * raw bytes travel only in the Java object.
 */
package com.lanritec.belvarex.management.internal.system.operations.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

public class PegaFileReportsDTO extends AbstractOperationBean implements Serializable
{
   
	private static final long serialVersionUID = 7839946449121414925L;
	private static final String VERSION = ModuleVersion.register("$Id$");
    private String filePath;
    private String fileURL;
    /**
     * Excluded from JSON; the getter and setter hand over the same array reference without
     * copying, so later changes to that array show up here.
     */
    @JsonIgnore
    private byte[] srcContent;
    
    public String getFilePath() {
        return filePath;
    }
    public void setFilePath(String aFilePath) {
        this.filePath = aFilePath;
    }
    
    public String getFileURL() {
        return fileURL;
    }
    public void setFileURL(String aFileURL) {
        this.fileURL = aFileURL;
    }
    
    public byte[] getSrcContent() {
        return srcContent;
    }
    public void setSrcContent(byte[] aSrcContent) {
        this.srcContent = aSrcContent;
    }

   

    
}
