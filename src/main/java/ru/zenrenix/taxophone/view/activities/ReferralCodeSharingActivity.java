/*
 * Reads the referral code from the application preferences, shows it and offers a share button
 * that sends it as plain text through the system chooser. When the key is absent, the getString
 * default is used for both the label and the shared text.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Shows the client's referral code and shares it.
 */
public class ReferralCodeSharingActivity extends Activity {

    public static void open(Context context) {
        context.startActivity(new Intent(context, ReferralCodeSharingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here and captured by the share handler, so a code stored later is not shared
        // until the screen is recreated.
        String code = TaxophoneApplication.preferences().getString("referral_code", "");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView codeView = new TextView(this);
        codeView.setText(code);
        layout.addView(codeView);
        Button share = new Button(this);
        share.setText(R.string.referral_share);
        share.setOnClickListener(v -> startActivity(Intent.createChooser(
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, code), null)));
        layout.addView(share);
        setContentView(layout);
    }
}
