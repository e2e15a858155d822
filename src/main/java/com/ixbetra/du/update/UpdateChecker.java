/*
 * Drives one version check at a time. checkUpdate starts a CheckTask that fetches VersionInfo on a
 * pool thread. onPostExecute, on the main thread, hands it to onChecked, which compares the code
 * with the installed versionCode and then shows a toast or a download dialog. checkTask and dialog
 * are the shared state: cancelUpdate clears both, and release also drops the activity, which
 * disables all later work.
 */
package com.ixbetra.du.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ixbetra.du.data.HttpClient;
import com.ixbetra.du.data.UrlBuilder;
import com.ixbetra.du.widget.ToastUtil;

/**
 * Asks the server for the latest app version and tells the user: a download offer when it is newer
 * than the installed one, otherwise a toast.
 */
public class UpdateChecker {

	private static final String VERSION_URL = "http://www.server.example/marriage/cgi/app_version.do";

	private Activity activity;
	private CheckTask checkTask;
	private AlertDialog dialog;

	public UpdateChecker(Activity activity) {
		this.activity = activity;
	}

	/** Starts a check in the background, unless one is running or this checker is released. */
	public void checkUpdate() {
		if (activity == null || checkTask != null) {
			return;
		}
		checkTask = new CheckTask();
		// Runs on the thread pool, so it does not queue behind other AsyncTasks on the default
		// serial executor.
		checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** Cancels a running check and dismisses its dialog. */
	public void cancelUpdate() {
		if (checkTask != null) {
			// A cancelled AsyncTask gets onCancelled rather than onPostExecute, so no toast or
			// dialog follows.
			checkTask.cancel(true);
			checkTask = null;
		}
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/** Cancels and lets go of the activity; later calls do nothing. */
	public void release() {
		cancelUpdate();
		activity = null;
	}

	private int installedVersionCode() {
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// With the own package missing, 0 is used, so any positive server code counts as
			// newer.
			return 0;
		}
	}

	private void onChecked(VersionInfo info) {
		// Only code 200 counts as success; a null reply is treated as a failure too.
		if (info == null || info.code != 200) {
			ToastUtil.show(activity, "检查更新失败", Toast.LENGTH_SHORT);
		} else if (info.versionCode > installedVersionCode()) {
			showUpdateDialog(info);
		} else {
			ToastUtil.show(activity, "已经是最新版本", Toast.LENGTH_SHORT);
		}
	}

	private void showUpdateDialog(final VersionInfo info) {
		// Example: versionName null and versionCode 12 show "12".
		String name = info.versionName != null ? info.versionName : String.valueOf(info.versionCode);
		dialog = new AlertDialog.Builder(activity).setTitle("发现新版本")
				.setMessage("最新版本：" + name + "，是否下载？")
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (activity == null) {
							return;
						}
						try {
							// With no url, an empty string is parsed; when nothing can open the
							// URI, the toast below is shown.
							activity.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse(info.url != null ? info.url : "")));
						} catch (ActivityNotFoundException e) {
							ToastUtil.show(activity, "无法打开下载地址", Toast.LENGTH_SHORT);
						}
					}
				}).setNegativeButton("以后再说", null).show();
	}

	private class CheckTask extends AsyncTask<Void, Void, VersionInfo> {
		@Override
		protected VersionInfo doInBackground(Void... params) {
			return new HttpClient().request(new UrlBuilder(VERSION_URL), VersionInfo.class);
		}

		@Override
		protected void onPostExecute(VersionInfo info) {
			// Only the task recorded in checkTask may report; any other ends without effect.
			if (checkTask != this) {
				return;
			}
			checkTask = null;
			// A finishing activity gets neither toast nor dialog.
			if (activity != null && !activity.isFinishing()) {
				onChecked(info);
			}
		}
	}

	/** Reply of app_version.do. */
	static class VersionInfo {
		public int code;
		public int versionCode;
		public String versionName;
		public String url;
	}
}
