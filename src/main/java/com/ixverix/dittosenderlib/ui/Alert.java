/*
 * Runs a non-cancelable confirm/deny dialog as a fragment, and keeps a static, lock-guarded
 * registry of every Alert built. When a show uses a tag already held by another registered Alert,
 * the call goes to the owner's triggerDuplicate instead of displaying anything. onCreateDialog
 * resets state, inflates the header and body, and wires the inner Dialogue so back presses reach
 * onBackPressed. onShow then finds the buttons, lets the listener fill in text, and picks a
 * two-button or single-button layout. Clicks and back presses funnel through onConfirm or onDeny,
 * and the listener's boolean answers decide whether the dialog closes; if showing throws, the
 * owner may cache the alert on the activity.
 */
package com.ixverix.dittosenderlib.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import com.ixverix.dittosenderlib.Ditto;
import com.ixverix.dittosenderlib.DittoActivity;
import com.ixverix.dittosenderlib.DittoFragmentInterface;
import com.ixverix.dittosenderlib.LockableList;
import com.ixverix.dittosenderlib.Logger;
import com.ixverix.dittosenderlib.Ownable;
import com.ixverix.dittosenderlib.R;
import com.ixverix.dittosenderlib.Utilities;

public class Alert extends AppCompatDialogFragment implements DialogInterface.OnShowListener, View.OnClickListener, Ownable<AlertShower> {

    /* Class Variables */
    private final static String TAG = "DT-Alert";
    private final static String CONFIRM = "OKAY";
    private final static String DENY = "NOPE";

    /**
     * Holds every constructed Alert until it is removed by deinstance, by clear, or by the
     * duplicate check in show; every access happens between lock and unlock.
     */
    private static LockableList<Alert> instances = new LockableList<>();

    /* Instance Variables */
    private FragmentManager manager;
    /**
     * Set by AlertShower.run before show; used for duplicate reporting and for recovery caching
     * when show throws.
     */
    private AlertShower owner = null;
    private AlertListener listener;
    private LayoutInflater inflater;
    private String tag = null;

    private Dialogue dialog;
    private View body;
    private View header;
    private View focus;

    private Button singular;
    private Button positive;
    private Button negative;

    /**
     * Null, AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE; set by a button click and read by
     * onDismiss to choose between confirm and deny.
     */
    private Integer which;

    /**
     * Latched true by onClick(boolean), so the dialog is dismissed through that path at most once
     * per instance; nothing resets it.
     */
    private boolean isClicked = false;
    private boolean scrollBody;
    private boolean scrollHeader;
    private String confirm;
    private String deny;

    /**
     * Set when show finds another registered Alert with the same tag; it is never cleared, so any
     * later show on this instance also skips displaying.
     */
    private boolean duplication = false;

    /* Constructor */

    public Alert() {
        // Registering in the constructor means an Alert counts in the registry from creation,
        // shown or not, until something removes it.
        instances.lock();
        try {
            instances.add(this);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            instances.unlock();
        }
    }

    /* Interface */

    public static void clear(){
        // Dismisses every tracked alert that is added, whether or not it is showing, and then
        // forgets them all.
        instances.lock();
        try {
            for (int i = 0; i != instances.size(); i++) {
                // Only added fragments are dismissed; dismissAllowingStateLoss does not throw if
                // the activity state was already saved.
                if (instances.get(i).isAdded()) instances.get(i).dismissAllowingStateLoss();
            }
            instances.clear();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            instances.unlock();
        }
    }

    public void show(FragmentManager manager, String tag, AlertListener listener){
        try {
            // The listener is set after show because onCreateDialog resets listener to null; this
            // relies on the dialog having been built by the executePendingTransactions call inside
            // show.
            show(manager, tag);
            setListener(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void show(FragmentManager manager){
        try {
            // The literal "NULL" is the tag for every untagged Alert, so these alerts all share
            // one tag in the duplicate check.
            this.show(manager, "NULL");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void show(FragmentManager manager, AlertListener listener){
        try {
            show(manager, "NULL", listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        this.manager = manager;
        this.tag = tag;

        Alert duplicatee = null;

        // Check for duplicates

        instances.lock();
        try {
            for (int i = 0; i != instances.size(); i++) {
                // Skipping itself by identity keeps an Alert from ever counting as its own
                // duplicate.
                if (instances.get(i) == this) {
                    continue;
                }
                if (Utilities.checkEquality(instances.get(i).getTag(), tag)) {
                    duplicatee = instances.get(i);
                    duplication = true;
                    // The new Alert leaves the registry, while the one already holding the tag
                    // stays registered.
                    instances.remove(this);
                    break;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            instances.unlock();
        }

        // Try to alert

        try {
            if (duplication) {

                if (owner != null) {
                    // The owner decides what happens instead of a display; with no owner, the
                    // duplicate is simply not shown.
                    owner.triggerDuplicate(this, duplicatee);
                }

            } else {
                super.show(manager, tag);
            }
        } catch (Exception e) {

            if (owner != null) {
                DittoActivity activity = getDittoActivity();

                e.printStackTrace();

                // Recovery caching is tried only when the alert was being shown on the current
                // activity's support fragment manager; otherwise, or if the owner refuses, the
                // failure is logged.
                if (activity == null || manager != activity.getSupportFragmentManager() || !owner.cache(activity, this)) {
                    Logger.e(TAG, "Alert recovery cache failure!");
                }

            } else {
                Logger.e(TAG, "Alert recovery cache failure!");
            }

            e.printStackTrace();

            return;
        }

        // Runs the pending show transaction now so the fragment is added before returning; it is
        // reached on both the normal and the duplicate path, but not after a caught exception.
        manager.executePendingTransactions();
    }

    public void setConfirm(String text){
        confirm = text;

        if (positive != null){
            // Null or empty text blanks and disables the button; onShow applies the same test to
            // the stored field when it picks the layout.
            if (text == null || text.isEmpty()) {
                positive.setText("");
                Utilities.disable(positive);
            } else {
                positive.setText(text);
            }
        }
    }

    public void setDeny(String text){
        deny = text;

        if (negative != null){
            if (text == null || text.isEmpty()) {
                negative.setText("");
                Utilities.disable(negative);
            } else {
                negative.setText(text);
            }
        }
    }

    public boolean setHeader(String text){
        return setHeader(text, false);
    }

    public boolean setHeader(CharSequence text, boolean scroll){
        // Returns false until onCreateDialog has inflated the header, so a call made earlier has
        // no effect.
        if (header == null) {
            return false;
        }

        ScrollingText label = header.findViewById(R.id.alert_header_label);

        label.setText(text);

        // scrollHeader stays true once set, even if a later call passes false.
        if (scroll) {
            scrollHeader = true;
            label.startScroll();
        } else {
            label.setVisibility(View.VISIBLE);
        }

        return true;
    }

    public boolean setBody(String text){
        return setBody(text, false);
    }

    public boolean setBody(CharSequence text, boolean scroll){
        if (body == null) {
            return false;
        }

        ScrollingText label = body.findViewById(R.id.alert_body_label);

        label.setText(text);

        // Follows the same pattern as setHeader, applied to the body label and the scrollBody
        // flag.
        if (scroll) {
            scrollBody = true;
            label.startScroll();
        } else {
            label.setVisibility(View.VISIBLE);
        }

        return true;
    }

    /**
     * Always returns true, so Dialogue never falls through to the default back handling; if the
     * listener's onBack returns false, back acts as a deny.
     */
    public boolean onBackPressed(){

        if (listener != null){
            if (listener.onBack(this)){
                return true;
            }
        }

        onDeny();

        return true;
    }

    @Override
    public void onClick(View v) {
        // In a single-button layout onShow stores the singular button in negative or positive, so
        // a click on it still matches one of these branches.
        if (v == negative){
            which = AlertDialog.BUTTON_NEGATIVE;
        } else if (v == positive){
            which = AlertDialog.BUTTON_POSITIVE;
        }

        // A false answer from the listener keeps the dialog open and clears which, so the next
        // click starts fresh.
        if (onDismiss()) {
            try {
                dismissAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            which = null;
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        Logger.d(TAG, "onShow: " + Utilities.getIdentifier(this));

        singular = body.findViewById(R.id.singular);
        negative = body.findViewById(R.id.negative);
        positive = body.findViewById(R.id.positive);

        singular.setOnClickListener(this);
        negative.setOnClickListener(this);
        positive.setOnClickListener(this);

        Utilities.enable(singular);
        Utilities.enable(negative);
        Utilities.enable(positive);

        // The listener runs before confirm and deny are read, so any text it sets through
        // setConfirm or setDeny decides the layout chosen below.
        if (listener != null){
            listener.onShow(this);
        }

        boolean isDeny = deny != null && !deny.isEmpty();
        boolean isConfirm = confirm != null && !confirm.isEmpty();

        if (!isDeny){
            Utilities.disable(negative);
        }
        if (!isConfirm){
            Utilities.disable(positive);
        }

        Utilities.linkFocusTransitions(singular, singular);

        // Example: with confirm "OK" and deny empty, the last branch runs; singular shows "OK",
        // the positive button is disabled, and positive now refers to singular, so clicking it
        // reports BUTTON_POSITIVE.
        if (!isDeny && !isConfirm) {
            Utilities.disable(singular);
        } else if (isDeny) {
            if (isConfirm){
                Utilities.doublyLinkFocusTransitions(negative, positive);
                Utilities.disable(singular);
            } else {
                singular.setText(negative.getText());
                Utilities.disable(negative);
                // Repointing the field makes onClick and getDeny treat the single button as the
                // deny button.
                negative = singular;
            }
        } else {
            singular.setText(positive.getText());
            Utilities.disable(positive);
            positive = singular;
        }
    }

    private boolean onDismiss(){
        boolean result;

        if (listener != null){
            listener.onDismiss(this);
        }

        // When no button was recorded, for instance after onCancel cleared which, the close counts
        // as a deny.
        if (which == null){
            result = onDeny();
        } else if (which == AlertDialog.BUTTON_POSITIVE){
            result = onConfirm();
        } else {
            result = onDeny();
        }

        return result;
    }

    @Override
    public void onDismiss(DialogInterface dialog){
        if (listener != null){
            listener.onDismiss(this);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        DittoActivity activity = getDittoActivity();

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Every field tied to an earlier dialog is reset, and the button texts return to the OKAY
        // and NOPE defaults; any setConfirm, setDeny or setListener call made before this point is
        // lost.
        which = null;

        header = null;
        body = null;

        singular = null;
        positive = null;
        negative = null;

        listener = null;

        confirm = CONFIRM;
        deny = DENY;

        dialog = new Dialogue(activity, R.style.DittoAlert);
        // Setting the owner routes the dialog's back presses to onBackPressed.
        dialog.setOwner(this);

        if (dialog.getLayoutInflater() != null){
            inflater = dialog.getLayoutInflater();
        }

        // header and body are null after the reset above, so these calls inflate fresh views with
        // the inflater chosen just before.
        View header = getHeader();
        if (header != null){
            dialog.setCustomTitle(header);
        }

        View body = getBody();
        if (body != null){
            dialog.setView(body);
        }

        dialog.setOnShowListener(this);
        // The dialog is neither cancelable nor closed by outside touches, so only the buttons or
        // the back handling close it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        Logger.d(TAG, "onCreateDialog: " + Utilities.getIdentifier(this));

        return dialog;
    }

    public View getHeader(){
        try {
            // Inflates once and caches the view; returns null when there is no inflater yet or
            // inflation threw.
            if (header == null && inflater != null){
                View view = inflater.inflate(R.layout.alert_header, null);

                view.setBackgroundColor(getBackgroundColor());

                header = view;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return header;
    }

    public ScrollingText getHeaderLabel(){
        if (getHeader() != null){
            return header.findViewById(R.id.alert_header_label);
        }
        return null;
    }

    public View getBody(){
        try {
            if (body == null && inflater != null){
                View view = inflater.inflate(R.layout.alert_body, null);

                view.setBackgroundColor(getBackgroundColor());

                body = view;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return body;
    }

    public ScrollingText getBodyLabel(){
        if (getBody() != null){
            return body.findViewById(R.id.alert_body_label);
        }
        return null;
    }

    private boolean onConfirm(){
        boolean result;

        if (listener != null){
            result = listener.onConfirm(this);
        } else {
            result = true;
        }

        onClick(result);

        return result;
    }

    private boolean onDeny(){
        boolean result;

        if (listener != null){
            result = listener.onDeny(this);
        } else {
            result = true;
        }

        onClick(result);

        return result;
    }

    private boolean onClick(){
        return onClick(true);
    }

    /**
     * Returns true only on the first call made with close true; a later call, or a call with close
     * false, leaves the dialog alone.
     */
    private boolean onClick(boolean close){
        if (!close){
            return false;
        }

        if (isClicked){
            return false;
        }
        isClicked = true;

        dismissAllowingStateLoss();

        return true;
    }

    private DittoActivity getDittoActivity(){
        if (Ditto.getInstance() == null){
            return null;
        }
        return Ditto.getInstance().getDittoActivity();
    }

    @SuppressWarnings("unused")
    private DittoFragmentInterface getActiveFragment(){
        if (getDittoActivity() == null){
            return null;
        }
        return getDittoActivity().getActiveFragment();
    }

    private Integer getBackgroundColor(){
        return Utilities.getInverseColor(getDittoActivity(), Utilities.getThemeWindowBackgroundColor(getDittoActivity()));
    }

    /* Static Methods */

    public static boolean deinstance(Alert alert){
        if (alert == null) {
            return false;
        }

        instances.lock();
        try {
            // Matches by identity; returning inside the try still runs the finally block, so the
            // lock is released.
            for (int i = 0; i != instances.size(); i++) {
                if (instances.get(i) == alert){
                    instances.remove(instances.get(i));
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            instances.unlock();
        }

        return false;
    }

    /* Getters and Setters */

    public boolean getBodyScroll(){
        return scrollBody;
    }

    /**
     * After onShow this may be the singular button, when only the confirm text is set.
     */
    public Button getConfirm(){
        return positive;
    }

    public Button getDeny(){
        return negative;
    }

    public boolean getHeaderScroll(){
        return scrollHeader;
    }

    @Override
    public AlertShower getOwner() {
        return owner;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Clearing which makes a later onDismiss treat the close as a deny.
        which = null;
    }

    public void setListener(AlertListener listener){
        this.listener = listener;
    }

    public void setOwner(AlertShower owner) {
        this.owner = owner;
    }

    /* Overrides */

    @Override
    public String toString(){
        // Null until show has been called.
        return tag;
    }

    /* Inner Classes */

    private class Dialogue extends AlertDialog{

        /**
         * Set by onCreateDialog; while it is null, back presses get the default AlertDialog
         * handling.
         */
        private Alert owner = null;
        private Context context;

        protected Dialogue(Context context) {
            super(context);
            this.context = context;
        }

        protected Dialogue(Context context, int themeResId) {
            super(context, themeResId);
            this.context = context;
        }

        protected Dialogue(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
            super(context, cancelable, cancelListener);
            this.context = context;
        }

        @Override
        public void onBackPressed() {
            // Alert.onBackPressed always returns true, so once an owner is set the super call is
            // never reached.
            if (owner != null && owner.onBackPressed()) {
                return;
            }
            super.onBackPressed();
        }

        public void setOwner(Alert owner){
            this.owner = owner;
        }

    }

}
