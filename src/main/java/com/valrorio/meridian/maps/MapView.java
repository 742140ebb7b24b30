/*
 * Displays one map of an app: setMapKey finds the map in the app's map list, then fetches its
 * image and placemarks, and onDraw paints the image, route, accuracy circle, markers and callout
 * through one map-to-view Matrix. Drags, pinches, the location button and route steps all change
 * that Matrix, and each change redraws the view and is reported to the MapEventListener. Every
 * load captures the generation counter, and a reply whose generation is no longer current is
 * dropped. The label, banner, levels picker and directions bar are child views built once in the
 * constructor and drawn above the map.
 */
package com.valrorio.meridian.maps;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.JSONFetch;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianLocationManager;
import com.valrorio.meridian.location.MeridianOrientation;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.maps.directions.DirectionsResponse;
import com.valrorio.meridian.maps.directions.Route;
import com.valrorio.meridian.maps.directions.RouteStep;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.views.MeridianLoader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Shows one map of an app with its placemarks, other markers, the route and the blue dot, and
 * handles taps, drags and pinches.
 * <p>
 * Stand-in: the SDK renders the map with a native OpenGL renderer (maprender.MapJNILib), which
 * isn't available here. This view draws the map's image, the route and the markers' bitmaps with
 * a plain Canvas instead; MapJNILib stays unused and OpenGLNotSupportedException is never thrown.
 * The blue dot and heading come from MeridianLocationManager (simulated positioning only).
 * <p>
 * Loading a map: GET {base}/api/locations/{app}/maps (the app's maps, kept), the map's image_url,
 * and GET …/maps/{map}/placemarks; the events go to the MapEventListener.
 */
public class MapView extends FrameLayout {
    private static final MeridianLogger LOG = MeridianLogger.forTag("MapView").andFeature(MeridianLogger.Feature.MAPS);
    /**
     * A single HTTP client for map images, shared by every MapView.
     */
    private static final OkHttpClient IMAGES = new OkHttpClient();
    private static final String PREFS = "meridian.maps";
    /**
     * Key in the private preference file that holds the accessible-paths choice.
     */
    private static final String PREF_ACCESSIBLE = "accessible_paths";
    /** The map's scale isn't in MapInfo; for the accuracy circle 10 map units make a metre. */
    private static final float DEFAULT_METERS_PER_UNIT = 0.1f;
    /**
     * Upper zoom bound as a multiple of fitScale; zoom() keeps the scale between fitScale / 2 and
     * fitScale * 8, so a fitScale of 0.5 allows scales from 0.25 to 4.
     */
    private static final float MAX_ZOOM = 8f;
    /** Each app's maps once loaded, by their URL: a new view shows a known app's map at once. */
    private static final Map<String, List<MapInfo>> LOADED_MAPS = new HashMap<>();

    /** Thrown by the SDK's GL map where OpenGL ES is missing; this Canvas map never throws it. */
    public static class OpenGLNotSupportedException extends RuntimeException {
        public OpenGLNotSupportedException(String message) {
            super(message);
        }
    }

    public interface MapEventListener {
        void onMapLoadStart();

        void onMapLoadFinish();

        void onMapLoadFail(Throwable throwable);

        void onMapRenderFinish();

        /** The new map-to-view transform. */
        void onMapTransformChange(Matrix transform);

        void onPlacemarksLoadFinish();

        /** True when the listener handled the tap on the location button. */
        boolean onLocationButtonClick();

        void onLocationUpdated(MeridianLocation location);

        void onOrientationUpdated(MeridianOrientation orientation);
    }

    /** Each boolean method returns true when it consumed the event. */
    public interface MarkerEventListener {
        boolean onMarkerSelect(Marker marker);

        boolean onMarkerDeselect(Marker marker);

        boolean onCalloutClick(Marker marker);

        /** The marker to show for a placemark, or null for the default one. */
        Marker markerForPlacemark(Placemark placemark);

        /** The marker that shows the selection of a marker, or null for the default look. */
        Marker markerForSelectedMarker(Marker marker);
    }

    /** Each boolean method returns true when it consumed the event. */
    public interface DirectionsEventListener {
        boolean onDirectionsError(Throwable e);

        void onDirectionsReroute();

        boolean onRouteStepIndexChange(int stepIndex);

        void onUseAccessiblePathsChange();

        boolean onDirectionsClick(Marker marker);

        boolean onDirectionsClosed();

        boolean onDirectionsStart();
    }

    /**
     * Brings network results onto the UI thread and runs the banner timer; onDestroy clears every
     * callback posted here.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set as the host of every marker this view shows, so a marker that invalidates itself
     * triggers a redraw; postInvalidate can be called from any thread.
     */
    private final MarkerListener host = new MarkerListener() {
        @Override
        public void onMarkerInvalidated(Marker marker) {
            postInvalidate();
        }
    };

    private MapEventListener mapEventListener;
    private MarkerEventListener markerEventListener;
    private DirectionsEventListener directionsEventListener;
    private MapOptions options = MapOptions.getDefaultOptions();

    private EditorKey appKey;
    private EditorKey mapKey;
    private MapInfo mapInfo;
    /**
     * The app's map list; it is reused by setMapKey only while mapsAppKey equals appKey.
     */
    private List<MapInfo> maps;
    private EditorKey mapsAppKey;
    private Bitmap mapImage;
    /**
     * Raised by setMapKey and onDestroy; a load started under an older value reports nothing.
     */
    private int generation;
    private JSONFetch mapsFetch;
    private JSONFetch placemarksFetch;
    private Call imageCall;

    private final Matrix transform = new Matrix();
    /**
     * The scale at which the whole map fits the view, set by fitToView; the zoom limits and the
     * markers' min and max zoom levels are measured against it.
     */
    private float fitScale = 1f;
    /**
     * Set when fitToView ran before layout; onSizeChanged then does the fit.
     */
    private boolean needsFit;
    /**
     * A rectangle asked for by scrollToRect before layout, applied once the view has a size.
     */
    private RectF pendingRect;
    private ValueAnimator animator;

    private final List<Marker> markers = new ArrayList<>();
    /**
     * Only placemark markers are keys; IdentityHashMap keys by reference, so two markers that are
     * equal still stay separate entries.
     */
    private final Map<Marker, Placemark> placemarks = new IdentityHashMap<>();
    /**
     * View-space rectangles of the markers drawn in the last frame; tap() hit-tests against these
     * alone, so a marker hidden by zoom or collision cannot be tapped.
     */
    private final Map<Marker, RectF> drawn = new IdentityHashMap<>();
    private Marker selected;
    /**
     * The marker drawn in place of the selected one; it is not kept in markers, drawMarkers adds
     * it on each frame.
     */
    private Marker selectionLook;
    /**
     * The callout's box in view space from the last frame, or null; calloutDirections, its arrow
     * area at the right, is set together with it.
     */
    private RectF callout;
    private RectF calloutDirections;

    private Route route;
    private int routeStepIndex;
    /**
     * Set once the user strays from the current step, so only one reroute is asked per route;
     * setRoute clears it.
     */
    private boolean rerouteAsked;

    private MeridianLocationManager locationManager;
    private MeridianLocation location;
    private final LocationMarker locationMarker;
    /**
     * Built on the first frame that shows the user on this map, then reused.
     */
    private Bitmap accuracyBitmap;

    private final GestureDetector gestures;
    private final ScaleGestureDetector pinches;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final TextView mapLabel;
    private final TextView banner;
    private final LinearLayout picker;
    private final MapButton levelsButton;
    private final LinearLayout directionsBar;
    private final TextView stepText;
    private final TextView accessibleToggle;
    private final MeridianLoader directionsLoader;
    private final Runnable hideBanner = new Runnable() {
        @Override
        public void run() {
            banner.setVisibility(GONE);
        }
    };

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw by default; without this the map itself would never be painted.
        setWillNotDraw(false);
        setClickable(true);
        locationMarker = new LocationMarker();
        textPaint.setTextSize(dp(14));

        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the detector go on to report scrolls, taps and
                // double taps for this gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // The detector gives the distance as previous minus current position, so it is
                // negated to move the map with the finger.
                transform.postTranslate(-dx, -dy);
                transformChanged();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only once a double tap has been ruled out, so a double tap zooms without
                // also selecting.
                tap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Doubles the scale about the tapped point, within the zoom limits.
                zoom(2f, e.getX(), e.getY());
                return true;
            }
        });
        pinches = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous scale event, so each event applies one
                // increment of the pinch.
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });

        mapLabel = label(Color.argb(200, 255, 255, 255), Color.DKGRAY);
        // Children are drawn in the order added, so the directions bar, added last, is on top of
        // the others.
        addView(mapLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));

        banner = label(Color.argb(230, 33, 33, 33), Color.WHITE);
        banner.setGravity(Gravity.CENTER);
        banner.setVisibility(GONE);
        addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        LinearLayout controls = new LinearLayout(context);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setGravity(Gravity.END);
        picker = new LinearLayout(context);
        picker.setOrientation(LinearLayout.VERTICAL);
        picker.setVisibility(GONE);
        controls.addView(picker);
        levelsButton = new MapButton(context, R.drawable.mr_ic_levels);
        levelsButton.setSelected(false);
        levelsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (picker.getVisibility() == VISIBLE) {
                    collapsePicker();
                } else {
                    expandPicker();
                }
            }
        });
        controls.addView(levelsButton, new LinearLayout.LayoutParams(dp(40), dp(40)));
        MapButton locationButton = new MapButton(context, R.drawable.mr_ic_location);
        locationButton.setSelected(false);
        locationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                locationButtonClicked();
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(40), dp(40));
        lp.topMargin = dp(8);
        controls.addView(locationButton, lp);
        LayoutParams controlsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        // The bottom margin keeps the buttons above the 56 dp directions bar.
        controlsParams.setMargins(0, 0, dp(12), dp(76));
        addView(controls, controlsParams);

        directionsBar = new LinearLayout(context);
        directionsBar.setGravity(Gravity.CENTER_VERTICAL);
        directionsBar.setBackgroundColor(Color.WHITE);
        directionsBar.setVisibility(GONE);
        // The bar reads, left to right: close, previous step, spinner, step text (weight 1 takes
        // the rest of the width), next step, and the accessible-paths toggle.
        directionsBar.addView(barButton("\u2715", new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDirections();
            }
        }));
        directionsBar.addView(barButton("\u2039", new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeStep(routeStepIndex - 1);
            }
        }));
        directionsLoader = new MeridianLoader(context);
        directionsLoader.setVisibility(GONE);
        directionsBar.addView(directionsLoader, new LinearLayout.LayoutParams(dp(24), dp(24)));
        stepText = label(Color.TRANSPARENT, Color.DKGRAY);
        directionsBar.addView(stepText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        directionsBar.addView(barButton("\u203A", new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeStep(routeStepIndex + 1);
            }
        }));
        accessibleToggle = barButton("\u267F", new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored choice, dims or lights the toggle and tells the listener; no
                // new route is requested here.
                setAccessible(getContext(), !isAccessible(getContext()));
                updateDirectionsBar();
                if (directionsEventListener != null) {
                    directionsEventListener.onUseAccessiblePathsChange();
                }
            }
        });
        directionsBar.addView(accessibleToggle);
        addView(directionsBar, new LayoutParams(LayoutParams.MATCH_PARENT, dp(56), Gravity.BOTTOM));
        // Runs last because it reads and sets mapLabel and levelsButton, which must exist by now.
        applyOptions();
    }

    // ---- setup ----

    public void setMapEventListener(MapEventListener listener) {
        mapEventListener = listener;
    }

    public void setMarkerEventListener(MarkerEventListener listener) {
        markerEventListener = listener;
    }

    public void setDirectionsEventListener(DirectionsEventListener listener) {
        directionsEventListener = listener;
    }

    /** The options, and the app they are for (used as the app when none is set). */
    public void setOptions(MapOptions options, EditorKey appKey) {
        // Null falls back to the defaults; the app key only fills an unset one and never replaces
        // it.
        this.options = options == null ? MapOptions.getDefaultOptions() : options;
        if (this.appKey == null) {
            this.appKey = appKey;
        }
        applyOptions();
    }

    public MapOptions getOptions() {
        return options;
    }

    public void setAppKey(EditorKey appKey) {
        this.appKey = appKey;
    }

    /** Whether routes should avoid stairs: the user's choice, kept in the preferences. */
    public static boolean isAccessible(Context context) {
        // False until the user first sets it.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(PREF_ACCESSIBLE, false);
    }

    static void setAccessible(Context context, boolean accessible) {
        // apply() writes the preference in the background and returns at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(PREF_ACCESSIBLE, accessible).apply();
    }

    // ---- lifecycle ----

    public void onResume() {
        // No app means no location manager, so the blue dot stays off until an app is set and
        // onResume runs again.
        if (appKey == null) {
            return;
        }
        // The manager is built once per view and restarted on each resume.
        if (locationManager == null) {
            locationManager = new MeridianLocationManager(getContext(), appKey, new MeridianLocationManager.LocationUpdateListener() {
                @Override
                public void onLocationUpdate(MeridianLocation update) {
                    locationUpdated(update);
                }

                @Override
                public void onLocationError(Throwable error) {
                    // Location errors are only logged; the map keeps its last known location.
                    LOG.d("no location: " + error.getMessage());
                }

                @Override
                public void onEnableBluetoothRequest() {
                }

                @Override
                public void onEnableGPSRequest() {
                }

                @Override
                public void onEnableWiFiRequest() {
                }

                @Override
                public void onOrientationUpdate(MeridianOrientation orientation) {
                    if (mapEventListener != null) {
                        mapEventListener.onOrientationUpdated(orientation);
                    }
                }
            });
        }
        locationManager.startListeningForLocation();
    }

    public void onPause() {
        if (locationManager != null) {
            locationManager.stopListeningForLocation();
        }
    }

    public void onDestroy() {
        // Stops location updates first, as onPause would.
        onPause();
        // Loads still on their way are stale from here on.
        generation++;
        cancelLoads();
        if (animator != null) {
            animator.cancel();
        }
        main.removeCallbacksAndMessages(null);
    }

    // ---- loading ----

    /** Shows the map: its info, image and placemarks load from the server. Null means the app's default map. */
    public void setMapKey(EditorKey key) {
        // A map key carries its app, so a view with no app takes the key's parent.
        if (key != null && appKey == null) {
            appKey = key.getParent();
        }
        cancelLoads();
        // This load's generation; every callback below compares against it.
        final int gen = ++generation;
        deselect();
        // Markers added by transactions are dropped along with placemark markers.
        markers.clear();
        placemarks.clear();
        mapKey = key;
        mapInfo = null;
        mapImage = null;
        collapsePicker();
        invalidate();
        if (mapEventListener != null) {
            // Fires before the app check, so a view without an app still sees a start followed by
            // a failure.
            mapEventListener.onMapLoadStart();
        }
        if (appKey == null) {
            loadFailed(gen, new IllegalStateException("No app to load maps from"));
        } else if (maps != null && appKey.equals(mapsAppKey)) {
            mapsLoaded(gen);
        } else if (LOADED_MAPS.containsKey(mapsUri(appKey))) {
            maps = LOADED_MAPS.get(mapsUri(appKey));
            mapsAppKey = appKey;
            mapsLoaded(gen);
        } else {
            // Captured so the reply is filed under the app it was asked for, even if appKey
            // changes meanwhile.
            final EditorKey app = appKey;
            mapsFetch = JSONFetch.list(Uri.parse(mapsUri(app)),
                    new MeridianRequest.Listener<List<JSONObject>>() {
                        @Override
                        public void onResponse(List<JSONObject> response) {
                            List<MapInfo> infos = new ArrayList<>();
                            try {
                                for (JSONObject json : response) {
                                    infos.add(MapInfo.fromJson(json, app));
                                }
                            } catch (JSONException e) {
                                // One bad entry fails the whole load and nothing is cached.
                                loadFailed(gen, e);
                                return;
                            }
                            // The list is stored and cached before mapsLoaded decides whether this
                            // load is still current.
                            maps = infos;
                            mapsAppKey = app;
                            LOADED_MAPS.put(mapsUri(app), infos);
                            mapsLoaded(gen);
                        }
                    }, errorFor(gen));
        }
    }

    public EditorKey getMapKey() {
        return mapKey;
    }

    private static String mapsUri(EditorKey app) {
        // The string form of the maps URL is also the key of LOADED_MAPS.
        return JSONFetch.locationsUri(app.getId()).appendPath("maps").build().toString();
    }

    /** Null until the map has loaded. */
    public MapInfo getMapInfo() {
        return mapInfo;
    }

    private MeridianRequest.ErrorListener errorFor(final int gen) {
        return new MeridianRequest.ErrorListener() {
            @Override
            public void onError(Throwable e) {
                loadFailed(gen, e);
            }
        };
    }

    private void loadFailed(int gen, Throwable e) {
        // Failures of superseded loads are dropped silently.
        if (gen == generation && mapEventListener != null) {
            mapEventListener.onMapLoadFail(e);
        }
    }

    /**
     * Finds the map in the list, fits it to the view and reports the load, then starts the image
     * and placemark fetches for the current generation only.
     */
    private void mapsLoaded(final int gen) {
        MapInfo found = null;
        for (MapInfo info : maps) {
            // Ids alone are compared; with no key the last default map in the list wins, since the
            // loop does not stop at the first match.
            if (mapKey == null ? info.isDefaultMap() : info.getKey().getId().equals(mapKey.getId())) {
                found = info;
            }
        }
        // With no default map, a null key falls back to the first map: for maps A and B, neither
        // default, A is shown.
        if (found == null && mapKey == null && !maps.isEmpty()) {
            found = maps.get(0);
        }
        if (found == null) {
            loadFailed(gen, new IllegalArgumentException("The map " + (mapKey == null ? "" : mapKey.getId()) + " is not in this app"));
            return;
        }
        mapInfo = found;
        // Replaces a null key with the concrete key of the map found, so later comparisons with
        // route steps and the location work.
        mapKey = found.getKey();
        applyOptions();
        fitToView();
        RouteStep step = currentStep();
        // When the current route step is on this map, the camera jumps to that step instead of
        // staying on the whole map.
        if (step != null && step.getMapKey().equals(mapKey)) {
            scrollToRect(stepRect(step), false);
        }
        if (mapEventListener != null) {
            mapEventListener.onMapLoadFinish();
        }
        // onMapLoadFinish has already fired; only the image and placemark fetches are skipped for
        // a stale load.
        if (gen != generation) {
            return;
        }
        loadImage(gen);
        placemarksFetch = JSONFetch.list(JSONFetch.locationsUri(appKey.getId()).appendPath("maps").appendPath(mapKey.getId()).appendPath("placemarks").build(),
                new MeridianRequest.Listener<List<JSONObject>>() {
                    @Override
                    public void onResponse(List<JSONObject> response) {
                        // Placemarks of a map that has since been replaced are dropped.
                        if (gen != generation) {
                            return;
                        }
                        for (JSONObject json : response) {
                            try {
                                addPlacemark(Placemark.fromJSONObjectAndAppKey(json, appKey));
                            } catch (JSONException e) {
                                LOG.e("bad placemark " + json, e);
                            }
                        }
                        invalidate();
                        if (mapEventListener != null) {
                            mapEventListener.onPlacemarksLoadFinish();
                        }
                    }
                }, errorFor(gen));
    }

    private void addPlacemark(Placemark placemark) {
        // The listener's marker wins; otherwise a flat marker is used if the placemark can be
        // drawn; otherwise the placemark is not shown and gets no entry in placemarks.
        Marker marker = markerEventListener == null ? null : markerEventListener.markerForPlacemark(placemark);
        if (marker == null && PlacemarkMarker.isDrawable(getContext(), placemark)) {
            marker = new FlatPlacemarkMarker.Builder(getContext()).setPlacemark(placemark).build();
        }
        if (marker != null) {
            placemarks.put(marker, placemark);
            marker.host = host;
            markers.add(marker);
        }
    }

    private void loadImage(final int gen) {
        String url = mapInfo.getImageUrl();
        // With no image URL the map shows as a white rectangle and counts as rendered at once.
        if (Strings.isNullOrEmpty(url)) {
            renderFinished(gen);
            return;
        }
        imageCall = IMAGES.newCall(new Request.Builder().url(url).build());
        imageCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // OkHttp calls back on a worker thread; the failure is handed to the main thread,
                // where generation is read.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        loadFailed(gen, e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                final Bitmap bitmap;
                try {
                    // Decoding runs on the worker thread; a non-2xx reply or an image that cannot
                    // be decoded leaves null, which is reported as a failure.
                    bitmap = response.isSuccessful() ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
                } finally {
                    // The response is closed even if decoding throws.
                    response.close();
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap == null) {
                            loadFailed(gen, new IOException("The map's image could not be loaded"));
                        } else if (gen == generation) {
                            mapImage = bitmap;
                            renderFinished(gen);
                        }
                    }
                });
            }
        });
    }

    private void renderFinished(int gen) {
        invalidate();
        if (gen == generation && mapEventListener != null) {
            mapEventListener.onMapRenderFinish();
        }
    }

    private void cancelLoads() {
        if (mapsFetch != null) {
            mapsFetch.cancel();
        }
        if (placemarksFetch != null) {
            placemarksFetch.cancel();
        }
        if (imageCall != null) {
            imageCall.cancel();
        }
    }

    // ---- markers ----

    /** Adds or updates (UPDATE) or removes (REMOVE) markers; may be called from any thread. */
    public void commitTransaction(final Transaction transaction) {
        // Called off the main thread, it reposts itself, so markers and the selection are only
        // touched on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    commitTransaction(transaction);
                }
            });
            return;
        }
        for (Marker marker : transaction.getMarkers()) {
            // Removing the selected marker clears the selection first, so no callout is left
            // without its marker.
            if (transaction.getType() == Transaction.Type.REMOVE) {
                if (marker == selected) {
                    deselect();
                }
                markers.remove(marker);
                placemarks.remove(marker);
            } else {
                // Adding a marker already on the map only re-hosts it; the redraw below shows its
                // new state.
                marker.host = host;
                if (!markers.contains(marker)) {
                    markers.add(marker);
                }
            }
        }
        invalidate();
    }

    /** The markers on the map, placemarks' and the ones added by transactions. */
    public Iterable<Marker> getAllMarkers() {
        // A copy, so callers may keep iterating while markers change.
        return new ArrayList<>(markers);
    }

    /** The placemark a marker shows, or null. */
    public Placemark getAssociatedPlacemark(Marker marker) {
        return placemarks.get(marker);
    }

    public boolean isCurrentLocationMarker(Marker marker) {
        return marker == locationMarker;
    }

    /** Selects the marker as if it were tapped. */
    public void onMarkerClick(Marker marker) {
        // Null, the marker already selected and markers that cannot be selected are ignored.
        if (marker == null || marker == selected || !marker.canBeSelected()) {
            return;
        }
        deselect();
        // A listener that handles the selection keeps the marker from becoming selected here, so
        // no selection look or callout is drawn.
        if (markerEventListener != null && markerEventListener.onMarkerSelect(marker)) {
            invalidate();
            return;
        }
        selected = marker;
        Marker look = markerEventListener == null ? null : markerEventListener.markerForSelectedMarker(marker);
        Placemark placemark = placemarks.get(marker);
        // Without a look from the listener, placemark markers get a selected pin; other markers
        // are then drawn as they are.
        if (look == null && placemark != null) {
            look = new SelectedPinMarker.Builder(getContext()).setPlacemark(placemark).build();
        }
        if (look != null) {
            look.host = host;
        }
        selectionLook = look;
        invalidate();
    }

    /** Clears the selection as if the map were tapped. */
    public void onMapClick() {
        collapsePicker();
        deselect();
    }

    private void deselect() {
        if (selected == null) {
            return;
        }
        Marker was = selected;
        if (selectionLook != null) {
            // Remove it in case it was added to markers directly; drawMarkers otherwise adds it
            // each frame.
            markers.remove(selectionLook);
        }
        selected = null;
        selectionLook = null;
        invalidate();
        if (markerEventListener != null) {
            // The listener hears of the deselection after the state is cleared.
            markerEventListener.onMarkerDeselect(was);
        }
    }

    /**
     * Resolves a tap in order: an open picker closes and eats it, then the callout, then the
     * topmost drawn marker, and only then the map itself.
     */
    private void tap(float x, float y) {
        if (picker.getVisibility() == VISIBLE) {
            collapsePicker();
            return;
        }
        if (selected != null && callout != null && callout.contains(x, y)) {
            if (calloutDirections.contains(x, y)) {
                // The arrow area starts directions; if no listener handles it, the selection is
                // cleared instead.
                if (directionsEventListener == null || !directionsEventListener.onDirectionsClick(selected)) {
                    deselect();
                }
            } else if (markerEventListener != null) {
                markerEventListener.onCalloutClick(selected);
            }
            return;
        }
        List<Marker> order = new ArrayList<>(drawn.keySet());
        Collections.sort(order, byWeight);
        // byWeight sorts ascending, so walking from the end tests the heaviest marker first, the
        // one drawn on top: where markers of weight 10 and 50 overlap, the 50 is picked.
        for (int i = order.size() - 1; i >= 0; i--) {
            if (drawn.get(order.get(i)).contains(x, y)) {
                onMarkerClick(order.get(i));
                return;
            }
        }
        onMapClick();
    }

    // ---- camera ----

    /**
     * The transform that puts the map on the view: it maps map coordinates to view coordinates
     * (its inverse maps view rectangles into the map).
     */
    public Matrix getCurrentScreenToMapTransform() {
        // A copy, so changing it does not move the map.
        return new Matrix(transform);
    }

    /** Moves and zooms so that the map rectangle fills the view, centred. */
    public void scrollToRect(RectF mapRect, boolean animated) {
        // With no size yet the fit cannot be computed, so the rectangle waits for onSizeChanged.
        if (getWidth() == 0 || getHeight() == 0) {
            pendingRect = new RectF(mapRect);
            return;
        }
        Matrix target = new Matrix();
        // CENTER scales uniformly by the smaller ratio and centres: a map rectangle of 1000 x 500
        // in a 500 x 500 view scales by 0.5 and leaves 125 px above and below.
        target.setRectToRect(mapRect, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        if (animator != null) {
            // A running animation would keep overwriting transform, so it is stopped first.
            animator.cancel();
        }
        if (!animated) {
            transform.set(target);
            transformChanged();
            return;
        }
        // Interpolates the nine matrix values linearly over 300 ms; the matrices built in this
        // view only scale and translate, so each frame in between also only scales and translates.
        final float[] from = new float[9];
        final float[] to = new float[9];
        final float[] now = new float[9];
        transform.getValues(from);
        target.getValues(to);
        animator = ValueAnimator.ofFloat(0f, 1f).setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (float) animation.getAnimatedValue();
                for (int i = 0; i < 9; i++) {
                    now[i] = from[i] + (to[i] - from[i]) * f;
                }
                transform.setValues(now);
                transformChanged();
            }
        });
        animator.start();
    }

    private void fitToView() {
        // A map with no size has nothing to fit, and fitScale keeps its previous value.
        if (mapInfo == null || mapInfo.isInvalid()) {
            return;
        }
        if (getWidth() == 0 || getHeight() == 0) {
            needsFit = true;
            return;
        }
        needsFit = false;
        // Example: a 1000 x 500 map in a 500 x 800 view gives min(0.5, 1.6) = 0.5.
        fitScale = Math.min(getWidth() / (float) mapInfo.getWidth(), getHeight() / (float) mapInfo.getHeight());
        scrollToRect(new RectF(0, 0, mapInfo.getWidth(), mapInfo.getHeight()), false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A resize refits the whole map, dropping the user's zoom, unless a scrollToRect is
        // waiting; that waiting rectangle then wins.
        if (needsFit || pendingRect == null) {
            fitToView();
        }
        if (pendingRect != null) {
            RectF rect = pendingRect;
            pendingRect = null;
            scrollToRect(rect, false);
        }
    }

    private float scale() {
        float[] values = new float[9];
        transform.getValues(values);
        // The length of the matrix's x-axis column; for a matrix that only scales and translates
        // it is just the x scale.
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }

    private void zoom(float factor, float x, float y) {
        float scale = scale();
        // Example: fitScale 0.5, current scale 3.8 and factor 2 give min(4, 7.6) = 4, so the
        // matrix is scaled by 4 / 3.8.
        float target = Math.max(fitScale / 2, Math.min(fitScale * MAX_ZOOM, scale * factor));
        // Scaling about the focus point keeps the map point under the fingers in place.
        transform.postScale(target / scale, target / scale, x, y);
        transformChanged();
    }

    private void transformChanged() {
        invalidate();
        if (mapEventListener != null) {
            // Listeners get a copy and cannot move the map through it.
            mapEventListener.onMapTransformChange(new Matrix(transform));
        }
    }

    private PointF toView(float x, float y) {
        float[] point = {x, y};
        transform.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, the pinch detector first; returning true keeps the whole
        // touch stream coming to this view.
        pinches.onTouchEvent(event);
        gestures.onTouchEvent(event);
        return true;
    }

    // ---- drawing ----

    private final Comparator<Marker> byWeight = new Comparator<Marker>() {
        @Override
        public int compare(Marker a, Marker b) {
            return Float.compare(a.getWeight(), b.getWeight());
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(238, 238, 238));
        // Hit-test data is rebuilt on each frame, so taps only see what was last drawn.
        drawn.clear();
        callout = null;
        if (mapInfo == null) {
            return;
        }
        canvas.save();
        // Only the map image is drawn in map space; the route, dot, markers and callout are drawn
        // in view space, so their sizes in pixels do not change with zoom.
        canvas.concat(transform);
        RectF bounds = new RectF(0, 0, mapInfo.getWidth(), mapInfo.getHeight());
        if (mapImage != null) {
            canvas.drawBitmap(mapImage, null, bounds, paint);
        } else {
            paint.setColor(Color.WHITE);
            canvas.drawRect(bounds, paint);
        }
        canvas.restore();
        drawRoute(canvas);
        boolean here = location != null && mapKey.equals(location.getMapKey());
        if (here) {
            if (accuracyBitmap == null) {
                accuracyBitmap = new AccuracyTexture(getContext(), 0x332196F3).getBitmap();
            }
            PointF p = toView(location.getPoint().x, location.getPoint().y);
            // Accuracy in metres divided by metres per unit gives map units, times scale gives
            // pixels, never under 8 dp: 3 m is 30 units, at scale 0.5 a radius of 15 px.
            float r = Math.max(dp(8), (float) location.getAccuracy() / DEFAULT_METERS_PER_UNIT * scale());
            if (accuracyBitmap != null) {
                canvas.drawBitmap(accuracyBitmap, null, new RectF(p.x - r, p.y - r, p.x + r, p.y + r), paint);
            }
        }
        drawMarkers(canvas, here);
        drawCallout(canvas);
    }

    private void drawMarkers(Canvas canvas, boolean withLocation) {
        List<Marker> all = new ArrayList<>();
        for (Marker marker : markers) {
            // The selected marker is left out when a look replaces it, and each marker is taken at
            // most once.
            if (!(marker == selected && selectionLook != null) && !all.contains(marker)) {
                all.add(marker);
            }
        }
        if (selectionLook != null && !all.contains(selectionLook)) {
            all.add(selectionLook);
        }
        if (withLocation) {
            locationMarker.setPosition(location.getPoint().x, location.getPoint().y);
            all.add(locationMarker);
        }
        // Heaviest first, so heavier markers claim space before lighter ones in the collision
        // check.
        Collections.sort(all, Collections.reverseOrder(byWeight));
        // 1 means the whole map fits: with scale 1.0 and fitScale 0.8 the zoom is 1.25, and a
        // marker with min zoom 2 is skipped; a level of 0 sets no bound.
        float zoom = scale() / fitScale;
        List<RectF> taken = new ArrayList<>();
        List<Marker> shown = new ArrayList<>();
        for (Marker marker : all) {
            if ((marker.getMinZoomLevel() > 0 && zoom < marker.getMinZoomLevel())
                    || (marker.getMaxZoomLevel() > 0 && zoom > marker.getMaxZoomLevel())) {
                continue;
            }
            Bitmap bitmap = texture(marker);
            if (bitmap == null) {
                continue;
            }
            float[] position = marker.getPosition();
            float[] anchor = marker.getAnchor();
            PointF p = toView(position[0], position[1]);
            // The x anchor is a fraction from the left and the y anchor a fraction from the
            // bottom: anchor (0.5, 0) on a 40 x 60 bitmap at (100, 200) gives left 80 and top 140,
            // its bottom edge on the point.
            float left = p.x - anchor[0] * bitmap.getWidth();
            float top = p.y - (1 - anchor[1]) * bitmap.getHeight();
            RectF rect = new RectF(left, top, left + bitmap.getWidth(), top + bitmap.getHeight());
            // Only markers with collision on take space or can be hidden; others are always drawn
            // and block nothing.
            if (marker.getCollision()) {
                boolean hidden = false;
                for (RectF other : taken) {
                    hidden |= RectF.intersects(other, rect);
                }
                if (hidden) {
                    continue;
                }
                taken.add(rect);
            }
            drawn.put(marker, rect);
            // Prepending reverses the order, so lighter markers are drawn first and heavier ones
            // end up on top.
            shown.add(0, marker);
        }
        for (Marker marker : shown) {
            RectF rect = drawn.get(marker);
            canvas.drawBitmap(marker.texture, rect.left, rect.top, paint);
        }
    }

    private Bitmap texture(Marker marker) {
        // A bitmap is built once per marker until the marker clears textureValid; a failure is
        // cached as null too, so it is not retried on every frame and the marker is skipped.
        if (!marker.textureValid) {
            try {
                marker.texture = marker.getNativeBitmap();
            } catch (RuntimeException e) {
                LOG.e("marker " + marker.getName() + " has no bitmap", e);
                marker.texture = null;
            }
            marker.textureValid = true;
        }
        return marker.texture;
    }

    private void drawCallout(Canvas canvas) {
        if (selected == null || !selected.showsCallout() || TextUtils.isEmpty(selected.getCalloutTitle())) {
            return;
        }
        // Anchored to the look when there is one; if the marker was not drawn in this frame there
        // is no callout and taps pass through to the map.
        RectF at = drawn.get(selectionLook != null ? selectionLook : selected);
        if (at == null) {
            return;
        }
        String title = selected.getCalloutTitle();
        String details = selected.getCalloutDetails();
        float pad = dp(8);
        float line = textPaint.getFontSpacing();
        float textWidth = Math.max(textPaint.measureText(title), details == null ? 0 : textPaint.measureText(details));
        // Width is the longer text line plus three paddings and a 32 dp area for the directions
        // arrow; height holds one line, or two with details.
        float width = textWidth + pad * 3 + dp(32);
        float height = line * (details == null ? 1 : 2) + pad * 2;
        // The box sits 4 dp above the marker's top edge, centred on it.
        callout = new RectF(at.centerX() - width / 2, at.top - height - dp(4), at.centerX() + width / 2, at.top - dp(4));
        calloutDirections = new RectF(callout.right - dp(32) - pad, callout.top, callout.right, callout.bottom);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(callout, dp(6), dp(6), paint);
        textPaint.setColor(Color.DKGRAY);
        canvas.drawText(title, callout.left + pad, callout.top + pad + line * 0.8f, textPaint);
        if (details != null) {
            canvas.drawText(details, callout.left + pad, callout.top + pad + line * 1.8f, textPaint);
        }
        textPaint.setColor(options.ACCENT_COLOR);
        canvas.drawText("\u279C", calloutDirections.left + pad / 2, callout.centerY() + line * 0.3f, textPaint);
    }

    private void drawRoute(Canvas canvas) {
        if (route == null) {
            return;
        }
        // The stroke settings apply to the shared paint, so the style is set back to FILL after
        // the lines for the fills that follow.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(5));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        List<RouteStep> steps = route.getSteps();
        for (int i = 0; i < steps.size(); i++) {
            RouteStep step = steps.get(i);
            // Only steps on this map with points are drawn, each as its own polyline.
            if (!step.getMapKey().equals(mapKey) || step.getPoints().length == 0) {
                continue;
            }
            Path path = new Path();
            for (float[] point : step.getPoints()) {
                PointF p = toView(point[0], point[1]);
                if (path.isEmpty()) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            paint.setColor(options.ACCENT_COLOR);
            // setColor also sets the alpha, so setAlpha comes after it: the current step is opaque
            // and the others are at 90 of 255.
            paint.setAlpha(i == routeStepIndex ? 255 : 90);
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        RouteStep last = steps.isEmpty() ? null : steps.get(steps.size() - 1);
        // The end dot shows only when the route's last step is on this map.
        if (last != null && last.getMapKey().equals(mapKey) && last.getPoints().length > 0) {
            float[] end = last.getPoints()[last.getPoints().length - 1];
            PointF p = toView(end[0], end[1]);
            paint.setColor(options.ACCENT_COLOR);
            canvas.drawCircle(p.x, p.y, dp(7), paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(p.x, p.y, dp(3), paint);
        }
    }

    // ---- location ----

    private void locationUpdated(MeridianLocation update) {
        location = update;
        invalidate();
        if (mapEventListener != null) {
            mapEventListener.onLocationUpdated(update);
        }
        RouteStep step = currentStep();
        // The off-route check runs only for a current step on the same map as the update and only
        // while no reroute is already pending.
        if (step == null || rerouteAsked || !step.getMapKey().equals(update.getMapKey())) {
            return;
        }
        // Metres per map unit follow from the step's length in metres and in units.
        float[][] points = step.getPoints();
        double units = 0;
        double off = Double.MAX_VALUE;
        PointF p = update.getPoint();
        for (int i = 0; i < points.length; i++) {
            if (i > 0) {
                units += Math.hypot(points[i][0] - points[i - 1][0], points[i][1] - points[i - 1][1]);
                off = Math.min(off, distanceToSegment(p, points[i - 1], points[i]));
            } else {
                off = Math.hypot(p.x - points[0][0], p.y - points[0][1]);
            }
        }
        // Example: a 20 m step whose polyline is 200 units long gives 0.1 m per unit; a
        // single-point step has 0 units and uses the default.
        double metersPerUnit = units > 0 ? step.getDistance() / units : DEFAULT_METERS_PER_UNIT;
        // At 0.1 m per unit, 60 units off is 6 m; beyond the shared snap distance one reroute is
        // asked, and only when a directions listener is set.
        if (off * metersPerUnit > Meridian.getShared().getRouteSnapDistance() && directionsEventListener != null) {
            rerouteAsked = true;
            directionsEventListener.onDirectionsReroute();
        }
    }

    private static double distanceToSegment(PointF p, float[] a, float[] b) {
        double dx = b[0] - a[0];
        double dy = b[1] - a[1];
        double length = dx * dx + dy * dy;
        // The point is projected onto the segment and clamped to its ends, and a zero-length
        // segment measures to a: for a (0,0), b (10,0), p (15,3), t is 1.5, clamped to 1, giving
        // hypot(5, 3) ≈ 5.83.
        double t = length == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a[0]) * dx + (p.y - a[1]) * dy) / length));
        return Math.hypot(p.x - (a[0] + t * dx), p.y - (a[1] + t * dy));
    }

    private void locationButtonClicked() {
        // A listener that returns true takes over the button entirely.
        if (mapEventListener != null && mapEventListener.onLocationButtonClick()) {
            return;
        }
        if (location == null) {
            showBannerMessage("Your location is not known");
            // The message hides itself after 2.5 s.
            main.postDelayed(hideBanner, 2500);
        } else if (!location.getMapKey().equals(mapKey)) {
            // The location's map is loaded instead; that map is then fitted to the view, not
            // centred on the dot.
            setMapKey(location.getMapKey());
        } else if (getWidth() > 0) {
            RectF view = new RectF(0, 0, getWidth(), getHeight());
            Matrix inverse = new Matrix();
            transform.invert(inverse);
            // Maps the view back into map space, giving the visible map rectangle at the current
            // zoom, which is then centred on the dot and animated to.
            inverse.mapRect(view);
            view.offsetTo(location.getPoint().x - view.width() / 2, location.getPoint().y - view.height() / 2);
            scrollToRect(view, true);
        }
    }

    /** The blue dot; selecting it shows where the user is. */
    private final class LocationMarker extends Marker {
        private Bitmap bitmap;

        LocationMarker() {
            super(0, 0, 0.5f, 0.5f, 50f);
            setCalloutTitle("You are here");
        }

        @Override
        public String getCalloutDetails() {
            // Rounded to whole metres, for example Accurate to 4 m; null with no location, so no
            // details line is drawn.
            return location == null ? null : String.format("Accurate to %.0f m", location.getAccuracy());
        }

        @Override
        public Bitmap getBitmap() {
            // An 18 dp white disc with a blue disc 3 dp inside it, drawn once and reused.
            if (bitmap == null) {
                int size = dp(18);
                bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
                dot.setColor(Color.WHITE);
                canvas.drawCircle(size / 2f, size / 2f, size / 2f, dot);
                dot.setColor(0xFF2196F3);
                canvas.drawCircle(size / 2f, size / 2f, size / 2f - dp(3), dot);
            }
            return bitmap;
        }
    }

    // ---- directions ----

    public void onDirectionsRequestStart() {
        directionsBar.setVisibility(VISIBLE);
        directionsLoader.setVisibility(VISIBLE);
        // Runs after the spinner is shown, since it reads the spinner's visibility to keep the bar
        // open.
        updateDirectionsBar();
    }

    public void onDirectionsRequestError(Throwable e) {
        directionsLoader.setVisibility(GONE);
        updateDirectionsBar();
        if (directionsEventListener == null || !directionsEventListener.onDirectionsError(e)) {
            // Shows the message for 2.5 s and then hides the banner, unless the listener handled
            // the error.
            hideBannerMessage("No route found");
        }
    }

    public void onDirectionsRequestComplete(DirectionsResponse response) {
        directionsLoader.setVisibility(GONE);
        if (directionsEventListener == null || !directionsEventListener.onDirectionsStart()) {
            // Unless the listener takes over, the first route is shown from its first step; the
            // response must hold at least one route.
            setRoute(response.getRoutes().get(0), 0);
        }
    }

    public void onDirectionsRequestCanceled() {
        directionsLoader.setVisibility(GONE);
        updateDirectionsBar();
    }

    public Route getRoute() {
        return route;
    }

    public int getRouteStepIndex() {
        return routeStepIndex;
    }

    /** Shows the route at a step, switching to the step's map; a null route clears it. */
    public void setRoute(Route route, int stepIndex) {
        this.route = route;
        rerouteAsked = false;
        // The index is clamped into the steps: 5 on a three-step route becomes 2, and a negative
        // index or an empty route gives 0.
        routeStepIndex = route == null ? 0 : Math.max(0, Math.min(stepIndex, route.getSteps().size() - 1));
        updateDirectionsBar();
        invalidate();
        RouteStep step = currentStep();
        if (step == null) {
            return;
        }
        deselect();
        // A step on another map loads that map, and mapsLoaded then zooms to the step; on this map
        // the camera animates there.
        if (!step.getMapKey().equals(mapKey)) {
            setMapKey(step.getMapKey());
        } else {
            scrollToRect(stepRect(step), true);
        }
    }

    private RouteStep currentStep() {
        return route == null || route.getSteps().isEmpty() ? null : route.getSteps().get(routeStepIndex);
    }

    /** The step's path with room around it: at least a third of the map each way. */
    private RectF stepRect(RouteStep step) {
        float[] first = step.getPoints()[0];
        RectF rect = new RectF(first[0], first[1], first[0], first[1]);
        for (float[] point : step.getPoints()) {
            rect.union(point[0], point[1]);
        }
        float minW = mapInfo == null ? 200 : mapInfo.getWidth() / 3f;
        float minH = mapInfo == null ? 200 : mapInfo.getHeight() / 3f;
        // Pads the step's bounds to at least a third of the map each way and at least 40 units per
        // side: on a 900 x 600 map a 100-wide step grows by 100 per side to 300; the step must
        // have at least one point.
        rect.inset(-Math.max(40, (minW - rect.width()) / 2), -Math.max(40, (minH - rect.height()) / 2));
        return rect;
    }

    private void changeStep(int index) {
        // Out-of-range indexes are ignored, so the arrows do nothing at the first and last steps;
        // a listener may take the change over.
        if (route == null || index < 0 || index >= route.getSteps().size()) {
            return;
        }
        if (directionsEventListener != null && directionsEventListener.onRouteStepIndexChange(index)) {
            return;
        }
        setRoute(route, index);
    }

    private void closeDirections() {
        if (directionsEventListener == null || !directionsEventListener.onDirectionsClosed()) {
            setRoute(null, 0);
        }
        // If the listener handled the close and kept the route, the bar stays open.
        directionsBar.setVisibility(route == null ? GONE : VISIBLE);
    }

    private void updateDirectionsBar() {
        RouteStep step = currentStep();
        boolean loading = directionsLoader.getVisibility() == VISIBLE;
        // The bar stays open while a route is set or a request is loading.
        directionsBar.setVisibility(step != null || loading ? VISIBLE : GONE);
        accessibleToggle.setAlpha(isAccessible(getContext()) ? 1f : 0.35f);
        if (step != null) {
            // Shows the step as position and count, for example 2/5 followed by its instruction.
            stepText.setText((routeStepIndex + 1) + "/" + route.getSteps().size() + "  " + step.getInstruction());
        } else {
            stepText.setText(loading ? "Finding a route\u2026" : "");
        }
    }

    // ---- banners, picker, options ----

    public void showBannerMessage(String message) {
        // Cancels a pending auto-hide, so an earlier timer cannot hide this message; it stays
        // until hidden.
        main.removeCallbacks(hideBanner);
        banner.setText(message);
        banner.setVisibility(VISIBLE);
    }

    /** Hides the banner; with a message, shows that message for a moment first. */
    public void hideBannerMessage(String message) {
        main.removeCallbacks(hideBanner);
        if (message == null) {
            banner.setVisibility(GONE);
        } else {
            banner.setText(message);
            banner.setVisibility(VISIBLE);
            main.postDelayed(hideBanner, 2500);
        }
    }

    /** Opens the list of the other levels of the map's building. */
    public void expandPicker() {
        // Entries are rebuilt on each open, with the current map drawn in the accent colour;
        // tapping another entry loads that map.
        picker.removeAllViews();
        for (final MapInfo info : levels()) {
            boolean current = info.getKey().equals(mapKey);
            TextView entry = label(current ? options.ACCENT_COLOR : Color.WHITE, current ? Color.WHITE : Color.DKGRAY);
            entry.setText(info.getName());
            entry.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    collapsePicker();
                    if (!info.getKey().equals(mapKey)) {
                        setMapKey(info.getKey());
                    }
                }
            });
            picker.addView(entry);
        }
        picker.setVisibility(VISIBLE);
        levelsButton.setSelected(true);
    }

    private void collapsePicker() {
        if (picker.getVisibility() == VISIBLE) {
            picker.setVisibility(GONE);
            levelsButton.setSelected(false);
        }
    }

    /** The maps of the current map's group, or all the app's maps when it has none. */
    private List<MapInfo> levels() {
        List<MapInfo> levels = new ArrayList<>();
        for (MapInfo info : maps == null ? Collections.<MapInfo>emptyList() : maps) {
            // Maps without a group never match a grouped current map; with no current map or no
            // group, every map is listed.
            if (mapInfo == null || mapInfo.getGroupKey() == null || mapInfo.getGroupKey().equals(info.getGroupKey())) {
                levels.add(info);
            }
        }
        return levels;
    }

    private void applyOptions() {
        boolean named = mapInfo != null && !options.HIDE_MAP_LABEL;
        mapLabel.setVisibility(named ? VISIBLE : GONE);
        if (named) {
            // Shows the group and map names joined by a dash, or only the map name when the group
            // has none.
            mapLabel.setText(Strings.isNullOrEmpty(mapInfo.getGroupName()) ? mapInfo.getName() : mapInfo.getGroupName() + " \u2013 " + mapInfo.getName());
        }
        // The levels button only appears when there is more than one level to choose from.
        levelsButton.setVisibility(!options.HIDE_LEVELS_CONTROL && levels().size() > 1 ? VISIBLE : GONE);
    }

    private TextView label(int background, int color) {
        TextView view = new TextView(getContext());
        view.setBackgroundColor(background);
        view.setTextColor(color);
        view.setPadding(dp(10), dp(6), dp(10), dp(6));
        return view;
    }

    private TextView barButton(String text, OnClickListener onClick) {
        TextView view = label(Color.TRANSPARENT, Color.DKGRAY);
        view.setText(text);
        view.setTextSize(20);
        view.setOnClickListener(onClick);
        return view;
    }

    private int dp(float dp) {
        // Converts density-independent pixels to pixels through the SDK's Dev helper.
        return Dev.get().dpToPix(dp);
    }
}
