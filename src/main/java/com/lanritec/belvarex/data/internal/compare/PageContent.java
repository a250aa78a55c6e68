/*
 * Marks ContainerContent operands that stand for a whole page, without adding any members.
 */
package com.lanritec.belvarex.data.internal.compare;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface PageContent extends ContainerContent 
{
    String VERSION = ModuleVersion.register("$Id: PageContent.java 164423 2015-11-19 19:59:47Z AlexMorgan $");
}
