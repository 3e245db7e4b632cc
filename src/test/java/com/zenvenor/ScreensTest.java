/*
 * Drives the game's Java support layer under Robolectric: each test starts the game, calls the
 * static Cocos2dxSupportClass entry points that the Lua side calls, then checks the dialogs,
 * activities, services, downloads, alarms and notifications that follow, through Robolectric
 * shadows. The download helper runs the forced update until a download request is queued and the
 * package manager holds signatures, so each install test varies only the completion broadcast or
 * the request itself. State carries between steps through the application, its preferences and
 * static fields such as AFSDK.isAttachSDK and the AFSDK global values.
 */
package com.zenvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.zenvenor.library.AFSDK;
import com.zenvenor.library.Cocos2dxSupportClass;
import com.zenvenor.library.Cocos2dxSupportService;
import com.zenvenor.start.Host;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

public class ScreensTest extends GameTestBase {

	/**
	 * System services are taken from this application, so their shadows show what the code under
	 * test queued, scheduled or posted.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Android starting the service that the app or one of its alarms asked for. */
	private void startService() {
		// Robolectric only records start requests, so the service runs only when this builds it on
		// the next recorded intent, with start id 1.
		Robolectric.buildService(Cocos2dxSupportService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	@Test
	public void gameAskedAgreementShowsItAndAcceptInitialisesTheSdkAndClosesTheSplash() {
		startGame();
		// The count is taken before the agreement, so the last check sees exactly one more
		// what=2002 entry, whatever startGame already logged.
		int closes = count(log("doHandleMessage"), "what=2002");
		Cocos2dxSupportClass.AF_GetValueByUserDefault();
		idle(0);
		AlertDialog first = dialog();
		assertEquals("用户协议和隐私政策 ", shadowOf(first).getTitle().toString());
		// Declining does not end the flow: a different dialog takes the first one's place.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertNotSame(first, dialog());
		assertEquals(1, count(log("MiSDK"), "onUserAgreed"));
		// Accepting stores isAgreePolicy as the string "true", reports it to Lua and brings the
		// onUserAgreed log to two entries.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("true", AFSDK.globalGetValue("isAgreePolicy"));
		assertTrue(lua().contains("ToGame_SetValueByUserDefault/isAgreePolicy\n"));
		assertEquals(2, count(log("MiSDK"), "onUserAgreed"));
		// The splash close is delayed, so the clock moves 500 ms before the what=2002 count is
		// checked again.
		idle(500);
		assertEquals(closes + 1, count(log("doHandleMessage"), "what=2002"));
	}

	@Test
	public void agreedPolicyInitialisesTheSdkStraightAway() {
		startGame();
		// With the agreement already stored, the read below skips the dialog and reaches the same
		// two onUserAgreed entries as the accepted path.
		AFSDK.globalSetValue("isAgreePolicy", "true");
		Cocos2dxSupportClass.AF_GetValueByUserDefault();
		idle(0);
		assertNull(dialog());
		assertEquals(2, count(log("MiSDK"), "onUserAgreed"));
	}

	@Test
	public void webPageMapsAssetsAndBackWalksHistoryThenCloses() {
		startGame();
		Cocos2dxSupportClass.supportWebviewActivity("assets/help.html");
		Activity page = Host.follow();
		// Views are found by position: child 0 of the page is a bar whose first child is the back
		// button, and child 1 is the WebView, so reordering them breaks these casts.
		ViewGroup screen = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		WebView web = (WebView) screen.getChildAt(1);
		Button back = (Button) ((ViewGroup) screen.getChildAt(0)).getChildAt(0);
		assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());
		assertEquals("返回", back.getText().toString());
		// Back walks WebView history while it can go back and finishes the page only once history
		// is empty; the two clicks check each branch.
		shadowOf(web).setCanGoBack(true);
		back.performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(page.isFinishing());
		shadowOf(web).setCanGoBack(false);
		back.performClick();
		assertTrue(page.isFinishing());
	}

	/**
	 * Returns the request the shadow DownloadManager recorded for this id, so a test can change
	 * its status or destination after it was queued.
	 */
	private DownloadManager.Request request(long id) {
		return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
	}

	/** The forced update up to the download service's request; returns the download's id. */
	private long download(String signature) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppActivity game = startGame();
		Cocos2dxSupportClass.supportUpdate("http://127.0.0.1:18680/game-1.0.1.apk", "http://127.0.0.1:18680/notes", "1.0.1");
		Host.follow();
		assertEquals("版本升级: 1.0.1", shadowOf(dialog()).getTitle().toString());
		assertEquals("立即升级", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The update button both asks the game to exit and opens the system downloads view; the
		// download itself starts only when startService runs below.
		assertTrue(exitAsked(() -> press(AlertDialog.BUTTON_POSITIVE)));
		assertTrue(game.isFinishing());
		assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(app).getNextStartedActivity().getAction());
		startService();
		DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// The queued download's id is read back from the "user" preferences, key DownloadId, with
		// 0 when nothing was stored.
		long id = app.getSharedPreferences("user", 0).getLong("DownloadId", 0);
		assertEquals("game-1.0.1.apk", shadowOf(request(id)).getUri().getLastPathSegment());
		shadowOf(request(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		Cursor cursor = downloads.query(new DownloadManager.Query().setFilterById(id));
		cursor.moveToFirst();
		// The local URI of the finished download gives the exact path at which the archive's
		// signature is registered.
		String apk = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath();
		PackageInfo archive = new PackageInfo();
		archive.signatures = new Signature[] {new Signature(signature)};
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk, archive);
		// The installed app is signed 0a0b, so download("0a0b") yields a matching archive and
		// download("0c0d") a mismatching one.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature("0a0b")};
		return id;
	}

	private void downloadComplete(long id) {
		// Idling after the broadcast lets the receiver run before a test looks for an install
		// activity.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		idle(0);
	}

	@Test
	public void updateDownloadsTheApkAndOffersToInstallIt() {
		// A successful download whose signature matches leads to an install intent for the APK.
		downloadComplete(download("0a0b"));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void onlyOurDownloadWithOurSignatureIsInstalled() {
		// Two rejections: the completion for id + 1 belongs to another download, and the real id
		// is signed 0c0d against the app's 0a0b.
		long id = download("0c0d");
		downloadComplete(id + 1);
		downloadComplete(id);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void failedDownloadIsNotInstalled() {
		long id = download("0a0b");
		// Overrides the successful status set in download(), so only the status differs from the
		// install case.
		shadowOf(request(id)).setStatus(DownloadManager.STATUS_FAILED);
		downloadComplete(id);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void downloadThatIsNoFileCannotBeCheckedAndIsNotInstalled() {
		long id = download("0a0b");
		// A content URI as destination no longer points at the path whose signature was
		// registered, so the archive cannot be checked.
		request(id).setDestinationUri(Uri.parse("content://downloads/my_downloads/" + id));
		downloadComplete(id);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void debugUpdateChooserLetsTheTesterSkipOrUpdate() {
		startGame();
		// With empty notes no activity starts at all.
		Cocos2dxSupportClass.supportUpdate("http://127.0.0.1:18680/game-1.0.1.apk", "", "1.0.1");
		assertNull(shadowOf(app).getNextStartedActivity());
		// With isAttachSDK false, supportUpdate first shows a DEBUG chooser; its positive button
		// leads to the normal update dialog, whose negative button also asks to exit and starts no
		// download service.
		AFSDK.isAttachSDK = false;
		Cocos2dxSupportClass.supportUpdate("http://127.0.0.1:18680/game-1.0.1.apk", "http://127.0.0.1:18680/notes", "1.0.1");
		Activity update = Host.follow();
		assertEquals("DEBUG", shadowOf(dialog()).getTitle().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("版本升级: 1.0.1", shadowOf(dialog()).getTitle().toString());
		assertTrue(exitAsked(() -> press(AlertDialog.BUTTON_NEGATIVE)));
		assertNull(shadowOf(app).getNextStartedService());
		// Second round: the negative button on the DEBUG chooser only finishes the update
		// activity.
		Cocos2dxSupportClass.supportUpdate("http://127.0.0.1:18680/game-1.0.1.apk", "http://127.0.0.1:18680/notes", "1.0.1");
		update = Host.follow();
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(update.isFinishing());
	}

	@Test
	public void pushAlarmShowsANotificationThatOpensTheGame() throws Exception {
		startGame();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The time is taken before scheduling, so the one-off alarm, due 60 s later, is checked
		// against it within 1000 ms.
		long now = System.currentTimeMillis();
		Cocos2dxSupportClass.supportSetCountPush("60", "兵营已建好");
		Cocos2dxSupportClass.supportSetOnTimePush("3600", "每周活动开始了");
		List<ScheduledAlarm> set = alarms.getScheduledAlarms();
		assertEquals(2, set.size());
		// The order of alarms is not fixed, so the one with interval 0 is the one-off alarm and
		// the other is the weekly one.
		ScheduledAlarm once = set.get(0).interval == 0 ? set.get(0) : set.get(1);
		ScheduledAlarm weekly = set.get(0) == once ? set.get(1) : set.get(0);
		assertEquals(AlarmManager.INTERVAL_DAY * 7, weekly.interval);
		assertEquals(now + 60000, once.triggerAtTime, 1000);
		// Sending the alarm's PendingIntent records a service start; startService then runs it,
		// and the service posts a notification with the pushed text.
		once.operation.send();
		startService();
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("游戏", shadowOf(shown).getContentTitle().toString());
		assertEquals("兵营已建好", shadowOf(shown).getContentText().toString());
		assertEquals(AppActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		// Stopping cancels both alarms; starting again asks Lua for the notification data.
		Cocos2dxSupportClass.supportStopPush();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		Cocos2dxSupportClass.supportStartPush();
		assertTrue(lua().contains("ToGame_GetLocalNotificationData\n"));
		// Runs onStartCommand with a null intent and start id 2; the test passes only if this
		// throws nothing.
		Robolectric.buildService(Cocos2dxSupportService.class).create().get().onStartCommand(null, 0, 2);
	}
}
