/*
 * First registration step: it reads a nickname, fills the field from RegisterInfo when the user
 * returns to this step, and checks the trimmed length. A valid nickname is stored in RegisterInfo
 * and UserRegInfoActivity opens. A separate link opens UserProtocolActivity. The "下一步" button is
 * placed in the action bar the same way as in the other steps.
 */
package com.ixbetra.du.register;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.ixbetra.du.BaseFragment;
import com.ixbetra.du.R;
import com.ixbetra.du.data.model.RegisterInfo;
import com.ixbetra.du.log.Logger;

public class RegisterUserNameFragment extends BaseFragment {

    private static final Logger LOG = Logger.forClass(RegisterUserNameFragment.class);

    private EditText etNickname;
    private TextView tvUserProtocol;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("用户名(1/4)");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_name, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
    }
    
    private void initViews() {
        etNickname = findViewById(R.id.et_nickname);
        // Refills the field with the nickname saved on an earlier visit, so going back from a
        // later step keeps the input.
        if (!TextUtils.isEmpty(RegisterInfo.getInstance().nickname)) {
            etNickname.setText(RegisterInfo.getInstance().nickname);
        }

        tvUserProtocol = findViewById(R.id.tv_user_protocol);
        tvUserProtocol.setOnClickListener(protocolListener);
        
        // Inflated with no parent because it becomes the action bar's custom view.
        View buttonLayout = LayoutInflater.from(getActivity()).inflate(R.layout.menu_button, null);
        Button nextButton = (Button) buttonLayout.findViewById(R.id.button);
        
        nextButton.setText("下一步");
        nextButton.setOnClickListener(nextStepListener);
        
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(buttonLayout, new ActionBar.LayoutParams(Gravity.RIGHT));
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    // Nickname must be 2 to 20 characters after trimming
    private View.OnClickListener nextStepListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Trimming happens before the checks, so "  a " becomes "a", which has length 1 and
            // gets the too-short message.
            String nickname = etNickname.getText().toString().trim();
            if (TextUtils.isEmpty(nickname)) {
                showToastRes(R.string.input_nickname, Toast.LENGTH_SHORT);
            } else if (nickname.length() < 2) {
                showToastRes(R.string.nickname_too_short, Toast.LENGTH_SHORT);
            } else if (nickname.length() > 20) {
                showToastRes(R.string.nickname_too_long, Toast.LENGTH_SHORT);
            } else {
                Intent intent = new Intent(getActivity(), UserRegInfoActivity.class);
                // The nickname reaches RegisterInfo only after all three checks pass, so an
                // invalid entry never replaces a valid saved one.
                RegisterInfo.getInstance().nickname = nickname;
                startActivity(intent);
            }
        }
    };

    private View.OnClickListener protocolListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Opens the agreement screen without changing any registration data.
            Intent intent = new Intent(getActivity(), UserProtocolActivity.class);
            startActivity(intent);
        }
    };

}
