/*
 * Hosts the screens of an open location. Links arrive either from the launching intent (a deep
 * link URI or a LINK extra) or as LinkViewEvents on the bus, and screenFor turns each one into a
 * fragment in main_content. A null fragment means the link was handled some other way, or that
 * there is nothing to show. Bus events drive the bottom sheet, the toolbar's subtitle and title,
 * and the progress indicator. An EditorKeyEvent records the map currently shown, which the search
 * screen then uses. The toolbar's search item is shown or hidden whenever the menu is built or the
 * back stack changes.
 */
package com.valrorio.appviewer.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.ClearEvent;
import com.valrorio.appviewer.events.ConditionalPairEvent;
import com.valrorio.appviewer.events.EditorKeyEvent;
import com.valrorio.appviewer.events.EmptyEvent;
import com.valrorio.appviewer.events.FriendLocationEvent;
import com.valrorio.appviewer.events.IndexChangeEvent;
import com.valrorio.appviewer.events.LinkViewEvent;
import com.valrorio.appviewer.events.TextEvent;
import com.valrorio.appviewer.events.NamedFlagEvent;
import com.valrorio.appviewer.events.ToggleEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.LocationSharingException;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.utils.UrlParser;
import com.valrorio.appviewer.utils.StringUtils;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

import ca.senecacollege.navigate.R;

/**
 * The main screen of an open location: the toolbar, the drawer, the content screens that links
 * open, and the bottom sheet.
 */
public class MainActivity extends BaseActivity2 {
    /**
     * The drawer is closed whenever a link opens a screen.
     */
    private DrawerLayout drawer;
    /**
     * The bottom sheet starts hidden; onFriendLocationEvent sets its state afterwards.
     */
    private BottomSheetBehavior<View> sheet;
    /**
     * This stays null until onCreateOptionsMenu runs, so showSearch checks for it first.
     */
    private MenuItem searchItem;
    /**
     * Search prefers this map over the location's default map.
     */
    private EditorKey shownMapKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        // A tap on the title opens the map's floor picker.
        toolbar.setOnClickListener(v -> new EmptyEvent().post());
        drawer = findViewById(R.id.main_drawer);
        // The two zeros stand for the drawer's open and close description strings.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, 0, 0);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        sheet = BottomSheetBehavior.from(findViewById(R.id.main_sheet));
        sheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        sheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int state) {
                // Hidden is posted as the sheet's empty state, which the map takes as a tap beside its markers.
                IndexChangeEvent.ofIndex(state == BottomSheetBehavior.STATE_HIDDEN ? FriendLocationEvent.KIND_SHOW_EMPTY : state).post();
            }

            @Override
            public void onSlide(@NonNull View view, float offset) {
            }
        });
        // Popping or pushing a screen changes which fragment is on top, so the search item's
        // visibility is re-evaluated.
        getSupportFragmentManager().addOnBackStackChangedListener(this::showSearch);
        // On re-creation the fragment manager restores the drawer and the content itself. Adding
        // them again here would stack duplicate screens.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_drawer_container, new NavDrawerFragment())
                    .commit();
            showFirstScreen();
        }
    }

    private void showFirstScreen() {
        // This requires a current app to be set, because the title is read from it directly.
        setTitle(MeridianApplication.getCurrentApp().getAppInfo().getName());
        // A deep link URI takes precedence over the LINK extra. If neither is present, target is
        // null.
        Link target = getIntent().getData() != null ? linkFor(getIntent().getData()) : (Link) getIntent().getSerializableExtra("LINK");
        Fragment first = target != null ? screenFor(target) : null;
        // This falls back to the home screen when there is no target or the target yields no
        // fragment, for example a web page that opens outside the app.
        if (first == null) {
            first = screenFor(Link.home());
        }
        // Home can yield null as well when the location has no default map; the content area then
        // stays empty.
        if (first != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_content, first).commit();
        }
    }

    /**
     * A deep link's target: scheme://events/<id> (an event), a sharing link
     * scheme://meridian/sharing/locations/<appId>/<inviteKey> (the friends screen for the invite), or
     * scheme://<location>/<kind>/<id> such as navigate://campus-centre/page/p1.
     */
    static Link linkFor(Uri uri) {
        List<String> path = uri.getPathSegments();
        if ("events".equals(uri.getHost()) && path.size() == 1) {
            return Link.event(path.get(0), null);
        }
        if ((uri.getHost() + uri.getPath()).startsWith("meridian/sharing")) {
            String appId = UrlParser.parseSegmentAfter(uri.toString(), "locations");
            return Link.friends(appId == null ? null : UrlParser.parseSegmentAfter(uri.toString(), appId));
        }
        if (path.size() < 2) {
            return null;
        }
        try {
            // The first two segments are wrapped as {"link": "page/p1"} for Link.parseLink. The
            // host, which names the location, is not used.
            return Link.parseLink(new JSONObject().put("link", path.get(0) + "/" + path.get(1)));
        } catch (JSONException e) {
            return null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLinkViewEvent(LinkViewEvent event) {
        drawer.closeDrawers();
        Fragment screen = screenFor(event.getLink());
        // A null screen adds nothing to the back stack, so back still returns to the current
        // screen.
        if (screen != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_content, screen)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /** The screen that shows a link, or null where the link opens outside this activity. */
    private Fragment screenFor(Link link) {
        switch (link.getKind()) {
            case PAGE:
                // A page that needs login and has no session opens the account screen instead. The
                // account screen carries the page as its redirect.
                if (link.isRequiresLogin() && MeridianApplication.getUserProfile() == null) {
                    return screenFor(Link.accountWithRedirect(link));
                }
                // A page link without a type is shown as a default page.
                switch (link.getPageType() != null ? link.getPageType() : Page.Type.DEFAULT) {
                    case DEFAULT:
                    case POSTER:
                        return PageDetailFragment.newInstance(link.getId());
                    case LIST:
                        return PageListFragment.newInstanceForPage(link.getId());
                    case TABS:
                        return PageTabsFragment.newInstance(link.getId());
                    case SLIDESHOW:
                        return SlideshowFragment.newInstance(link.getId());
                    case EVENT_LIST:
                        return EventListFragment.newInstance(link.getId(), false);
                    case WEBPAGE:
                        // A hosted web page opens inside the app. Any other mode hands the URL to
                        // an outside viewer through ACTION_VIEW and returns null.
                        if (link.getMode() == Link.Mode.HOSTED) {
                            return WebViewFragment.newInstance(link.getUrl(), link.isRequiresLogin());
                        }
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.getUrl())));
                        return null;
                    default:
                        return null;
                }
            case EVENT:
                return EventDetailFragment.newInstance(link.getId(), link.getVenueId());
            case SEARCH:
                // The search is the map's: none where the location has no map.
                MapInfo defaultMap = MeridianApplication.getCurrentApp().getDefaultMap();
                // The map on screen wins over the default map, so a search covers the map the user
                // is looking at.
                EditorKey searchKey = shownMapKey != null ? shownMapKey : defaultMap != null ? defaultMap.getKey() : null;
                return searchKey != null ? SearchFragment.newInstance(searchKey) : null;
            case BEACONTAG:
                return TagListFragment.newInstance(link.getName(), link.getId());
            case BEACONTAG_LIST:
                return new LabelListFragment();
            case ACCOUNT:
                return AccountFragment.newInstance(link.getRedirectToLink());
            case PROFILE:
                // A profile link without an invite key opens the plain profile. With a key, the
                // link goes to the profile screen.
                return StringUtils.isNullOrEmpty(link.getInviteKey()) ? ProfileFragment.createInstance() : ProfileFragment.newInstance(link);
            case FRIENDS:
                // Invites land on the profile screen, which keeps the link until a profile exists;
                // with one, the invite is accepted and its sender becomes a friend.
                if (MeridianApplication.getCurrentUser() != null && !StringUtils.isNullOrEmpty(link.getInviteKey())) {
                    LocationSharing.shared().acceptInvite(link.getInviteKey(), new LocationSharing.Callback<Friend>() {
                        @Override
                        public void onSuccess(Friend friend) {
                        }

                        @Override
                        public void onError(LocationSharingException e) {
                            logger.warn("Error accepting the invite", e);
                        }
                    });
                }
                return ProfileFragment.newInstance(link);
            case MAP:
                // Directions to a friend open a map that follows the friend's key, with the link's
                // destination passed along.
                if (link.getDestination() instanceof DirectionsDestination.FriendPoint) {
                    return MapFragment.newFriendInstance(link.getMapKey(), ((DirectionsDestination.FriendPoint) link.getDestination()).getFriend().getKey(), link.getDestination());
                }
                return MapFragment.newInstance(link.getMapKey());
            case PLACEMARK:
            case SHOW_ON_MAP:
                // Both kinds open the map at the placemark that placemarkKey resolves.
                return MapFragment.newPlacemarkInstance(placemarkKey(link));
            case DIRECTIONS:
                // A link with a tag MAC routes to the tag. Otherwise it routes from the current
                // location to the link's placemark.
                if (link.getTagMac() != null) {
                    return MapFragment.newTagInstance(link.getMapKey(), link.getTagMac(), link.getDestination());
                }
                return MapFragment.newDirectionsInstance(MeridianApplication.getCurrentEditorKey(), DirectionsDestination.forPlacemarkKey(placemarkKey(link)));
            case NEAREST_AMENITY_TYPE:
                return MapFragment.newAmenityInstance(link.getMapKey(), link.getFacilityType(), link.getTitle());
            case ASSETBEACON:
                return MapFragment.newTagInstance(link.getMapKey(), link.getTagMac(), null);
            case HOME:
                // The location's map, where its licence includes maps; nothing otherwise.
                MapInfo map = MeridianApplication.getCurrentApp().getDefaultMap();
                return map != null ? MapFragment.newInstance(map.getKey()) : null;
            default:
                return null;
        }
    }

    /** The placemark a link names: its own, or its id on its map (or on the map its id names). */
    private static EditorKey placemarkKey(Link link) {
        // A link that carries a placemark uses that placemark's key. A link with a map key pairs
        // its id with that map. Otherwise PlacemarkSheetFragment.parseKey reads the id against the
        // current location's key.
        if (link.getPlacemark() != null) {
            return link.getPlacemark().getKey();
        }
        if (link.getMapKey() != null) {
            return new EditorKey(link.getId(), link.getMapKey());
        }
        return PlacemarkSheetFragment.parseKey(MeridianApplication.getCurrentEditorKey(), link.getId());
    }

    /** The toolbar's search, shown where the screen on top allows it. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        searchItem = menu.findItem(R.id.main_search);
        // Expanding the search item opens the search screen straight away with an empty query.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                search("");
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Returning true allows the item to collapse. Collapsing leaves the search screen
                // where it is.
                return true;
            }
        });
        SearchView search = (SearchView) searchItem.getActionView();
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Typing text opens the search screen. An empty query is passed on only if search
                // is already on top, so clearing the field elsewhere opens nothing.
                if (!query.isEmpty() || topScreen() instanceof SearchFragment) {
                    search(query);
                }
                return true;
            }
        });
        // The new item's visibility is set right away, before any back-stack change triggers it.
        showSearch();
        return true;
    }

    private void showSearch() {
        Fragment top = topScreen();
        if (searchItem != null) {
            // The search is the map's: none where the location has no map.
            searchItem.setVisible(MeridianApplication.getCurrentApp().getDefaultMap() != null
                    && (!(top instanceof BaseFragment) || ((BaseFragment) top).isSearchEnabled()));
        }
    }

    /** Opens the search screen unless it is on top, then hands it the query. */
    private void search(String query) {
        if (!(topScreen() instanceof SearchFragment)) {
            // On the main thread this reaches onLinkViewEvent, which commits the search screen
            // onto the back stack.
            LinkViewEvent.of(Link.search()).post();
            // The commit is run now, so the search screen is in place before the query goes out.
            // Otherwise the query would be posted before that screen exists.
            getSupportFragmentManager().executePendingTransactions();
        }
        NamedFlagEvent.of(query).post();
    }

    private Fragment topScreen() {
        return getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** The bottom sheet: a screen's details about what is selected on the map. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFriendLocationEvent(FriendLocationEvent event) {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_sheet);
        // Empty removes the sheet's content and hides the sheet. Hiding makes the sheet callback
        // post another empty event, which finds nothing left to remove.
        if (event.getKind() == FriendLocationEvent.KIND_SHOW_EMPTY) {
            if (current != null) {
                getSupportFragmentManager().beginTransaction().remove(current).commit();
            }
            sheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else if (event.getKind() == FriendLocationEvent.KIND_SHOW_SELECTED) {
            // Selection expands the sheet, and deselection collapses it. The content is left as it
            // is.
            sheet.setState(event.isSelected() ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            Fragment content = sheetFor(event);
            if (content != null) {
                // New content replaces the old and opens collapsed. An event that yields no
                // content leaves the sheet unchanged.
                getSupportFragmentManager().beginTransaction().replace(R.id.main_sheet, content).commit();
                sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }
    }

    /** The sheet for what the event names. */
    private Fragment sheetFor(FriendLocationEvent event) {
        // The checks run in order: placemark key, then amenity links, then tag, then friend. Only
        // an event with none of these gets the placeholder.
        if (event.getKey() != null) {
            return PlacemarkSheetFragment.newInstance(event.getName(), event.getKey());
        }
        if (event.getLinks() != null) {
            return AmenitiesSheetFragment.newInstance(event.getName(), event.getLinks(), event.isLinksExpanded());
        }
        if (event.getImageUrl() != null) {
            // A tag: its MAC travels as the image URL.
            return TagSheetFragment.newInstance(event.getName(), event.getImageUrl(), MeridianApplication.getCurrentEditorKey());
        }
        if (event.getFriend() != null) {
            return FriendSheetFragment.newInstance(event.getFriend().getFullName(), event.getFriend().getKey());
        }
        // The text of the current location's marker.
        return PlaceHolderSheetFragment.newInstance(event.getName(), event.getSubtitle());
    }

    /** The map's building and floor under the title; empty clears them. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConditionalPairEvent(ConditionalPairEvent event) {
        // For example, "Library" and "Level 2" read "Library – Level 2". An empty first part shows
        // "Level 2" alone, and an absent pair clears the subtitle.
        getSupportActionBar().setSubtitle(!event.isPresent() ? null
                : StringUtils.isNullOrEmpty(event.getFirst()) ? event.getSecond() : event.getFirst() + " \u2013 " + event.getSecond());
    }

    /** The map the map screen shows once rendered, or null when the location goes: searches look there. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEditorKeyEvent(EditorKeyEvent event) {
        shownMapKey = event.getKey();
    }

    /** A screen loading: the progress indicator shows while the toggle is on. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onToggleEvent(ToggleEvent event) {
        findViewById(R.id.main_progress).setVisibility(event.isEnabled() ? View.VISIBLE : View.GONE);
    }

    /** A screen's name (BaseFragment2.postTitle) is the toolbar title. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTextEvent(TextEvent event) {
        setTitle(event.getText());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClearEvent(ClearEvent event) {
        // Pops every back-stack entry, returning to the screen showFirstScreen placed.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Screens that ask through the activity hear the answer here.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // The answer goes to every fragment here, including the drawer and the sheet. Each
            // fragment checks the request code itself.
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.main_content);
        // The top content screen gets the first chance to handle back, for example to close
        // something it has open. Only if it declines does the activity pop the back stack or
        // finish.
        if (top instanceof BaseFragment && ((BaseFragment) top).handleBack()) {
            return;
        }
        super.onBackPressed();
    }
}
