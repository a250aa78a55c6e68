package com.lanritec.belvarex.pub.util;

/**
 * Electronic form (eForm) services of a rule's public API, obtained through
 * PublicAPI.getEFormUtils() and made by the integration engine for a thread and its stack frame.
 * No code in the program calls a member of it, so it declares none.
 */
public interface EFormUtils
{
}
