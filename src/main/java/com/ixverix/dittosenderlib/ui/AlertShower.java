/*
 * Carries the text, colours and button labels for one Alert, and when run, attaches itself as that
 * Alert's owner and listener and shows it under a tag. As listener it ignores callbacks from any
 * other Alert, fills in the dialog during onShow, and forwards each event to an optional
 * AlertShowerListener. Once that listener accepts a confirm or deny, or a duplicate is reported,
 * the Alert reference is dropped and run does nothing afterwards. If showing throws, the Alert
 * calls cache so the activity can hold on to this shower.
 */
package com.ixverix.dittosenderlib.ui;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.ixverix.dittosenderlib.Ditto;
import com.ixverix.dittosenderlib.DittoActivity;
import com.ixverix.dittosenderlib.Logger;
import com.ixverix.dittosenderlib.R;
import com.ixverix.dittosenderlib.Utilities;

public class AlertShower implements AlertListener, Runnable {

    /* Class Variables */
    private final static String TAG = "DT-AlertShower";

    /* Instance Variables */
    private AlertShowerListener listener;
    private FragmentManager manager;
    /**
     * Becomes null once the alert has been accepted or flagged as a duplicate; every callback
     * compares against it by identity.
     */
    private Alert alert;
    private Integer colorHeader;
    private Integer colorBody;
    private CharSequence header;
    private CharSequence body;
    private CharSequence confirm;
    private CharSequence deny;
    private String tag;
    /**
     * Passed only to setBody; the header is always set without scrolling.
     */
    private boolean scroll;

    /* Constructor */
    public AlertShower(FragmentManager manager, String tag, CharSequence header, CharSequence body, Integer colorHeader, Integer colorBody, CharSequence confirm, CharSequence deny, boolean scroll, AlertShowerListener listener){
        super();

        // Builds a fresh Alert, whereas the constructors taking an Alert reuse the given one; the
        // variants without colours leave them null, so the label colours are left untouched.
        this.alert = new Alert();
        this.colorHeader = colorHeader;
        this.colorBody = colorBody;
        this.header = header;
        this.body = body;
        this.confirm = confirm;
        this.deny = deny;
        this.scroll = scroll;
        this.manager = manager;
        this.tag = tag;
        this.listener = listener;
    }

    public AlertShower(FragmentManager manager, String tag, CharSequence header, CharSequence body, Integer colorHeader, Integer colorBody, CharSequence confirm, CharSequence deny, boolean scroll){
        super();

        this.alert = new Alert();
        this.colorHeader = colorHeader;
        this.colorBody = colorBody;
        this.header = header;
        this.body = body;
        this.confirm = confirm;
        this.deny = deny;
        this.scroll = scroll;
        this.manager = manager;
        this.tag = tag;
        this.listener = null;
    }

    public AlertShower(FragmentManager manager, String tag, CharSequence header, CharSequence body, CharSequence confirm, CharSequence deny, boolean scroll){
        super();

        this.alert = new Alert();
        this.colorHeader = null;
        this.colorBody = null;
        this.header = header;
        this.body = body;
        this.confirm = confirm;
        this.deny = deny;
        this.scroll = scroll;
        this.manager = manager;
        this.tag = tag;
        this.listener = null;
    }

    public AlertShower(FragmentManager manager, String tag, CharSequence header, CharSequence body, CharSequence confirm, CharSequence deny, boolean scroll, AlertShowerListener listener){
        super();

        this.alert = new Alert();
        this.colorHeader = null;
        this.colorBody = null;
        this.header = header;
        this.body = body;
        this.confirm = confirm;
        this.deny = deny;
        this.scroll = scroll;
        this.manager = manager;
        this.tag = tag;
        this.listener = listener;
    }

    public AlertShower(Alert alert, FragmentManager manager, String tag, CharSequence header, CharSequence body, Integer colorHeader, Integer colorBody, CharSequence confirm, CharSequence deny, boolean scroll){
        super();

        this.alert = alert;
        this.colorHeader = colorHeader;
        this.colorBody = colorBody;
        this.header = header;
        this.body = body;
        this.confirm = confirm;
        this.deny = deny;
        this.scroll = scroll;
        this.manager = manager;
        this.tag = tag;
        this.listener = null;
    }

    public AlertShower(Alert alert, FragmentManager manager, String tag, CharSequence header, CharSequence body, CharSequence confirm, CharSequence deny, boolean scroll){
        super();

        this.alert = alert;
        this.colorHeader = null;
        this.colorBody = null;
        this.header = header;
        this.body = body;
        this.confirm = confirm;
        this.deny = deny;
        this.scroll = scroll;
        this.manager = manager;
        this.tag = tag;
        this.listener = null;
    }

    /* Interface */

    @Override
    public boolean onConfirm(Alert alert) {
        boolean result = true;
        // A callback from an Alert this shower no longer tracks is answered true, which lets that
        // Alert close.
        if (alert != this.alert) {
            return result;
        }
        if (listener != null){
            result = listener.onConfirm(alert);
        }
        // Accepting the close releases the alert, so a later run does nothing.
        if (result) {
            this.alert = null;
        }
        return result;
    }

    @Override
    public boolean onDeny(Alert alert) {
        boolean result = true;
        if (alert != this.alert) {
            return result;
        }
        if (listener != null){
            result = listener.onDeny(alert);
        }
        if (result) {
            this.alert = null;
        }
        return result;
    }

    @Override
    public boolean onBack(Alert alert) {
        // Returning false makes Alert treat the back press as a deny.
        if (alert != this.alert) {
            return false;
        }
        if (listener != null){
            return listener.onBack(alert);
        }
        return false;
    }

    @Override
    public void onShow(Alert alert) {
        if (alert != this.alert) {
            return;
        }

        if (header != null) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();

            // The header is prefixed with a newline, so "Title" becomes a newline followed by
            // "Title"; the body below gets its newline at the end instead.
            ssb.append('\n');
            ssb.append(header);

            this.alert.setHeader(ssb, false);
        }

        if (body != null) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();

            ssb.append(body);
            ssb.append('\n');

            this.alert.setBody(ssb, scroll);
        }

        if (colorHeader != null) {
            ScrollingText label = this.alert.getHeaderLabel();
            if (label != null){
                label.setTextColor(colorHeader);
            }
        }

        if (colorBody != null) {
            ScrollingText label = this.alert.getBodyLabel();
            if (label != null){
                label.setTextColor(colorBody);
            }
        }

        // A null label becomes an empty string, which Alert treats as no button: setConfirm
        // disables it, and Alert's onShow then drops that side from the layout.
        if (confirm != null) {
            this.alert.setConfirm(confirm.toString());
        } else {
            this.alert.setConfirm("");
        }

        if (deny != null) {
            this.alert.setDeny(deny.toString());
        } else {
            this.alert.setDeny("");
        }

        ((Button)(this.alert.getBody().findViewById(R.id.positive))).setBackground(getButton());
        ((Button)(this.alert.getBody().findViewById(R.id.negative))).setBackground(getButton());
        ((Button)(this.alert.getBody().findViewById(R.id.singular))).setBackground(getButton());

        ((Button)(this.alert.getBody().findViewById(R.id.positive))).setTextColor(Color.WHITE);
        ((Button)(this.alert.getBody().findViewById(R.id.negative))).setTextColor(Color.WHITE);
        ((Button)(this.alert.getBody().findViewById(R.id.singular))).setTextColor(Color.WHITE);

        // Runs after every view is styled, so the outer listener sees the finished dialog; the
        // button styling just above reaches all three buttons by id before Alert decides which
        // stay enabled.
        if (listener != null) {
            listener.onShow(this.alert);
        }
    }

    @Override
    public void onDismiss(Alert alert) {
        if (alert != this.alert) {
            return;
        }
        if (listener != null) {
            listener.onDismiss(this.alert);
        }
    }

    @Override
    public void run() {
        try {
            // Does nothing once the alert is released, or when the manager or tag is missing.
            if (this.alert != null && manager != null && tag != null) {
                // The owner must be set before show so that duplicate and failure handling can
                // reach this shower.
                this.alert.setOwner(this);
                this.alert.show(manager, tag, this);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public boolean cache(DittoActivity activity, Alert alert){
        // Returns true only after handing this shower to activity.cacheAlert; a null argument, or
        // an alert that is not the current one, is logged and refused.
        if (activity == null || alert == null) {
            Logger.e(TAG, "Null activity or alert on cache!");
            return false;
        }
        if (alert != this.alert) {
            Logger.e(TAG, "Alert mismatch!");
            return false;
        }
        activity.cacheAlert(this);
        return true;
    }

    public void triggerDuplicate(Alert duplicator, Alert duplicatee){
        DittoActivity activity = null;
        boolean audit = false;
        Ditto ditto = Ditto.getInstance();

        if (ditto != null){
            activity = ditto.getDittoActivity();
        }
        // Only a duplicate raised by this shower's own alert is acted on.
        if (this.alert == duplicator){
            audit = true;
            Logger.w(TAG, "Duplicate alerts (" + Utilities.getIdentifier(duplicator) + " | " + Utilities.getIdentifier(duplicatee)+ ") ... ?");
        }
        if (audit){
            if (activity != null){
                // With the activity in the background, the registered alert holding the tag is
                // removed from the registry, so it no longer blocks a later show with that tag.
                if (!activity.getIsForeground()){
                    Alert.deinstance(duplicatee);
                }
            }
            // Dropping the alert stops run from showing it again.
            this.alert = null;
        }
    }

    /* Helpers */

    private Drawable getButton(){
        if (listener != null){
            Drawable result = listener.getButton();

            if (result != null){
                return result;
            }
        }

        // Falls back to the library drawable from the current Ditto activity when there is no
        // listener or it supplies none.
        return ContextCompat.getDrawable(Ditto.getInstance().getDittoActivity(), R.drawable.alert_button);
    }

}
