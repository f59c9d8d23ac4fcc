/*
 * Shows a picker dialog for sending a text or a file URI into one of the user's chats. shareText
 * and shareFile dismiss any share dialog still showing, store the payload in the fragment
 * arguments under Intent extra keys and show a new fragment, which a static weak reference then
 * tracks. onViewCreated shows the subject and, for image MIME types, a preview, then fills the
 * list with the chats ShareTargetAdapter accepts. Tapping a chat dismisses the dialog, posts the
 * text, or the file if there is no text, to that chat and asks the hosting activity to open it.
 */
package net.drarefen.transaction.ui.chat;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.drarefen.mql5.ChatManager;
import net.drarefen.tools.Journal;
import net.drarefen.transaction.R;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.types.ChatDialog;
import net.drarefen.transaction.ui.chat.controls.ChatDialogView;
import net.drarefen.transaction.ui.common.MetaTraderBaseActivity;

public class ShareDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    private ShareTargetAdapter adapter;
    private boolean imageFailed = false;
    /**
     * Held weakly so a dismissed fragment can be collected; a single field means at most one share
     * dialog is tracked.
     */
    private static WeakReference<ShareDialogFragment> currentFragment;

    /**
     * Dismisses the tracked dialog if it is still reachable and forgets it either way.
     */
    private static void dismissCurrent() {
        if (null != currentFragment) {
            DialogFragment oldDialog = currentFragment.get();

            if (oldDialog != null) {
                oldDialog.dismiss();
            }

            currentFragment = null;
        }
    }

    public static void shareFile(Uri uri, String mime, String title, FragmentManager manager) {
        if (manager == null) {
            return;
        }

        // Closing any earlier share dialog first keeps a single picker on screen.
        dismissCurrent();

        ShareDialogFragment dialog = new ShareDialogFragment();

        try {
            Bundle args = new Bundle();
            // The arguments stay with the fragment, so onViewCreated and onItemClick read the
            // payload back from them.
            args.putParcelable(Intent.EXTRA_STREAM, uri);
            args.putString(Intent.EXTRA_MIME_TYPES, mime);
            args.putString(Intent.EXTRA_SUBJECT, title);

            dialog.setArguments(args);
            // If show throws IllegalStateException, as a commit after the activity has saved its
            // state does, nothing is shown and currentFragment stays null.
            dialog.show(manager, null);
            currentFragment = new WeakReference<>(dialog);
        } catch (IllegalStateException ex) {
            // Ignore
        }
    }

    public static void shareText(String text, String title, FragmentManager manager) {
        if (manager == null) {
            return;
        }

        dismissCurrent();

        ShareDialogFragment dialog = new ShareDialogFragment();

        try {
            Bundle args = new Bundle();
            // No stream or MIME type is stored, so onViewCreated hides the image view for text
            // shares.
            args.putString(Intent.EXTRA_TEXT, text);
            args.putString(Intent.EXTRA_SUBJECT, title);

            dialog.setArguments(args);
            dialog.show(manager, null);
            currentFragment = new WeakReference<>(dialog);
        } catch (IllegalStateException ex) {
            // Ignore
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog is null when the fragment is not shown as a dialog, and the window setup is
        // then skipped.
        Dialog dialog = getDialog();

        if (dialog != null) {
            // A window feature must be requested before content is set, so this runs here in
            // onCreateView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Taps outside the dialog do not close it.
            dialog.setCanceledOnTouchOutside(false);
        }

        return inflater.inflate(R.layout.fragment_shared_content, container, false);
    }

    /**
     * The list stays empty until notifyDataSetChanged rebuilds it from ChatManager; item ids are
     * just positions.
     */
    private static class ShareTargetAdapter extends BaseAdapter {
        private final List<Object> dialogs = new ArrayList<>();
        private final Context context;

        public ShareTargetAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return dialogs.size();
        }

        @Override
        public Object getItem(int position) {
            return dialogs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast holds because notifyDataSetChanged adds only ChatDialog objects.
            ChatDialog dlg = (ChatDialog) getItem(position);

            if (convertView instanceof ChatDialogView) {
                ((ChatDialogView) convertView).setData(dlg);
            } else {
                ChatDialogView view = new ChatDialogView(context);
                view.setData(dlg);
                convertView = view;
            }

            return convertView;
        }

        /**
         * Rebuilds the list on every call, keeping non-null dialogs where hasPermissionWriter is
         * true and isMql5SystemUser and isClosed are false; with 5 dialogs of which one is closed
         * and one not writable, 3 rows remain.
         */
        @Override
        public void notifyDataSetChanged() {
            ChatManager cm = ChatManager.getDefault();
            int count = cm.getDialogsCount();
            dialogs.clear();

            for (int i = 0; i < count; i++) {
                ChatDialog dialog = cm.getDialog(i);

                if (dialog != null && dialog.hasPermissionWriter() && !dialog.isMql5SystemUser() && !dialog.isClosed()) {
                    dialogs.add(dialog);
                }
            }

            super.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Activity activity = getActivity();
        Bundle args = getArguments();
        ChatManager cm = ChatManager.getDefault();
        String text = args == null ? null : args.getString(Intent.EXTRA_TEXT);
        Uri uri = args == null ? null : (Uri) args.getParcelable(Intent.EXTRA_STREAM);
        dismiss();
        Object obj = adapter.getItem(position);

        if (obj instanceof ChatDialog) {
            ChatDialog dialog = (ChatDialog) obj;

            // Text takes priority when both text and a URI are present; with neither, the method
            // returns without opening any chat.
            if (!TextUtils.isEmpty(text)) {
                cm.postMessage2(dialog, text);
            } else if (uri != null) {
                cm.postFileFromUri(dialog, uri, activity);
            } else {
                return;
            }

            // The chat id goes to handleTransaction in this bundle along with MainScreen.CHAT.
            Bundle arguments = new Bundle();
            arguments.putLong("chat_id", dialog.id);

            if (activity instanceof MetaTraderBaseActivity) {
                ((MetaTraderBaseActivity) activity).handleTransaction(MainScreen.CHAT, arguments);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // imageFailed is set in onViewCreated, which runs before onStart, so a share whose preview
        // could not be loaded closes as soon as it starts.
        if (imageFailed) {
            dismissCurrent();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        TextView subject = (TextView) view.findViewById(R.id.subject);
        ImageView image = (ImageView) view.findViewById(R.id.image);
        // The MIME type is stored under EXTRA_MIME_TYPES as a single string, not an array.
        String mime = args == null ? null : args.getString(Intent.EXTRA_MIME_TYPES);
        String title = args == null ? null : args.getString(Intent.EXTRA_SUBJECT);
        Uri uri = args == null ? null : (Uri) args.getParcelable(Intent.EXTRA_STREAM);

        if (subject != null) {
            if (!TextUtils.isEmpty(title)) {
                subject.setText(title);
            } else {
                subject.setVisibility(View.GONE);
            }
        }

        if (image != null) {
            try {
                // Only an image MIME type with a URI gets a preview: "image/png" loads the bitmap,
                // while "application/pdf" hides the view. getBitmap decodes the whole image on the
                // calling thread.
                if (uri != null && mime != null && mime.startsWith("image/")) {
                    final Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                    image.setImageBitmap(bitmap);
                } else {
                    image.setVisibility(View.GONE);
                }
            } catch (IOException ex) {
                // The failure is logged and flagged so onStart closes the dialog.
                Journal.add("Chat", "Unable to share: " + ex.getMessage());
                imageFailed = true;
            }
        }

        // The adapter starts empty; the notifyDataSetChanged call below fills it after the list is
        // wired up.
        adapter = new ShareTargetAdapter(getActivity());
        ListView chats = (ListView) view.findViewById(R.id.chats);

        if (chats != null) {
            chats.setAdapter(adapter);
            chats.setOnItemClickListener(this);
        }

        adapter.notifyDataSetChanged();
    }
}
