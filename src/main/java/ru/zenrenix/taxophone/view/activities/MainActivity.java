/*
 * Shows the application label as its only content. open adds FLAG_ACTIVITY_CLEAR_TOP, so when this
 * screen is already in the task, every screen above it is closed.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The app's start screen; here only the screen the finished order returns to.
 */
public class MainActivity extends Activity {

    public static void open(Context context) {
        context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText(getApplicationInfo().loadLabel(getPackageManager()));
        setContentView(title);
    }
}
