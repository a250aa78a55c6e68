/*
 * Supplies the PageContent operands that a compare works on, wrapping either a clipboard page or a
 * parameter page.
 */
package com.lanritec.belvarex.data.internal.compare;

import com.lanritec.belvarex.data.internal.compare.clipboard.ClipboardPageAdaptor;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

interface CompareOperandProvider
{
	PageContent getPageOperand(ClipboardPageAdaptor root, ClipboardPage modelPage, String nameFromProperty);

	PageContent getParameterPageOperand();

}
