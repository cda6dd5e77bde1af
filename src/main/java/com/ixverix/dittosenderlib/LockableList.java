package com.ixverix.dittosenderlib;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lockable ArrayList.
 */
@SuppressWarnings("unused")
public class LockableList<T> extends ArrayList<T> implements Lock {
    /**
     * Private constants
     */
    private static final String TAG = "DT-LockableList";

    /**
     * Private static variables
     */
    private static TreeMap<String, LockableList<?>> instances = null;

    /**
     * Private variables
     */
    private String identifier;
    /**
     * DittoLock is assigned where a ReentrantLock is returned, so it is a ReentrantLock. Callers
     * that use it directly bypass owner tracking.
     */
    private DittoLock lock;
    private volatile Thread owner;

    /**
     * Constructor
     */
    public LockableList() {
        initialize(null);
    }

    /**
     * Constructor
     * @param identifier Instance identifier.
     */
    public LockableList(String identifier) {
        initialize(identifier);
    }

    /**
     * Private methods
     */
    /**
     * Perform common initializer.
     * @param identifier Optional identifier for the instance.
     */
    private void initialize(String identifier) {
        this.lock = new DittoLock();
        this.identifier = identifier;
        this.owner = null;
        // Only the first list created with a given identifier is registered; later lists with the
        // same name are not. The map is created lazily and is not synchronized.
        if (identifier != null) {
            if (instances == null) {
                instances = new TreeMap<String, LockableList<?>>();
            }
            if (!instances.containsKey(identifier)) {
                instances.put(identifier, this);
            }
        }
    }

    /**
     * Retrieve the LockableList<?> instance with a particular identifier.
     * @param identifier String identifier.
     * @return LockableList<?> if found.  null otherwise.
     */
    public static LockableList<?> getInstance(String identifier) {
        // Returns null until some identified list has been created, and again once finalization
        // has emptied the map.
        if (instances == null) {
            return null;
        }
        if (instances.containsKey(identifier)) {
            return instances.get(identifier);
        }
        return null;
    }

    /**
     * Releases a modifier lock of this instance to the owner.
     */
    public void release() {
        // On the owning thread this releases one hold. From any other thread it does not unlock;
        // it interrupts the owner once, unless its interrupt flag is already set. The owner is
        // read once, as another thread may change it meanwhile.
        final Thread owner = this.owner;
        if (owner == null) return;
        if (owner == Thread.currentThread()) {
            if (!lock.isHeldByCurrentThread()) {
                Logger.i(TAG, "Lock owner mismatch (" + Utilities.getIdentifier(owner) + " vs " + Utilities.getIdentifier(Thread.currentThread()) + ")!");
                return;
            }
            Logger.i(TAG, "Releasing on owning thread (" + Utilities.getIdentifier(owner) + ")...");
            lock.unlock();
        } else {
            if (!owner.isInterrupted()) {
                Logger.i(TAG, "Interrupting owner (" + Utilities.getIdentifier(owner) + ")...");
                owner.interrupt();
            }
            Logger.i(TAG, "Interrupted owner (" + Utilities.getIdentifier(owner) + ")!");
        }
    }

    /**
     * Finalize the instance.
     * @throws Throwable
     */
    @Override
    public void finalize() throws Throwable {
        // Removes the registry entry for this identifier when it is this list's. The map itself
        // is dropped when it becomes empty.
        Logger.i(TAG, "Finalizing (" + Utilities.getIdentifier(identifier) + ")...");
        if (instances != null) {
            if (identifier != null) {
                if (instances.get(identifier) == this) {
                    instances.remove(identifier);
                    if (instances.isEmpty()) {
                        instances = null;
                    }
                }
            }
        }
        owner = null;
        super.finalize();
    }

    /**
     * Lock implementation
     */
    @Override
    public void lock() {
        // Retries forever. Any exception is printed and followed by preventThreadLock before the
        // next attempt.
        while (true) {
            try {
                if (identifier != null) {
                    Logger.d(TAG, "Locking (" + identifier + ") on thread " + Utilities.getIdentifier(Thread.currentThread()) + "...");
                }
                Utilities.lock(lock);
                // owner records only the most recent thread to acquire the lock.
                owner = Thread.currentThread();
                if (identifier != null) {
                    Logger.d(TAG, "Locked (" + identifier + ") on thread " + Utilities.getIdentifier(Thread.currentThread()) + "...");
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                Utilities.preventThreadLock();
            }
        }
    }

    @Override
    @Deprecated
    public void lockInterruptibly() throws InterruptedException {
        // throwUnimplementedException runs first; the delegate call is reached only if it returns.
        Utilities.throwUnimplementedException(TAG + "::lockInterruptibly throws InterruptedException");
        lock.lockInterruptibly();
    }

    @Override
    @Deprecated
    public boolean tryLock() {
        Utilities.throwUnimplementedException(TAG + "::tryLock");
        return lock.tryLock();
    }

    @Override
    @Deprecated
    public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
        Utilities.throwUnimplementedException(TAG + "::tryLock throws InterruptedException");
        return lock.tryLock(time, unit);
    }

    @Override
    public void unlock() {
        // owner is cleared on the first unlock by the holding thread, even if reentrant holds
        // remain. A caller that is not the recorded owner skips this check and still unlocks.
        if (owner == Thread.currentThread()) {
            if (!lock.isHeldByCurrentThread()) {
                Logger.i(TAG, "Lock owner mismatch (" + Utilities.getIdentifier(owner) + " vs " + Utilities.getIdentifier(Thread.currentThread()) + ")!");
                return;
            }
            owner = null;
        }
        while (true) {
            try {
                if (identifier != null) {
                    Logger.d(TAG, "Unlocking (" + identifier + ") on thread " + Utilities.getIdentifier(Thread.currentThread()) + "...");
                }
                if (!lock.isLocked()) {
                    // The mismatch is only logged; the unlock is still attempted.
                    Logger.i(TAG, "Lock status mismatch!");
                }
                Utilities.unlock(lock);
                if (identifier != null) {
                    Logger.d(TAG, "Unlocked (" + identifier + ") on thread " + Utilities.getIdentifier(Thread.currentThread()) + "...");
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                // Like lock(), unlock retries until Utilities.unlock succeeds.
                Utilities.preventThreadLock();
            }
        }
    }

    @Override
    @Deprecated
    public Condition newCondition() {
        Utilities.throwUnimplementedException(TAG + "::newCondition");
        return lock.newCondition();
    }

    /**
     * Overrides
     */
    @Override
    public String toString() {
        if (identifier == null) {
            return super.toString();
        } else {
            return identifier;
        }
    }

    /**
     * Getters / Setters
     */
    /**
     * @return the lock
     */
    public ReentrantLock getLock() {
        return lock;
    }
}
