/*
 * Shows the event links of one page as a list: each row gives the event's name and start date, and
 * a tap posts a LinkViewEvent. The page loads in onResume only while no request is held, and a
 * failed request clears it so the next resume tries again. Untabbed instances post the loading
 * toggle on and off and post the page's name as the title.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.senecacollege.navigate.R;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.LinkViewEvent;
import com.valrorio.appviewer.events.ToggleEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.requests.PageRequest;
import com.valrorio.appviewer.utils.DateUtils2;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * An event-list page: the page's event links, one row each with the event's date, a tap opening the
 * event. Tabbed instances leave the loading indicator and the page title to the tabs.
 */
public class EventListFragment extends BaseFragment2 {
    /**
     * The events are filled only in onResponse, and the adapter reads them by position.
     */
    private final List<Link> events = new ArrayList<>();
    private final EventAdapter adapter = new EventAdapter();
    /**
     * Non-null means the page has loaded or is loading. This stops a resume from reloading it, and
     * the error listener sets it back to null so the next resume retries.
     */
    private PageRequest request;
    private boolean tabbed;

    public static EventListFragment newInstance(String pageId, boolean tabbed) {
        EventListFragment fragment = new EventListFragment();
        Bundle args = new Bundle();
        args.putString("PAGE_ID", pageId);
        args.putBoolean("TABBED", tabbed);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected ChangeToolbarEvent getToolbarEvent() {
        return ChangeToolbarEvent.create(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_list, container, false);
        // Read here, before onResume can start the request, because loadPage and both listeners
        // depend on it.
        tabbed = getArguments() != null && getArguments().getBoolean("TABBED");
        RecyclerView list = view.findViewById(R.id.fel_list);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (request == null) {
            loadPage();
        }
    }

    private void loadPage() {
        if (!tabbed) {
            ToggleEvent.on().post();
        }
        request = new PageRequest.PageRequestBuilder()
                .setEditorKey(MeridianApplication.getCurrentEditorKey())
                .setPageId(getArguments() != null ? getArguments().getString("PAGE_ID") : null)
                .setContext(getContext())
                .setListener(new MeridianRequest.Listener<Page>() {
                    @Override
                    public void onResponse(Page page) {
                        // Cleared first so a reload replaces the rows instead of adding
                        // duplicates. Only links of kind EVENT are kept; other kinds are dropped.
                        events.clear();
                        for (Link link : page.getLinks()) {
                            if (link.getKind() == Link.Kind.EVENT) {
                                events.add(link);
                            }
                        }
                        adapter.notifyDataSetChanged();
                        // The toggle goes off only after the title is posted. Tabbed instances
                        // post neither.
                        if (!tabbed) {
                            postTitle(page.getName());
                            ToggleEvent.off().post();
                        }
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable error) {
                        logger.debug("Error retrieving the events", error);
                        request = null;
                        if (!tabbed) {
                            ToggleEvent.off().post();
                        }
                    }
                })
                .build();
        request.sendRequest();
    }

    @Override
    protected void beforeDetach() {
        // An unfinished request is cancelled before the fragment detaches.
        if (request != null) request.cancel();
        super.beforeDetach();
    }

    private class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder> {

        @Override
        public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EventViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_event_links_item, parent, false));
        }

        @Override
        public void onBindViewHolder(EventViewHolder holder, int position) {
            final Link link = events.get(position);
            holder.title.setText(link.getName());
            if (link.getStartDate() != null) {
                // The date comes first, then either the all-day string or the time. For example, a
                // 14:30 start reads "Mon Mar 4 14:30" on a 24-hour device and "Mon Mar 4 02:30PM"
                // otherwise. For an all-day event the time is replaced by R.string.event_allday.
                holder.details.setText(DateUtils2.formatDate(link.getStartDate(), "EEE MMM d") + " "
                        + (link.isAllDay() ? getString(R.string.event_allday) : DateUtils2.formatDate(link.getStartDate(), DateFormat.is24HourFormat(getContext()) ? "HH:mm" : "hh:mmaa")));
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // MainActivity hears this event and opens the event's screen on its back
                    // stack.
                    LinkViewEvent.of(link).post();
                }
            });
        }

        @Override
        public int getItemCount() {
            return events.size();
        }

        class EventViewHolder extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView details;

            EventViewHolder(View itemView) {
                super(itemView);
                ((ImageView) itemView.findViewById(R.id.fe_link_icon)).setImageResource(R.drawable.ic_event);
                title = itemView.findViewById(R.id.fe_link_tv);
                details = itemView.findViewById(R.id.fe_link_details_tv);
            }
        }
    }
}
