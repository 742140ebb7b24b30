/*
 * Shows the slides of one page as a grid of images and opens a full slideshow at the tapped slide.
 * newInstance stores the page id and the tabbed flag in the arguments. onViewCreated reads the
 * flag and builds the grid, and onResume sends a PageRequest for that id. A response is wrapped in
 * a PageEvent so onPageRequestEvent runs on the main thread, replaces the shared page field and
 * refreshes SlideAdapter, which reads the slides straight from that field. Success and failure
 * both turn the progress toggle off.
 */
package com.valrorio.appviewer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.senecacollege.navigate.R;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.AppEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.ToggleEvent;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.models.Slide;
import com.valrorio.appviewer.requests.PageRequest;
import com.valrorio.meridian.requests.MeridianRequest;
import com.bumptech.glide.Glide;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Grid of slide thumbnails for one page. The page is fetched again on every resume and each result
 * is shown, but only the first non-null one posts its title.
 */
public class SlideshowFragment extends BaseFragment
{
    /**
     * Last page delivered by a PageEvent, possibly null; the adapter and the click handler read
     * it, and a failed request leaves it unchanged.
     */
    Page        page;
    /**
     * Holds only the most recent request; each resume overwrites it.
     */
    PageRequest request;

    RecyclerView recyclerView;
    SlideAdapter adapter = new SlideAdapter();

    /**
     * Read from the arguments in onViewCreated. When true, opening the page posts no title.
     */
    boolean tabbed;

    public static SlideshowFragment newInstance(String pageId)
    {
        // Defaults to a non-tabbed fragment, which posts the page name as its title.
        return newInstance(pageId, false);
    }

    public static SlideshowFragment newInstance(
            String pageId,
            boolean tabbed)
    {
        SlideshowFragment fs = new SlideshowFragment();

        // A newly constructed fragment normally has no arguments, so a fresh Bundle is made; an
        // existing one is reused and these keys are overwritten.
        Bundle args = fs.getArguments();
        if (args == null)
        {
            args = new Bundle();
        }

        // These keys must match the ones read back in onResume and onViewCreated.
        args.putString("pageId", pageId);
        args.putBoolean("TABBED", tabbed);

        fs.setArguments(args);
        return fs;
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
        return inflater.inflate(R.layout.fragment_slideshow,
                container, false);
    }

    private class PageEvent extends AppEvent
    {
        /**
         * The response as received, which may be null; onPageRequestEvent checks for that before
         * using it.
         */
        Page page;

        PageEvent(Page page)
        {
            this.page = page;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPageRequestEvent(PageEvent event)
    {
        // Assigned before the refresh so getItemCount and onBindViewHolder see the new slides.
        page = event.page;
        ToggleEvent.off().post();
        adapter.notifyDataSetChanged();

        // Only the first loaded page posts its title
        if (page != null && enabled)
        {
            if (!tabbed) postTitle(page.getName());

            // Clearing enabled makes later responses, such as the refetch on the next resume,
            // refresh the list without posting the title again.
            enabled = false;
        }
    }

    @Override
    public void onResume()
    {
        // Turned off again by onPageRequestEvent on success or by the error listener on failure.
        ToggleEvent.on().post();

        // A fresh request is built on every resume, with a null page id when the fragment has no
        // arguments.
        request = new PageRequest.PageRequestBuilder()
                .setEditorKey(MeridianApplication.getEditorKey())
                .setPageId((getArguments() != null)
                        ? getArguments().getString("pageId")
                        : null)
                .setContext(getContext())
                .setListener(new MeridianRequest.Listener<Page>()
                {
                    @Override
                    public void onResponse(Page response)
                    {
                        // Posted rather than handled here, so the update runs on the main thread
                        // through the Subscribe thread mode.
                        new PageEvent(response).post();
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener()
                {
                    @Override
                    public void onError(Throwable t)
                    {
                        // Failure only ends the progress toggle; page and the grid keep whatever
                        // was shown before.
                        ToggleEvent.off().post();
                    }
                })
                .build();
        request.sendRequest();

        super.onResume();
    }

    @Override
    public void onViewCreated(
            View view,
            Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // tabbed stays false when there are no arguments.
        if (getArguments() != null)
        {
            tabbed = getArguments().getBoolean("TABBED");
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.fs_list);
        recyclerView.setHasFixedSize(true);

        // The column count comes from the isTablet resource, 5 on tablets and 3 otherwise, so 12
        // slides fill 3 rows on a tablet and 4 rows elsewhere.
        int columns = view.getResources().getBoolean(R.bool.isTablet) ? 5 : 3;

        recyclerView.setLayoutManager(
                new GridLayoutManager(getActivity(),
                        columns,
                        GridLayoutManager.VERTICAL,
                        false));
        recyclerView.setAdapter(adapter);
    }

    class SlideAdapter extends RecyclerView.Adapter<SlideAdapter.SlideViewHolder>
    {

        @Override
        public SlideViewHolder onCreateViewHolder(
                ViewGroup parent,
                int viewType)
        {
            RelativeLayout v = (RelativeLayout)
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.fragment_slideshow_item,
                                    parent, false);

            return new SlideViewHolder(v);
        }

        @Override
        public void onBindViewHolder(
                SlideViewHolder holder,
                int position)
        {
            // getItemCount returns zero while page or its slide list is null, so binding runs only
            // once both exist.
            Slide slide = page.getSlides().get(position);

            // Loading through the application context ties the image request to the application's
            // lifecycle rather than to this fragment's.
            Glide.with(holder.image.getContext().getApplicationContext())
                    .load(slide.getUrl())
                    .into(holder.image);

            // Screen readers get the slide caption through the formatted content description.
            holder.image.setContentDescription(getString(R.string.slideshow_content_desc, slide.getCaption()));

            holder.container.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Taps that come before a page has loaded do nothing.
                    if (page != null)
                    {
                        Intent intent = new Intent(holder.container.getContext(),
                                SlideshowActivity.class);
                        intent.putExtra("PAGE_ID", page.getId());
                        // The position is read at tap time, so the slideshow opens at the slide's
                        // current index; tapping the third thumbnail sends 2.
                        intent.putExtra("CURRENT_IMAGE", holder.getAdapterPosition());

                        startActivity(intent);
                    }
                }
            });
        }

        @Override
        public int getItemCount()
        {
            // No page yet, or a page without slides, gives an empty grid.
            return (page == null || page.getSlides() == null)
                    ? 0
                    : page.getSlides().size();
        }

        public class SlideViewHolder extends RecyclerView.ViewHolder
        {
            ImageView image;

            public SlideViewHolder(RelativeLayout item)
            {
                super(item);

                container = item;
                image = (ImageView) item.findViewById(R.id.fsi_image);
            }

            /**
             * Root of the row, used as the click target.
             */
            public RelativeLayout container;
        }
    }
}
