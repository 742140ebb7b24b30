/*
 * Shows a searchable list of an app's published placemarks and returns the one the user taps. The
 * layout is built in code: a query field and a Cancel button above a list. Each change to the text
 * calls search(), which cancels the running LocalSearch and starts a new one restricted to
 * published placemarks. show() refills the placemarks list and the adapter together, so list
 * position i is placemarks.get(i) when choose() builds the result. onDestroy() cancels the last
 * search so no reply reaches a finished activity.
 */
package com.valrorio.meridian.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.util.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick a placemark of an app (the start of a route) from a search. The result
 * Intent has the chosen placemark (see getSearchResult) and a copy of the caller's extra
 * "meridian.PendingDestinationKey". Cancel returns RESULT_CLOSED, back RESULT_CANCELED.
 */
public class SearchActivity extends Activity {
	/**
	 * Android's RESULT_OK is -1 and RESULT_CANCELED is 0, so 99 lets the caller tell the Cancel
	 * button apart from the back key.
	 */
	public static final int RESULT_CLOSED = 99;
	private static final String EXTRA_APP = "meridian.SearchAppKey";
	private static final String EXTRA_EXCLUSIONS = "meridian.SearchExclusions";
	private static final String EXTRA_RESULT = "meridian.SearchResult";
	private static final String EXTRA_DESTINATION = "meridian.PendingDestinationKey";
	/**
	 * This clause is ANDed onto every query so that only published placemarks come back.
	 */
	private static final String PLACEMARKS = "kind:placemark AND is_map_published=true";

	/**
	 * Kept parallel to the adapter's rows: the same entries in the same order.
	 */
	private final List<Placemark> placemarks = new ArrayList<>();
	private ArrayAdapter<String> adapter;
	private LocalSearch search;
	private EditorKey appKey;
	private List<EditorKey> exclusions;

	public static Intent createIntent(Context context, EditorKey appKey, List<EditorKey> exclusions) {
		Intent intent = new Intent(context, SearchActivity.class);
		intent.putExtra(EXTRA_APP, appKey);
		// The list is copied into an ArrayList so the Serializable overload of putExtra applies. A
		// null becomes an empty list, so isExcluded can loop without a null check.
		intent.putExtra(EXTRA_EXCLUSIONS, exclusions == null ? new ArrayList<EditorKey>() : new ArrayList<>(exclusions));
		return intent;
	}

	public static LocalSearchResult getSearchResult(Intent resultData) {
		// If the result Intent has no placemark extra, the returned result holds a null placemark.
		return new LocalSearchResult((Placemark) resultData.getSerializableExtra(EXTRA_RESULT));
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appKey = (EditorKey) getIntent().getSerializableExtra(EXTRA_APP);
		exclusions = (List<EditorKey>) getIntent().getSerializableExtra(EXTRA_EXCLUSIONS);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout bar = new LinearLayout(this);
		EditText query = new EditText(this);
		query.setHint(R.string.mr_search);
		query.setSingleLine(true);
		// A width of 0 with weight 1 gives the field all the width the Cancel button leaves.
		bar.addView(query, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button cancel = new Button(this);
		cancel.setText(R.string.mr_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CLOSED);
				finish();
			}
		});
		bar.addView(cancel);
		root.addView(bar);
		ListView list = new ListView(this);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				choose(position);
			}
		});
		// A height of 0 with weight 1 lets the list fill the height below the bar.
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);

		query.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit starts a fresh search, and the previous one is cancelled inside
				// search().
				search(s.toString());
			}
		});
		// Runs before anything is typed, so the list opens showing all published placemarks.
		search("");
	}

	/** Searches placemarks for the words typed; all placemarks while nothing is typed. */
	void search(String text) {
		if (search != null) {
			search.cancel();
		}
		// Each run of characters that are not letters or digits becomes one space. For example,
		// "gate (B)!" gives "gate B", which becomes the query "gate B AND (kind:placemark AND
		// is_map_published=true)". Input of only punctuation gives "", which falls back to all
		// placemarks.
		String words = text.replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
		search = new LocalSearch.Builder()
				.setApp(appKey)
				.setQuery(words.isEmpty() ? PLACEMARKS : words + " AND (" + PLACEMARKS + ")")
				.setListener(new LocalSearch.LocalSearchListener() {
					@Override
					public void onSearchComplete(LocalSearchResponse response) {
						show(response.getResults());
					}

					@Override
					public void onSearchError(Throwable e) {
						// A failed search shows an empty list instead of an error.
						show(new ArrayList<LocalSearchResult>());
					}
				})
				.build();
		search.start();
	}

	private void show(List<LocalSearchResult> results) {
		// Both collections are cleared and filled together so that row positions stay aligned with
		// placemarks.
		placemarks.clear();
		adapter.clear();
		for (LocalSearchResult result : results) {
			Placemark placemark = result.getPlacemark();
			if (placemark == null || isExcluded(placemark)) {
				continue;
			}
			placemarks.add(placemark);
			// With no name the row shows the type name, so name "" and type name "Cafe" give "Cafe
			// · Cafe". Name "Lobby" with no type name gives just "Lobby".
			String name = Strings.isNullOrEmpty(placemark.getName()) ? placemark.getTypeName() : placemark.getName();
			adapter.add(Strings.isNullOrEmpty(placemark.getTypeName()) ? name : name + " \u00B7 " + placemark.getTypeName());
		}
		adapter.notifyDataSetChanged();
	}

	private boolean isExcluded(Placemark placemark) {
		for (EditorKey key : exclusions) {
			// Matching is by id only, and null entries in the exclusion list are skipped.
			if (key != null && key.getId().equals(placemark.getKey().getId())) {
				return true;
			}
		}
		return false;
	}

	int placemarkCount() {
		return placemarks.size();
	}

	void choose(int position) {
		Intent data = new Intent();
		data.putExtra(EXTRA_RESULT, placemarks.get(position));
		// The caller's pending destination is passed through unchanged, and it is null if the
		// caller never set it.
		data.putExtra(EXTRA_DESTINATION, getIntent().getSerializableExtra(EXTRA_DESTINATION));
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops a reply that is still on its way from calling show() after the activity
		// is gone.
		if (search != null) {
			search.cancel();
		}
		super.onDestroy();
	}
}
