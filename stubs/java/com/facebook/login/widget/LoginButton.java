// Stand-in for the Facebook SDK's log-in button (a sign-in service that can't be reached here).
// A click logs in through LoginManager with the read permissions; a listener set with
// setOnClickListener runs after that, as with the real button.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
    private List<String> permissions = new ArrayList<String>();
    private OnClickListener external;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                LoginManager.getInstance().logInWithReadPermissions((Activity) getContext(), permissions);
                if (external != null) external.onClick(v);
            }
        });
    }

    public void setReadPermissions(List<String> permissions) { this.permissions = permissions; }

    @Override
    public void setOnClickListener(OnClickListener listener) { external = listener; }
}
