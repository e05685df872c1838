package app.content;

/**
 * A task of a ContentLoader; kind 0 runs the loader's load.
 */
public final class ContentTask implements Runnable {
    /**
     * Kind 0 runs the loader's load; any other kind does nothing when run.
     */
    public final ContentLoader loader;
    public final int kind;

    public ContentTask(ContentLoader loader, int kind) {
        this.loader = loader;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            loader.load.run();
        }
    }
}
