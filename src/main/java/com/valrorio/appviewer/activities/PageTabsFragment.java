/*
 * Shows a tabbed page as a ViewPager with one child fragment for each supported tab. loadPages
 * fetches the parent page by the id in the arguments. It then requests all tab pages in one call
 * and keeps those of supported types, in the parent's tab order and renamed to the tab titles.
 * Each step posts a PagesLoadedEvent, and the main-thread subscriber rebuilds the pager adapter
 * whenever pages is not empty. onResume reposts the event when the parent is already held and
 * loads from scratch otherwise.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ca.senecacollege.navigate.R;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.AppEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.requests.PageRequest;
import com.valrorio.appviewer.requests.PagesRequest;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.requests.MeridianRequest;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PageTabsFragment extends BaseFragment {

	ViewPager pager;
	TabLayout tabLayout;
	PagesRequest tabsRequest;
	PageRequest pageRequest;

	/**
	 * Filled in tab order by the tab-pages response. The pager adapter reads it by position.
	 */
	List<Page> pages = new ArrayList<>();

	private Page currentPage;

	public static PageTabsFragment newInstance(String pageId) {
		PageTabsFragment newFragment = new PageTabsFragment();
		Bundle args = newFragment.getArguments();
		if (args == null) {
			args = new Bundle();
		}
		args.putString("PAGE_ID", pageId);
		newFragment.setArguments(args);

		return newFragment;
	}

	private void loadPages() {
		// Both earlier requests are cancelled before pages is cleared and the load starts again.
		if (pageRequest != null) pageRequest.cancel();
		if (tabsRequest != null) tabsRequest.cancel();
		pages.clear();
		pageRequest = new PageRequest.PageRequestBuilder()
				.setEditorKey(MeridianApplication.getCurrentEditorKey())
				.setPageId(getArguments() != null ? getArguments().getString("PAGE_ID") : null)
				.setContext(getContext())
				.setListener(new MeridianRequest.Listener<Page>() {
					@Override
					public void onResponse(final Page page) {
						// A page with no tabs never fills pages, so the subscriber returns early
						// and the pager stays empty.
						if (page.getTabs() != null && !page.getTabs().isEmpty()) {
							List<String> pageIds = new ArrayList<>();
							for (Page.Tab tab : page.getTabs()) {
								pageIds.add(tab.getPageId());
							}

							tabsRequest = new PagesRequest.PagesRequestBuilder()
									.setEditorKey(MeridianApplication.getCurrentEditorKey())
									.setPageIds(pageIds.toArray(new String[0]))
									.setContext(getContext())
									.setListener(new MeridianRequest.Listener<List<Page>>() {
										@Override
										public void onResponse(List<Page> response) {
											// With tabs in the outer loop, pages follows the tab
											// order whatever order the response uses. The break
											// stops at the first page whose id matches.
											for (Page.Tab tab : page.getTabs()) {
												for (Page p : response) {
													if (tab.getPageId().equals(p.getId())) {
														/**
														 * Only these page types are shown as tabs:
														 * @{link Page.Type#DEFAULT},
														 * @{link Page.Type#LIST},
														 * @{link Page.Type#EVENT_LIST},
														 * @{link Page.Type#SLIDESHOW},
														 * @{link Page.Type#WEBPAGE}.
														 *
														 * Other pages inside the parent TABBED PAGE are ignored.
														 */
														if (p.getType() == Page.Type.DEFAULT
																|| p.getType() == Page.Type.LIST
																|| p.getType() == Page.Type.EVENT_LIST
																|| p.getType() == Page.Type.SLIDESHOW
																|| p.getType() == Page.Type.WEBPAGE) {
															p.setName(tab.getTitle());
															pages.add(p);
														}
														// Posted for every matched tab, including skipped
														// types, so the pager is rebuilt as pages grows.
														new PagesLoadedEvent().post();
														break;
													}
												}
											}
										}
									})
									.setErrorListener(new MeridianRequest.ErrorListener() {
										@Override
										public void onError(Throwable error) {
											logger.debug("Error retrieving pages", error);
											// The subscriber ignores this event while pages is
											// empty.
											new PagesLoadedEvent().post();
										}
									})
									.build();

							tabsRequest.sendRequest();
						}
						// Set when the parent arrives, before any tab pages. The event posted
						// below is ignored while pages is still empty.
						currentPage = page;
						new PagesLoadedEvent().post();
					}
				})
				.setErrorListener(new MeridianRequest.ErrorListener() {
					@Override
					public void onError(Throwable error) {
						// currentPage stays null, so the next onResume calls loadPages again.
						logger.debug("Error retrieving the sections", error);
					}
				}).build();

		pageRequest.sendRequest();
	}

	@Override
	protected void beforeDetach() {
		if (pageRequest != null) pageRequest.cancel();
		if (tabsRequest != null) tabsRequest.cancel();
		super.beforeDetach();
	}

	@Override
	protected ChangeToolbarEvent getToolbarEvent() {
		return ChangeToolbarEvent.create(ChangeToolbarEvent.ToolbarStyle.SOLID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_page_tabs, container, false);

		pager = (ViewPager) view.findViewById(R.id.fpt_pager);
		tabLayout = (TabLayout) view.findViewById(R.id.fpt_sliding_tabs);

		if (getActivity() != null) {
			tabLayout.setTabTextColors(ContextCompat.getColor(getActivity(), R.color.appviewer_text_grey_light), MeridianApplication.getCurrentApp().getColors().getPrimaryColor());
		}

		tabLayout.setSelectedTabIndicatorColor(MeridianApplication.getCurrentApp().getColors().getPrimaryColor());

		return view;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPagesLoadedEvent(PagesLoadedEvent event) {
		if (pages.isEmpty()) return;

		// The screen is reported only while the inherited enabled flag is set, and this clears it.
		if (enabled) {
			MeridianAnalytics.screen("page/" + currentPage.getId() + "/" + currentPage.getName());
			enabled = false;
		}

		postTitle(currentPage.getName());

		// A fresh adapter sized to the current page count, so its fragment cache starts empty on
		// each rebuild.
		TabsPagerAdapter adapter = new TabsPagerAdapter(getChildFragmentManager(), pages.size());
		pager.setAdapter(adapter);

		if (!pages.isEmpty()) {
			tabLayout.setupWithViewPager(pager);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (currentPage != null) {
			new PagesLoadedEvent().post();
		} else {
			loadPages();
		}

	}

	/**
	 * Creates each child on first request and caches it by position in an array sized at
	 * construction.
	 */
	private class TabsPagerAdapter extends FragmentPagerAdapter {

		private Fragment[] fragments;

		TabsPagerAdapter(FragmentManager fm, int count) {
			super(fm);

			fragments = new Fragment[count];
		}

		@Override
		public Fragment getItem(int position) {
			if (fragments[position] == null) {
				BaseFragment2 fragment = null;
				Page p = pages.get(position);
				// These five branches match the five types kept by the filter in loadPages. List,
				// detail, event-list and slideshow children get the tabbed flag.
				if (p.getType() == Page.Type.DEFAULT) {
					fragment = PageDetailFragment.newInstance(p.getId(), true);
				} else if (p.getType() == Page.Type.LIST) {
					fragment = PageListFragment.newInstance(p.getId(), true);
				} else if (p.getType() == Page.Type.EVENT_LIST) {
					fragment = EventListFragment.newInstance(p.getId(), true);
				} else if (p.getType() == Page.Type.WEBPAGE) {
					// Web tabs get the page URL and the login requirement instead of a page id.
					fragment = WebViewFragment.newInstance(p.getUrl(), p.isRequiresLogin());
				} else if (p.getType() == Page.Type.SLIDESHOW) {
					fragment = SlideshowFragment.newInstance(p.getId(), true);
				}

				fragments[position] = fragment;
			}

			return fragments[position];
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public long getItemId(int position) {
			if (currentPage != null && currentPage.getId() != null) {
				// Concatenates the id string and the position, e.g. id "12" at position 3 gives
				// "123"; its hash is the id, so ids need not be numeric.
				return (currentPage.getId() + position).hashCode();
			}
			return super.getItemId(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// These are the tab titles copied onto the pages in loadPages.
			return pages.get(position).getName();
		}
	}

	/**
	 * Private signal that the tab data changed, received by onPagesLoadedEvent.
	 */
	private class PagesLoadedEvent extends AppEvent {
		PagesLoadedEvent() {
		}
	}
}
