/*
 * Drives the location-sharing screens of MainActivity under Robolectric, against the test server
 * that AppTestCase provides. Each test opens the main screen through mainScreen, then posts a
 * LinkViewEvent or FriendLocationEvent to reach a profile, account or friend sheet. It acts on
 * views, the toolbar and dialogs, then waits with idleUntil until the UI, the stored prefs and the
 * server agree. The server checks (get, text, sharingSeenByAlice) call the sharing REST API
 * directly with basic auth, so they do not depend on the app's own client. The LocationSharing
 * singleton and WhitelabelPrefsManager carry state between steps, and closeMainScreen resets the
 * singleton after every test.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.valrorio.appviewer.AppTestCase;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.FriendLocationEvent;
import com.valrorio.appviewer.events.LinkViewEvent;
import com.valrorio.appviewer.events.NavigationEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.services.LocationSharingService;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.ImageUtils;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.LocationSharingException;
import com.valrorio.meridian.locationsharing.User;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.valrorio.meridian.views.MeridianLoader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ca.senecacollege.navigate.R;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The location-sharing profile (create, update, delete, photo), sharing on and off with its
 * notification and service, invites, and a friend's sheet, on the main screen against the local
 * server. The profile screen is the guest's (a signed-in user's profile is the account screen), so
 * the main screen is opened without signing in.
 */
public class ProfileTest extends AppTestCase {
    /**
     * Set by mainScreen and kept so teardown can run the activity through pause, stop and destroy.
     * It stays null in tests that never open the main screen, such as the image-resize test, and
     * teardown then skips that step.
     */
    private ActivityController<MainActivity> controller;

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens the location the app's way (the login barrier shows), then its main screen as a guest. */
    private MainActivity mainScreen(String appId) throws Exception {
        // The navigation event selects the location and starts its login barrier, which is taken
        // as started and never driven. MainActivity is then built directly, and setup() runs
        // create, start, resume and visible, so the screen opens without any sign-in.
        NavigationEvent.ofKey(EditorKey.forApp(appId)).post();
        nextStartedActivity();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup();
        return controller.get();
    }

    @After
    public void closeMainScreen() throws Exception {
        // The upload service is stopped first, and the wait holds until the singleton reports it
        // stopped. Otherwise a test that turned sharing on could leave it running while the
        // activity is torn down and into the next test.
        if (LocationSharing.shared().isUploadingServiceRunning()) {
            LocationSharing.shared().stopPostingLocationUpdates(app());
            idleUntil(() -> !LocationSharing.shared().isUploadingServiceRunning());
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // The process ends: the sharing client forgets its location and user.
        LocationSharing.shared().setAppKey(null);
        LocationSharing.shared().setCurrentUser(null);
    }

    /** A sharing user stored by an earlier run, as the application reads it when it starts. */
    private static void storedSharingUser(String key, String password) {
        // The user is stored in prefs, and the sharing client is then given the copy read back
        // from prefs. The stored copy and the live client therefore start from the same user, as
        // they would after the application reads its prefs at start.
        User user = new User();
        user.setKey(key);
        user.setPassword(password);
        WhitelabelPrefsManager.getInstance().setFriendsUser(user);
        LocationSharing.shared().setCurrentUser(WhitelabelPrefsManager.getInstance().getFriendsUser());
    }

    /** Posts a link as the app's menus and screens do; returns the profile screen it opens. */
    private static ProfileFragment showProfile(MainActivity main, Link link) throws Exception {
        LinkViewEvent.of(link).post();
        return profileScreen(main, null);
    }

    /** Waits for a profile screen other than the given one to show. */
    private static ProfileFragment profileScreen(MainActivity main, Fragment not) throws Exception {
        // The fragment change happens asynchronously after an event or a save, so this polls the
        // top of main_content until it is a ProfileFragment with a created view. Passing the
        // previous screen makes the wait ignore it, for example the create screen that is still on
        // top just after saving.
        idleUntil(() -> {
            Fragment top = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
            return top instanceof ProfileFragment && top != not && top.getView() != null;
        });
        return (ProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private static void save(MainActivity main) {
        // Saving goes through the toolbar menu, so the assert also proves that the Save item is
        // visible. performIdentifierAction runs the same handler as tapping it.
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        assertTrue("Save shown", toolbar.getMenu().findItem(R.id.action_save).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_save, 0);
    }

    private static String latestDialogMessage() {
        // The result is null when there is no dialog, when the latest one is dismissed, or when it
        // has no android.R.id.message view, such as a list dialog. An idleUntil comparing with
        // equals then simply keeps waiting.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static void setBluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    /** A picture in the gallery, as a content Uri the picker can return. */
    private static Uri galleryPicture(int width, int height) {
        // The bitmap has a single colour and is compressed to PNG at quality 100. The resolver
        // shadow supplies a fresh stream of those bytes each time the Uri is opened, so the picker
        // result and any later read both see the whole picture. Every call uses the same Uri, so
        // the latest call's bytes are the ones served.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff1e5aa8);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://test.gallery/images/1");
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    /** Taps the photo, picks a picture and crops it with the cropper; returns the cropped file. */
    private static File pickAndCropPhoto(MainActivity main, View profile) throws Exception {
        // The tap on the placeholder must start a chooser for a result. The 120 by 80 picture is
        // fed back as if it had been picked from the gallery.
        profile.findViewById(R.id.ffcp2_placeholder).performClick();
        ShadowActivity shadow = shadowOf(main);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(galleryPicture(120, 80)));

        // After the pick, the screen starts CropImageActivity for a result. The test builds that
        // activity from the same intent, so the crop runs as it would on a device.
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        ViewGroup cropLayout = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        // The second child of the cropper's root layout is taken to be its OK control. Clicking it
        // sets the cropper's result, which is then delivered to the main activity as its answer.
        cropLayout.getChildAt(1).performClick(); // OK
        shadow.receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // The cropped file is read from the result's CROP_IMAGE_EXTRA_RESULT Uri, so tests can
        // compare its bytes with the uploaded photo or delete it.
        return new File(shadowOf(cropper).getResultIntent().<Uri>getParcelableExtra("CROP_IMAGE_EXTRA_RESULT").getPath());
    }

    /** Records the links the app posts. */
    public static class Links {
        /**
         * Links are kept in the order they are posted. Tests register a Links just before the
         * action under test and read index 0, so links posted earlier are not counted. Tests never
         * unregister it.
         */
        final List<Link> posted = new ArrayList<>();

        @Subscribe
        public void onLink(LinkViewEvent event) {
            posted.add(event.getLink());
        }
    }

    /**
     * A path starting with http is used whole, for example a photo URL. Any other path is relative
     * to the users endpoint of location app1, so "s_alice/friends" becomes the base URL plus
     * /api/locations/app1/sharing/users/s_alice/friends. Without a key no Authorization header is
     * sent. The caller must close the Response.
     */
    private static Response get(String path, String key, String password) throws Exception {
        Request.Builder request = new Request.Builder().url(path.startsWith("http") ? path
                : server.getBaseUrl() + "/api/locations/app1/sharing/users/" + path);
        if (key != null) {
            request.header("Authorization", Credentials.basic(key, password));
        }
        return new OkHttpClient().newCall(request.build()).execute();
    }

    /** The server's answer to a sharing call, as text. */
    private static String text(String path, String key, String password) {
        // Checked failures are wrapped in AssertionError so that this can run inside idleUntil
        // lambdas.
        try (Response response = get(path, key, password)) {
            return response.body().string();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the server shows the user as sharing to Alice, their friend. */
    private static boolean sharingSeenByAlice(String key) {
        // This reads s_alice's friend list with s_alice's credentials and returns the sharing flag
        // of the entry whose key matches. If the key is not in the list, the method fails instead
        // of returning false.
        try (Response friends = get("s_alice/friends", "s_alice", "alice-share")) {
            JSONArray results = new JSONObject(friends.body().string()).getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                if (results.getJSONObject(i).getString("key").equals(key)) {
                    return results.getJSONObject(i).getBoolean("sharing");
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError(key + " is not Alice's friend");
    }

    @Test
    public void anInviteLeadsToCreatingAProfileWithAPhotoWhichIsThenRenamedAndDeleted() throws Exception {
        setBluetooth(false);
        MainActivity main = mainScreen("app1");
        // An invite link lands on the profile screen, which keeps it until the profile exists.
        ProfileFragment create = showProfile(main, Link.friends("inv1"));
        assertEquals(app().getString(R.string.profile_create_profile_title), main.getTitle().toString());
        View view = create.getView();
        // The signed-in container is hidden while no profile exists. It shows once the profile has
        // been created.
        assertEquals(View.GONE, view.findViewById(R.id.ffcp2_logged_in_user_container).getVisibility());
        File cropped = pickAndCropPhoto(main, view);
        ((TextView) view.findViewById(R.id.ffcp2_full_name)).setText("Erin Test");
        // The recorder is registered before saving, so the invite link that the screen reposts
        // after creation is caught as the first posted link.
        Links links = new Links();
        EventBus.getDefault().register(links);
        save(main);

        // Created, the photo uploaded, then the invite link opens again: now on the profile.
        ProfileFragment profile = profileScreen(main, create);
        assertEquals(Link.Kind.FRIENDS, links.posted.get(0).getKind());
        assertEquals("inv1", links.posted.get(0).getInviteKey());
        User erin = MeridianApplication.getCurrentUser();
        // The invite is accepted: Erin and Alice, who sent it, are friends, and it is no longer pending.
        idleUntil(() -> text(erin.getKey() + "/friends", erin.getKey(), erin.getPassword()).contains("s_alice"));
        assertFalse(sharingSeenByAlice(erin.getKey()));
        assertFalse(text("s_alice/invites", "s_alice", "alice-share").contains("inv1"));
        assertEquals("Erin Test", erin.getFullName());
        assertEquals(erin.getKey(), WhitelabelPrefsManager.getInstance().getFriendsUser().getKey());
        assertEquals(erin.getPhotoURL(), WhitelabelPrefsManager.getInstance().getFriendsUser().getPhotoURL());
        // The photo URL is fetched without credentials, and its bytes must equal the cropped file,
        // so the crop is uploaded unchanged.
        try (Response photo = get(erin.getPhotoURL(), null, null)) {
            assertArrayEquals(Files.readAllBytes(cropped.toPath()), photo.body().bytes());
        }
        assertEquals(app().getString(R.string.section_profile_title), main.getTitle().toString());
        assertEquals(View.VISIBLE, profile.getView().findViewById(R.id.ffcp2_logged_in_user_container).getVisibility());

        // Renamed: the server's name is stored.
        ((TextView) profile.getView().findViewById(R.id.ffcp2_full_name)).setText("Erin Renamed");
        save(main);
        // Saving is asynchronous, so the wait is on the stored prefs. The live user is checked
        // afterwards.
        idleUntil(() -> "Erin Renamed".equals(WhitelabelPrefsManager.getInstance().getFriendsUser().getFullName()));
        assertEquals("Erin Renamed", MeridianApplication.getCurrentUser().getFullName());

        // Deleted after confirming: signed out of sharing, the server no longer knows the user, and
        // the profile screen offers to create one again.
        profile.getView().findViewById(R.id.ffcp2_delete_profile).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ProfileFragment again = profileScreen(main, profile);
        assertNull(MeridianApplication.getCurrentUser());
        assertNull(WhitelabelPrefsManager.getInstance().getFriendsUser());
        assertEquals(app().getString(R.string.profile_create_profile_title), main.getTitle().toString());
        assertEquals(View.GONE, again.getView().findViewById(R.id.ffcp2_logged_in_user_container).getVisibility());
        // The deleted user's old credentials now get 404 from its friends endpoint.
        try (Response gone = get(erin.getKey() + "/friends", erin.getKey(), erin.getPassword())) {
            assertEquals(404, gone.code());
        }
    }

    /**
     * Native graphics make the bitmap compress and decode work on real pixels. Here a 1280 by 960
     * picture comes back as 640 by 480: each side is halved and the 4:3 ratio is kept.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickedPictureIsResizedIntoAPictureOfItsOwn() throws Exception {
        Uri picked = galleryPicture(1280, 960);
        Uri resized = ImageUtils.resizeAndCompressImage(app().getContentResolver(), picked);
        Bitmap bitmap = BitmapFactory.decodeFile(resized.getPath());
        assertEquals(640, bitmap.getWidth());
        assertEquals(480, bitmap.getHeight());
    }

    @Test
    public void theProfileOfASignedInUserWithASharingProfileLeadsHome() throws Exception {
        storedSharingUser("s_alice", "alice-share");
        MainActivity main = mainScreen("app1");
        // The session is set after the screen opens, with a stored sharing user already in place.
        // The profile link must then not stay on the profile but carry on to the location's first
        // screen.
        MeridianApplication.setUserSession(new UserSession.UserSessionBuilder().withAccessToken("token").build());
        LinkViewEvent.of(Link.profile()).post();
        // The profile, then the location's first screen over it: its map.
        idleUntil(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 2
                && main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof MapFragment);
    }

    @Test
    public void aLocationWithoutSharingRefusesTheProfile() throws Exception {
        // The server refuses sharing for location app3. After saving, a generic error shows, no
        // current user is set, and the create screen stays on top.
        MainActivity main = mainScreen("app3");
        ProfileFragment create = showProfile(main, Link.profile());
        ((TextView) create.getView().findViewById(R.id.ffcp2_full_name)).setText("Erin Test");
        save(main);
        idleUntil(() -> app().getString(R.string.wl_error_generic).equals(latestDialogMessage()));
        assertNull(MeridianApplication.getCurrentUser());
        assertSame(create, main.getSupportFragmentManager().findFragmentById(R.id.main_content));
    }

    @Test
    public void aFailedPhotoUploadKeepsTheNewProfileOnThisScreen() throws Exception {
        MainActivity main = mainScreen("app1");
        ProfileFragment create = showProfile(main, Link.friends("inv9"));
        File cropped = pickAndCropPhoto(main, create.getView());
        // The file is deleted after the crop, so the profile is created but the photo upload that
        // follows it fails.
        assertTrue(cropped.delete()); // the cache is cleared before the upload reads it
        ((TextView) create.getView().findViewById(R.id.ffcp2_full_name)).setText("Erin Test");
        save(main);
        idleUntil(() -> app().getString(R.string.wl_error_generic).equals(latestDialogMessage()));
        // The profile exists without a photo; the invite link waits.
        assertEquals("Erin Test", WhitelabelPrefsManager.getInstance().getFriendsUser().getFullName());
        assertNull(MeridianApplication.getCurrentUser().getPhotoURL());
        assertSame(create, main.getSupportFragmentManager().findFragmentById(R.id.main_content));
    }

    @Test
    public void theSwitchStartsAndStopsSharingWithItsNotificationWhichCanStopItToo() throws Exception {
        storedSharingUser("s_carol", "carol-share");
        // The preference starts off, so the switch opens unchecked.
        WhitelabelPrefsManager.getInstance().setShareMyLocation(false);
        MainActivity main = mainScreen("app1");
        SwitchCompat share = showProfile(main, Link.profile()).getView().findViewById(R.id.profile_share_switch);
        assertFalse(share.isChecked());

        // Bluetooth off: the switch springs back and says why.
        setBluetooth(false);
        // With Bluetooth off, the click does not leave the switch checked and does not start the
        // upload service. A dialog explains instead.
        share.performClick();
        assertFalse(share.isChecked());
        assertEquals(app().getString(R.string.friends_location_sharing_turn_ble_on), latestDialogMessage());
        assertFalse(LocationSharing.shared().isUploadingServiceRunning());

        setBluetooth(true);
        share.performClick();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The sharing notification is posted with a fixed id. The test waits for that id instead
        // of a fixed delay.
        idleUntil(() -> shadowOf(notifications).getNotification(1234321) != null);
        assertTrue(LocationSharing.shared().isUploadingServiceRunning());
        assertTrue(share.isChecked());
        assertTrue(WhitelabelPrefsManager.getInstance().isShareMyLocation());
        idleUntil(() -> sharingSeenByAlice("s_carol"));
        // The service that keeps sharing going is started for the location.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(LocationSharingService.class.getName(), service.getComponent().getClassName());
        assertEquals(EditorKey.forApp("app1"), service.getSerializableExtra("APP_KEY"));
        Robolectric.buildService(LocationSharingService.class, service).create().startCommand(0, 1);

        // Off with the switch.
        share.performClick();
        // Turning sharing off must both stop the upload service and cancel the notification, so
        // the wait covers both before the prefs and server are checked.
        idleUntil(() -> !LocationSharing.shared().isUploadingServiceRunning() && shadowOf(notifications).getNotification(1234321) == null);
        assertFalse(WhitelabelPrefsManager.getInstance().isShareMyLocation());
        assertFalse(sharingSeenByAlice("s_carol"));

        // On again, then off from the notification's stop action.
        share.performClick();
        idleUntil(() -> shadowOf(notifications).getNotification(1234321) != null);
        // The first action of the notification is its stop action. send() fires its PendingIntent
        // as a tap would, and the switch must then show unchecked.
        Notification.Action stop = shadowOf(notifications).getNotification(1234321).actions[0];
        assertEquals(app().getString(R.string.friends_location_sharing_pause_sharing), stop.title.toString());
        stop.actionIntent.send();
        idleUntil(() -> !LocationSharing.shared().isUploadingServiceRunning() && shadowOf(notifications).getNotification(1234321) == null);
        assertFalse(share.isChecked());
        assertFalse(WhitelabelPrefsManager.getInstance().isShareMyLocation());
        assertFalse(sharingSeenByAlice("s_carol"));
    }

    /** The account screen of a signed-in user, laid out down to its rows. */
    private MainActivity signedInAccountScreen() throws Exception {
        MainActivity main = mainScreen("app1");
        // A one-element array lets the login callback hand the session out of the lambda.
        UserSession[] session = new UserSession[1];
        UserSession.login(app(), "bob@example.com", "bob123", s -> session[0] = s);
        idleUntil(() -> session[0] != null);
        MeridianApplication.setUserSession(session[0]);
        LinkViewEvent.of(Link.account()).post();
        // RecyclerView rows are not created until the list is measured and laid out. Each poll
        // lays it out at a fixed 1000 by 3000, so the switch row is bound and can be found by its
        // id.
        idleUntil(() -> {
            RecyclerView rows = main.findViewById(R.id.facc_links);
            if (rows != null) {
                rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
                rows.layout(0, 0, 1000, 3000);
            }
            return main.findViewById(R.id.facc_share_switch) != null;
        });
        return main;
    }

    @Test
    public void theAccountScreensSwitchSharesForASignedInUser() throws Exception {
        setBluetooth(true);
        storedSharingUser("s_carol", "carol-share");
        WhitelabelPrefsManager.getInstance().setShareMyLocation(false);
        SwitchCompat share = signedInAccountScreen().findViewById(R.id.facc_share_switch);
        share.performClick();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification and the server's sharing flag are awaited together, because the server
        // update may arrive after the notification.
        idleUntil(() -> shadowOf(notifications).getNotification(1234321) != null && sharingSeenByAlice("s_carol"));
        // The started service is run by hand, as in the profile-screen test, so that stopping from
        // the switch finds it running.
        Robolectric.buildService(LocationSharingService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        share.performClick();
        idleUntil(() -> shadowOf(notifications).getNotification(1234321) == null && !sharingSeenByAlice("s_carol"));
        assertFalse(WhitelabelPrefsManager.getInstance().isShareMyLocation());
    }

    @Test
    public void theAccountScreenRemovesTheSharingPhoto() throws Exception {
        setBluetooth(false);
        storedSharingUser("s_alice", "alice-share");
        // The photo URL is set on the live user and then stored, so the client and prefs both
        // start with a photo to remove.
        LocationSharing.shared().getCurrentUser().setPhotoURL(server.getBaseUrl() + "/images/logo.png");
        WhitelabelPrefsManager.getInstance().setFriendsUser(LocationSharing.shared().getCurrentUser());
        signedInAccountScreen().findViewById(R.id.facc_avatar).performClick();
        AlertDialog photoMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The photo menu is a list dialog, and item 1 must be the remove entry before it is
        // clicked by position.
        assertEquals(app().getString(R.string.friends_location_sharing_remove), photoMenu.getListView().getAdapter().getItem(1));
        photoMenu.getListView().performItemClick(null, 1, 1);
        idleUntil(() -> WhitelabelPrefsManager.getInstance().getFriendsUser().getPhotoURL() == null);
        assertNull(MeridianApplication.getCurrentUser().getPhotoURL());
    }

    @Test
    public void pendingInvitesAreCountedAndRevoked() throws Exception {
        setBluetooth(false);
        storedSharingUser("s_alice", "alice-share");
        MainActivity main = mainScreen("app1");
        View profile = showProfile(main, Link.profile()).getView();
        View revoke = profile.findViewById(R.id.ffcp2_revoke_invites);
        // The revoke control stays hidden until the pending-invite count has loaded and is above
        // zero.
        idleUntil(() -> revoke.getVisibility() == View.VISIBLE); // Alice has two pending invites
        revoke.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> revoke.getVisibility() == View.GONE);
        try (Response invites = get("s_alice/invites", "s_alice", "alice-share")) {
            assertEquals(0, new JSONObject(invites.body().string()).getJSONArray("results").length());
        }
    }

    @Test
    public void aFriendsSheetShowsWhenTheyWereLastSeenAndRoutesToThem() throws Exception {
        storedSharingUser("s_alice", "alice-share");
        MainActivity main = mainScreen("app1");
        // The friends from the server, as the map gets them; tapping Bob's marker shows his sheet.
        List<List<Friend>> friends = new ArrayList<>();
        // The friends are fetched through the sharing client with the stored s_alice credentials.
        // The first friend in the result is the one whose sheet is opened.
        LocationSharing.shared().getFriends(new LocationSharing.Callback<List<Friend>>() {
            @Override
            public void onSuccess(List<Friend> result) {
                friends.add(result);
            }

            @Override
            public void onError(LocationSharingException e) {
                throw new AssertionError(e);
            }
        });
        idleUntil(() -> !friends.isEmpty());
        Friend bob = friends.get(0).get(0);
        FriendLocationEvent.ofFriend(bob).post();
        // The sheet's view appears first, and its loader is hidden once the friend's data has
        // arrived.
        idleUntil(() -> main.findViewById(R.id.ffs_loader) != null
                && ((MeridianLoader) main.findViewById(R.id.ffs_loader)).getVisibility() == View.GONE);
        assertEquals("Bob Visitor", ((TextView) main.findViewById(R.id.ffs_title)).getText().toString());
        RecyclerView rows = main.findViewById(R.id.ffs_data);
        // The sheet's list is laid out by hand so that its single row gets a view holder to read.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 1000);
        assertEquals(1, rows.getAdapter().getItemCount());
        View lastHeard = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(app().getString(R.string.fts_last_heard), ((TextView) lastHeard.findViewById(R.id.ffs_section_name)).getText().toString());
        // The last-heard time is relative, so only its ending is checked.
        assertTrue(((TextView) lastHeard.findViewById(R.id.ffs_section_details)).getText().toString().endsWith("ago"));

        Links links = new Links();
        EventBus.getDefault().register(links);
        main.findViewById(R.id.ffs_directions_button).performClick();
        Link directions = links.posted.get(0);
        assertEquals(Link.Kind.MAP, directions.getKind());
        // The directions button posts a map link for map m102 in location app1. Its destination is
        // a friend point for the chosen friend.
        assertEquals(EditorKey.forMap("m102", "app1"), directions.getMapKey());
        assertEquals(bob.getKey(), ((DirectionsDestination.FriendPoint) directions.getDestination()).getFriend().getKey());
        idleUntil(() -> main.findViewById(R.id.ffs_title) == null); // the sheet closes
    }
}
