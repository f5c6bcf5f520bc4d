package com.galterex.dealer.parts.dpal.services;

/**
 * Thrown when the notification store refuses or fails an operation.
 */
public class NotificationException extends Exception {

	/**
	 * Checked, so every caller of the store must handle a refusal.
	 */
	public NotificationException(String message) {
		super(message);
	}

	public NotificationException(String message, Throwable cause) {
		super(message, cause);
	}
}
