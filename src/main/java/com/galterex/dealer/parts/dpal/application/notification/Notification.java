/*
 * Defines the notification store used by a polling job: creating, testing and removing
 * per-recipient notifications, recording a run time, computing the wait before the next run, and a
 * global lock.
 */
package com.galterex.dealer.parts.dpal.application.notification;

import com.galterex.dealer.parts.dpal.services.NotificationException;

public interface Notification {

	void createNotification(String recipientId) throws Exception;
	
	public boolean isNotificationAvailable(String recipientId) throws NotificationException;
	
	public void deleteNotification(String recipientId) throws NotificationException;

	public void createTimestamp() throws NotificationException;
	
	public long getLastExecutionTime() throws NotificationException;
	
	public long getDelayInNextExecution() throws NotificationException;
	
	public boolean isLocked() throws NotificationException;
	
	public boolean startLock() throws NotificationException;
	
	public boolean endLock() throws NotificationException;
}
