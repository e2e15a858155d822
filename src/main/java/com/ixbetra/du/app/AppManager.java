/*
 * Keeps one process-wide list of open activities, free of duplicates, so that a single call can
 * finish them all and empty the list.
 */
package com.ixbetra.du.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The live activities, so that logout and the end of registration can close them all.
 */
public class AppManager {

	private static final AppManager instance = new AppManager();

	private final List<Activity> activities = new ArrayList<Activity>();

	private AppManager() {
	}

	public static AppManager getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	public void finishAllActivities() {
		// Loops over a copy, so the list may change while the activities finish.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		activities.clear();
	}
}
