/*
 * Handles clicks on settings entries by switching on an action code fixed at construction. Codes 0
 * to 6 expect a SettingsFragment as target and open the profile, contacts, accessories, share
 * chooser, support e-mail, terms or privacy page. Any other code expects a StatusPreference and
 * toggles the stored online status. Case 4 writes a diagnostics text file from client info, group
 * and network data, then attaches it to a multi-attachment e-mail intent through a FileProvider
 * URI. Only case 4 returns true; every other path returns false.
 */
package app.groups;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.telephony.TelephonyManager;

import androidx.core.content.FileProvider;

import app.bluetooth.CallController;
import app.bluetooth.SettingsStore;
import app.group.GroupManager;
import app.listing.ListItem;
import app.scheduling.Constants;
import app.util2.IoUtils;

import app.common.PreferenceWriter;

import com.raltevex.R;
import com.raltevex.activity.ContactActivity;
import com.raltevex.activity.MainActivity;
import com.raltevex.activity.ProfileActivity;
import com.raltevex.btaccessories.AccessoriesActivity;
import com.raltevex.mainapp.MainApp;
import com.raltevex.widget.StatusPreference;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import app.messaging.EventBus;

/**
 * The type of target depends on action, so a mismatched pair fails with ClassCastException when
 * clicked.
 */
public final class SettingsClickListener implements Preference.OnPreferenceClickListener {
    public final int action;
    public final Object target;

    public SettingsClickListener(Object object, int action) {
        this.action = action;
        this.target = object;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // Used only by the country search in case 4, which scans from the first entry.
        int index = 0;
        Object receiver = this.target;
        switch (this.action) {
            case 1: {
                SettingsFragment fragment = (SettingsFragment) receiver;
                FragmentHost activity = fragment.activity;
                // activity is null when the host does not implement FragmentHost. A non-null host
                // is cast to MainActivity, so it must be one.
                if (activity != null) {
                    ((MainActivity) activity).closeDrawerIfOpen(false);
                }
                fragment.startActivity(new Intent(fragment.getActivity(), ContactActivity.class));
                return false;
            }
            case 2: {
                SettingsFragment fragment = (SettingsFragment) receiver;
                FragmentHost activity = fragment.activity;
                if (activity != null) {
                    ((MainActivity) activity).closeDrawerIfOpen(false);
                }
                fragment.startActivity(new Intent(fragment.getActivity(), AccessoriesActivity.class));
                return false;
            }
            case 3: {
                Context context = ((SettingsFragment) receiver).getActivity();
                String shareLink = context.getString(R.string.share_link);
                // The message body is the share text, a newline, then the link; text T and link L
                // give "T\nL".
                String shareText = context.getString(R.string.share_text) + "\n" + shareLink;
                String chooserTitle = context.getString(R.string.share_chooser_title);
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                // The chooser makes the user pick the sending app, under the share_chooser_title
                // heading.
                context.startActivity(Intent.createChooser(intent, chooserTitle));
                return false;
            }
            case 4: {
                SettingsFragment fragment = (SettingsFragment) receiver;
                FragmentHost activity = fragment.activity;
                if (activity != null) {
                    ((MainActivity) activity).closeDrawerIfOpen(false);
                }
                // Writes device diagnostics to a file and attaches it to a support e-mail.
                MainApp application = MainApp.instance;
                File logFile = new File(application.getFilesDir() + "/info.bttalk");
                // Removing any earlier file first means that if building or writing fails below,
                // no stale file remains and no e-mail is sent.
                if (logFile.exists()) {
                    logFile.delete();
                }
                try {
                    // Client info is split on ';' and the first six fields are read by index. With
                    // fewer than six fields the index throws, the catch prints the trace and the
                    // file stays absent.
                    String[] parts = application.getClientInfo().split(";");
                    StringBuilder builder = new StringBuilder();
                    builder.append("Platform: ");
                    builder.append(parts[0]);
                    builder.append("\n");
                    builder.append("Build: ");
                    builder.append(parts[1]);
                    builder.append("\n");
                    builder.append("Manufacter: ");
                    builder.append(parts[2]);
                    builder.append("\n");
                    builder.append("Model: ");
                    builder.append(parts[3]);
                    builder.append("\n");
                    builder.append("App version: ");
                    builder.append(parts[4]);
                    builder.append("\n");
                    builder.append("VersionCode: ");
                    builder.append(parts[5]);
                    builder.append("\n");
                    GroupManager manager = GroupManager.getInstance();
                    long groupId = manager.activeGroupId;
                    // An id of zero or less counts as no user, and the line is left out.
                    if (groupId > 0) {
                        builder.append("User ID: ");
                        builder.append(groupId);
                        builder.append("\n");
                    }
                    builder.append("Connection: ");
                    builder.append(Constants.getConnectionType(application));
                    builder.append("\n");
                    String network = null;
                    // A failed lookup is swallowed; a null operator name just drops that line.
                    try {
                        TelephonyManager telephony = (TelephonyManager) application.getSystemService("phone");
                        network = telephony.getNetworkOperatorName();
                    } catch (Exception e) {
                    }
                    if (network != null) {
                        builder.append("Network Operator: ");
                        builder.append(network);
                        builder.append("\n");
                    }
                    FileOutputStream stream = new FileOutputStream(logFile);
                    // The bytes use the platform default charset.
                    stream.write(builder.toString().getBytes());
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                File attachment = logFile;
                // attachment becomes null when the file could not be written, and that skips the
                // e-mail entirely.
                if (!logFile.exists()) {
                    attachment = null;
                }
                Activity base = fragment.getActivity();
                // Both the file and an attached Activity are needed; otherwise nothing is
                // launched, but the click still returns true.
                if (attachment != null && base != null) {
                    Intent intent = new Intent("android.intent.action.SEND_MULTIPLE");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.EMAIL", new String[]{"feedback@vendor.example"});
                    // The subject starts as the app title and gains the zone description when a
                    // matching country entry is found: title T and zone Z give "T Z".
                    String subject = fragment.getString(R.string.app_title);
                    if (GroupManager.getInstance().getActiveGroup() != null) {
                        long country = GroupManager.getInstance().country;
                        ListItem zone = null;
                        // A country of 0 or less means no zone is selected, so the list is neither
                        // loaded nor scanned.
                        if (country > 0) {
                            // The country list is loaded on first use and reused after that.
                            if (IoUtils.countries == null) {
                                IoUtils.loadCountries(base);
                            }
                            while (true) {
                                if (index >= IoUtils.countries.size()) {
                                    break;
                                }
                                // This is a linear search by id, and the first match wins. An id
                                // absent from the list leaves zone null, so the subject keeps just
                                // the title.
                                if (((ListItem) IoUtils.countries.get(index)).id == country) {
                                    zone = (ListItem) IoUtils.countries.get(index);
                                    break;
                                }
                                index++;
                            }
                        }
                        if (zone != null) {
                            subject = subject + " " + zone.description;
                        }
                    }
                    intent.putExtra("android.intent.extra.SUBJECT", subject);
                    ArrayList<Uri> uris = new ArrayList<>();
                    // FileProvider turns the private file into a content URI under the authority
                    // from resources, so the receiving app can read it.
                    uris.add(FileProvider.getUriForFile(base, fragment.getString(R.string.file_provider_authority), attachment));
                    intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
                    // NEW_TASK starts the mail app in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // A launch failure, such as no app handling SEND_MULTIPLE, is only printed.
                    try {
                        fragment.startActivity(intent);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                return true;
            }
            case 5: {
                Context context2 = ((SettingsFragment) receiver).getActivity();
                try {
                    // Any failure while parsing or launching the terms link is ignored.
                    Uri uri = Uri.parse(context2.getString(R.string.terms_url));
                    context2.startActivity(new Intent("android.intent.action.VIEW", uri));
                } catch (Exception e3) {
                }
                return false;
            }
            case 6: {
                Context context3 = ((SettingsFragment) receiver).getActivity();
                try {
                    // Same as the terms case, for the privacy link.
                    Uri uri = Uri.parse(context3.getString(R.string.privacy_url));
                    context3.startActivity(new Intent("android.intent.action.VIEW", uri));
                } catch (Exception e4) {
                }
                return false;
            }
            case 0: {
                // Without an active group the click does nothing.
                if (GroupManager.getInstance().getActiveGroup() != null) {
                    SettingsFragment fragment = (SettingsFragment) receiver;
                    Activity base = fragment.getActivity();
                    fragment.startActivity(new Intent(base, ProfileActivity.class));
                }
                return false;
            }
            // This toggles the online status. Going offline releases the call if it is dialing and
            // posts event 101. Going online is allowed only when the CallController state is 4; in
            // any other state the click is ignored and neither the stored value nor the switch
            // changes.
            default: {
                StatusPreference statusPreference = (StatusPreference) receiver;
                SettingsStore store = statusPreference.settings;
                // A missing value counts as online, so the first click goes offline.
                boolean online = store.preferences.getBoolean("status", true);
                boolean newStatus = !online;
                if (online) {
                    CallController.getInstance().releaseIfDialing();
                    EventBus.getInstance().send(101);
                } else if (CallController.getInstance().state != 4) {
                    return false;
                } else {
                    MainApp.instance.sendDeviceInfo(false);
                }
                // Reached when going offline, or when going online from state 4. The flipped value
                // is saved and the switch is set to match, so the two agree.
                PreferenceWriter.putBoolean(store.preferences, "status", newStatus);
                statusPreference.statusSwitch.setChecked(newStatus);
                return false;
            }
        }
    }
}
