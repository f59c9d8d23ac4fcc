/*
 * Shows a borderless dialog with a spinning ring while a fast account allocation runs and the
 * terminal then connects with the allocated login. onStart subscribes allocListener to message
 * type 1028 and starts the allocation once, moving state from IDLE to ALLOC. When allocListener
 * gets a result, it moves to CONNECT, subscribes connectListener to type 1 and calls connect;
 * connectListener dismisses the dialog unless the terminal reports a different login. onDismiss
 * drops both subscriptions, clears the single-instance reference and resets the registration
 * manager if it is still in FAST_ALLOC. The static weak reference stops showAutoAccount from
 * opening a second dialog while one is alive.
 */
package net.drarefen.transaction.ui.accounts.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.RegistrationManager;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalNetwork;
import net.drarefen.transaction.types.DemoResultRecord;
import net.drarefen.transaction.types.ServerRecord;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

import unnamed.DeviceUtils;

public class AutoAccountFragment extends DialogFragment implements RegistrationManager.DoneCallback {
    /**
     * Paints a disc with a sweep gradient, rotated by time, then a white oval inset by 2dp, so
     * only a thin gradient ring stays visible; it asks for a redraw after every frame.
     */
    private static class SpinnerDrawable extends Drawable {
        private final Paint paint = new Paint();
        /**
         * The gradient runs from fully transparent at 0.75 of the sweep to fully opaque at 1.0.
         * Both colours share one RGB and differ only in alpha, 0x00 and 0xff, so the tail fades in
         * over the last quarter turn.
         */
        private float[] stopPositions = new float[]{0.75f, 1f};
        private int[] stopColors = new int[] {0x000064ff, 0xff0064ff};
        /**
         * Built in setBounds, so it stays null until bounds are known, and draw does nothing until
         * then.
         */
        private SweepGradient gradient;
        private final RectF arcRect = new RectF();

        public SpinnerDrawable() {
            paint.setAntiAlias(true);
        }

        /**
         * Maps wall-clock time onto a 1500 ms cycle. For example, 750 ms into a cycle gives
         * 750/1499 ≈ 0.5, which is half a turn; dividing by 1499 makes the last millisecond map to
         * exactly 1.0.
         */
        private float getProgress() {
            final long millis = System.currentTimeMillis() % 1500;
            return (float) millis / 1499;
        }

        @Override
        public void draw(Canvas canvas) {
            // Nothing can be painted before setBounds has created the shader.
            if (gradient == null) return;

            final float progress = getProgress();
            final Rect bounds = getBounds();
            arcRect.left = bounds.left;
            arcRect.right = bounds.right;
            arcRect.top = bounds.top;
            arcRect.bottom = bounds.bottom;

            // The same half-size centre that setBounds gives the gradient, so the rotation pivots
            // around the gradient's origin.
            final int cx = bounds.width() / 2;
            final int cy = bounds.height() / 2;
            paint.setShader(gradient);

            canvas.save();
            canvas.rotate(progress * 360, cx, cy);

            // A 0–360 arc with useCenter fills the whole disc. A second copy rotated half a turn
            // is laid over it, so the opaque tail shows twice, 180° apart.
            canvas.drawArc(arcRect, 0, 360, true, paint);
            canvas.rotate(180, cx, cy);
            canvas.drawArc(arcRect, 0, 360, true, paint);

            // Shrinks the rectangle by 2dp on each side, so the white oval leaves a 2dp ring of
            // the gradient showing.
            final int dx = (int) DeviceUtils.dpToPx(2);
            arcRect.left += dx;
            arcRect.right -= dx;
            arcRect.top += dx;
            arcRect.bottom -= dx;

            // The white colour stays in the paint, but the shader set again at the top of the next
            // draw takes over for the arcs.
            paint.setColor(0xffffffff);
            paint.setShader(null);
            // Undoes the rotation before the inner oval is drawn.
            canvas.restore();
            canvas.drawOval(arcRect, paint);

            // Queues the next frame straight away, which keeps the animation running as long as
            // the drawable is attached.
            invalidateSelf();
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicWidth() {
            return 1;
        }

        @Override
        public int getIntrinsicHeight() {
            return 1;
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            super.setBounds(left, top, right, bottom);

            final int cx = (right - left) / 2;
            final int cy = (bottom - top) / 2;

            gradient = new SweepGradient(cx, cy, stopColors, stopPositions);
        }
    }

    /**
     * State moves only forward: IDLE to ALLOC in onStart, then ALLOC to CONNECT in allocListener.
     */
    enum AllocState {
        IDLE,
        ALLOC,
        CONNECT;
    }

    /**
     * Set only after show succeeds, and cleared in onDismiss.
     */
    private static WeakReference<AutoAccountFragment> currentInstance;

    public static void showAutoAccount(MainActivity host) {
        if (host == null) return;
        final FragmentManager fm = host.getFragmentManager();
        if (fm == null) return;

        // A live instance means a dialog is already up, so a second call does nothing.
        if (currentInstance != null && currentInstance.get() != null) return;

        final DialogFragment fragment = new AutoAccountFragment();
        try {
            fragment.show(fm, null);
            // If show throws IllegalStateException, the exception is swallowed and the reference
            // stays unset, so a later call can try again.
            currentInstance = new WeakReference<AutoAccountFragment>((AutoAccountFragment) fragment);
        } catch (IllegalStateException e) { }
    }

    private AllocState state = AllocState.IDLE;

    /**
     * With no selected server or an empty name, the generic demo title is used. Otherwise the
     * server name fills in the formatted string, and any runtime failure while formatting leaves
     * the label blank.
     */
    public void refreshTitle() {
        final View v = getView();
        final String serverName;
        final RegistrationManager rm = RegistrationManager.getInstance();
        final ServerRecord server = rm.getSelectedServer();

        if (server == null) {
            serverName = "";
        } else serverName = server.name;

        if (v == null) return;

        final TextView label = (TextView) v.findViewById(R.id.main_title);
        if (label != null) {
            try {
                if (TextUtils.isEmpty(serverName)) {
                    label.setText(R.string.open_demo_account_title);
                } else label.setText(getResources().getString(R.string.opening_auto_account, serverName));
            } catch (RuntimeException e) {
               label.setText(null);
            }
        }
    }

    private DemoResultRecord accountRecord = null;

    private final MessageHandler allocListener = new MessageHandler() {
        @Override
        public void onMessage(int messageType, int messageID, Object data) {
            refreshTitle();

            final ServerRecord server;
            final RegistrationManager rm = RegistrationManager.getInstance();
            // The result is read only while allocating. Once state is CONNECT, later 1028 messages
            // just refresh the title and return.
            if (state == AllocState.ALLOC) accountRecord = rm.getAllocationResult();

            if (accountRecord == null || state != AllocState.ALLOC) return;

            // Switching state before connecting ensures a repeated allocation message cannot start
            // a second connect.
            state = AllocState.CONNECT;
            // Subscribed before connect is called, so an early connection message is not missed.
            Publisher.subscribe((short) 1, connectListener);
            server = rm.getSelectedServer();
            if (server == null) return;

            final Terminal t = Terminal.current();
            if (t == null) return;
            t.connect(accountRecord.login, server.hash, accountRecord.masterPassword, null, true);
        }
    };

    protected final MessageHandler connectListener = new MessageHandler() {
        @Override
        public void onMessage(int messageType, int messageID, Object data) {
            // Message types below 2 are ignored.
            if (messageType < 2) return;

            TerminalNetwork t = Terminal.current();
            if (t != null && accountRecord != null) {
                // A connection for a different login is ignored. If there is no terminal or no
                // record, the check is skipped.
                if (t.networkAccountLogin() != accountRecord.login) return;
            }

            if (state != AllocState.CONNECT) return;

            dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            // Touching outside the dialog must not close it while allocation runs.
            dialog.setCanceledOnTouchOutside(false);
        }
        return inflater.inflate(R.layout.fragment_auto_account, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Publisher.unsubscribe((short) 1028, allocListener);
        Publisher.unsubscribe((short) 1, connectListener);
        currentInstance = null;
        final RegistrationManager rm = RegistrationManager.getInstance();
        // The reset runs only when the allocation is still in progress, which cancels it when the
        // dialog closes early.
        if (rm.getState() == RegistrationManager.RegistrationState.FAST_ALLOC) RegistrationManager.getInstance().reset();
        super.onDismiss(dialog);
    }

    @Override
    public void onDone() {
    }

    @Override
    public void onStart() {
        super.onStart();
        Publisher.subscribe((short) 1028, allocListener);

        final RegistrationManager rm = RegistrationManager.getInstance();

        // state outlives stop and start, so a restart never begins a second allocation. A restart
        // with no selected server closes the dialog instead.
        if (state == AllocState.IDLE) {
            rm.startFastAllocation(this, getActivity());
            state = AllocState.ALLOC;
        } else if (rm.getSelectedServer() == null) {
            dismiss();
        }

        refreshTitle();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View spinner = view.findViewById(R.id.animation);
        if (spinner != null) {
            spinner.setBackgroundDrawable(new SpinnerDrawable());
        }
    }
}
