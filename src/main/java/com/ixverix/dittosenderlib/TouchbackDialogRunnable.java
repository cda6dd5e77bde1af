/*
 * Builds and shows the touchback prompt: an AlertDialog with a title and a text body. Its confirm
 * button is wired to TouchbackConfirmListener, its deny button to TouchbackDenyListener, and
 * cancelling goes through TouchbackCancelListener, which also denies. Each listener reaches native
 * code through the wrapper passed in here. run needs a non-null activity from the wrapper and,
 * because it shows a dialog, must run on the UI thread.
 */
package com.ixverix.dittosenderlib;

import android.app.AlertDialog;
import android.widget.TextView;

class TouchbackDialogRunnable implements Runnable {
    final DittoWrapper wrapper;

    TouchbackDialogRunnable(DittoWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void run() {
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(wrapper.getDittoActivity());
            builder.setTitle(wrapper.getDittoActivity().getString(R.string.touchback_title));
            TextView message = new TextView(wrapper.getDittoActivity());
            message.setText(wrapper.getDittoActivity().getString(R.string.touchback_body));
            builder.setView(message);
            builder.setPositiveButton(wrapper.getDittoActivity().getString(R.string.touchback_confirm),
                    new TouchbackConfirmListener(this));
            builder.setNegativeButton(wrapper.getDittoActivity().getString(R.string.touchback_deny),
                    new TouchbackDenyListener(this));
            builder.setOnCancelListener(new TouchbackCancelListener(this));
            builder.show();
        }
    }
}
