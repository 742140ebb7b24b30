/*
 * Shows a bottom-sheet style view of one tag beacon, fetched by MAC address. onCreate reads the
 * arguments written by newInstance and, when a MAC is given, sends a TagBeaconRequest whose
 * callbacks store the beacon, title and failure flag in fields. onCreateView builds the views and
 * then calls updateViews, and the response callback calls it again on the UI thread, so the sheet
 * is drawn whether the response or the view comes first. SectionAdapter turns the beacon into up
 * to three ordered sections, with labels shown through a nested TagLabelAdapter. onDetach cancels
 * a request that is still pending.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.senecacollege.navigate.R;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.FriendLocationEvent;
import com.valrorio.appviewer.events.LinkViewEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.requests.TagBeaconRequest;
import com.valrorio.appviewer.utils.DateUtils2;
import com.valrorio.appviewer.utils.glide.RoundedCornerTransformation;
import com.valrorio.appviewer.utils.views.ItemAdapter;
import com.valrorio.appviewer.utils.views.RoundedBackgroundDrawable;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.tags.TagBeacon;
import com.valrorio.meridian.views.MeridianLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;

import java.util.ArrayList;
import java.util.List;

public class TagSheetFragment extends BaseFragment2 {

	private MeridianLoader loader;
	private ImageView imageView;
	private TextView titleView;
	private SectionAdapter adapter;
	private String title;
	private TagBeacon tagBeacon;
	private TagBeaconRequest request;
	private boolean loadFailed;

	/**
	 * The three argument keys are read back under the same names in onCreate, so a key must be
	 * changed in both places. A freshly constructed fragment has no arguments, so a new Bundle is
	 * normally made here.
	 */
	public static TagSheetFragment newInstance(String title, String tagMac, EditorKey editorKey) {
		TagSheetFragment fragment = new TagSheetFragment();
		Bundle bundle = fragment.getArguments();
		if (bundle == null) {
			bundle = new Bundle();
		}
		bundle.putSerializable("TagSheetFragment.APP_EDITOR_KEY", editorKey);
		bundle.putString("TagSheetFragment.TAG_TITLE", title);
		bundle.putString("TagSheetFragment.TAG_MAC_KEY", tagMac);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Redraws everything from the fields title, tagBeacon and loadFailed, so it can be called any
	 * number of times. The views it touches exist only after onCreateView, which is why it is
	 * called at the end of onCreateView and from the response callback only when getView() is
	 * non-null.
	 */
	private void updateViews() {
		if (!isAdded()) {
			return;
		}

		FragmentActivity activity = getActivity();

		titleView.setText(title);
		loader.setTintColor(MeridianApplication.getCurrentApp().getTheme().getPrimaryColor());
		// A null beacon means the request is still pending, with the loader up, or failed, with
		// it hidden; the sections are emptied.
		if (tagBeacon == null) {
			loader.setVisibility(loadFailed ? View.GONE : View.VISIBLE);
			imageView.setVisibility(View.GONE);
			adapter.clear();
			adapter.notifyDataSetChanged();
		} else {
			adapter.bindBeacon(tagBeacon);
			adapter.notifyDataSetChanged();
			// The event is posted only by the call that hides the loader, so calling this again
			// with the same beacon posts no second event.
			if (loader.getVisibility() == View.VISIBLE) {
				loader.setVisibility(View.GONE);
				FriendLocationEvent.ofSelected(false).post();
			}

			if (Strings.isNullOrEmpty(tagBeacon.getImageURL())) {
				imageView.setVisibility(View.GONE);
			} else {
				imageView.setVisibility(View.VISIBLE);
				// The image is loaded through Glide with corners rounded to the corner_radius
				// dimension, and it is bound to the activity's lifecycle.
				Glide.with(activity).load(tagBeacon.getImageURL())
					.bitmapTransform(new Transformation[]{new RoundedCornerTransformation(Glide.get(activity).getBitmapPool(),
						getResources().getDimensionPixelSize(R.dimen.corner_radius))})
					.into(imageView);
			}
		}
	}

	@Override
	protected ChangeToolbarEvent getToolbarEvent() {
		return null;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		if (getArguments() != null) {
			EditorKey editorKey = (EditorKey) getArguments().getSerializable("TagSheetFragment.APP_EDITOR_KEY");
			final String tagMac = getArguments().getString("TagSheetFragment.TAG_MAC_KEY");
			title = getArguments().getString("TagSheetFragment.TAG_TITLE");
			// Without a MAC no request is made, so tagBeacon stays null, loadFailed stays false
			// and updateViews keeps the loader shown.
			if (!Strings.isNullOrEmpty(tagMac)) {
				request = new TagBeaconRequest.Builder().setAppKey(editorKey).setMac(tagMac).setContext(getContext())
					.setListener(new MeridianRequest.Listener<TagBeacon>() {
						@Override
						public void onResponse(@NonNull TagBeacon tagBeacon) {
							TagSheetFragment.this.tagBeacon = tagBeacon;
							TagSheetFragment.this.title = tagBeacon.getName();
							TagSheetFragment.this.request = null;

							// The fields are set before this check, so a response that arrives
							// before the view exists is still drawn later by the updateViews call
							// in onCreateView.
							if (isAdded() && getView() != null && getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										updateViews();
									}
								});

							}
						}
					}).setErrorListener(new MeridianRequest.ErrorListener() {
						@Override
						public void onError(@NonNull Throwable e) {
							logger.error("Error getting the placemark", e);
							// On failure only the loader is hidden, now or once the view is made;
							// the sections stay empty and the beacon stays null.
							TagSheetFragment.this.loadFailed = true;
							if (isAdded() && getView() != null && getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										loader.setVisibility(View.GONE);
									}
								});
							}
						}
					}).build();
				// The request is sent here, before any view exists, and its callbacks may come
				// back on another thread.
				request.sendRequest();
			}
		}

		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tag_sheet, container, false);
		titleView = (TextView) view.findViewById(R.id.fts_title);
		loader = (MeridianLoader) view.findViewById(R.id.fts_loader);
		imageView = (ImageView) view.findViewById(R.id.fts_image);
		RecyclerView section = (RecyclerView) view.findViewById(R.id.fts_data);
		section.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		adapter = new SectionAdapter(getResources());
		section.setAdapter(adapter);

		AppCompatButton button = (AppCompatButton) view.findViewById(R.id.fts_directions_button);
		ViewUtils.tintButton(button, MeridianApplication.getCurrentApp().getTheme().getPrimaryColor());
		if (getContext() != null) {
			Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_directions);
			if (drawable != null) {
				// Without mutate the color filter would change the shared drawable state and
				// affect every other use of ic_directions.
				drawable.mutate();
				drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
				// 30 dp is converted to pixels; at a density of 2.0 this gives 60 px, and the
				// bounds shift the icon 60 px to the right while keeping its intrinsic size.
				int dpPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
				drawable.setBounds(dpPadding, 0, drawable.getIntrinsicWidth() + dpPadding, drawable.getIntrinsicHeight());
				button.setCompoundDrawables(drawable, null, null, null);
			}
			button.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FriendLocationEvent.empty().post();
					// tagBeacon is null until the response arrives (and stays null after a
					// failure or without a MAC), so the button then only closes the sheet.
					if (tagBeacon != null && !Strings.isNullOrEmpty(tagBeacon.getMapId())) {
						LinkViewEvent.of(Link.fromBeacon(tagBeacon)).post();
					}
				}
			});
		}
		updateViews();

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cancelling here stops a pending fetch once the fragment is detached; request is already
		// null after a response.
		if (request != null) {
			request.cancel();
			request = null;
		}
	}


	/**
	 * Sections are kept sorted by compare on their order value: labels 0, last heard 1, external
	 * ID 2. A section is added only when the beacon has data for it.
	 */
	private static class SectionAdapter extends ItemAdapter<TagSection> {

		private final Resources resources;

		SectionAdapter(Resources resources) {
			super(TagSection.class, R.layout.fragment_tag_sheet_item);
			this.resources = resources;
		}

		@Override
		public int compare(TagSection o1, TagSection o2) {
			return Integer.compare(o1.order, o2.order);
		}

		@Override
		protected void bindItem(View v, TagSection item) {
			TextView nameView = (TextView) v.findViewById(R.id.fts_section_name);
			nameView.setText(item.title);

			TextView detailsView = (TextView) v.findViewById(R.id.fts_section_details);
			RecyclerView labelList = (RecyclerView) v.findViewById(R.id.fts_section_label_list);

			// A non-null label list marks the labels section: the details text is hidden and a
			// horizontal list with a new TagLabelAdapter is built on every bind.
			if (item.labels != null) {
				detailsView.setVisibility(View.GONE);
				labelList.setVisibility(View.VISIBLE);
				labelList.setLayoutManager(new LinearLayoutManager(v.getContext(), LinearLayoutManager.HORIZONTAL, false));

				TagLabelAdapter tagLabelAdapter = new TagLabelAdapter();
				tagLabelAdapter.setItems(item.labels);
				labelList.setAdapter(tagLabelAdapter);
			} else {
				detailsView.setVisibility(View.VISIBLE);
				labelList.setVisibility(View.GONE);
				detailsView.setText(item.details);
			}
		}

		void bindBeacon(TagBeacon tagBeacon) {
			// Clearing first means that binding again replaces the sections instead of adding
			// duplicates; a null beacon leaves the list empty.
			clear();
			if (tagBeacon != null) {
				if (tagBeacon.getLabels() != null && tagBeacon.getLabels().size() > 0) {
					add(new TagSection(0, resources.getString(R.string.fts_labels), null, tagBeacon.getLabels(), tagBeacon.getLabelIDs()));
				}
				if (tagBeacon.getLocation() != null) {
					// The age in milliseconds of the beacon's last location is formatted as
					// readable text by DateUtils2.formatAge.
					add(new TagSection(1, resources.getString(R.string.fts_last_heard), DateUtils2.formatAge(resources, tagBeacon.getLocation().getAgeMillis()), null, null));
				}
				if (!Strings.isNullOrEmpty(tagBeacon.getExternalId())) {
					add(new TagSection(2, resources.getString(R.string.fts_external_id), tagBeacon.getExternalId(), null, null));
				}
			}
		}

	}

	/**
	 * Each label is shown as a tinted chip; a click posts a LinkViewEvent built from the label
	 * text and its ID.
	 */
	private static class TagLabelAdapter extends ItemAdapter<LabelItem> {

		TagLabelAdapter() {
			super(LabelItem.class, R.layout.fragment_tag_sheet_label);
		}

		@Override
		protected void bindItem(View v, final LabelItem item) {
			TextView label = (TextView) v;
			label.setText(item.getLabel());
			label.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LinkViewEvent.of(Link.beaconTag(item.getLabel(), item.getId())).post();
				}
			});
			int color = MeridianApplication.getCurrentApp().getTheme().getPrimaryColor();
			// The theme's primary color is used for both the chip background and the text; the two
			// sizes are given in dp and converted to pixels by Dev.
			label.setBackground(new RoundedBackgroundDrawable(color, Dev.get().dpToPix(5), Dev.get().dpToPix(2)));
			label.setTextColor(color);
		}
	}

	private static class LabelItem {
		private final String label;
		private final String id;

		/**
		 * The argument order is id and then label, the reverse of the field order.
		 */
		LabelItem(String id, String label) {
			this.label = label;
			this.id = id;
		}

		public String getId() {
			return id;
		}

		public String getLabel() {
			return label;
		}
	}

	/**
	 * Holds either a details text or a list of labels; bindItem uses labels when it is non-null
	 * and otherwise shows details.
	 */
	private static class TagSection {
		private final String title;
		private final String details;
		private final List<LabelItem> labels;
		private final int order;

		TagSection(int order, String title, String details, List<String> labels, List<String> labelIDs) {
			this.order = order;
			this.title = title;
			this.details = details;

			// Labels and IDs are paired by index over the ID list. If either list is null, labels
			// stays null and the section is shown as details text instead.
			if (labels != null && labelIDs != null) {
				this.labels = new ArrayList<>(labelIDs.size());
				for (int i = 0; i < labelIDs.size(); i++) {
					this.labels.add(new LabelItem(labelIDs.get(i), labels.get(i)));
				}
			} else {
				this.labels = null;
			}
		}

	}
}
