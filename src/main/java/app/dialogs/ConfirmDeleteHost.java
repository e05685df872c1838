package app.dialogs;

/**
 * Marks an activity that lets ConfirmDialogFragment act on a confirmed deletion; with any other
 * host confirming does nothing.
 */
public interface ConfirmDeleteHost {
}
