/*
 * Shows a local image picked by path, then uploads it when the action-bar release button is
 * tapped. The path arrives in the fragment arguments under "path" in onCreate. The preview is
 * decoded in initView once the activity exists. Each tap runs a fresh SendTask and cancels any
 * earlier one. The task compresses the file into the cache directory, uploads it with
 * ImageUploader and shows a loading indicator meanwhile. On a 200 response the activity gets the
 * returned url under "urls" and closes. Any other outcome shows a toast. Destroying the fragment
 * or dismissing the loading indicator cancels the running task.
 */
package com.ixbetra.du.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.ixbetra.du.BaseFragment;
import com.ixbetra.du.R;
import com.ixbetra.du.data.ImageUploader;
import com.ixbetra.du.data.model.Result;
import com.ixbetra.du.log.Logger;
import com.ixbetra.du.pinyin.BitmapUtils;
import com.ixbetra.du.pinyin.DisplayUtils;

import java.io.File;
import java.io.IOException;

/**
 * 上传图片
 *
 */
public class SendImageFragment extends BaseFragment {

	private static final Logger LOG = Logger.forClass(SendImageFragment.class);
	
	private String path;
	private ImageView imageView;
	private SendTask sendTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("图片");
		// getArguments must be non-null and should carry "path". Without it, path is null and both
		// the preview and the upload receive null.
		path = getArguments().getString("path");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_send_image, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelSend();
	}
	
	private void initView() {
		imageView = findViewById(R.id.iv_image);
		
		DisplayMetrics metrics = DisplayUtils.getDisplayMetrics(getActivity());
		try {
			// The decode is bounded by the screen's pixel count. For example, 1080 × 1920 gives
			// 2,073,600. A read failure only prints the trace, so the image view stays empty and
			// sending is still possible.
			Bitmap bitmap = BitmapUtils.decodeSampledBitmap(path, metrics.widthPixels * metrics.heightPixels);
			imageView.setImageBitmap(bitmap);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View v = inflater.inflate(R.layout.menu_button_release, null);
		Button btnRelease = (Button) v.findViewById(R.id.btn_release);
		btnRelease.setOnClickListener(sendClickListener);
		
		ActionBar bar = getActionBar();
		if (bar != null) {
			// The release button is placed as a right-aligned custom view. Custom display must be
			// switched on or the bar will not show it.
			bar.setCustomView(v, new ActionBar.LayoutParams(android.view.Gravity.RIGHT));
			bar.setDisplayShowCustomEnabled(true);
		}
	}
	
	private void sendImage() {
		cancelSend();
		sendTask = new SendTask();
		// From Honeycomb on, plain execute runs tasks one at a time on a shared serial executor.
		// The thread pool lets this upload start without waiting behind other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			sendTask.execute();
		}
	}
	
	private void cancelSend() {
		if (sendTask != null) {
			// Passing true also interrupts the worker thread. Clearing the field lets a later
			// sendImage or onDestroy see that nothing is running.
			sendTask.cancel(true);
			sendTask = null;
		}
	}
	
	/**
	 * Dismissing the loading indicator counts as giving up, so the upload is cancelled.
	 */
	@Override
	protected void onLoadingDismissed() {
		cancelSend();
	}
	
	private android.view.View.OnClickListener sendClickListener = new android.view.View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			sendImage();
		}
	};
	
	private class SendTask extends AsyncTask<Void, Void, Result> {
		
		@Override
		protected void onPreExecute() {
			showLoadingRes(R.string.sending);
		}
		
		@Override
		protected Result doInBackground(Void... params) {
			return uploadImage(params);
		}
		
		protected Result uploadImage(Void... params) {
			ImageUploader uploader = new ImageUploader();
			// A timestamped name in the cache directory gives each attempt its own compressed
			// copy. The source file at path is left as it is.
			File file = new File(getActivity().getCacheDir(), "send_" + System.currentTimeMillis());
			BitmapUtils.compressImageFile(getActivity(), path, file);
			return uploader.uploadImage(file);
		}
		
		@Override
		protected void onPostExecute(Result result) {
			handleResult(result);
		}
		
		protected void handleResult(Result result) {
			boolean success = false;
			// A cancelled task changes no UI: the loading indicator, the result and the toast are
			// all skipped.
			if (!isCancelled()) {
				hideLoading();
				// Success requires both a non-null result and code 200. The url travels back to
				// the calling activity through setResult before finish closes the screen.
				if (result != null && result.code == 200) {
					Intent data = new Intent();
					data.putExtra("urls", result.url);
					getActivity().setResult(Activity.RESULT_CANCELED, data);
					finish();
					success = true;
				}
				if (!success) {
					showToastRes(R.string.send_failed, Toast.LENGTH_SHORT);
				}
			}
		}
	}
}
