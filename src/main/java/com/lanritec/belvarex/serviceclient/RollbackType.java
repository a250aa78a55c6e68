/*
 * Maps user text to a rollback type and lists the accepted names for messages.
 */
package com.lanritec.belvarex.serviceclient;

/**
 * The values of rollback.action: what a rollback to a restore point reverts, the whole system,
 * the changes of one user, or the changes of one application version.
 */
public enum RollbackType {
	SYSTEM, USER, APPLICATION;

	/**
	 * @return the type named by the value, compared without regard to case, or null if none is
	 */
	public static RollbackType getType(String value) {
		for (RollbackType type : values()) {
			// equalsIgnoreCase(null) is false, so a null value falls through to null, while "User"
			// gives USER.
			if (type.name().equalsIgnoreCase(value)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * @return the accepted values, lower case, separated by commas
	 */
	public static String typesAsString() {
		StringBuilder sb = new StringBuilder();
		for (RollbackType type : values()) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			// Built in declaration order, giving "system, user, application".
			sb.append(type.name().toLowerCase());
		}
		return sb.toString();
	}
}
