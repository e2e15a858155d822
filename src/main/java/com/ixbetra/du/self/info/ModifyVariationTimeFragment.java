/*
 * Walks the user through three taps on a single list to pick a year, a month and a day, then sends
 * the result to the server. The same adapter is refilled at each step, and the title switches
 * among year, month and day. The chosen values collect in three fields, where 0 marks a step not
 * yet taken. The last tap starts SubmitVariationTimeTask, which sends the date as a yyyy-MM-dd
 * string and, on code 200, returns the same string to the calling activity and closes it.
 */
package com.ixbetra.du.self.info;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.ixbetra.du.BaseFragment;
import com.ixbetra.du.R;
import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.Result;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.widget.ToastUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ModifyVariationTimeFragment extends BaseFragment {
    /**
     * These fields stay 0 until their step is tapped; the click listener decides which step it is
     * on by checking which of them are still 0.
     */
    private int selectedYear = 0;
    private int selectedMonth = 0;
    private int selectedDay = 0;
    private ListView listView;
    private IntegerListAdapter numberAdapter;
    private SubmitVariationTimeTask submitTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("年");

        // Fills the year step newest first, from the current year back 60 years: if the current
        // year is Y, the list is Y, Y-1, ..., Y-60, which makes 61 entries in all.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        int lastYear = year - 60;
        List<Integer> items = new ArrayList<Integer>();
        while (year >= lastYear) {
            items.add(year--);
        }
        numberAdapter = new IntegerListAdapter(getActivity(), items);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_modify_variation_time, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelSubmit();
    }

    private void initViews() {
        listView = findViewById(R.id.lv_variation_time);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(numberAdapter);
    }

    private OnItemClickListener itemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (selectedYear == 0) {
                selectedYear = numberAdapter.getItemAt(position);

                List<Integer> items = new ArrayList<Integer>();
                for (int i = 1; i <= 12; i++) {
                    items.add(i);
                }
                numberAdapter.setItems(items);

                setTitle("月");

            } else if (selectedMonth == 0) {
                selectedMonth = numberAdapter.getItemAt(position);

                Calendar calendar = Calendar.getInstance();
                // Calendar months are zero-based, hence selectedMonth - 1. Setting day 1 stops
                // today's day number from rolling a short month into the next one (day 31 set on
                // February would). With that, getActualMaximum gives 28 or 29 for February and 30
                // or 31 for other months.
                calendar.set(selectedYear, selectedMonth - 1, 1);
                int count = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                List<Integer> items = new ArrayList<Integer>();
                for (int i = 1; i <= count; i++) {
                    items.add(i);
                }
                numberAdapter.setItems(items);

                setTitle("日");

            } else {
                // Once year and month are set, any tap counts as the day and submits; after a
                // failure, tapping another day retries.
                selectedDay = numberAdapter.getItemAt(position);

                startSubmit();
            }
        }
    };

    private void startSubmit() {
        // Cancelling the previous task keeps only the latest pick in flight.
        cancelSubmit();

        submitTask = new SubmitVariationTimeTask();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            submitTask.execute();
        } else {
            submitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void cancelSubmit() {
        if (submitTask != null) {
            submitTask.cancel(true);
            submitTask = null;
        }
    }

    private class SubmitVariationTimeTask extends AsyncTask<Void, Void, Result> {
        @Override
        protected Result doInBackground(Void... params) {
            return submitVariationTime(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            onSubmitResult(result);
        }

        protected Result submitVariationTime(Void[] params) {
            User user = UserSession.getInstance().getUserOrDefault();
            // %04d pads the year to four digits and %02d pads the month and day to two, so month 3
            // and day 7 are sent as 03 and 07.
            return ApiClient.getInstance().updateVariationTime(user.userid, String.format("%04d-%02d-%02d", selectedYear, selectedMonth, selectedDay));
        }

        protected void onSubmitResult(Result result) {
            if (!isCancelled()) {
                if (result != null && result.code == 200) {
                    // The extra holds exactly the string that was submitted.
                    Intent data = new Intent();
                    data.putExtra("variation_time", String.format("%04d-%02d-%02d", selectedYear, selectedMonth, selectedDay));
                    // A caller checking for RESULT_OK will not see this extra.
                    getActivity().setResult(Activity.RESULT_CANCELED, data);

                    finish();

                } else {
                    // On failure the selections are kept, so the list still shows the days of the
                    // chosen month.
                    ToastUtil.show(getActivity(), "修改失败", Toast.LENGTH_SHORT);
                }
            }
        }
    }
}
