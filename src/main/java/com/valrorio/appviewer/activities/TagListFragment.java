/*
 * Lists the asset beacons that carry one chosen label, and tapping a row hands that link on
 * through the event bus. newInstance stores the label's name and id. onResume reuses links already
 * held or calls loadTags, which builds a search from the id and sends it. Both the success and
 * error callbacks post TagUpdateEvent, whose main-thread handler ends the progress toggle, titles
 * the screen with the label name and shows either the list or a no-results message. TagAdapter
 * binds rows straight from the shared links field, so that field must be filled before the adapter
 * is notified.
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

public class TagListFragment extends BaseFragment
{
    private RecyclerView recyclerView;
    private TextView noResultsText;

    /**
     * Attached in onViewCreated; it keeps no data and reads links for every count and bind.
     */
    TagAdapter adapter = new TagAdapter();

    /**
     * Null until loadTags runs, which sets it to an empty list before the search; responses are
     * appended. Once set, later resumes skip the network and repost the update, even after a
     * failed search.
     */
    List<Link> links;

    /**
     * The in-flight search, kept for cancelRequest and replaced by the next loadTags.
     */
    LinkSearchRequest request;

    public static TagListFragment newInstance(
            String tagLabel,
            String tagLabelId)
    {
        TagListFragment fragment = new TagListFragment();

        Bundle args = fragment.getArguments();
        if (args == null)
        {
            args = new Bundle();
        }

        // TAG_LABEL_ID feeds the search query, while TAG_LABEL becomes the title and fills the
        // no-results message.
        args.putString("TAG_LABEL_ID", tagLabelId);
        args.putString("TAG_LABEL", tagLabel);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected boolean isSearchEnabled()
    {
        return false;

    }

    @Override
    protected void cancelRequest()
    {
        // Cancels the search, when one exists, before handing on to the base implementation.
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

        // With links already set, the held results are redisplayed without a new search.
        if (links != null)
        {
            new TagUpdateEvent().post();
        } else
        {
            loadTags();
        }
    }

    private void loadTags()
    {
        // Switched off in onUpdateUIEvent, which both request callbacks reach.
        ToggleEvent.on().post();
        links = new ArrayList<Link>();

        if(request != null)
        {
            // Cancelled before the field is overwritten, since afterwards it could no longer be
            // reached.
            request.cancel();
        }

        // A search is sent only when arguments exist; without them links stays empty and no update
        // event is posted from here.
        if (getArguments() != null)
        {
            // Asset beacons carrying the selected label, excluding control tags
            String query = "tag_ids:(" +
                    getArguments().getString("TAG_LABEL_ID") +
                    ") AND kind=assetbeacon AND NOT is_control_tag:true";

            // For a label id of 42 the query becomes tag_ids:(42) AND kind=assetbeacon AND NOT
            // is_control_tag:true; no limit is set on this search.
            request = new LinkSearchRequest.Builder()
                    .setQuery(query)
                    .setEditorKey(MeridianApplication.getEditorKey())
                    .setContext(getContext())
                    .setListener(new MeridianRequest.Listener<List<Link>>()
                    {
                        @Override
                        public void onResponse(List<Link> response)
                        {
                            // Appends to the list made in loadTags; the update event brings the
                            // refresh onto the main thread.
                            links.addAll(response);
                            new TagUpdateEvent().post();
                        }
                    })
                    .setErrorListener(new MeridianRequest.ErrorListener()
                    {
                        @Override
                        public void onError(Throwable t)
                        {
                            // Posting on failure too ends the progress toggle and, with links
                            // still empty, shows the no-results message.
                            new TagUpdateEvent().post();
                            logger.error("Error", t);
                        }
                    })
                    .build();

            request.sendRequest();

            // Both views stay hidden until onUpdateUIEvent picks one.
            recyclerView.setVisibility(View.GONE);
            noResultsText.setVisibility(View.GONE);
        }
    }

    /**
     * Marker event with no payload, used only to trigger onUpdateUIEvent on the main thread.
     */
    private class TagUpdateEvent extends AppEvent
    {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateUIEvent(TagUpdateEvent e)
    {
        ToggleEvent.off().post();
        if (getArguments() != null) postTitle(getArguments().getString("TAG_LABEL"));
        // links is set before any post of this event, either by onResume's check or by loadTags.
        if(links.size() == 0)
        {
            recyclerView.setVisibility(View.GONE);

            // The no-results string is filled with the label name, the same text used as the
            // title.
            noResultsText.setText(getString(R.string.search_locations_no_results_admin,
                    getArguments().getString("TAG_LABEL")));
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

    class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder>
    {

        @Override
        public TagViewHolder onCreateViewHolder(
                ViewGroup parent,
                int viewType)
        {
            // The item layout's root must be a RelativeLayout, because the holder keeps it as the
            // click target.
            RelativeLayout v = (RelativeLayout)
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.fragment_tag_list_item,
                                    parent, false);

            return new TagViewHolder(v);
        }

        @Override
        public void onBindViewHolder(
                final TagViewHolder holder,
                int position)
        {
            // position indexes directly into links and stays below getItemCount.
            final Link tag = links.get(position);

            holder.icon.setImageResource(R.drawable.ic_tag);

            // Tint and title colour come from the current app's primary colour on every bind.
            ViewUtils.setTint(
                    holder.icon,
                    MeridianApplication.getCurrentApp().getStyle().getPrimaryColor());

            holder.title.setText(tag.getTitle());
            holder.title.setTextColor(MeridianApplication.getCurrentApp().getStyle().getPrimaryColor());

            // Set on every bind, so a recycled row opens the link it now shows.
            holder.container.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The screen name joins a prefix and the title, so a link titled Door A logs
                    // tagList/Door A.
                    MeridianAnalytics.screen("tagList/" + tag.getTitle());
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
            // Zero until the first loadTags, since the adapter is attached in onViewCreated before
            // links is set.
            return links != null ? links.size() : 0;
        }

        public class TagViewHolder extends
                RecyclerView.ViewHolder
        {
            ImageView icon;
            TextView title;

            public TagViewHolder(RelativeLayout item)
            {
                super(item);
                container = item;
                icon = (ImageView) item.findViewById(R.id.ft_li_icon);
                title = (TextView) item.findViewById(R.id.ft_li_link_title);
            }

            /**
             * Whole row; onBindViewHolder sets its click listener.
             */
            RelativeLayout container;
        }
    }
}
