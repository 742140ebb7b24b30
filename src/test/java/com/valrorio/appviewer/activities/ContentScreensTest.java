/*
 * Opens app1's content screens on the main screen with Robolectric and checks what each shows:
 * list, detail, tabbed, event list, event, slideshow and hosted web pages, along with the login
 * barrier and the progress indicator. openMain fetches app1 with an AppRequest, makes it the
 * current app and builds MainActivity under a controller, which the @After hook tears down.
 * Screens open by posting a LinkViewEvent and waiting until the main content slot holds a fragment
 * of the expected type that has a view. The list helper lays out each RecyclerView so its rows
 * bind. Implicit intents such as calls and mail are read from the activity's started-activity
 * queue.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.valrorio.appviewer.AppTestCase;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.events.LinkViewEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.requests.AppRequest;
import com.valrorio.appviewer.requests.LoginRequest;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import ca.senecacollege.navigate.R;
import localserver.LocalServer;

/** The content screens that links open on the main screen of app1, against the local server. */
public class ContentScreensTest extends AppTestCase {

    /**
     * Set by openMain. It stays null in a test that never calls openMain or fails before it, a
     * case closeMain allows for.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /** Closes the main screen, so that its screens' requests end with this test. */
    @After
    public void closeMain() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Makes app1 current as the app does on opening it, and shows the main screen. */
    private void openMain() throws Exception {
        // The request's listener fills the one-element array, and its error listener fails the
        // test by throwing.
        App[] app = new App[1];
        AppRequest.Builder request = new AppRequest.Builder();
        request.setAppKey(EditorKey.forApp("app1"));
        request.setContext(RuntimeEnvironment.getApplication())
                .setListener(a -> app[0] = a)
                .setErrorListener(e -> { throw new AssertionError(e); })
                .build().sendRequest();
        idleUntil(() -> app[0] != null);
        // Made current before MainActivity is built, so the screen is set up with app1 already
        // current.
        MeridianApplication.setCurrentApp(app[0]);
        // setup drives the activity through create, start and resume, so it is showing when
        // openMain returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    private Fragment screen() {
        // The slot where each link's screen replaces the previous one. It is read fresh every
        // time, because the fragment changes.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** Posts a link as the app does and waits for the screen of the given type. */
    private <T extends Fragment> T open(Link link, Class<T> type) throws InterruptedException {
        LinkViewEvent.of(link).post();
        return shown(type);
    }

    /** Waits for the main screen to show a screen of this type. */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T shown(Class<T> type) throws InterruptedException {
        // The fragment exists before its view, so both are checked. The isInstance test is what
        // makes the unchecked cast below hold.
        idleUntil(() -> type.isInstance(screen()) && screen().getView() != null);
        return (T) screen();
    }

    private static RecyclerView list(Fragment screen, int id, int rows) throws InterruptedException {
        RecyclerView list = screen.getView().findViewById(id);
        // Waits for the adapter and the exact row count (for example 5 for two headers and three
        // links) before laying out.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        // A fixed 1000 by 10000 px area, so the rows the tests read are bound;
        // findViewHolderForAdapterPosition returns null for rows never laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 10000);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // Throws NullPointerException if the layout in list did not bind this position.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static List<String> texts(View view) {
        // Collects each TextView's text depth-first in child order; a row with a title and a
        // detail gives [title, detail]. Leaf views that are not TextViews add nothing.
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private Intent nextImplicitIntent() throws InterruptedException {
        Intent[] next = new Intent[1];
        // Polls the activity's queue, assigning inside the condition, because the intent may be
        // started after the click returns.
        idleUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void listPageShowsSectionsAndOpensARow() throws Exception {
        openMain();
        PageListFragment screen = open(Link.forPage("p2", Page.Type.LIST, "Dining & Services"), PageListFragment.class);
        RecyclerView rows = list(screen, R.id.fpl_sections, 5); // two section headers and three links

        // Header rows hold only their title. Link rows are checked by their name view.
        assertEquals(List.of("Food"), texts(row(rows, 0)));
        assertEquals("Bluebird Cafe", text(row(rows, 1), R.id.fpc_section_name));
        assertEquals(List.of("Services"), texts(row(rows, 2)));
        assertEquals("Restrooms", text(row(rows, 3), R.id.fpc_section_name));
        // cell_style_2: fat rows, with the description as details.
        assertEquals("Coffee and pastries", text(row(rows, 1), R.id.fpc_section_details));

        // Row 4, the last link, opens a web page loaded with app1's appid added to its URL.
        row(rows, 4).performClick();
        WebViewFragment web = shown(WebViewFragment.class);
        WebView view = web.getView().findViewById(R.id.fwv_webview);
        // startsWith allows further query parameters after appid.
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith(server.getBaseUrl() + "/web/info.html?appid=app1"));
    }

    @Test
    public void detailPageShowsItsImageTextAndActionsWithLinksResolved() throws Exception {
        openMain();
        // CALL_PHONE is granted up front so the call row calls at once, unlike the tabbed test,
        // which grants it later.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        PageDetailFragment screen = open(Link.forPage("p1", Page.Type.DEFAULT, "Welcome"), PageDetailFragment.class);
        // directions to the resolved placemark, call, e-mail, website, then the other links
        RecyclerView rows = list(screen, R.id.fpd_links, 7);

        assertEquals("Welcome", main.getTitle().toString());
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.fpd_image_card).getVisibility());
        // getLastLoadData returns the HTML the text web view was given. No $color placeholder may
        // be left in it.
        String html = shadowOf((WebView) screen.getView().findViewById(R.id.fpd_text)).getLastLoadData().data;
        assertTrue(html, html.contains("<body>Welcome to the Campus Centre. Find food, rooms and events.</body>"));
        assertFalse(html, html.contains("$color"));
        // Each action row's texts come in order: the label, then the detail.
        assertEquals(List.of("Get directions", "Bluebird Cafe"), texts(row(rows, 0)));
        assertEquals(List.of("Call", "+1 416 555 0100"), texts(row(rows, 1)));
        assertEquals(List.of("Send email", "info@example.com"), texts(row(rows, 2)));
        assertEquals("Visit website", texts(row(rows, 3)).get(0));
        assertEquals("Dining & Services", texts(row(rows, 4)).get(0));
        assertEquals("Campus Tour", texts(row(rows, 5)).get(0)); // page link resolved by id
        assertEquals("Lecture Hall", texts(row(rows, 6)).get(0));

        // Rows 1 to 3 start implicit intents on the activity: call, mail, then browser.
        row(rows, 1).performClick();
        Intent call = nextImplicitIntent();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+1 416 555 0100", call.getData().toString());
        row(rows, 2).performClick();
        Intent mail = nextImplicitIntent();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@example.com", mail.getData().toString());
        // A page without a mode opens its website in the browser, leaving this screen in place.
        row(rows, 3).performClick();
        Intent website = nextImplicitIntent();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals(server.getBaseUrl() + "/web/info.html?source=website", website.getData().toString());
        assertSame(screen, screen());

        // Row 5, Campus Tour, is page p4, a slideshow.
        row(rows, 5).performClick();
        shown(SlideshowFragment.class);
    }

    @Test
    public void aTabbedPageCallsOnceThePermissionIsGranted() throws Exception {
        openMain();
        PageTabsFragment tabs = open(Link.forPage("p3", Page.Type.TABS, "Explore"), PageTabsFragment.class);
        // The tab fragments are created asynchronously, so the first tab's detail fragment is
        // awaited together with its view.
        idleUntil(() -> tabs.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PageDetailFragment && f.getView() != null));
        Fragment welcome = tabs.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof PageDetailFragment).findFirst().get();
        // Without CALL_PHONE, tapping the call row requests the permission instead of calling.
        row(list(welcome, R.id.fpd_links, 7), 1).performClick();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The grant is fed back with the request code the activity last used, as the system would
        // do, and only then does the call start.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = nextImplicitIntent();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+1 416 555 0100", call.getData().toString());
    }

    @Test
    public void loginOnlyPageOpensTheAccountScreenWhenSignedOut() throws Exception {
        openMain();
        Link page = Link.forPage("p8", Page.Type.DEFAULT, "Staff Notices");
        page.setRequiresLogin(true);
        // Signed out, so the login barrier shows the account screen instead of the page.
        open(page, AccountFragment.class);
    }

    @Test
    public void theProgressShowsWhileAScreenLoads() throws Exception {
        openMain();
        LinkViewEvent.of(Link.forPage("p2", Page.Type.LIST, "Dining & Services")).post();
        // executePendingTransactions adds the list screen at once, before its content loads, so
        // the progress can be caught while visible.
        main.getSupportFragmentManager().executePendingTransactions();
        View progress = main.findViewById(R.id.main_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The progress becomes GONE once the list has loaded.
        idleUntil(() -> progress.getVisibility() == View.GONE);
    }

    @Test
    public void tabsPageShowsOneTabPerLinkedPage() throws Exception {
        openMain();
        PageTabsFragment screen = open(Link.forPage("p3", Page.Type.TABS, "Explore"), PageTabsFragment.class);
        TabLayout tabs = screen.getView().findViewById(R.id.fpt_sliding_tabs);
        idleUntil(() -> tabs.getTabCount() == 3);

        // The tab linking to a placemark is not a page link, so it is left out.
        assertEquals("Welcome", tabs.getTabAt(0).getText().toString());
        assertEquals("Dining", tabs.getTabAt(1).getText().toString());
        assertEquals("Events", tabs.getTabAt(2).getText().toString());
        // Each linked page type maps to its own fragment class: detail, list, event list.
        FragmentPagerAdapter pages = (FragmentPagerAdapter) ((ViewPager) screen.getView().findViewById(R.id.fpt_pager)).getAdapter();
        assertTrue(pages.getItem(0) instanceof PageDetailFragment);
        assertTrue(pages.getItem(1) instanceof PageListFragment);
        assertTrue(pages.getItem(2) instanceof EventListFragment);
    }

    @Test
    public void eventListPageShowsItsEventsAndOpensOne() throws Exception {
        openMain();
        EventListFragment screen = open(Link.forPage("p7", Page.Type.EVENT_LIST, "This Week"), EventListFragment.class);
        // Three events; the middle one is opened below.
        RecyclerView rows = list(screen, R.id.fel_list, 3);

        assertEquals("Morning Coffee Social", text(row(rows, 0), R.id.fe_link_tv));
        // The time as the event screen shows it (12-hour here).
        assertTrue(text(row(rows, 0), R.id.fe_link_details_tv), text(row(rows, 0), R.id.fe_link_details_tv).matches(".* 0?9:00\\WAM"));
        assertEquals("Open House", text(row(rows, 2), R.id.fe_link_tv));
        // An all-day event shows All day in place of a time.
        assertTrue(text(row(rows, 2), R.id.fe_link_details_tv).endsWith("All day"));

        row(rows, 1).performClick();
        shown(EventDetailFragment.class);
        // The title changes once the event has loaded, so it is polled; contentEquals compares
        // against the CharSequence title.
        idleUntil(() -> "Lunch Jazz".contentEquals(main.getTitle()));
    }

    @Test
    public void eventShowsItsDatePlaceAndDescriptionAndGoesToTheCalendar() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Switched to UTC so the 09:00 start and the May 1 date come out fixed. The old zone is
        // restored in finally for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            openMain();
            EventDetailFragment screen = open(Link.event("e1", "Morning Coffee Social"), EventDetailFragment.class);
            RecyclerView rows = list(screen, R.id.fe_links, 2); // the place and the website
            View view = screen.getView();

            assertEquals("Morning Coffee Social", main.getTitle().toString());
            assertEquals("Wednesday", text(view, R.id.fe_event_day_of_week));
            assertEquals("May 1", text(view, R.id.fe_event_day));
            // 0? accepts both 9:00 and 09:00 at each end of the range.
            assertTrue(text(view, R.id.fe_event_time), text(view, R.id.fe_event_time).matches("0?9:00.*- 0?10:00.*"));
            assertEquals("Bluebird Cafe", text(row(rows, 0), R.id.fe_link_details_tv));
            assertEquals(List.of("Visit website", server.getBaseUrl() + "/web/info.html?event=e1"), texts(row(rows, 1)));
            String html = shadowOf((WebView) view.findViewById(R.id.fe_description)).getLastLoadData().data;
            assertTrue(html, html.contains("Meet other visitors over coffee."));

            // Tapping the date circle adds the event to the calendar through an ACTION_INSERT
            // intent.
            view.findViewById(R.id.fe_circle).performClick();
            Intent calendar = nextImplicitIntent();
            assertEquals(Intent.ACTION_INSERT, calendar.getAction());
            assertEquals("vnd.android.cursor.item/event", calendar.getType());
            assertEquals("Morning Coffee Social", calendar.getStringExtra("title"));
            assertEquals(1714554000000L, calendar.getLongExtra("beginTime", 0)); // 2024-05-01T09:00:00Z
            assertEquals("navigate://events/e1", calendar.getStringExtra("customAppUri"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void eventShowsWhenTheOtherEventsAtItsPlaceCannotBeHad() throws Exception {
        openMain();
        // Event e2 carries a place id. executePendingTransactions shows its screen before the base
        // URI is broken.
        LinkViewEvent.of(Link.event("e2", "Lunch Jazz", "m101_1")).post();
        main.getSupportFragmentManager().executePendingTransactions();
        // The event is on its way; the network is gone before the request for its place.
        Meridian.getShared().setAPIBaseUri(Uri.parse("http://127.0.0.1:9"));
        // The title still arrives, and the progress must still hide when the request for the place
        // fails.
        idleUntil(() -> "Lunch Jazz".contentEquals(main.getTitle()));
        idleUntil(() -> main.findViewById(R.id.main_progress).getVisibility() == View.GONE);
    }

    @Test
    public void slideshowShowsTheSlidesWithAnImageAndPagesThroughThem() throws Exception {
        openMain();
        SlideshowFragment screen = open(Link.forPage("p4", Page.Type.SLIDESHOW, "Campus Tour"), SlideshowFragment.class);
        // The third slide has no URL, so it is dropped.
        RecyclerView grid = list(screen, R.id.fs_list, 2);
        // Row 1 is the logo slide. Its image's content description is "Slide: " followed by the
        // caption.
        assertEquals("Slide: Our logo", row(grid, 1).findViewById(R.id.fsi_image).getContentDescription().toString());

        row(grid, 1).performClick();
        Intent next = nextStartedActivity();
        assertEquals(SlideshowActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("p4", next.getStringExtra("PAGE_ID"));
        // The started intent carries the page id and the tapped position, 1.
        assertEquals(1, next.getIntExtra("CURRENT_IMAGE", -1));

        SlideshowActivity slideshow = launch(next);
        // The title counts from 1 over the slides kept: position 1 of 2 reads "2 of 2".
        idleUntil(() -> "2 of 2".contentEquals(slideshow.getTitle()));
        ViewPager pager = slideshow.findViewById(R.id.as_pager);
        assertTrue(texts(pager).containsAll(List.of("Level 1 floor plan", "Our logo")));
        // Paging back to position 0 makes the title "1 of 2".
        pager.setCurrentItem(0);
        idleUntil(() -> "1 of 2".contentEquals(slideshow.getTitle()));
    }

    @Test
    public void slideshowShowsTheSlidesItFindsOnComingBack() throws Exception {
        // A private server, so its data can change mid-test without touching other tests. It is
        // stopped in finally.
        LocalServer own = startServerWith(serverData());
        try {
            openMain();
            // Pointed at the private server after openMain, so app1 came from the shared server
            // and only later requests reach this one.
            Meridian.getShared().setAPIBaseUri(Uri.parse(own.getBaseUrl()));
            SlideshowFragment screen = open(Link.forPage("p4", Page.Type.SLIDESHOW, "Campus Tour"), SlideshowFragment.class);
            list(screen, R.id.fs_list, 2);
            // LocalServer's private data field is read by reflection and edited in place, so the
            // next request is served the changed slides.
            Field data = LocalServer.class.getDeclaredField("data");
            data.setAccessible(true);
            JSONObject tour = ((JSONObject) data.get(own)).getJSONObject("content").getJSONObject("app1").getJSONArray("pages").getJSONObject(3); // p4
            tour.getJSONArray("slides").remove(0); // the floor plan goes

            // Pausing and resuming makes the slideshow load again, and this time it finds one
            // slide.
            controller.pause().resume();
            RecyclerView grid = list(screen, R.id.fs_list, 1);
            assertEquals("Slide: Our logo", row(grid, 0).findViewById(R.id.fsi_image).getContentDescription().toString());
        } finally {
            own.stop();
        }
    }

    @Test
    public void hostedWebPageGetsTheAppsParametersAndTheUsersToken() throws Exception {
        UserSession[] session = new UserSession[1];
        // Signs in with LoginRequest straight at the server and sets the session before openMain,
        // so the main screen starts signed in.
        new LoginRequest.Builder().withContext(RuntimeEnvironment.getApplication()).withUrl(server.getBaseUrl() + "/accounts/login")
                .withUsername("alice@example.com").withPassword("alice123")
                .withListener(s -> session[0] = s).withErrorListener(e -> { throw new AssertionError(e); })
                .build().sendRequest();
        idleUntil(() -> session[0] != null);
        MeridianApplication.setUserSession(session[0]);
        openMain();

        String info = server.getBaseUrl() + "/web/info.html";
        // The true flag asks for the user's token to be sent with the page.
        WebViewFragment screen = open(Link.forWebPageWithEmbed("Visitor Info", info, Link.Mode.HOSTED, true), WebViewFragment.class);
        WebView view = screen.getView().findViewById(R.id.fwv_webview);
        Uri loaded = Uri.parse(shadowOf(view).getLastLoadedUrl());
        assertEquals("/web/info.html", loaded.getPath());
        assertEquals("app1", loaded.getQueryParameter("appid"));
        // The colors are the current app theme's hex values, as the app formats them.
        assertEquals(MeridianApplication.getCurrentApp().getTheme().getPrimaryColorHex(), loaded.getQueryParameter("primary_color"));
        assertEquals(MeridianApplication.getCurrentApp().getTheme().getSecondaryColorHex(), loaded.getQueryParameter("secondary_color"));
        assertEquals("7", loaded.getQueryParameter("app_level"));
        // device_id's value varies, so only its presence is checked.
        assertNotNull(loaded.getQueryParameter("device_id"));
        assertEquals("Bearer " + session[0].getAccessToken(), shadowOf(view).getLastAdditionalHttpHeaders().get("Authorization"));

        // A page that does not ask for the token gets none.
        LinkViewEvent.of(Link.forWebPage("Visitor Info", info, Link.Mode.HOSTED)).post();
        // Pending transactions run at once, so the new fragment's web view can be found by id.
        main.getSupportFragmentManager().executePendingTransactions();
        assertNull(shadowOf((WebView) main.findViewById(R.id.fwv_webview)).getLastAdditionalHttpHeaders().get("Authorization"));
        // Signed out, the page that asks for it comes back without one.
        MeridianApplication.setUserSession(null);
        // Back returns to the page that asks for the token. With the session cleared, it loads
        // without one.
        main.onBackPressed();
        main.getSupportFragmentManager().executePendingTransactions();
        assertNull(shadowOf((WebView) main.findViewById(R.id.fwv_webview)).getLastAdditionalHttpHeaders().get("Authorization"));
    }

    @Test
    public void aMailLinkOnAWebPageWithoutAMailAppShowsAnError() throws Exception {
        openMain();
        WebViewFragment screen = open(Link.forWebPage("Visitor Info", server.getBaseUrl() + "/web/info.html", Link.Mode.HOSTED), WebViewFragment.class);
        WebView view = screen.getView().findViewById(R.id.fwv_webview);
        // With checkActivities on, Robolectric refuses to start an activity nothing handles, as on
        // a device with no mail app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // true means the web view client handled the mailto link itself, here by showing the error
        // dialog.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mailto:info@example.com"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
