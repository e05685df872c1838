/*
 * Talk states GroupManager stores per group id; setTalking uses IDLE and TALK.
 */
package app.group;

public enum TalkState {
    IDLE, TALK, LISTEN
}
