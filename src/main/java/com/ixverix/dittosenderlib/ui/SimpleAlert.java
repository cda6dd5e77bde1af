/*
 * AlertDialog that records each created instance in a static locked list so clear can dismiss them
 * all at once, and dismisses itself when used as a click listener.
 */
package com.ixverix.dittosenderlib.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.ixverix.dittosenderlib.LockableList;

public class SimpleAlert extends AlertDialog implements View.OnClickListener {

    /**
     * Shared by all dialogs and only touched while locked; entries stay until clear runs.
     */
    private static LockableList<SimpleAlert> instances = new LockableList<>();

    public SimpleAlert(@NonNull Context context) {
        super(context);
        instances.lock();
        try {
            instances.add(this);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            instances.unlock();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static void clear() {
        instances.lock();
        try {
            for(int i = 0; i != instances.size(); i++) {
                // Failures are caught per dialog so the rest are still dismissed and the list
                // still empties.
                try {
                    instances.get(i).dismiss();
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
            instances.clear();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            instances.unlock();
        }
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
