/*
 * Shows a list of users loaded on a background task, sorted by the first letter of each name's
 * spelling, with live text filtering, pull-to-refresh and, where a subclass allows it, unfollowing
 * by long press. Subclasses supply the data through fetchUsers and turn unfollowing on through
 * canUnfollow. Each load result becomes sort models kept in sortModels, the full list, and the
 * adapter receives a copy of either that list or a filtered subset of it. The emptyState field
 * records which empty-list text was last chosen, so it can be applied again when the views are
 * rebuilt.
 */
package com.ixbetra.du.follow;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixbetra.du.BaseFragment;
import com.ixbetra.du.R;
import com.ixbetra.du.data.ApiClient;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.Result;
import com.ixbetra.du.data.model.SortModel;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.detail.UserDetailActivity;
import com.ixbetra.du.image.ImageLoader;
import com.ixbetra.du.log.Logger;
import com.ixbetra.du.pinyin.CharacterParser;
import com.ixbetra.du.widget.ClearEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 用户列表页基类.
 */
public abstract class BaseUserListFragment extends BaseFragment {

    private static final Logger log = Logger.forClass(BaseUserListFragment.class);

    // views
    private ClearEditText filterEdit;       // 过滤框
    private ProgressBar progressBar;        // loading进度条
    private LinearLayout contentLayout;     // 内容
    private PullToRefreshListView refreshListView;
    private ListView listView;
    private TextView emptyView;

    // data
    private FollowAdapter adapter;
    /**
     * Full, unfiltered list of loaded users. Filtering only reads it and never adds or removes
     * entries, while a refresh replaces it and a successful unfollow removes one entry.
     */
    private List<SortModel> sortModels;
    private CharacterParser characterParser;
    private PinyinComparator pinyinComparator;
    /**
     * Empty-view state: 0 leaves the screen as it is, 1 means data was loaded, 2 shows the
     * no-follow tip, 3 shows the load-failed text and 4 shows no text while a filter is typed.
     */
    private int emptyState = 0;
    /**
     * Held until cancelLoad clears it; while it is non-null, loadUsers starts nothing.
     */
    private FollowLoadTask loadTask;
    /**
     * At most one unfollow request is kept here; unfollow cancels the earlier one before starting
     * the next.
     */
    private UnfollowTask unfollowTask;

    // listener
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 is the list's header row, so the adapter index is one less; for example,
            // a tap at position 3 opens the model at index 2.
            if (position > 0) {
                User user = adapter.getModel(position - 1).getUser();
                // 跳转到个人详情页
                Intent intent = new Intent(getActivity(), UserDetailActivity.class);
                Bundle args = new Bundle();
                // The detail screen receives the id and the nickname, not the name that sorting
                // uses.
                args.putInt("userId", user.userid);
                args.putString("userName", user.getNickname());
                intent.putExtras(args);
                startActivity(intent);
            }
        }
    };

    // listener
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Same header offset; the header itself unfollows nobody. The index is fixed now and
            // read only when the dialog is confirmed.
            if (canUnfollow() && position > 0) {
                final int index = position - 1;
                new AlertDialog.Builder(getActivity())
                        .setTitle("提示")
                        .setMessage("取消关注该好友？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                unfollow(adapter.getModel(index));
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
            // Returning true consumes the long press in every case, so it does not also fire the
            // item click.
            return true;
        }
    };

    // listener
    private TextWatcher filterWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // 实时过滤并更新界面显示
            filterUsers(s.toString());

            // An empty filter brings back the full list, whose empty text is the no-follow tip;
            // while a filter is typed, the blank text keeps that tip from showing over an empty
            // match list.
            if (TextUtils.isEmpty(s)) {
                emptyView.setText(getResources().getString(R.string.not_follow_tips));
                emptyState = 2;
            } else {
                emptyView.setText("");
                emptyState = 4;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default image is set on the loader that the adapter will use to draw avatars.
        ImageLoader imageLoader = getImageLoader();
        imageLoader.setDefaultImage(R.drawable.nearby_default_avatar);
        adapter = new FollowAdapter(getActivity(), imageLoader);
        sortModels = new ArrayList<SortModel>();

        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_follow, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The views are looked up before the first load, because the load result writes to the
        // list and to the empty view.
        initViews();
        loadUsers();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The watcher is attached only while the fragment is resumed, so text changes made while
        // it is paused do not trigger a refilter.
        filterEdit.addTextChangedListener(filterWatcher);
    }

    @Override
    public void onPause() {
        super.onPause();

        filterEdit.removeTextChangedListener(filterWatcher);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling both tasks makes their result handlers see isCancelled and skip every view
        // update.
        cancelLoad();
        cancelUnfollow();
    }

    ///// 逻辑 /////

    private void initViews() {
        log.debug("init views.");

        filterEdit = findViewById(R.id.filter_edit);
        progressBar = findViewById(R.id.pb_progress);
        contentLayout = findViewById(R.id.layout_follow);

        Resources resources = getResources();
        // 空view
        final View emptyLayout = LayoutInflater.from(getActivity()).inflate(R.layout.empty_view, null);
        emptyView = (TextView)emptyLayout.findViewById(R.id.tv_tips);
        emptyView.setText(resources.getString(R.string.not_follow_tips));
        // 下拉刷新
        refreshListView = findViewById(R.id.lv_follow);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                log.debug("onRefresh");
                // 清空输入
                filterEdit.setText("");
                emptyView.setText("");

                // 重新加载
                cancelLoad();
                loadUsers();
            }
        });
        // 列表
        listView = refreshListView.getRefreshableView();
        listView.setVisibility(View.VISIBLE);
        listView.setEmptyView(emptyLayout);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
        listView.setAdapter(adapter);

        // When the base fragment has an action bar, its custom view is hidden on this screen.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
        }

        // 更新空界面状态
        updateEmptyState(emptyState);
    }

    /**
     * Wraps each user in a sort model keyed by the upper-case first letter of the spelling of its
     * name, or of its nickname when the name is empty. An empty name, or a letter outside A to Z,
     * gives "#". For example, a spelling that starts with "w" gives "W", and one that starts with
     * "3" gives "#".
     */
    private List<SortModel> toSortModels(List<User> users) {
        List<SortModel> sortModels = new ArrayList<SortModel>();

        String name, sortString;
        for (int i = 0, count = users.size(); i < count; i++) {
            User user = users.get(i);
            SortModel model = new SortModel();
            model.setUser(user);
            name = !TextUtils.isEmpty(user.getName()) ? user.getName() : user.getNickname();
            // 首字母
            model.setSortLetters("#");
            if (!TextUtils.isEmpty(name)) {
                sortString = characterParser.getSpelling(name).substring(0, 1).toUpperCase();
                if (sortString.matches("[A-Z]")) {
                    model.setSortLetters(sortString.toUpperCase());
                }
            }
            sortModels.add(model);
        }

        return sortModels;
    }

    /**
     * 根据输入框中的值来过滤数据并更新ListView
     */
    private void filterUsers(String input) {
        List<SortModel> list = new ArrayList<SortModel>();

        // With empty input, the full list itself is sorted and handed over, so every user shows
        // again; the adapter copies the elements, so later filtering leaves the contents of
        // sortModels alone.
        if (!TextUtils.isEmpty(input)) {
            // 清空过滤列表
            list.clear();

            String name = null;
            for (SortModel model : sortModels) {
                User user = model.getUser();
                name = !TextUtils.isEmpty(user.getName()) ? user.getName() : user.getNickname();
                // A model matches when the input is a substring of the name or a prefix of the
                // name's spelling. Both tests are case sensitive and skip models whose name and
                // nickname are both null.
                if (name != null && (name.indexOf(input) != -1 || characterParser.getSpelling(name).startsWith(input))) {
                    list.add(model);
                }
            }
        } else {
            // 恢复过滤前的数据
            list = sortModels;
        }

        // 按照a-z进行排序
        Collections.sort(list, pinyinComparator);
        // 更新adapter内容
        adapter.setItems(list);
    }

    /**
     * Sets the empty-view text for the given state and then reveals the content. State 0 returns
     * early without revealing anything, and state 1 or any other value only reveals the content.
     */
    private void updateEmptyState(int state) {
        switch (state) {
            case 0: {
                // 保持不变
                return;
            }
            case 2: {
                emptyView.setText(getResources().getString(R.string.not_follow_tips));
            } break;
            case 3: {
                emptyView.setText(getResources().getString(R.string.load_failed_tips02));
            } break;
            case 4: {
                emptyView.setText("");
            } break;
            default: {
            } break;
        }
        showContent();
    }

    private void showContent() {
        contentLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Starts a load only when no task is held. From Honeycomb on, the task runs on the thread
     * pool; before that, it uses the default executor.
     */
    private void loadUsers() {
        if (loadTask == null) {
            loadTask = new FollowLoadTask();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                loadTask.execute();
            } else {
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Only one unfollow runs at a time: a pending one is cancelled and replaced.
     */
    private void unfollow(SortModel model) {
        cancelUnfollow();
        unfollowTask = new UnfollowTask(model);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            unfollowTask.execute();
        } else {
            unfollowTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void cancelUnfollow() {
        if (unfollowTask != null) {
            unfollowTask.cancel(true);
            unfollowTask = null;
        }
    }

    ///// 子类可重写的方法 /////

    protected boolean canUnfollow() {
        // By default unfollowing is off, so a long press does nothing; subclasses that return true
        // get the confirmation dialog.
        return false;
    }

    /**
     * 获取用户列表数据.
     */
    protected List<User> fetchUsers() {
        // Runs on the load task's background thread. The default null result is shown as a load
        // failure, state 3.
        return null;
    }

    ///// 任务 /////

    private class FollowLoadTask extends AsyncTask<Void, Void, List<User>> {

        @Override
        protected List<User> doInBackground(Void... params) {
            // The fetch runs on the worker thread, and showUsers runs later on the UI thread.
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(List<User> users) {
            showUsers(users);
        }

        protected List<User> loadInBackground(Void... params) {
            // 登陆状态才能查看
            return fetchUsers();
        }

        protected void showUsers(List<User> users) {
            log.debug("onPostExecute");
            // A load cancelled by a refresh or by destroy skips every view update.
            if (!isCancelled()) {
                // A result that ends a pull-to-refresh replaces the full list; any other load
                // appends to it before the combined list is sorted again.
                boolean refresh = false;
                if (refreshListView.isRefreshing()) {
                    refresh = true;
                    refreshListView.onRefreshComplete();
                }

                if (users != null) {
                    if (users.size() > 0) {
                        List<SortModel> models = toSortModels(users);
                        if (refresh) {
                            sortModels.clear();
                        }
                        sortModels.addAll(models);
                        // 对数据进行排序
                        Collections.sort(sortModels, pinyinComparator);
                        // 更新adapter内容
                        adapter.setItems(sortModels);
                        // State 1 has no text of its own, so the empty view appears only if later
                        // filtering leaves no rows.
                        emptyState = 1;
                    } else {
                        emptyView.setText(getResources().getString(R.string.not_follow_tips));
                        emptyState = 2;
                    }
                } else {
                    emptyView.setText(getResources().getString(R.string.load_failed_tips02));
                    emptyState = 3;
                }
                // The content replaces the progress bar in every outcome: data, empty or failed.
                showContent();
            }
        }
    }

    /**
     * 取消关注.
     */
    private class UnfollowTask extends AsyncTask<Void, Void, Result> {

        private SortModel sortModel;

        public UnfollowTask(SortModel sortModel) {
            this.sortModel = sortModel;
        }

        @Override
        protected void onPreExecute() {
            // The loading indicator stays up until a result arrives for a task that was not
            // cancelled.
            showLoading("正在取消关注...");
        }

        @Override
        protected Result doInBackground(Void... params) {
            return unfollowInBackground(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            onUnfollowResult(result);
        }

        protected Result unfollowInBackground(Void... params) {
            // The session user is the follower, and the row's user is the one being unfollowed.
            return ApiClient.getInstance().cancelFollow(UserSession.getInstance().getUserOrDefault().userid,
                    sortModel.getUser().userid);
        }

        protected void onUnfollowResult(Result result) {
            log.debug("onPostExecute");
            // A cancelled unfollow leaves the screen untouched, including the loading indicator.
            if (!isCancelled()) {
                hideLoading();

                // Only result code 200 counts as success; a null result or any other code shows
                // the failure toast.
                if (result != null && result.code == 200) {
                    // 更新界面显示
                    adapter.removeItem(sortModel);
                    if (sortModels.contains(sortModel)) {
                        sortModels.remove(sortModel);
                    }

                    showToast("取消关注成功", Toast.LENGTH_SHORT);

                    // The tip is set when the last row goes, because the empty view then becomes
                    // visible.
                    if (adapter.getCount() == 0) {
                        emptyView.setText(getResources().getString(R.string.not_follow_tips));
                    }
                } else {
                    showToast("取消关注失败", Toast.LENGTH_SHORT);
                }
            }
        }
    }

}
