/*
 * Displays a titled, scrollable list of amenity links built from the arguments that newInstance
 * packs into a Bundle. onCreate reads the title, links and map flag back out before any view
 * exists, and onCreateView builds the list, attaching an inner adapter that reads the fragment's
 * links field directly. The map flag is shared state: it changes the title spacing, the "no
 * results" text, each row's details line and what a tap does. A tap records an analytics screen,
 * then either selects the placemark on the map or posts a link view event.
 */
package com.valrorio.appviewer.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.senecacollege.navigate.R;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.FriendLocationEvent;
import com.valrorio.appviewer.events.LinkViewEvent;
import com.valrorio.appviewer.events.SelectedKeyEvent;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.views.IconView;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Strings;

import java.util.ArrayList;
import java.util.List;

public class AmenitiesSheetFragment extends BaseFragment2 {
    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    private static final String AMENITY_TITLE = "AmenitiesSheetFragment.AMENITY_TITLE";
    private static final String AMENITY_LINKS = "AmenitiesSheetFragment.AMENITY_LINKS";
    private static final String AMENITY_ON_MAP = "AmenitiesSheetFragment.AMENITY_ON_MAP";

    /**
     * Stays null when the fragment has no arguments, and getItemCount reports zero rows in that
     * case.
     */
    private ArrayList<Link> links;
    private String title;
    private AmenitiesAdapter adapter;
    /**
     * True for map mode, where rows show the current-floor label and a tap selects the placemark;
     * false for list mode, where rows show map info and a tap opens the link.
     */
    private boolean onMap;

    public static AmenitiesSheetFragment newInstance(String title, ArrayList<Link> links, boolean onMap) {
        AmenitiesSheetFragment fragment = new AmenitiesSheetFragment();
        // A freshly constructed fragment has no arguments yet, so in practice a new Bundle is
        // created here.
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        // The title goes in through putSerializable, and getString in onCreate still reads it back
        // because the stored value is a String.
        args.putSerializable(AMENITY_TITLE, title);
        args.putSerializable(AMENITY_LINKS, links);
        args.putBoolean(AMENITY_ON_MAP, onMap);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected ChangeToolbarEvent getToolbarEvent() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fields are filled before super.onCreate, so they are ready for the view code that
        // runs later.
        if (getArguments() != null) {
            links = (ArrayList<Link>) getArguments().getSerializable(AMENITY_LINKS);
            title = getArguments().getString(AMENITY_TITLE);
            onMap = getArguments().getBoolean(AMENITY_ON_MAP);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_amenities_sheet, container, false);

        TextView title = (TextView) view.findViewById(R.id.fas_title_text);
        TextView noResultsText = (TextView) view.findViewById(R.id.fas_no_results_text);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.fas_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The adapter is only created while the fragment is attached to an activity.
        if (getActivity() != null) {
            adapter = new AmenitiesAdapter();
            list.setAdapter(adapter);
        }
        title.setText(this.title);

        // Margins are converted from dp to pixels and rounded to the nearest pixel. With a density
        // of 2.0, 16 dp becomes 16 × 2.0 + 0.5 = 32.5, which truncates to 32 px. With a density of
        // 1.5, 4 dp becomes 6.5, which truncates to 6 px.
        if (onMap) {
            noResultsText.setVisibility(View.GONE);
            if (getContext() != null) {
                float scale = getContext().getResources().getDisplayMetrics().density;
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) title.getLayoutParams();
                layoutParams.bottomMargin = (int) (16 * scale + 0.5f);
                title.setLayoutParams(layoutParams);
            }
        } else {
            if (getContext() != null) {
                float scale = getContext().getResources().getDisplayMetrics().density;
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) title.getLayoutParams();
                layoutParams.bottomMargin = (int) (4 * scale + 0.5f);
                title.setLayoutParams(layoutParams);
            }
            noResultsText.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();

        // This event is posted again each time the view is rebuilt, not just once per fragment.
        FriendLocationEvent.ofSelected(true).post();

        return view;
    }

    class AmenitiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            RelativeLayout view =  (RelativeLayout)inflater.inflate(R.layout.fragment_search_list_item, parent, false);

            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder itemViewHolder =  (ItemViewHolder)holder;
            final Link link = links.get(position);
            // Row holders are recycled, so every bind resets to the plain icon; only a placemark
            // with a facility glyph switches to the coloured glyph container.
            itemViewHolder.icon.setVisibility(View.VISIBLE);
            itemViewHolder.iconContainer.setVisibility(View.INVISIBLE);

            if (link.getKind() == Link.Kind.PLACEMARK) {
                itemViewHolder.icon.setImageResource(R.drawable.ic_placemark);
                Facility.Type facilityType = link.getFacilityType();
                int iconResID = facilityType.getIconResId(getActivity());
                // A positive id means the facility type resolved to a glyph string; otherwise the
                // row keeps the placemark drawable.
                if (iconResID > 0) {
                    String iconText = getString(iconResID);
                    itemViewHolder.facilityIcon.setText(iconText);
                    itemViewHolder.iconContainer.setVisibility(View.VISIBLE);
                    itemViewHolder.icon.setVisibility(View.INVISIBLE);
                    // A color of -1 means the link has no colour of its own, so the facility list
                    // supplies one instead. An explicit link colour is applied fully opaque, with
                    // alpha 255.
                    if (link.getColor() != -1) {
                        ViewUtils.setBackgroundColor(itemViewHolder.iconBackground, link.getColor(), 255);
                    } else {
                        int color = getFacilityColor(facilityType);
                        ViewUtils.setBackgroundColor(itemViewHolder.iconBackground, color);
                    }
                }
            }
            ViewUtils.tint(itemViewHolder.icon, MeridianApplication.getCurrentApp().getConfig().getIconTint());

            itemViewHolder.titleText.setText(link.getName());
            // In map mode every row shows the current-floor label. Otherwise the link's map info
            // is shown, and the details line is removed when that info is null or empty.
            if (AmenitiesSheetFragment.this.onMap) {
                itemViewHolder.detailsText.setText(R.string.search_current_floor);
            } else if (!Strings.isNullOrEmpty(link.getMapInfo())) {
                itemViewHolder.detailsText.setText(link.getMapInfo());
                itemViewHolder.detailsText.setVisibility(View.VISIBLE);
            } else {
                itemViewHolder.detailsText.setVisibility(View.GONE);
            }

            itemViewHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The analytics path starts from the sheet title and adds the link title when
                    // there is one. For example, the title "Restrooms" and a link titled "Level 2"
                    // give "amenities/Restrooms - Level 2".
                    String path = title;
                    if (!Strings.isNullOrEmpty(link.getTitle())) {
                        path += " - " + link.getTitle();
                    }
                    path = "amenities/" + path;

                    MeridianAnalytics.screen(path);

                    // Map mode selects the placemark by its key, so map-mode links need a
                    // placemark. List mode instead posts the link, marked handled, together with
                    // the tapped row view.
                    if (AmenitiesSheetFragment.this.onMap) {
                        FriendLocationEvent.empty();
                        SelectedKeyEvent.of(link.getPlacemark().getKey()).post();
                    } else {
                        LinkViewEvent.of(link).markHandled().setView(v).post();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null or empty list yields zero rows, so onBindViewHolder never indexes into a
            // missing list.
            if (links == null || links.size() <= 0) {
                return 0;
            }

            return links.size();
        }

        /**
         * Matches facility types by enum name rather than by identity. If no facility matches, or
         * the list is null or empty, it returns the dark grey text color.
         */
        int getFacilityColor(Facility.Type type) {
            List<Facility> amenitiesList;

            amenitiesList = MeridianApplication.getCurrentApp().getFacilities();

            if(amenitiesList != null && !amenitiesList.isEmpty()) {
                for(Facility amenity :amenitiesList) {
                    if(amenity.getType().name().equals(type.name())) {
                        return amenity.getColor();
                    }
                }
            }
            return ContextCompat.getColor(getActivity(), R.color.appviewer_text_grey_dark);
        }

        /**
         * Looks up each row's child views once per inflated row, so that binding does not repeat
         * findViewById.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout root;
            ImageView icon;
            TextView titleText;
            TextView detailsText;
            RelativeLayout iconContainer;
            ImageView iconBackground;
            IconView facilityIcon;


            /**
             * The root must be a RelativeLayout, which matches the cast in onCreateViewHolder.
             */
            public ItemViewHolder(RelativeLayout itemView) {
                super(itemView);
                root = itemView;
                icon = (ImageView) itemView.findViewById(R.id.fs_li_icon);
                titleText = (TextView) itemView.findViewById(R.id.fs_li_link_title);
                detailsText = (TextView) itemView.findViewById(R.id.fs_li_link_details);
                iconContainer = (RelativeLayout) itemView.findViewById(R.id.fs_icon_container);
                iconBackground = (ImageView) itemView.findViewById(R.id.fs_icon_background);
                facilityIcon = (IconView) itemView.findViewById(R.id.fs_facility_icon);
            }
        }
    }
}
