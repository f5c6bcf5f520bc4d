/*
 * Keeps recipient notifications as empty marker files in a configured directory, so a notification
 * exists exactly when its file does. A global lock file, set with startLock and cleared with
 * endLock, makes isNotificationAvailable, getLastExecutionTime and getDelayInNextExecution throw
 * while it is present. Per-recipient lock files named with a leading dot serialise deletions.
 * Writers resolve the directory through getNotificationDirectoryExplicit, which creates it on
 * demand, while readers use the static path as is. A timestamp file's modification time records
 * the last run and drives the delay before the next run.
 */
package com.galterex.dealer.parts.dpal.application.notification;

import com.galterex.common.util.ApplicationUtil;
import com.galterex.dealer.parts.dpal.services.NotificationException;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Checks for the existence of notification support files for a recipient
 */
public class FileBasedNotification implements Notification {

	private static Log log = LogFactory.getLog(FileBasedNotification.class);

	private final static String notificationBase = ApplicationUtil
	.getSystemProperty(
			"APPLICATION_URLS",
			"notification.base");

	/**
	 * The base value and the directory name are joined with no separator added, so any separator
	 * must come from the configured values.
	 */
	private final static String notificationDirectory = notificationBase
			+ ApplicationUtil.getSystemProperty("DPAL", "notification.directory.name");

	private final static String timestampFile = ApplicationUtil
			.getSystemProperty("DPAL",
					"notification.timestamp.file.name");

	private final static String lockFileName = ApplicationUtil
			.getSystemProperty(
					"DPAL",
					"notification.lock.file.name");

	private final static String taskRunTimeout = ApplicationUtil
			.getSystemProperty(
					"DPAL",
					"notification.time.job.run.interval");

	/**
	 * Kept as a string and parsed with Long.parseLong on each delay computation, so a non-numeric
	 * value fails there with NumberFormatException rather than at class load.
	 */
	private final static String minTimeBetweenRuns = ApplicationUtil
			.getSystemProperty(
					"DPAL",
					"notification.time.min.interval"); // millis

	/**
	 * Parsed as an int on each delay computation and used as the minute past the hour at which
	 * runs are scheduled.
	 */
	private final static String bufferMinutes = ApplicationUtil
			.getSystemProperty(
					"DPAL",
					"notification.time.buffer.minutes"); // minutes

	/**
	 * Tests the availability of a notification for a recipient and removes
	 * the notification afterwards.
	 */
	public boolean isNotificationAvailable(String recipientId)
			throws NotificationException {

		// Reading is refused outright while the global lock file exists, rather than waiting for
		// the lock to clear.
		if (isLocked()) {
			throw new NotificationException(
					"Access not allowed while notification lock is in place");
		}

		File f = getRecipientResource(notificationDirectory, recipientId);

		boolean status = f.exists();

		// The check consumes the notification: the file is removed after its existence is read, so
		// a second call for the same recipient returns false until createNotification runs again.
		deleteNotification(recipientId);

		return status;
	}

	public void deleteNotification(String recipientId)
			throws NotificationException {

		// A dot-prefixed file named after the recipient acts as a per-recipient lock; if it
		// exists, another deletion is in progress and this call fails instead of waiting.
		if (existsDealerNotificationLock(recipientId)) {
			throw new NotificationException(
					"Unable to remove notification when dealer lock exists");
		}

		createDealerNotificationLock(recipientId);

		try {

			File f = getRecipientResource(notificationDirectory, recipientId);

			// File.delete returns false rather than throwing when the file is absent, so deleting
			// a notification that does not exist is not an error.
			f.delete();

		} catch (Exception e) {
			throw new NotificationException(
					"An exception occured while deleting notification file for "
							+ recipientId, e);
		}

		releaseDealerNotificationLock(recipientId);
	}

	public boolean existsDealerNotificationLock(String recipientId) {

		// The lock file sits beside the notifications, so recipient 40206 is guarded by the file
		// .40206 in the same directory.
		File f = getRecipientResource(notificationDirectory, "." + recipientId);

		return f.exists();
	}

	public void createDealerNotificationLock(String recipientId)
			throws NotificationException {

		boolean status = false;

		try {

			// Going through the explicit directory lookup makes sure the directory exists before
			// createNewFile is attempted, which would otherwise throw an IOException.
			File f = getRecipientResource(getNotificationDirectoryExplicit(), "." + recipientId);

			status = f.createNewFile();

		} catch (Exception e) {
			throw new NotificationException(
					"Unable to create dealer notification lock", e);
		}

		// createNewFile is atomic, so when two callers race for the lock only one of them gets it.
		if (!status) {
			throw new NotificationException("Dealer notification lock already exists");
		}

	}

	public void releaseDealerNotificationLock(String recipientId)
			throws NotificationException {

		try {

			File f = getRecipientResource(notificationDirectory, "." + recipientId);

			f.delete();

		} catch (Exception e) {
			throw new NotificationException(
					"Unable to remove dealer notification lock", e);
		}

	}

	public void createNotification(String recipientId)
			throws NotificationException {

		// Any existing file is removed and recreated, so a repeat notification for the same
		// recipient refreshes the file instead of leaving the old one.
		File f = getRecipientResource(getNotificationDirectoryExplicit(),
						recipientId);

		if (f.exists()) {
			f.delete();
		}

		try {
			f.createNewFile();
		} catch (IOException e) {
			throw new NotificationException(
					"An exception occured while creating a notification for "
							+ recipientId, e);
		}

	}

	public void createTimestamp() throws NotificationException {

		// Deleting and recreating the empty file gives it a fresh modification time, which
		// getLastExecutionTime reads as the time of the last run.
		File f = getResource(getNotificationDirectoryExplicit() + "/"
						+ timestampFile);

		if (f.exists()) {
			f.delete();
		}

		try {
			f.createNewFile();
		} catch (IOException e) {
			throw new NotificationException(
					"An exception occured while creating the timestamp file", e);
		}

	}

	public long getLastExecutionTime() throws NotificationException {

		if (isLocked()) {
			throw new NotificationException(
					"Access not allowed while notification lock is in place");
		}

		File f = getResource(notificationDirectory + "/"
				+ timestampFile);

		// With no timestamp file yet, the current time is returned, so the first delay computation
		// treats the last run as happening now.
		if (!f.exists()) {
			Calendar c = new GregorianCalendar();
			return c.getTimeInMillis();
		}

		return f.lastModified();
	}

	public long getDelayInNextExecution() throws NotificationException {

		if (isLocked()) {
			throw new NotificationException(
					"Access not allowed while notification lock is in place");
		}
		
		long lastExecution = getLastExecutionTime();

		// add minimum interval time
		long nMinTimeBetweenRuns = Long.parseLong(minTimeBetweenRuns);

		// expected next execution: last execution plus the minimum interval
		long expectedNextExecution = lastExecution + nMinTimeBetweenRuns;

		// Check the expected next execution is past "now"
		Calendar c = new GregorianCalendar();
		c.setTimeInMillis(expectedNextExecution);

		// Move to the following hour and make provision for the buffer
		// minutes after the top of the hour
		int hour = c.get(Calendar.HOUR_OF_DAY);

		// The calendar is lenient by default, so hour 23 plus one rolls over to midnight of the
		// next day. Example: a last run at 10:20, an interval of 3600000 ms and a buffer of 5 give
		// an expected 11:20, which is moved to 12:05; if now is 11:30, the delay returned is 35
		// minutes, 2100000 ms.
		c.set(Calendar.HOUR_OF_DAY, hour + 1);

		c.set(Calendar.MINUTE, Integer.parseInt(bufferMinutes));
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		// If the rounded-up time is not in the future, the code below schedules from the current
		// hour instead; with now at 13:10, the target becomes 14:05 and the delay is 55 minutes.
		if (c.getTimeInMillis() > new GregorianCalendar().getTimeInMillis()) {
			long time = c.getTimeInMillis()
					- new GregorianCalendar().getTimeInMillis(); // delay in
			// next
			// execution

			log.debug("next poll time interval (>) = " + time);

			return time;
		}

		// otherwise wait until the buffer minutes past the next hour
		Calendar nextHour = new GregorianCalendar();
		int currentHour = nextHour.get(Calendar.HOUR_OF_DAY);
		nextHour.set(Calendar.HOUR_OF_DAY, currentHour + 1);
		nextHour.set(Calendar.MINUTE, Integer.parseInt(bufferMinutes));
		nextHour.set(Calendar.SECOND, 0);
		nextHour.set(Calendar.MILLISECOND, 0);

		long time = nextHour.getTimeInMillis()
				- new GregorianCalendar().getTimeInMillis(); // delay in next
		// execution

		return time;
	}

	public String getNotificationDirectoryExplicit()
			throws NotificationException {

		// Creates the directory tree on first use so that file creation under it succeeds; readers
		// skip this step and just see missing files.
		File f = getResource(notificationDirectory);

		if (!f.exists()) {
			f.mkdirs();
		}

		return notificationDirectory;
	}

	public boolean endLock() throws NotificationException {

		File f = getResource(notificationDirectory + "/"
				+ lockFileName);

		// Returns false when no lock was held, since File.delete reports failure instead of
		// throwing.
		return f.delete();
	}

	public boolean isLocked() throws NotificationException {

		File f = getResource(notificationDirectory + "/"
				+ lockFileName);

		return f.exists();
	}

	public boolean startLock() throws NotificationException {

		File f = getResource(getNotificationDirectoryExplicit() + "/"
				+ lockFileName);

		boolean status = false;

		try {
			// Returns false without throwing when the lock file already exists, so callers must
			// check the result to learn whether they now hold the lock.
			status = f.createNewFile();
		} catch (IOException e) {
			throw new NotificationException("Unable to create lock", e);
		}

		return status;
	}

	/**
	 * Returns a File object for a recipient file, which must lie inside the
	 * given directory
	 */
	private File getRecipientResource(String directory, String name) {
		// Both paths are made canonical so that names such as ../other or symbolic links cannot
		// resolve outside the directory; the added trailing separator stops a sibling such as
		// /data/notes2/x from passing as inside /data/notes.
		File f = getResource(directory + "/" + name);
		try {
			String base = new File(directory).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			if (!f.getCanonicalPath().startsWith(base)) {
				// The exception is unchecked, so it passes through callers that declare only
				// NotificationException.
				throw new IllegalArgumentException("Invalid recipient id: " + name);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid recipient id: " + name, e);
		}
		return f;
	}

	/**
	 * Returns a File object for a path
	 */
	public File getResource(String resource) {
		log.debug("Creating File object for " + resource);
		// Only builds the path object; nothing is read or created on disk.
		File f = new File(resource);
		return f;
	}

}
