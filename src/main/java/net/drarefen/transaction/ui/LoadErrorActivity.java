/*
 * Shows a fatal load message and then ends the whole process. onCreate fills the label from
 * MessageList and uses the device-not-supported string when that text is empty. The copy button
 * puts the label's text on the clipboard. The OK button flushes the journal and finishes, which
 * leads to onDestroy killing the process from a background thread.
 */
package net.drarefen.transaction.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import net.drarefen.tools.Journal;
import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.tools.MessageList;

public class LoadErrorActivity extends Activity implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.button_copy) {
            final TextView label = (TextView) findViewById(R.id.label);
            final String message = label.getText().toString();
            NumberFormatter.copyToClipboard(this, message);
            final Toast toast = Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_LONG);
            if (toast != null) {
                toast.show();
            }
        } else if (id == R.id.button_ok) {
            // The journal is flushed before finish because onDestroy kills the process shortly
            // afterwards.
            Journal.flush();
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_error);

        final TextView label = (TextView) findViewById(R.id.label);
        final CharSequence message = MessageList.getText();
        if (label != null) {
            if (TextUtils.isEmpty(message)) {
                label.setText(R.string.device_not_supported);
            } else {
                label.setText(message);
            }
        }
        findViewById(R.id.button_ok).setOnClickListener(this);
        findViewById(R.id.button_copy).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // kill the whole process once the activity is gone
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }).start();
    }
}
