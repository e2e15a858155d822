/*
 * Loads the current user's blacklist from the server and lets the user remove entries with a long
 * press. initViews wires the list, empty view and retry button, then LoadBlacklistTask fetches
 * users off the main thread. A non-null list is passed to the adapter and shown; a null result
 * switches to the error view, whose refresh button reloads. Confirming a delete runs
 * DeleteUserTask, which calls cancelBlack and removes the row only on a 200 result. Each task kind
 * keeps one live instance, and onDestroy cancels both.
 */
package com.ixbetra.du.self.setup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbetra.du.R;
import com.ixbetra.du.BaseFragment;
import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.Result;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.image.ImageLoader;
import com.ixbetra.du.log.Logger;

import java.util.List;

public class BlacklistFragment extends BaseFragment {
    
    private static final Logger logger = Logger.forClass(BlacklistFragment.class);
    
    private ProgressBar progressBar;
    private LinearLayout errorView;
    private ListView listView;
    private BlacklistAdapter adapter;
    
    /**
     * At most one load and one delete run at a time; starting a new one cancels the old one first.
     */
    private LoadBlacklistTask loadTask;
    private DeleteUserTask deleteTask;
    
    private View.OnClickListener retryClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A retry shows the progress bar and hides the error and list until the new result
            // arrives.
            showLoading();
            loadBlacklist();
        }
        
    };
    
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
            new AlertDialog.Builder(getActivity())
            .setTitle("删除")
            .setMessage("把该用户从黑名单删除？")
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The position is captured at long-press time and resolved to a user only when
                    // the user confirms.
                    deleteUser(adapter.getUser(position));
                }
            })
            .setNegativeButton("取消", null).show();
            // Returning true consumes the long press so it is not also treated as an ordinary
            // click.
            return true;
        }
        
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("黑名单");
        final ImageLoader imageLoader = getImageLoader();
        // Setting the default image on the loader before the adapter is created means every avatar
        // uses nearby_default_avatar until its download completes.
        imageLoader.setDefaultImage(R.drawable.nearby_default_avatar);
        adapter = new BlacklistAdapter(getActivity(), imageLoader);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_blacklist, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        // The first load starts as soon as the views are wired.
        loadBlacklist();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling both tasks stops results from reaching views and an activity that are being
        // torn down.
        cancelLoadTask();
        cancelDeleteTask();
    }
    
    private void initViews() {
        progressBar = findViewById(R.id.pb_progress);
        errorView = findViewById(R.id.layout_error_view);
        findViewById(R.id.btn_refresh).setOnClickListener(retryClickListener);
        final View emptyView = findViewById(R.id.empty_view);
        ((TextView)emptyView).setText("暂无黑名单");
        listView = findViewById(R.id.lv_blacklist);
        listView.setOnItemLongClickListener(itemLongClickListener);
        // setEmptyView makes the ListView show emptyView whenever the adapter has no rows and hide
        // it otherwise.
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
        // It is hidden again after setAdapter, because the still-empty adapter would otherwise
        // show "暂无黑名单" before the first load has answered.
        emptyView.setVisibility(View.GONE);
    }
    
    /**
     * The three show* methods keep exactly one of the progress bar, error view and list visible.
     */
    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
    }
    
    private void showList() {
        progressBar.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }
    
    private void showError() {
        progressBar.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }
    
    private void loadBlacklist() {
        cancelLoadTask();
        loadTask = new LoadBlacklistTask();
        // executeOnExecutor is only available from API 11
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            loadTask.execute();
        }
        else {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    
    private void cancelLoadTask() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }
    
    private void deleteUser(User user) {
        cancelDeleteTask();
        deleteTask = new DeleteUserTask(user);
        // This uses the same version split as loadBlacklist, so on newer systems the delete runs
        // on the thread pool rather than the default serial executor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            deleteTask.execute();
        }
        else {
            deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    
    private void cancelDeleteTask() {
        if (deleteTask != null) {
            deleteTask.cancel(true);
            deleteTask = null;
        }
    }
    
    /**
     * A null result means the load failed and leads to the error view, while an empty list is a
     * valid answer and leads to the empty view.
     */
    private class LoadBlacklistTask extends AsyncTask<Void, Void, List<User>> {
        @Override
        protected List<User> doInBackground(Void... params) {
            return requestBlacklist(params);
        }
        
        @Override
        protected void onPostExecute(List<User> result) {
            showResult(result);
        }
        
        protected List<User> requestBlacklist(Void... params) {
            return ApiClient.getInstance().getBlacks(UserSession.getInstance().getUserOrDefault().userid);
        }
        
        protected void showResult(List<User> result) {
            logger.debug("onPostExecute");
            if (!isCancelled()) {
                if (result != null) {
                    adapter.replaceUsers(result);
                    showList();
                }
                else {
                    showError();
                }
            }
        }
        
    }
    
    private class DeleteUserTask extends AsyncTask<Void, Void, Result> {
        
        /**
         * This is the user chosen in the dialog. Its userid is sent to the server, and the same
         * object is later removed from the adapter.
         */
        private User user;
        
        @Override
        protected Result doInBackground(Void... params) {
            return requestDelete(params);
        }
        
        @Override
        protected void onPostExecute(Result result) {
            showDeleteResult(result);
        }
        
        public DeleteUserTask(User user) {
            this.user = user;
        }
        
        @Override
        protected void onPreExecute() {
            // This calls the one-argument showLoading with a message; the no-argument private one
            // that toggles views is a different method.
            showLoading("正在删除...");
        }
        
        protected Result requestDelete(Void... params) {
            return ApiClient.getInstance().cancelBlack(UserSession.getInstance().getUserOrDefault().userid, user.userid);
        }
        
        protected void showDeleteResult(Result result) {
            logger.debug("onPostExecute");
            if (!isCancelled()) {
                // Whatever the outcome, the loading indicator is hidden before the toast is shown.
                hideLoading();
                // Only a non-null result with code 200 removes the row; any other outcome leaves
                // the list unchanged and reports 删除失败.
                if (result != null && result.code == 200) {
                    adapter.removeUser(user);
                    showToast("删除成功", Toast.LENGTH_SHORT);
                }
                else {
                    showToast("删除失败", Toast.LENGTH_SHORT);
                }
            }
        }
        
    }
    
}
