/*
 * Shows a sheet whose title comes from the fragment arguments. newInstance stores a title and a
 * detail under fixed keys. onCreate copies them into fields before the view is built, and
 * onCreateView puts the title into the layout's title view.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.senecacollege.navigate.R;

import com.valrorio.appviewer.events.ChangeToolbarEvent;

public class PlaceHolderSheetFragment extends BaseFragment2 {

	public static PlaceHolderSheetFragment newInstance(String title, String detail) {
		PlaceHolderSheetFragment newFragment = new PlaceHolderSheetFragment();
		Bundle args = newFragment.getArguments();
		if (args == null) {
			args = new Bundle();
		}
		// Strings stored with putSerializable are read back with getString, since String is
		// serializable and both calls use the same bundle entry.
		args.putSerializable("PlaceHolderSheetFragment.PLACEMARK_TITLE", title);
		args.putSerializable("PlaceHolderSheetFragment.PLACEMARK_DETAIL", detail);
		newFragment.setArguments(args);

		return newFragment;
	}

	private String title;
	private String detail;

	@Override
	protected ChangeToolbarEvent getToolbarEvent() {
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		// Without arguments both fields stay null, and the title view shows empty text.
		if (bundle != null) {
			title = bundle.getString("PlaceHolderSheetFragment.PLACEMARK_TITLE");
			detail = bundle.getString("PlaceHolderSheetFragment.PLACEMARK_DETAIL");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_placeholder_sheet, container, false);
		TextView titleView = (TextView)view.findViewById(R.id.fph_title);
		titleView.setText(title);
		return view;
	}
}
