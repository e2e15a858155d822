/*
 * Collects free-text feedback and submits it together with the user's nickname and email. A 发布
 * button inflated into the action bar's custom view triggers submission. Empty input gets a prompt
 * toast instead. After submission the keyboard is hidden, and replyListener decides the outcome
 * from the first reply's status: SENT clears the field and closes the screen, while anything else
 * shows 发送失败.
 */
package com.ixbetra.du.self.setup;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.ixbetra.du.R;
import com.ixbetra.du.BaseFragment;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.User;

import java.util.List;

public class FeedbackFragment extends BaseFragment {
    
    private EditText contentInput;
    
    private com.umeng.c.c.a feedbackAgent;
    
    private View.OnClickListener submitClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The text is trimmed before the emptiness check, so input made only of spaces counts
            // as empty.
            final String content = contentInput.getText().toString().trim();
            if (!TextUtils.isEmpty(content)) {
                final StringBuilder message = new StringBuilder();
                final User user = UserSession.getInstance().getUserOrDefault();
                if (user != null) {
                    // For a user with nickname "a" and email "b", the message begins "昵称:a 邮箱:b "
                    // and is followed by "内容:" plus the trimmed text. With a null user, only the
                    // "内容:" part is sent.
                    message.append("昵称:").append(user.getNickname()).append(" 邮箱:").append(user.email).append(" ");
                }
                message.append("内容:").append(content);
                feedbackAgent.a(message.toString());
                feedbackAgent.a(replyListener);
                final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden with the input's window token so the on-screen keyboard
                // closes after submitting.
                if (imm != null) {
                    imm.hideSoftInputFromWindow(contentInput.getWindowToken(), 0);
                }
            }
            else {
                showToastRes(R.string.input_feedback_content, Toast.LENGTH_SHORT);
            }
        }
        
    };
    
    private com.umeng.c.c.a.c replyListener = new com.umeng.c.c.a.c() {
        
        @Override
        public void a(List<com.umeng.c.c.c> replies) {
            // Only the first reply is examined. A null or empty list counts as a failure, as does
            // any status other than SENT.
            if (replies != null && replies.size() > 0) {
                final com.umeng.c.c.c response = replies.get(0);
                if (response.c() == com.umeng.c.c.c.a.SENT) {
                    // The input is cleared before finish() so no text remains if the view is shown
                    // again.
                    contentInput.setText("");
                    showToast("发送成功", Toast.LENGTH_SHORT);
                    finish();
                }
                else {
                    showToast("发送失败", Toast.LENGTH_SHORT);
                }
            }
            else {
                showToast("发送失败", Toast.LENGTH_SHORT);
            }
        }

        @Override
        public void b(List<com.umeng.c.c.b> list) {
            
        }

    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("用户反馈");
        feedbackAgent = new com.umeng.c.c.a(getActivity());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feedback, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }
    
    private void initViews() {
        contentInput = findViewById(R.id.et_feedback);
        
        // The button is inflated with no parent and placed at the right of the action bar. If
        // getActionBar() returns null, the button is never attached and nothing can be submitted.
        final View menuItem = LayoutInflater.from(getActivity()).inflate(R.layout.menu_button_release, null);
        menuItem.findViewById(R.id.btn_release).setOnClickListener(submitClickListener);
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(menuItem, new ActionBar.LayoutParams(Gravity.RIGHT));
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }
    
}
