/*
 * Builds a function that sets a proposition page's pyIsActive flag in place and returns the same
 * page. The flag comes from its pyIsPropositionActive setting or, when that setting is neither
 * always nor never, from its StartDate and EndDate compared with the current time; a null page is
 * returned unchanged.
 */
package com.lanritec.decision.dsm.strategy.proposition;

import com.google.common.base.Function;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.time.Instant;
import java.util.Date;

public class PropositionValidityUtil {

	public static final String COPYRIGHT = "Copyright (c) 2015  Example Software Inc.";

	public static final String VERSION = ModuleVersion.register(
			"$Id: PropositionValidityUtil.java 0 2019-10-10 14:59:40Z - $");
	
	public static Function<ClipboardPage, ClipboardPage> getPropositionValidityFunction(){
		return new Function<ClipboardPage, ClipboardPage>() {

			@Override
			public ClipboardPage apply(ClipboardPage proposition) {

				if (proposition != null) {
					boolean isActive = true;
					String validityType = proposition.getString(
							"pyIsPropositionActive").toLowerCase();

					// The value was lower-cased, so "Always" and "NEVER" also match; any other
					// value falls through to the date check.
					if ("always".equals(validityType)) {
						isActive = true;
					} else if ("never".equals(validityType)) {
						isActive = false;
					} else {
						ClipboardProperty startDateProp = proposition
								.getIfPresent(StringConstants.PROPERTY_START_DATE);
						// An absent or empty date property becomes null.
						Date startDate = (startDateProp != null && !startDateProp
								.isEmpty()) ? startDateProp.toDate() : null;

						ClipboardProperty endDateProp = proposition
								.getIfPresent(StringConstants.PROPERTY_END_DATE);
						Date endDate = (endDateProp != null && !endDateProp
								.isEmpty()) ? endDateProp.toDate() : null;

						isActive = isActive(startDate, endDate);
					}

					proposition.getProperty("pyIsActive").setValue(isActive);
				}

				return proposition;
			};

			private boolean isActive(Date start, Date end) {
				if (start == null) {
					return true;
				}

				Date now = Date.from(Instant.now());

				// Both bounds are exclusive: with start yesterday and end tomorrow the page is
				// active, and with end earlier today it is not.
				return now.after(start) && (end == null || now.before(end));
			}
		};
	}
}
