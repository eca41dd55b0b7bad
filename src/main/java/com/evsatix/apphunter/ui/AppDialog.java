/*
 * Builds an alert dialog for an App passed in the fragment arguments under KEY_APP, with the app
 * name as title and a fixed message. If the image cache holds a picture for the app, it is scaled
 * to a 45 dp square and shown as the icon. The positive button starts the package's launch intent,
 * and the negative button only closes the dialog.
 */
package com.evsatix.apphunter.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;

import com.evsatix.apphunter.App;
import com.evsatix.apphunter.ImageInfo;
import com.evsatix.apphunter.R;
import com.evsatix.apphunter.RemoteImageCacheHelper;
import com.evsatix.apphunter.Utils;

public class AppDialog extends DialogFragment {
    /**
     * Callers must store a Parcelable App under this key in the arguments before the dialog is
     * created.
     */
    public static final String KEY_APP = "app";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final App app;
        // Arguments must have been set on the fragment, since getArguments() is dereferenced
        // directly.
        if (getArguments().containsKey(KEY_APP)) {
            app = getArguments().getParcelable(KEY_APP);
            if (app != null) {
                // Use the Builder class for convenient dialog construction
                Bitmap bmp = getAppImage(app);
                Drawable d = null;
                if (bmp != null) {
                    // Converts 45 dp to pixels for the current screen; for example, at density 2.0
                    // this gives 90 px, so the bitmap is scaled to 90x90.
                    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics());
                    bmp = Utils.getScaledBitmap(bmp, Math.round(px), Math.round(px));
                    d = new BitmapDrawable(getActivity().getResources(), bmp);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle(app.getName())
                        .setMessage(R.string.appMessage)
                        .setPositiveButton(R.string.launchapp, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent LaunchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                                // Packages without a launcher activity have no launch intent
                                if (LaunchIntent != null) {
                                    startActivity(LaunchIntent);
                                }

                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        });
                // The icon is set only when a cached image was found; otherwise the dialog has no
                // icon.
                if (d != null)
                    builder.setIcon(d);
                return builder.create();
            }
        }

        // Reached when the key is absent or the stored App is null.
        return null;
    }

    /**
     * Returns null when the package name fails Utils.isValidString, the cache helper is not
     * initialised, or the cache has no image for the app.
     */
    private Bitmap getAppImage(App app) {
        Bitmap image = null;
        if (Utils.isValidString(app.getPackageName())) {
            ImageInfo imageInfo = new ImageInfo();
            imageInfo.app = app;
            // The singleton may not exist yet, so it is checked before use.
            if (RemoteImageCacheHelper.getInstance() != null) {
                image = RemoteImageCacheHelper.getInstance().getImage(imageInfo);

            }

            if (image != null)  {
                return image;
            }
        }

        return image;
    }
}
