package com.lanritec.belvarex.pub.session.url;

/**
 * The step of a {@link PegaURLBuilder} chain that follows the access group choice. Like every
 * step from the application onward it can build the URL.
 */
public interface IThreadComponent extends PegaURLBuilder.IBuilder
{
}
