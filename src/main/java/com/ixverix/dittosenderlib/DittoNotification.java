/*
 * Shows a dialog with confirm and deny labels for one notification and reports the user's answer
 * to the activity's DittoWrapper. getNotification reserves a tag in the static tags list and
 * refuses a tag that is already reserved; finalize releases it. show() registers the instance in
 * the static instances list unless a tracked instance has the same tag, then posts an AlertShower
 * to the UI thread with this object as its listener. The listener callbacks store the shown alert,
 * record and forward the answer, and drop the instance from instances on dismissal. Both static
 * lists are only touched between their lock() and unlock() calls.
 */
package com.ixverix.dittosenderlib;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.ixverix.dittosenderlib.ui.Alert;
import com.ixverix.dittosenderlib.ui.AlertShower;
import com.ixverix.dittosenderlib.ui.AlertShowerListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Notification
 */
public class DittoNotification implements AlertShowerListener {
    private static final String TAG = "DT-Notification";

    /**
     * Notifications whose dialog is being tracked; show() refuses to display when an entry here
     * already has the same tag, else adds this one, and onDismiss() removes entries.
     */
    private static LockableList<DittoNotification> instances = new LockableList<>();
    /**
     * Tags of existing instances, boxed as AtomicInteger; getNotification adds one per instance it
     * creates, finalize removes it, and clearTags empties the list.
     */
    private static LockableList<AtomicInteger> tags = new LockableList<>();

    private final String title;
    private final String message;

    private final int tag;
    /**
     * Used both in the dialog's fragment tag and as the key for the response time and the response
     * kept by the DittoWrapper.
     */
    private final int index;
    /**
     * Set by onShow and cleared by onDismiss; onDismiss ignores any alert that differs from this
     * one.
     */
    private Alert alert;
    /**
     * Null until show() gets a non-null activity, and set back to null if show() finds the tag
     * already tracked.
     */
    private DittoActivity activity;
    /**
     * Starts as Uncertain, which onBack leaves unchanged and therefore forwards as the answer.
     */
    private DittoNotificationResponse response;

    /**
     * Private, so every instance comes from getNotification and its tag reservation.
     */
    private DittoNotification(String title, String message, int tag, int index) {
        this.title = title;
        this.message = message;
        this.tag = tag;
        this.index = index;
        this.alert = null;
        this.activity = null;
        this.response = DittoNotificationResponse.Uncertain;
    }

    /**
     * Show the displayed alert dialog to the user
     */
    public void show(DittoActivity dittoActivity) {
        if (dittoActivity == null) {
            return;
        }

        this.activity = dittoActivity;

        instances.lock();
        try {
            // A duplicate tag is signalled by clearing this.activity, which the checks below read.
            for (int i = 0; i != instances.size(); i++) {
                if (instances.get(i).getTag() == this.tag) {
                    this.activity = null;
                    break;
                }
            }
            if (this.activity != null) {
                instances.add(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            instances.unlock();
        }

        // Returning here skips the UI post, so a second notification with a tracked tag shows
        // nothing.
        if (this.activity == null) {
            return;
        }

        // The dialog is built on the UI thread; its fragment tag is DITTO_NOTIFY_ followed by the
        // index, e.g. DITTO_NOTIFY_4 for index 4.
        dittoActivity.runOnUiThread(
                new AlertShower(
                        dittoActivity.getSupportFragmentManager(),
                        "DITTO_NOTIFY_" + this.index,
                        this.title,
                        this.message,
                        null,
                        null,
                        dittoActivity.getString(R.string.notification_confirm),
                        dittoActivity.getString(R.string.notification_deny),
                        false,
                        this
                )
        );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onConfirm(Alert alert) {
        // Records a positive answer before onResponse dismisses the dialog and forwards the
        // answer.
        response = DittoNotificationResponse.Positive;
        onResponse(alert);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onDeny(Alert alert) {
        response = DittoNotificationResponse.Negative;
        onResponse(alert);
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onBack(Alert alert) {
        // The response is left as it is, so the value already recorded, Uncertain unless set
        // earlier, is forwarded.
        onResponse(alert);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDismiss(Alert alert) {
        // Only the alert stored by onShow is handled, so any call that arrives before onShow has
        // run leaves instances unchanged.
        if (alert != this.alert) {
            return;
        }

        instances.lock();
        try {
            for (int i = 0; i != instances.size(); i++) {
                if (instances.get(i).getAlert() == this.alert) {
                    this.alert = null;
                    instances.remove(i);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            instances.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onShow(Alert alert) {
        if (activity != null) {
            DittoWrapper wrapper = activity.getDittoWrapper();
            if (wrapper != null) {
                Date date = new Date();
                String responseTime = wrapper.getResponseTime(this.index);
                if(responseTime != null && responseTime.length() > 0) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MM_dd_yyyy", Locale.US);
                    try {
                        date = dateFormat.parse(responseTime);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        alert.getHeader().findViewById(R.id.alert_header_icon).setVisibility(View.GONE);
        alert.getHeader().findViewById(R.id.alert_header_icon_fake).setVisibility(View.GONE);

        // Storing the alert here is what lets onDismiss later match and remove this entry.
        this.alert = alert;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Drawable getButton() {
        // The context comes from the Ditto singleton's activity, not this.activity, which stays
        // null unless show() accepted this instance.
        return ContextCompat.getDrawable(Ditto.getInstance().getDittoActivity(), R.drawable.button);
    }

    private void onResponse(@NonNull Alert alert) {
        // The dialog is dismissed before the answer is forwarded; without an activity and a
        // wrapper, the answer is only kept in response.
        alert.dismiss();

        if (this.response == null) {
            return;
        }

        if (this.activity != null) {
            DittoWrapper wrapper = this.activity.getDittoWrapper();
            if (wrapper != null) {
                wrapper.setNotificationResponse(this.index, this.response);
            }
        }
    }

    /**{@inheritDoc}*/
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DittoNotification that = (DittoNotification) o;
        // Equality uses tag, title and message only, leaving out index, alert, activity and
        // response; hashCode hashes the same three fields.
        return tag == that.tag &&
                Objects.equals(title, that.title) &&
                Objects.equals(message, that.message);
    }

    /**{@inheritDoc}*/
    @Override
    public int hashCode() {
        return Objects.hash(title, message, tag);
    }

    /**{@inheritDoc}*/
    @Override
    protected void finalize() throws Throwable {
        tags.lock();
        try {
            // Removes the first entry with this tag, so getNotification can hand the tag out again
            // once this instance is collected.
            for (int i = 0; i != tags.size(); i++) {
                if (tags.get(i).get() == this.tag) {
                    tags.remove(i);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            tags.unlock();
        }

        super.finalize();
    }

    /**
     * Return a DittoNotification instance, or null if one with the same tag already exists.
     */
    public static DittoNotification getNotification(String title, String message, int tag, int index) {
        DittoNotification output = null;

        tags.lock();
        try {
            // A taken tag makes no instance at all, so no finalize() frees the live one's tag.
            for (int j = 0; j != tags.size(); j++) {
                if (tags.get(j).get() == tag) {
                    // The finally block still runs on this return, so the tags lock is released.
                    return null;
                }
            }

            output = new DittoNotification(title, message, tag, index);
            // The tag is reserved under the same lock as the check, so two callers cannot both get
            // the same tag.
            tags.add(new AtomicInteger(tag));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            tags.unlock();
        }

        return output;
    }

    /**
     * Clear all notification tags and instances
     */
    public static void clear() {
        try {
            // Tags are cleared before instances, each under its own lock, so the two lists are not
            // emptied in one step.
            clearTags();
            clearInstances();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clear notification tags
     */
    private static void clearTags() {
        tags.lock();
        try {
            tags.clear();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            tags.unlock();
        }
    }

    /**
     * Clear all DittoNotification instances
     */
    private static void clearInstances() {
        instances.lock();
        try {
            instances.clear();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            instances.unlock();
        }
    }

    public DittoActivity getActivity() {
        return activity;
    }

    public Alert getAlert() {
        return alert;
    }

    public int getIndex() {
        return index;
    }

    public String getMessage() {
        return message;
    }

    public int getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }
}
