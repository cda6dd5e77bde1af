/*
 * An Application subclass that fills in the DittoApplication hooks for this app. It names
 * MainActivity as the activity class and Sender as the role, and supplies the notification icon
 * and logo from drawables. The about text comes from an HTML asset, the receiver-state headers and
 * support address come from string resources, and the vanilla flag and version come from
 * BuildConfig.
 */
package com.ixverix.dittosenderapp;

import android.graphics.drawable.Drawable;
import android.text.Spanned;

import androidx.core.content.ContextCompat;

import com.ixverix.dittosenderlib.DittoApplication;
import com.ixverix.dittosenderlib.DittoRole;
import com.ixverix.dittosenderlib.Utilities;

public class SquirrelsApplication extends DittoApplication {
    private static final String TAG = "DT-TabletApp";

    @Override
    public Class<?> getActivityClass() {
        return MainActivity.class;
    }

    @Override
    protected DittoRole getRole() {
        return DittoRole.Sender;
    }

    @Override
    protected Integer getNotificationIcon() {
        return R.drawable.ditto_notification_icon;
    }

    @Override
    protected Drawable getLogo() {
        return ContextCompat.getDrawable(this, R.drawable.ic_ditto_logo);
    }

    @Override
    protected Spanned getAbout() {
        // The acknowledgments page is read from the app's assets and converted into a Spanned by
        // Utilities.getHTML.
        String about = Utilities.getAssetContent(this, "About/Acknowledgments.html");
        return Utilities.getHTML(about);
    }

    @Override
    protected String getInvalidReceiver() {
        return getString(R.string.invalid_receiver_header);
    }

    @Override
    protected String getDisconnectedReceiver() {
        return getString(R.string.disconnected_receiver_header);
    }

    @Override
    protected String getStoppedReceiver() {
        return getString(R.string.stopped_receiver_header);
    }

    @Override
    protected String getAddress() {
        return getString(R.string.support_address);
    }

    @Override
    protected String getName(DittoRole role) {
        String result = null;

        // A null role falls back to the library's error_empty_string resource rather than a name.
        if ( null == role ) result = getString(com.ixverix.dittosenderlib.R.string.error_empty_string);
        else {
            switch(role) {
                case Sender:   result = "Ditto Connect";       break;
                case Receiver: result = "Ditto Receiver"; break;
            }
            // This catches enum values other than Sender and Receiver, which the switch leaves
            // null, so they also get the error_empty_string text.
            if ( null == result ) result = getString(com.ixverix.dittosenderlib.R.string.error_empty_string);
        }
        return result;
    }

    @Override
    protected boolean getVanilla() {
        // Boolean.valueOf ignores case when it parses, so "TRUE" also gives true and any other
        // text gives false.
        return Boolean.valueOf(BuildConfig.DITTO_VANILLA);
    }

    @Override
    protected String getVersion() {
        return BuildConfig.VERSION_NAME;
    }
}
