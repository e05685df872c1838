package app.di;

import app.cache.Cache;

import app.tasks.TaskListener;

/**
 * Holds two shared caches.
 */
public final class DependencyHolder implements Dependency
{
    /**
     * Both caches are built with a TaskListener, given the argument 4 here and 3 for the second
     * store; the two are separate instances.
     */
    public final Cache primaryStore = new Cache(new TaskListener(4));
    public final Cache secondaryStore = new Cache(new TaskListener(3));
}
