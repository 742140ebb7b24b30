package com.valrorio.appviewer.utils.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list adapter with one row layout whose items stay sorted by compareItems. Items that compare
 * equal keep the order they were added in. Callers call notifyDataSetChanged after clear and add.
 * Subclasses override compare or compareItems, and bindItem or bindView.
 */
public abstract class ItemAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final List<T> items = new ArrayList<>();
	@LayoutRes
	private final int layout;

	/** type is part of the callers' signature; a plain list needs no item class. */
	public ItemAdapter(Class<T> type, @LayoutRes int layout) {
		this.layout = layout;
	}

	/** 0 by default, which keeps items in the order they were added. */
	public int compare(T a, T b) {
		return 0;
	}

	public int compareItems(T a, T b) {
		return compare(a, b);
	}

	protected void bindItem(View v, T item) {
	}

	protected void bindView(View v, T item) {
		bindItem(v, item);
	}

	public void add(T item) {
		items.add(item);
		// Collections.sort is stable, so items that compare equal keep the order they were added
		// in. The full list is re-sorted on every add.
		Collections.sort(items, this::compareItems);
	}

	public void addItem(T item) {
		add(item);
	}

	public void clear() {
		// This does not notify the adapter; the caller must call notifyDataSetChanged.
		items.clear();
	}

	public void clearItems() {
		clear();
	}

	public void setItems(List<T> newItems) {
		items.clear();
		// An empty newItems leaves the adapter empty.
		items.addAll(newItems);
		Collections.sort(items, this::compareItems);
		// Unlike add and clear, setItems notifies the adapter itself.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// ViewHolder is abstract, so an empty anonymous subclass is used. Binding works directly
		// on itemView.
		return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {
		};
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		bindView(holder.itemView, items.get(position));
	}
}
