package com.lanritec.belvarex.data.internal.compare;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface ScalarContent extends ContainerContent 
{
    String VERSION = ModuleVersion.register("$Id: ScalarContent.java 164423 2015-11-19 19:59:47Z AlexMorgan $");
    
    /**
     * Retrieve the string value of this scalar document.
     *
     * @return  The value.
     */
    String getValue();
}
