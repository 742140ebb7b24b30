/*
 * Shows beacon-tag labels in a vertical list that is fetched once and reused across resumes.
 * onResume either reposts a LabelUpdateEvent for the links already held or calls loadLabels, which
 * sends a LinkSearchRequest. Both the success and error callbacks of that request end by posting
 * the same event. onUpdateUIEvent runs on the main thread, stops the progress toggle, posts the
 * title and shows either the list or a no-results message. LabelAdapter reads the shared links
 * field directly, so links must be filled before the adapter is notified, and tapping a row posts
 * a LinkViewEvent for that link.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.senecacollege.navigate.R;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.AppEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.LinkViewEvent;
import com.valrorio.appviewer.events.ToggleEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.requests.LinkSearchRequest;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LabelListFragment extends BaseFragment
{
    private RecyclerView recyclerView;
    private TextView noResultsText;

    /**
     * Created with the fragment and attached in onViewCreated; it holds no data of its own and
     * reads links for every count and bind.
     */
    LabelAdapter adapter = new LabelAdapter();

    /**
     * Null until the first loadLabels, which sets it to an empty list before the request is sent;
     * the response is appended to it. Because it stays non-null from then on, later resumes repost
     * the update instead of fetching again, even if that fetch failed.
     */
    List<Link> links;

    /**
     * The pending search, kept so cancelRequest can cancel it and a later loadLabels can replace
     * it.
     */
    LinkSearchRequest request;

    @Override
    protected boolean isSearchEnabled()
    {
        return false;

    }

    @Override
    protected void cancelRequest()
    {
        // Cancels the search, when one was ever sent, before handing on to the base
        // implementation.
        if(request != null)
        {
            request.cancel();
        }

        super.cancelRequest();
    }

    @Override
    protected ChangeToolbarEvent getToolbarEvent()
    {
        return ChangeToolbarEvent.create(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_tag_list,
                container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A non-null list means a fetch already ran, so the held contents are shown again without
        // a new request.
        if (links != null)
        {
            new LabelUpdateEvent().post();
        } else
        {
            loadLabels();
        }
    }

    private void loadLabels()
    {
        // The matching off is posted by onUpdateUIEvent, which both request callbacks reach.
        ToggleEvent.on().post();
        links = new ArrayList<Link>();

        // The old request is cancelled before the field is overwritten, since after that it could
        // no longer be reached.
        if(request != null)
        {
            request.cancel();
        }

        // Requests at most 50 links whose kind is beacontag.
        request = new LinkSearchRequest.Builder()
                .setQuery("kind=beacontag")
                .setLimit(50)
                .setEditorKey(MeridianApplication.getEditorKey())
                .setContext(getContext())
                .setListener(new MeridianRequest.Listener<List<Link>>()
                {
                    @Override
                    public void onResponse(List<Link> response)
                    {
                        // Appends to the list created above, then lets the event bus deliver the
                        // refresh on the main thread.
                        links.addAll(response);
                        new LabelUpdateEvent().post();
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener()
                {
                    @Override
                    public void onError(Throwable t)
                    {
                        // Posting the update on failure too ends the progress toggle and, with
                        // links still empty, shows the no-results message.
                        new LabelUpdateEvent().post();
                        logger.error("Error", t);
                    }
                })
                .build();

        request.sendRequest();

        // Both views stay hidden while loading; onUpdateUIEvent decides which one to show.
        recyclerView.setVisibility(View.GONE);
        noResultsText.setVisibility(View.GONE);
    }

    /**
     * Marker event with no payload, used only to route a refresh through the bus to
     * onUpdateUIEvent.
     */
    private class LabelUpdateEvent extends AppEvent
    {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateUIEvent(LabelUpdateEvent e)
    {
        logger.debug("onUpdateUIEvent");
        ToggleEvent.off().post();
        postTitle(getString(R.string.labels));

        // links is non-null here because every post of this event comes after onResume's check or
        // after loadLabels has set it.
        if(links.size() == 0)
        {
            recyclerView.setVisibility(View.GONE);

            // The shared no-results string is filled with the labels name, the same text used as
            // the title.
            noResultsText.setText(getString(R.string.search_locations_no_results_admin,
                    getString(R.string.labels)));
            noResultsText.setVisibility(View.VISIBLE);
        }
        else
        {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(
            View view,
            Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.ftl_list);

        noResultsText = (TextView) view.findViewById(R.id.ftl_no_results_text);

        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(
                new LinearLayoutManager(getActivity(),
                        LinearLayoutManager.VERTICAL,
                        false));
        recyclerView.setAdapter(adapter);
    }

    class LabelAdapter extends RecyclerView.Adapter<LabelAdapter.LabelViewHolder>
    {

        @Override
        public LabelViewHolder onCreateViewHolder(
                ViewGroup parent,
                int viewType)
        {
            // The item layout's root must be a RelativeLayout, since the holder keeps it as the
            // row's click target.
            RelativeLayout v = (RelativeLayout)
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.fragment_tag_list_item,
                                    parent, false);

            return new LabelViewHolder(v);
        }

        @Override
        public void onBindViewHolder(
                final LabelViewHolder holder,
                int position)
        {
            // position indexes straight into links, so it stays below getItemCount.
            final Link tag = links.get(position);

            holder.icon.setImageResource(R.drawable.ic_tag_label);

            // Icon tint and title colour both follow the current app's primary colour on every
            // bind.
            ViewUtils.setTint(
                    holder.icon,
                    MeridianApplication.getCurrentApp().getStyle().getPrimaryColor());

            holder.title.setText(tag.getTitle());
            holder.title.setTextColor(MeridianApplication.getCurrentApp().getStyle().getPrimaryColor());

            // The listener is replaced on every bind, so a recycled row always opens the link it
            // now shows.
            holder.container.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The screen name joins a prefix and the title, so a label titled Lobby logs
                    // labelList/Lobby.
                    MeridianAnalytics.screen("labelList/" + tag.getTitle());
                    // The tapped view travels with the event, and the event is marked handled
                    // before it is posted.
                    LinkViewEvent.of(tag)
                            .markHandled()
                            .setView(v)
                            .post();
                }
            });
        }

        @Override
        public int getItemCount()
        {
            // Zero before the first load, as the adapter is attached in onViewCreated before
            // onResume fills links.
            return links != null ? links.size() : 0;
        }

        public class LabelViewHolder extends
                RecyclerView.ViewHolder
        {
            ImageView icon;
            TextView title;

            public LabelViewHolder(RelativeLayout item)
            {
                super(item);
                container = item;
                icon = (ImageView) item.findViewById(R.id.ft_li_icon);
                title = (TextView) item.findViewById(R.id.ft_li_link_title);
            }

            /**
             * Whole row, used as the click target in onBindViewHolder.
             */
            RelativeLayout container;
        }
    }
}
