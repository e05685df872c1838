/*
 * Edits the active group's nickname, country, type, headset language and avatar during profile
 * setup. onCreateView builds the inputs and fills them from GroupManager; after a rebuild, the
 * avatar comes from saved state instead. Spinner selections and avatar changes call
 * updateSubmitState. That method validates the inputs, copies them into the host
 * ProfilationActivity and enables or disables its Next step. A new avatar is chosen with the
 * system content picker, and the result comes back through onActivityResult.
 */
package app.profile.forms;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.scheduling.Constants;
import app.group.Group;
import app.group.GroupManager;
import app.events.LongClickHandler;
import app.listing.ItemAdapter;
import app.ui.options.OptionsAdapter;
import app.util2.FileUtils;
import app.util2.IoUtils;

import com.raltevex.R;
import com.raltevex.activity.ProfilationActivity;
import com.raltevex.mainapp.MainApp;
import com.raltevex.widget.CBTalkIconView;

import imaging.BitmapLoader;

public class ProfileEditFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	public EditText editTextNickname;
	/**
	 * An empty string means no custom avatar; setAvatarUri turns null into it as well.
	 */
	public String avatarUri = "";
	public Spinner spinnerCountry;
	public Spinner spinnerPttType;
    public Spinner spinnerHeadsetLanguage;
	public CBTalkIconView photo;
	public final int defaultPhotoId = R.drawable.profile_photo_default;
	
	/**
	 * Set once the user picks or clears an avatar. Only then is avatarUri saved across rebuilds
	 * and handed to the activity as avatarPath.
	 */
	public boolean avatarChanged;
	
	public ProfileHost host;

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		// Only a changed avatar is saved; otherwise a rebuild reloads the group's stored icon.
		if(avatarChanged){
			outState.putString("avatar_uri", avatarUri);
		}
		
		super.onSaveInstanceState(outState);
	}
	
	
	/**
	 * Loads the image at the given path, shapes it with BitmapLoader.prepareAvatar and shows it,
	 * or shows the default photo for null or empty input. Either way avatarChanged becomes true,
	 * so clearing the avatar counts as a change. If loading throws, a toast appears, the default
	 * photo comes back and avatarUri is emptied.
	 */
	public final void setAvatarUri(String uri){
		try{
			avatarUri = uri;
			if (avatarUri != null && avatarUri.length() > 0) {
				Bitmap avatarBitmap = BitmapLoader.loadBitmap(getActivity(), avatarUri);
				avatarBitmap = BitmapLoader.prepareAvatar(avatarBitmap);
				photo.setImage(avatarBitmap);
			} else {
				photo.photoView.setImageResource(defaultPhotoId);
				avatarUri = "";
			}
			
			avatarChanged = true;
			updateSubmitState();
		} catch(Exception e){
			Toast.makeText(getActivity(), getActivity().getString(R.string.image_error), Toast.LENGTH_SHORT).show();
			photo.photoView.setImageResource(defaultPhotoId);
			avatarUri = "";
		}
	}
	
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 is the one onClick uses for the image picker. A cancelled pick or missing
		// data leaves the avatar as it is.
		switch(requestCode){
			case 1:
				if (data != null && resultCode == Activity.RESULT_OK) {
					Uri uri = data.getData();
					setAvatarUri(FileUtils.getPath(getActivity(), uri, false));
				}
			break;
		}
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View mainView = inflater.inflate(R.layout.fragment_profile_edit, container, false);
		
		photo = (CBTalkIconView)mainView.findViewById(R.id.profile_photo);
		// getDimension returns pixels, so dividing by density gives dp. For example, 192 px at
		// density 2 is 96, and half of that, 48, goes to dpToPx as the corner radius.
		int size = (int)(getResources().getDimension(R.dimen.profile_photo_size) / MainApp.instance.getApplicationContext().getResources().getDisplayMetrics().density);
		photo.cornerRadius = Constants.dpToPx(size/2);
		photo.backgroundColor = getResources().getColor(R.color.profilation_background);
		photo.photoView.setImageResource(defaultPhotoId);
		
		LinearLayout editPhoto = (LinearLayout)mainView.findViewById(R.id.edit_photo_button);
		editPhoto.setVisibility(View.VISIBLE);
		editPhoto.setOnClickListener(this);
		
		photo.setOnLongClickListener(new LongClickHandler(this, 3));
		editTextNickname = (EditText)mainView.findViewById(R.id.nickname_input);
		
		editTextNickname.addTextChangedListener(new FieldTextWatcher(this, 2));
		editTextNickname.setOnEditorActionListener(new EditorActionListener(this, 1));
		
		FragmentActivity activity = getActivity();
		// Country items come from IoUtils.getCountries. The selection is checked by item id, not
		// by position.
		ItemAdapter adapter = new ItemAdapter();
		adapter.items = IoUtils.getCountries(activity);
		adapter.inflater = LayoutInflater.from(activity);
        adapter.textColor = Color.WHITE;
        adapter.backgroundColor = Color.TRANSPARENT;
		spinnerCountry = (Spinner)mainView.findViewById(R.id.country_spinner);
		spinnerCountry.setAdapter(adapter);
		spinnerCountry.setOnItemSelectedListener(this);
		
        OptionsAdapter adapterPttType = new OptionsAdapter(getActivity());
        adapterPttType.textColor = Color.WHITE;

        spinnerPttType = (Spinner)mainView.findViewById(R.id.type_spinner);
        spinnerPttType.setAdapter(adapterPttType);
        spinnerPttType.setOnItemSelectedListener(this);

        // Three fixed language entries; updateSubmitState passes on their position, not an id.
        String[] headsetLanguages = {getString(R.string.headset_language_danish), getString(R.string.headset_language_finnish), getString(R.string.headset_language_swedish)};

        ArrayAdapter<String> adapterHeadsetLanguages = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_white, headsetLanguages);

        spinnerHeadsetLanguage = (Spinner)mainView.findViewById(R.id.headset_spinner);
        spinnerHeadsetLanguage.setAdapter(adapterHeadsetLanguages);
        spinnerHeadsetLanguage.setOnItemSelectedListener(this);



		// Without an active group the inputs stay empty and Next ends up disabled.
		Group group = GroupManager.getInstance().getActiveGroup();
	    if(group != null){
			if (savedInstanceState == null){
				//it's new
				int countryId = GroupManager.getInstance().country;
				int pttType = GroupManager.getInstance().pttType;

				editTextNickname.setText(group.name);
				// Country is stored as an item id and mapped to its position, while pttType is
				// used directly as a position.
				spinnerCountry.setSelection(IoUtils.indexOfItemId(getActivity(), countryId));
				spinnerPttType.setSelection(pttType);
				
				Bitmap avatar = null;
				// Stored icons are Base64 strings keyed by group id. A missing entry leaves avatar
				// null, and BitmapFactory also returns null for bytes it cannot decode.
				String avatarData = (String) GroupManager.getInstance().groupIcons.get(group.groupId);
				if(avatarData != null){
					byte[] avatarBytes = Base64.decode(avatarData, Base64.DEFAULT);
					avatar = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);
				}
				photo.setImage(avatar);
			} else {
				// A saved avatar_uri exists only if the avatar had been changed. It is reloaded
				// through setAvatarUri, which marks it as changed again.
				String savedUri = savedInstanceState.getString("avatar_uri", null);
				if(savedUri != null){
					setAvatarUri(savedUri);
				} else {
					Bitmap avatar = null;
					String avatarData = (String) GroupManager.getInstance().groupIcons.get(group.groupId);
					if(avatarData != null){
						byte[] avatarBytes = Base64.decode(avatarData, Base64.DEFAULT);
						avatar = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);
					}
					photo.setImage(avatar);
				}
			}
	    }
	    
	    // Runs last so Next reflects the prefilled values; it does nothing until onAttach has set
	    // host.
	    updateSubmitState();

		return mainView;
	}

	/**
	 * Nothing selected leaves Next in its previous state.
	 */
	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
 
	}


	@Override
	public final void onClick(View v) {
		// This fragment listens only on the edit-photo button, so any click opens the picker. If
		// no app can handle the request, the catch shows the image error.
		try{
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.setType("image/*");
			startActivityForResult(i, 1);
		} catch(Exception e){
			Toast.makeText(getActivity(), getString(R.string.image_error), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The activity's fields are written only when the inputs are valid. In an invalid state the
	 * last valid values stay in place while Next is disabled.
	 */
	public final void updateSubmitState(){

		if(host != null){
			int countryId = (int)spinnerCountry.getSelectedItemId();
			int pttTypeId = (int)spinnerPttType.getSelectedItemId();
            int headsetLanguageId = spinnerHeadsetLanguage.getSelectedItemPosition();

			// An item id of 0 is treated as no choice for country and type. The language is not
			// checked, and the nickname must be non-blank after trimming.
			boolean valid = (pttTypeId != 0 && countryId != 0 && editTextNickname.getText().toString().trim().length() > 0);

		    if(valid){
				ProfilationActivity activity = (ProfilationActivity) host;
				activity.nickname = editTextNickname.getText().toString().trim();
				activity.country = countryId;
				activity.pttType = pttTypeId;
				activity.headsetLanguage = headsetLanguageId;
				
				// avatarPath changes only after an avatar pick or clear; otherwise the activity
				// keeps its existing value.
				if(avatarChanged){
					((ProfilationActivity) host).avatarPath = avatarUri;
				}
			}
		    
		    ((ProfilationActivity) host).setNextEnabled(valid);
		}
	}


	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		updateSubmitState();
		
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Without a ProfileHost activity, host stays null and updateSubmitState does nothing.
		if(activity instanceof ProfileHost){
			host = (ProfileHost)activity;
		}
	}
}
