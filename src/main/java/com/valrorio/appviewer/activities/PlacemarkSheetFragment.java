/*
 * Shows the details of one placemark in a fragment: its title, an image, an HTML description, and
 * a list of contact, link and event rows, plus a directions button. onCreate sends the placemark
 * request. Its response stores the placemark and calls refreshViews on the UI thread. refreshViews
 * fills the views, then loadPageLinks resolves any "page/" links in one pages request, and only
 * after that does loadEvents fetch the venue's events. Each of these steps rebuilds the row
 * adapter through setData. The static pendingCallUri and showEmptyState are shared with the nested
 * static adapter, and onDetach cancels whichever requests are still held in their fields.
 */
package com.valrorio.appviewer.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.senecacollege.navigate.R;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.FriendLocationEvent;
import com.valrorio.appviewer.events.LinkViewEvent;
import com.valrorio.appviewer.models.Event;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.models.WhitelabelPlacemark;
import com.valrorio.appviewer.requests.EventsAtVenueRequest;
import com.valrorio.appviewer.requests.PagesRequest;
import com.valrorio.appviewer.requests.WhitelabelPlacemarkRequest;
import com.valrorio.appviewer.utils.HtmlUtils;
import com.valrorio.appviewer.utils.ValidationUtils;
import com.valrorio.appviewer.utils.glide.RoundedCornerTransformation;
import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.appviewer.utils.views.ItemAdapter;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.views.MeridianLoader;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Built by newInstance with a title and placemark key. All network work hangs off the key read in
 * onCreate, so a fragment created without arguments shows only the title and the loader.
 */
public class PlacemarkSheetFragment extends BaseFragment2 {
    /**
     * Argument keys written by newInstance and read back in onCreate; the two must stay identical.
     */
    private final static String PLACEMARK_KEY = "PlacemarkSheetFragment.PLACEMARK_KEY";
    private final static String PLACEMARK_TITLE = "PlacemarkSheetFragment.PLACEMARK_TITLE";
    // Open Call Phone functionality
    private static String pendingCallUri;
    /**
     * Static so that PlacemarkLinksAdapter, which has no reference to the fragment, can read it
     * when posting FriendLocationEvent. It is true when an image or description is showing.
     */
    private static boolean showEmptyState;
    /**
     * Page ids still waiting to be resolved. loadEvents does nothing while this list holds any
     * entry, so both pages callbacks clear it before calling loadEvents.
     */
    List<String> pendingPaths = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The three request fields are kept so onDetach can cancel them. The success callbacks set
     * them back to null.
     */
    private WhitelabelPlacemarkRequest placemarkRequest;
    private PagesRequest pageLinksRequest;
    private EventsAtVenueRequest eventsRequest;
    private EditorKey key;
    private String title;
    /**
     * Stays null until the placemark response arrives. While it is null, refreshViews shows the
     * loader and empties the list.
     */
    private WhitelabelPlacemark placemark;
    private List<Event> events;
    private TextView titleView;
    private MeridianLoader loader;
    private WebView descriptionView;
    /**
     * Stays null if there was no activity when the view was created. Every use checks for null.
     */
    private PlacemarkLinksAdapter adapter;
    private ViewGroup imageFrameContainer;
    private ViewGroup imageContainer;
    private ViewGroup fullscreenImageContainer;

    private ImageView fullPageImageView;
    private ImageView fullscreenImageView;

    /**
     * Two callers reach this: onCreateView, and the placemark response on the UI thread. Whichever
     * of the view and the data arrives second fills the screen. The isAdded guard skips the work
     * once the fragment has left its activity.
     */
    private void refreshViews() {
        if (!isAdded()) return;
        final FragmentActivity activity = getActivity();
        titleView.setText(title);
        loader.setTintColor(MeridianApplication.getCurrentApp().getColors().getAccentColor());

        // No placemark yet: keep the loader spinning and clear any rows left from an earlier bind.
        if (placemark == null) {
            loader.setVisibility(View.VISIBLE);
            imageFrameContainer.setVisibility(View.GONE);

            if (adapter != null) {
                adapter.setData(null, null);
                adapter.notifyDataSetChanged();
            }
        } else {
            if (adapter != null) {
                // On the first pass the events are usually still null, so setData builds only the
                // contact and link rows. The event rows follow when loadEvents answers.
                adapter.setData(placemark, events);
                adapter.notifyDataSetChanged();
            }

            if (loader.getVisibility() == View.VISIBLE) {
                loader.setVisibility(View.GONE);
            }

            // The image frame shows only when there is an image URL. "full_page" loads the image
            // into the inline view with rounded corners. Any other layout value, null included,
            // uses the fullscreen view instead.
            if (Strings.isNullOrEmpty(placemark.getImageURL())) {
                imageFrameContainer.setVisibility(View.GONE);
            } else {
                imageFrameContainer.setVisibility(View.VISIBLE);
                if ("full_page".equals(placemark.getImageLayout())) {
                    fullscreenImageContainer.setVisibility(View.GONE);
                    imageContainer.setVisibility(View.VISIBLE);
                    Glide.with(activity).load(placemark.getImageURL())
                            .bitmapTransform(new RoundedCornerTransformation(Glide.get(activity).getBitmapPool(),
                                    getResources().getDimensionPixelSize(R.dimen.corner_radius)))
                            .into(fullPageImageView);

                } else {
                    fullscreenImageContainer.setVisibility(View.VISIBLE);
                    imageContainer.setVisibility(View.GONE);
                    Glide.with(activity).load(placemark.getImageURL())
                            .into(fullscreenImageView);
                }
            }

            if (!Strings.isNullOrEmpty(placemark.getDescription())) {
                // The description is wrapped in the HTML template and loaded as inline UTF-8 data.
                // An empty or null description hides the WebView, and that in turn affects
                // showEmptyState.
                descriptionView.loadData(HtmlUtils.loadHtmlTemplate(descriptionView.getContext(), placemark.getDescription()), "text/html; charset=utf-8", "utf-8");
                descriptionView.setVisibility(View.VISIBLE);
            } else {
                descriptionView.setVisibility(View.GONE);
            }

            // This runs on every refresh that has a placemark, so each refresh starts a new round
            // of page and event requests.
            loadPageLinks();
        }
    }

    /**
     * The first step of the chain that ends in loadEvents. Either it goes straight to events, or
     * it sends one pages request, and that request's callbacks continue to events.
     */
    private void loadPageLinks() {
        // The static flag records whether an image or description is visible, so that later
        // empty-event results can tell listeners whether the sheet still has content. It is set
        // for each placemark shown, with or without links.
        showEmptyState = (imageFrameContainer.getVisibility() != View.GONE || descriptionView.getVisibility() != View.GONE);
        // A placemark with no links skips page lookup entirely.
        if (placemark.getLinks().isEmpty()) {
            loadEvents();
            return;
        }

        // Collects the part after "page/" for each page link; for example, "page/abc123" adds
        // "abc123".
        for (Link link : placemark.getLinks()) {
            if (isPageLink(link)) {
                pendingPaths.add(getPagePath(link));
            }
        }

        // There are links, but none of them point to a page, so there is nothing to resolve.
        if (pendingPaths.isEmpty()) {
            loadEvents();
            return;
        }

        // All collected ids go out in a single request, and the reply is matched back to the links
        // by id.
        pageLinksRequest = new PagesRequest.PagesRequestBuilder()
                .withAppKey(MeridianApplication.getCurrentEditorKey())
                .setPageIds(pendingPaths.toArray(new String[0]))
                .setContext(getContext())
                .setListener(new MeridianRequest.Listener<List<Page>>() {
                    @Override
                    public void onResponse(List<Page> pages) {
                        // Each page link is overwritten in place with the fields of the page whose
                        // id matches its path, and is marked as a PAGE kind. A link with no
                        // matching page keeps its original values. Because the links are mutated,
                        // setData later sees the resolved names and kinds.
                        for (Link link : placemark.getLinks()) {
                            if (isPageLink(link)) {
                                String path = getPagePath(link);

                                for (Page page : pages) {
                                    if (page.getId().equals(path)) {
                                        link.setId(page.getId());
                                        link.setName(page.getName());
                                        link.setPageType(page.getType());
                                        link.setUrl(page.getUrl());
                                        link.setKind(Link.Kind.PAGE);
                                        link.setMode(page.getMode());
                                        link.setRequiresLogin(page.isRequiresLogin());
                                        break;
                                    }
                                }
                            }
                        }

                        // The clear must come before loadEvents, because loadEvents returns
                        // immediately while any path is pending.
                        pendingPaths.clear();
                        loadEvents();
                        pageLinksRequest = null;
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable error) {
                        // On failure the page links stay unresolved, but the events are still
                        // loaded. The request field is not reset on this path.
                        logger.debug("Error getting the placemarks", error);

                        pendingPaths.clear();
                        loadEvents();
                    }
                }).build();

        pageLinksRequest.sendRequest();
    }

    /**
     * Runs only once no page ids are pending. The events are looked up by the id of the loaded
     * placemark's key, so the placemark must already be set.
     */
    private void loadEvents() {
        if (pendingPaths.isEmpty()) {
            eventsRequest = new EventsAtVenueRequest.EventsAtVenueRequestBuilder()
                    .withAppKey(MeridianApplication.getCurrentEditorKey())
                    .setPlacemarkId(placemark.getKey().getId())
                    .setContext(getContext())
                    .setListener(new MeridianRequest.Listener<List<Event>>() {
                        @Override
                        public void onResponse(List<Event> events) {
                            // A non-null empty list posts FriendLocationEvent with showEmptyState,
                            // which tells listeners whether the image or description still gives
                            // the sheet content. A null list posts nothing.
                            PlacemarkSheetFragment.this.events = events;

                            if (events != null && events.size() == 0) {
                                FriendLocationEvent.ofSelected(showEmptyState).post();
                            }

                            // The rows are rebuilt with the events, so upcoming events are
                            // appended after the links.
                            if (adapter != null) {
                                adapter.setData(placemark, PlacemarkSheetFragment.this.events);
                                adapter.notifyDataSetChanged();
                            }
                            eventsRequest = null;
                        }
                    })
                    .setErrorListener(new MeridianRequest.ErrorListener() {
                        @Override
                        public void onError(Throwable error) {
                            // On failure the stored events are unchanged, and the list is only
                            // redrawn with the rows it already has.
                            logger.debug("Error requesting events", error);

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                        }
                    })
                    .build();
            eventsRequest.sendRequest();
        }
    }

    @Override
    protected ChangeToolbarEvent getToolbarEvent() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null) {
            key = (EditorKey) getArguments().getSerializable(PLACEMARK_KEY);
            title = getArguments().getString(PLACEMARK_TITLE);

            if (key != null) {
                placemarkRequest = new WhitelabelPlacemarkRequest.Builder()
                        .withAppKey(key.getParent().getParent())
                        .setPlacemarkId(key.getId())
                        .setContext(getContext())
                        .setListener(new MeridianRequest.Listener<WhitelabelPlacemark>() {
                            @Override
                            public void onResponse(WhitelabelPlacemark placemark) {
                                // The loaded name replaces the title passed in. The refresh is
                                // posted to the UI thread only when a view and an activity exist;
                                // otherwise onCreateView picks up the stored placemark later.
                                PlacemarkSheetFragment.this.placemark = placemark;
                                title = placemark.getName();
                                placemarkRequest = null;

                                if (isAdded() && getView() != null && getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshViews();
                                        }
                                    });
                                }
                            }
                        })
                        .setErrorListener(new MeridianRequest.ErrorListener() {
                            @Override
                            public void onError(Throwable error) {
                                // On failure only the loader is hidden. The placemark stays null,
                                // and the list stays empty.
                                logger.fatal("Error getting the placemark", error);

                                if (isAdded() && getView() != null && getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loader.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }
                        })
                        .build();

                placemarkRequest.sendRequest();
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_placemark_sheet, container, false);

        titleView = (TextView) v.findViewById(R.id.fps_title);
        loader = (MeridianLoader) v.findViewById(R.id.fps_loader);
        imageFrameContainer = (ViewGroup) v.findViewById(R.id.fps_image_frame_container);
        imageContainer = (ViewGroup) v.findViewById(R.id.fps_image_container);
        fullPageImageView = (ImageView) v.findViewById(R.id.fps_image);
        fullscreenImageContainer = (ViewGroup) v.findViewById(R.id.fps_image_fullscreen_container);
        fullscreenImageView = (ImageView) v.findViewById(R.id.fps_fullscreen_image);

        RecyclerView rv = (RecyclerView) v.findViewById(R.id.fps_links);
        rv.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        // Without an activity no adapter is set, and every adapter call in this class is then
        // skipped.
        if (getActivity() != null) {
            adapter = new PlacemarkLinksAdapter(getActivity());
            rv.setAdapter(adapter);
        }

        descriptionView = (WebView) v.findViewById(R.id.fps_description);

        AppCompatButton fpsButton = (AppCompatButton) v.findViewById(R.id.fps_directions_button);
        ViewUtils.applyTint(fpsButton, MeridianApplication.getCurrentApp().getColors().getButtonColor());

        if (getContext() != null) {
            Drawable directionsIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_directions);

            if (directionsIcon != null) {
                // mutate gives this drawable its own state, so the white filter does not tint
                // other users of the same icon resource.
                directionsIcon.mutate();
                directionsIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
                // 30dp converted to pixels shifts the icon right by that amount. At a density of
                // 2.0, px is 60, so the bounds run from 60 to the intrinsic width plus 60.
                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
                directionsIcon.setBounds(px, 0, directionsIcon.getIntrinsicWidth() + px, directionsIcon.getIntrinsicHeight());
                fpsButton.setCompoundDrawables(directionsIcon, null, null, null);
            }
        }

        fpsButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

        // Clears the friend-location selection first, then asks for directions to this placemark.
        // The key from onCreate must be non-null at this point.
        fpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FriendLocationEvent.empty().post();

                LinkViewEvent.of(Link.forDirections(title, key.getId(), key.getParent())).post();
            }
        });

        refreshViews();

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (placemarkRequest != null) {
            placemarkRequest.cancel();
            placemarkRequest = null;
        }
        if (pageLinksRequest != null) {
            pageLinksRequest.cancel();
            pageLinksRequest = null;
        }
        if (eventsRequest != null) {
            eventsRequest.cancel();
            eventsRequest = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callPhone(pendingCallUri, getActivity(), getString(R.string.wl_error_generic), getString(R.string.wl_ok));
        }
    }

    /**
     * A fresh fragment has no arguments, so a new Bundle is made. The title is stored with
     * putSerializable, and onCreate reads it back with getString.
     */
    public static PlacemarkSheetFragment newInstance(String title, EditorKey key) {
        PlacemarkSheetFragment ret = new PlacemarkSheetFragment();

        Bundle b = ret.getArguments();
        if (b == null) {
            b = new Bundle();
        }

        b.putSerializable(PLACEMARK_TITLE, title);
        b.putSerializable(PLACEMARK_KEY, key);

        ret.setArguments(b);
        return ret;
    }

    /**
     * Returns null for an empty key, or for any key that does not split into exactly two parts on
     * "_". For "ab_cd", parts[0] is "ab", and the full key and the search key's id are passed
     * along too. For "ab_", split drops the trailing empty part, leaving one part, so the result
     * is null.
     */
    public static EditorKey parseKey(EditorKey searchKey, String placemarkKey) {
        if (Strings.isNullOrEmpty(placemarkKey)) {
            return null;
        }

        String[] parts = placemarkKey.split("_");
        if (parts.length != 2) {
            return null;
        }

        return EditorKey.forPlacemark(placemarkKey, parts[0], searchKey.getId());
    }

    /**
     * A link counts as a page link only when its URL starts with "page/".
     */
    private boolean isPageLink(Link link) {
        return link.getUrl().startsWith("page/");
    }

    private String getPagePath(Link link) {
        // 5 is the length of "page/", so "page/abc" yields "abc". Callers only pass links for
        // which isPageLink is true, so the index is 0.
        int index = link.getUrl().indexOf("page/");
        return link.getUrl().substring(index + 5);
    }

    /**
     * Does nothing when there is no activity or the CALL_PHONE permission is missing. An empty URI
     * shows the given error in a dismiss-only dialog; any other URI starts a direct call.
     */
    private static void callPhone(String callUri, Activity activity, String error, String okString) {
        if (activity == null || ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (Strings.isNullOrEmpty(callUri)) {
            DialogUtils.createDialog(activity, "", error, okString, new DialogUtils.DialogActionListener() {
                @Override
                public void onAction(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                }
            }).show();
        } else {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse(callUri));
            activity.startActivity(callIntent);
        }
    }

    /**
     * One row of the list. position fixes the row's order, type chooses how bindView makes the row
     * clickable, and link or event carry what a tap opens.
     */
    private static class Section {
        private final int position;
        private final Type type;
        private final String name;
        private final String details;
        private final int iconRes;
        private final Link link;
        private final Event event;

        /**
         * The event constructor derives its link from the event id, name and place, so event must
         * be non-null.
         */
        Section(int position, Type type, Event event, String name, String details, int iconRes) {
            this.position = position;
            this.type = type;
            this.name = name;
            this.details = details;
            this.link = Link.event(event.getId(), event.getName(), event.getPlacemarkId());
            this.iconRes = iconRes;
            this.event = event;
        }

        Section(int position, Type type, String name, String details, Link link, int iconRes) {
            this.position = position;
            this.type = type;
            this.name = name;
            this.details = details;
            this.link = link;
            this.iconRes = iconRes;
            event = null;
        }

        private enum Type {
            TYPE_LINK,
            TYPE_PHONE,
            TYPE_EMAIL,
            TYPE_WEBSITE,
            TYPE_EVENT,
        }
    }

    private static class PlacemarkLinksAdapter extends ItemAdapter<Section> {
        /**
         * Static, so it is read once when the adapter class first loads. A later change to the app
         * colours does not reach it.
         */
        private final static int accentColor = MeridianApplication.getCurrentApp().getColors().getAccentColor();
        private final Resources resources;
        private final Activity activity;

        PlacemarkLinksAdapter(Activity a) {
            super(Section.class, R.layout.fragment_placemark_sheet_item);
            resources = a.getResources();
            activity = a;
        }

        /**
         * The end date is used, falling back to the start date. An event counts as upcoming if
         * that date is today or later than now. An event that ended yesterday, or one with no
         * dates, is left out.
         */
        private boolean isUpcoming(Event e) {
            Date d = e.getEndDate();
            if (d == null) {
                d = e.getStartDate();
            }
            return d != null && (DateUtils.isToday(d.getTime()) || d.getTime() > new Date().getTime());
        }

        @Override
        public int compare(Section o1, Section o2) {
            return Integer.compare(o1.position, o2.position);
        }

        @Override
        protected void bindView(View v, final Section section) {
            TextView nameView = (TextView) v.findViewById(R.id.fps_section_name);
            TextView detailsView = (TextView) v.findViewById(R.id.fps_section_details);
            ImageView uploadIcon = (ImageView) v.findViewById(R.id.fps_upload_icon);

            nameView.setText(section.name);
            if (!Strings.isNullOrEmpty(section.details)) {
                detailsView.setText(section.details);
            } else if (section.event != null) {
                detailsView.setText(section.event.getDisplayTime(activity, true));
            } else {
                detailsView.setText("");
            }
            // Only event rows show the calendar icon; a recycled row hides it until then.
            uploadIcon.setVisibility(View.GONE);

            // Every bound row posts a selected FriendLocationEvent. showEmptyState is passed only
            // when the details view or its text is missing; otherwise true is passed.
            if (detailsView == null || detailsView.getText() == null) {
                FriendLocationEvent.ofSelected(showEmptyState).post();
            } else {
                FriendLocationEvent.ofSelected(true).post();
            }

            ImageView iconImageView = (ImageView) v.findViewById(R.id.fps_section_icon);
            iconImageView.setImageResource(section.iconRes);
            ViewUtils.applyTint(iconImageView, accentColor);

            View.OnClickListener clickListener;
            switch (section.type) {
                // A link holding a full valid URL is switched to a web page opened in the browser
                // before it is posted. Other links are posted with the values that page resolution
                // may have filled in.
                case TYPE_LINK:
                    if (URLUtil.isValidUrl(section.link.getUrl())) {
                        section.link.setKind(Link.Kind.PAGE);
                        section.link.setPageType(Page.Type.WEBPAGE);
                        section.link.setMode(Link.Mode.BROWSER);
                    }
                    clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LinkViewEvent.of(section.link).post();
                        }
                    };
                    break;
                case TYPE_PHONE:
                    clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // On tablets the number is only shown in a dialog, and no call is
                            // placed.
                            if (resources.getBoolean(R.bool.isTablet)) {
                                DialogUtils.createDialog(v.getContext(), resources.getString(R.string.fpd_call),
                                        section.details.trim(), resources.getString(R.string.fpd_close),
                                        new DialogUtils.DialogActionListener() {
                                            @Override
                                            public void onAction(final DialogInterface dialog, final int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                            } else {
                                // The URI is saved before the permission request, because the
                                // grant arrives later in onRequestPermissionsResult, which has no
                                // access to this row.
                                pendingCallUri = "tel:" + section.details.trim();

                                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 202);
                                } else {
                                    PlacemarkSheetFragment.callPhone(pendingCallUri, activity, resources.getString(R.string.wl_error_generic), resources.getString(R.string.wl_ok));
                                }
                            }
                        }
                    };
                    break;
                case TYPE_EMAIL:
                    clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The mailto selector restricts the chooser to email apps, while the
                            // SEND intent carries the address from details and an empty subject
                            // and body.
                            final Intent intent = new Intent(Intent.ACTION_SENDTO);
                            intent.setData(Uri.parse("mailto:"));

                            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{section.details});
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                            emailIntent.setSelector(intent);

                            v.getContext().startActivity(Intent.createChooser(emailIntent, resources.getString(R.string.fplk_send_email)));
                        }
                    };
                    break;
                case TYPE_WEBSITE:
                    clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // details holds the placemark's URL, which is opened in browser mode
                            // under the row name.
                            LinkViewEvent.of(Link.forWebPage(section.name, section.details, Link.Mode.BROWSER)).post();
                        }
                    };
                    break;
                case TYPE_EVENT:
                    // An event row without an event returns here, before any click listener is set
                    // on the row.
                    if (section.event == null) {
                        return;
                    }
                    uploadIcon.setVisibility(View.VISIBLE);
                    ViewUtils.applyTint(uploadIcon, MeridianApplication.getCurrentApp().getColors().getAccentColor());
                    uploadIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the calendar's insert screen, prefilled with the all-day flag,
                            // the start and end times when they exist, the title, and an app URI
                            // built from the event link id. If no app can take the intent, an
                            // error dialog is shown instead.
                            Intent i = new Intent(Intent.ACTION_INSERT);
                            i.setType("vnd.android.cursor.item/event");

                            i.putExtra(CalendarContract.Events.ALL_DAY, section.event.isAllDay());

                            if (section.event.getStartDate() != null) {
                                i.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, section.event.getStartDate().getTime());
                            }

                            if (section.event.getEndDate() != null) {
                                i.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, section.event.getEndDate().getTime());
                            }

                            i.putExtra(CalendarContract.Events.TITLE, section.name);

                            String scheme = resources.getString(R.string.url_scheme);
                            i.putExtra(CalendarContract.Events.CUSTOM_APP_URI, scheme + "://events/" + section.link.getId());
                            i.putExtra(CalendarContract.Events.CUSTOM_APP_PACKAGE, activity.getPackageName());
                            i.putExtra(CalendarContract.Events.CUSTOM_APP_URI, scheme + "://events/" + section.link.getId());

                            try {
                                v.getContext().startActivity(i);
                            } catch (Exception e) {
                                DialogUtils.createDialog(activity, "",
                                        v.getContext().getString(R.string.wl_error_loading_calendar),
                                        v.getContext().getString(R.string.wl_ok),
                                        new DialogUtils.DialogActionListener() {
                                            @Override
                                            public void onAction(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }
                                ).show();
                            }
                        }
                    });
                    clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LinkViewEvent.of(section.link).post();
                        }
                    };
                    break;
                default:
                    return;
            }

            v.setOnClickListener(clickListener);
        }

        /**
         * Rebuilds all rows in a fixed order: email, phone, website, links, then upcoming events.
         * With a valid email, no phone, a valid URL, two links and one upcoming event, the
         * positions come out as email 0, website 1, links 2 and 3, and event 4.
         */
        void setData(WhitelabelPlacemark placemark, List<Event> events) {
            clear();

            int position = 0;
            int eventPosition = 0;
            if (placemark != null && ValidationUtils.isValidEmail(placemark.getEmail())) {
                add(new Section(position, Section.Type.TYPE_EMAIL, resources.getString(R.string.fpd_send_email),
                        placemark.getEmail(), null, R.drawable.ic_mail));

                ++position;
            }

            if (placemark != null && !Strings.isNullOrEmpty(placemark.getPhone())) {
                add(new Section(position, Section.Type.TYPE_PHONE, resources.getString(R.string.fpd_call),
                        placemark.getPhone(), null, R.drawable.ic_phone));

                ++position;
            }

            if (placemark != null && ValidationUtils.isValidUrl(placemark.getUrl())) {
                add(new Section(position++, Section.Type.TYPE_WEBSITE,
                        resources.getString(R.string.fplk_visit_website), placemark.getUrl(),
                        null, R.drawable.ic_link));
            }

            if (placemark != null && placemark.getLinks() != null) {
                for (Link link : placemark.getLinks()) {
                    // The link name is used, or the link title when the name is empty.
                    String title = Strings.isNullOrEmpty(link.getName()) ? link.getTitle() : link.getName();
                    String url = link.getUrl();

                    int iconRes;
                    // A valid URL stays as the row's details. Any other value is dropped, so the
                    // details show blank. Such rows get the page icon when the link is of the PAGE
                    // kind.
                    if (URLUtil.isValidUrl(link.getUrl())) {
                        iconRes = R.drawable.ic_link;
                    } else {
                        url = null;
                        if (link.getKind() == Link.Kind.PAGE) {
                            iconRes = R.drawable.ic_page;
                        } else {
                            iconRes = R.drawable.ic_link;
                        }
                    }

                    add(new Section(position++, Section.Type.TYPE_LINK, title, url, link, iconRes));
                }
            }

            if (placemark != null && events != null && events.size() > 0) {
                for (Event e : events) {
                    if (isUpcoming(e)) {
                        add(new Section(position++, Section.Type.TYPE_EVENT, e, e.getName(), null, R.drawable.ic_event));
                        eventPosition++;
                    }
                }
                // Events came back, but none are upcoming, so listeners are told whether the image
                // or description alone still gives the sheet content.
                if (eventPosition == 0) {
                    FriendLocationEvent.ofSelected(showEmptyState).post();
                }
            }
        }
    }
}
