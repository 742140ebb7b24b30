/*
 * Shows a sheet for one location-sharing friend, identified by a key passed through the fragment
 * arguments. onStart asks LocationSharing for the friends list and picks the entry whose key
 * matches. refreshViews then swaps the loader for a single "last heard" row and shows the friend's
 * full name as the title. Until that friend is found, the title shows the name from the arguments
 * and the loader stays visible. The directions button only acts once a friend with a location is
 * held; it then posts events that open the map with that friend as the destination.
 */
package com.valrorio.appviewer.activities;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.senecacollege.navigate.R;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.FriendLocationEvent;
import com.valrorio.appviewer.events.LinkViewEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.DateUtils2;
import com.valrorio.appviewer.utils.views.ItemAdapter;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.LocationSharingException;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.valrorio.meridian.views.MeridianLoader;

import java.util.List;

public class FriendSheetFragment extends BaseFragment2 {

    /**
     * Argument bundle keys. newInstance writes them and onCreate reads them back, so the values
     * return when the system recreates the fragment from its arguments.
     */
    private static final String FRIEND_NAME_KEY = "FriendSheetFragment.FRIEND_NAME_KEY";
    private static final String FRIEND_KEY = "FriendSheetFragment.FRIEND_KEY";

    private FriendSheetAdapter adapter;
    private MeridianLoader loader;
    /**
     * Stays null until onStart's lookup finds a match; refreshViews and the directions button both
     * test it.
     */
    private Friend friend;
    private String friendKey;
    /**
     * Starts as the name from the arguments and is replaced by the friend's full name once the
     * friend is found.
     */
    private String friendName;
    private TextView titleView;

    /**
     * Create new instance of FriendSheetFragment
     */
    public static FriendSheetFragment newInstance(String friendName, String friendKey) {
        FriendSheetFragment fragment = new FriendSheetFragment();
        // Reuses any existing arguments bundle, and falls back to a new one when none are set.
        Bundle args = fragment.getArguments();
        if (args == null) args = new Bundle();
        args.putString(FRIEND_NAME_KEY, friendName);
        args.putString(FRIEND_KEY, friendKey);
        fragment.setArguments(args);
        return fragment;
    }

    public FriendSheetFragment() {
        // Required empty public constructor
    }

    @Override
    protected ChangeToolbarEvent getToolbarEvent() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without arguments both fields stay null; onStart then returns at once on the empty key,
        // so the loader is never hidden.
        if (getArguments() != null) {
            friendKey = getArguments().getString(FRIEND_KEY);
            friendName = getArguments().getString(FRIEND_NAME_KEY);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friend_sheet, container, false);

        titleView = view.findViewById(R.id.ffs_title);
        loader = view.findViewById(R.id.ffs_loader);

        // The button is tinted with the app theme's button color, then given a white icon and
        // white text when a context is available.
        AppCompatButton directionsButton = (AppCompatButton) view.findViewById(R.id.ffs_directions_button);
        ViewUtils.applyButtonColor(directionsButton, MeridianApplication.getCurrentApp().getTheme().getButtonColor());
        if (getContext() != null) {
            Drawable compoundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_directions);
            if (compoundDrawable != null) {
                // mutate gives this drawable its own state, so the white color filter does not
                // carry over to other uses of the same icon resource.
                compoundDrawable.mutate();
                compoundDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
                // 30dp converted to pixels. At a density of 2.0 this is 60px, so the bounds run
                // from 60 to the intrinsic width plus 60, which moves the icon right from the
                // button's left edge.
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
                compoundDrawable.setBounds(padding, 0, compoundDrawable.getIntrinsicWidth() + padding, compoundDrawable.getIntrinsicHeight());
                // setCompoundDrawables uses the bounds just set rather than the drawable's
                // intrinsic ones.
                directionsButton.setCompoundDrawables(compoundDrawable, null, null, null);
            }
            directionsButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        }
        directionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made before the friend and their location are loaded do nothing.
                if (friend == null || friend.getLocation() == null) {
                    return;
                }
                // An empty FriendLocationEvent is posted before the link event that opens the map
                // with the friend as the directions destination.
                FriendLocationEvent.empty().post();
                LinkViewEvent.of(Link.forMapWithDestination(friend.getFullName(), friend.getLocation().getMapKey(), DirectionsDestination.forFriend(friend))).post();
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.ffs_data);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        adapter = new FriendSheetAdapter(getResources());
        recyclerView.setAdapter(adapter);
        // Called here so the title and loader are set on first display, before onStart's lookup
        // returns.
        refreshViews();
        return view;
    }

    private void refreshViews() {
        // Guards calls from the lookup callback, which can arrive after the fragment is detached.
        if (!isAdded()) {
            return;
        }
        titleView.setText(friendName);
        loader.setTintColor(MeridianApplication.getCurrentApp().getTheme().getPrimaryColor());
        // With no friend yet, the list is emptied and the loader is shown.
        if (friend == null) {
            loader.setVisibility(View.VISIBLE);
            adapter.clearItems();
            adapter.notifyDataSetChanged();
            return;
        }
        adapter.showFriend(friend);
        adapter.notifyDataSetChanged();
        // FriendLocationEvent.ofSelected(false) is posted only on the change from loading to
        // loaded. A later refresh with the loader already hidden posts nothing.
        if (loader.getVisibility() == View.VISIBLE) {
            loader.setVisibility(View.GONE);
            FriendLocationEvent.ofSelected(false).post();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // With no key there is nothing to look up, so the loader set by refreshViews stays
        // visible.
        if (Strings.isNullOrEmpty(friendKey)) {
            return;
        }
        LocationSharing.shared().getFriends(new LocationSharing.Callback<List<Friend>>() {
            @Override
            public void onSuccess(List<Friend> response) {
                // Only the first friend with a matching key is used; the loop returns right after
                // it.
                for (Friend myFriend : response) {
                    if (myFriend.getKey().equals(friendKey)) {
                        friend = myFriend;
                        friendName = friend.getFullName();
                        // View updates go through runOnUiThread, and only while the fragment still
                        // has a view and an activity. friend and friendName are set either way, so
                        // a later refreshViews picks them up.
                        if (isAdded() && getView() != null && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshViews();
                                }
                            });
                        }
                        return;
                    }
                }
                // A new Throwable is passed only to record the stack at this point. friend stays
                // null and the loader keeps showing.
                logger.warn("Requested Friend not found", new Throwable());
            }

            @Override
            public void onError(final LocationSharingException error) {
                logger.warn("Error getting friends list", error);
                // On failure the loader is hidden but friend stays null, so the list stays empty
                // and the directions button stays inert.
                if (getActivity() == null || getView() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loader.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * One row of the sheet; order is the sort key used by the adapter's compareItems.
     */
    private static class FriendSheetItem {
        private final int order;
        private final String title;
        private final String details;

        FriendSheetItem(int order, String title, String details) {
            this.order = order;
            this.title = title;
            this.details = details;
        }
    }

    private static class FriendSheetAdapter extends ItemAdapter<FriendSheetItem> {
        private final Resources resources;

        FriendSheetAdapter(Resources resources) {
            super(FriendSheetItem.class, R.layout.fragment_friend_sheet_item);
            this.resources = resources;
        }

        @Override
        public int compareItems(FriendSheetItem a, FriendSheetItem b) {
            // Rows are sorted by ascending order value.
            return Integer.compare(a.order, b.order);
        }

        @Override
        protected void bindItem(View itemView, FriendSheetItem item) {
            TextView title = itemView.findViewById(R.id.ffs_section_name);
            TextView detail = itemView.findViewById(R.id.ffs_section_details);

            title.setText(item.title);
            detail.setText(item.details);
        }

        /**
         * Rebuilds the list from scratch. No row is shown unless the friend has a location with a
         * timestamp.
         */
        public void showFriend(Friend friend) {
            clearItems();
            if (friend == null || friend.getLocation() == null || friend.getLocation().getTimestamp() == null) {
                return;
            }
            // The age is the time in milliseconds since the location's timestamp. A fix taken
            // 90,000 ms ago passes 90000 to DateUtils2.formatAge, shown under the "last heard"
            // title at order 0.
            addItem(new FriendSheetItem(0, resources.getString(R.string.fts_last_heard), DateUtils2.formatAge(resources, (System.currentTimeMillis() - friend.getLocation().getTimestamp().getTime()))));
        }
    }
}
