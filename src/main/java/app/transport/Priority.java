package app.transport;

/**
 * Priority describes the importance of an Event.
 */
public enum Priority {
    /** Standard priority. */
    DEFAULT,

    VERY_LOW,

    HIGHEST;

}
