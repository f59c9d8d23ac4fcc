/*
 * A dialog fragment that shows a status screen: a message, a description, a progress indicator
 * and/or a tinted result icon, and up to three buttons. The chainable setters only store fields,
 * and the views are touched only in bindViews, which runs from onStart. Values set while the
 * dialog is already visible therefore appear only the next time bindViews runs. reset returns
 * every field to its initial value.
 */
package net.drarefen.transaction.ui.widgets;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.drarefen.transaction.R;
import net.drarefen.transaction.tools.IconTinter;

public class OtpProcessDialog extends DialogFragment {
    protected String message;
    protected String description;

    /**
     * An iconResId of 0 means no icon. iconStyle is passed unchanged to IconTinter together with
     * the resource id.
     */
    protected int iconResId, iconStyle = 0;
    protected boolean progressVisible;
    protected String okText;
    protected View.OnClickListener okListener;
    protected String cancelText;
    protected View.OnClickListener cancelListener;
    protected String alternativeText;
    protected View.OnClickListener alternativeListener;

    public void reset() {
        message = null;
        description = null;
        iconResId = 0;
        iconStyle = 0;
        progressVisible = false;
        okText = null;
        okListener = null;
        cancelText = null;
        cancelListener = null;
        alternativeText = null;
        alternativeListener = null;
    }

    public OtpProcessDialog setAlternativeButton(String title, View.OnClickListener listener) {
        alternativeText = title;
        alternativeListener = listener;
        return this;
    }

    public OtpProcessDialog setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * setIcon hides progress, but showProgress does not clear the icon. Calling setIcon and then
     * showProgress shows both the progress indicator and the icon.
     */
    public OtpProcessDialog setIcon(int resId, int style) {
        this.iconResId = resId;
        this.iconStyle = style;
        this.progressVisible = false;
        return this;
    }

    public OtpProcessDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public OtpProcessDialog setOkButton(String title, View.OnClickListener listener) {
        okText = title;
        okListener = listener;
        return this;
    }

    public OtpProcessDialog showProgress() {
        this.progressVisible = true;
        return this;
    }

    protected void bindViews() {
        View contentView = getView();
        // getView is null before onCreateView and after the view is destroyed, and in that case
        // nothing is bound.
        if (contentView == null) {
            return;
        }

        TextView message = (TextView) contentView.findViewById(R.id.message);
        TextView description = (TextView) contentView.findViewById(R.id.description);
        View progress = contentView.findViewById(R.id.progress);
        ImageView resultIc = (ImageView) contentView.findViewById(R.id.result_ic);
        TextView okButton = (TextView) contentView.findViewById(R.id.button_ok);
        TextView cancelButton = (TextView) contentView.findViewById(R.id.button_cancel);
        TextView tertiaryButton = (TextView) contentView.findViewById(R.id.button_alternative);

        // An empty string hides the view just as null does. Views missing from the layout are
        // skipped.
        if (this.message != null && !this.message.isEmpty()) {
            if (message != null) {
                message.setText(this.message);
                message.setVisibility(View.VISIBLE);
            }
        } else {
            if (message != null) {
                message.setVisibility(View.GONE);
            }
        }

        if (this.description != null && !this.description.isEmpty()) {
            if (description != null) {
                description.setText(this.description);
                description.setVisibility(View.VISIBLE);
            }
        } else {
            if (description != null) {
                description.setVisibility(View.GONE);
            }
        }

        if (progress != null) {
            progress.setVisibility(this.progressVisible ? View.VISIBLE : View.GONE);
        }

        if (resultIc != null) {
            if (this.iconResId != 0) {
                resultIc.setImageDrawable(new IconTinter(contentView.getContext()).tintDrawable(this.iconResId, this.iconStyle));
            }
            // The icon is hidden only when progress is shown and no icon is set. With no icon and
            // no progress it stays visible with whatever drawable it already has.
            resultIc.setVisibility(this.progressVisible && (this.iconResId == 0) ? View.GONE : View.VISIBLE);
        }

        if (okButton != null) {
            if (this.okText != null && !this.okText.isEmpty()) {
                okButton.setText(this.okText);
                // A listener is attached only while there is text. A hidden button keeps any
                // listener it was given earlier.
                okButton.setOnClickListener(okListener);
                okButton.setVisibility(View.VISIBLE);
            } else {
                okButton.setVisibility(View.GONE);
            }
        }

        if (cancelButton != null) {
            if (this.cancelText != null && !this.cancelText.isEmpty()) {
                cancelButton.setText(this.cancelText);
                cancelButton.setOnClickListener(cancelListener);
                cancelButton.setVisibility(View.VISIBLE);
            } else {
                cancelButton.setVisibility(View.GONE);
            }
        }

        if (tertiaryButton != null) {
            if (!TextUtils.isEmpty(alternativeText)) {
                tertiaryButton.setText(alternativeText);
                tertiaryButton.setOnClickListener(alternativeListener);
                tertiaryButton.setVisibility(View.VISIBLE);
            } else {
                tertiaryButton.setVisibility(View.GONE);
            }
        }

        // The buttons array holds ok, alternative, cancel in that order. The divider at index i
        // sits before button i, so the first button has none.
        int firstVisibleId =0;
        View buttons[] = new View[]{
                okButton,
                tertiaryButton,
                cancelButton
        };
        View dividers[] = new View[]{
                null,
                contentView.findViewById(R.id.divider0),
                contentView.findViewById(R.id.divider1)
        };

        // If no button is visible, firstVisibleId stays 0. Both dividers are then hidden, because
        // their buttons are not visible.
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] == null || buttons[i].getVisibility() != View.VISIBLE) {
                continue;
            }
            firstVisibleId = i;
            break;
        }

        // Only dividers after the first visible button are shown, and only next to visible buttons
        for (int i = firstVisibleId + 1; i < buttons.length; i++) {
            // Example: ok and cancel visible, alternative gone, so firstVisibleId is 0. divider0
            // is hidden and divider1 is shown. If ok is gone instead, the loop starts at 2 and
            // divider0 keeps its previous visibility.
            if (dividers[i] == null) {
                continue;
            }
            if (buttons[i] == null || buttons[i].getVisibility() != View.VISIBLE) {
                dividers[i].setVisibility(View.GONE);
            } else {
                dividers[i].setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_otp_process, container);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding in onStart guarantees the view exists, and every restart re-applies the stored
        // fields.
        bindViews();
    }
}
