/*
 * Drives a search screen that, before any query, shows a grid of facility shortcuts and a list of
 * recently opened links, and after a query shows matching placemarks, pages, events and tags. A
 * query arrives as a NamedFlagEvent in onSearchEvent, which cancels any in-flight request and then
 * starts either a location-based LocalSearch chained to a LinkSearchRequest, or a single fallback
 * LinkSearchRequest. Each path ends by posting a SearchResultsEvent, which onRefreshUIEvent turns
 * into the links field on the main thread. ResultsAdapter reads the shared fields links,
 * recentLinks, facilities, facilityRowCount and location to decide its rows. onResume rebuilds the
 * facilities and recents, and onStart and onStop bracket location listening.
 */
package com.valrorio.appviewer.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.senecacollege.navigate.R;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.AppEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.NamedFlagEvent;
import com.valrorio.appviewer.events.LinkViewEvent;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.requests.LinkSearchRequest;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.lists.ListUtils;
import com.valrorio.appviewer.utils.views.IconView;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Sku;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianLocationManager;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.search.LocalSearch;
import com.valrorio.meridian.search.LocalSearchResponse;
import com.valrorio.meridian.search.LocalSearchResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Search screen fragment; it also receives location updates so it can scope searches and facility
 * lookups to the user's current map.
 */
public class SearchFragment extends BaseFragment implements MeridianLocationManager.LocationUpdateListener {
	private LocalSearch localSearch;
	/**
	 * searchRequest is the second stage of the location path, and fallbackRequest is the single
	 * request used when there is no fresh location; both are cancelled before a new search starts.
	 */
	private LinkSearchRequest searchRequest, fallbackRequest;
	/**
	 * Current search results; a non-null, non-empty list switches the adapter from the recents and
	 * facilities layout to a flat list of results.
	 */
	private List<Link> links;
    private ArrayList<Link> recentLinks;
    private ProgressBar progressBar;
    private TextView noResultsText;
    private RecyclerView resultsList;
    private ResultsAdapter adapter = new ResultsAdapter();
    private String searchQuery;
    private EditorKey searchKey;
    /**
     * Facilities keyed by "type,typeName", ordered by FacilityComparator so the adapter can index
     * them by position.
     */
    private TreeMap<String, Facility> facilities;
    /**
     * Number of four-icon facility rows at the top of the default list: 0, 1 or 2.
     */
    private int facilityRowCount;

	private MeridianLocationManager locationManager;
	/**
	 * Latest non-null location; it is used only while its age is under 60 seconds (1000*60 ms).
	 */
	private MeridianLocation location;

	/**
	 * Stores the map id as a String and the parent app key separately, so onCreate can rebuild the
	 * EditorKey; searchMapKey must not be null because getId is called on it.
	 */
	public static SearchFragment newInstance(EditorKey searchMapKey) {
		SearchFragment f = new SearchFragment();
		// A freshly constructed fragment normally has no arguments yet, so a new Bundle is created
		// in that case.
		Bundle args = f.getArguments();
		if (args == null )
			args = new Bundle();

		args.putSerializable("meridian.SearchFragment.MapKey", searchMapKey.getId());
		args.putSerializable("meridian.SearchFragment.AppKey", searchMapKey.getParent());

		f.setArguments(args);
		return f;
	}

	@Override
	protected boolean hasToolbar() {
		return true;
	}

	@Override
	protected void cancelRequests() {
		super.cancelRequests();
		if (null != localSearch) {
			localSearch.cancel();
		}
		if (null != searchRequest) {
			searchRequest.cancel();
		}
		if (null != fallbackRequest) {
			fallbackRequest.cancel();
		}
	}

	@Override
	protected ChangeToolbarEvent getToolbarEvent() {
		return ChangeToolbarEvent.create(ChangeToolbarEvent.ToolbarStyle.SOLID);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores searchKey from the two arguments written by newInstance; an empty or missing
		// map id leaves searchKey null, so facility taps fall back to the user's location or to a
		// query.
		if (null != getArguments()) {
			EditorKey selectedAppKey = (EditorKey) getArguments().getSerializable("meridian.SearchFragment.AppKey");
			String id = (String) getArguments().getSerializable("meridian.SearchFragment.MapKey");
			if (!Strings.isNullOrEmpty(id))
				this.searchKey = new EditorKey(id, selectedAppKey);
			else
				this.searchKey = null;
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A new location manager is made for each view creation, with this fragment as the
		// listener; onStart and onStop start and stop it.
		locationManager = new MeridianLocationManager(getContext(), MeridianApplication.getCurrentEditorKey(), this);

        return inflater.inflate(R.layout.fragment_search, container, false);
    }

	/**
	 * Requests to enable radios and location errors are not handled; location simply keeps its
	 * last value.
	 */
	@Override
	public void onEnableBluetoothRequest() {

	}

	@Override
	public void onEnableGPSRequest() {

	}

	@Override
	public void onEnableWiFiRequest() {

	}

	@Override
	public void onLocationError(Throwable error) {

	}

	@Override
	public void onLocationUpdate(MeridianLocation location) {
		// Null updates are ignored so a previously known location is not lost.
		if (null == location)
			return;

		this.location = location;
	}

	/**
	 * Applies search results on the main thread, whichever thread posted the event.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRefreshUIEvent(SearchResultsEvent event) {
		progressBar.setVisibility(View.GONE);
		this.links = event.links;
		// An empty or null result list is replaced by an empty list, so getItemCount falls back to
		// the recents and facilities rows; a non-empty query additionally shows the no-results
		// message instead of that list.
		if ( null == links || links.isEmpty()) {
			links = ListUtils.newArrayList();
			if (!Strings.isNullOrEmpty(event.query)) {
				resultsList.setVisibility(View.GONE);
				noResultsText.setText(getString(R.string.search_locations_no_results_admin, event.query));
				noResultsText.setVisibility(View.VISIBLE);
			} else {
				resultsList.setVisibility(View.VISIBLE);
				noResultsText.setVisibility(View.GONE);
			}
		} else {
			resultsList.setVisibility(View.VISIBLE);
			noResultsText.setVisibility(View.GONE);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
        setToolbarTitle(getString(R.string.mr_search));
        MeridianAnalytics.screen("search");
		// The facility map is rebuilt on every resume so it reflects the current app data and the
		// tags setting.
		facilities = new TreeMap<>(new FacilityComparator());
		// When tags are enabled, an extra ASSET entry named after the tags string is added;
		// tapping it opens the beacon tag list rather than a nearest-facility lookup.
		if (Sku.getShared().showTags()) {
			Facility tags = new Facility();
			tags.setType(Facility.Type.ASSET);
			tags.setTypeName(getString(R.string.tags));
			tags.setColor(ContextCompat.getColor(getActivity(), R.color.appviewer_text_grey_dark));
			facilities.put(Facility.Type.ASSET.name().toLowerCase() + "," + getString(R.string.tags) , tags);
		}

		List<Facility> remoteFacilities = MeridianApplication.getAppData().getFacilities();
		if (null != remoteFacilities && !remoteFacilities.isEmpty()) {
			for (Facility facility : remoteFacilities) {
				// Keys use the lowercased type name first, because FacilityComparator checks that
				// token against its priority set; a remote facility with the same type and type
				// name as an earlier one replaces it in the TreeMap.
				facilities.put(facility.getType().name().toLowerCase(Locale.ROOT) + "," + facility.getTypeName(), facility);
			}
		}

		// Each facility row shows four icons, so 1 to 4 facilities need one row and 5 or more need
		// two; for example 6 facilities give 2 rows, the second with two visible icons. Entries
		// past the eighth get no row.
		facilityRowCount = 0;
		if (facilities.size() > 0) {
			facilityRowCount++;
			if (facilities.size() > 4) {
				facilityRowCount++;
			}
		}

		if (null != this.locationManager) {
			// A last known location younger than 60 seconds is reused at once, so a search right
			// after resume can take the location path without waiting for an update.
			if (null != locationManager.getLastLocation() && locationManager.getLastLocation().getAgeMillis() < 1000*60) {
				location = locationManager.getLastLocation();
			}
		}
        // Recents are reloaded on resume because link taps add to them through
        // WhitelabelPrefsManager.
        recentLinks = WhitelabelPrefsManager.getInstance().getSearchRecents();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Subscribes with the default thread mode, so it runs on the thread that posted the query
	 * event. The same event type is posted by a facility tap when no map is known.
	 */
	@Subscribe
	public void onSearchEvent(final NamedFlagEvent event) {
		searchQuery = event.getName().trim();
		// Any earlier search is cancelled first so its late results cannot overwrite those for the
		// new query.
		if (null != localSearch) {
			localSearch.cancel();
		}
		if (null != searchRequest) {
			searchRequest.cancel();
		}
		if (null != fallbackRequest) {
			fallbackRequest.cancel();
		}

		if (Strings.isNullOrEmpty(searchQuery)) {
			// An empty query posts null results, which onRefreshUIEvent treats as a return to the
			// default list without a no-results message.
			SearchResultsEvent.of(null, searchQuery).post();
			return;
		} else {
			// The location path is taken only with a location that has a map key and is under 60
			// seconds old; otherwise the single fallback request is used.
			if (null != location && null != location.getMapKey() && this.location.getAgeMillis() < 1000*60) {
				localSearch = new LocalSearch.Builder()
				                  .setApp(MeridianApplication.getCurrentEditorKey())
				                  .setQuery(searchQuery + " AND (kind:placemark AND is_map_published=true)")
				                  .setLimit(10)
				                  .setLocation(this.location)
				                  .setListener(new LocalSearch.LocalSearchListener() {
                                      // One list per local search collects the placemarks first
                                      // and then the link results, so nearby placemarks are listed
                                      // ahead of the rest.
                                      List<Link> searchLinks = new ArrayList<>();

                                      @Override
                                      public void onSearchComplete(LocalSearchResponse localSearchResponse) {
                                          for (LocalSearchResult result : localSearchResponse.getResults()) {
                                              // Results without a placemark are skipped.
                                              if (null != result.getPlacemark()) {
                                                  Link link = Link.fromSearchResult(result);
                                                  searchLinks.add(link);
                                              }
                                          }

                                          // Started only after the local search completes, so both
                                          // result sets go out in a single SearchResultsEvent.
                                          searchRequest = new LinkSearchRequest.Builder()
                                                                  .setApp(MeridianApplication.getCurrentEditorKey())
                                                                  .setQuery(searchQuery +  " AND kind:page OR kind:event OR (kind:assetbeacon AND NOT is_control_tag:true) OR kind:beacontag")
                                                                  .setLimit(50)
                                                                  .setContext(getContext())
                                                                  .setListener(new MeridianRequest.Listener() {
                                                                      public void handleLinks(List<Link> links) {
                                                                          for (Link link : links) {
                                                                              // Map links are never listed as results.
                                                                              if (link.getKind() == Link.Kind.MAP)
                                                                                  continue;

                                                                              if (null != link.getMapKey()) {
                                                                                  // Map info becomes "group - name" when the map has a
                                                                                  // group name, for example "Tower A - Level 2",
                                                                                  // otherwise just the map name.
                                                                                  MapInfo mapInfo = MeridianApplication.getAppData().findMapById(link.getMapKey().getId());
                                                                                  String mapName = mapInfo.getName();
                                                                                  if (!Strings.isNullOrEmpty(mapInfo.getGroupName())) {
                                                                                      mapName = mapInfo.getGroupName() + " - " + mapInfo.getName();
                                                                                  }
                                                                                  link.setMapInfo(mapName);
                                                                              }

                                                                              // On this path a facility with no name, or whose
                                                                              // name only repeats its type name, is dropped.
                                                                              if (link.isFacility() && (Strings.isNullOrEmpty(link.getName()) || link.getName().equals(link.getTypeName()))) {
                                                                                  continue;
                                                                              }

                                                                              searchLinks.add(link);
                                                                          }
                                                                          SearchResultsEvent.of(searchLinks, searchQuery).post();
                                                                      }

                                                                      @Override
                                                                      public void onResponse(Object response) {
                                                                          handleLinks((List<Link>) response);
                                                                      }
                                                                  })
                                                                  .setErrorListener(new MeridianRequest.ErrorListener() {
                                                                      @Override
                                                                      public void onError(Throwable error) {
                                                                          logger.error("Error", error);
                                                                          // If the second request fails, the placemarks
                                                                          // already gathered are still posted.
                                                                          SearchResultsEvent.of(searchLinks, searchQuery).post();
                                                                      }
                                                                  })
                                                                  .build();
                                          searchRequest.sendRequest();
                                      }

                                      @Override
                                      public void onSearchError(Throwable error) {
                                          logger.debug("local search error: " + error);
                                          // Posting null with a non-empty query makes
                                          // onRefreshUIEvent show the no-results message.
                                          SearchResultsEvent.of(null, searchQuery).post();
                                      }
                                  })
				                 .build();
				localSearch.start();
			} else {
				// One request covers placemarks on published maps together with pages, events and
				// tags, limited to 50 results.
				LinkSearchRequest.Builder fallbackBuilder = new LinkSearchRequest.Builder()
				                  .setApp(MeridianApplication.getCurrentEditorKey())
					.setQuery(searchQuery +  " AND (kind:placemark AND is_map_published=true) OR kind:page OR kind:event OR (kind:assetbeacon AND NOT is_control_tag:true) OR kind:beacontag")
					.setLimit(50)
					.setContext(getContext())
					.setListener(new MeridianRequest.Listener() {
						public void handleLinks(List<Link> links) {
							// Unlike the location path, the list is created fresh inside the
							// callback, because there are no earlier placemarks to prepend.
							List<Link> searchLinks = new ArrayList<>();
							for (Link link : links) {
								if (link.getKind() == Link.Kind.MAP)
									continue;

								if (null != link.getMapKey()) {
									MapInfo mapInfo = MeridianApplication.getAppData().findMapById(link.getMapKey().getId());
									String mapName = mapInfo.getName();
									if (!Strings.isNullOrEmpty(mapInfo.getGroupName())) {
										mapName = mapInfo.getGroupName() + " - " + mapInfo.getName();
									}
									link.setMapInfo(mapName);
								}

								// Here only facilities with an empty name are dropped; a name
								// equal to the type name is kept.
								if (link.isFacility() && Strings.isNullOrEmpty(link.getName())) {
									continue;
								}

								searchLinks.add(link);
							}

							SearchResultsEvent.of(searchLinks, searchQuery).post();
						}

						@Override
						public void onResponse(Object response) {
							handleLinks((List<Link>) response);
						}
					})
					.setErrorListener(new MeridianRequest.ErrorListener() {
						@Override
						public void onError(Throwable error) {
							logger.error("Error", error);
							SearchResultsEvent.of(null, searchQuery).post();
						}
					});
				// The is_map_published flag is sent as a request parameter as well as appearing in
				// the query text.
				fallbackBuilder.addParam("is_map_published", true);
				fallbackRequest = fallbackBuilder.build();
				fallbackRequest.sendRequest();
			}
		}
		// Runs right after the request is started, before any results arrive; onRefreshUIEvent
		// later hides the spinner and shows the list or the message.
		resultsList.setVisibility(View.GONE);
		noResultsText.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Location updates flow only between onStart and onStop; the manager is null until
		// onCreateView has run.
		if (null != locationManager) {
			locationManager.startListeningForLocation();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (null != locationManager) {
			locationManager.stopListeningForLocation();
		}
	}

    @Override
	@SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = view.findViewById(R.id.fs_progress);
        noResultsText = view.findViewById(R.id.fs_no_results_text);
		resultsList = view.findViewById(R.id.fs_list);
        resultsList.setLayoutManager(new LinearLayoutManager(view.getContext()));
        resultsList.setAdapter(adapter);

		// hide keyboard on touch, if it's up
		resultsList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view1, MotionEvent motionEvent) {
				InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
				if ( null != inputMethodManager ) {
					inputMethodManager.hideSoftInputFromWindow(resultsList.getWindowToken(), 0);
				}
				return false;
			}
		});
    }

	/**
	 * Carries results and the query they belong to from the search callbacks to onRefreshUIEvent;
	 * null links mean no results.
	 */
	private static class SearchResultsEvent extends AppEvent {
		List<Link> links;
		String query;

		SearchResultsEvent(List<Link> links, String query) {
			this.links = links;
			this.query = query;
		}


		static SearchResultsEvent of(List<Link> links, String query) {
			return new SearchResultsEvent(links, query);
		}
	}

	/**
	 * Orders facility keys of the form "type,typeName": keys whose type token is in the priority
	 * set come first, then keys are ordered by type name.
	 */
	class FacilityComparator implements Comparator {
		final String[] priorityTypes = {
				"aed",
				"customer_service",
				"elevator",
				"emergency_dept",
				"exit",
				"first_aid",
				"changing_station",
				"information",
				"nursing_station",
				"pet_relief",
				"restroom",
				"restroom_men_ada",
				"restroom_men",
				"restroom_women_ada",
				"restroom_women",
				"restroom_family",
				"restroom_ada",
				"security",
				"water_fountain"
		};
		/**
		 * A set over the array gives constant-time lookups in compareFacilityKeys.
		 */
		final Set<String> priorityTypeSet = new HashSet<>(Arrays.asList(priorityTypes));

		public int compareFacilityKeys(String a, String b) {
			if (!Strings.isNullOrEmpty(a)) {
				String[] aTokens = a.split(",", -1);
				if (!Strings.isNullOrEmpty(b)) {
					String[] bTokens = b.split(",", -1);
					// The arguments are in the order b, then a, so a priority key sorts before a
					// non-priority key: with a in the set and b not, Boolean.compare(false, true)
					// gives -1.
					int typeEval = Boolean.compare(priorityTypeSet.contains(bTokens[0]), priorityTypeSet.contains(aTokens[0]));
					if (0 == typeEval) {
						// The -1 limit keeps the trailing empty token, so a key with an empty
						// typeName, such as "asset,", still has an index 1.
						if (!Strings.isNullOrEmpty(aTokens[1]))
							return aTokens[1].compareTo(bTokens[1]);
						else
							return 2;
					} else {
						return typeEval;
					}
				} else {
					// An empty or null second key makes the first key sort before it, and an empty
					// or null first key sorts after.
					return 1;
				}
			} else {
				return 2;
			}
		}

		@Override
		public int compare(Object o1, Object o2) {
			String a = (String) o1;
			String b = (String) o2;

			return compareFacilityKeys(a, b);
		}
	}

    /**
     * Serves two layouts from the shared fields: flat results when links is non-empty, otherwise
     * facility rows, then a "recent" header, then recent links.
     */
    class ResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final int sectionViewType = 0;
		private final int linkViewType = 1;
	    private final int facilityViewType = 2;

	    /**
	     * Holds four icon slots per row; the row layout must contain the four container ids, and
	     * each container must contain the icon, background and title ids.
	     */
	    class FacilityRowHolder extends RecyclerView.ViewHolder {
			RelativeLayout[] iconContainers = new RelativeLayout[4];
			IconView[] icons = new IconView[4];
		    ImageView[] iconBackgrounds = new ImageView[4];
		    TextView[] titles = new TextView[4];
			FacilityRowHolder(LinearLayout facilityRowLayout) {
				super(facilityRowLayout);
				iconContainers[0] = facilityRowLayout.findViewById(R.id.fs_facility_icon_0);
				iconContainers[1] = facilityRowLayout.findViewById(R.id.fs_facility_icon_1);
				iconContainers[2] = facilityRowLayout.findViewById(R.id.fs_facility_icon_2);
				iconContainers[3] = facilityRowLayout.findViewById(R.id.fs_facility_icon_3);

				for (int i = 0; i < 4; i++) {
					icons[i] = iconContainers[i].findViewById(R.id.fs_facility_icon_view);
					iconBackgrounds[i] = iconContainers[i].findViewById(R.id.fs_facility_icon_background);
					titles[i] = iconContainers[i].findViewById(R.id.fs_facility_icon_title);
				}
			}
	    }

	    class SectionHeaderHolder extends RecyclerView.ViewHolder {

			View separator;
			TextView title;

			SectionHeaderHolder(RelativeLayout header) {
				super(header);
				separator = header.findViewById(R.id.fel_section_separator);
				title = header.findViewById(R.id.fel_section_name);
			}
		}

		/**
		 * Returns the color of the first app-data facility whose type matches, or dark grey when
		 * none matches or app data has no facilities.
		 */
		int facilityColor(Facility.Type facilityType) {
			List<Facility> remoteFacilities = MeridianApplication.getAppData().getFacilities();
			if (null != remoteFacilities && !remoteFacilities.isEmpty()) {
				for (Facility facility : remoteFacilities) {
					if (facility.getType().name().equals(facilityType.name())) {
						return facility.getColor();
					}
				}
			}

			return ContextCompat.getColor(getActivity(), R.color.appviewer_text_grey_dark);
		}

        @Override
        public int getItemCount() {
			// Without results the count is facility rows plus recents plus one header; for example
			// 2 rows and 3 recents give 6, and no recents give just the facility rows with no
			// header.
			if (null != links && links.size() > 0) {
				return links.size();
			} else {
	            int numResults = 0;
	            if (null != recentLinks && !recentLinks.isEmpty()) {
		            numResults += recentLinks.size() + 1;
	            }
				return numResults + facilityRowCount;
			}
        }

	    @Override
	    public int getItemViewType(int position) {
		    if (null != links && links.size() > 0) {
			    return linkViewType;
		    } else if (facilityRowCount > 0 && position < facilityRowCount) {
			    return facilityViewType;
		    } else if (position == facilityRowCount) {
			    return sectionViewType;
		    } else {
			    return linkViewType;
		    }
	    }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// The header is detected by holder class, while facility rows are detected by view
			// type; everything else is bound as a link row.
			if (holder instanceof SectionHeaderHolder) {
				final SectionHeaderHolder sectionHolder = (SectionHeaderHolder)holder;
				sectionHolder.title.setText(getString(R.string.recent));
				sectionHolder.title.setTextColor(MeridianApplication.getAppData().getTheme().getPrimary());
				sectionHolder.separator.setVisibility(View.INVISIBLE);
			}

		    else if (getItemViewType(position) == facilityViewType) {
			    final FacilityRowHolder facilityRowHolder = (FacilityRowHolder)holder;
			    for (int i = 0; i < 4; i++) {
				    int facilitySize = facilities.size();
				    // Slot i of row position maps to facility index position*4+i in comparator
				    // order; for example row 1, slot 2 shows the seventh facility (index 6), and
				    // slots past the facility count are hidden.
				    int j = position*4 + i;
					if ( facilitySize > j ) {
						// TreeMap values iterate in key order, so index j follows the comparator's
						// priority-then-name order.
						List<Facility> facilityList = new ArrayList<>(facilities.values());
						final Facility facility = facilityList.get(j);
						facilityRowHolder.titles[i].setTextColor(Color.BLACK);
						facilityRowHolder.titles[i].setText(facility.getTypeName());
						facilityRowHolder.titles[i].setVisibility(View.VISIBLE);
						facilityRowHolder.iconContainers[i].setVisibility(View.VISIBLE);
						int iconRes = facility.getType().getIconResId(getActivity());
						if (iconRes > 0) {
							String icon = getString(iconRes);
							facilityRowHolder.icons[i].setText(icon);
							ViewUtils.tint(facilityRowHolder.iconBackgrounds[i], facility.getColor());
						}
						if (facility.getType().equals(Facility.Type.ASSET)) {
							facilityRowHolder.iconContainers[i].setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									String analyticsPath = searchQuery + " - " + getString(R.string.tags);
									MeridianAnalytics.screen("search/" + analyticsPath);
									LinkViewEvent.of(Link.beaconTagList()).post();
								}
							});
						} else {
							facilityRowHolder.iconContainers[i].setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									String analyticsPath = searchQuery + " - " + facility.getType().name();
									MeridianAnalytics.screen("search/" + analyticsPath);
									EditorKey mapKey;
									String facilityName;
									// Nearest-facility lookup uses the fragment's map key first,
									// then a fresh location's map; with neither, it runs a
									// facility search by posting a query event, which
									// onSearchEvent handles.
									if (null != searchKey) {
										facilityName = facility.getTypeName();
										mapKey = searchKey;
                                    } else if (null != location && null != location.getMapKey() && location.getAgeMillis() < 1000*60) {
										facilityName = facility.getTypeName();
										mapKey = location.getMapKey();
									} else {
										String query = "is_facility=true AND type=" + facility.getType().name().toLowerCase(Locale.ROOT);
										NamedFlagEvent.of(query).post();
										return;
									}
									Link nearestFacility = Link.nearestAmenityType(facilityName, mapKey, facility.getType());
									LinkViewEvent.of(nearestFacility).post();
								}
							});
						}
                    } else {
						facilityRowHolder.titles[i].setVisibility(View.INVISIBLE);
						facilityRowHolder.iconContainers[i].setVisibility(View.INVISIBLE);
                    }
                }
	        } else {
				final LinkViewHolder linkHolder = (LinkViewHolder)holder;
				// Results are indexed directly; recents are offset by the facility rows plus the
				// header, so with 2 facility rows position 3 is recentLinks[0].
				final Link link = null != links && links.size() > 0 ? links.get(position) : recentLinks.get(position - (facilityRowCount + 1));

				// Holders are recycled, so the plain icon is shown and the facility icon container
				// hidden before each bind, and only a placemark with a facility icon swaps them.
				linkHolder.icon.setVisibility(View.VISIBLE);
				linkHolder.iconContainer.setVisibility(View.INVISIBLE);

				if (link.getKind() == Link.Kind.PAGE || link.getKind() == Link.Kind.FEATUREDPAGE) {
					linkHolder.icon.setImageResource(R.drawable.ic_page);
				} else if (link.getKind() == Link.Kind.PLACEMARK) {
					linkHolder.icon.setImageResource(R.drawable.ic_placemark);

                    Facility.Type facilityType = link.getFacilityType();
					// show facility icon if exists
					int iconRes = facilityType.getIconResId(getActivity());
					if (iconRes > 0) {
						String icon = getString(iconRes);
						linkHolder.facilityIcon.setText(icon);
						linkHolder.iconContainer.setVisibility(View.VISIBLE);
						linkHolder.icon.setVisibility(View.INVISIBLE);
						// A link color of -1 is treated as unset, and the facility type's color
						// from app data is used instead.
						if (link.getColor() != -1) {
							ViewUtils.tint(linkHolder.iconBackground, link.getColor(), 0xFF);
						} else {
							ViewUtils.tint(linkHolder.iconBackground, facilityColor(facilityType));
						}
					}
				}
				else if ( link.getKind() == Link.Kind.EVENT )
					linkHolder.icon.setImageResource(R.drawable.ic_event);
				else if ( link.getKind() == Link.Kind.ASSETBEACON ) {
					linkHolder.icon.setImageResource(R.drawable.ic_tag);
                } else if (link.getKind() == Link.Kind.BEACONTAG) {
					linkHolder.icon.setImageResource(R.drawable.ic_tag_label);
                }
				// The plain icon is always tinted with the theme's secondary color, even when it
				// is hidden behind a facility icon.
				ViewUtils.tint(linkHolder.icon, MeridianApplication.getAppData().getTheme().getSecondary());

				linkHolder.title.setText(link.getName());

				// The details line says "current floor" when the link's map id matches the user's
				// location map; otherwise it shows the stored map info or is hidden when there is
				// none.
				if ( null != link.getMapKey() && null != location && null != location.getMapKey() && link.getMapKey().getId().equals(location.getMapKey().getId()) ) {
					linkHolder.details.setText(R.string.search_current_floor);
					linkHolder.details.setVisibility(View.VISIBLE);
				} else if (Strings.isNullOrEmpty(link.getMapInfo())) {
					linkHolder.details.setVisibility(View.GONE);
				} else {
					linkHolder.details.setText(link.getMapInfo());
					linkHolder.details.setVisibility(View.VISIBLE);
				}

				linkHolder.root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Analytics record "search/<query> - <name>", or just the query when the
						// link has no name.
						String analyticsPath = !Strings.isNullOrEmpty(link.getName()) ? searchQuery + " - " + link.getName() : searchQuery;
						MeridianAnalytics.screen("search/" + analyticsPath);

                        // Tapped links are stored as recents, which onResume reloads the next time
                        // the fragment resumes.
                        WhitelabelPrefsManager.getInstance().addRecentLink(link);
						// The event is marked handled and carries the tapped view along with the
						// link.
						LinkViewEvent.of(link).markHandled().setView(v).post();
					}
				});

	        }
		}

		public class LinkViewHolder extends RecyclerView.ViewHolder {
			RelativeLayout root;
			ImageView icon;
			TextView title;
			TextView details;
			RelativeLayout iconContainer;
			ImageView iconBackground;
			IconView facilityIcon;

			public LinkViewHolder(RelativeLayout v) {
				super(v);
				root = v;
				icon = root.findViewById(R.id.fs_li_icon);
				title = root.findViewById(R.id.fs_li_link_title);
				details = root.findViewById(R.id.fs_li_link_details);
				iconContainer = root.findViewById(R.id.fs_icon_container);
				iconBackground = root.findViewById(R.id.fs_icon_background);
				facilityIcon = root.findViewById(R.id.fs_facility_icon);
			}
		}

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	        if ( viewType == sectionViewType ) {
		        RelativeLayout header = (RelativeLayout) LayoutInflater.from( parent.getContext() ).inflate(R.layout.fragment_event_list_section_title, parent, false);
		        return new SectionHeaderHolder(header);
            } else if ( viewType == facilityViewType) {
	            LinearLayout facilityRow = (LinearLayout) LayoutInflater.from( parent.getContext() ).inflate(R.layout.fragment_search_facility_item, parent, false);
	            return new FacilityRowHolder(facilityRow);
            } else {
				RelativeLayout row = (RelativeLayout) LayoutInflater.from( parent.getContext() ).inflate(R.layout.fragment_search_list_item, parent, false);
				return new LinkViewHolder(row);
	        }
        }
    }
}
