/*
 * Shows one page: it loads the page by id, resolves its links, then fills a header image, an HTML
 * description and a list of action rows. onResume sends a PageRequest whose listener is a
 * LinkResolver. The resolver sets the page field and, once the linked placemarks and pages are
 * fetched, posts PageRequestEvent, which onPageRequestEvent handles on the main thread to populate
 * the views and animate them in. A ToggleEvent on and off pair brackets each load. LinkListAdapter
 * builds the row order from the map links, then the hasPhone, hasEmail and hasWebsite flags, then
 * the remaining links, and calling a number goes through a permission round trip keyed by request
 * code 202.
 */
package com.valrorio.appviewer.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.senecacollege.navigate.R;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.AppEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.ListSelectionEvent;
import com.valrorio.appviewer.events.LinkViewEvent;
import com.valrorio.appviewer.events.ToggleEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.requests.PageRequest;
import com.valrorio.appviewer.utils.HtmlUtils;
import com.valrorio.appviewer.utils.ValidationUtils;
import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.appviewer.utils.views.RecyclerViewDividerItemDecoration;
import com.valrorio.appviewer.utils.views.RippleView;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;
import com.bumptech.glide.Glide;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PageDetailFragment extends BaseFragment {

    // Template properties
    boolean tabbed;
    /**
     * Null until the page request answers; LinkResolver.onResponse sets it, and it is kept across
     * resumes, so a later onResume reuses it without a new request.
     */
    Page page;
    WebView descriptionView;
    RelativeLayout headerView;
    CardView imageCard;
    ImageView imageView;
    ImageView widescreenImageView;
    ImageView fullscreenImageView;
    RecyclerView linksView;
    /**
     * Created with the fragment, so the adapter is attached before any page exists; getItemCount
     * returns 0 while page is null.
     */
    LinkListAdapter linksAdapter = new LinkListAdapter();

    // Additional links
    boolean hasEmail = false;
    /**
     * Set to true whenever page.getPhone() is non-empty; the phone row dials and shows it.
     */
    boolean hasPhone = false;
    /**
     * True when page.getUrl() passes ValidationUtils.isValidUrl; this adds the website row between
     * the email row and the other links.
     */
    boolean hasWebsite = false;

    // Requests
    MeridianJSONRequest pageRequest;

    /**
     * Same as newInstance(pageId, false), so the page counts as not tabbed and its name is posted as
     * the title on load.
     */
    public static PageDetailFragment newInstance(String pageId) {
        return newInstance(pageId, false);
    }

    /**
     * Stores the page id under "PAGE_ID" and the flag under "TABBED"; onResume and onViewCreated
     * read them back by those keys. A tabbed page does not post its name as the toolbar title.
     */
    public static PageDetailFragment newInstance(String pageId, boolean tabbed) {
        PageDetailFragment fragment = new PageDetailFragment();

        Bundle args = fragment.getArguments();
        // A fresh fragment may have no arguments yet, so a new Bundle is made when none exists.
        if (args == null) {
            args = new Bundle();
        }

        // Set properties
        args.putString("PAGE_ID", pageId);
        args.putBoolean("TABBED", tabbed);

        fragment.setArguments(args);
        return fragment;
    }

    /*
        Interpolation settings
     */

    private final static Interpolator decelerateInterpolator = new DecelerateInterpolator();

    /*
        BaseFragment overrides
     */

    @Override
    protected ChangeToolbarEvent getToolbarEvent() {
        // The toolbar is switched to the SOLID style while this fragment is shown.
        return ChangeToolbarEvent.create(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_page_default, container, false);
    }

    @Override
    protected void cleanUp() {
        // A pending page request is cancelled before the base cleanup runs.
        if (pageRequest != null) {
            pageRequest.cancel();
        }

        super.cleanUp();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null) {
            // Without arguments, tabbed keeps its default of false.
            tabbed = getArguments().getBoolean("TABBED");
        }

        headerView = view.findViewById(R.id.fpd_header);
        imageCard = view.findViewById(R.id.fpd_image_card);
        imageView = view.findViewById(R.id.fpd_image);
        widescreenImageView = view.findViewById(R.id.fpd_image_widescreen);
        fullscreenImageView = view.findViewById(R.id.fpd_image_fullscreen);
        // The fullscreen image is tinted with the app theme's accent colour.
        ViewUtils.tint(fullscreenImageView, MeridianApplication.getCurrentApp().getTheme().getAccentColor());
        descriptionView = view.findViewById(R.id.fpd_text);
        linksView = view.findViewById(R.id.fpd_links);

        // Fixed size tells RecyclerView that adapter changes do not alter its own size, so it need
        // not re-measure for them.
        linksView.setHasFixedSize(true);
        linksView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        linksView.setAdapter(linksAdapter);
        // Each row gets a divider along its bottom edge.
        linksView.addItemDecoration(new RecyclerViewDividerItemDecoration(getActivity(), RecyclerViewDividerItemDecoration.Style.BOTTOM));
    }

    @Override
    public void onResume() {
        // The on toggle is posted before either branch; the matching off comes from this branch,
        // from onPageRequestEvent, or from the error listener.
        ToggleEvent.on().post();

        // Any earlier request is cancelled, so only one page load is outstanding at a time.
        if (pageRequest != null) {
            pageRequest.cancel();
        }

        // With a page already loaded, the UI is rebuilt from it by reposting PageRequestEvent, and
        // no network call is made.
        if (page != null) {
            new PageRequestEvent().post();
            ToggleEvent.off().post();
        } else {
            // The LinkResolver receives the page and decides when PageRequestEvent fires; a
            // missing argument bundle sends a null page id.
            pageRequest = new PageRequest.Builder()
                    .setEditorKey(MeridianApplication.getCurrentEditorKey())
                    .setPageId(getArguments() != null ? getArguments().getString("PAGE_ID") : null)
                    .setContext(getContext())
                    .setListener(new LinkResolver(this))
                    .setErrorListener(new MeridianRequest.ErrorListener() {
                        @Override
                        public void onError(Throwable e) {
                            logger.debug("Error retrieving the page", e);
                            // On failure the loading toggle is switched off, but no page event is
                            // posted, so the views stay as inflated.
                            ToggleEvent.off().post();
                        }
                    })
                    .build();

            pageRequest.sendRequest();
        }

        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the permission answer as an event; onRequestPermissionResponseEvent picks it up
        // and dials when access is granted.
        ListSelectionEvent.of(requestCode, permissions, grantResults).post();
    }

    /**
     * Marker event posted by LinkResolver.postPageIfResolved and by onResume; it carries no data,
     * because the handler reads the page field.
     */
    class PageRequestEvent extends AppEvent {}

    /**
     * Delivered on the main thread, since the handler updates views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPageRequestEvent(PageRequestEvent event)
    {
        // send screen view notification
        MeridianAnalytics.screen("page/" + page.getId() + "/" + page.getName());

        // hideForEntrance only offsets the views while enabled is true; this method clears enabled
        // at its end, so only the first delivery starts from hidden positions.
        hideForEntrance();

        // Post the page name as the title
        if (!tabbed) {
            // Tabbed pages leave the title alone.
            postTitle(page.getName());
        }

        // Check if we have an email
        hasEmail = ValidationUtils.isValidEmail(page.getEmail());
        // All three flags must be set before notifyDataSetChanged, because getItemCount and
        // getItemViewType read them.
        hasPhone = !Strings.isNullOrEmpty(page.getPhone());
        hasWebsite = ValidationUtils.isValidUrl(page.getUrl());

        // Load the header image into the view of the page layout
        if (ValidationUtils.isValidUrl(page.getImageUrl()) && getContext() != null) {
            // Each layout loads into its own view; a layout value other than these three loads no
            // image.
            switch(page.getLayout()) {
                case "page_layout_1":
                    Glide.with(getContext().getApplicationContext())
                            .load(page.getImageUrl())
                            .into(imageView);
                    break;
                case "page_layout_2":
                    Glide.with(getContext().getApplicationContext())
                            .load(page.getImageUrl())
                            .into(widescreenImageView);
                    break;
                case "full_page":
                    Glide.with(getContext().getApplicationContext())
                            .load(page.getImageUrl())
                            .into(fullscreenImageView);
                    break;
            }
        } else {
            // With no usable image URL or no context, the image card and the widescreen view are
            // hidden.
            imageCard.setVisibility(View.GONE);
            widescreenImageView.setVisibility(View.GONE);
        }

        // An empty description leaves the WebView without content.
        if(!Strings.isNullOrEmpty(page.getDescription())) {
            // The description is wrapped by HtmlUtils.loadHtmlTemplate and loaded as UTF-8 HTML.
            descriptionView.loadData(HtmlUtils.loadHtmlTemplate(descriptionView.getContext(), page.getDescription()), "text/html; charset=utf-8", "UTF-8");
        }

        // Notify of data being modified
        linksAdapter.notifyDataSetChanged();

        // Animate in the view
        animateContentIn();

        // Send toggle event
        enabled = false;
        // Pairs with the ToggleEvent.on posted in onResume.
        ToggleEvent.off().post();
    }

    @Subscribe
    public void onRequestPermissionResponseEvent(ListSelectionEvent event) {
        // The event is built in onRequestPermissionsResult from requestCode, permissions and
        // grantResults. Dialing needs the 202 code that dialPhone requests with and a first result
        // of PERMISSION_GRANTED. An empty result array, which Android delivers when the request is
        // interrupted, is ignored.
        if (event.getIndex() == 202 && event.getIndices().length > 0 && event.getIndices()[0] == PackageManager.PERMISSION_GRANTED) {
            dialPhone(this.getContext());
        }
    }

    /*
        Animation methods
     */

    private void hideForEntrance() {
        // Skipped once enabled is false, so later reloads do not push the views out of place.
        if (!enabled) return;

        // Images start one header height above their place; with a 300 px header they sit at -300
        // and slide down to 0.
        imageView.setTranslationY(-headerView.getHeight());
        widescreenImageView.setTranslationY(-headerView.getHeight());
        fullscreenImageView.setTranslationY(-headerView.getHeight());
        // Links start much higher: with a 300 px header and a 900 px list the offset is -300*3 -
        // 900 = -1800.
        linksView.setTranslationY(-headerView.getHeight()*3 - linksView.getHeight());
        // The description fades in rather than sliding.
        descriptionView.setAlpha(0f);
    }

    private void animateContentIn() {
        // View visibility
        if (ValidationUtils.isValidUrl(page.getImageUrl())) {
            // Only the view for the page's layout is made visible, and only when the image URL is
            // valid.
            switch(page.getLayout()) {
                case "page_layout_1":
                    imageCard.setVisibility(View.VISIBLE);
                    break;
                case "page_layout_2":
                    widescreenImageView.setVisibility(View.VISIBLE);
                    break;
                case "full_page":
                    fullscreenImageView.setVisibility(View.VISIBLE);
                    break;
            }
        }

        linksView.setVisibility(View.VISIBLE);
        descriptionView.setVisibility(View.VISIBLE);

        // View animations
        imageView.animate()
                .translationY(0)
                .setDuration(400)
                .setStartDelay(100)
                .setInterpolator(decelerateInterpolator);

        widescreenImageView.animate()
                .translationY(0)
                .setDuration(400)
                .setStartDelay(100)
                .setInterpolator(decelerateInterpolator);

        fullscreenImageView.animate()
                .translationY(0)
                .setDuration(400)
                .setStartDelay(100)
                .setInterpolator(decelerateInterpolator);

        // Links slide for 700 ms against 400 ms for the images, both after a 100 ms delay.
        linksView.animate()
                .translationY(0)
                .setDuration(700)
                .setStartDelay(100)
                .setInterpolator(decelerateInterpolator);

        // The description fades in after 800 ms, which is when the longest slide (100 + 700 ms)
        // ends.
        descriptionView.animate()
                .alpha(1f)
                .setDuration(400)
                .setStartDelay(800)
                .setInterpolator(decelerateInterpolator)
                .start();
    }

    /**
     * <h1>LinkViewHolder</h1>
     * Holds the link views
     */
    public class LinkViewHolder extends RecyclerView.ViewHolder {

        ImageView iconView;

        TextView titleView;

        TextView subtitleView;

        RippleView rippleView;

        /**
         * Looks up the icon, title and subtitle views inside the inflated row once, so binding
         * does not repeat findViewById.
         */
        public LinkViewHolder(RippleView rippleView) {
            super(rippleView);
            this.rippleView = rippleView;

            this.iconView = rippleView.findViewById(R.id.fpd_section_icon);
            this.titleView = rippleView.findViewById(R.id.fpd_section_name);
            this.subtitleView = rippleView.findViewById(R.id.fpd_section_details);
        }

    }

    /**
     * <h1>{@link LinkListAdapter}</h1>
     * Adapter class to list the page links
     */
    class LinkListAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every view type uses the same row layout; the type only steers binding.
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder always returns a LinkViewHolder.
            bindItemView((LinkViewHolder) holder, position);
        }

        // Map links come first, then the phone, email and website rows, then the other links
        @Override
        public int getItemViewType(int position) {
            // Types are 0 map link, 1 phone, 2 email, 3 website and 4 other link. With 2 map
            // links, a phone and a website but no email, positions 0 and 1 give 0, position 2
            // gives 1, position 3 gives 3, and position 4 and later give 4.
            if (position <= page.getMapLinks().size() - 1) {
                return 0;
            }

            int index = position - page.getMapLinks().size();

            if (hasPhone) {
                if (index == 0) {
                    return 1;
                }
                index--;
            }

            if (hasEmail) {
                if (index == 0) {
                    return 2;
                }
                index--;
            }

            if (hasWebsite && index == 0) {
                return 3;
            }

            // Reached by any position past the extra rows, including index 0 when there is no
            // website row.
            return 4;
        }

        @Override
        public int getItemCount() {
            // One row per map link and per non-map link, plus one for each flag that is set; 0
            // while no page is loaded.
            return page != null ? page.getMapLinks().size() + page.getNonMapLinks().size() + (hasEmail ? 1 : 0) + (hasPhone ? 1 : 0) + (hasWebsite ? 1 : 0) : 0;
        }

        public LinkViewHolder inflateViewHolder(ViewGroup container, int viewType) {
            // Rows are inflated with a RippleView root; the cast here depends on that layout.
            RippleView rippleView = (RippleView) LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_page_default_list_item, container, false);
            return new LinkViewHolder(rippleView);
        }

        public void bindItemView(LinkViewHolder holder, int position) {
            // Default fields
            final Context context = holder.rippleView.getContext();

            // Determine the row type
            int listType = getItemViewType(position);

            if (listType == 0) {
                // Clone it so the original link is not modified
                Link link;

                try {
                    // position is still absolute here, which equals the map link index because map
                    // links occupy the first rows.
                    link = (Link) page.getMapLinks().get(position).clone();
                } catch (CloneNotSupportedException e) {
                    // If cloning fails, the error is logged and the holder keeps whatever it
                    // showed before, without the theme colouring below.
                    logger.fatal("Failed to clone link %d", page.getMapLinks().get(position).getId(), e);
                    return;
                }

                // The copy always opens directions, whatever kind the stored link has.
                link.setKind(Link.Kind.DIRECTIONS);

                // Set title name
                String title = !Strings.isNullOrEmpty(link.getName()) ? link.getName() : link.getTitle();

                // Set the icon
                if (getActivity() != null) {
                    holder.iconView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_directions));
                }

                // The title is the fixed directions label; the link's name, or its title when the
                // name is empty, becomes the subtitle.
                holder.titleView.setText(getString(R.string.fplk_get_directions));
                holder.subtitleView.setText(title);
                holder.rippleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener captures this row's clone; a rebind replaces it with a
                        // listener holding a new clone.
                        LinkViewEvent.of(link).post();
                    }
                });
            } else {
                // Converts the position to an index past the map links, covering the phone, email
                // and website rows and then the non-map links.
                position = position - page.getMapLinks().size();

                if (listType == 1) {
                    // Set title name
                    holder.titleView.setText(getString(R.string.fpd_call));
                    holder.subtitleView.setText(page.getPhone());

                    // Set the icon
                    if (getActivity() != null) {
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_phone));
                    }

                    holder.rippleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // On tablets the number is only shown in a dialog with a close button;
                            // other devices go to dialPhone, which may first ask for CALL_PHONE.
                            if (context.getResources().getBoolean(R.bool.isTablet)) {
                                DialogUtils.showDialog(context,
                                        context.getString(R.string.fpd_call),
                                        page.getPhone().trim(),
                                        context.getString(R.string.fpd_close),
                                        new DialogUtils.DialogActionListener() {
                                            @Override
                                            public void onAction(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                            } else {
                                dialPhone(context);
                            }
                        }
                    });
                } else if (listType == 2) {
                    // Set title name
                    holder.titleView.setText(getString(R.string.fpd_send_email));
                    holder.subtitleView.setText(page.getEmail());

                    // Set the icon
                    if (getActivity() != null) {
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_mail));
                    }

                    // Define click listener
                    holder.rippleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                            // The address goes into a mailto: URI, which ACTION_SENDTO hands to an
                            // app that handles it.
                            intent.setData(Uri.parse("mailto:" + page.getEmail()));

                            startActivity(intent);
                        }
                    });
                } else if (listType == 3) {
                    // Set title name
                    holder.titleView.setText(getString(R.string.fe_visit_website));
                    holder.subtitleView.setText(page.getUrl());

                    // Set the icon
                    if (getActivity() != null) {
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_link));
                    }

                    // Define click listener
                    holder.rippleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Builds a new web-page link from the page's own URL and mode, with an
                            // empty name.
                            LinkViewEvent.of(Link.forWebPage("", page.getUrl(), page.getMode())).post();
                        }
                    });
                } else if (listType == 4) {
                    // Skip the phone, email and website rows
                    if (hasPhone) {
                        // With 2 map links, a phone and a website, position 4 becomes 2 after the
                        // map links, then 0 after removing the phone and website rows, which is
                        // the first non-map link.
                        position--;
                    }

                    if (hasEmail) {
                        position--;
                    }

                    if (hasWebsite) {
                        position--;
                    }

                    // Get the link at the position
                    final Link link = page.getNonMapLinks().get(position);

                    // Set title name
                    String title = !Strings.isNullOrEmpty(link.getName()) ? link.getName() : link.getTitle();
                    holder.titleView.setText(title);

                    // Set the icon
                    if (getActivity() != null) {
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_link));
                    }

                    // Define click listener
                    holder.rippleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A link whose URL passes URLUtil.isValidUrl is switched to an in-app
                            // web page before posting, with BROWSER as the mode when none is set;
                            // other links are posted unchanged.
                            if (URLUtil.isValidUrl(link.getUrl())) {
                                link.setKind(Link.Kind.PAGE);
                                link.setPageType(Page.Type.WEBPAGE);
                                if (link.getMode() == null) {
                                    link.setMode(Link.Mode.BROWSER);
                                }
                            }
                            LinkViewEvent.of(link).post();
                        }
                    });
                }
            }

            // Theme text and accent colours are applied to every row type after the type-specific
            // binding.
            holder.titleView.setTextColor(MeridianApplication.getCurrentApp().getTheme().getTextColor());
            ViewUtils.tint(holder.iconView, MeridianApplication.getCurrentApp().getTheme().getAccentColor());
        }
    }

    /*
        Private methods
     */

    private void dialPhone(Context context) {
        // Double-check permission before asking to start the service
        if (getActivity() != null && ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // Ask for the missing permission; the answer comes back to this fragment
            requestPermissions(
                    new String[]{Manifest.permission.CALL_PHONE},
                    202);
        } else {
            // Build URI to "dial"
            String uri = "tel:" + page.getPhone().trim();

            // Create intent
            Intent intent = new Intent(Intent.ACTION_CALL);
            // ACTION_CALL dials at once, which is why CALL_PHONE is checked first. The number is
            // trimmed from getPhone().
            intent.setData(Uri.parse(uri));

            // Start activity
            context.startActivity(intent);
        }
    }
}
