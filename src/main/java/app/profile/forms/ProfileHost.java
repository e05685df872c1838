package app.profile.forms;

/**
 * Marks the activity that hosts the profilation forms. The forms keep their host only when the
 * activity implements it, and then treat it as the ProfilationActivity.
 */
public interface ProfileHost {
}
