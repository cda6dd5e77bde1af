/*
 * Builds and caches Android notification channels for its owner's Ditto, keyed by integer ID. When
 * a fixed name is given, every channel request collapses onto one channel with that name.
 * Otherwise each ID keeps the name and importance of its first request. The constructor registers
 * the object with the Ditto at once, and end() deletes each cached channel from the
 * NotificationManager before unregistering.
 */
package com.ixverix.dittosenderlib;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class Notifications implements DittoHandler, Ownable<DittoHandler> {
    private static final String TAG = "DT-Notifications";
    private DittoHandler owner;

    /**
     * Cached channels by ID; entries are never removed, even by end().
     */
    private HashMap<Integer, Channel> channels;
    /**
     * Fixed channel name; when non-null it overrides every requested name.
     */
    private String name;

    public Notifications(DittoHandler owner, String name) {
        this.owner = owner;
        this.channels = new HashMap<>();
        this.name = name;

        // Registering here means the owner must already reach a Ditto when the object is
        // constructed.
        begin();
    }

    /**
     * Falls back from the fixed name to the channel cached under the ID, then to the library
     * default.
     */
    public String getName(int channelID) {
        if (name != null) {
            return name;
        }

        if (channels.containsKey(channelID)) {
            return channels.get(channelID).getName();
        }

        return Constants.NOTIFICATION_CHANNEL;
    }

    public NotificationChannel getChannel(Context context, String name, int channelID, int importance) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }

        if (this.name != null && !this.name.equals(name)) {
            // The recursion ends on the next call because the names then match. The cache key
            // becomes the hash of the fixed name, so one entry serves every ID.
            return getChannel(context, this.name, this.name.hashCode(), importance);
        }

        if (!channels.containsKey(channelID)) {
            // Only the first request for an ID creates the channel; a later importance for the
            // same ID is ignored.
            channels.put(channelID, new Channel(name, importance));
        }

        // This method only builds the object; nothing here passes it to NotificationManager.
        return channels.get(channelID).getChannel();
    }

    @Override
    public DittoHandlerType getType() {
        return DittoHandlerType.DittoNotifications;
    }

    @Override
    public DittoActivity getDittoActivity() {
        return owner == null ? null : owner.getDittoActivity();
    }

    @Override
    public DittoApplication getDittoApplication() {
        return owner == null ? null : owner.getDittoApplication();
    }

    @Override
    public DittoService getDittoService() {
        return owner == null ? null : owner.getDittoService();
    }

    @Override
    public DittoCapture getDittoCapture() {
        return owner == null ? null : owner.getDittoCapture();
    }

    @Override
    public DittoWrapper getDittoWrapper() {
        return owner == null ? null : owner.getDittoWrapper();
    }

    @Override
    public Ditto getDitto() {
        return owner == null ? null : owner.getDitto();
    }

    @Override
    public void begin() {
        Logger.i(TAG, "!!! NOTIFY BEGIN !!!");
        getDitto().register(this);
    }

    @Override
    public void end() {
        Logger.i(TAG, "!!! NOTIFY END !!!");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (Map.Entry<Integer, Channel> entry : channels.entrySet()) {
                // Each deletion has its own try, so one failure does not stop the rest.
                try {
                    NotificationManager notificationManager = (NotificationManager) getDittoApplication().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.deleteNotificationChannel(entry.getValue().getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        getDitto().unregister(this);
    }

    @Override
    public Class<?> getDittoHandlerClass() {
        return Notifications.class;
    }

    public String getName() {
        return name;
    }

    @Override
    public DittoHandler getOwner() {
        return owner;
    }

    public void setOwner(DittoHandler owner) {
        this.owner = owner;
    }

    private class Channel {
        private String name;
        private NotificationChannel channel;

        public Channel(String name, int importance) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.name = name;

                // The name serves as the channel ID and, with underscores turned into spaces, as
                // its visible name: "a_b" shows as "a b".
                channel = new NotificationChannel(name, name.replaceAll("_", " "), importance);
            } else {
                this.name = null;
                this.channel = null;
            }
        }

        public NotificationChannel getChannel() {
            return channel;
        }

        public String getName() {
            return name;
        }
    }
}
