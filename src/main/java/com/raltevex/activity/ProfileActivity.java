/*
 * Edits the active group's profile: on a fresh start it fills nickname, e-mail, promo switch,
 * country, PTT type and headset language from GroupManager, and on recreation it reads them from
 * the saved bundle. The avatar is held as a Base64 string in avatar, and setAvatar updates that
 * string and the shown image together. A picked image sets avatarEdited, which tells onCreate to
 * rebuild the image from the saved string rather than from the group's stored icon. The country
 * spinner is saved by position and turned back into a country id on recreation.
 */
package com.raltevex.activity;

import app.events.LongClickHandler;
import app.events.ProfileClickListener;
import app.events.ToolbarActivity;
import app.listing.ItemAdapter;
import app.ui.options.OptionsAdapter;
import app.util2.FileUtils;
import app.util2.IoUtils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import app.group.Group;
import app.group.GroupManager;

import com.raltevex.R;
import com.raltevex.widget.CBTalkIconView;

import app.dialogs.ConfirmDeleteHost;
import imaging.BitmapLoader;

public class ProfileActivity extends ToolbarActivity implements ConfirmDeleteHost {

	// keys for savedInstanceState
	static final String SAVED_AVATAR_EDITED = "avatar_edited";
	/**
	 * Saving the avatar as a Base64 string lets an edited image survive recreation without the
	 * original file.
	 */
	static final String SAVED_AVATAR_BASE64 = "base64_avatar";
	private static final String SAVED_COUNTRIES_POSITION = "countries_pos";

	/**
	 * Request code matched in onActivityResult for a picked image.
	 */
	public static final int PICK_IMAGE = 1;

	// widgets
	public EditText nickname, email;
	public Spinner countries, pttTypes, headsetLanguages;
	public CBTalkIconView avatarView;
	public SwitchCompat emailPromo;

	// data
	public String avatar;
	/**
	 * True once an image was picked; saved with the avatar string so recreation shows the edit
	 * instead of the group icon.
	 */
	public boolean avatarEdited;

	public static final int NO_FLAGS = 0;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_activity);
		setupToolbar(null);

		// not show keyboard at startup
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// widgets
		nickname = (EditText) findViewById(R.id.account_recycler_notifications_and_alarms);
		email = (EditText) findViewById(R.id.account_recycler_in_edit_mode);
		emailPromo = (SwitchCompat) findViewById(R.id.account_recycler_kill_the_app_and_restart);
		countries = (Spinner) findViewById(R.id.account_mid_metadata_list_first_send_ev_);

		// prepare country spinner
		ItemAdapter countryAdapter = new ItemAdapter();
		// The adapter's item ids are country ids, which are turned to positions on load and back
		// to ids on recreation.
		countryAdapter.items = IoUtils.getCountries(this);
		countryAdapter.inflater = LayoutInflater.from(this);
		countryAdapter.textColor = Color.BLACK;
		countryAdapter.backgroundColor = Color.WHITE;
		countries.setAdapter(countryAdapter);

		pttTypes = (Spinner) findViewById(R.id.account_mid_metadata_list_first_send_file_);
		pttTypes.setAdapter(new OptionsAdapter(this));

		// The spinner position is the headsetLanguage value from GroupManager, so the order of
		// these three names matters.
		String[] languageNames = new String[] {
				getString(R.string.new_permission_message_dan),
				getString(R.string.new_permission_message_fin),
				getString(R.string.new_permission_message_swe)
		};
		ArrayAdapter<String> headsetLanguageAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, languageNames);
		headsetLanguages = (Spinner)findViewById(R.id.account_mid_metadata_list_first_send_gal_);
		headsetLanguages.setAdapter(headsetLanguageAdapter);

		// prepare layout for user
		avatarView = (CBTalkIconView) findViewById(R.id.account_recycler_mid_email_field_);
		avatarView.backgroundColor = Color.WHITE;
		avatarView.photoView.setImageResource(R.drawable.ic_mode_person);
		avatarView.setOnClickListener(new ProfileClickListener(this, 0));
		avatarView.setOnLongClickListener(new LongClickHandler(this, 0));

		// prepare arguments
		String emailText, nicknameText;
		int countryId;
		boolean promoChecked;

		// May be null, which leaves the nickname empty and shows the default person icon.
		final Group group = GroupManager.getInstance().getActiveGroup();
		// The type and language selections are set only on a fresh start; on recreation the spinners
		// bring back their own selection.
		if (savedInstanceState == null) {			// usual initialisation
			nicknameText = (group != null) ? group.name : null;
			// The manager holds the country, e-mail, promo switch, PTT type and headset language.
			countryId = GroupManager.getInstance().country;
			emailText = GroupManager.getInstance().email;
			promoChecked = GroupManager.getInstance().promo;
			pttTypes.setSelection(GroupManager.getInstance().pttType);
			headsetLanguages.setSelection(GroupManager.getInstance().headsetLanguage);
		}

		else {										// reading of instance state
			nicknameText = savedInstanceState.getString("nickname");
			// The saved spinner position is turned back into its country's id.
			countryId = (int) countries.getItemIdAtPosition(savedInstanceState.getInt(SAVED_COUNTRIES_POSITION));
			emailText = savedInstanceState.getString("email");
			promoChecked = savedInstanceState.getBoolean("promo");
			avatarEdited = savedInstanceState.getBoolean(SAVED_AVATAR_EDITED);
			avatar = savedInstanceState.getString(SAVED_AVATAR_BASE64);
		}

		// user avatar
		if (avatarEdited) {							// some changes
			Bitmap bitmap = null;
			if (avatar != null) {
				byte[] bytes = Base64.decode(avatar, 0);
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
			setAvatar(bitmap);
		}

		else if (group != null) {				// current user image
			// The stored icon is only displayed; avatar stays empty and avatarEdited false, so
			// nothing is saved as an edit.
			avatar = "";
			Bitmap bitmap = null;
			String groupAvatar = (String) GroupManager.getInstance().groupIcons.get(group.groupId);
			if (groupAvatar != null) {
				byte[] bytes = Base64.decode(groupAvatar, 0);
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
			avatarView.setImage(bitmap);
		}

		else
			setAvatar(null);

		// user nickname
		nickname.setText(nicknameText);

		// user email
		email.setText(emailText);
		emailPromo.setChecked(promoChecked);

		// countries
		countries.setSelection(IoUtils.indexOfItemId(this, countryId));

		((TextView) findViewById(R.id.account_recycler_kill_the_app)).setOnClickListener(new ProfileClickListener(this, 1));

		((TextView) findViewById(R.id.account_recycler_app_info)).setOnClickListener(new ProfileClickListener(this, 2));
	}

	/**
	 * A null bitmap resets avatar to "" and shows the default icon; if encoding throws, a toast is
	 * shown and the method recurses with null, which ends at once because that branch does not
	 * encode.
	 */
	public final void setAvatar(Bitmap bitmap) {
		if (bitmap == null) {
			avatar = "";
			avatarView.photoView.setImageResource(R.drawable.ic_mode_person);
		}
		else {
			try {
				avatar = BitmapLoader.encodeBitmap(bitmap);
				avatarView.setImage(bitmap);
			}
			catch(Exception ex) {
				Toast.makeText(this, getString(R.string.view_profile_failed), Toast.LENGTH_SHORT).show();
				setAvatar(null);
			}
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A null result intent, as after backing out of the picker, is ignored.
		if (data != null) {
			if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {
				Bitmap image;
				// Set before loading, so a load failure still counts as an edit: image becomes
				// null and setAvatar shows the default icon with an empty avatar string.
				avatarEdited = true;

				String fileName = FileUtils.getPath(this, data.getData(), false);
				try {
					image = BitmapLoader.loadBitmap(this, fileName);
					image = BitmapLoader.prepareAvatar(image);
				}
				catch(Exception ex) {
					Toast.makeText(this, getString(R.string.image_error), Toast.LENGTH_SHORT).show();
					image = null;
				}

				setAvatar(image);
			}
		}
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the toolbar gets no menu items from this
		// screen.
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow closes the screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		// The country is stored by position, not id; onCreate maps it back through the adapter.
		outState.putInt(SAVED_COUNTRIES_POSITION, countries.getSelectedItemPosition());
		outState.putString("nickname", nickname.getText().toString());
		outState.putBoolean(SAVED_AVATAR_EDITED, avatarEdited);
		outState.putString(SAVED_AVATAR_BASE64, avatar);
		super.onSaveInstanceState(outState);
	}
}
