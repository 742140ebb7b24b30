/*
 * Builds the screen where the user creates or edits a location-sharing profile: a name field, a
 * round photo picked and cropped through the CropImage library, and, once a user exists, buttons
 * to revoke invites and delete the profile plus a switch that starts or stops location posting.
 * The unsavedChanges flag and the stored options menu work together so that editing the name or
 * photo hides search and shows Save, and the save and lifecycle callbacks put them back. Saving
 * creates or updates the user through LocationSharing, uploads photoUri if a photo was cropped,
 * and stores the result in WhitelabelPrefsManager. The share switch never calls LocationSharing
 * directly; it posts private events whose main-thread subscribers start or stop posting, and the
 * Listener callbacks then close the progress dialogs and sync the switch. onStart registers the
 * listener and rewires the switch only when there is no current user or no active session, and
 * onStop removes both.
 */
package com.valrorio.appviewer.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import ca.senecacollege.navigate.R;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.AppEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.ClearEvent;
import com.valrorio.appviewer.events.LinkViewEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.ImageUtils;
import com.valrorio.appviewer.utils.NotificationHelper;
import com.valrorio.appviewer.utils.StringUtils;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.glide.CropCircleTransformation;
import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.locationsharing.Invite;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.LocationSharingException;
import com.valrorio.meridian.locationsharing.User;
import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements LocationSharing.Listener so that posting start and stop callbacks can update the
 * switch, the progress dialogs and the stored sharing preference; it is registered in onStart and
 * removed in onStop.
 */
public class ProfileFragment extends BaseFragment implements LocationSharing.Listener {
	/**
	 * Private marker events posted by the share switch listener and received by
	 * onProfileStartSharingEvent and onProfileStopSharingEvent below, which run on the main
	 * thread.
	 */
	private static class StartSharingEvent extends AppEvent {}
	private static class StopSharingEvent extends AppEvent {}

	private ImageView photoView;
	private TextInputEditText fullNameInput;
	private Button revokeInvitesButton;
	private Button deleteProfileButton;
	/**
	 * True while the name or photo has changed but has not been saved; it decides whether the menu
	 * shows Save instead of search, and it is kept through onPause so that onResume can show Save
	 * again.
	 */
	private boolean unsavedChanges;
	/**
	 * The options menu from onCreateOptionsMenu, kept so that text, photo and save callbacks can
	 * toggle items later; it stays null until the menu has been created, hence the null checks
	 * wherever it is used.
	 */
	private Menu menu;
	@SuppressWarnings("deprecation")
	private Dialog startSharingDialog;
	@SuppressWarnings("deprecation")
	private Dialog stopSharingDialog;
	private SwitchCompat shareSwitch;

	/**
	 * Local URI of the last cropped photo, set by showPhoto and uploaded after a successful create
	 * or update; null means the save leaves the photo unchanged.
	 */
	private Uri photoUri;
	private Uri pendingCropUri;

	public ProfileFragment() { }

	@Override
	protected boolean isTopLevel() {
		// Top level when a user already exists or when the fragment came from createInstance,
		// which sets no arguments; newInstance always sets a bundle, even an empty one, so with no
		// user its screen is not top level.
		return MeridianApplication.getCurrentUser() != null || getArguments() == null;
	}

	@Override
	protected ChangeToolbarEvent getToolbarEvent() {
		return ChangeToolbarEvent.create(ChangeToolbarEvent.ToolbarStyle.SOLID);
	}

	/**
	 * Needs a non-null link, since its invite key is read. The link is stored under PENDING_LINK
	 * only when that key is non-empty, and a save that creates a new profile navigates to it
	 * afterwards.
	 */
	public static ProfileFragment newInstance(Link pendingLink) {
		ProfileFragment f = ProfileFragment.createInstance();
		Bundle args = new Bundle();
		if (!StringUtils.isNullOrEmpty(pendingLink.getInviteKey())) {
			args.putSerializable("PENDING_LINK", pendingLink);
		}
		f.setArguments(args);
		return f;
	}

	public static ProfileFragment createInstance() {
		return new ProfileFragment();
	}

	/**
	 * Shows a cropped image in the round photo view and records it as photoUri for the next save.
	 * If the fragment is hidden, has no view or is detached, the image is dropped and photoUri
	 * keeps its old value.
	 */
	public void showPhoto(Uri imageUri) {
		if (!getUserVisibleHint() || photoView == null || getContext() == null) {
			return;
		}

		photoUri = imageUri;
		photoView.clearColorFilter();
		// The rotation from ImageUtils is applied to the view itself rather than to the loaded
		// bitmap.
		photoView.setRotation(ImageUtils.getPhotoRotation(getContext().getApplicationContext(), photoUri));
		Glide.with(getContext().getApplicationContext())
				.load(imageUri)
				.asBitmap()
				.transform(new CropCircleTransformation(Glide.get(photoView.getContext()).getBitmapPool()))
				.into(photoView);

		// The menu is only touched on the first unsaved change; Save is shown only when the name
		// field is non-empty.
		if (!unsavedChanges) {
			unsavedChanges = true;
			if (menu != null) {
				if (menu.findItem(R.id.action_search) != null) {
					menu.findItem(R.id.action_search).setVisible(false);
				}
				if (menu.findItem(R.id.action_save) != null && hasFullName()) {
					menu.findItem(R.id.action_save).setVisible(true);
				}
			}
		}
	}

	/**
	 * Builds the delete confirmation dialog; it returns null when the fragment is detached, and
	 * the click handler then shows nothing.
	 */
	private AlertDialog createDeleteDialog() {
		if (getContext() == null) {
			return null;
		}
		AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle)
				.setCancelable(true)
				.setTitle(getResources().getString(R.string.profile_delete_profile_title))
				.setMessage(getResources().getString(R.string.profile_delete_profile_comment))
				.setPositiveButton(getResources().getString(R.string.profile_menu_delete), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LocationSharing.shared().deleteProfile(getContext(), new LocationSharing.Callback<Void>() {
							@Override
							public void onSuccess(Void result) {
								// After deletion the stored user is cleared, a ClearEvent is
								// posted, and the app navigates home when home is enabled,
								// otherwise to friends; the share-my-location preference is set
								// back to true.
								WhitelabelPrefsManager.getInstance().setFriendsUser(null);
								ClearEvent.create().post();
								LinkViewEvent.of(MeridianApplication.getConfig().isHomeEnabled() ? Link.home() : Link.friends(null)).post();
								WhitelabelPrefsManager.getInstance().setShareMyLocation(true);
							}

							@Override
							public void onError(LocationSharingException error) {
								// The callback can arrive after the fragment has left its
								// activity, so the error dialog is shown only while it is still
								// added.
								if (isAdded()) {
									DialogUtils.createAlertDialogWithButton(getActivity(),
											getString(R.string.wl_error),
											getString(R.string.wl_error_generic),
											"OK",
											null).show();
								}
							}
						});
					}
				})
				.setNegativeButton(R.string.mr_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// The title and most controls depend on whether a current user exists: with none the
		// screen creates a profile, focuses the name field and hides the logged-in container.
		setHasOptionsMenu(true);
		setTitle(getString(MeridianApplication.getCurrentUser() == null ?
				R.string.profile_create_profile_title :
				R.string.section_profile_title));
		View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
		User me = MeridianApplication.getCurrentUser();
		photoView = (ImageView) rootView.findViewById(R.id.ffcp2_placeholder);
		photoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getContext() == null) {
					return;
				}
				CropImage.startPickImageActivity(getContext(), ProfileFragment.this);
			}
		});
		// An existing photo URL is loaded as a circle; otherwise the placeholder is tinted with
		// the brand primary colour using SRC_ATOP.
		if (me != null && !StringUtils.isNullOrEmpty(me.getPhotoURL())) {
			photoView.clearColorFilter();
			Glide.with(photoView.getContext().getApplicationContext())
					.load(me.getPhotoURL())
					.bitmapTransform(new CropCircleTransformation(Glide.get(photoView.getContext()).getBitmapPool()))
					.into(photoView);
		} else {
			photoView.setColorFilter(MeridianApplication.getConfig().getBranding().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
		}
		fullNameInput = (TextInputEditText) rootView.findViewById(R.id.ffcp2_full_name);
		fullNameInput.setTextColor(MeridianApplication.getConfig().getBranding().getPrimaryColor());
		ViewUtils.applyTint(fullNameInput, MeridianApplication.getConfig().getBranding().getPrimaryColor());
		// The name is set before the TextWatcher is attached, so filling it in from the current
		// user does not count as a change.
		if (me != null) {
			fullNameInput.setText(me.getFullName());
		} else {
			fullNameInput.requestFocus();
		}
		fullNameInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Edits where the replaced and inserted lengths match are ignored, e.g. swapping
				// "a" for "b" gives before 1, count 1. Typing one character (before 0, count 1) or
				// deleting one (before 1, count 0) marks the form unsaved, unless the field ends
				// up empty, which clears the flag and hides both search and Save.
				if (before == count || s.length() <= 0) {
					if (s.length() == 0) {
						unsavedChanges = false;
						if (menu != null) {
							if (menu.findItem(R.id.action_search) != null) {
								menu.findItem(R.id.action_search).setVisible(false);
							}
							if (menu.findItem(R.id.action_save) != null) {
								menu.findItem(R.id.action_save).setVisible(false);
							}
						}
					}
					return;
				}
				unsavedChanges = true;
				if (menu != null) {
					if (menu.findItem(R.id.action_search) != null) {
						menu.findItem(R.id.action_search).setVisible(false);
					}
					if (menu.findItem(R.id.action_save) != null) {
						menu.findItem(R.id.action_save).setVisible(true);
						// The Save title is rewrapped with a span in the brand primary colour on
						// every counted edit.
						SpannableString spannableString = new SpannableString(menu.findItem(R.id.action_save).getTitle());
						spannableString.setSpan(new ForegroundColorSpan(MeridianApplication.getConfig().getBranding().getPrimaryColor()), 0, spannableString.length(), 0);
						menu.findItem(R.id.action_save).setTitle(spannableString);
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Resets the flag for the newly built view, since the field keeps its value from any
		// earlier view of the same fragment.
		unsavedChanges = false;
		LinearLayout loggedInUserContainer = (LinearLayout) rootView.findViewById(R.id.ffcp2_logged_in_user_container);
		revokeInvitesButton = (Button) rootView.findViewById(R.id.ffcp2_revoke_invites);
		deleteProfileButton = (Button) rootView.findViewById(R.id.ffcp2_delete_profile);
		shareSwitch = rootView.findViewById(R.id.profile_share_switch);
		// Revoke, delete and the share switch are wired here only for an existing user; for a new
		// profile their container is hidden and setupShareSwitch is not called here.
		if (me == null) {
			loggedInUserContainer.setVisibility(View.GONE);
		} else {
			loggedInUserContainer.setVisibility(View.VISIBLE);
			revokeInvitesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final Activity activity = getActivity();
					if (activity == null) {
						return;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
					builder.setTitle(getString(R.string.account_revoke_invitations_dialog_title));
					builder.setMessage(getString(R.string.account_revoke_invitations_dialog_message));
					builder.setPositiveButton(R.string.account_revoke_invitations_dialog_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
							// The progress dialog is dismissed in both callbacks; on success the
							// button is hidden as well.
							final Dialog progressDialog = DialogUtils.createProgressDialog(revokeInvitesButton.getContext(), getString(R.string.account_location_sharing_revoking));
							progressDialog.show();
							LocationSharing.shared().revokeAllInvites(new LocationSharing.Callback<Void>() {
								@Override
								public void onSuccess(Void result) {
									progressDialog.dismiss();
									revokeInvitesButton.setVisibility(View.GONE);
									if (getView() != null) {
										Snackbar.make(getView(), getString(R.string.account_location_sharing_revoked), Snackbar.LENGTH_LONG).show();
									}
								}

								@Override
								public void onError(LocationSharingException e) {
									progressDialog.dismiss();
									if (getView() != null) {
										Snackbar.make(getView(), getString(R.string.wl_error_generic), Snackbar.LENGTH_LONG).show();
									}
									logger.error("Error revoking invites", e);
								}
							});
						}
					});
					builder.setNegativeButton(R.string.mr_cancel, null);
					final AlertDialog dialog = builder.create();
					dialog.show();
					// Button colours are set after show because AlertDialog creates its buttons
					// only when it is shown; before that getButton returns null.
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.appviewer_warning_color));
					dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(MeridianApplication.getConfig().getBranding().getPrimaryColor());
				}
			});
			if (getActivity() != null) {
				// The white tint is applied only while attached, because ContextCompat needs the
				// activity as a context.
				int deleteButtonLabelColor = ContextCompat.getColor(getActivity(), R.color.white);
				ViewUtils.applyTint(deleteProfileButton, deleteButtonLabelColor);
			}
			deleteProfileButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlertDialog dialog = createDeleteDialog();
					if (dialog != null) {
						dialog.show();
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.appviewer_warning_color));
						dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(MeridianApplication.getConfig().getBranding().getPrimaryColor());
					}
				}
			});

			setupShareSwitch();
		}
		return rootView;
	}

	/**
	 * Attaches the switch listener; onStop removes it and onStart calls this again. It returns
	 * without wiring anything when the fragment is detached.
	 */
	private void setupShareSwitch() {
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		shareSwitch.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Turning the switch on with Bluetooth off is refused unless the upload
						// service already runs: the switch is set back to false, which fires this
						// listener again and posts StopSharingEvent, and that handler does nothing
						// because the service is not running. With Bluetooth off and the service
						// running, no event is posted.
						if (isChecked) {
							if (!Dev.isBluetoothEnabled(activity)) {
								if (!LocationSharing.shared().isUploadingServiceRunning()) {
									if (MeridianApplication.isInForeground()) {
										DialogUtils.createAlertDialog(
												activity,
												getString(R.string.friends_location_sharing_share_your_location),
												getString(R.string.friends_location_sharing_turn_ble_on)).show();
									}

									shareSwitch.setChecked(false);
								}
							} else {
								new StartSharingEvent().post();
							}
						} else {
							new StopSharingEvent().post();
						}
					}
				}
		);
	}

	/**
	 * Clears the name field's focus, then hides the soft keyboard using the window token of
	 * whatever view now has focus, or a null token if none does.
	 */
	private void hideKeyboard() {
		fullNameInput.clearFocus();
		if (getActivity() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus() == null ?
						null :
						getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results and results after detach are ignored. The request-code checks below
		// are separate ifs, each handling one step of the pick and crop flow.
		if (resultCode != Activity.RESULT_OK || getContext() == null) {
			return;
		}

		logger.debug("And it's ok with code %s", requestCode);

		// For request code 1234 the image is resized and compressed through ImageUtils and then
		// cropped with CropImage's default options, not the square, oval, JPEG settings of
		// startCrop.
		if (requestCode == 1234) {
			Uri imageUri = ImageUtils.resizeAndCompressImage(getContext().getContentResolver(), data.getData());
			CropImage.activity(imageUri).start(getContext(), this);
		}

		// A picked image goes straight to startCrop, except on Android M and later when the
		// library reports that reading it needs the storage permission.
		if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
			Uri imageUri = CropImage.getPickImageResultUri(getContext(), data);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && CropImage.isReadExternalStoragePermissionsRequired(getContext(), imageUri)) {
				// The picked URI is parked in pendingCropUri so onRequestPermissionsResult can
				// resume the crop once the read permission is granted.
				pendingCropUri = imageUri;
				requestPermissions(
						new String[]{
								Manifest.permission.READ_EXTERNAL_STORAGE,
						},
						CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
			} else {
				startCrop(imageUri);
			}
		}

		// The URI of the cropped result is handed to showPhoto, which also marks the form unsaved.
		if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
			CropImage.ActivityResult result = CropImage.getActivityResult(data);

			Uri resultUri = result.getUri();
			showPhoto(resultUri);
		}
	}

	/**
	 * Starts a square crop with an oval mask and JPEG output at quality 40; it is started with
	 * this fragment, so the result returns to onActivityResult.
	 */
	private void startCrop(Uri imageUri) {
		if (getContext() == null) {
			return;
		}
		CropImage.activity(imageUri)
				.setAspectRatio(1, 1)
				.setCropShape(CropImageView.CropShape.OVAL)
				.setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
				.setOutputCompressQuality(40)
				.start(getContext(), this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// The findItem calls below are not null-checked, so R.menu.profile must define both
		// action_search and action_save.
		this.menu = menu;
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.profile, menu);
		// With pending changes, Save replaces search when a name exists; otherwise search shows
		// only for an existing user and Save stays hidden.
		if (unsavedChanges) {
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.action_save).setVisible(hasFullName());
		} else {
			if (MeridianApplication.getCurrentUser() == null) {
				menu.findItem(R.id.action_search).setVisible(false);
			} else {
				menu.findItem(R.id.action_search).setVisible(true);
			}
			menu.findItem(R.id.action_save).setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Save checks the name, shows a progress dialog and then either updates the existing user
		// or creates a new one; other items return false so other handlers can take them.
		if (item.getItemId() == R.id.action_save) {
			final Context context = getContext();
			String fullName = fullNameInput.getText().toString();

			if (StringUtils.isNullOrEmpty(fullName)) {
				DialogUtils.createAlertDialog(context, getString(R.string.wl_error), getString(R.string.friends_location_sharing_full_name_required)).show();
				return true;
			}

			String status = getString(MeridianApplication.getCurrentUser() == null ?
					R.string.friends_location_sharing_creating_profile :
					R.string.friends_location_sharing_updating_profile);
			final Dialog progressDialog = DialogUtils.createProgressDialog(getContext(), status);
			progressDialog.show();

			final Link pendingLink;
			// The place to go after a new profile is created: the stored invite link, or the
			// friends screen when none was passed.
			if (getArguments() != null && getArguments().getSerializable("PENDING_LINK") != null) {
				pendingLink = (Link) getArguments().getSerializable("PENDING_LINK");
			} else {
				pendingLink = Link.friends(null);
			}

			User newUser = new User();
			newUser.setFullName(fullName);
			User existingUser = MeridianApplication.getCurrentUser();
			// An update sends the new name together with the existing user's key and password.
			if (existingUser != null) {
				newUser.setKey(existingUser.getKey());
				newUser.setPassword(existingUser.getPassword());
				LocationSharing.shared().updateUser(newUser, new LocationSharing.Callback<User>() {
					@Override
					public void onSuccess(final User result) {
						// The current user is read again when the reply arrives; if it is gone,
						// the update is reported as failed, and because it is null the
						// creating-profile message is chosen.
						final User currentUser = MeridianApplication.getCurrentUser();

						if (currentUser == null) {
							if (isAdded()) {
								progressDialog.dismiss();
								DialogUtils.createAlertDialog(
										getContext(),
										MeridianApplication.getCurrentUser() == null ?
												getString(R.string.friends_location_sharing_error_creating_profile) :
												getString(R.string.friends_location_sharing_error_updating_profile),
										getString(R.string.wl_error_generic)).show();
							}

							return;
						}

						// Only the name is copied from the reply onto the current user, which is
						// then saved to preferences.
						currentUser.setFullName(result.getFullName());
						WhitelabelPrefsManager.getInstance().setFriendsUser(currentUser);

						if (photoUri != null) {
							if (getActivity() != null) {
								// The upload callbacks store the returned photo URL and dismiss
								// the progress dialog. The menu is reset right after the upload
								// starts, not when it finishes; if the activity is gone no upload
								// is made, but the menu is still reset.
								LocationSharing.shared().uploadUserPhoto(getActivity(), photoUri, new LocationSharing.Callback<User>() {
									@Override
									public void onSuccess(User result) {
										currentUser.setPhotoURL(result.getPhotoURL());
										WhitelabelPrefsManager.getInstance().setFriendsUser(currentUser);
										if (isAdded()) {
											progressDialog.dismiss();
										}
									}

									@Override
									public void onError(LocationSharingException error) {
										if (isAdded()) {
											progressDialog.dismiss();
											DialogUtils.createAlertDialog(
													getContext(),
													MeridianApplication.getCurrentUser() == null ?
															getString(R.string.friends_location_sharing_error_creating_profile) :
															getString(R.string.friends_location_sharing_error_updating_profile),
													getString(R.string.wl_error_generic)).show();
										}
									}
								});
							}

							resetMenuState();
						} else {
							if (isAdded()) {
								progressDialog.dismiss();
							}
							resetMenuState();
						}
					}

					@Override
					public void onError(LocationSharingException error) {
						if (isAdded()) {
							progressDialog.dismiss();
							DialogUtils.createAlertDialog(getContext(),
									MeridianApplication.getCurrentUser() == null ?
											getString(R.string.friends_location_sharing_error_creating_profile) :
											getString(R.string.friends_location_sharing_error_updating_profile),
									getString(R.string.wl_error_generic)).show();
						}
					}
				});
				// removes the keyboard
				hideKeyboard();
				// The menu is reset once the server has taken the update, so after a failed one
				// Save stays shown with the change pending.

			} else {
				// A new user is saved to preferences at once. ClearEvent and navigation to
				// pendingLink follow only after the photo upload, if there is one, succeeds; a
				// failed upload shows an error and stays on this screen.
				LocationSharing.shared().createUser(newUser, new LocationSharing.Callback<User>() {
					@Override
					public void onSuccess(final User createdUser) {
						createdUser.setFullName(createdUser.getFullName());
						WhitelabelPrefsManager.getInstance().setFriendsUser(createdUser);

						if (photoUri != null) {
							if (getActivity() != null) {
								LocationSharing.shared().uploadUserPhoto(getActivity(), photoUri, new LocationSharing.Callback<User>() {
									@Override
									public void onSuccess(User result) {
										createdUser.setPhotoURL(result.getPhotoURL());
										WhitelabelPrefsManager.getInstance().setFriendsUser(createdUser);

										if (isAdded()) {
											progressDialog.dismiss();
										}
										ClearEvent.create().post();
										LinkViewEvent.of(pendingLink).post();
									}

									@Override
									public void onError(LocationSharingException error) {
										if (isAdded()) {
											progressDialog.dismiss();
											DialogUtils.createAlertDialog(
													getContext(),
													MeridianApplication.getCurrentUser() == null ?
															getString(R.string.friends_location_sharing_error_creating_profile) :
															getString(R.string.friends_location_sharing_error_updating_profile),
													getString(R.string.wl_error_generic)).show();
										}
									}
								});
							}
						} else {
							if (isAdded()) {
								progressDialog.dismiss();
							}
							ClearEvent.create().post();
							LinkViewEvent.of(pendingLink).post();
						}
					}

					@Override
					public void onError(LocationSharingException error) {
						if (isAdded()) {
							progressDialog.dismiss();
							DialogUtils.createAlertDialog(getContext(),
									MeridianApplication.getCurrentUser() == null ?
											getString(R.string.friends_location_sharing_error_creating_profile) :
											getString(R.string.friends_location_sharing_error_updating_profile),
									getString(R.string.wl_error_generic)).show();
						}
					}
				});
			}

			return true;
		}
		return false;
	}

	/**
	 * True when the name field's text is neither null nor empty according to StringUtils.
	 */
	private boolean hasFullName() {
		return !StringUtils.isNullOrEmpty(fullNameInput.getText().toString());
	}

	/**
	 * Returns the menu to its saved state with search visible. Save is hidden only when the field
	 * holds a name; with an empty field its visibility is left as it was.
	 */
	private void resetMenuState() {
		unsavedChanges = false;
		if (menu != null) {
			if (menu.findItem(R.id.action_search) != null) {
				menu.findItem(R.id.action_search).setVisible(true);
			}
			if (menu.findItem(R.id.action_save) != null && hasFullName()) {
				menu.findItem(R.id.action_save).setVisible(false);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// The menu goes back to its default while paused, but unsavedChanges is kept, so onResume
		// shows Save again if edits are pending.
		if (menu != null) {
			if (menu.findItem(R.id.action_search) != null) {
				menu.findItem(R.id.action_search).setVisible(true);
			}
			if (menu.findItem(R.id.action_save) != null) {
				menu.findItem(R.id.action_save).setVisible(false);
			}
		}
		fullNameInput.clearFocus();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Save is shown here without checking hasFullName.
		if (unsavedChanges) {
			if (menu != null) {
				if (menu.findItem(R.id.action_search) != null) {
					menu.findItem(R.id.action_search).setVisible(false);
				}
				if (menu.findItem(R.id.action_save) != null) {
					menu.findItem(R.id.action_save).setVisible(true);
				}
			}
		}

		// Reports the profile screen to analytics on every resume.
		MeridianAnalytics.screen("profile");
	}

	@Override
	public void onStart() {
		super.onStart();
		// Setup runs only when there is no current user or no active session; when both exist, the
		// fragment posts navigation to home instead and registers nothing.
		if (MeridianApplication.getCurrentUser() == null || MeridianApplication.getActiveSession() == null) {
			if (getArguments() != null && getArguments().getSerializable("PENDING_LINK") != null && isAdded() && getView() != null) {
				Snackbar.make(getView(), getString(R.string.friends_location_sharing_will_begin), Snackbar.LENGTH_LONG).show();
			}
			// Registered here and removed in onStop, so Listener callbacks reach this fragment
			// only while it is started.
			LocationSharing.shared().addListener(this);
			LocationSharing.shared().setAppKey(MeridianApplication.getAppKey());
			if (shareSwitch != null) {
				// Reattaches the switch listener that onStop removed. Because it is attached
				// before the setChecked below, restoring the saved state can fire it and post a
				// start or stop event; those handlers act only when the service state differs.
				setupShareSwitch();
			}
			if (MeridianApplication.getCurrentUser() != null) {
				boolean isPostingUpdates = WhitelabelPrefsManager.getInstance().isShareMyLocation();
				shareSwitch.setChecked(isPostingUpdates);
			}
			// Hidden until refreshRevokeButton finds at least one invite, and that check runs only
			// when friends are enabled and LocationSharing has a user.
			revokeInvitesButton.setVisibility(View.GONE);
			if (MeridianApplication.getConfig().isFriendsEnabled() && LocationSharing.shared().getCurrentUser() != null) {
				refreshRevokeButton();
			}
		} else {
			LinkViewEvent.of(Link.home()).post();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The switch listener is removed first, so switch changes while stopped post no events;
		// then the listener is unregistered and any sharing progress dialog is closed.
		if (shareSwitch != null) {
			shareSwitch.setOnCheckedChangeListener(null);
		}
		LocationSharing.shared().removeListener(this);
		if (getActivity() != null) {
			if (startSharingDialog != null && startSharingDialog.isShowing()) {
				startSharingDialog.dismiss();
			}
			if (stopSharingDialog != null && stopSharingDialog.isShowing()) {
				stopSharingDialog.dismiss();
			}
		}

	}

	/**
	 * Asks for the current invites and shows the revoke button only for a non-null, non-empty
	 * list; an error hides it and logs a warning.
	 */
	private void refreshRevokeButton() {
		LocationSharing.shared().getInvites(new LocationSharing.Callback<List<Invite>>() {
			@Override
			public void onSuccess(List<Invite> result) {
				boolean show = result != null && result.size() > 0;
				revokeInvitesButton.setVisibility(show ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onError(LocationSharingException error) {
				logger.warn("Error retrieving invites", error);
				revokeInvitesButton.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onFriendsUpdated(List<Friend> lastResponse) {
		// this is required for the interface, but it's not needed here
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onPostingLocationUpdatesStarted() {
		// Dismissed only while added, but the reference is dropped either way, so a later onStop
		// does not touch it.
		if (startSharingDialog != null) {
			if (isAdded()) {
				startSharingDialog.dismiss();
			}
			startSharingDialog = null;
		}
		// setChecked notifies the switch listener only when the state actually changes, so an
		// already checked switch posts no event.
		if (shareSwitch != null) {
			shareSwitch.setChecked(true);
		}

		showSharingNotification();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onPostingLocationUpdatesStopped() {
		if (stopSharingDialog != null) {
			if (isAdded()) {
				stopSharingDialog.dismiss();
			}
			stopSharingDialog = null;
		}
		if (shareSwitch != null) {
			shareSwitch.setChecked(false);
		}

		// Any stop reported by LocationSharing, not only one from the switch, records sharing as
		// off.
		WhitelabelPrefsManager.getInstance().setShareMyLocation(false);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onProfileStartSharingEvent(StartSharingEvent e) {
		// Ignored when the upload service is already running or the fragment is detached. The
		// preference is written before starting, and the progress dialog stays in
		// startSharingDialog until the Listener callback or onStop closes it.
		if (!LocationSharing.shared().isUploadingServiceRunning() && getActivity() != null) {
			WhitelabelPrefsManager.getInstance().setShareMyLocation(true);

			startSharingDialog = DialogUtils.createProgressDialog(getActivity(), getString(R.string.friends_location_sharing_starting_location_sharing_service));
			startSharingDialog.show();
			// Makes sure the app key is set before posting starts.
			if (LocationSharing.shared().getAppKey() == null) {
				LocationSharing.shared().setAppKey(MeridianApplication.getAppKey());
			}

			LocationSharing.shared().startPostingLocationUpdates(getActivity());
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onProfileStopSharingEvent(StopSharingEvent e) {
		// Mirror of the start handler: it acts only when the service is running and the fragment
		// is attached, and it writes the preference before stopping.
		if (LocationSharing.shared().isUploadingServiceRunning() && getActivity() != null) {
			WhitelabelPrefsManager.getInstance().setShareMyLocation(false);

			stopSharingDialog = DialogUtils.createProgressDialog(getActivity(), getString(R.string.friends_location_sharing_stopping_sharing));
			stopSharingDialog.show();
			LocationSharing.shared().stopPostingLocationUpdates(getActivity());
		}
	}

	private void showSharingNotification() {
		// Polls every 500 ms, first after 500 ms, until the fragment is added, then posts the
		// notification once and cancels. A fragment that has left its activity is never added
		// again, so its timer is cancelled without a notification.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// run executes on the Timer's background thread, not the main thread.
				if (!isAdded()) {
					if (getActivity() == null) {
						timer.cancel();
					}
					return;
				}
				timer.cancel();
				NotificationHelper.showLocationSharingNotification(getResources(), getActivity(), R.drawable.ic_friends_pausesharing, getString(R.string.friends_location_sharing_title),
						getString(R.string.friends_location_sharing_notification_sharing_location),
						getString(R.string.friends_location_sharing_notification_sharing_location_explain),
						getString(R.string.friends_location_sharing_pause_sharing));
			}
		}, 500, 500);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Resumes the crop only if a URI was parked and the first result is a grant; a denial or
		// an empty result array shows a toast instead.
		if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
			if (pendingCropUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startCrop(pendingCropUri);
			} else {
				if (getContext() != null) {
					Toast.makeText(getContext().getApplicationContext(), getString(R.string.permissions_cancel), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
