/*
 * Shared base for the app's fragments. Its helpers check getActivity or getView first and, when
 * the fragment is detached, do nothing or return null. The loading dialog is created once per
 * fragment and then reused, its cancel is routed to the onLoadingDismissed hook, and onDestroy
 * hides it. The image loader is made on first use and kept, backed by the application-wide cache.
 */
package com.ixbetra.du;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.ixbetra.du.app.DuApplication;
import com.ixbetra.du.image.ImageLoader;

/**
 * Base of the app's screens: view lookup, the action-bar title, one loading dialog, toasts,
 * closing the host activity and a per-screen image loader.
 */
public class BaseFragment extends SherlockFragment {

	/**
	 * Created by the first showLoading and reused by every later one; only its message changes.
	 */
	private ProgressDialog loadingDialog;

	private ImageLoader imageLoader;

	@SuppressWarnings("unchecked")
	public <T extends View> T findViewById(int id) {
		View view = getView();
		// Null until onCreateView has returned a view, so callers use this from onActivityCreated
		// on. The cast is unchecked: asking for the wrong type fails where the result is used.
		return view != null ? (T) view.findViewById(id) : null;
	}

	public ActionBar getActionBar() {
		return getSherlockActivity() != null ? getSherlockActivity().getSupportActionBar() : null;
	}

	public void setTitle(CharSequence title) {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(title);
		} else if (getActivity() != null) {
			// Without a support action bar, the activity's own title is set instead.
			getActivity().setTitle(title);
		}
	}

	public void setTitle(int resId) {
		setTitleRes(resId);
	}

	public void setTitleRes(int resId) {
		setTitle(getString(resId));
	}

	/** Shows the loading dialog with the message; the user may cancel it. */
	public void showLoading(String message) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		// The dialog binds to the activity seen on the first call.
		if (loadingDialog == null) {
			loadingDialog = new ProgressDialog(activity);
			loadingDialog.setCancelable(true);
			// Back cancels the dialog and so calls onLoadingDismissed; a touch outside it does
			// not.
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					onLoadingDismissed();
				}
			});
		}
		loadingDialog.setMessage(message);
		loadingDialog.show();
	}

	public void showLoadingRes(int resId) {
		showLoading(getString(resId));
	}

	/** Closes the loading dialog; does nothing when none shows. */
	public void hideLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/** Called when the user cancels the loading dialog. */
	protected void onLoadingDismissed() {
	}

	public void showToast(String text, int duration) {
		if (getActivity() != null) {
			Toast.makeText(getActivity(), text, duration).show();
		}
	}

	public void showToastRes(int resId, int duration) {
		if (getActivity() != null) {
			showToast(getString(resId), duration);
		}
	}

	/** Closes the host activity. */
	public void finish() {
		if (getActivity() != null) {
			getActivity().finish();
		}
	}

	/** This screen's image loader, on the application's image cache. */
	public ImageLoader getImageLoader() {
		if (imageLoader == null) {
			// Needs an attached activity whose application is DuApplication; every loader made
			// here shares that one cache.
			imageLoader = new ImageLoader(((DuApplication) getActivity().getApplication()).getImageCache());
		}
		return imageLoader;
	}

	@Override
	public void onDestroy() {
		// Dismissing here keeps the dialog from outliving the fragment.
		hideLoading();
		super.onDestroy();
	}
}
