/*
 * Tests FileBasedNotification against the real settings resources and checks the notification
 * directory on disk. The static fields read the directory, timestamp file and buffer minutes from
 * the APPLICATION_URLS and DPAL settings once, when the class loads, so a missing settings
 * resource fails the whole class before any test runs. removeDirectory runs before every test, so
 * each test starts without the directory. Tests cover one-time availability, the global and dealer
 * locks, the timestamp and the delay to the next run.
 */
package com.galterex.dealer.parts.dpal.application.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galterex.common.util.ApplicationUtil;
import com.galterex.dealer.parts.dpal.services.NotificationException;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Goes through the store with the shipped settings, on files in the configured directory.
 */
public class FileBasedNotificationTest {

	/**
	 * The base and the directory name are joined with no separator in between, so the base value
	 * must supply any separator itself.
	 */
	private static final File directory = new File(ApplicationUtil.getSystemProperty(
			"APPLICATION_URLS", "notification.base")
			+ ApplicationUtil.getSystemProperty("DPAL", "notification.directory.name"));

	private static final File timestamp = new File(directory, ApplicationUtil.getSystemProperty(
			"DPAL", "notification.timestamp.file.name"));

	/**
	 * A missing key yields null, and parseInt then throws NumberFormatException during class
	 * loading.
	 */
	private static final int bufferMinutes = Integer.parseInt(ApplicationUtil.getSystemProperty(
			"DPAL", "notification.time.buffer.minutes"));

	private final FileBasedNotification notification = new FileBasedNotification();

	@BeforeEach
	public void removeDirectory() {
		// listFiles returns null when the directory is absent. delete returns false without
		// throwing, so a non-empty subdirectory would stay, and so would the directory.
		File[] files = directory.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
		directory.delete();
	}

	@Test
	public void createdNotificationIsAvailableOnce() throws Exception {
		assertFalse(notification.isNotificationAvailable("12345"));
		notification.createNotification("40206");

		assertTrue(new File(directory, "40206").exists());
		assertTrue(notification.isNotificationAvailable("40206"));
		// The first check consumes the notification, so asking again gives false.
		assertFalse(notification.isNotificationAvailable("40206"));
	}

	@Test
	public void deleteRemovesNotificationAndDealerLock() throws Exception {
		notification.createNotification("40206");

		notification.deleteNotification("40206");

		assertFalse(new File(directory, "40206").exists());
		assertFalse(notification.existsDealerNotificationLock("40206"));
	}

	@Test
	public void globalLockIsTakenOnceUntilReleased() throws Exception {
		assertTrue(notification.startLock());
		// The lock is already held, so a second take is refused.
		assertFalse(notification.startLock());
		assertTrue(notification.isLocked());

		assertTrue(notification.endLock());
		assertFalse(notification.isLocked());
	}

	@Test
	public void lastExecutionTimeIsTimestampModificationTime() throws Exception {
		notification.createTimestamp();

		assertEquals(timestamp.lastModified(), notification.getLastExecutionTime());
	}

	@Test
	public void delayEndsOnBufferMinuteOfAnHour() throws Exception {
		long start = System.currentTimeMillis();
		long delay = notification.getDelayInNextExecution();

		assertTrue(delay > 0);
		// The delay is measured from a moment just after start: round up to the whole second.
		Calendar next = new GregorianCalendar();
		// Example with a buffer of 5: the start is 10:20:00.000 and the delay is computed at
		// 10:20:00.004 as 2699996 ms. start + delay is then 11:04:59.996, which rounds up to
		// 11:05:00.000.
		next.setTimeInMillis((start + delay + 999) / 1000 * 1000);
		assertEquals(bufferMinutes, next.get(Calendar.MINUTE));
		assertEquals(0, next.get(Calendar.SECOND));
	}

	@Test
	public void manualCheckRunsThrough() throws Exception {
		// Only the end state is checked: no lock is left, the timestamp exists and dealer 40206
		// has no notification.
		UnitTest.main(new String[0]);

		assertFalse(notification.isLocked());
		assertTrue(timestamp.exists());
		assertFalse(new File(directory, "40206").exists());
	}

	@Test
	public void readsAreRefusedWhileLocked() throws Exception {
		notification.startLock();

		assertThrows(NotificationException.class, () -> notification.isNotificationAvailable("40206"));
		assertThrows(NotificationException.class, () -> notification.getLastExecutionTime());
		assertThrows(NotificationException.class, () -> notification.getDelayInNextExecution());
	}

	@Test
	public void deleteIsRefusedWhileDealerLockExists() throws Exception {
		notification.createNotification("40206");
		notification.createDealerNotificationLock("40206");

		assertThrows(NotificationException.class, () -> notification.createDealerNotificationLock("40206"));
		assertThrows(NotificationException.class, () -> notification.deleteNotification("40206"));
		// The refused delete leaves the notification file in place.
		assertTrue(new File(directory, "40206").exists());
	}

	@Test
	public void lastExecutionTimeWithoutTimestampIsNow() throws Exception {
		long before = System.currentTimeMillis();
		long last = notification.getLastExecutionTime();

		assertTrue(last >= before && last <= System.currentTimeMillis());
	}

	@Test
	public void delayAfterOldRunEndsWithinAnHourPlusBuffer() throws Exception {
		notification.createTimestamp();
		// Backdating by 24 hours still gives a delay of at most 60 + buffer minutes, e.g.
		// 3,900,000 ms for a buffer of 5.
		timestamp.setLastModified(System.currentTimeMillis() - 24 * 3600000L);

		long delay = notification.getDelayInNextExecution();

		assertTrue(delay > 0 && delay <= (60 + bufferMinutes) * 60000L);
	}

	@Test
	public void recipientOutsideDirectoryIsRejected() throws Exception {
		// A recipient that would resolve outside the directory is refused before any file is
		// written.
		assertThrows(IllegalArgumentException.class, () -> notification.createNotification("../x"));
	}
}
