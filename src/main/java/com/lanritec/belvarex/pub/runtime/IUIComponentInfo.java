package com.lanritec.belvarex.pub.runtime;

/**
 * What a UI component's metadata tells about the component itself, as
 * {@link IUIComponentMetadata#getInfo()} gives it.
 */
public interface IUIComponentInfo
{
}
