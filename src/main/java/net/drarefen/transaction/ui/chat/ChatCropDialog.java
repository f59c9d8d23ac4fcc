/*
 * Crops a chat image, either for a chat avatar or for a caller-supplied callback. The two static
 * entry points put the bitmap under "image" and a chat id under "chat" in the arguments. They show
 * the screen as a dialog on tablets, or hand it to the activity on phones. onViewCreated loads
 * that bitmap into the crop view. The done button scales the crop, stores it as the chat's avatar
 * when the id is nonzero, passes it to any callback, and then navigates back.
 */
package net.drarefen.transaction.ui.chat;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import net.drarefen.common.ui.TitleBar;
import net.drarefen.mql5.ChatManager;
import net.drarefen.transaction.R;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.ui.chat.controls.CropView;
import net.drarefen.transaction.ui.common.BaseDialogFragment;
import net.drarefen.transaction.ui.common.MetaTraderBaseActivity;

import unnamed.DeviceUtils;
import unnamed.TitleBarHelper;

public class ChatCropDialog extends BaseDialogFragment implements View.OnClickListener {

    private CropView cropView;
    /**
     * Set only by showCropWithCallback, directly on the instance rather than through the
     * arguments; stays null when shown through showChatCrop.
     */
    private CropCallback callback = null;

    /**
     * A null bitmap shows nothing. On phones a new instance is not created here; the activity
     * opens the CHAT_CROP screen with the same arguments.
     */
    public static void showChatCrop(MetaTraderBaseActivity activity, Bitmap bitmap, long id) {
        if (bitmap == null) return;
        Bundle args = new Bundle();
        args.putParcelable("image", bitmap);
        args.putLong("chat", id);
        if (DeviceUtils.isTablet()) {
            ChatCropDialog dialogDetails = new ChatCropDialog();
            dialogDetails.setArguments(args);
            dialogDetails.show(activity.getFragmentManager(), null);
        } else {
            activity.handleTransaction(MainScreen.CHAT_CROP, args);
        }
    }

    public static void showCropWithCallback(MetaTraderBaseActivity activity, Bitmap bitmap, CropCallback callback) {
        if (bitmap == null) return;
        Bundle args = new Bundle();
        args.putParcelable("image", bitmap);
        // A chat id of 0 makes the done button skip the avatar update, so only the callback
        // receives the result.
        args.putLong("chat", 0);
        ChatCropDialog dialogDetails = new ChatCropDialog();
        dialogDetails.callback = callback;
        dialogDetails.setArguments(args);
        if (DeviceUtils.isTablet()) {
            dialogDetails.show(activity.getFragmentManager(), null);
        } else {
            // Unlike showChatCrop, phones get this same instance, so the callback assigned above
            // stays attached.
            activity.showFragment(dialogDetails, args);
        }
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        switch (vId) {
            case R.id.button_cancel: {
                navigateBack();
                break;
            }
            case R.id.button_done: {
                Bundle args = getArguments();
                if ((cropView != null) && (args != null)) {
                    long id = args.getLong("chat", 0);
                    Bitmap bitmap = cropView.getResult();
                    // The result is taken before the source is cleared.
                    cropView.setSource(null);
                    if (bitmap != null) {
                        try {
                            // Stretches to a fixed 512x512 regardless of aspect ratio; for
                            // example, a 300x200 crop becomes 512x512.
                            bitmap = Bitmap.createScaledBitmap(bitmap, 512, 512, true);
                        } catch (OutOfMemoryError e) {
                            // After one garbage-collection request the scale is retried once; a
                            // second OutOfMemoryError propagates.
                            System.gc();
                            bitmap = Bitmap.createScaledBitmap(bitmap, 512, 512, true);
                        }
                    }
                    // Both calls may receive null when the crop view returned no result.
                    if (id != 0) ChatManager.getDefault().setAvatar2(id, bitmap);
                    if (callback != null) callback.onCropped(bitmap);
                }
                // Reached even when the crop view or the arguments are missing, so done always
                // leaves the screen.
                navigateBack();
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        // There is no dialog when the screen is shown as a plain fragment on phones, so the window
        // tweaks apply only in dialog mode.
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return inflater.inflate(R.layout.fragment_chat_crop, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (DeviceUtils.isTablet()) {
            Window window = getDialog().getWindow();
            // On tablets the dialog wraps its content horizontally but takes the full height.
            if (window != null) window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        setTitle(R.string.category_chat);
        setBackground(R.drawable.actionbar_back, R.color.nav_bar_dark);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        View title = view.findViewById(R.id.title);
        if (title != null) {
            // Only tablets use the layout's title bar as the action bar host; on phones it is
            // hidden.
            if (DeviceUtils.isTablet()) {
                setActionBarHost(new TitleBarHelper((TitleBar) view.findViewById(R.id.title), this));
            } else {
                title.setVisibility(View.GONE);
            }
        }

        Bundle args = getArguments();
        // Missing arguments give the crop view a null source.
        Bitmap bitmap = (args == null) ? null : (Bitmap) args.getParcelable("image");

        cropView = (CropView) view.findViewById(R.id.editor);
        if (cropView != null) cropView.setSource(bitmap);

        View button = view.findViewById(R.id.button_cancel);
        if (button != null) button.setOnClickListener(this);

        button = view.findViewById(R.id.button_done);
        if (button != null) button.setOnClickListener(this);
    }

    @Override
    protected void closeDialog() {
    }

    @Override
    public String getScreenName() {
        return "chat";
    }

    interface CropCallback {
        void onCropped(Bitmap bitmap);
    }
}
