/*
 * Hosts a MapView in a fragment and drives it from its arguments, its lifecycle and event-bus
 * messages. The static factories pack app, map, placemark, tag, friend, amenity, options and route
 * keys into the argument Bundle. onCreate unpacks them into fields, and onCreateView builds the
 * map and picks which map to load. onResume starts any pending directions request, a five-second
 * friend poll and an amenity search, and onPause stops them. MapView and TagStream callbacks keep
 * the selection fields, the stack of loaded map keys and the route state in step, post events that
 * describe the selection, and turn tag and friend updates into marker transactions on the current
 * map.
 */
package com.valrorio.appviewer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.senecacollege.navigate.R;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.AppEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.ConditionalPairEvent;
import com.valrorio.appviewer.events.EditorKeyEvent;
import com.valrorio.appviewer.events.EmptyEvent;
import com.valrorio.appviewer.events.FriendLocationEvent;
import com.valrorio.appviewer.events.IndexChangeEvent;
import com.valrorio.appviewer.events.LinkViewEvent;
import com.valrorio.appviewer.events.SelectedKeyEvent;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.ValidationUtils;
import com.valrorio.appviewer.utils.glide.CropCircleTransformation;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.appviewer.utils.lists.ListUtils;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.location.DefaultOrientationDetector;
import com.valrorio.meridian.location.LocationRequest;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianOrientation;
import com.valrorio.meridian.location.OrientationDetector;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.LocationSharingException;
import com.valrorio.meridian.maps.FlatPlacemarkMarker;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.maps.MapOptions;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.Marker;
import com.valrorio.meridian.maps.Transaction;
import com.valrorio.meridian.maps.directions.Directions;
import com.valrorio.meridian.maps.directions.Directions.DirectionsRequestListener;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.valrorio.meridian.maps.directions.DirectionsDestination.FriendPoint;
import com.valrorio.meridian.maps.directions.DirectionsDestination.PlacemarkKey;
import com.valrorio.meridian.maps.directions.DirectionsDestination.TagPoint;
import com.valrorio.meridian.maps.directions.DirectionsResponse;
import com.valrorio.meridian.maps.directions.DirectionsSource;
import com.valrorio.meridian.maps.directions.Route;
import com.valrorio.meridian.maps.directions.TransportType;
import com.valrorio.meridian.search.LocalSearch;
import com.valrorio.meridian.search.LocalSearchResponse;
import com.valrorio.meridian.search.LocalSearchResult;
import com.valrorio.meridian.search.SearchActivity;
import com.valrorio.meridian.tags.TagBeacon;
import com.valrorio.meridian.tags.TagMarker;
import com.valrorio.meridian.tags.TagStream;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MapFragment extends BaseFragment implements OrientationDetector.Listener,
        MapView.DirectionsEventListener,
        MapView.MapEventListener,
        MapView.MarkerEventListener,
        TagStream.Listener {


    private static final WhitelabelLogger logger= WhitelabelLogger.getLogger("MapFragment").withFeature(WhitelabelLogger.Feature.MAPS);

    /**
     * Masking with 0xFF keeps the request code in 0..255, inside the range a fragment may pass to
     * startActivityForResult. onActivityResult uses it to recognise the result of the search that
     * showSearch opens.
     */
    private static final int sourceRequestCode = "meridian.source_request".hashCode() & 0xFF;



    /**
     * Starts from the library's default options, hides the map label and levels control, and takes
     * the accent colour from the current app theme. newInstance and newDirectionsInstance use it,
     * and onCreateView falls back to it when neither the arguments nor saved state held options.
     */
    private static MapOptions defaultOptions() {
        MapOptions options = MapOptions.getDefaultOptions();
        options.HIDE_MAP_LABEL = true;
        options.HIDE_LEVELS_CONTROL = true;
        options.ACCENT_COLOR = MeridianApplication.getCurrentApp().getTheme().getPrimaryColor();
        return options;
    }

    //INSTANCE METHODS

    private class FriendsEvent extends AppEvent{
        FriendsEvent(List<Friend> updatedFriends){
            friends = updatedFriends;
        }
        List<Friend> friends;
        public List<Friend> getFriends(){ return friends; }
    }

    /**
     * Stays null until onCreate reads it from the arguments or from saved state; onCreateView
     * fills in defaults if it is still null.
     */
    private MapOptions options = null;

    /**
     * App, map and placemark keys read in onCreate. mapKey is later overwritten in
     * onMapRenderFinish with the map actually shown, and the amenity search compares results
     * against it.
     */
    private EditorKey appKey;
    private EditorKey mapKey;
    /**
     * Placemark to single out on the map. It comes from the arguments, from a one-hit amenity
     * search or from a SelectedKeyEvent, and while it is set, markerForPlacemark and the
     * tag-display checks treat the map as focused on that placemark.
     */
    private EditorKey placemarkKey;

    /**
     * Set by onExpandPickerEvent and cleared by the next empty-sheet IndexChangeEvent, so that one
     * event does not deselect the current marker.
     */
    private boolean suppressMapClick;

    private MapView mapView;

    //MAPVIEW SELECTED THINGS
    private FriendMarker selectedFriendMarker;
    /**
     * Tag markers built by onTagsUpdated, looked up by the TagBeacon objects the stream delivers
     * so an existing marker is moved rather than recreated. onMapLoadStart empties it because the
     * stream is rebuilt for each map.
     */
    private final HashMap<TagBeacon, TagBeaconMarker> tagMarkers = new HashMap<TagBeacon, TagBeaconMarker>();
    /**
     * May hold the enlarged copy built by markerForSelectedMarker rather than an entry of
     * tagMarkers; onTagsUpdated moves it along with its tag.
     */
    private TagBeaconMarker selectedTagMarker = null;

    /**
     * True when a tag MAC was supplied. It lets onTagsUpdated switch to the tag's map for the
     * first matching update only; that first match clears it whether or not a switch happens.
     */
    private boolean pendingTagMove = false;

    /**
     * History of loaded maps: onMapLoadFinish appends the key of each map that finishes loading,
     * handleBack walks it backwards and onCreateView resumes from its last entry.
     */
    private LinkedList<EditorKey> mapKeyStack = new LinkedList<>();
    /**
     * Placemark whose details the sheet is showing; set in onMarkerSelect, cleared in
     * onMarkerDeselect, and one of the selections that makes an empty-sheet event click the map.
     */
    private Placemark selectedPlacemark = null;

    //SEARCH THINGS
    private String amenityType;
    /**
     * Used as the title of the link list posted when the search does not find exactly one
     * placemark on this map.
     */
    private String amenityName;
    /**
     * Search started in onResume and cancelled and dropped in onPause.
     */
    private LocalSearch localSearch;

    //TAG STREAM
    private String tagMac;
    /**
     * Rebuilt on each map load and paused and resumed with the fragment; disposed in onDestroy or
     * when tags are not wanted.
     */
    private TagStream tagStream;

    //FRIENDS
    private String friendKey;

    /**
     * Current route and step. Both are restored from saved state, replaced by each completed
     * directions request, and read by updateOrientation to check the user's heading against the
     * active step.
     */
    private Route route;
    private int routeStepIndex = 0;

    /**
     * Explicit starting point from the arguments. When null, requestDirectionsTo asks for the
     * current location or, failing that, lets the user pick a start.
     */
    private DirectionsSource source;
    /**
     * Latest directions request; it is cancelled before each new one and rebuilt with a new
     * transport type when accessible paths are toggled.
     */
    private Directions directions;
    /**
     * Set when the MapView asks for a reroute, passed to the next Directions builder and then
     * cleared, so only that one request is marked as a reroute.
     */
    private boolean reroute = false;
    /**
     * True from the moment requestDirectionsTo runs until directions close, fail or a start-point
     * search returns. It blocks the picker from expanding, allows the wrong-orientation banner,
     * and lets tag and friend updates move a moving destination.
     */
    private boolean routing;
    /**
     * Friend being routed to; onRenderFriendsEvent copies fresh locations into it while routing.
     */
    private Friend routeFriend;
    /**
     * Destination waiting to be requested. It comes from the arguments, or is kept when a request
     * is made while the fragment has no activity, and onResume requests it.
     */
    private DirectionsDestination pendingDestination;
    /**
     * Current-location lookup for a route start; while it runs, further requestDirectionsTo calls
     * return early, and onStop cancels it.
     */
    private LocationRequest locationRequest;
    /**
     * Tag destination being routed to; onTagsUpdated feeds it the tag's newest location while
     * routing.
     */
    private TagPoint tagPoint;

    /**
     * The detector compares the latest location and orientation with the current route step and
     * reports back through onOrientationRight and onOrientationWrong.
     */
    private OrientationDetector orientationDetector;
    private MeridianLocation lastLocation;
    private MeridianOrientation lastOrientation;

    private Timer friendsTimer;
    private TimerTask friendsTimerTask;
    private int unusedCount = 0;
    //we'll store the last rendered friends event
    private List<Friend> friends = new ArrayList<>();
    //only can exist if the person is in the same event/floor as you.
    private Map<String, Marker> friendMarkers = new HashMap<>();


    /**
     * Map fragment with default options; the map key must have a parent app key.
     */
    public static MapFragment newInstance(EditorKey mapKey) {
        return MapFragment.newInstanceWithOptions(mapKey, MapFragment.defaultOptions());
    }
    /**
     * Map fragment that searches for an amenity on resume. The map key is optional but, if given,
     * must have a parent app key; the amenity type is required and stored by enum name, which
     * onCreate reads back as a String for the search query.
     */
    public static MapFragment newAmenityInstance(EditorKey mapKey, Facility.Type amenityType, String amenityName) {
        MapFragment fragment = new MapFragment();
        Bundle args = fragment.getArguments();
        if (args == null) { args = new Bundle(); }
        if (mapKey != null) {
            if (mapKey.getParent() == null) {
                throw new IllegalArgumentException("MapKey must must have parent.");
            }
            args.putSerializable("meridian.MapKey", mapKey);
            args.putSerializable("meridian.AppKey", mapKey.getParent());
        }
        if (amenityType == null){
            throw new IllegalArgumentException("Amenity must not be null");
        }
        args.putSerializable("meridian.AmenityKey", amenityType.name());
        args.putSerializable("meridian.AmenityNameKey", amenityName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Throws unless the map key and its parent app key are both present; options are stored only
     * when non-null, and onCreateView supplies defaults otherwise.
     */
    public static MapFragment newInstanceWithOptions(EditorKey mapKey, MapOptions options) {
        MapFragment fragment = new MapFragment();
        Bundle args = fragment.getArguments();
        if (args == null) { args = new Bundle(); }
        if (mapKey == null || mapKey.getParent() == null) {
            throw new IllegalArgumentException("MapKey must not be null and must have parent.");
        }
        args.putSerializable("meridian.MapKey", mapKey);
        args.putSerializable("meridian.AppKey", mapKey.getParent());
        if (options != null) {
            args.putSerializable("meridian.mapOptions", options);
        }
        fragment.setArguments(args);
        
        return fragment;
    }

    /**
     * Route from the user's current location, since no source is passed, to the destination, using
     * default options.
     */
    public static MapFragment newDirectionsInstance(EditorKey appKey, DirectionsDestination destination) {
        return MapFragment.newRouteInstance(appKey, null, destination, MapFragment.defaultOptions());
    }


    /**
     * Stores a route request for onResume to start. A placemark destination also fixes the map to
     * the placemark's parent. A null source leaves the start to the current location or the user's
     * search. The app key and destination are required.
     */
    public static MapFragment newRouteInstance(EditorKey appKey, DirectionsSource source, DirectionsDestination destination, MapOptions options) {
        MapFragment fragment = new MapFragment();
        Bundle args = fragment.getArguments();
        if (args == null) { args = new Bundle(); }
        if (appKey == null) {
            throw new IllegalArgumentException("appKey must not be null.");
        }
        args.putSerializable("meridian.AppKey", appKey);
        if (destination instanceof PlacemarkKey) {
            EditorKey mapKey = ((PlacemarkKey) destination).getPlacemarkKey().getParent();
            args.putSerializable("meridian.MapKey", mapKey);
        }
        if (options != null) {
            args.putSerializable("meridian.mapOptions", options);
        }
        if (source != null) {
            args.putSerializable("meridian.FromKey", source);
        }
        if (destination == null) {
            throw new IllegalArgumentException("pendingDestination must not be null.");
        }
        args.putSerializable("meridian.PendingDestinationKey", destination);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Map fragment that follows one tag by MAC; the map key is optional, and the pending
     * destination, if given, is requested on resume.
     */
    public static MapFragment newTagInstance(EditorKey mapKey, String tagMac, DirectionsDestination pendingDestination) {
        MapFragment fragment = new MapFragment();
        Bundle args = fragment.getArguments();
        if (args == null) { args = new Bundle(); }
        if (mapKey != null) {
            if (mapKey.getParent() == null) {
                throw new IllegalArgumentException("MapKey must must have parent.");
            }
            args.putSerializable("meridian.MapKey", mapKey);
            args.putSerializable("meridian.AppKey", mapKey.getParent());
        }
        if (tagMac == null){
            throw new IllegalArgumentException("tag must not be null");
        }
        args.putSerializable("meridian.TagMacKey", tagMac);

        if (pendingDestination != null) {
            args.putSerializable("meridian.PendingDestinationKey", pendingDestination);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the placemark key is stored; onCreate takes the map and app keys from its parent and
     * grandparent.
     */
    public static MapFragment newPlacemarkInstance(EditorKey placemarkKey) {
        MapFragment fragment = new MapFragment();
        Bundle args = fragment.getArguments();
        if (args == null) { args = new Bundle(); }
        if (placemarkKey == null) {
            throw new IllegalArgumentException("placemarkKey must not be null");
        }
        args.putSerializable("meridian.PlacemarkKey", placemarkKey);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Map fragment that selects a friend by key once that friend's marker is updated on this map;
     * the map key is optional.
     */
    public static MapFragment newFriendInstance(EditorKey mapKey, String friendKey, DirectionsDestination pendingDestination) {
        MapFragment fragment = new MapFragment();
        Bundle args = fragment.getArguments();
        if (args == null) { args = new Bundle(); }
        if (mapKey != null) {
            if (mapKey.getParent() == null) {
                throw new IllegalArgumentException("MapKey must must have parent.");
            }
            args.putSerializable("meridian.MapKey", mapKey);
            args.putSerializable("meridian.AppKey", mapKey.getParent());
        }
        if (friendKey == null){
            throw new IllegalArgumentException("Friend must not be null");
        }
        args.putSerializable("meridian.FriendKey", friendKey);

        if (pendingDestination != null) {
            args.putSerializable("meridian.PendingDestinationKey", pendingDestination);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads every argument into fields before the view exists. Route state comes from saved state,
     * and argument source and destination are used only when no route was restored, so recreating
     * a fragment mid-route does not request the route again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appKey = (EditorKey) getArguments().getSerializable("meridian.AppKey");
        mapKey = (EditorKey) getArguments().getSerializable("meridian.MapKey");
        placemarkKey = (EditorKey) getArguments().getSerializable("meridian.PlacemarkKey");
        // A placemark key overrides any app or map argument: its parent is the map and its
        // grandparent the app.
        if (placemarkKey != null) {
            appKey = placemarkKey.getParent().getParent();
            mapKey = placemarkKey.getParent();
        }

        tagMac = (String) getArguments().getSerializable("meridian.TagMacKey");
        if (!Strings.isNullOrEmpty(this.tagMac)){
            pendingTagMove = true;
        }

        friendKey = (String)getArguments().getSerializable("meridian.FriendKey");

        amenityType = (String)getArguments().getSerializable("meridian.AmenityKey");
        amenityName = (String)getArguments().getSerializable("meridian.AmenityNameKey");

        options = (MapOptions) getArguments().getSerializable("meridian.mapOptions");

        if (savedInstanceState != null) {
            route = (Route) savedInstanceState.getSerializable("meridian.RouteKey");
            routeStepIndex = savedInstanceState.getInt("meridian.RouteStepKey", 0);
            reroute = savedInstanceState.getBoolean("meridian.RouteReroute", false);

            // Options saved in onSaveInstanceState take precedence over the argument options.
            MapOptions savedOptions = (MapOptions) savedInstanceState.getSerializable("meridian.mapOptions");
            if (savedOptions != null) {
                options = savedOptions;
            }
        }

        if (route == null) {
            if (getArguments().getSerializable("meridian.FromKey") != null) {
                source = (DirectionsSource) getArguments().getSerializable("meridian.FromKey");
            }
            if (getArguments().getSerializable("meridian.PendingDestinationKey") != null) {
                pendingDestination = (DirectionsDestination) getArguments().getSerializable("meridian.PendingDestinationKey");
            }
        }

        // The detector is created here but only consulted once a route exists.
        orientationDetector = new DefaultOrientationDetector();
        orientationDetector.setListener(this);
    }

    /**
     * onMapLoadFinish pushes every loaded map, so the top entry is the map on screen. Popping it
     * exposes the previous map, which is loaded and then popped too, because loading it will push
     * it again. With the stack [A, B], back gives [A], loads A and leaves [] until A finishes and
     * becomes [A]. An empty stack throws NoSuchElementException and falls back to the default back
     * handling.
     */
    @Override
    protected boolean handleBack() {
        if(mapKeyStack != null && !mapKeyStack.isEmpty()){
            mapKeyStack.removeLast();
        }

        try {
            EditorKey lastMapKey = mapKeyStack.getLast();
            if (mapView != null) {
                mapView.setMapKey(lastMapKey);
            }
            mapKeyStack.removeLast();
            return true;
        } catch (NoSuchElementException e){
            return super.handleBack();
        }
    }

    @Override
    protected ChangeToolbarEvent getToolbarEvent() {
        return ChangeToolbarEvent.create(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    /**
     * Inflates the map layout, attaches this fragment as the MapView's listeners, and settles the
     * app key, map key and options before loading a map.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        try {
            v = inflater.inflate(R.layout.fragment_map, container, false);
        } catch (InflateException e) {
            // Walks the cause chain to its deepest throwable, since the OpenGL failure can be
            // wrapped by several layers of inflation exceptions.
            Throwable ex = e.getCause();
            Throwable cause = null;
            while (ex != null) {
                cause = ex;
                ex = ex.getCause();
            }
            if (cause instanceof MapView.OpenGLNotSupportedException) {
                // OpenGL is not supported on this device, so remove this fragment instead of showing the map.
                getFragmentManager().beginTransaction()
                        .remove(this)
                        .commitAllowingStateLoss();
            } else {
                throw e;
            }
        }
        // Only reached with a null view when the fragment removed itself above; the fields below
        // are then left unset.
        if (v == null) { return null; }
        mapView = (MapView) v.findViewById(R.id.fm_mapview);
        mapView.setMapEventListener(this);
        mapView.setDirectionsEventListener(this);
        mapView.setMarkerEventListener(this);
        if (appKey == null) {
            // Without an app key from the arguments, the current app's id is used.
            appKey = EditorKey.forApp(MeridianApplication.getCurrentAppId());
        }
        mapView.setAppKey(appKey);
        // When the view is recreated, the last map in the history wins over the argument map; it
        // is popped because onMapLoadFinish will push it again.
        if (mapKeyStack.size() > 0){
            mapKey = mapKeyStack.getLast();
            mapKeyStack.removeLast();
        }
        if (mapKey == null) {
            // Falls back to the app's default map; mapKey can stay null if the app has none.
            MapInfo defaultMap = MeridianApplication.getCurrentApp().getDefaultMap();
            if (defaultMap != null) {
                mapKey = defaultMap.getKey();
            }
        }

        if (options == null) {
            options = defaultOptions();
        }
        // Options are applied before the map key so the first load already uses them.
        mapView.setOptions(options, MeridianApplication.loadCurrentApp(false).getAppInfo().getKey());
        mapView.setMapKey(mapKey);

        return v;
    }

    /**
     * The MapView is destroyed and nulled, which is why most callbacks here check mapView for null
     * first.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }

        if (tagStream != null){
            tagStream.dispose();
        }
    }

    /**
     * Route, step and reroute flag are saved only while a route is shown on the map. The options
     * saved are the fragment's own, or the MapView's when the fragment has none.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mapView != null && mapView.getRoute() != null) {
            outState.putSerializable("meridian.RouteKey", mapView.getRoute());
            outState.putInt("meridian.RouteStepKey", mapView.getRouteStepIndex());
            outState.putBoolean("meridian.RouteReroute", reroute);
        }

        MapOptions optionsToSave = options;
        if (optionsToSave == null && mapView != null) {
            optionsToSave = mapView.getOptions();
        }
        outState.putSerializable("meridian.mapOptions", optionsToSave);
    }

    @Override
    public void onStop(){
        super.onStop();

        if (locationRequest != null && locationRequest.isRunning()) {
            locationRequest.cancel();
        }

    }

    /**
     * Handles the start-point search that showSearch opens. On success, the chosen placemark
     * becomes the source: an invalid placemark is referred to by key, any other by its map and x,
     * y point. Closing the search while a destination is pending pops the back stack when there is
     * an entry. For this request code, routing is cleared and the MapView is told the request was
     * canceled whatever the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == sourceRequestCode) {
            routing = false;
            if (resultCode == Activity.RESULT_OK) {
                DirectionsDestination destination = (DirectionsDestination) data.getSerializableExtra("meridian.PendingDestinationKey");
                Placemark placemark = SearchActivity.getSearchResult(data).getPlacemark();
                requestDirectionsFrom(destination,
                        placemark.isInvalid()
                                ? DirectionsSource.forPlacemarkKey(placemark.getKey())
                                : DirectionsSource.forMapPoint(placemark.getKey().getParent(), new PointF(placemark.getX(), placemark.getY())));
            } else if (resultCode == SearchActivity.RESULT_CLOSED && pendingDestination != null && getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStackImmediate();
            }
            if (mapView != null) {
                mapView.onDirectionsRequestCanceled();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing without a MapView, as when OpenGL was unavailable. Otherwise it starts any
     * pending route, from the stored source or from the current location, and if routing was left
     * set without a pending destination it closes the directions.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mapView == null) { return; }

        postTitle(getString(R.string.maps));

        mapView.onResume();
        if (pendingDestination != null) {
            if (source != null) {
                requestDirectionsFrom(pendingDestination, source);
            } else {
                requestDirectionsTo(pendingDestination);
            }
        } else if (routing) {
            onDirectionsClosed();
        }

        // Friend polling runs only when location sharing is enabled for the app, a sharing user
        // exists and the upload service is running. The first fetch runs immediately and then
        // every 5000 ms on the timer thread; each result is posted as a FriendsEvent for
        // onRenderFriendsEvent.
        if (MeridianApplication.getCurrentApp().isLocationSharingEnabled()
                && MeridianApplication.getLocationSharingUser() != null
                && LocationSharing.shared().isUploadingServiceRunning()
                ){

            friendsTimer = new Timer();
            friendsTimerTask = new TimerTask() {
                @Override
                public void run() {
                    LocationSharing.shared().getFriends(new LocationSharing.Callback<List<Friend>>(){

                        void handleFriends(List<Friend> list) {
                            new FriendsEvent(list).post();
                        }

                        @Override
                        public void onError(LocationSharingException e) {
                            logger.info("Error retrieving friends", e);
                        }

                        @Override
                        public void onSuccess(List<Friend> result) {
                            handleFriends(result);
                        }
                    });

                }
            };
            friendsTimer.schedule(friendsTimerTask, new Date(), 5000);
        }

        if (amenityType != null){

            MeridianLocation location = null;
            // The last fix is used only if it is less than 60 s old, that is 60 * 1000 ms.
            // Otherwise the search is centred on the middle of the current map once it has
            // loaded (before that it has no location). For example, a 2000×1000 map gives the
            // point (1000, 500).
            if (lastLocation != null && lastLocation.getMapKey() != null && lastLocation.getAgeMillis() < 60 * 1000) {
                location = lastLocation;
            } else if (mapView.getMapInfo() != null) {
                // Try for a simulated "last location" based on the center of the map view.
                location = new MeridianLocation();
                location.setMap(mapView.getMapKey());
                location.setPoint(new PointF((float)(mapView.getMapInfo().getWidth() / 2d), (float)(mapView.getMapInfo().getHeight() / 2d)));
            }

            // The query limits results to placemarks of the amenity type that are published on a
            // map, at most 10, near the chosen location, which may be null.
            localSearch = new LocalSearch.Builder()
                    .setApp(MeridianApplication.getAppKey())
                    .setQuery("type=" + amenityType + " AND (kind:placemark AND is_map_published=true)")
                    .setLimit(10)
                    .setLocation(location)
                    .setListener(new LocalSearch.LocalSearchListener(){
                        // Accumulated by onSearchComplete: placemarks on the current map, and
                        // links split between the current map and other maps.
                        List<Placemark> placemarks = new ArrayList<>();
                        ArrayList<Link> mapLinks = new ArrayList<>();
                        ArrayList<Link> otherLinks = new ArrayList<>();

                        @Override
                        public void onSearchComplete(LocalSearchResponse response) {
                            // Results without a placemark are skipped; the rest are sorted by
                            // whether the placemark's parent map id equals the current mapKey's
                            // id.
                            for (LocalSearchResult result : response.getResults()) {
                                if(result.getPlacemark() == null){
                                    continue;
                                }
                                ArrayList<Link> links = null;
                                String parentId = result.getPlacemark().getKey().getParent().getId();
                                if(parentId.equals(MapFragment.this.mapKey.getId())){
                                    placemarks.add(result.getPlacemark());
                                    links = mapLinks;
                                } else {
                                    links = otherLinks;
                                }
                                links.add(Link.fromSearchResult(result));
                            }

                            // Exactly one hit on this map is selected directly through
                            // onPlacemarksLoadFinish. Two or more post a list of this map's links,
                            // flagged true. None posts the links on other maps, flagged false,
                            // which may be an empty list.
                            if(placemarks.size() == 1){
                                placemarkKey = placemarks.get(0).getKey();
                                MapFragment.this.onPlacemarksLoadFinish();
                            } else {
                                FriendLocationEvent event;
                                if(placemarks.size() > 1){
                                    event = FriendLocationEvent.ofLinks(amenityName, mapLinks, true);
                                } else {
                                    event = FriendLocationEvent.ofLinks(amenityName, otherLinks, false);
                                }
                                event.post();
                            }
                        }

                        @Override
                        public void onSearchError(Throwable e) {
                            logger.info("local search error: " +e);
                        }
                    })
                    .build();
            localSearch.start();
        }

        // A stream paused in onPause resumes here; it is created in onMapLoadStart, so it is still
        // null on the first resume.
        if(tagStream != null){
            tagStream.startUpdatingTags();
        }

    }

    /**
     * Stops everything onResume started: map rendering, the friend timer and task, tag updates and
     * the amenity search. It then posts an empty ConditionalPairEvent, the counterpart of the
     * group and map name pair that notifyMapChanged posts.
     */
    @Override
    public void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }

        super.onPause();

        if(friendsTimer != null){
            friendsTimer.cancel();
            friendsTimer = null;
        }

        if(friendsTimerTask != null){
            friendsTimerTask.cancel();
            friendsTimerTask = null;
        }

        if(tagStream != null){
            tagStream.stopUpdatingTags();
        }

        if(localSearch != null){
            localSearch.cancel();
            localSearch = null;
        }

        ConditionalPairEvent.empty().post();
    }

    // Selects the marker of the requested placemark and scrolls the map to it.
    @Override
    public void onPlacemarksLoadFinish() {
        // Needs a target placemark key, a map and its markers; any of them missing leaves the map
        // as it is.
        if(placemarkKey == null || mapView == null || mapView.getAllMarkers() == null){
            return;
        }
        for (Marker marker : mapView.getAllMarkers()) {
            Placemark placemark = mapView.getAssociatedPlacemark(marker);
            if (placemark != null && placemarkKey.equals(placemark.getKey())) {
                mapView.onMarkerClick(marker);

                // Builds a view-sized rect centred on the origin, passes it through the inverse of
                // the matrix getCurrentScreenToMapTransform returns, and moves it onto the marker
                // with x shifted 100 left. With an identity matrix, a 1000×800 view and a marker
                // at (2000, 1500), the rect is (1400, 1100)–(2400, 1900), leaving the marker 100
                // right of the scrolled-to centre.
                RectF screenBounds = new RectF(0, 0, mapView.getWidth(), mapView.getHeight());
                screenBounds.offset(-screenBounds.width() / 2.0f, -screenBounds.height() / 2.0f);
                Matrix mapTransform = new Matrix();
                mapView.getCurrentScreenToMapTransform().invert(mapTransform);
                mapTransform.mapRect(screenBounds);
                screenBounds.offset(marker.getPosition()[0] - 100, marker.getPosition()[1]);

                mapView.scrollToRect(screenBounds, true);

                break;
            }
        }
    }

    /**
     * Clears all routing state so friend and tag updates stop feeding a destination.
     * directionsListener as initialised below returns false from every method, so the MapView
     * still handles the error itself.
     */
    @Override
    public boolean onDirectionsError(Throwable e) {
        // Don't consume this event, let anyone listening know as well.
        routing = false;
        routeFriend = null;
        tagPoint = null;
        return directionsListener != null && directionsListener.onDirectionsError(e);
    }

    /**
     * Friend and tag destinations move, so their initial location is refreshed before the same
     * destination is requested again from a new current location; requestDirections passes the
     * reroute flag to the builder.
     */
    @Override
    public void onDirectionsReroute() {
        reroute = true;
        if (directions.getDestination() instanceof FriendPoint) {
            FriendPoint friendPointDestination = (FriendPoint) directions.getDestination();
            friendPointDestination.updateInitialLocation();
        } else if (directions.getDestination() instanceof TagPoint) {
            TagPoint tagPointDestination = (TagPoint) directions.getDestination();
            tagPointDestination.updateInitialLocation();
        }
        requestDirectionsTo(directions.getDestination());
    }

    /**
     * The index is kept only when the listener does not consume the change; updateOrientation then
     * checks that step.
     */
    @Override
    public boolean onRouteStepIndexChange(int routeStepIndex) {
        // Don't consume this event, let anyone listening know as well.
        if (directionsListener != null && directionsListener.onRouteStepIndexChange(routeStepIndex)) {
            return true;
        }

        this.routeStepIndex = routeStepIndex;
        return false;
    }

    /**
     * Rebuilds the current request from the old one with the transport type that matches the new
     * accessibility setting and recalculates it, so the route follows the toggle.
     */
    @Override
    public void onUseAccessiblePathsChange() {
        if (directionsListener != null) {
            directionsListener.onUseAccessiblePathsChange();
        }

        if (directions != null) {
            directions = new Directions.Builder(directions)
                    .setTransportType(isAccessibleMode() ? TransportType.ACCESSIBLE : TransportType.WALKING)
                    .build();
            directions.calculate();
        }
    }

    /**
     * Picks a destination by marker kind: a placemark, by key when invalid and by map point
     * otherwise; a friend with a known location; or a tag with a known location. Any other marker,
     * or a friend or tag without a location, starts nothing. It returns false even after starting
     * a request, leaving the click to the MapView as well.
     */
    @Override
    public boolean onDirectionsClick(Marker marker) {
        // Don't consume this event, let anyone listening know as well.
        if (directionsListener != null && directionsListener.onDirectionsClick(marker)) {
            return true;
        }

        if(mapView == null){
            return false;
        }

        DirectionsDestination pendingDest = null;
        Placemark placemark = mapView.getAssociatedPlacemark(marker);
        if(placemark != null){
            if(placemark.isInvalid()){
                pendingDest = DirectionsDestination.forPlacemarkKey(placemark.getKey());
            } else {
                EditorKey mapKey = placemark.getKey().getParent();
                pendingDest = DirectionsDestination.forMapPoint(mapKey, new PointF(placemark.getX(), placemark.getY()));
            }
        } else if(marker instanceof FriendMarker){
            FriendMarker fmarker = (FriendMarker)marker;
            routeFriend = fmarker.getFriend();
            if(routeFriend == null || routeFriend.getLocation() == null){
                return false;
            } else {
                pendingDest = DirectionsDestination.forFriend(routeFriend);
            }
        } else if(marker instanceof TagMarker){
            tagPoint = new TagPoint();
            TagMarker tmarker = (TagMarker)marker;
            TagBeacon tag = tmarker.getTagBeacon();
            tagPoint.setTag(tag);
            if(tag == null || tag.getLocation() == null){
                return false;
            } else {
                pendingDest = tagPoint;
            }
        } else {
            return false;
        }

        requestDirectionsTo(pendingDest);
        return false;
    }

    /**
     * Any running directions request is cancelled first. A lookup already in progress will deliver
     * its own start, so this call returns. Without an activity, the destination waits in
     * pendingDestination for onResume. Otherwise the friend or tag destination is remembered for
     * live updates and the MapView shows the request as started. If Bluetooth or location is off,
     * the user picks a start instead of a location lookup.
     */
    public void requestDirectionsTo(DirectionsDestination pendingDest){
        this.routing = true;

        if(this.directions != null){
            this.directions.cancel();
        }

        if(this.locationRequest != null && this.locationRequest.isRunning()){
            return;
        }
        source = null;

        if (this.getActivity() == null) {
            pendingDestination = pendingDest;
            return;
        }
        if(pendingDest instanceof FriendPoint){
            routeFriend = ((FriendPoint)pendingDest).getFriend();
        } else {
            routeFriend = null;
        }
        if(pendingDest instanceof TagPoint){
            tagPoint = (TagPoint)pendingDest;
        } else {
            tagPoint = null;
        }
        pendingDestination = null;

        if(mapView != null) {
            mapView.onDirectionsRequestStart();
        }

        /*
         *  Get the Location Request
         */
        if (!Dev.isBluetoothEnabled(this.getContext()) || !Dev.isLocationEnabled(this.getContext())){
            showSearch(pendingDest);
            return;
        }

        final DirectionsDestination destination = pendingDest;
        // A null fix or any error other than cancellation falls back to the start-point search; a
        // fix becomes a map-point source on the map where it was taken.
        locationRequest = LocationRequest.requestCurrentLocation(this.getActivity(), this.appKey, new LocationRequest.LocationRequestListener() {
            @Override
            public void onError(LocationRequest.ErrorType errorType) {
                if (errorType != LocationRequest.ErrorType.CANCELED){
                    MapFragment.this.showSearch(destination);
                }
            }

            @Override
            public void onResult(MeridianLocation location) {
                if (location == null){
                    MapFragment.this.showSearch(destination);
                    return;
                }
                MapFragment.this.requestDirectionsFrom(
                        destination,
                        DirectionsSource.forMapPoint(location.getMapKey(), location.getPoint()));
            }

        });
    }

    /**
     * The search hides the destination's exclusions, and the destination rides along in the intent
     * so onActivityResult can read it back from the result data under the same key.
     */
    private void showSearch(DirectionsDestination pendingDest){
        Intent intent = SearchActivity.createIntent(getActivity(), this.appKey, pendingDest == null ? null : pendingDest.getSearchExclusions());
        intent.putExtra("meridian.PendingDestinationKey", pendingDest);
        this.startActivityForResult(intent, sourceRequestCode);

    }

    /**
     * Protected entry point for a route with a known start; it delegates to requestDirections.
     */
    protected void requestDirectionsFrom(DirectionsDestination pendingDestination, DirectionsSource pendingSource) {
        requestDirections(pendingDestination, pendingSource);
    }

    /**
     * Without an activity only the destination is kept for onResume, which then asks for a start
     * again. Otherwise a new Directions is built for the app and destination with the current
     * transport type and reroute flag. Its callbacks update the MapView only while it exists, and
     * on completion the first route is taken and its step reset to 0.
     */
    private void requestDirections(DirectionsDestination pendingDest, DirectionsSource pendingSource) {
        if (this.directions != null) {
            this.directions.cancel();
        }

        if (this.getActivity() == null) {
            pendingDestination = pendingDest;
            return;
        }
        pendingDestination = null;

        directions = new Directions.Builder()
                .setAppKey(appKey)
                .setDestination(pendingDest)
                .setListener(new DirectionsRequestListener() {
                    @Override
                    public void onDirectionsRequestStart() {
                        if(mapView != null) { mapView.onDirectionsRequestStart(); }
                    }
                    @Override
                    public void onDirectionsRequestError(Throwable e) {
                        if(mapView != null) { mapView.onDirectionsRequestError(e);    }
                    }
                    @Override
                    public void onDirectionsRequestComplete(DirectionsResponse directionsResponse) {
                        MapFragment.this.route = directionsResponse.getRoutes().get(0);
                        MapFragment.this.routeStepIndex = 0;
                        if(mapView != null) { mapView.onDirectionsRequestComplete(directionsResponse); }
                    }
                    @Override
                    public void onDirectionsRequestCanceled() {
                        if(mapView != null) { mapView.onDirectionsRequestCanceled(); }
                    }
                })
                .setTransportType(isAccessibleMode() ? TransportType.ACCESSIBLE : TransportType.WALKING)
                .setReroute(reroute)
                .setSource(pendingSource)
                .build();

        // Cleared before calculating so only this request is marked as a reroute.
        reroute = false;
        directions.calculate();
    }

    /**
     * Drops the route from both fragment and map, resets the orientation detector and hides any
     * reorient banner, so later location updates no longer trigger checks.
     */
    @Override
    public boolean onDirectionsClosed() {
        routing = false;
        routeFriend = null;
        tagPoint = null;
        route = null;

        if (mapView != null) {
            mapView.setRoute(null, 0);
        }

        if (orientationDetector != null) {
            orientationDetector.reset();

            if (mapView != null) {
                mapView.hideBannerMessage(null);
            }
        }

        // Don't consume this event, let anyone listening know as well.
        return directionsListener != null && directionsListener.onDirectionsClosed();
    }

    @Override
    public boolean onDirectionsStart() {
        // Don't consume this event, let anyone listening know as well.
        return directionsListener != null && directionsListener.onDirectionsStart();
    }

    /**
     * Default listener that consumes nothing, so each forwarding callback above returns false
     * unless this field is replaced.
     */
    private MapView.DirectionsEventListener directionsListener = new MapView.DirectionsEventListener() {
        @Override
        public boolean onDirectionsError(Throwable e) {
            return false;
        }
        @Override
        public void onDirectionsReroute() { }
        @Override
        public boolean onRouteStepIndexChange(int stepIndex) {
            return false;
        }
        @Override
        public boolean onDirectionsClick(Marker marker) {
            return false;
        }
        @Override
        public boolean onDirectionsClosed() {
            return false;
        }
        @Override
        public boolean onDirectionsStart() {
            return false;
        }
        @Override
        public void onUseAccessiblePathsChange() { }
    };

    /**
     * False while there is no MapView; otherwise the MapView's accessibility setting for the
     * activity decides between accessible and walking routes.
     */
    private boolean isAccessibleMode() {
        return mapView != null && MapView.isAccessible(getActivity());
    }

    /**
     * Needs a route; routeStepIndex selects the step, and it is 0 after each new route and
     * restored from saved state.
     */
    private void updateOrientation() {
        if (orientationDetector != null && route != null) {
            orientationDetector.checkOrientation(lastLocation, lastOrientation, route.getSteps().get(routeStepIndex));
        }
    }


    /**
     * Ignored while routing. The sheet is emptied and the picker expanded, with suppressMapClick
     * set so the resulting empty-sheet event does not deselect the map.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onExpandPickerEvent(EmptyEvent event){
        if(mapView != null && !routing){
            // Expanding the picker changes the bottom sheet. This flag stops the next empty-sheet
            // state event from being taken as a map click that clears the selection.
            suppressMapClick = true;
            FriendLocationEvent.empty().post();
            mapView.expandPicker();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBottomSheetStateEvent(IndexChangeEvent event){
        // A hidden sheet arrives as its empty state. A single suppressed event is dropped and then
        // the flag is cleared.
        if(event.getIndex() == FriendLocationEvent.KIND_SHOW_EMPTY){
            // A map click, which lets the MapView deselect its marker and so reach
            // onMarkerDeselect, is sent only when a placemark, tag or friend is selected.
            if(mapView != null && !suppressMapClick &&
                    (selectedPlacemark != null || selectedTagMarker != null || selectedFriendMarker != null)) {
                mapView.onMapClick();
            }
            suppressMapClick = false;

        }
    }

    @Override
    public boolean onLocationButtonClick() {
        return false;
    }

    /**
     * Each new location or heading is stored and checked against the current route step.
     */
    @Override
    public void onLocationUpdated(MeridianLocation location) {
        lastLocation = location;
        updateOrientation();
    }

    @Override
    public void onOrientationUpdated(MeridianOrientation orientation) {
        lastOrientation = orientation;
        updateOrientation();
    }

    /**
     * The wrong-orientation banner is shown only while routing and visible; the right-orientation
     * message hides it.
     */
    @Override
    public void onOrientationRight() {
        if (mapView != null && isVisible()) {
            mapView.hideBannerMessage(getString(R.string.mr_reorient_finished));
        }
    }

    @Override
    public void onOrientationWrong() {
        if (mapView != null && isVisible() && routing) {
            mapView.showBannerMessage(getString(R.string.mr_reorient_yourself));
        }
    }

    /**
     * Posts the group and map name once the MapView has map info; before the map has loaded
     * nothing is posted.
     */
    private void notifyMapChanged() {
        if (mapView != null && mapView.getMapInfo() != null) {
            MapInfo mapInfo = mapView.getMapInfo();
            ConditionalPairEvent.of(mapInfo.getGroupName(), mapInfo.getName()).post();
        }
    }

    @Override
    public void onMapLoadStart() {
        // Moving to a different map than the last one loaded empties the sheet if it was showing a
        // placemark or amenity results.
        if(mapKeyStack.size() > 0 && mapView != null && !mapKeyStack.peekLast().equals(mapView.getMapKey())){
            if (selectedPlacemark != null || amenityType != null) {
                FriendLocationEvent.empty().post();
            }
        }

        if(this.friendMarkers != null){
            // Friend markers belong to one map, so they are dropped; the next friend poll adds
            // markers for the new map.
            this.friendMarkers.clear();
        }

        // Tags are streamed when the map is not focused on a placemark and tags are enabled, or
        // whenever a tag MAC is being followed. The stream covers the whole map, or only the one
        // tag across the app. In every other case the old stream is disposed.
        if((placemarkKey == null && Meridian.getShared().showTags()) || !Strings.isNullOrEmpty(tagMac)){ //tags
            if (tagStream != null){
                tagStream.stopUpdatingTags();
            }
            tagMarkers.clear();
            TagStream.Builder builder = new TagStream.Builder();
            if (Strings.isNullOrEmpty(tagMac)){
                builder.addMapKey(mapView.getMapKey());
            } else {
                builder.addTagMac(appKey, tagMac);
            }
            tagStream = builder.setListener(this).build();
            tagStream.startUpdatingTags();

        } else {
            if (tagStream != null) {
                tagStream.dispose();
            }
            tagStream = null;
        }
    }

    /**
     * The dialog is shown only while the fragment is attached, using the exception's message or a
     * generic invalid-map text; the map name event is posted either way.
     */
    @Override
    public void onMapLoadFail(Throwable throwable) {
        if (isAdded()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.wl_error))
                    .setMessage((throwable != null && !Strings.isNullOrEmpty(throwable.getLocalizedMessage())
                            ? throwable.getLocalizedMessage()
                            : getString(R.string.mr_error_invalid_map)
                    ))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.mr_ok, null)
                    .show();
        }
        notifyMapChanged();
    }

    /**
     * Appends the loaded map to the history that handleBack and onCreateView read.
     */
    @Override
    public void onMapLoadFinish() {

        if(mapView != null){
            mapKeyStack.add(mapView.getMapKey());
        }

        notifyMapChanged();
    }

    @Override
    public void onMapTransformChange(Matrix matrix) { }

    /**
     * Keeps mapKey equal to the map actually rendered, which may differ from the requested one
     * after tag or placemark navigation, and announces it on the bus.
     */
    @Override
    public void onMapRenderFinish() {
        mapKey = mapView.getMapKey();
        EditorKeyEvent.of(mapKey).post();
    }

    /**
     * Clears any friend or tag selection first. A placemark tap is ignored while a route is shown;
     * if the placemark links to another map, that map is loaded and the tap consumed, otherwise
     * its details go to the sheet. Tag and friend markers count only if this fragment created
     * them. The current-location marker posts its callout text. Callouts are hidden because the
     * sheet shows the details.
     */
    @Override
    public boolean onMarkerSelect(Marker marker) {

        this.selectedFriendMarker = null;
        this.selectedTagMarker = null;

        if(mapView == null){
            return false;
        }
        Placemark placemark = mapView.getAssociatedPlacemark(marker);
        if (placemark != null) {
            if(mapView.getRoute() != null){
                return false;
            }
            marker.setShowsCallout(false);

            final EditorKey mapKey = placemark.getRelatedMapKey();
            if (mapView != null && mapKey != null) {
                mapView.setMapKey(mapKey);
                return true;
            } else {
                FriendLocationEvent.ofPlacemark(placemark.getName(), placemark).post();
                selectedPlacemark = placemark;
            }
        } else if (marker instanceof TagBeaconMarker && tagMarkers.containsValue(marker)) {
            if(mapView.getRoute() != null){
                return false;
            }

            marker.setShowsCallout(false);

            TagBeaconMarker tmarker = (TagBeaconMarker)marker;
            TagBeacon tag = tmarker.getTagBeacon();

            FriendLocationEvent.ofImage(tag.getName(),tag.getMac()).post();

            selectedTagMarker = tmarker;
        } else if(marker instanceof FriendMarker && friendMarkers.containsValue(marker)){
            marker.setShowsCallout(false);

            FriendMarker fmarker = (FriendMarker)marker;
            this.selectedFriendMarker = fmarker;
            if(selectedFriendMarker.friend != null ){
                FriendLocationEvent.ofFriend(selectedFriendMarker.friend).post();
            }
        } else if (mapView.isCurrentLocationMarker(marker)) {
            marker.setShowsCallout(false);
            FriendLocationEvent.ofText(marker.getCalloutTitle(), marker.getCalloutDetails()).post();
        }

        return false;
    }

    /**
     * Empties the sheet and clears whichever selection field matches the marker kind; markers of
     * other kinds change nothing.
     */
    @Override
    public boolean onMarkerDeselect(Marker marker) {
        if(mapView == null){
            return false;
        }
        Placemark placemark = mapView.getAssociatedPlacemark(marker);
        if (placemark != null) {
            FriendLocationEvent.empty().post();
            selectedPlacemark = null;
        } else if(marker instanceof TagBeaconMarker && tagMarkers.containsValue(marker)){
            FriendLocationEvent.empty().post();
            selectedTagMarker = null;
        } else if(marker instanceof FriendMarker){
            FriendLocationEvent.empty().post();
            selectedFriendMarker = null;
        } else if (mapView.isCurrentLocationMarker(marker)) {
            FriendLocationEvent.empty().post();
        }

        return false;
    }

    /**
     * Opens a link for a placemark, by name and id, or for a tag, by title and MAC, and consumes
     * the click; other markers are left to the MapView.
     */
    @Override
    public boolean onCalloutClick(Marker marker) {
        if(mapView == null){
            return false;
        }
        Placemark placemark = mapView.getAssociatedPlacemark(marker);
        Link link = null;
        if (placemark != null) {
            link = Link.forPlacemark(placemark.getName(), placemark.getKey().getId());
        }
        else if(marker instanceof TagMarker){
            logger.info("Opening link to Tag fragment");
            TagBeacon tagBeacon = ((TagMarker) marker).getTagBeacon();
            link =  Link.assetBeacon(tagBeacon.getTitle(), tagBeacon.getMac());
        } else {
            return false;
        }

        LinkViewEvent.of(link).post();
        return true;
    }

    /**
     * Supplies the enlarged marker drawn for a selected friend or tag: size 60, a higher weight,
     * and not selectable under canBeSelected's size rule. It is remembered as the selection so
     * later updates can move it. Returns null when detached or for other markers.
     */
    @Override
    public Marker markerForSelectedMarker(Marker marker) {
        if(getContext() != null ) {
            if (marker instanceof FriendMarker) {
                FriendMarker fmarker = new FriendMarker(getActivity(), ((FriendMarker) marker).getFriend(), 60);
                fmarker.setPosition(marker.getPosition()[0], marker.getPosition()[1]);
                selectedFriendMarker = fmarker;
                return fmarker;
            } else if (marker instanceof TagBeaconMarker) {
                TagBeaconMarker tmarker = new TagBeaconMarker(getActivity(), ((TagBeaconMarker) marker).getTagBeacon(), 60);
                tmarker.setPosition(marker.getPosition()[0], marker.getPosition()[1]);
                selectedTagMarker = tmarker;
                return tmarker;
            }
        }
        return null;
    }

    @Override
    public Marker markerForPlacemark(Placemark placemark) {
        // Only the target placemark gets a custom marker: it is unhidden if needed and drawn flat
        // with weight 100; every other placemark gets null.
        if (placemarkKey != null && placemarkKey.equals(placemark.getKey()) && getContext() != null) {
            if (placemark.isHideOnMap()) {
                placemark.setHideOnMap(false);
            }
            Marker marker = new FlatPlacemarkMarker.Builder(getContext()).setPlacemark(placemark).build();
            marker.setWeight(100);
            return marker;
        }

        return null;
    }

    //TAG STREAM

    @Override
    public void onTagsUpdated(List<TagBeacon> tagBeacons) {
        logger.info("we got %s tags", tagBeacons.size());

        // Same condition onMapLoadStart uses to build the stream, checked again because showTags
        // or placemarkKey may have changed since.
        if(Strings.isNullOrEmpty(this.tagMac) && !(Meridian.getShared().showTags() && placemarkKey == null)){
            return;
        }
        logger.info("Showing them");


        Transaction.Builder builder = new Transaction.Builder().setType(Transaction.Type.UPDATE);
        TagBeaconMarker newMarker = null;
        boolean hasNewMarker = false;
        for(TagBeacon tag : tagBeacons){

            // When following one tag, other MACs are skipped. On the first matching update, a tag
            // on another map switches the map on the UI thread and stops this batch; the new map's
            // load rebuilds the stream.
            if (!Strings.isNullOrEmpty(tagMac)){
                if(tag.getMac() == null || !tag.getMac().equals(tagMac)){
                    continue;
                }

                if(tag.getLocation() != null && tag.getLocation().getMapKey() != null && !tag.getLocation().getMapKey().equals(mapKey) && pendingTagMove){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(mapView != null){
                                mapView.setMapKey(EditorKey.forMap(tag.getMapId(), appKey));
                            }
                        }
                    });
                    pendingTagMove = false;
                    break;
                }
                pendingTagMove = false;
            }

            //we're only showing tags that exist on the current map.
            if(tag.getMapId() != null && mapView != null && mapView.getMapKey() != null && !tag.getMapId().equals(mapView.getMapKey().getId())){
                continue;
            }
            if(Strings.isNullOrEmpty(tagMac) && tag.isControlTag()){
                continue; //if tag mac is not set, then ignore control tags completely.
            }

            // An unseen tag gets a new marker, which needs a context; a known tag's marker is
            // moved when its location has a point.
            TagBeaconMarker marker = tagMarkers.get(tag);
            if(marker == null){
                if(getContext() == null){
                    return;
                }
                marker = new TagBeaconMarker(getActivity(), tag);
                tagMarkers.put(tag, marker);
                hasNewMarker = true;
            } else {
                PointF point = null;
                if(tag.getLocation() != null){
                    point = tag.getLocation().getPoint();
                }
                if(point != null) {
                    marker.setPosition(point.x, point.y);
                    hasNewMarker = false;
                }
            }

            if(!Strings.isNullOrEmpty(tagMac)){
                newMarker = marker;
            }

            builder.addMarker(marker);

            // The enlarged selected copy is moved and committed along with its tag, since it is a
            // separate marker object.
            if (hasSelectedTag() && selectedTagMarker.getTagBeacon().getMac().equals(tag.getMac())){
                PointF point = null;
                if(tag.getLocation() != null){
                    point = tag.getLocation().getPoint();
                }
                if(point != null) {
                    selectedTagMarker.setPosition(point.x, point.y);
                    builder.addMarker(selectedTagMarker);
                }
            }

            //update the location of the tag being routed too.
            if(routing && tagPoint != null && tag.getMac() != null && tagPoint != null && tagPoint.getTag() != null && tag.getMac().equals(tagPoint.getTag().getMac())){
                tagPoint.updateLocation(tag.getLocation());
            }
        }

        // Commits all updates in one transaction. If the followed tag's marker was just created
        // and no route is active, it is selected and scrolled to on the UI thread, using the same
        // rect arithmetic as onPlacemarksLoadFinish.
        if(mapView != null && builder.getSize() > 0){
            mapView.commitTransaction(builder.build());
            //select the tracked tag when its marker was just created.

            if(hasNewMarker && newMarker != null && !routing){
                final TagBeaconMarker finalMarker = newMarker;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mapView != null) {
                            mapView.onMarkerClick(finalMarker);

                            RectF screenBounds = new RectF(0, 0, mapView.getWidth(), mapView.getHeight());
                            screenBounds.offset(-screenBounds.width() / 2.0f, -screenBounds.height() / 2.0f);
                            Matrix mapTransform = new Matrix();
                            mapView.getCurrentScreenToMapTransform().invert(mapTransform);
                            mapTransform.mapRect(screenBounds);
                            screenBounds.offset(finalMarker.getPosition()[0] - 100, finalMarker.getPosition()[1]);

                            mapView.scrollToRect(screenBounds, true);
                        }
                    }
                });
                selectedTagMarker = newMarker;
            }

        }
    }

    @Override
    public void onTagsRemoved(List<TagBeacon> tagBeacons) {
        // Uses the same display condition as onTagsUpdated; in follow mode only the followed MAC
        // is removed. Tags without a marker are skipped, and removing the selected tag first
        // deselects it through a map click.
        if(!Strings.isNullOrEmpty(tagMac) || (Meridian.getShared().showTags() && placemarkKey == null)){
            Transaction.Builder builder = new Transaction.Builder().setType(Transaction.Type.REMOVE);
            for(TagBeacon tag : tagBeacons){
                if(!Strings.isNullOrEmpty(tagMac) && !(tag.getMac().equals(tagMac))){
                    continue;
                }
                TagBeaconMarker marker = tagMarkers.get(tag);
                if (marker == null) continue;
                builder.addMarker(marker);
                if(mapView != null && hasSelectedTag() && selectedTagMarker.getTagBeacon().getMac().equals(tag.getMac())){
                    mapView.onMapClick();
                }
            }

            if(mapView != null){
                mapView.commitTransaction(builder.build());
            }

        }
    }

    /**
     * Null-safe check before comparing the selected tag's MAC.
     */
    private boolean hasSelectedTag(){
        return selectedTagMarker != null && selectedTagMarker.getTagBeacon() != null && selectedTagMarker.getTagBeacon().getMac() != null;
    }

    /**
     * Null-safe check before comparing the selected friend's key.
     */
    private boolean isFriendSelected(){
        return selectedFriendMarker != null &&
                selectedFriendMarker.friend != null &&
                selectedFriendMarker.friend.getKey() != null;
    }

    /**
     * Diffs the new list against the previous one in friends. Say the old list holds A and B and
     * the new one B and C, all on this map. A's marker is removed, without animation. C gets a new
     * marker. B's marker moves. The markers still on the map are then committed with a 250 ms
     * animation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRenderFriendsEvent(FriendsEvent event) {
        final List<Friend> updatedFriends = event.getFriends();

        // This guard clears the markers and returns; the next poll adds them again.
        if (mapView == null || mapView.getMapKey() == null || updatedFriends == null) {
            if (this.friendMarkers != null) {
                this.friendMarkers.clear();
            }
            return;
        }

        // friends that are gone or no longer share a location on this map
        List<Friend> removedFriends = ListUtils.filter(friends, new ListUtils.Predicate<Friend>() {
            @Override
            public boolean test(Friend friend) {
                return !updatedFriends.contains(friend)
                        || mapView != null && friend != null && !friend.isInSameMapAndSharing(mapView.getMapKey());
            }
        });

        List<Marker> markersToRemove = new ArrayList<>();
        for (Friend friend : removedFriends) {
            if (friendMarkers.get(friend.getKey()) != null) {
                markersToRemove.add(friendMarkers.get(friend.getKey()));
                friendMarkers.remove(friend.getKey());
            }
            if (mapView != null && friend != null && isFriendSelected() && selectedFriendMarker.friend.getKey().equals(friend.getKey())) {
                mapView.onMapClick();
            }
        }

        if (mapView != null && !markersToRemove.isEmpty()) {
            mapView.commitTransaction(new Transaction.Builder()
                    .setType(Transaction.Type.REMOVE)
                    .setAnimationDuration(0L)
                    .addMarkers(markersToRemove)
                    .build());
        }

        // Removed friends are taken out of the event's own list, which then becomes the stored
        // previous list.
        updatedFriends.removeAll(removedFriends);

        // friends on this map that don't have a marker yet
        List<Friend> addedFriends = ListUtils.filter(updatedFriends, new ListUtils.Predicate<Friend>() {
            @Override
            public boolean test(Friend friend) {
                return friendMarkers.get(friend.getKey()) == null && mapView != null && friend != null
                        && friend.isInSameMapAndSharing(mapView.getMapKey());
            }
        });
        for (Friend friend : addedFriends) {
            // A marker is created only when the friend's location map equals the shown map.
            if (mapView != null && friend != null && friend.getLocation() != null && friend.getLocation().getMapKey() != null
                    && friend.getLocation().getMapKey().equals(mapView.getMapKey())) {
                friendMarkers.put(friend.getKey(), new FriendMarker(getActivity(), friend));
            }
        }

        // friends that were already shown on this map
        List<Friend> movedFriends = ListUtils.filter(updatedFriends, new ListUtils.Predicate<Friend>() {
            @Override
            public boolean test(Friend friend) {
                return friends.contains(friend) && mapView != null && friend != null
                        && friend.isInSameMapAndSharing(mapView.getMapKey());
            }
        });
        for (Friend friend : movedFriends) {
            if (mapView != null && isFriendSelected() && selectedFriendMarker.friend.getKey().equals(friend.getKey())) {
                selectedFriendMarker.setPosition(friend.getLocation().getX().intValue(), friend.getLocation().getY().intValue());
                mapView.commitTransaction(new Transaction.Builder().setAnimationDuration(250L).addMarker(selectedFriendMarker).build());
            }
            ((FriendMarker) friendMarkers.get(friend.getKey())).friend.setLocation(friend.getLocation());
            friendMarkers.get(friend.getKey())
                    .setPosition(friend.getLocation().getX().intValue(), friend.getLocation().getY().intValue());
        }

        if (mapView != null && !friendMarkers.isEmpty()) {
            mapView.commitTransaction(new Transaction.Builder().setAnimationDuration(250L).addMarkers(friendMarkers.values()).build());
        }

        // The friend requested by key is selected on the UI thread the first time they appear
        // among the moved friends, and the key is then cleared so this happens once.
        if (friendKey != null) {
            for (Friend friend : movedFriends) {
                if (friend.getKey().equals(friendKey)) {
                    final Marker marker = friendMarkers.get(friend.getKey());
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mapView != null) {
                                mapView.onMarkerClick(marker);
                            }
                        }
                    });
                    friendKey = null;
                    break;
                }
            }
        }

        //update the location of the friend being routed to.
        if (routing && routeFriend != null) {
            for (Friend friend : movedFriends) {
                if (routeFriend != null && friend.getKey().equals(routeFriend.getKey())) {
                    routeFriend.setLocation(friend.getLocation());
                    break;
                }
            }
        }

        friends = updatedFriends;
    }

    /**
     * Selects the chosen placemark at once if its marker is already on the map; otherwise nothing
     * changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectPlacemarkEvent(SelectedKeyEvent event) {

        placemarkKey = event.getKey();
        this.onPlacemarksLoadFinish();
    }


    /*
     * Friend marker class
     */
    private static class FriendMarker extends Marker {

        /**
         * Size in dp: 40 for ordinary friend markers, 60 for the enlarged selected copy.
         */
        private final int size;
        private final Friend friend;
        /**
         * Held weakly, so the marker does not keep the Activity reachable.
         */
        private WeakReference<Activity> activityRef;

        /**
         * Null until Glide delivers the image; getBitmap returns it once set.
         */
        private Bitmap bitmap;

        FriendMarker(Activity activity, Friend friend){
            this(activity, friend, 40);
        }
        /**
         * Placed at the integer parts of the friend's location, which must not be null. Size 60
         * and above get weight 3.1, smaller ones 1.1, and the friend's full name is used as the
         * marker name.
         */
        FriendMarker(Activity activity, final Friend friend, int size){
            super(friend.getLocation().getX().intValue(), friend.getLocation().getY().intValue());
            this.friend = friend;
            this.size = size;

            this.activityRef = new WeakReference<>(activity);

            setWeight(size >= 60 ? 3.1f : 1.1f);
            setName(friend.getFullName());

        }

        Friend getFriend(){
            return friend;
        }

        @Override
        public boolean getCollision() {
            return false;
        }


        /**
         * Only ordinary markers can be selected; the size-60 copy stands in for an already
         * selected one.
         */
        @Override
        public boolean canBeSelected() {
            return (this.size < 60);
        }


        /**
         * Returns null until an image is ready, and asks Glide on the UI thread for one. A valid
         * photo URL is fetched at four times the size, circle-cropped and scaled down, so size 40
         * requests 160 dp and keeps 40 dp. Otherwise an initials bitmap is drawn, PNG-encoded and
         * loaded back from bytes through the same crop. invalidate(true) redraws the marker.
         */
        @Override
        public Bitmap getBitmap() {
            if (bitmap != null) {
                return bitmap;
            }

            // load the photo if there is one, otherwise draw the initials
            if (ValidationUtils.isValidUrl(friend.getPhotoUrl())) {
                activityRef.get().runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        Glide.with(activityRef.get().getApplicationContext())
                                .load(friend.getPhotoUrl())
                                .asBitmap()
                                .dontTransform()
                                .transform(new Transformation[]{new CropCircleTransformation(Glide.get(activityRef.get().getApplicationContext()).getBitmapPool(), Dev.get().dpToPix(2.f))})
                                .into(new SimpleTarget<Bitmap>(Math.round(Dev.get().dpToPix(size*4)), Math.round(Dev.get().dpToPix(size*4))) {
                                    @Override
                                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                                        FriendMarker.this.bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(Dev.get().dpToPix(size)), Math.round(Dev.get().dpToPix(size)), false);
                                        FriendMarker.this.invalidate(true);
                                    }
                                });
                    }

                });
            } else {
                activityRef.get().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Bitmap picture = friend.getInitialsBitmap(
                                Dev.get().dpToPix(size),
                                Dev.get().dpToPix(size),
                                Dev.get().dpToPix(24),
                                MeridianApplication.getCurrentApp().getTheme().getPrimaryColor()
                        );
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        Glide.with(activityRef.get().getApplicationContext())
                                .fromBytes()
                                .load(stream.toByteArray())
                                .bitmapTransform(new Transformation[]{new CropCircleTransformation(Glide.get(activityRef.get().getApplicationContext()).getBitmapPool(), Dev.get().dpToPix(2.f))})
                                .into(new SimpleTarget<GlideDrawable>(
                                        Dev.get().dpToPix(size), Dev.get().dpToPix(size)) {
                                    @Override
                                    public void onResourceReady(GlideDrawable drawable, GlideAnimation<? super GlideDrawable> transition) {
                                        GlideBitmapDrawable bitmapDrawable =
                                                (GlideBitmapDrawable)drawable;
                                        FriendMarker.this.bitmap = Bitmap.createScaledBitmap(
                                                bitmapDrawable.getBitmap(),
                                                Math.round(Dev.get().dpToPix(size)),
                                                Math.round(Dev.get().dpToPix(size)),
                                                false);
                                        FriendMarker.this.invalidate(true);
                                    }
                                });
                    }
                });
            }

            return null;

        }

    }

    /**
     * Tag marker that keeps the tag image once loaded and, like FriendMarker, uses size 60 for the
     * unselectable enlarged copy.
     */
    private static class TagBeaconMarker extends TagMarker {

        private int size = 40;
        private Bitmap bitmap;
        private WeakReference<Activity> activityRef;

        /**
         * Default size of 40 with the superclass's own weight.
         */
        TagBeaconMarker(Activity activity, TagBeacon tag){
            super(activity, tag);
            this.size = 40;
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * The sized constructor also sets weight 3.1 for size 60 and above, and 1.1 for smaller
         * sizes.
         */
        TagBeaconMarker(Activity activity, TagBeacon tag, int size){
            super(activity, tag);
            if (this.size != size)
                this.size = size;

            this.setWeight(size >= 60 ? 3.1f : 1.1f);

            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean canBeSelected() {
            return (this.size < 60);
        }

        /**
         * Returns the superclass bitmap until the tag's image, fetched from a valid URL at four
         * times the size, circle-cropped and scaled to size dp, is stored and the marker redrawn.
         */
        @Override
        public Bitmap getBitmap() {

            if (bitmap != null) {
                return bitmap;
            }

            // load the tag image in the background and fall back to the default bitmap meanwhile
            final String url = super.getTagBeacon().getImageURL();

            if (ValidationUtils.isValidUrl(url)) {

                activityRef.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Glide.with(activityRef.get().getApplicationContext())
                                .load(url)
                                .asBitmap()
                                .dontTransform()
                                .transform(new Transformation[]{new CropCircleTransformation(Glide.get(activityRef.get().getApplicationContext()).getBitmapPool(), Dev.get().dpToPix(2.f))})
                                .into(new SimpleTarget<Bitmap>(Math.round(Dev.get().dpToPix(size*4)), Math.round(Dev.get().dpToPix(size*4))) {
                                    @Override
                                    public void onResourceReady(Bitmap res, GlideAnimation<? super Bitmap> transition) {
                                        TagBeaconMarker.this.bitmap = Bitmap.createScaledBitmap(res, Math.round(Dev.get().dpToPix(size)), Math.round(Dev.get().dpToPix(size)), false);
                                        TagBeaconMarker.this.invalidate(true);
                                    }
                                });
                    }
                });

                return super.getBitmap();

            }

            return super.getBitmap();
        }
    }
}
