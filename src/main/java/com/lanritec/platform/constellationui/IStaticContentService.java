/*
 * Fetches image or component content as strings, and accepts an access group name.
 */
package com.lanritec.platform.constellationui;

public interface IStaticContentService {
    public String pullImageContent(String imageName);

    public String pullComponentContent(String componentPzInsKey);
    
    public void setAccessGroup( String accessGroupName);
}
