/*
 * Privacy-policy gate that shows the bundled policy page in a WebView and keeps the Next container
 * disabled until the agree box is checked. Each change of the box is saved as the policy-read flag
 * and sets Next's enabled state and label colour. Next opens the startup guide when this is the
 * first entry and the show_buildin_video resource is true, and otherwise opens the main screen.
 * This activity is not finished when Next starts the next screen.
 */
package com.dalrorio.efly;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalrorio.device.DeviceUtils;
import com.dalrorio.settings.AppSettings;

public class PolicyActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private TextView nextStepLabel;
    private CardView nextContainer;
    private CheckBox agreeCheckBox;
    private WebView webView;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(buttonView.equals(agreeCheckBox)){
            AppSettings.getInstance(this).setPolicyRead(isChecked);
            nextContainer.setEnabled(isChecked);
            // Opaque black when agreed; black at half alpha (0x80) when not.
            nextStepLabel.setTextColor(isChecked ? 0xFF000000 : 0x80000000);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.equals(nextContainer)){
            Intent intent;
            if(AppSettings.getInstance(this).isFirstEntry() && getResources().getBoolean(R.bool.show_buildin_video))
                intent = new Intent(this, StartupGuideActivity.class);
            else
                intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceUtils.configure(this);
        setContentView(R.layout.policy_activity_layout);
        nextStepLabel = findViewById(R.id.next_step);
        nextContainer = findViewById(R.id.next_container);
        // Starts disabled; only onCheckedChanged enables it.
        nextContainer.setEnabled(false);
        nextContainer.setOnClickListener(this);
        agreeCheckBox = findViewById(R.id.check);
        agreeCheckBox.setOnCheckedChangeListener(this);
        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/privacy_policy.html");
    }
}
