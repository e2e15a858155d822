/*
 * Lets the user edit the search filters for the nearby list and hands the choices back to the
 * calling activity as result extras. onCreate copies the filter from the fragment arguments, and
 * initViews builds the controls and shows that state. The click listeners change the fields and
 * refresh the check marks. Age is picked in a dialog that wraps a single AgePickerView. Finishing
 * the screen, whether from the action-bar button or any other call to this finish, first writes
 * every field into the result Intent under the same keys the arguments use.
 */
package com.ixbetra.du.nearby;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.ixbetra.du.BaseFragment;
import com.ixbetra.du.R;
import com.ixbetra.du.widget.AgePickerView;
import com.ixbetra.du.widget.CustomSpinner;

public class FilterFragment extends BaseFragment {
	private TextView maleText;
	private TextView femaleText;
	private TextView notLimitSexText;
	private TextView onlineText;
	private TextView offlineText;
	private TextView notLimitStatusText;
	
	private ImageView maleSelected;
	private ImageView femaleSelected;
	private ImageView notLimitSexSelected;
	private ImageView onlineSelected;
	private ImageView offlineSelected;
	private ImageView notLimitStatusSelected;
	
	private CustomSpinner marriageSpinner;
	private CustomSpinner childrenSpinner;
	
	private LinearLayout ageLayout;
	private TextView ageText;

	private AgePickerView agePicker;
	private AlertDialog ageDialog;

	/**
	 * sex and loginStatus each use 0 for no limit, and 1 and 2 for the two choices. The update
	 * methods show one check mark per group to match.
	 */
	private int sex = 0;
	private int loginStatus = 0;
	private int marriage = 0;
	private int childrenInfo = 0;
	/**
	 * The age range only applies when notLimited is false, but it is kept and returned either way.
	 */
	private int minAge = 0;
	private int maxAge = 0;
	private boolean notLimited = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitleRes(R.string.filter);
		// Every key is read with Bundle defaults, so a missing int key becomes 0 and a missing
		// not_limited becomes false. An arguments Bundle must be set on the fragment.
		sex = getArguments().getInt("sex");
		loginStatus = getArguments().getInt("login_status");
		marriage = getArguments().getInt("marriage");
		childrenInfo = getArguments().getInt("children_info");
		// the spinner index is the stored value minus one, with 1 moving to the last entry
		if (childrenInfo > 0) {
			// For example, stored 3 becomes index 2, while stored 1 becomes 0 and is then moved to
			// 4. Stored 0 stays 0.
			childrenInfo--;
			if (childrenInfo == 0) {
				childrenInfo = 4;
			}
		}
		minAge = getArguments().getInt("min_age");
		maxAge = getArguments().getInt("max_age");
		notLimited = getArguments().getBoolean("not_limited");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_filter, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initViews();
	}
	
	private void initViews() {	
		maleText = findViewById(R.id.tv_male);
		femaleText = findViewById(R.id.tv_female);
		notLimitSexText = findViewById(R.id.tv_not_limit_sex);
		onlineText = findViewById(R.id.tv_online);
		offlineText = findViewById(R.id.tv_offline);
		notLimitStatusText = findViewById(R.id.tv_not_limit_status);

		maleText.setOnClickListener(maleClickListener);
		femaleText.setOnClickListener(femaleClickListener);
		notLimitSexText.setOnClickListener(notLimitSexClickListener);
		onlineText.setOnClickListener(onlineClickListener);
		offlineText.setOnClickListener(offlineClickListener);
		notLimitStatusText.setOnClickListener(notLimitStatusClickListener);
		
		maleSelected = findViewById(R.id.iv_male_seleted);
		femaleSelected = findViewById(R.id.iv_female_seleted);
		notLimitSexSelected = findViewById(R.id.iv_not_limit_sex_seleted);
		onlineSelected = findViewById(R.id.iv_online_seleted);
		offlineSelected = findViewById(R.id.iv_offline_seleted);
		notLimitStatusSelected = findViewById(R.id.iv_not_limit_status_seleted);
		
		marriageSpinner = findViewById(R.id.cs_marriage);
		childrenSpinner = findViewById(R.id.cs_children_info);
		
		ageLayout = findViewById(R.id.layout_age);
		ageLayout.setOnClickListener(ageLayoutClickListener);
		ageText = findViewById(R.id.tv_age);		
		// The picker is made once, starts from the incoming range, and is reused by the lazily
		// built dialog, so its state carries over between openings.
		agePicker = new AgePickerView(getActivity());
		agePicker.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		agePicker.setOnClickAgePickerListener(agePickerListener);
		agePicker.setRange(notLimited, minAge, maxAge);
		
		updateSexSelection();
		updateStatusSelection();
		// Marriage is used unchanged as a spinner index, while childrenInfo was remapped in
		// onCreate.
		marriageSpinner.setContentIndex(marriage);
		childrenSpinner.setContentIndex(childrenInfo);
		if (notLimited) {
			ageText.setText(R.string.not_limited);
		} else {
			// Shows the range as min~max, for example 20~35.
			ageText.setText(String.format("%d~%d", minAge, maxAge));
		}
		
		View button = LayoutInflater.from(getActivity()).inflate(R.layout.menu_button, null);
		((Button) button.findViewById(R.id.button)).setText("完成");
		// The action-bar button only calls finish, which is where the result gets written.
		button.findViewById(R.id.button).setOnClickListener(doneClickListener);
		
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setCustomView(button, new ActionBar.LayoutParams(Gravity.RIGHT));
			actionBar.setDisplayShowCustomEnabled(true);
		}
	}
	
	private View.OnClickListener maleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			sex = 1;
			updateSexSelection();
		}
	};
	
	private View.OnClickListener femaleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			sex = 2;
			updateSexSelection();
		}
	};
	
	private View.OnClickListener notLimitSexClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			sex = 0;
			updateSexSelection();
		}
	};
	
	private View.OnClickListener onlineClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			loginStatus = 1;
			updateStatusSelection();
		}
	};
	
	private View.OnClickListener offlineClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			loginStatus = 2;
			updateStatusSelection();
		}
	};
	
	private View.OnClickListener notLimitStatusClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			loginStatus = 0;
			updateStatusSelection();
		}
	};
	
	/**
	 * Values other than 0, 1 and 2 match no case and leave the check marks as they were.
	 */
	private void updateSexSelection() {
		switch (sex) {
			case 1:
				maleSelected.setVisibility(View.VISIBLE);
				femaleSelected.setVisibility(View.GONE);
				notLimitSexSelected.setVisibility(View.GONE);
				break;
				
			case 2:
				maleSelected.setVisibility(View.GONE);
				femaleSelected.setVisibility(View.VISIBLE);
				notLimitSexSelected.setVisibility(View.GONE);
				break;
				
			case 0:
				maleSelected.setVisibility(View.GONE);
				femaleSelected.setVisibility(View.GONE);
				notLimitSexSelected.setVisibility(View.VISIBLE);
				break;
		}
	}
	
	private void updateStatusSelection() {
		switch (loginStatus) {
			case 1:
				onlineSelected.setVisibility(View.VISIBLE);
				offlineSelected.setVisibility(View.GONE);
				notLimitStatusSelected.setVisibility(View.GONE);
				break;
				
			case 2:
				onlineSelected.setVisibility(View.GONE);
				offlineSelected.setVisibility(View.VISIBLE);
				notLimitStatusSelected.setVisibility(View.GONE);
				break;
				
			case 0:
				onlineSelected.setVisibility(View.GONE);
				offlineSelected.setVisibility(View.GONE);
				notLimitStatusSelected.setVisibility(View.VISIBLE);
				break;
		}
	}
	
	private View.OnClickListener ageLayoutClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Built on the first click only. Later clicks show the same dialog and picker.
			if (ageDialog == null) {
				ageDialog = new AlertDialog.Builder(getActivity()).setView(agePicker).create();
			}
			
			ageDialog.show();
		}
	};
	
	private AgePickerView.AgePickerListener agePickerListener = new AgePickerView.AgePickerListener() {
		@Override
		public void onConfirm(View view) {
			notLimited = agePicker.isNotLimited();
			int[] ages = agePicker.getAges();
			// An inverted pair such as 30 and 25 keeps the previous min and max. The invalid toast
			// appears only when a range was expected, yet notLimited is still taken from the
			// picker.
			if (ages[0] <= ages[1]) {
				minAge = ages[0];
				maxAge = ages[1];
			} else {
				if (!notLimited) {
					showToastRes(R.string.selected_invalid, Toast.LENGTH_SHORT);
				}
			}

			if (notLimited) {
				ageText.setText(R.string.not_limited);
			} else {
				ageText.setText(String.format("%d~%d", minAge, maxAge));
			}

			// The dialog closes on every confirm, including an invalid one.
			ageDialog.dismiss();
		}

		@Override
		public void onCancel(View view) {
			ageDialog.dismiss();
		}
	};
	
	private View.OnClickListener doneClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			finish();
		}
	};
	
	@Override
	public void finish() {
		// putResult must run before the base finish, so the result is set before the screen goes
		// away.
		putResult();
		super.finish();
	}
	
	private void putResult() {
		Intent intent = new Intent();
		intent.putExtra("sex", sex);
		intent.putExtra("login_status", loginStatus);
		// Marriage goes back as the raw spinner index, the same form onCreate read it in.
		intent.putExtra("marriage", marriageSpinner.getContentIndex());
		
		// maps the spinner index back to the stored value
		int childInfo = childrenSpinner.getContentIndex();
		if (childInfo > 0) {
			// For example, index 2 becomes stored 3, and index 4 goes to 5 and wraps to 1. Index 0
			// stays 0, which undoes the mapping in onCreate.
			childInfo++;
			if (childInfo > 4) {
				childInfo = 1;
			}
		}
		
		intent.putExtra("children_info", childInfo);
		intent.putExtra("min_age", minAge);
		intent.putExtra("max_age", maxAge);
		intent.putExtra("not_limited", notLimited);

		getActivity().setResult(Activity.RESULT_CANCELED, intent);
	}
}
