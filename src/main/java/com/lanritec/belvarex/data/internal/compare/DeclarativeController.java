/*
 * Switches clipboard declarative processing off and back on around page edits.
 */
package com.lanritec.belvarex.data.internal.compare;

interface DeclarativeController
{
	public void enableDeclaratives();
	public void disableDeclaratives();
}
