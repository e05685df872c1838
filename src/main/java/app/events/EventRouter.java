package app.events;

import android.media.AudioManager;

import com.raltevex.R;
import com.raltevex.activity.MainActivity;
import com.raltevex.activity.ProfilationActivity;
import com.raltevex.activity.StartActivity;
import com.raltevex.mainapp.MainApp;

import org.json.JSONException;
import org.json.JSONObject;

import app.bluetooth.AudioFocusManager;
import app.bluetooth.CallController;
import app.bluetooth.ScoController;
import app.dialogs.MessageDialogFragment;
import app.group.GroupManager;
import app.group.PagingInfo;
import app.groups.GroupCreateFragment;
import app.groups.GroupMembersFragment;
import app.groups.GroupPickerFragment;
import app.groups.GroupsFragment;
import app.groups.ItemListFragment;
import app.groups.MapFragment;
import app.groups.SettingsFragment;
import app.messaging.EventBus;
import app.profile.forms.SmsCodeFragment;

/**
 * One bus listener per owner; kind selects what the owner does with an event from the core.
 * Events reach it only while it is registered.
 */
public final class EventRouter {
    public final Object owner;
    public final int kind;
    /**
     * onUpdate drops events while this is false, so a router that unregisters mid-delivery also
     * ignores the events still reaching it from the bus's copied list.
     */
    public boolean registered;

    public EventRouter(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    public final void register() {
        registered = true;
        EventBus.addListener(this);
    }

    public final void unregister() {
        registered = false;
        EventBus.removeListener(this);
    }

    /**
     * start and resume both register; the bus keeps a router only once, so calling both adds no
     * second entry.
     */
    public final void start() {
        register();
    }

    public final void resume() {
        register();
    }

    public final void pause() {
        unregister();
    }

    /**
     * Each kind casts owner to its own type. Only JSONException is caught: a malformed payload
     * ends the handling of that event, and earlier steps stay done.
     */
    public final void onUpdate(int code, int arg1, int arg2, String json) {
        if (!registered) {
            return;
        }

        try {
            switch (kind) {
                case 0: {
                    // The account is gone: onboarding starts again from the step the core names.
                    if (code == 8913 && arg1 > 0) {
                        // The stored onboarding answer is dropped so the next onboarding screen
                        // does not replay it.
                        GroupManager.getInstance().paging = null;
                        ((ToolbarActivity) owner).openProfilationStep(arg1, json, null);
                    }
                    break;
                }

                case 1: {
                    MainActivity activity = (MainActivity) owner;
                    // 501 also carries the new current group id in arg1.
                    if (code == 500 || code == 501 || code == 300) {
                        if (code == 501) {
                            activity.currentGroupId = arg1;
                        }
                        activity.refreshCurrentGroup();
                        activity.updateIndicators();
                        // The secondary button blinks while fewer than two channels exist.
                        MainActivity.setButtonBlinking(activity.secondaryButton,
                                GroupManager.getInstance().channels.size() < 2);
                    }
                    break;
                }

                case 2:
                    onProfilation((ProfilationActivity) owner, code, arg1, arg2, json);
                    break;

                case 3: {
                    StartActivity activity = (StartActivity) owner;
                    if (code == 8913) {
                        // arg1 0 names no onboarding step, so services start and the main screen
                        // opens; any other value is the step to resume.
                        if (arg1 == 0) {
                            MainApp.instance.startServices();
                            activity.openMain();
                        } else {
                            GroupManager.getInstance().paging = null;
                            activity.openProfilationStep(arg1, json, activity.additionalMessage);
                        }
                    }
                    break;
                }

                case 4:
                    onModel((GroupManager) owner, code, arg1, arg2, json);
                    break;

                case 5: {
                    ItemListFragment fragment = (ItemListFragment) owner;
                    if (code == 400 || code == 300) {
                        fragment.applyFilter();
                        // Stops the pull-to-refresh spinner once the list is filtered again.
                        fragment.refreshLayout.setRefreshing(false);
                    }
                    break;
                }

                case 6: {
                    GroupPickerFragment fragment = (GroupPickerFragment) owner;
                    if (code == 500) {
                        fragment.refreshGroup();
                    } else if (code == 506 && fragment.changed) {
                        fragment.getActivity().onBackPressed();
                    }
                    break;
                }

                case 7: {
                    GroupMembersFragment fragment = (GroupMembersFragment) owner;
                    if (code == 5092) {
                        fragment.refreshLayout.setRefreshing(false);
                        // onModel stores the channel only when arg2 is 0; any other arg2 closes
                        // the screen instead of reloading members.
                        if (arg2 != 0) {
                            fragment.getActivity().onBackPressed();
                        } else {
                            fragment.loadMembers();
                        }
                    }
                    break;
                }

                case 8: {
                    GroupsFragment fragment = (GroupsFragment) owner;
                    if (code == 500) {
                        fragment.groupAdapter.notifyDataSetChanged();
                        fragment.refreshLayout.setRefreshing(false);
                    }
                    break;
                }

                case 9:
                    if (code == 6062) {
                        ((MapFragment) owner).refreshMarkers();
                    }
                    break;

                case 10: {
                    GroupCreateFragment fragment = (GroupCreateFragment) owner;
                    if (code == 502) {
                        // arg2 0 means the group was created; anything else keeps the form open
                        // under an error dialog.
                        if (arg2 == 0) {
                            fragment.getActivity().finish();
                        } else {
                            MessageDialogFragment.newInstance(null, fragment.getString(R.string.generic_error))
                                    .show(fragment.getFragmentManager(), "genericdialog");
                        }
                    } else if (code == 400) {
                        fragment.onDisconnected();
                        fragment.swipeRefresh.setRefreshing(false);
                    }
                    break;
                }

                case 11: {
                    SettingsFragment fragment = (SettingsFragment) owner;
                    if ((code == 300 || code == 100) && fragment.versionLabel != null) {
                        // The same icon onCreate shows while connected.
                        fragment.versionLabel.setIcon(GroupManager.getInstance().connected ? R.drawable.ic_connected : 0);
                        fragment.refreshValues();
                    }
                    break;
                }

                case 12:
                    if (code == 300) {
                        // SCO is brought up while someone talks; stopSco keeps it for music.
                        if (arg1 == 3) {
                            ((ScoController) owner).startSco();
                        } else {
                            ((ScoController) owner).stopSco(false);
                        }
                    }
                    break;

                case 13: {
                    AudioFocusManager manager = (AudioFocusManager) owner;
                    if (code == 300 && manager.audioManager != null) {
                        // Someone talks (arg1 3): exclusive transient focus on the call stream,
                        // noted in callFocusHeld so that only a focus taken here is given back.
                        if (arg1 == 3) {
                            manager.audioManager.requestAudioFocus(manager.focusListener, AudioManager.STREAM_VOICE_CALL,
                                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
                            manager.callFocusHeld = true;
                        } else if (manager.callFocusHeld) {
                            manager.callFocusHeld = false;
                            // Dual mode keeps the focus, as the preference does.
                            if (!manager.settings.isDualModeSet()) {
                                manager.audioManager.abandonAudioFocus(manager.focusListener);
                            }
                        }
                    }
                    break;
                }

                case 14:
                    // Online again: the core matches the phone book anew.
                    if (code == 100 && arg1 == 0 && arg2 == 0) {
                        ((MainApp) owner).uploadContacts();
                    }
                    break;

                default: {
                    CallController call = (CallController) owner;
                    if (code == 300) {
                        // arg1 4 ends the call. Any other state resets activeId to 0, and only a
                        // talk (3) sets a speaker.
                        if (arg1 == 4) {
                            call.stop();
                        } else {
                            call.state = arg1;
                            call.activeId = 0;
                            if (arg1 == 3) {
                                JSONObject talk = new JSONObject(json);
                                call.activeId = talk.getLong("speaker");
                                // lastId falls back to the speaker when the payload has no "user".
                                call.lastId = talk.optLong("user", call.activeId);
                            }
                            call.updateState();
                        }
                    }
                    break;
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * The model: GroupManager takes the payloads before any screen hears the event.
     */
    private static void onModel(GroupManager manager, int code, int arg1, int arg2, String json)
            throws JSONException {
        switch (code) {
            case 100:
            case 201:
            case 5505:
                // arg2 0 is success; a failed answer leaves the profile unchanged.
                if (arg2 == 0) {
                    manager.parseProfile(json);
                }
                break;

            case 400:
                GroupManager.parseGroups(manager, json);
                // Statuses are recomputed from the new groups, the same as after a speaker or
                // channel change.
                manager.updateStatuses();
                break;

            case 500:
                manager.parseChannels(json);
                break;

            case 501:
                manager.lastSpeakerId = arg1;
                manager.updateStatuses();
                break;

            case 5092:
                if (arg2 == 0) {
                    manager.putChannel(new JSONObject(json));
                    manager.updateStatuses();
                }
                break;

            case 6062:
                manager.parsePositions(json);
                break;

            case 300: {
                // States 2 and 3 both count as connected; only 3 carries a talk payload.
                manager.connected = arg1 == 2 || arg1 == 3;
                long talking = 0;
                if (arg1 == 3) {
                    JSONObject talk = new JSONObject(json);
                    // The talking id prefers "user" over "speaker" and is 0 when nobody talks.
                    talking = talk.optLong("user", talk.getLong("speaker"));
                }
                manager.setTalking(talking);
                break;
            }
        }

        // An onboarding answer is kept until ProfilationActivity takes it, which it replays on
        // resume if it was paused when the answer came.
        if ((code == 100 || code == 5091 || code == 50913 || code == 50912 || code == 201) && arg2 == 0) {
            PagingInfo paging = new PagingInfo();
            paging.code = code;
            paging.arg = arg1;
            paging.json = json;
            // Only one answer is kept: a newer one replaces one that was never taken.
            manager.paging = paging;
        }
    }

    /**
     * Onboarding: each answer fills the step's fields and shows the step the core names.
     */
    private static void onProfilation(ProfilationActivity activity, int code, int arg1, int arg2, String json)
            throws JSONException {
        // The same codes that onModel stores for replay.
        if (code != 100 && code != 5091 && code != 50913 && code != 50912 && code != 201) {
            return;
        }
        // This activity takes the answer now, so it must not be replayed on resume.
        GroupManager.getInstance().paging = null;

        // Any failure shows the error and leaves the current step on screen.
        if (arg2 != 0) {
            activity.showGenericDialog(activity.getString(R.string.fragment_pairing_error_title_pairing),
                    activity.getString(R.string.generic_error));
            return;
        }

        if (code == 201) {
            // The profile was the last step: back to StartActivity's request, on to the main screen.
            if (activity.currentStep == 8) {
                activity.setResult(101);
                ProfilationActivity.logout(activity);
            }
            return;
        }

        // Code 100 with no step left ends onboarding the same way a finished profile does.
        if (code == 100 && arg1 == 0) {
            activity.setResult(101);
            ProfilationActivity.logout(activity);
            return;
        }

        // A missing "code" throws; the other three fields become empty strings when absent.
        if (arg1 == 6) {
            JSONObject step = new JSONObject(json);
            activity.codeToSend = step.getInt("code");
            activity.whatsappNumber = step.optString("whatsapp");
            activity.telegramUser = step.optString("telegram");
            activity.gatewayNumber = step.optString("gateway");
        } else if (arg1 == 7 && code != 100) {
            // As PermissionActivity.openProfilationStep reads the step message.
            JSONObject step = new JSONObject(json);
            activity.retryTime = step.getInt("retrytime");
            int waitTime = step.getInt("waittime");
            // startTime moves back by the part of retrytime already used: retrytime 60 and
            // waittime 20 put it 40 s in the past. waittime 0 starts the count now.
            activity.startTime = System.currentTimeMillis()
                    - (waitTime > 0 ? (activity.retryTime - waitTime) * 1000L : 0);

            // A new code while the code screen shows: its countdown starts again.
            SmsCodeFragment shown = (SmsCodeFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag("insert_sms_code_screen");
            if (shown != null) {
                shown.retryTime = activity.retryTime;
                shown.startTime = activity.startTime;
                // Its arguments too, which a rotation reads back.
                shown.getArguments().putInt("retry_time", activity.retryTime);
                shown.getArguments().putLong("start_time", activity.startTime);
                shown.updateCountdown(shown.getRemainingSeconds());
            }
        }

        // Runs after the fields above are set, so the step reads the new values.
        activity.showStep(arg1);
    }
}
