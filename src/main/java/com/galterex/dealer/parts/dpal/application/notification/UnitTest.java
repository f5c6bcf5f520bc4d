/*
 * Exercises the file-based store by hand: takes the global lock, writes a notification for one
 * recipient and a timestamp, releases the lock, then logs the next delay and checks two
 * recipients.
 */
package com.galterex.dealer.parts.dpal.application.notification;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnitTest {

	private static Log log = LogFactory.getLog(UnitTest.class);
	
	public static void main(String[] args) throws Exception {
		
		// Test the Notification service
		Notification notification = new FileBasedNotification();
		
		boolean b = notification.startLock();
		log.debug("lock started = " + b);
		
		b = notification.isLocked();
		log.debug("is locked = " + b);
		
		// Written while the global lock is held; the reads further down throw unless endLock has
		// run first.
		notification.createNotification("40206");
		
		notification.createTimestamp();
		
		b = notification.endLock();
		log.debug("end lock = " + b);
		
		log.debug("Delay in next execution = " + notification.getDelayInNextExecution());
		
		// The first check finds the file created above and removes it; no notification was created
		// here for the second recipient.
		log.debug("Check Notification (40206): " + notification.isNotificationAvailable("40206"));
		log.debug("Check Notification (12345): " + notification.isNotificationAvailable("12345"));
	}
}
