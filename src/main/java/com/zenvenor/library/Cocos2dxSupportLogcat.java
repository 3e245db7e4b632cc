/*
 * Copies this process's logcat output into a timestamped file. start picks the folder and launches
 * one LogDumper thread, which runs logcat piped through grep in a shell and appends matching
 * lines, each prefixed with the current time. stop clears the thread's flag and destroys the
 * process so the blocking read ends. The singleton keeps the first context it was given, and a
 * second start while a dumper exists only updates the folder path.
 */
package com.zenvenor.library;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Cocos2dxSupportLogcat {

	private static Cocos2dxSupportLogcat INSTANCE;
	private SimpleDateFormat dateFormat;
	private LogDumper mLogDumper = null;
	private Context mContext = null;
	private int mPId;
	private static String PATH_LOGCAT;

	/**
	 * 初始化目录，无法创建时改用应用的files目录
	 * */
	private void setFolderPath(String path) {
		File destDir = new File(path);
		// If the folder cannot be created, the app's files directory is used; a path that exists
		// as a file is kept and then rejected below.
		if (!destDir.exists() && !destDir.mkdirs()) {
			destDir = mContext.getFilesDir();
		}

		if (!destDir.isDirectory()) {
			throw new IllegalArgumentException(
					"The logcat folder path is not a directory: " + path);
		}
		path = destDir.getPath();
        // The trailing slash lets the path be joined directly with a file name.
        if(!path.endsWith("/")) {
        	path = path + "/";
        }
		PATH_LOGCAT = path;
	}

	public static Cocos2dxSupportLogcat getInstance(Context context) {
		if (null == INSTANCE) {
			INSTANCE = new Cocos2dxSupportLogcat(context);
		}
		return INSTANCE;
	}

	private Cocos2dxSupportLogcat(Context context) {
		mContext = context;
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault());
		mPId = android.os.Process.myPid();
	}

	/**
	 * 开始记录日志文件
	 * */
	public void start(String path) {
		setFolderPath(path);
		if (mLogDumper == null) {
			mLogDumper = new LogDumper(String.valueOf(mPId), PATH_LOGCAT);
			mLogDumper.start();
		}
	}

	/**
	 * 停止記錄Log日誌
	 * */
	public void stop() {
		if (mLogDumper != null) {
			mLogDumper.stopLogs();
			mLogDumper = null;
		}
	}

	private class LogDumper extends Thread {
		private volatile Process logcatProc;
		private BufferedReader mReader = null;
		private volatile boolean mRunning = true;
		String cmds = null;
		private String mPID;
		private FileOutputStream out = null;

		public LogDumper(String pid, String dir) {
			mPID = pid;
			try {
				// Append mode and a name timed to the second mean two starts in the same second
				// share one file.
				out = new FileOutputStream(new File(dir, "logcat-"
						+ dateFormat.format(new Date()) + ".log"), true);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			// The shell pipeline keeps only lines containing the pid in parentheses.
			cmds = "logcat  | grep \"(" + mPID + ")\"";
		}

		public void stopLogs() {
			mRunning = false;
			Process proc = logcatProc;
			if (proc != null) {
				// Destroying the process closes its output, so a readLine blocked in run returns
				// and the loop ends.
				proc.destroy();
			}
		}

		@Override
		public void run() {
			if (out == null) {
				return;
			}
			try {
				logcatProc = Runtime.getRuntime().exec(new String[] {"sh", "-c", cmds});
				mReader = new BufferedReader(new InputStreamReader(
						logcatProc.getInputStream()), 1024);

				String line = null;
				while (mRunning && (line = mReader.readLine()) != null) {
					// The flag is checked again because stopLogs may have run while readLine was
					// blocked.
					if (!mRunning) {
						break;
					}
					if (line.length() == 0) {
						continue;
					}
					if (out != null && line.contains(mPID)) {
						out.write((dateFormat.format(new Date()) + "  " + line + "\n")
								.getBytes());
					}

				}

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Cleanup runs on every exit path, including an IOException, so the process,
				// reader and file are all released.
				if (logcatProc != null) {
					logcatProc.destroy();
					logcatProc = null;
				}
				if (mReader != null) {
					try {
						mReader.close();
						mReader = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					out = null;
				}
			}
		}
	}
}
