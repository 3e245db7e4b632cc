package com.zenvenor.library;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.webkit.MimeTypeMap;

import java.util.Arrays;
import java.util.HashSet;

import org.cocos2dx.lua.AppActivity;

public class Cocos2dxSupportService extends Service {

	/** 后台服务的ACTION。 */
	public static final String ACTION = "com.zenvenor.library.Cocos2dxSupportService";
	/** 后台服务的Service类别，通过Intent的此"key"保存，通过该"key"读取。*/
	public static final String SERVICETYPE = "type";
	/** 下载后台服务的Service类别的值。*/
	public static final int TYPE_DOWNLOAD = 1000;
	/** 推送后台服务的Service类别的值。*/
	public static final int TYPE_PUSH = 1001;
	/** 推送服务Intent的key，用于保存推送消息。*/
	public static final String PUSH_MSG = "info";

	/** Intent中保存下载更新链接URL的key。*/
	private static final String UPDATEURL = "UpdateUrl";
	/** 保存在SharedPreferences中的Download返回ID的key。*/
	private static final String DOWNLOADID = "DownloadId";

	/** 通用下载完成广播接收器。*/
	private BroadcastReceiver mDownLoadReceiver;

	/** 用于创建Notification所使用的Pending的ID。*/
	private static int pendingId = 0;

	/*
	 * Called after startService. The Intent must carry an int parameter
	 * "type" to choose the service action: TYPE_DOWNLOAD runs the APK
	 * download service, which reads the String parameter "UpdateUrl";
	 * TYPE_PUSH runs the push service, which reads the String parameter
	 * "info".
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		int type = intent == null ? 0 : intent.getIntExtra(SERVICETYPE, 0);
		if (type == TYPE_DOWNLOAD) {
			runAsDownLoadService(intent);
		}
		if (type == TYPE_PUSH) {
			runAsPushService(intent);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		if (mDownLoadReceiver != null) {
			unregisterReceiver(mDownLoadReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Opens the system downloads view and starts this service as a
	 * download service. After the service started, it will call
	 * {@link #runAsDownLoadService(Intent)} in onStart(Intent, int).
	 * @param context To createService.
	 * @param url The address of the file to download.
	 */
	public static final void createDownloadService(Context context, String url) {
		context.startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)); 
		Intent intent = new Intent(ACTION);
		intent.putExtra(SERVICETYPE, TYPE_DOWNLOAD);
		intent.putExtra(UPDATEURL, url);
		intent.setPackage(context.getPackageName());
		context.startService(intent);
	}

	/**
	 * For Download Service.
	 * 
	 * @param intent The Intent we had put for create or any other place.
	 */
	private final void runAsDownLoadService(Intent intent) {
		downloadRegisterReceiver();
		String url = intent.getStringExtra(UPDATEURL);
		downloadDoUpdate(url);
	}

	/**
	 * Register the BroadcastReceiver for download complete action.
	 */
	private final void downloadRegisterReceiver() {
		if (mDownLoadReceiver != null) {
			unregisterReceiver(mDownLoadReceiver);
		}
		mDownLoadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				downloadDoReceive(context, intent);
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(mDownLoadReceiver, filter);
	}

	/**
	 * Installs the downloaded file when our own download has completed.
	 */
	private final void downloadDoReceive(Context context, Intent intent) {
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
			long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			if (downloadIsTarget(context, downId)) {
				downloadAutoInstall(context, downId);
			}
		}
	}

	private final boolean downloadIsTarget(Context context, long targetId) {
		long down = downloadLoadId(context);
		return down == targetId;
	}

	/**
	 * Enqueue the download task and save its id, so that the receiver
	 * can recognize it when the download finishes.
	 */
	private final void downloadDoUpdate(String url) {
		DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = downloadCreateRequest(url);
		long id = downloadManager.enqueue(request);
		downloadSaveId(this, id);
	}

	/**
	 * When the BroadcastReceiver received, will be getting the file path 
	 * of the download, and then start the install.
	 * 
	 * @param downId The id of the finished download.
	 */
	private final void downloadAutoInstall(Context context, long downId) {
		DownloadManager downManager = (DownloadManager) context.getSystemService(
				Context.DOWNLOAD_SERVICE);
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downId);
		Cursor cursor = downManager.query(query);
		if (cursor.moveToNext() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
				== DownloadManager.STATUS_SUCCESSFUL) {
			Uri uri = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
			if (downloadHasOwnSignature(context, uri)) {
				downloadDoInstall(uri);
			}
		}
		cursor.close();
		downloadServiceDestroy();
	}

	/**
	 * Checks that the downloaded APK is stored as a file and signed with the
	 * same certificates as the running application.
	 */
	private final boolean downloadHasOwnSignature(Context context, Uri uri) {
		if (!"file".equals(uri.getScheme())) {
			return false;
		}
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo archive = pm.getPackageArchiveInfo(uri.getPath(), PackageManager.GET_SIGNATURES);
			PackageInfo self = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| self.signatures == null || self.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(self.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * To set intent attributes, open the path, where will show a dialog, 
	 * and begin prompting the user to install.
	 * 
	 * @param uri The local address of the downloaded APK.
	 */
	private final void downloadDoInstall(Uri uri) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * Destroy download services.
	 * Unregister the download BroadcastReceiver and stop this service.
	 */
	private final void downloadServiceDestroy() {
		unregisterReceiver(mDownLoadReceiver);
		mDownLoadReceiver = null;
		Intent intent = new Intent(ACTION);
		intent.setPackage(Cocos2dxSupportService.this.getPackageName());
		stopService(intent);
	}

	/**
	 * Create request for download made.
	 * 
	 * @param url The address of the file to download.
	 */
	private final DownloadManager.Request downloadCreateRequest(String url) {
		String downName = url.substring(url.lastIndexOf("/") + 1);
		Uri uri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | 
				DownloadManager.Request.NETWORK_WIFI);
		request.setAllowedOverRoaming(false);
		request.setNotificationVisibility(DownloadManager.Request.
				VISIBILITY_VISIBLE);
		request.allowScanningByMediaScanner();
		request.setVisibleInDownloadsUi(true);

		request.setTitle(downName);
		request.setDescription("Rome update");
		request.setMimeType(downloadGetMime(url));
		if (downloadGetExStorageState()) {
			// Android 10 and later take only a standard public folder here, so the game's folder
			// lies in Downloads.
			String path = Environment.DIRECTORY_DOWNLOADS;
			request.setDestinationInExternalPublicDir(path, "AFGame_Rome/" + downName);
		}

		return request;
	}

	/**
	 * Get the MIME type from the extension of the file address
	 * 
	 * @param url File address
	 * @return MIME type
	 */
	private final String downloadGetMime(String url) {
		String typeName = MimeTypeMap.getFileExtensionFromUrl(url);
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(typeName);
	}

	/**
	 * Determine whether a storage device is in place
	 * 
	 * @return Is there is returned true
	 */
	private final boolean downloadGetExStorageState() {
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Save the download id in the SharedPreferences,
	 * so the receiver can determine whether it is this download.
	 * 
	 * @param id The id returned by the DownloadManager.
	 */
	private final void downloadSaveId(Context context, long id) {
		SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		prefs.edit().putLong(DOWNLOADID, id).commit();
	}

	/**
	 * Read the saved download id from the SharedPreferences.
	 */
	private final long downloadLoadId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		return prefs.getLong(DOWNLOADID, 0);
	}

	/**
	 * Starts this service as a push service. The type parameter is put
	 * into the Intent, so that the service knows what kind of work to do.
	 * 
	 * @param context A general Context
	 */
	public static final void createPushService(Context context) {
		Intent intent = new Intent(ACTION);
		intent.putExtra(SERVICETYPE, TYPE_PUSH);
		intent.setPackage(context.getPackageName());
		context.startService(intent);
	}

	/**
	 * Run in Push Service.
	 * @param intent The Intent we had put for create or any other place.
	 */
	private final void runAsPushService(Intent intent) {
		String info = intent.getStringExtra(Cocos2dxSupportService.PUSH_MSG);
		pushShowNotification(info);
	}

	/**
	 * Shows the message on the status bar, so that the user can see it,
	 * and then stops this service unless a download is still waiting.
	 * 
	 * @param info User wants to display the information
	 */
	private final void pushShowNotification(String info) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(pendingId, pushCreateNotification(info));
		pendingId ++ ;
		if (mDownLoadReceiver != null) {
			return;
		}
		Intent intent = new Intent(ACTION);
		intent.setPackage(getPackageName());
		stopService(intent);
	}

	/**
	 * Ready users want to display information, 
	 * convert to a form to add to the status bar.
	 * 
	 * @param info information
	 * @return Notification
	 */
	private final Notification pushCreateNotification(String info) {
		Notification.Builder builder = new Notification.Builder(
				getApplicationContext());

		Resources resources = getResources();
		int nameId = resources.getIdentifier("app_name", "string", getPackageName());
		int iconId = resources.getIdentifier("icon", "drawable", getPackageName());

		builder.setContentTitle(resources.getString(nameId));
		builder.setTicker(resources.getString(nameId));
		builder.setContentText(info);
		builder.setSmallIcon(iconId);
		builder.setWhen(System.currentTimeMillis());
		builder.setDefaults(Notification.DEFAULT_SOUND);
		builder.setAutoCancel(true);
		builder.setContentIntent(pushCreatePending());

		return builder.build();
	}

	/**
	 * After the user click the status bar, the game will be entered.
	 * 
	 * @return PendingIntent that launches the game activity.
	 */
	private final PendingIntent pushCreatePending() {
		Intent intent = new Intent();
		intent.setClass(Cocos2dxSupportService.this, AppActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		return PendingIntent.getActivity(Cocos2dxSupportService.this, 
				pendingId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
