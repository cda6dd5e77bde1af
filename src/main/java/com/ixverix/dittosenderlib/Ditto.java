/*
 * Keeps a process-wide registry of handler objects, grouped in sets by handler type, and of
 * threads, keyed by their identifier, with atomic counts of each and an optional listener told of
 * every gain, loss and failure. The constructor refuses a second live instance and fills the
 * static slot; begin() registers Ditto itself, and end() removes threads first, then other
 * handlers, then Ditto, and only then clears the slot. The typed getters return any one member of
 * their type's set. Static helpers lazily create a shared Logger and a notification channel and
 * rebind them to whichever instance is current. The add and remove steps run under one DittoLock,
 * and listener callbacks run under the listener's own lock, with their exceptions printed, not
 * thrown.
 */
package com.ixverix.dittosenderlib;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class Ditto implements DittoHandler, Ownable<DittoApplication> {

    private static final String TAG = "DT";

    /**
     * Taken by the add and remove helpers and by the bulk unregister methods, which hold it while
     * calling helpers that take it again.
     */
    private DittoLock lock;

    private DittoApplication owner;

    /**
     * Keyed by the enum name of the handler type, so every handler of one type shares one set.
     */
    private HashMap<String, HashSet<DittoHandler>> handlers;

    /**
     * Keyed by Utilities.getIdentifier of the thread, not by any type.
     */
    private HashMap<String, HashSet<DittoThread>> threads;

    /**
     * Running counts kept apart from the maps: raised after each successful register and lowered
     * after each successful unregister.
     */
    private AtomicInteger handlerPopulation, threadPopulation;

    /**
     * Optional; while null, no callbacks are made.
     */
    private DittoListener listener;

    /**
     * Filled once per process by the first constructor and read by getHandlerTypeName.
     */
    private static HashMap<DittoHandlerType, String> handlerTypeNames;

    private static HashMap<DittoHandlerType, Integer> handlerTypeLimits;

    /**
     * The one live Ditto, set by the constructor and cleared by end().
     */
    private static Ditto instance;

    /**
     * Shared across instances and moved to the current instance on each access.
     */
    private static Logger logger;

    private static Notifications notifications;


    /**
     * A second Ditto while one is live throws; once end() has cleared the slot a new one may be
     * built.
     */
    public Ditto (DittoApplication dittoApplication) {

        if (instance != null) Utilities.throwSingletonInstanceException(TAG);

        // The static tables survive end(), so only the first instance ever fills them.
        if (handlerTypeNames == null) {
            handlerTypeNames = new HashMap<>();
            handlerTypeNames.put(DittoHandlerType.Ditto, "Ditto");
            handlerTypeNames.put(DittoHandlerType.DittoApplication, "DittoApplication");
            handlerTypeNames.put(DittoHandlerType.DittoActivity, "DittoActivity");
            handlerTypeNames.put(DittoHandlerType.DittoFragment, "DittoFragment");
            handlerTypeNames.put(DittoHandlerType.DittoService, "DittoService");
            handlerTypeNames.put(DittoHandlerType.DittoWrapper, "DittoWrapper");
            handlerTypeNames.put(DittoHandlerType.DittoCapture, "DittoCapture");
            handlerTypeNames.put(DittoHandlerType.DittoContext, "DittoContext");
            handlerTypeNames.put(DittoHandlerType.DittoTouchback, "DittoTouchback");
            handlerTypeNames.put(DittoHandlerType.DittoNotifications, "DittoNotifications");
        }

        if (handlerTypeLimits == null) {
            handlerTypeLimits = new HashMap<>();
            handlerTypeLimits.put(DittoHandlerType.DittoFragment, 0);
            handlerTypeLimits.put(DittoHandlerType.DittoContext, 0);
        }

        this.lock = new DittoLock();

        this.handlers = new HashMap<>();

        this.threads = new HashMap<>();

        this.handlerPopulation = new AtomicInteger();

        this.threadPopulation = new AtomicInteger();

        this.listener = null;

        // The slot must be set before any register call, since registerHandler's logging calls
        // getHandlerTypeName, which throws when no instance exists.
        instance = this;

        this.owner = dittoApplication;

    }


    public static Logger getLogger() {

        // Built on first use; if the instance it was built with has been replaced, it is rebound
        // to the current one. The instance may be null here and is passed on as it is.
        if (logger == null) {

            logger = new Logger(instance);

        } else if (logger.getOwner() != instance) {

            logger.setOwner(instance);

        }

        return logger;

    }


    /**
     * Returns "" below Android O (notification channels need API 26), when no Ditto exists or when
     * the channel could not be created. The channel is built only on the first call that creates
     * it, so its title and importance come from that call's notificationType. Later calls only
     * return a name.
     */
    public static String getNotifications(Context context, int notificationType) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return "";

        // Nothing is cached without a live Ditto, so a call made once one exists still builds the
        // channel.
        if (instance == null) return "";

        if (notifications == null) {

            // Default title: the registered DittoApplication's sender name plus the channel
            // constant; it stays when context is null or the type is not 1, 2 or 3.
            String applicationTitle = instance.getDittoApplication().getName(DittoRole.Sender);
            applicationTitle += Constants.NOTIFICATION_CHANNEL;

            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            if (context != null) {

                // 1 = service, 2 = disconnection alert, 3 = WiFi status
                switch (notificationType) {
                    case 1:
                        applicationTitle = instance.getOwner().getName() + " Service";
                        break;
                    case 2:
                        applicationTitle = instance.getOwner().getName() + " Disconnection";
                        importance = NotificationManager.IMPORTANCE_HIGH;
                        break;
                    case 3:
                        applicationTitle = instance.getOwner().getName() + " WiFi";
                        break;
                    default:
                        break;
                }

            }

            // Spaces become underscores for the channel id, e.g. the title "Demo Service" gives
            // "Demo_Service".
            String applicationIdentifier = applicationTitle.replaceAll(" ", "_");

            notifications = new Notifications(instance, Constants.NOTIFICATION_CHANNEL);

            if (context != null) {

                // The light colour is set only when a context is there to resolve the colour
                // resource.
                notifications.getChannel(context, applicationIdentifier, notificationType, importance).setLightColor(ContextCompat.getColor(context, R.color.color_ditto_blue));

            }

            notifications.getChannel(context, applicationIdentifier, notificationType, importance).setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // A failure is printed and the notifications are dropped, so a later call tries to
            // create the channel again.
            try {

                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notifications.getChannel(context, applicationIdentifier, notificationType, importance));

            } catch (Exception e) {

                // A null context also ends up here, as calling getSystemService on it throws
                // inside the try.
                e.printStackTrace();

                notifications.end();

                notifications = null;

                return "";

            }

        } else if (notifications.getOwner() != instance) {

            // The cached object may still point at an ended instance; it is moved to the current
            // one.
            notifications.setOwner(instance);

        }

        // Both the fresh and the cached path end here; the returned name depends only on
        // notificationType.
        return notifications.getName(notificationType);

    }


    @Override
    public DittoHandlerType getType() {

        return DittoHandlerType.Ditto;

    }


    @Override
    public DittoActivity getDittoActivity() {

        DittoActivity dittoActivity = null;

        // findHandler gives any one member of the type's set or null when the set is empty, and
        // the instanceof check keeps that null; the other typed getters below follow the same
        // steps.
        DittoHandler handler = findHandler(DittoHandlerType.DittoActivity);

        if (handler instanceof DittoActivity) {

            dittoActivity = (DittoActivity) handler;

        }

        return dittoActivity;

    }


    @Override
    public DittoApplication getDittoApplication() {

        DittoApplication dittoApplication = null;

        DittoHandler handler = findHandler(DittoHandlerType.DittoApplication);

        if (handler instanceof DittoApplication) {

            dittoApplication = (DittoApplication) handler;

        }

        return dittoApplication;

    }


    @Override
    public DittoService getDittoService() {

        DittoService dittoService = null;

        DittoHandler handler = findHandler(DittoHandlerType.DittoService);

        if (handler instanceof DittoService) {

            dittoService = (DittoService) handler;

        }

        return dittoService;

    }


    @Override
    public DittoCapture getDittoCapture() {

        DittoCapture dittoCapture = null;

        DittoHandler handler = findHandler(DittoHandlerType.DittoCapture);

        if (handler instanceof DittoCapture) {

            dittoCapture = (DittoCapture) handler;

        }

        return dittoCapture;

    }


    @Override
    public DittoWrapper getDittoWrapper() {

        DittoWrapper dittoWrapper = null;

        DittoHandler handler = findHandler(DittoHandlerType.DittoWrapper);

        if (handler instanceof DittoWrapper) {

            dittoWrapper = (DittoWrapper) handler;

        }

        return dittoWrapper;

    }


    public static Ditto getInstance() {

        // Throws instead of returning null when no Ditto exists.
        if (instance == null) Utilities.throwSingletonExistenceException(TAG);

        return instance;

    }


    @Override
    public void begin() {

        Logger.i(TAG, "!!! DITTO BEGIN !!!");

        // Ditto registers itself under its own type, so it is counted in the handler population.
        register(this);

    }


    @Override
    public void end() {

        Logger.i(TAG, "!!! DITTO END !!!");

        // Only the current instance may end. The static slot is cleared after the registry is
        // torn down, since removing a handler looks up its type name, which needs an instance.
        if (instance != this) Utilities.throwSingletonInstanceException(TAG);

        unregister();

        instance = null;

    }


    public void kill(DittoHandler handler) {

        // The current listener is handed over before start(); this method does not wait for the
        // Killer.
        Killer killer = new Killer(handler);

        if (listener != null) killer.setListener(listener);

        killer.start();

    }


    public void kill(DittoThread thread) {

        Killer killer = new Killer(thread);

        if (listener != null) killer.setListener(listener);

        killer.start();

    }


    public void run(Runnable runnable) {

        new Runner(runnable).start();

    }


    public void unregister() {

        // Threads go first, then every handler but Ditto, then Ditto itself, which the bulk
        // handler pass skips.
        unregisterThreads();

        unregisterHandlers();

        // Cleared before Ditto removes itself, so the listener hears nothing of that last loss.
        listener = null;

        unregister(this);

    }


    public boolean register(DittoHandler handler) {

        Logger.v(TAG, "Registering new handler...");

        // Adds logging, a failure callback and a population report around registerHandler; a null
        // handler counts as a failure and is passed to the listener as null.
        boolean successful = false;

        if (handler != null) {

            Logger.v(TAG, "New handler: " + Utilities.getIdentifier(handler));

            successful = registerHandler(handler);

        }

        if (successful) {

            Logger.v(TAG, "Succeeded in registering new handler!");

        } else {

            Logger.e(TAG, "Failed in registering new handler (" + Utilities.getIdentifier(handler) + ")!");

            if (listener != null) listener.onHandlerRegistrationFailure(handler);

        }

        // The population is reported on success and on failure alike.
        report();

        return successful;

    }


    public boolean unregister(DittoHandler handler) {

        Logger.v(TAG, "Unregistering old handler...");

        boolean successful = false;

        if (handler != null) {

            Logger.v(TAG, "Old handler: " + Utilities.getIdentifier(handler));

            successful = unregisterHandler(handler);

        }

        if (successful) {

            Logger.v(TAG, "Succeeded in unregistering old handler!");

        } else {

            Logger.e(TAG, "Failed in unregistering old handler!");

            if (listener != null) listener.onHandlerUnregistrationFailure(handler);

        }

        report();

        return successful;

    }


    public boolean register(DittoThread thread) {

        // Same shape as the handler version, around registerThread.
        Logger.v(TAG, "Registering new thread...");

        boolean successful = false;

        if (thread != null) {

            Logger.v(TAG, "New thread: " + Utilities.getIdentifier(thread));

            successful = registerThread(thread);

        }

        if (successful) {

            Logger.v(TAG, "Succeeded in registering new thread!");

        } else {

            Logger.e(TAG, "Failed in registering new thread (" + Utilities.getIdentifier(thread) + ")!");

            if (listener != null) listener.onThreadRegistrationFailure(thread);

        }

        report();

        return successful;

    }


    public boolean unregister(DittoThread thread) {

        Logger.v(TAG, "Unregistering old thread...");

        boolean successful = false;

        if (thread != null) {

            Logger.v(TAG, "Old thread: " + Utilities.getIdentifier(thread));

            successful = unregisterThread(thread);

        }

        if (successful) {

            Logger.v(TAG, "Succeeded in unregistering old thread!");

        } else {

            Logger.e(TAG, "Failed in unregistering old thread!");

            if (listener != null) listener.onThreadUnregistrationFailure(thread);

        }

        report();

        return successful;

    }


    public boolean registerThread(DittoThread thread) {

        if (thread == null) return false;

        // findThreads stores an empty set for an identifier not seen before, so the add below
        // always has a set to go into.
        HashSet<DittoThread> candidates = findThreads(thread);

        if (register(candidates, thread)) {

            Logger.i(TAG, "Gained a thread (" + Utilities.getIdentifier(thread) + ")...");

            // Also reached for a duplicate: register() already took one off, so e.g. a thread
            // added twice leaves the count at 1, not 2.
            threadPopulation.incrementAndGet();

            if (listener != null) {

                // The callback runs under the listener's lock; an exception from it is printed and
                // does not undo the registration.
                listener.lock();

                try {

                    listener.onGainedThread(thread);

                } catch (Exception e) {

                    e.printStackTrace();

                } finally {

                    listener.unlock();

                }

            }

            return true;

        } else {

            return false;

        }

    }


    public boolean unregisterThread(DittoThread thread) {

        if (thread == null) return false;

        // Must be the key used at registration, the thread's identifier, or the set is not found
        // and the call fails.
        String identifier = getKey(thread);

        if (unregister(threads, identifier, thread)) {

            Logger.i(TAG, "Lost a thread (" + Utilities.getIdentifier(thread) + ")...");

            // Lowered only when the thread was really found and removed.
            threadPopulation.decrementAndGet();

            if (listener != null) {

                listener.lock();

                try {

                    listener.onLostThread(thread);

                } catch (Exception e) {

                    e.printStackTrace();

                } finally {

                    listener.unlock();

                }

            }

            return true;

        } else {

            return false;

        }

    }


    public void unregisterThreads() {

        unregisterThreads(null);

    }


    public void unregisterThreads(DittoHandlerType applicableTypes) {

        lock.lock();

        try {

            // Two passes: every thread is collected first and removed afterwards, since
            // unregisterThread changes the maps this loop walks.
            Set<DittoThread> obituary = new HashSet<>();

            Set<Map.Entry<String, HashSet<DittoThread>>> entries = threads.entrySet();

            for (Map.Entry<String, HashSet<DittoThread>> entry : entries) {
    
                HashSet<DittoThread> candidates = entry.getValue();

                for (DittoThread candidate : candidates) {

                    candidate.getState();

                    Logger.v(TAG, "Marking thread (" + getKey(candidate) + ") to be unregistered...");

                    // Live threads are handed to kill here; the type filter applies only in the
                    // second pass.
                    if (candidate.getIsAlive()) kill(candidate);

                    obituary.add(candidate);

                }

            }

            Logger.v(TAG, "Unregistering threads...");

            for (DittoThread thread : obituary) {

                if (thread == null) continue;

                // With a type filter, a thread that is also a handler of another type is skipped;
                // threads that are not handlers are always removed.
                if (applicableTypes != null && thread instanceof DittoHandler && !applicableTypes.equals(((DittoHandler) thread).getType())) continue;

                unregisterThread(thread);

            }

            obituary.clear();

            // Only a full sweep empties the map; a filtered sweep leaves the skipped threads in
            // place.
            if (applicableTypes == null) threads.clear();

        } catch (Exception e) {

            // Any exception is printed and the lock is still released in finally.
            e.printStackTrace();

        } finally{

            lock.unlock();

        }

    }


    public boolean registerHandler(DittoHandler handler) {

        if (handler == null) return false;

        // Handlers are grouped by type, so a second handler of one type is stored beside the
        // first, not in place of it.
        HashSet<DittoHandler> candidates = findHandlers(handler);

        if (register(candidates, handler)) {

            Logger.i(TAG, "Gained a handler (" + getHandlerTypeName(handler.getType()) + ")...");

            // A handler already in its set reaches here too, after register() has taken one off,
            // so the net count is unchanged.
            handlerPopulation.incrementAndGet();

            if (listener != null) {

                listener.lock();

                try {

                    listener.onGainedHandler(handler);

                } catch (Exception e) {

                    e.printStackTrace();

                } finally {

                    listener.unlock();

                }

            }

            return true;

        } else {

            return false;

        }

    }


    public boolean unregisterHandler(DittoHandler handler) {

        if (handler == null) return false;

        // The key is the type name, so the handler must report the same type it had when
        // registered.
        String identifier = getKey(handler);

        if (unregister(handlers, identifier, handler)) {

            // Ditto itself logs a farewell instead of its type name.
            if (handler != this) Logger.i(TAG, "Lost a handler (" + getHandlerTypeName(handler.getType()) + ")...");
            else Logger.i(TAG, "Bye!");

            handlerPopulation.decrementAndGet();

            if (listener != null) {

                listener.lock();

                try {

                    listener.onLostHandler(handler);

                } catch (Exception e) {

                    e.printStackTrace();

                } finally {

                    listener.unlock();

                }

            }

            return true;

        } else {

            return false;

        }

    }


    public void unregisterHandlers() {

        unregisterHandlers(null);

    }


    public void unregisterHandlers(DittoHandlerType applicableTypes) {

        lock.lock();

        try {

            // Collected first and removed afterwards, for the same reason as in unregisterThreads.
            Set<DittoHandler> obituary = new HashSet<>();

            Set<Map.Entry<String, HashSet<DittoHandler>>> entries = handlers.entrySet();

            for (Map.Entry<String, HashSet<DittoHandler>> entry : entries) {

                HashSet<DittoHandler> candidates = entry.getValue();

                for (DittoHandler candidate : candidates) {

                    // Ditto is never collected; unregister() removes it last.
                    if (candidate == this) continue;

                    Logger.v(TAG, "Marking handler (" + Utilities.getIdentifier(candidate) + ") to be unregistered...");

                    obituary.add(candidate);

                }

            }

            Logger.v(TAG, "Unregistering handlers...");

            for (DittoHandler handler : obituary) {

                if (handler == null) continue;

                // With a filter, only handlers whose type equals it are removed; the rest stay.
                if (applicableTypes != null && !applicableTypes.equals(handler.getType())) continue;

                unregisterHandler(handler);

            }

            obituary.clear();

            // Ditto's own entry stays, so that unregister() can still remove Ditto itself.
            if (applicableTypes == null) handlers.keySet().retainAll(Collections.singleton(getKey(this)));

        } catch (Exception e) {

            e.printStackTrace();

        } finally{

            lock.unlock();

        }

    }


    public static String getHandlerTypeName(DittoHandlerType type) {

        // Throws when no Ditto exists, even though the table itself is static.
        if (instance == null) Utilities.throwSingletonExistenceException(TAG);

        // Types missing from the table map to "UNKNOWN".
        return handlerTypeNames.containsKey(type) ? handlerTypeNames.get(type) : "UNKNOWN";

    }


    public int getHandlerPopulation(DittoHandlerType applicableTypes) {

        // Counts the type's set directly, not the running counter, and stores an empty set for the
        // type if none exists yet.
        HashSet<DittoHandler> candidates = findHandlers(applicableTypes);

        return candidates.size();

    }


    public int getHandlerPopulation() {

        return handlerPopulation.get();

    }


    public int getThreadPopulation() {

        return threadPopulation.get();

    }


    public void report() {

        Logger.d(TAG, "Handler population: " + getHandlerPopulation());

        Logger.d(TAG, "Thread population: " + getThreadPopulation());

    }


    private String getKey(DittoHandlerType type) {

        // The enum constant name, e.g. DittoHandlerType.DittoService gives the key "DittoService".
        return type.name();

    }


    private String getKey(DittoHandler handler) {

        return getKey(handler.getType());

    }


    private String getKey(DittoThread thread) {

        return Utilities.getIdentifier(thread);

    }


    private <T extends DittoHandler> T find(HashSet<T> candidates) {

        // This local hides the static instance field.
        T instance = null;

        // HashSet order is unspecified, so with several members any one of them may come back; an
        // empty set gives null.
        if (!candidates.isEmpty()) {

            Iterator<T> iterator = candidates.iterator();

            if (iterator.hasNext()) instance = iterator.next();

        }

        return instance;

    }


    private <T extends DittoHandler> boolean register(HashSet<T> candidates, T instance) {

        boolean successful = false;

        // The caller fetched the set outside the lock; only the check and the add are guarded.
        lock.lock();

        try {

            // A duplicate is still a success; contains is checked first so the counter can be
            // offset for it.
            if (!candidates.contains(instance)) {

                if (candidates.add(instance)) {

                    successful = true;

                }

            } else {

                // Already registered: offset the increment the caller is about to make
                handlerPopulation.decrementAndGet();

                successful = true;

            }

        } catch (Exception e) {

            e.printStackTrace();

        } finally{

            lock.unlock();

        }

        return successful;

    }


    private <T extends DittoThread> boolean register(HashSet<T> candidates, T instance) {

        boolean successful = false;

        lock.lock();

        try {

            if (!candidates.contains(instance)) {

                if (candidates.add(instance)) {

                    successful = true;

                }

            } else {

                // Already registered: offset the increment the caller is about to make
                threadPopulation.decrementAndGet();

                successful = true;

            }

        } catch (Exception e) {

            e.printStackTrace();

        } finally{

            lock.unlock();

        }

        return successful;

    }


    private <T, U extends DittoHandler, V extends Map<T, HashSet<U>>> boolean unregister(V entries, T identifier, U instance) {

        boolean successful = false;

        lock.lock();

        try {

            // An identifier with no entry gives null candidates and a false result.
            HashSet<U> candidates = entries.containsKey(identifier) ? entries.get(identifier) : null;

            if (candidates != null && candidates.contains(instance)) {

                if (candidates.remove(instance)) {

                    // Empty sets are dropped so a type or thread with no members leaves no key
                    // behind.
                    if (candidates.isEmpty()) entries.remove(identifier);

                    successful = true;

                }

            }

        } catch (Exception e) {

            e.printStackTrace();

        } finally{

            lock.unlock();

        }

        return successful;

    }


    private <T, U extends DittoThread, V extends Map<T, HashSet<U>>> boolean unregister(V entries, T identifier, U thread) {

        // Same steps as the handler version above, for threads.
        boolean successful = false;

        lock.lock();

        try {

            HashSet<U> candidates = entries.containsKey(identifier) ? entries.get(identifier) : null;

            if (candidates != null && candidates.contains(thread)) {

                if (candidates.remove(thread)) {

                    if (candidates.isEmpty()) entries.remove(identifier);

                    successful = true;

                }

            }

        } catch (Exception e) {

            e.printStackTrace();

        } finally{

            lock.unlock();

        }

        return successful;

    }


    private DittoHandler findHandler(DittoHandlerType applicableType) {

        HashSet<DittoHandler> candidates = findHandlers(applicableType);

        return find(candidates);

    }


    private HashSet<DittoHandler> findHandlers(DittoHandlerType applicableType) {

        String identifier = getKey(applicableType);

        return findHandlerSet(handlers, identifier);

    }


    private HashSet<DittoHandler> findHandlers(DittoHandler applicable) {

        return findHandlers(applicable.getType());

    }


    private HashSet<DittoThread> findThreads(DittoThread applicable) {

        String identifier = getKey(applicable);

        return findThreadSet(threads, identifier);

    }


    private <T, U extends DittoHandler, V extends Map<T, HashSet<U>>> HashSet<U> findHandlerSet(V entries, T identifier) {

        // Stores an empty set on first lookup, so a lookup adds a key even when nothing is then
        // added; no lock is taken here.
        if (!entries.containsKey(identifier)) {

            entries.put(identifier, new HashSet<U>());

        }

        return entries.get(identifier);

    }


    private <T, U extends DittoThread, V extends Map<T, HashSet<U>>> HashSet<U> findThreadSet(V entries, T identifier) {

        // Same steps as findHandlerSet, for the thread map.
        if (!entries.containsKey(identifier)) {

            entries.put(identifier, new HashSet<U>());

        }

        return entries.get(identifier);

    }


    @Override
    public Ditto getDitto() {

        return this;

    }


    @Override
    public Class<?> getDittoHandlerClass() {

        return Ditto.class;

    }


    @Override
    public DittoApplication getOwner() {

        return owner;

    }


    public void setListener(DittoListener listener) {

        // Not locked; passing null turns callbacks off, and unregister() also sets it to null.
        this.listener = listener;

    }


}
