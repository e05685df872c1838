/*
 * Handles the profile screen buttons, chosen by action: 0 picks an image through a content
 * chooser, 1 validates and submits the form, and any other action opens the account confirmation
 * dialog. Submission checks nickname, country, type and email in that order and shows only the
 * first failure. It then sends an icon message if the avatar was edited, and a profile message if
 * any field differs from the GroupManager's stored values.
 */
package app.events;

import android.content.Intent;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import app.messaging.EventBus;
import app.dialogs.ConfirmDialogFragment;
import app.dialogs.MessageDialogFragment;
import app.group.GroupManager;
import app.group.Group;
import app.scheduling.Constants;

import com.raltevex.R;
import com.raltevex.activity.ProfileActivity;
import com.raltevex.mainapp.MainApp;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileClickListener implements View.OnClickListener
{
	public final int action;
	public final ProfileActivity activity;

	public ProfileClickListener(ProfileActivity activity, int action)
	{
		this.action = action;
		this.activity = activity;
	}

	@Override
	public final void onClick(View v)
	{
		ProfileActivity pa = activity;
		
		switch(action)
		{
			case 0:
				Intent intent;
				try
				{
					intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					// If no activity can take the pick request, the exception is caught and a
					// short error toast is shown.
					pa.startActivityForResult(intent, ProfileActivity.PICK_IMAGE);
				}
				catch(Exception e)
				{
					Toast.makeText(pa, pa.getString(R.string.image_error), Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:
				// Validate the form before sending it
				
				String nickname = pa.nickname.getText().toString().trim();
				
				// Every character must be an allowed one, and at least one a latin letter or digit
				boolean nicknameValid = false;
				String trimmedNickname = nickname.trim();
				if(trimmedNickname.length() != 0)
				{
					String allowedChars = MainApp.instance.getString(R.string.nickname_allowed_chars);
					nicknameValid = true;
					// For example, if the allowed string holds a hyphen, "--" passes this loop but
					// fails the letter-or-digit search below.
					for(int c = 0; c < trimmedNickname.length(); c++)
					{
						if(allowedChars.indexOf(trimmedNickname.charAt(c)) == -1)
						{
							nicknameValid = false;
							break;
						}
					}
					if(nicknameValid) nicknameValid = Pattern.compile("[0-9A-Za-z]").matcher(trimmedNickname).find();
				}
				
				if(!nicknameValid)
					pa.nickname.setError(pa.getString(R.string.invalid_nickname_fill));
				else if(pa.countries.getSelectedItemId() == 0)
				{
					// An item id of 0 in the country or type spinner counts as nothing selected.
					MessageDialogFragment dlg = MessageDialogFragment.newInstance(null, pa.getString(R.string.country_not_selected));
					dlg.show(pa.getFragmentManager(), "genericdialog");
				}
				else if(pa.pttTypes.getSelectedItemId() == 0)
				{
					MessageDialogFragment dlg = MessageDialogFragment.newInstance(null, pa.getString(R.string.prefix_not_selected));
					dlg.show(pa.getFragmentManager(), "genericdialog");
				}
				else
				{
					
					String email = pa.email.getText().toString().trim();
					// An empty or malformed email keeps the screen open with an error on the
					// field.
					boolean validEmail = email.length() > 0 && Patterns.EMAIL_ADDRESS.matcher(email).matches();
					
					if(validEmail)
					{
						Group account = GroupManager.getInstance().getActiveGroup();
						if(account != null)
						{
							// The icon message goes out whenever the avatar was edited, even when
							// the rest of the profile is unchanged.
							if(pa.avatarEdited)
							{
								JSONObject iconJson = new JSONObject();
								try
								{
									iconJson.put("icon", pa.avatar);
								}
								catch(JSONException e) { }
								EventBus.getInstance().send(5505, 0, 0, iconJson.toString());
							}
							
							// Fields are compared in sanitized form, so a difference that
							// sanitizing removes counts as unchanged.
							nickname = Constants.sanitize(20, nickname);
							
							int country = (int) pa.countries.getSelectedItemId();
							int pttType = (int) pa.pttTypes.getSelectedItemId();
							email = Constants.sanitize(-1, pa.email.getText().toString().trim());
							int promo = pa.emailPromo.isChecked() ? 1:0;
							// Headset language is the spinner position, not the item id used for
							// country and type.
							int headsetLanguage = pa.headsetLanguages.getSelectedItemPosition();
							
							boolean unchanged;
							
							// unchanged stays true only when every field matches the stored values, and
							// then the profile message is not sent.
							unchanged = nickname.equals(Constants.sanitize(-1, account.name));
							unchanged &= GroupManager.getInstance().country == country;
							unchanged &= GroupManager.getInstance().pttType == pttType;
							unchanged &= Constants.sanitize(-1, GroupManager.getInstance().email).equals(email);
							unchanged &= GroupManager.getInstance().promo == (promo != 0);
							unchanged &= GroupManager.getInstance().headsetLanguage == headsetLanguage;
							
							if(!unchanged)
							{
								JSONObject json = new JSONObject();
								try
								{
									json.put("nick", nickname);
									json.put("lang", country);
									json.put("type", pttType);
									json.put("email", email);
									json.put("promo", promo);
									json.put("headset", headsetLanguage);
									
									EventBus.getInstance().send(201, 0, 0, json.toString());
								}
								catch(JSONException e) { e.printStackTrace(); }
							}
						}
						// The screen closes after a valid email even when there is no active
						// group, in which case nothing is sent.
						pa.finish();
					}
					else
						pa.email.setError(pa.getString(R.string.invalid_email));
				}
				break;
			default:
				new ConfirmDialogFragment(0).show(pa.getFragmentManager(), "confirm_account_dialog");
				break;
		}
	}
}
