package net.drarefen.transaction.ui.chat;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;

import net.drarefen.tools.FileProviderHelper;

/**
 * Launches system pickers or the camera from a fragment and reports whether the launch happened.
 */
public class AttachmentIntents {
    /**
     * setup intent to attach file (internal storage and cloud providers)
     * @param fragment UI host where file selected
     * @param requestCode Activity request code
     * @return true - intent was set up and request sent
     */
    public static boolean openDocumentPicker(Fragment fragment, int requestCode) {
        // Request codes of 1 or below are rejected.
        if (fragment == null || requestCode <= 1)
            return false;

        Activity parent = fragment.getActivity();
        if (parent == null)
            return false;

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // file must be openable
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // support all attachment types as we support any file kind
        intent.setType("*/*");
        // Show attachment picker UI
        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            return false;
        }

        return true;
    }

    /**
     * setup intent picker to select local image file
     * @param fragment UI host where file selected
     * @param requestCode Activity request code
     * @return true - intent was set up and request sent
     */
    public static boolean pickImage(Fragment fragment, int requestCode) {
        if (fragment == null || requestCode <= 1)
            return false;

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            return false;
        }

        return true;
    }

    /**
     * try to capture image using device camera
     * @param fragment UI host where file selected
     * @param requestCode Activity request code
     * @return file where image would be stored
     */
    public static File captureImage(Fragment fragment, int requestCode) {
        if (fragment == null || requestCode <= 1)
            return null;

        Activity parent = fragment.getActivity();
        if (parent == null)
            return null;

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Checked up front because the launch below is not guarded against a missing camera app.
        if (intent.resolveActivity(parent.getPackageManager()) == null)
            return null;

        // Every capture uses the same file name, so a new photo overwrites the previous one.
        File captureFile = getCameraCacheFile(parent, "camera-data.jpg");
        if (captureFile == null)
            return null;

        Uri capturedImage = Uri.fromFile(captureFile);
        // From M on, the camera gets a content URI from the app's provider instead of a file URI.
        // The authority string must match that provider.
        if (capturedImage != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            capturedImage = FileProviderHelper.getUriForFile(parent, "net.drarefen.transaction", captureFile);

        if (capturedImage == null)
            return null;

        intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImage);
        fragment.startActivityForResult(intent, requestCode);

        // The caller keeps this file to read the photo when the result comes back.
        return captureFile;
    }

    private static File getCameraCacheFile(Context context, String fileName) {
        File cacheDir;

        // Matches the URI choice in captureImage: the external cache with a file URI below M, the
        // internal cache through the provider otherwise.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            cacheDir = new File(context.getExternalCacheDir(), "camera");
        else
            cacheDir = new File(context.getCacheDir(), "camera");

        if (!cacheDir.exists()) {
            // If the directory cannot be created, captureImage returns null.
            if (!cacheDir.mkdirs())
                return null;
        }

        return new File(cacheDir, fileName);
    }
}
