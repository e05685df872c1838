package app.lifecycle;

import android.app.Application;

import app.sync.PreferenceStore;
import app.util.WeakReferenceList;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class ActivityTracker
{
    public final WeakReferenceList cache = new WeakReferenceList();
    public final ReentrantLock lock = new ReentrantLock();
    /**
     * The condition belongs to this lock and can only be awaited or signalled while the lock is
     * held.
     */
    public final Condition lockCondition = this.lock.newCondition();

    /**
     * Registering in the constructor means lifecycle callbacks begin as soon as the tracker is
     * built.
     */
    public ActivityTracker(Application app) {
        app.registerActivityLifecycleCallbacks(new PreferenceStore(this));
    }
}
