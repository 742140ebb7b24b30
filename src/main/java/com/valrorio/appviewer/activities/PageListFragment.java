/*
 * Shows a page's sections and links as one scrollable list, fetched by the page id in the
 * arguments. onResume requests the page when none is held and otherwise redraws the stored one.
 * The response is kept in page, and updateContent flattens its sections into links, shows or hides
 * the empty message, picks the item style and thumbnail mode, and installs a fresh adapter. That
 * adapter reads page on every call to map list positions to rows: a single section has no header
 * rows, while with more sections each one gives a header followed by its items. Tapping a link
 * posts a LinkViewEvent.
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
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.LinkViewEvent;
import com.valrorio.appviewer.events.ToggleEvent;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.requests.PageRequest;
import com.valrorio.appviewer.utils.HtmlUtils;
import com.valrorio.appviewer.utils.StringUtils;
import com.valrorio.appviewer.utils.ValidationUtils;
import com.valrorio.appviewer.utils.glide.CropCircleTransformation;
import com.valrorio.appviewer.utils.views.IconView;
import com.valrorio.appviewer.utils.views.RippleView;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;

import java.util.ArrayList;
import java.util.List;

public class PageListFragment extends BaseFragment2 {
	/**
	 * Null until the first response arrives; onResume uses this to choose between loading and
	 * redrawing.
	 */
	Page page;
	PageListBaseAdapter adapter;
	private List<Link> links;
	private boolean tabbed;
	private MeridianJSONRequest request;
	private RecyclerView sectionsList;

	RelativeLayout contentContainer;
	private ImageView noPageIcon;
	private TextView noPagesMessage;

	/**
	 * Recomputed by updateContent from how many links have a valid image URL.
	 */
	private boolean showThumbnails = true;
	/**
	 * Once set by the cell_style_2 style, this flag is read when holders are created and bound, so
	 * it must be set before the adapter is installed.
	 */
	private boolean fatItems = false;

	/**
	 * Rebuilds every derived value from page. Tabbed instances leave the title to the parent
	 * fragment.
	 */
	private void updateContent() {
		if (!tabbed) {
			postTitle(page.getName());
		}
		String style = page.getStyle();
		links = new ArrayList<>();
		for (Page.Section section : page.getSections())
			links.addAll(section.getItems());

		// With nothing to show, no adapter is installed, so any adapter set earlier stays attached
		// under the empty message.
		boolean shouldShowEmpty = page.getSections().size() == 0 || links.size() == 0;// no sections or no items

		setEmptyVisible(shouldShowEmpty);

		// Only this style switches to the taller item layout with a details line.
		if (style != null && style.equals("cell_style_2")) {
			fatItems = true;
		}

		if (!shouldShowEmpty) {
			adapter = new PageListAdapter();
			int count = 0;

			for (Link link : links) {
				if (ValidationUtils.isValidUrl(link.getImageUrl())) count++;
			}
			// Thumbnails are kept only when at least 90% of links have a valid image URL. With 10
			// links, 9 valid gives 9 >= 9.0 and keeps them; with 8 valid, every row hides its
			// image area.
			if (count >= links.size() * 0.9) {
				showThumbnails = true;
			} else {
				showThumbnails = false;
			}

			// A new adapter on each call makes the list re-read page and the current flags.
			sectionsList.setAdapter(adapter);
		}
	}

	/**
	 * The page id and the tabbed flag go into the arguments so they survive re-creation. Tabbed
	 * instances skip the loading toggle and the page title, because the parent tab fragment
	 * handles those.
	 */
	public static PageListFragment newInstance(String pageId, boolean isTabbed) {
		PageListFragment newFragment = new PageListFragment();
		Bundle args = newFragment.getArguments();
		if (args == null) {
			args = new Bundle();
		}
		args.putString("PAGE_ID", pageId);
		args.putBoolean("TABBED", isTabbed);
		newFragment.setArguments(args);

		return newFragment;
	}

	private void setEmptyVisible(boolean shouldShowEmptyListMessage) {
		if (shouldShowEmptyListMessage) {
			noPageIcon.setVisibility(View.VISIBLE);
			noPagesMessage.setVisibility(View.VISIBLE);
		} else {
			noPageIcon.setVisibility(View.GONE);
			noPagesMessage.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds an untabbed instance, which drives the loading toggle and the title itself.
	 */
	public static PageListFragment newInstanceForPage(String pageId) {
		return newInstance(pageId, false);
	}

	private void loadPage() {
		if (!tabbed) {
			ToggleEvent.on().post();
		}

		// The earlier request is cancelled before it is replaced, so request always holds the
		// latest one for beforeDetach to cancel.
		if (request != null) request.cancel();
		request = new PageRequest.PageRequestBuilder()
				.setEditorKey(MeridianApplication.getCurrentEditorKey())
				.setPageId(getArguments() != null ? getArguments().getString("PAGE_ID") : null)
				.setListener(new MeridianRequest.Listener<Page>() {
					@Override
					public void onResponse(Page response) {
						page = response;
						updateContent();

						if (!tabbed) {
							ToggleEvent.off().post();
						}

						// The screen name joins the id and the name, e.g. id 7 named Dining gives
						// page/7/Dining.
						MeridianAnalytics.screen("page/" + response.getId() + "/" + response.getName());

					}
				})
				.setErrorListener(new MeridianRequest.ErrorListener() {
					@Override
					public void onError(Throwable error) {
						// On failure page stays null, so the next onResume tries again. Untabbed
						// instances still switch the loading toggle off.
						logger.debug("Error retrieving the sections", error);

						if (!tabbed) {
							ToggleEvent.off().post();
						}
					}
				}).build();

		request.sendRequest();
	}

	@Override
	protected void beforeDetach() {
		// Cancels the pending request before the fragment leaves.
		if ( request != null )
			request.cancel();
		super.beforeDetach();
	}

	@Override
	protected ChangeToolbarEvent getToolbarEvent() {
		return ChangeToolbarEvent.create(ChangeToolbarEvent.ToolbarStyle.SOLID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_page_list, container, false);

		// Read here, before onResume can call loadPage or updateContent, which both branch on it.
		if (getArguments() != null) tabbed = getArguments().getBoolean("TABBED");

		sectionsList = (RecyclerView) view.findViewById(R.id.fpl_sections);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(inflater.getContext());
		sectionsList.setLayoutManager(linearLayoutManager);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A page already held is redrawn without a new request.
		if ( page == null ) {
			loadPage();
		} else {
			updateContent();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		contentContainer = (RelativeLayout) view.findViewById(R.id.fpl_content);
		noPageIcon = (ImageView) view.findViewById(R.id.fpl_no_page_lists_icon);
		noPagesMessage = (TextView) view.findViewById(R.id.fpl_no_pages_to_display_message);
	}

	/**
	 * Maps positions to rows. With more than one section, the rows run header, first section's
	 * links, header, second section's links, and so on. Two sections holding 2 and 3 items give 7
	 * rows: headers at 0 and 3, and links at 1, 2, 4, 5 and 6.
	 */
	abstract class PageListBaseAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

		public class PageViewHolder extends RecyclerView.ViewHolder {

			PageViewHolder(View itemView) {
				super(itemView);
			}
		}

		/**
		 * Header row with the section title in the app's primary color, and a separator line.
		 */
		class SectionHeaderViewHolder extends PageViewHolder {
			TextView title;
			View separator;

			SectionHeaderViewHolder(View itemView) {
				super(itemView);
				title = (TextView) itemView.findViewById(R.id.fpl_section_header);
				title.setTextColor(MeridianApplication.getCurrentApp().getColors().getPrimaryColor());
				separator = itemView.findViewById(R.id.fpl_section_separator);
			}
		}

		/**
		 * Placemark links also carry the tapped row's view in the event; other kinds post the link
		 * alone.
		 */
		void openLink(int pos , View rippleView) {
			Link link = getLinkAt(pos);
			LinkViewEvent event = LinkViewEvent.of(link);
			if ( link.getKind() == Link.Kind.PLACEMARK ) {
				event = event.setView(rippleView);
			}
			event.post();
		}

		String getSectionTitle(int position) {
			int pos = 0;
			for (Page.Section section : page.getSections()) {
				if (pos == position) {
					return section.getTitle();
				} else {
					// Each section moves the running position past its header and its items, so
					// sizes 2 and 3 put headers at 0 and 3. A position that is not a header
					// returns an empty string.
					pos = pos + 1 + section.getItems().size();
				}
			}

			return "";
		}

		Link getLinkAt(int pos) {
			// A single section has no header rows, so the position indexes its items directly.
			if (page.getSections().size() == 1) {
				return page.getSections().get(0).getItems().get(pos);
			}

			int ipos = 0;
			for (Page.Section section : page.getSections()) {
				// The header row is counted before that section's links are compared. In the
				// 2-and-3 example, position 4 is the first link of the second section. Header
				// positions and positions past the end return null.
				ipos++;
				for (Link link : section.getItems()) {
					if (ipos == pos) return link;

					ipos++;
				}
			}

			return null;
		}

		@Override
		public int getItemCount() {
			// One section means links only. Otherwise a row is added per section, e.g. 2 + 3 items
			// plus 2 headers gives 7; no sections gives 0.
			if (page.getSections().size() == 1) return page.getSections().get(0).getItems().size();

			int count = page.getSections().size();
			for (Page.Section section : page.getSections())
				count += section.getItems().size();

			return count;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 0 is a header and type 1 a link.
			if (page.getSections().size() == 1) return 1;

			if (position == 0) return 0;

			int ipos = 0;
			for (Page.Section section : page.getSections()) {
				// After each section the total lands on the next header's position: sizes 2 and 3
				// mark 3, and the final total, 7, is past the end.
				ipos = ipos + 1 + section.getItems().size();
				if (ipos == position) return 0;
			}

			return 1;
		}

		@Override
		public void onBindViewHolder(T holder, final int position) {
			if (getItemViewType(position) == 0) {
				SectionHeaderViewHolder headerHolder = (SectionHeaderViewHolder) holder;
				// Only the first header hides its separator, so no line is drawn at the top of the
				// list.
				int sectionVisibility = position == 0 ? View.GONE : View.VISIBLE;
				headerHolder.separator.setVisibility(sectionVisibility);
			}
		}
	}

	/**
	 * Declared with the raw base type, so the overrides take plain RecyclerView holders and cast
	 * them to the holder classes.
	 */
	private class PageListAdapter extends PageListBaseAdapter {

		class LinkViewHolder extends PageViewHolder {
			RippleView rippleView;
			RelativeLayout imageContainer;
			ImageView image;
			IconView icon;
			TextView name;
			TextView details;

			public LinkViewHolder(RippleView itemView) {
				super(itemView);
				rippleView = itemView;
				imageContainer = (RelativeLayout) itemView.findViewById(R.id.fpc_section_image_container);
				image = (ImageView) itemView.findViewById(R.id.fpc_section_image);
				icon = (IconView) itemView.findViewById(R.id.fpc_section_icon);
				name = (TextView) itemView.findViewById(R.id.fpc_section_name);
				name.setTextColor(MeridianApplication.getCurrentApp().getColors().getSecondaryColor());
				// details is looked up only in the fat layout. Elsewhere it stays null, which
				// bindItemViewHolder checks before using it.
				if (fatItems) {
					details = (TextView) itemView.findViewById(R.id.fpc_section_details);
				}
			}
		}

		public PageViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
			if (viewType == 0) {
				View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_page_list_section_header, parent, false);
				return new SectionHeaderViewHolder(v);
			} else {
				RippleView rippleView = null;
				// Both layouts need a RippleView root, because the inflated view is cast to it.
				if (fatItems) {
					rippleView = (RippleView) LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_page_list_fat_item, parent, false);
				} else {
					rippleView = (RippleView) LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_page_list_item, parent, false);
				}
				return new LinkViewHolder(rippleView);
			}
		}

		public void bindItemViewHolder(PageViewHolder holder, final int position) {
			// Base binding runs first to set the header separator.
			super.onBindViewHolder(holder, position);

			int viewType = getItemViewType(position);
			if (viewType == 0) {
				SectionHeaderViewHolder headerHolder = (SectionHeaderViewHolder) holder;
				headerHolder.title.setText(getSectionTitle(position));
			} else {
				final LinkViewHolder linkHolder = (LinkViewHolder) holder;
				Link link = getLinkAt(position);
				linkHolder.name.setText(link.getName());

				if (fatItems) {
					if (linkHolder.details != null) {
						if (!StringUtils.isNullOrEmpty(link.getDescription())) {
							linkHolder.details.setText(HtmlUtils.fromHtml(link.getDescription()));
						} else {
							// The text is cleared so a recycled row does not keep an earlier
							// link's description.
							linkHolder.details.setText("");
						}
					}
				}

				// Three cases. A valid image URL with thumbnails on loads a circle-cropped image.
				// Thumbnails on without such a URL shows a font icon chosen from the placemark's
				// facility type. Thumbnails off hides the image area.
				if (ValidationUtils.isValidUrl(link.getImageUrl()) && showThumbnails) {
					linkHolder.imageContainer.setVisibility(View.VISIBLE);
					// Glide is given the application context, so the load is not tied to this
					// fragment's lifecycle.
					Glide.with(linkHolder.image.getContext().getApplicationContext())
							.load(link.getImageUrl())
							.bitmapTransform(new Transformation[]{new CropCircleTransformation(Glide.get(linkHolder.image.getContext()).getBitmapPool())})
							.into(linkHolder.image);

					linkHolder.image.setVisibility(View.VISIBLE);
					ViewUtils.tint(linkHolder.image, MeridianApplication.getCurrentApp().getColors().getSecondaryColor());
					linkHolder.icon.setVisibility(View.GONE);
				} else if (showThumbnails) {
					if (getActivity() != null && link.getPlacemark() != null
							&& link.getPlacemark().getType() != null) {
						String type = link.getPlacemark().getType();
						Facility.Type facilityType = Facility.Type.fromString(type);

						int iconRes = facilityType.getIconResId(getActivity());
						// Only a positive resource id is used. With no icon found, the generic
						// icon replaces the text on the recycled holder.
						if (iconRes > 0) {
							String icon = PageListFragment.this.getString(iconRes);
							linkHolder.icon.setText(icon);
						} else {
							linkHolder.icon.setText(PageListFragment.this.getString(R.string.ic_generic));
						}
					}else {
						linkHolder.icon.setText(PageListFragment.this.getString(R.string.ic_generic));
					}

					linkHolder.icon.setStrokeColor(MeridianApplication.getCurrentApp().getColors().getSecondaryColor());
					linkHolder.icon.setStrokeWidth(3);
					ViewUtils.tint(linkHolder.icon, MeridianApplication.getCurrentApp().getColors().getSecondaryColor());
					linkHolder.image.setVisibility(View.GONE);
					linkHolder.icon.setVisibility(View.VISIBLE);
				} else {
					linkHolder.imageContainer.setVisibility(View.GONE);
				}

				linkHolder.rippleView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The position is read when the row is tapped, not when it is bound, so it
						// still points at the right link after rows move.
						int pos = holder.getAdapterPosition();
						openLink(pos,linkHolder.rippleView);
					}
				});
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindItemViewHolder((PageViewHolder)holder, position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createItemViewHolder(parent, viewType);
		}
	}
}
