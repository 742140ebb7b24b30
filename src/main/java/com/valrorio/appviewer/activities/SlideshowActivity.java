/*
 * Shows a page's slides as a swipeable pager of zoomable images with captions. The intent supplies
 * the page id and the starting slide, and every onResume fetches the page again. The response is
 * posted as a PageEvent to onUpdateUIEvent, which runs on the main thread, replaces the slide
 * list, refreshes the adapter, jumps to startIndex and sets a "current of total" title. Swiping
 * posts a PageEvent with no page, which only updates the title, and records the position for the
 * next fetch. The adapter reads the activity's slides list directly, so the pager shows nothing
 * until the first page arrives.
 */
package com.valrorio.appviewer.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ca.senecacollege.navigate.R;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.AppEvent;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.models.Slide;
import com.valrorio.appviewer.requests.PageRequest;
import com.valrorio.appviewer.utils.views.CustomViewPager;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;
import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.leakcanary.RefWatcher;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SlideshowActivity extends BaseActivity2 {
    SlideshowPagerAdapter adapter;

    /**
     * Null until the first page response. The adapter count and the title update both check for
     * null.
     */
    List<Slide> slides;
    CustomViewPager pager;
    String pageId;
    int startIndex;

    /**
     * Built without arguments, the event carries a null page, and its handler then only refreshes
     * the title.
     */
    private class PageEvent extends AppEvent {
        Page page;
        PageEvent() { }
        PageEvent(Page page) {
            this.page = page;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slideshow);

        Toolbar toolbar = (Toolbar) findViewById(R.id.as_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // set alpha of status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ViewUtils.setStatusBarColor(SlideshowActivity.this, ContextCompat.getColor(getApplicationContext(), R.color.status_bar_color));
        } else {
            // Below M, the status bar uses the app's primary color at 90% opacity.
            int statusBarColor = MeridianApplication.getCurrentApp().getStyle().getPrimaryColor();
            ViewUtils.setStatusBarColor(SlideshowActivity.this, ViewUtils.withAlpha(statusBarColor, 0.9f));
        }

        // Toolbar Styling
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        toolbar.setTitleTextColor(MeridianApplication.getCurrentApp().getStyle().getPrimaryColor());
        // Tints every ImageButton child of the toolbar, such as the up arrow, with the primary
        // color so it shows against the white background.
        for(int i = 0; i < toolbar.getChildCount(); i++) {
            View v = toolbar.getChildAt(i);
            if (v instanceof ImageButton) {
                ((ImageButton) v).getDrawable().setColorFilter(MeridianApplication.getCurrentApp().getStyle().getPrimaryColor(), PorterDuff.Mode.SRC_IN);
            }
        }

        pager = (CustomViewPager) findViewById(R.id.as_pager);
        adapter = new SlideshowPagerAdapter(getApplicationContext());
        pager.setAdapter(adapter);
        pager.setPagingEnabled(true);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageSelected(int position) {
                // The page refetched on resume opens on this slide again.
                startIndex = position;
                new PageEvent().post();
            }
            @Override public void onPageScrolled(int position, float arg1, int arg2) {}
            @Override public void onPageScrollStateChanged(int arg0) {}
        });

        // The page id is read here and again in onResume, which is the read the request uses.
        pageId = getIntent().getStringExtra("PAGE_ID");
        startIndex = getIntent().getIntExtra("CURRENT_IMAGE", 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RefWatcher watcher = MeridianApplication.getRefWatcher(this);
        if (watcher != null) {
            watcher.watch(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the loaded app has no key id, the activity closes before any request is sent.
        if (MeridianApplication.loadCurrentApp(true).getAppInfo().getKey().getId() == null) {
            finish();
            return;
        }

        pageId = getIntent().getStringExtra("PAGE_ID");
        // A missing or empty id shows a dialog that cannot be cancelled, and its OK button closes
        // the activity.
        if (Strings.isNullOrEmpty(pageId)) {
            logger.error("Error: pageId is null");
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(getString(R.string.wl_error))
                    .setMessage(getString(R.string.slideshow_error_loading_image))
                    .setPositiveButton(getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .create()
                    .show();
        }

        // Sent on every resume, so returning to the screen reloads the page. The response is
        // delivered through a PageEvent rather than by changing views here.
        new PageRequest.Builder()
        .setEditorKey(MeridianApplication.getCurrentEditorKey()).setPageId(pageId)
        .setContext(this).setListener(new MeridianRequest.Listener<Page>() {
            @Override
            public void onResponse(Page response) {
                new PageEvent(response).post();
            }
        })
        .setErrorListener(new MeridianRequest.ErrorListener() {
            @Override
            public void onError(Throwable t) {
                // A failed request shows the same error dialog as a missing id, and OK closes the
                // activity.
                logger.debug("Error loading page", t);
                new AlertDialog.Builder(SlideshowActivity.this)
                        .setCancelable(false)
                        .setTitle(getString(R.string.wl_error))
                        .setMessage(getString(R.string.slideshow_error_loading_image))
                        .setPositiveButton(getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .create()
                        .show();
            }
        })
        .build()
        .sendRequest();
    }

    // region UI Callbacks
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateUIEvent(PageEvent event) {
        // Only an event that carries a page replaces the slides. setCurrentItem comes after
        // notifyDataSetChanged so the pager already knows the new count, and it jumps without
        // animation.
        if (event.page != null) {
            slides = event.page.getSlides();
            adapter.notifyDataSetChanged();
            pager.setCurrentItem(startIndex, false);
        }
        if (slides != null) {
            // Passes a 1-based position, e.g. item index 2 of 5 slides gives the arguments 3 and
            // 5.
            setTitle(getString(R.string.slideshow_showing, pager.getCurrentItem()+1, slides.size()));
        }
    }
    // endregion

    // region View Pager Adapter
    private class SlideshowPagerAdapter extends PagerAdapter {
        Context context;
        LayoutInflater inflater;

        SlideshowPagerAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() { return slides != null ? slides.size() : 0; }

        @Override
        public boolean isViewFromObject(View view, Object object) { return (view == object); }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated with attachToRoot false, so the view is added to the pager only once,
            // below.
            View view = inflater.inflate(R.layout.activity_slideshow_item, container, false);

            PhotoView photoView = (PhotoView)view.findViewById(R.id.as_image);
            // Glide loads the slide URL asynchronously using the application context passed to the
            // constructor.
            Glide.with(context).load(slides.get(position).getUrl()).into(photoView);

            ((TextView)view.findViewById(R.id.as_caption)).setText(slides.get(position).getCaption());

            // The inflated root is attached to the pager and returned as the key, which
            // isViewFromObject and destroyItem compare and remove by.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem returned as this position's key.
            container.removeView((View) object);
        }
    }
    // endregion
}
