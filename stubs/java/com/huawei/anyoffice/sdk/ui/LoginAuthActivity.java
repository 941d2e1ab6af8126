/*
 * Stand-in for the SDK's gateway sign-in screen, built in code: a user name, a password, a
 * "Sign in automatically" box, a "Sign in" button and the entries the app added with
 * LoginAgent.addCustomSetting. Any non-empty pair is accepted and becomes the agent's user; no
 * gateway checks it. The views carry the tags "gateway_user", "gateway_password",
 * "gateway_auto_login" and "gateway_sign_in".
 */
package com.huawei.anyoffice.sdk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.huawei.anyoffice.sdk.login.LoginAgent;
import com.huawei.anyoffice.sdk.login.LoginParam;

public class LoginAuthActivity extends SDKBaseActivity {

    /** Extra: the user name to show at first. */
    public static final String EXTRA_USER = "gateway_user";

    private EditText userEdit;

    private EditText passwordEdit;

    private CheckBox autoLoginBox;

    private boolean signedIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(pad, pad, pad, pad);

        String title = LoginAgent.getInstance().getLoginParam().getLoginTitle();
        TextView titleView = new TextView(this);
        titleView.setText(TextUtils.isEmpty(title) ? "Sign in" : title);
        titleView.setTextSize(22);
        form.addView(titleView);

        userEdit = new EditText(this);
        userEdit.setId(View.generateViewId());
        userEdit.setTag("gateway_user");
        userEdit.setHint("User name");
        userEdit.setSingleLine(true);
        String user = getIntent().getStringExtra(EXTRA_USER);
        if (user != null) {
            userEdit.setText(user);
        }
        form.addView(userEdit);

        passwordEdit = new EditText(this);
        passwordEdit.setId(View.generateViewId());
        passwordEdit.setTag("gateway_password");
        passwordEdit.setHint("Password");
        passwordEdit.setSingleLine(true);
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(passwordEdit);

        autoLoginBox = new CheckBox(this);
        autoLoginBox.setTag("gateway_auto_login");
        autoLoginBox.setText("Sign in automatically");
        autoLoginBox.setChecked(LoginAgent.getInstance().getLoginParam().getAutoLoginType()
            != LoginParam.AutoLoginType.auto_login_disable);
        form.addView(autoLoginBox);

        Button signIn = new Button(this);
        signIn.setId(View.generateViewId());
        signIn.setTag("gateway_sign_in");
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        form.addView(signIn);

        for (final String[] setting : LoginAgent.getInstance().getCustomSettings()) {
            Button entry = new Button(this);
            entry.setText(setting[0]);
            entry.setTag(setting[1]);
            entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent().setClassName(LoginAuthActivity.this, setting[1]));
                }
            });
            form.addView(entry);
        }

        String version = LoginAgent.getInstance().getDisplayVersion();
        if (!TextUtils.isEmpty(version)) {
            TextView versionView = new TextView(this);
            versionView.setText(version);
            form.addView(versionView);
        }

        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        setContentView(scroll);
    }

    private void signIn() {
        String user = userEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        if (user.isEmpty()) {
            userEdit.setError("Enter the user name");
            return;
        }
        if (password.isEmpty()) {
            passwordEdit.setError("Enter the password");
            return;
        }
        signedIn = true;
        LoginAgent.getInstance().onUserSignedIn(user, password, autoLoginBox.isChecked());
        finish();
    }

    @Override
    protected void onDestroy() {
        if (!signedIn && isFinishing()) {
            LoginAgent.getInstance().onSignInAbandoned();
        }
        super.onDestroy();
    }
}
