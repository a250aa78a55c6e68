/*
 * Implements IStaticContentService with one setter and two pull methods that share no state; each
 * throws UnsupportedOperationException naming the class and method.
 */
package com.lanritec.platform.constellationui.internal.staticcontentservice;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.constellationui.IStaticContentService;

/**
 * Image and component content for an access group.
 * It is handed out by ConstellationUIImpl (UIEngine.getConstellationUIStaticContentService()); what its methods do was not
 * shipped in any part, so each one throws UnsupportedOperationException.
 */
public class StaticContentService implements IStaticContentService {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * No content string is returned for any image name, null included.
     */
    @Override
    public String pullImageContent(String imageName) {
        throw new UnsupportedOperationException("StaticContentService.pullImageContent: not shipped");
    }

    @Override
    public String pullComponentContent(String componentPzInsKey) {
        throw new UnsupportedOperationException("StaticContentService.pullComponentContent: not shipped");
    }

    /**
     * setAccessGroup throws before keeping the name, so the pull methods never run with an access
     * group set; they throw in any case.
     */
    @Override
    public void setAccessGroup(String accessGroupName) {
        throw new UnsupportedOperationException("StaticContentService.setAccessGroup: not shipped");
    }
}
