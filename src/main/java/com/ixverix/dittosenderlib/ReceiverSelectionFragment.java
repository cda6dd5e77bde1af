/*
 * Shows the receivers that the wrapper reports as a tappable list and lets the user select or
 * deselect each one, with an "all" button that flips every row to a single state. Each tap updates
 * the row's look, the `selections` counter and the `none` flag. It then stores the receiver in a
 * JSON object in the wrapper's keystore, keyed by the receiver's index, on the Ditto runner and
 * under the wrapper lock. When a row is added, the stored entry is compared with it and a
 * simulated tap brings any mismatch in line. Leaving needs at least one selected receiver;
 * otherwise an alert is shown. When leaving, the stored selections are applied to the wrapper's
 * specific-connect settings and the share screen is shown.
 */
package com.ixverix.dittosenderlib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixverix.dittosenderlib.ui.Alert;
import com.ixverix.dittosenderlib.ui.AlertListener;
import com.ixverix.dittosenderlib.ui.DittoColorFilter;
import com.ixverix.dittosenderlib.ui.ImageDrawable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class ReceiverSelectionFragment extends DittoListFragment implements View.OnClickListener,
        AlertListener {
    private static final String TAG = "DT-RecvSelFrag";

    public static ReceiverSelectionFragment getNew() {
        return new ReceiverSelectionFragment();
    }

    /**
     * Lets the anonymous Runnable in onBackPressed pass this fragment as the alert's listener,
     * because inside that Runnable `this` is the Runnable.
     */
    private ReceiverSelectionFragment that = this;

    private Button all;
    private ImageDrawable cancel;
    private ImageDrawable logo;
    private TextView title;

    /**
     * Non-null only while the "nothing selected" alert is live; onBackPressed, onConfirm and
     * onDeny clear it, and onShow and onBack act only on the instance stored here.
     */
    private Alert alert = null;
    /**
     * When true, the next "all" click deselects every selected row; when false, it selects every
     * unselected row. itemClick and onClick keep it in step with the button text.
     */
    private AtomicBoolean none = new AtomicBoolean(true);
    /**
     * Number of rows currently selected, compared against getItemCount() to decide when the button
     * should switch to "none".
     */
    private AtomicInteger selections = new AtomicInteger(0);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DittoApplication dittoApplication = getDittoApplication();
        DittoActivity dittoActivity = getDittoActivity();
        DittoWrapper dittoWrapper = getDittoWrapper();
        if(dittoApplication != null && dittoActivity != null && dittoWrapper != null) {
            dittoWrapper.prepare();
            ArrayList<String> receiverNames = dittoWrapper.getReceiverNames();
            ArrayList<String> receiverAddresses = dittoWrapper.getReceiverAddresses();
            Bitmap logo = dittoWrapper.getDecodedLogo();

            cancel = view.findViewById(R.id.cancelReceiverSelection);
            cancel.setVisibility(View.GONE);
            this.logo = view.findViewById(R.id.dittoLogoReceiverSelection);
            if(cancel != null) {
                dittoActivity.getIsSoftMenuButtonAvailable();
                // Tints the cancel icon with the error colour multiplied by the inverse of the
                // theme's window background colour.
                cancel.setDrawableColorFilter(new DittoColorFilter(Utilities.multiplyColors(
                    ContextCompat.getColor(dittoActivity, R.color.color_error),
                    Utilities.getInverseColor(dittoActivity,
                        Utilities.getThemeWindowBackgroundColor(dittoActivity)))));
                cancel.setOnClickListener(this);
            }
            if(this.logo != null) {
                // The wrapper's decoded bitmap logo takes precedence; the application's drawable
                // is used only when there is no bitmap.
                if (logo != null) {
                    this.logo.setImageBitmap(logo);
                } else {
                    Drawable drawable = dittoApplication.getLogo();
                    if (drawable != null) {
                        this.logo.setImageDrawable(drawable);
                    }
                }
            }
            // Names and addresses are paired by position, so both lists must have the same length.
            // Each receiver keeps its position i, which later becomes its JSON key; for two
            // receivers the keys are "0" and "1".
            if(receiverNames != null && receiverAddresses != null &&
                receiverNames.size() == receiverAddresses.size()) {
                ArrayList<Object> extras = new ArrayList<>();
                for(int i = 0; i != receiverNames.size(); ++i) {
                    extras.add(new DittoReceiver(receiverNames.get(i), receiverAddresses.get(i), i));
                }
                addItems(receiverNames, extras);
            } else {
                Logger.e(TAG, "Receiver names and addresses of different lengths!");
            }
        }
        // These lookups run even when the application, activity or wrapper is missing, so the
        // button still gets its click listener.
        title = view.findViewById(R.id.receiverSelectionTitle);
        all = view.findViewById(R.id.receiverSelectionTail);
        all.setOnClickListener(this);
    }

    @Override
    protected void onBegin() {
        if(listener == null) return;
        listener.onReceiverSelectionBegin(this);
    }

    @Override
    protected void onEnd() {
        if(listener == null) return;
        listener.onReceiverSelectionEnd(null);
    }

    @Override
    public int getRoot() {
        return R.layout.fragment_receiver_selection;
    }

    @Override
    public DittoFragmentType getDittoFragmentType() {
        return DittoFragmentType.RECEIVER_SELECTION;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void disable() {

    }

    @Override
    public void enable() {

    }

    @Override
    public Class<?> getDittoFragmentClass() {
        return ReceiverSelectionFragment.class;
    }

    @Override
    public String getTitle() {
        // The log tag doubles as the title.
        return TAG;
    }

    /**
     * Returns true on every path, so this fragment always consumes back. The steps run in order:
     * first dismiss an open alert, then refuse to leave if nothing is selected, and otherwise
     * leave.
     */
    @Override
    public boolean onBackPressed() {
        if(alert != null) {
            alert.dismiss();
            alert = null;
            return true;
        }
        // Refuse to leave while there are receivers but none is selected
        List<BasicListFragment.Item> items = getItems();
        // A null or empty list skips the check, so a screen with no receivers can always be left.
        if(items != null && !items.isEmpty()) {
            boolean anySelected = false;
            for(int i = 0; i != items.size(); ++i) {
                BasicListFragment.Item item = items.get(i);
                if (item != null) {
                    Object extra = item.getExtra();
                    if (extra != null && ((DittoReceiver)(extra)).getSelection()) {
                        anySelected = true;
                        break;
                    }
                }
            }
            if(!anySelected) {
                // The alert is created on the UI thread. The null check inside stops a second back
                // press from stacking another alert before the first Runnable runs.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(alert == null) {
                            Logger.i(TAG, "Show alert");
                            alert = new Alert();
                            alert.show(getFragmentManager(), "RECEIVER_SELECTION_NONE", that);
                        }
                    }
                });
                return true;
            }
        }
        Ditto ditto = getDitto();
        if(ditto != null) {
            // Leaving is queued on the Ditto runner and then moved to the UI thread. leave()
            // applies the stored selections before the share screen is shown. If getDitto() is
            // null, nothing happens but back is still consumed.
            ditto.run(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DittoActivity dittoActivity = getDittoActivity();
                            leave();
                            if(dittoActivity != null) {
                                dittoActivity.showShareScreenFragment(true);
                            }
                        }
                    });
                }
            });
        }
        return true;
    }

    /*
        BasicListFragment
    */
    @Override
    public int getItemID() {
        return R.id.fragment_receiver_selection_item_label;
    }

    @Override
    public int getItemLayout() {
        return R.layout.fragment_receiver_selection_item;
    }

    @Override
    public void itemClick(View view, int index) {
        // Toggles the row's selection, redraws its highlight and check mark, and keeps the counter
        // and the "all" button in step, then persists the change.
        DittoReceiver extra = (DittoReceiver)getItemExtra(index);
        if(view == null) return;
        if(extra != null) {
            Ditto ditto = getDitto();
            boolean selection = !extra.getSelection();
            extra.setSelection(selection);
            if(selection) {
                view.findViewById(R.id.fragment_receiver_selection_item_root)
                        .setBackgroundColor(ContextCompat.getColor(getContext(), R.color.color_selection_highlight));
                view.findViewById(R.id.fragment_receiver_selection_item_check)
                        .setVisibility(View.VISIBLE);
                // The button switches to "none" once every row is selected; for example, with 3
                // rows the third selection makes the counter 3, which is at least 3.
                if(selections.incrementAndGet() >= getItemCount()) {
                    all.setText(R.string.receiver_selection_none);
                    none.set(true);
                }
            } else {
                view.findViewById(R.id.fragment_receiver_selection_item_root)
                        .setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
                view.findViewById(R.id.fragment_receiver_selection_item_check)
                        .setVisibility(View.INVISIBLE);
                // Any deselection means not every row is selected, so the button goes back to
                // offering "all".
                none.set(false);
                selections.decrementAndGet();
                all.setText(R.string.receiver_selection_all);
            }
            if(ditto != null) {
                ditto.run(new Runnable() {
                    @Override
                    public void run() {
                        DittoWrapper dittoWrapper = getDittoWrapper();
                        if(dittoWrapper == null) return;
                        dittoWrapper.lock();
                        try {
                            String receivers = dittoWrapper.readFromKeystore(Constants.RECEIVER_SELECTION_KEY);
                            // Only an existing stored object is updated. If nothing is stored
                            // under the key yet, the change is not persisted here.
                            if(receivers != null) {
                                JSONObject json = new JSONObject(receivers);
                                // The key is the receiver's original index as text, so an existing
                                // entry for the same receiver is overwritten.
                                json.put(String.valueOf(extra.getIndex()), extra.toString());
                                dittoWrapper.writeToKeystore(Constants.RECEIVER_SELECTION_KEY, json.toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                dittoWrapper.writeToKeystore(Constants.RECEIVER_SELECTION_KEY, Constants.RECEIVER_SELECTION_VALUE_DEFAULT);
                            } catch (Exception eb) {
                                eb.printStackTrace();
                            }
                        } finally {
                            dittoWrapper.unlock();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void itemAdded(final View view, final int index) {
        // Records the row's position, counts a receiver that is already selected, and then checks
        // the stored state off the UI thread.
        final DittoReceiver extra = (DittoReceiver)getItemExtra(index);
        if(extra != null) {
            final Ditto ditto = getDitto();
            extra.setPosition(index);
            if(extra.getSelection()) {
                selections.incrementAndGet();
            }
            if(ditto != null) {
                ditto.run(new Runnable() {
                    @Override
                    public void run() {
                        DittoWrapper dittoWrapper = getDittoWrapper();
                        if (dittoWrapper == null) return;
                        dittoWrapper.lock();
                        try {
                            String jsonExtra = dittoWrapper.readFromKeystore(Constants.RECEIVER_SELECTION_KEY);
                            if (jsonExtra != null) {
                                DittoReceiver check = null;
                                JSONObject json = new JSONObject(jsonExtra);
                                if (json.has(String.valueOf(extra.getIndex()))) {
                                    check = new DittoReceiver
                                        (json.getString(String.valueOf(extra.getIndex())));
                                }
                                // A stored entry that disagrees with the row is resolved with one
                                // itemClick, because that call toggles the row. It also updates
                                // the counter and writes the entry back.
                                if (check != null && extra.getSelection() != check.getSelection()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            itemClick(getItemView(extra.getPosition()), extra.getPosition());
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            dittoWrapper.unlock();
                        }
                    }
                });
            }
        }
    }

    /*
     *  Button click
     *
     */
    @Override
    public void onClick(View view) {
        // With 3 rows, 1 of them selected and `none` false, the loop taps the 2 unselected rows.
        // Afterwards the counter is set to 3, the text reads "none" and `none` becomes true. A row
        // with a null extra is tapped regardless.
        if(view == all) {
            List<BasicListFragment.Item> items = getItems();
            if(items != null) {
                boolean isNoneSelected = none.get();
                for (int i = 0; i != items.size(); ++i) {
                    BasicListFragment.Item item = items.get(i);
                    if (item != null) {
                        Object extra = item.getExtra();
                        if (extra != null) {
                            DittoReceiver r = (DittoReceiver) extra;
                            if ((isNoneSelected && !r.getSelection()) ||
                                    (!isNoneSelected && r.getSelection())) {
                                continue;
                            }
                        }
                        itemClick(item.getView(), item.getPosition());
                    }
                }
                // The counter and text are set outright after the loop, so the final state does
                // not depend on the increments and text changes made by each itemClick.
                if(isNoneSelected) {
                    selections.set(0);
                    all.setText(R.string.receiver_selection_all);
                } else {
                    selections.set(getItemCount());
                    all.setText(R.string.receiver_selection_none);
                }
                none.set(!isNoneSelected);
            }
        } else if(view == cancel) {
            // Cancel follows the same path as back, including the check that something is
            // selected.
            onBackPressed();
        }
    }

    /*
     *  AlertListener
     *
     */
    @Override
    public boolean onBack(Alert me) {
        // Back on our alert goes through onBackPressed, which dismisses it because `alert` is
        // still set.
        if(me == alert) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public boolean onConfirm(Alert me) {
        // Only our own alert clears the reference; the return value is true in every case.
        if(me == null || me != alert) return true;
        alert = null;
        return true;
    }

    @Override
    public boolean onDeny(Alert me) {
        if(me == null || me != alert) return true;
        alert = null;
        return true;
    }

    @Override
    public void onDismiss(Alert me) {
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onShow(Alert me) {
        // Fills the alert with the "nothing selected" header and body, a single OK label and an
        // empty deny label, then colours the header and styles all three buttons. Any exception
        // stops the styling at that point and is only printed.
        if(me != alert) return;
        try {
            SpannableStringBuilder header = new SpannableStringBuilder();
            header.append('\n');
            header.append(getString(R.string.receiver_selection_title));
            alert.setHeader(header, false);
            SpannableStringBuilder body = new SpannableStringBuilder();
            body.append(getString(R.string.receiver_selection_nothing));
            body.append('\n');
            alert.setBody(body, false);
            alert.setConfirm(getString(R.string.okay));
            alert.setDeny("");
            alert.getHeaderLabel().setTextColor(ContextCompat.getColor(getDittoActivity(), R.color.color_error));
            ((Button)alert.getBody().findViewById(R.id.positive)).setBackground(getButton());
            ((Button)alert.getBody().findViewById(R.id.negative)).setBackground(getButton());
            ((Button)alert.getBody().findViewById(R.id.singular)).setBackground(getButton());
            ((Button)alert.getBody().findViewById(R.id.positive)).setTextColor(Color.WHITE);
            ((Button)alert.getBody().findViewById(R.id.negative)).setTextColor(Color.WHITE);
            ((Button)alert.getBody().findViewById(R.id.singular)).setTextColor(Color.WHITE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     *  Wrapper enhancements
     *
     */
    @Override
    public void didConnect() {
        Logger.i(TAG, "Did Connect");
        // While a query is active, once at least one device is connected and the count reaches the
        // number of receiver addresses, the wrapper disconnects and clears the query. For example,
        // with 2 addresses this happens at 2 connections.
        DittoWrapper dittoWrapper = Ditto.getInstance().getDittoWrapper();
        if(dittoWrapper != null) {
            if(dittoWrapper.getQuery()) {
                int nConnects = dittoWrapper.getNumberOfConnectedDevices();
                if(nConnects > 0 && nConnects >= dittoWrapper.getReceiverAddresses().size()) {
                    dittoWrapper.doDisconnect(true);
                    dittoWrapper.setQuery(false);
                }
            }
        }
    }

    /*
     *  Utilities
     *
     */
    private void leave() {
        // Turns the stored JSON into receivers, sized by the current row count, and applies each
        // receiver's selection as the specific-connect flag for its address. A failed address is
        // logged with its position, and a parse error skips the whole step.
        DittoWrapper dittoWrapper = Ditto.getInstance().getDittoWrapper();
        if(dittoWrapper != null) {
            String keystore = dittoWrapper.readFromKeystore(Constants.RECEIVER_SELECTION_KEY);
            if(keystore != null) {
                try {
                    List<DittoReceiver> receivers = DittoReceiver.getReceivers(
                        keystore, getItemCount());
                    if(receivers != null) {
                        dittoWrapper.prepare();
                        for(int i = 0; i < receivers.size(); ++i) {
                            DittoReceiver r = receivers.get(i);
                            if(r != null && !dittoWrapper.setSpecificConnect(
                                    r.getAddress(), r.getSelection())) {
                                Logger.w(TAG, "Failed to set specific connect for " +
                                    "\"" + r.getAddress() + "\" @ " + i + "!");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetched anew from the activity each time, once for every alert button that is styled.
     */
    private static Drawable getButton() {
        return ContextCompat.getDrawable(Ditto.getInstance().getDittoActivity(), R.drawable.alert_button);
    }
}
