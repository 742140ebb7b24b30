/*
 * Shows the details of one event fetched by id, with an optional list of other events at the same
 * venue. onResume sends the event request, and then, if a venue id was given, a venue request.
 * Each completion posts a private EventUpdateEvent, which the main-thread subscriber
 * onUpdateViewEvent uses to fill the views bound in onViewCreated and play the entry animation.
 * The event and venueEvents fields are the state shared by the request callbacks, the subscriber
 * and the EventLinksAdapter. That adapter lists a map link, a website link and the venue events,
 * in that order, as one scrolling list.
 */
package com.valrorio.appviewer.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.senecacollege.navigate.R;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.AppEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.LinkViewEvent;
import com.valrorio.appviewer.events.ToggleEvent;
import com.valrorio.appviewer.models.Event;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.WhitelabelPlacemark;
import com.valrorio.appviewer.requests.EventRequest;
import com.valrorio.appviewer.requests.EventsAtVenueRequest;
import com.valrorio.appviewer.requests.WhitelabelPlacemarkRequest;
import com.valrorio.appviewer.utils.DateUtils2;
import com.valrorio.appviewer.utils.HtmlUtils;
import com.valrorio.appviewer.utils.ValidationUtils;
import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;
import com.bumptech.glide.Glide;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventDetailFragment extends BaseFragment {

    /**
     * A single interpolator is shared by every animation in animateIn.
     */
    private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();

    /**
     * Set by the event request callback, and read by onUpdateViewEvent, the calendar click handler
     * and the adapter; null until the first response arrives.
     */
    private Event event;
    /**
     * Other events at the venue, with the shown event removed; stays null when no venue id was
     * given or the venue request failed.
     */
    private List<Event> venueEvents;
    /**
     * Kept so a later onResume can cancel a request still in flight before sending a new one.
     */
    private EventRequest eventRequest;
    private EventsAtVenueRequest venueEventsRequest;

    /**
     * Stores the venue id under the "EVENT_NAME" key, which onResume reads to decide whether to
     * fetch the venue's other events.
     */
    public static EventDetailFragment newInstance(String id, String venueId) {
        EventDetailFragment fragment = new EventDetailFragment();
        // A newly constructed fragment has no arguments, so a new Bundle is created in that case.
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putString("EVENT_ID", id);
        args.putString("EVENT_NAME", venueId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without a venue id, onResume skips the venue request, and the links list can hold at most
     * the map and website rows.
     */
    public static EventDetailFragment newInstance(String id) {
        EventDetailFragment fragment = new EventDetailFragment();
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putString("EVENT_ID", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void beforeDetach() {
        super.beforeDetach();
    }

    @Override
    protected ChangeToolbarEvent getToolbarEvent() {
        return ChangeToolbarEvent.create(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_event, container, false);
    }

    @Override
    public void onResume() {
        // Posts ToggleEvent.on(); every completion path below posts ToggleEvent.off(), whether it
        // succeeds or fails.
        ToggleEvent.on().post();
        // Cancels earlier requests first, so a response from a previous resume can't overwrite
        // state after the new requests start.
        if (eventRequest != null) {
            eventRequest.cancel();
        }
        if (venueEventsRequest != null) {
            venueEventsRequest.cancel();
        }

        // When the fragment returns with an event already loaded, the cached data is drawn at once
        // while the refetch runs.
        if (event != null) {
            new EventUpdateEvent().post();
        }

        eventRequest = new EventRequest.EventRequestBuilder()
                .withAppKey(MeridianApplication.getCurrentEditorKey())
                .setEventId(getArguments() != null ? getArguments().getString("EVENT_ID") : null)
                .setContext(getContext())
                .setListener(new MeridianRequest.Listener<Event>() {
                    @Override
                    public void onResponse(final Event event) {

                        // The event must be stored before any EventUpdateEvent is posted, because
                        // onUpdateViewEvent reads this field without a null check.
                        EventDetailFragment.this.event = event;

                        if (getArguments() != null && !Strings.isNullOrEmpty(getArguments().getString("EVENT_NAME"))) {

                            // The venue request starts only after the event arrives, because its
                            // callback needs the fetched event to remove it from the venue list.
                            venueEventsRequest = new EventsAtVenueRequest.EventsAtVenueRequestBuilder()
                                    .withAppKey(MeridianApplication.getCurrentEditorKey())
                                    .setVenueId(getArguments().getString("EVENT_NAME"))
                                    .setContext(getContext())
                                    .setListener(new MeridianRequest.Listener<List<Event>>() {
                                        @Override
                                        public void onResponse(List<Event> events) {
                                            // Removes the element equal to the fetched event, so
                                            // the shown event is not listed among the others at
                                            // its venue.
                                            events.remove(event);
                                            venueEvents = events;
                                            // The update is posted only here, after venueEvents is
                                            // set, so the adapter counts the venue rows when the
                                            // list refreshes.
                                            new EventUpdateEvent().post();
                                            ToggleEvent.off().post();
                                        }
                                    })
                                    .setErrorListener(new MeridianRequest.ErrorListener() {
                                        @Override
                                        public void onError(Throwable e) {
                                            logger.debug("Error retrieving events at the same venue", e);
                                            // The event is shown without the others at its venue.
                                            new EventUpdateEvent().post();
                                            ToggleEvent.off().post();
                                        }
                                    })
                                    .build();
                            venueEventsRequest.sendRequest();
                        } else {
                            new EventUpdateEvent().post();
                            ToggleEvent.off().post();
                        }

                        // Records the screen as "event/<id>/<name>" for each successful fetch,
                        // whether or not a venue request follows.
                        MeridianAnalytics.screen("event/" + event.getId() + "/" + event.getName());
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable e) {
                        logger.debug("Error retrieving the page", e);
                        // No update is posted on failure, so the views keep their previous
                        // content, or stay hidden on a first load.
                        ToggleEvent.off().post();
                    }
                }).build();
        eventRequest.sendRequest();
        super.onResume();
    }

    /**
     * Runs on the main thread because it touches views, and requires this.event to be non-null,
     * which the posting paths ensure.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateViewEvent(final EventUpdateEvent event) {
        // Sets the start positions before animateIn runs, so the entry animation plays again on
        // every update.
        resetViewPositions();
        setToolbarTitle(this.event.getName());

        // With a valid image URL the picture shows without a tint. Otherwise the app logo loads
        // under an accent-colored tint made by ViewUtils.withAlpha with 75.
        if (ValidationUtils.isValidUrl(this.event.getImageUrl())) {
            Context context = getContext();
            if (context != null && context.getApplicationContext() != null) {
                // Glide is given the application context, and the load is skipped when the
                // fragment has no context.
                Glide.with(context.getApplicationContext()).load(this.event.getImageUrl()).into(image);
                if (getActivity() != null)
                    imageTint.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
            }
        } else {
            Context context = getContext();
            if (context != null && context.getApplicationContext() != null) {
                Glide.with(context.getApplicationContext()).load(MeridianApplication.getCurrentApp().getTheme().getLogoUrl()).into(image);
                imageTint.setBackgroundColor(ViewUtils.withAlpha(MeridianApplication.getCurrentApp().getColors().getAccentColor(), 75));
            }
        }

        // set day and time
        String[] dateParts = formatDateParts(this.event);
        dayOfWeekText.setText(dateParts[0]);
        dayText.setText(dateParts[1]);
        // A dash appears in the day text only for multi-day events, as built by formatDateParts.
        // Those get extra top padding of 17dp within one month or 22dp across months, converted to
        // pixels. For example, 17dp at density 2.0 gives (int)(34 + 0.5) = 34 px.
        if (dateParts[1].contains("-")) {
            boolean sameMonth = DateUtils2.isSameMonth(this.event.getStartDate(), this.event.getEndDate());
            int topPadding = (int) ((sameMonth ? 17 : 22) * getResources().getDisplayMetrics().density + 0.5f);
            dayText.setPadding(0, topPadding, 0, 0);
        }
        timeText.setText(dateParts[2]);

        // set Add To Calendar button
        circleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the calendar app's insert screen for a calendar event item, prefilled from
                // the current event.
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType("vnd.android.cursor.item/event");
                intent.putExtra("allDay", EventDetailFragment.this.event.isAllDay());

                // Begin and end times are epoch milliseconds from Date.getTime(), and each is
                // added only when that date exists.
                if (EventDetailFragment.this.event.getStartDate() != null) {
                    intent.putExtra("beginTime", EventDetailFragment.this.event.getStartDate().getTime());
                }
                if (EventDetailFragment.this.event.getEndDate() != null) {
                    intent.putExtra("endTime", EventDetailFragment.this.event.getEndDate().getTime());
                }
                intent.putExtra("title", EventDetailFragment.this.event.getName());

                String scheme = getString(R.string.url_scheme);
                // The deep link is built from the url_scheme string resource plus "://events/" and
                // the event id.
                intent.putExtra("customAppUri", scheme + "://events/" + EventDetailFragment.this.event.getId());
                intent.putExtra("customAppPackage", getActivity().getPackageName());
                intent.putExtra("customAppUri", scheme + "://events/" + EventDetailFragment.this.event.getId());

                // The catch keeps a missing or failing calendar app from crashing the fragment;
                // the failure is only logged.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    logger.debug("Error: calendar insert failed", e);
                }
            }
        });

        // set event links
        if (ValidationUtils.isValidUrl(this.event.getUrl()) || !Strings.isNullOrEmpty(this.event.getPlacemarkId())
                || (venueEvents != null && !venueEvents.isEmpty())) {
            linksList.setVisibility(View.VISIBLE);
            linksAdapter.notifyDataSetChanged();
        }

        // set html content
        if (!Strings.isNullOrEmpty(this.event.getDescription())) {
            descriptionView.setVisibility(View.VISIBLE);
            // The separator copies the links list's visibility, so it appears only when the list
            // above it is shown.
            descriptionSeparator.setVisibility(linksList.getVisibility());
            // The description is wrapped in the HtmlUtils template and loaded as UTF-8 HTML.
            descriptionView.loadData(HtmlUtils.loadHtmlTemplate(descriptionView.getContext(), this.event.getDescription()), "text/html; charset=utf-8", "utf-8");
        } else {
            descriptionSeparator.setVisibility(View.GONE);
            descriptionView.setVisibility(View.GONE);
        }

        animateIn();
    }

    /**
     * A marker type posted on the event bus to trigger onUpdateViewEvent; it carries no data.
     */
    private class EventUpdateEvent extends AppEvent {
    }

    /**
     * Rows come in a fixed order: an optional map link, an optional website link, then one row per
     * venue event. getItemCount, getItemViewType and bindLinkItem must all use this same order.
     */
    class EventLinksAdapter extends RecyclerView.Adapter {

        private boolean hasWebsite() {
            return event != null && ValidationUtils.isValidUrl(event.getUrl());
        }

        /**
         * A map row needs a placemark id, maps enabled in Meridian, and at least one map in the
         * current app.
         */
        private boolean hasMapLink() {
            return event != null
                    && !Strings.isNullOrEmpty(event.getPlacemarkId())
                    && Meridian.getShared().showMaps()
                    && MeridianApplication.getCurrentApp().getMaps() != null
                    && !MeridianApplication.getCurrentApp().getMaps().isEmpty();
        }

        public LinkViewHolder createLinkViewHolder(ViewGroup parent, int viewType) {
            return new LinkViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_event_links_item, parent, false));
        }

        public void bindLinkItem(LinkViewHolder holder, int position) {
            int itemViewType = getItemViewType(position);

            if (itemViewType == TYPE_MAP_LINK) {
                if (getActivity() != null)
                    holder.iconView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_directions));

                if (!Strings.isNullOrEmpty(event.getPlacemarkName())) {
                    holder.detailsView.setVisibility(View.VISIBLE);
                    holder.detailsView.setText(event.getPlacemarkName());
                } else {
                    holder.detailsView.setVisibility(View.GONE);
                }

                // Each tap fetches the placemark before posting the link. On failure a generic
                // alert is shown, but only while the fragment still has a context.
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new WhitelabelPlacemarkRequest.Builder()
                                .withAppKey(MeridianApplication.getCurrentEditorKey())
                                .setPlacemarkId(event.getPlacemarkId())
                                .setContext(getContext())
                                .setListener(new MeridianRequest.Listener<WhitelabelPlacemark>() {
                                    @Override
                                    public void onResponse(WhitelabelPlacemark whitelabelPlacemark) {
                                        LinkViewEvent.of(Link.fromPlacemark(whitelabelPlacemark)).post();
                                    }
                                })
                                .setErrorListener(new MeridianRequest.ErrorListener() {
                                    @Override
                                    public void onError(Throwable e) {
                                        if (getContext() != null)
                                            DialogUtils.showAlertDialog(getContext(), getString(R.string.wl_error), getString(R.string.wl_error_generic)).show();
                                    }
                                })
                                .build()
                                .sendRequest();
                    }
                });
            } else if (itemViewType == TYPE_WEBSITE_LINK) {
                holder.titleView.setText(getString(R.string.fe_visit_website));

                if (!Strings.isNullOrEmpty(event.getUrl())) {
                    holder.detailsView.setVisibility(View.VISIBLE);
                    holder.detailsView.setText(event.getUrl());
                } else {
                    holder.detailsView.setVisibility(View.GONE);
                }

                if (getActivity() != null)
                    holder.iconView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_link));

                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LinkViewEvent.of(Link.forWebPage(event.getName(), event.getUrl(), Link.Mode.BROWSER)).post();
                    }
                });
            } else if (itemViewType == TYPE_EVENT) {
                // skip the map and website rows that come before the venue events
                int eventIndex = hasMapLink() ? position - 1 : position;
                if (hasWebsite()) eventIndex = eventIndex - 1;

                // This local event shadows the fragment's field, so the labels and the click
                // handler below refer to the venue event.
                final Event event = venueEvents.get(eventIndex);
                String[] dateParts = formatDateParts(event, false);
                // The day label goes in the title. The time part is empty for a multi-day event,
                // which then shows the all-day string instead.
                String details = !Strings.isNullOrEmpty(dateParts[2]) ? dateParts[2] : getString(R.string.event_allday);

                holder.titleView.setText(dateParts[1]);
                holder.detailsView.setVisibility(View.VISIBLE);
                holder.detailsView.setText(details);
                holder.iconView.setImageResource(R.drawable.ic_event);

                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LinkViewEvent.of(Link.event(event.getId(), event.getName(), event.getPlacemarkId())).post();
                    }
                });
            }
        }

        /**
         * Example: map and website rows plus three venue events give 1 + 1 + 3 = 5 rows.
         */
        @Override
        public int getItemCount() {
            int count = 0;
            if (hasMapLink()) count++;
            if (hasWebsite()) count++;
            if (venueEvents != null) count += venueEvents.size();
            return count;
        }

        static final int TYPE_MAP_LINK = 0;
        static final int TYPE_WEBSITE_LINK = 1;
        static final int TYPE_EVENT = 2;

        /**
         * eventsPos is the position after skipping the map row, so the website row is at 0 without
         * a map row and at 1 with one.
         */
        @Override
        public int getItemViewType(int position) {
            int eventsPos = position;
            if (hasMapLink()) {
                if (position == 0) return TYPE_MAP_LINK;
                eventsPos--;
            }

            if (hasWebsite()) {
                if (eventsPos == 0) return TYPE_WEBSITE_LINK;
            }

            return TYPE_EVENT;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindLinkItem((LinkViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createLinkViewHolder(parent, viewType);
        }

        public class LinkViewHolder extends RecyclerView.ViewHolder {
            View rootView;
            ImageView iconView;
            TextView titleView;
            TextView detailsView;

            LinkViewHolder(View itemView) {
                super(itemView);
                this.rootView = itemView;
                iconView = (ImageView) itemView.findViewById(R.id.fe_link_icon);
                // The icon is tinted with the accent color once, when the holder is created, so
                // the rows bound into it share that tint.
                ViewUtils.tintImageView(iconView, MeridianApplication.getCurrentApp().getColors().getAccentColor());
                titleView = (TextView) itemView.findViewById(R.id.fe_link_tv);
                detailsView = (TextView) itemView.findViewById(R.id.fe_link_details_tv);
            }
        }
    }

    /**
     * The image block starts one image height above its place and the circle two heights above.
     * The info block starts fully transparent. These heights read 0 until layout has run.
     */
    private void resetViewPositions() {
        // move everything up by height of the image
        imageAndDividerLayout.setTranslationY(-image.getHeight());
        circleLayout.setTranslationY(-image.getHeight() * 2);
        infoLayout.setAlpha(0);
    }

    private void animateIn() {
        circleLayout.setVisibility(View.VISIBLE);
        imageAndDividerLayout.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.VISIBLE);

        // animate circle into place
        int circleVerticalOffset = circleLayout.getHeight() / 2;
        float circleTranslationY = imageAndDividerLayout.getHeight() - circleVerticalOffset;

        // The steps are staggered: the image slides in from 100 ms for 400 ms, the circle from 300
        // ms for 500 ms, and the info fades in from 800 ms for 400 ms.
        imageAndDividerLayout.animate()
                .translationY(0)
                .setDuration(400)
                .setStartDelay(100)
                .setInterpolator(decelerateInterpolator);
        circleLayout.animate()
                .translationY(circleTranslationY)
                .setDuration(500)
                .setStartDelay(300)
                .setInterpolator(decelerateInterpolator);
        infoLayout.animate()
                .alpha(1)
                .setDuration(400)
                .setStartDelay(800)
                .setInterpolator(decelerateInterpolator)
                .start();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imageAndDividerLayout = (RelativeLayout) view.findViewById(R.id.fe_image_and_divider);
        image = (ImageView) view.findViewById(R.id.fe_image);
        imageTint = view.findViewById(R.id.fe_image_tint);
        divider = view.findViewById(R.id.fe_divider);
        circleLayout = (RelativeLayout) view.findViewById(R.id.fe_circle);
        infoLayout = (RelativeLayout) view.findViewById(R.id.fe_event_info);
        descriptionView = (WebView) view.findViewById(R.id.fe_description);
        dayOfWeekText = (TextView) view.findViewById(R.id.fe_event_day_of_week);
        dayText = (TextView) view.findViewById(R.id.fe_event_day);
        timeText = (TextView) view.findViewById(R.id.fe_event_time);
        descriptionSeparator = view.findViewById(R.id.fe_description_separator);
        linksList = (RecyclerView) view.findViewById(R.id.fe_links);
        linksList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is created here and read by onUpdateViewEvent, so updates need the view to
        // have been created.
        linksAdapter = new EventLinksAdapter();
        linksList.setAdapter(linksAdapter);

        int accent = MeridianApplication.getCurrentApp().getColors().getAccentColor();
        divider.setBackgroundColor(accent);
        // Alpha 204 of 255 gives the circle the accent color at 80% opacity.
        int accent80 = Color.argb(204, Color.red(accent), Color.green(accent), Color.blue(accent));
        // The circle layout's background must be a GradientDrawable, or this cast throws.
        GradientDrawable drawable = (GradientDrawable) circleLayout.getBackground();
        drawable.setColor(accent80);
        circleLayout.setBackground(drawable);
    }

    /**
     * Delegates with uppercase false, so the same-day date text keeps the case that
     * DateUtils2.formatDate returns.
     */
    private String[] formatDateParts(Event event) {
        return formatDateParts(event, false);
    }

    /**
     * Returns three strings: the weekday, the day label and the time. A missing end date counts as
     * a same-day event.
     */
    private String[] formatDateParts(Event event, boolean uppercase) {
        String[] parts = new String[3];

        if (event.getEndDate() == null || DateUtils2.isSameDay(event.getStartDate(), event.getEndDate())) {
            // same day event
            parts[0] = DateUtils2.formatDate(event.getStartDate(), "EEEE");
            parts[1] = DateUtils2.formatDate(event.getStartDate(), "MMM d");
            if (uppercase) parts[1] = parts[1].toUpperCase();

            if (event.isAllDay()) {
                parts[2] = getString(R.string.event_allday);
            } else {
                // Follows the device's 24-hour setting. A missing end date leaves the start time
                // alone, with no " - " range.
                String timeFormat = DateFormat.is24HourFormat(getContext()) ? "HH:mm" : "hh:mmaa";
                parts[2] = DateUtils2.formatDate(event.getStartDate(), timeFormat) + (event.getEndDate() != null ? " - " + DateUtils2.formatDate(event.getEndDate(), timeFormat) : "");
            }
        } else {
            // multiple day event
            parts[0] = "";
            if (DateUtils2.isSameMonth(event.getStartDate(), event.getEndDate())) {
                parts[1] = DateUtils2.formatDate(event.getStartDate(), "MMM d").toUpperCase() + " - " + DateUtils2.formatDate(event.getEndDate(), "d").toUpperCase();
            } else {
                parts[1] = DateUtils2.formatDate(event.getStartDate(), "MMM d").toUpperCase() + " - " + DateUtils2.formatDate(event.getEndDate(), "MMM d").toUpperCase();
            }
            parts[2] = "";
        }

        return parts;
    }

    /**
     * View references assigned in onViewCreated and used by the update, animation and adapter
     * code.
     */
    RelativeLayout imageAndDividerLayout;
    ImageView image;
    View imageTint;
    View divider;
    RelativeLayout circleLayout;
    RelativeLayout infoLayout;
    WebView descriptionView;
    TextView dayOfWeekText;
    TextView dayText;
    TextView timeText;
    RecyclerView linksList;
    View descriptionSeparator;
    EventLinksAdapter linksAdapter;
}
