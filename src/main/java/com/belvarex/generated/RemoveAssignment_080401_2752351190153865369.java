package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class RemoveAssignment_080401_2752351190153865369 extends pega_procom_flow implements Function {
	/**
	 * The logger
	 */
	private static final LogHelper oLog = new LogHelper(pega_procom_flow.class);

	@Override
	public Object invoke(Object[] aArgs) throws Exception {
		RemoveAssignment08_04_01((PublicAPI) aArgs[0], (ClipboardPage) aArgs[1]);
		return null;
	}

	/* Removes the assignment of the given flow: dequeues its SLA item, deletes it
	   from the database (deferred) and removes it from the clipboard.
	   */
	public static final void RemoveAssignment08_04_01(PublicAPI tools, ClipboardPage currentFlow) {
		// Virtual assignments have no stored assignment to remove, so nothing is done for them.
		if (currentFlow != null && currentFlow.getProperty(".pxAssignIsVirtual").toBoolean()) {
			return;
		}
		ClipboardPage assignmentPage = FindAssignment(tools, currentFlow);
		if (assignmentPage != null) {
			String queueKey = assignmentPage.getString(".pxRefQueueKey");
			// The SLA dequeue happens only when a queue key is set.
			if (!queueKey.equals("")) {
				try {
					PegaAPI pega = (PegaAPI) tools;
					pega.getProcessEngineUtils().getServiceLevelUtils().dequeueSLAItem(queueKey);
				} catch (PRRuntimeException e) {
					// A failed dequeue backs out the worst step status and the removal continues.
					tools.getStepStatus().backoutWorst();
				}
			}
			try {
				// The delete is deferred until commit; a database error is only logged.
				tools.getDatabase().deleteDeferred(assignmentPage, false);
			} catch (DatabaseException ex) {
				oLog.error(ex);
			}
			// The page is removed from the clipboard even if the delete failed.
			assignmentPage.removeFromClipboard();
		}
	} // end of function.

	private static final String[] pzMetadataString = new String[] {
	"RemoveAssignment", //$NON-NLS-1$
	"RULE-UTILITY-FUNCTION FLOW REMOVEASSIGNMENT #20190628T135559.677 GMT", //$NON-NLS-1$
	"08-04-01", //$NON-NLS-1$
	"20190710T095925.958 GMT", //$NON-NLS-1$
	"Pega-ProCom", //$NON-NLS-1$
	"Final", //$NON-NLS-1$
	};

	@Override
	public final String[] pzGetMetaData() {
		return pzMetadataString;
	}

	/**
	 * Returns the ruleset name and version of this rule.
	 */
	public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[] {pzMetadataString[4], pzMetadataString[2]};
	}
}
