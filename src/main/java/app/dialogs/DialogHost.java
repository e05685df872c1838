package app.dialogs;

/**
 * Marks an activity that shows the app's dialogs (the permission screens and their subclasses).
 */
public interface DialogHost {
}
