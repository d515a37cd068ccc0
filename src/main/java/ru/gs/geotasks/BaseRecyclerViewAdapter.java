/*
 * Base RecyclerView adapter that keeps its rows in mItems and reports their count; subclasses
 * create and bind the views and get the activity and click listener.
 */
package ru.gs.geotasks;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter who hold entries list in data store
 */
public abstract class BaseRecyclerViewAdapter<T> extends RecyclerView.Adapter {

	public interface OnItemClickListener {
		void onItemClick(Object item, View imageView);
		boolean onItemLongClick(Object item);
	}

	protected Activity activity;

	//data store
	protected List<T> mItems = new ArrayList<>();

	protected OnItemClickListener onItemClickListener;


	public BaseRecyclerViewAdapter(Activity activity, OnItemClickListener onItemClickListener) {
		this.activity = activity;
		this.onItemClickListener = onItemClickListener;
	}

	@Override
	public int getItemCount() {
		return mItems.size();
	}

	protected Activity getActivity() {
		return activity;
	}

	public void clear() {
		mItems.clear();
		notifyDataSetChanged();
	}

	/**
	 * Replaces the rows rather than appending: the list is cleared first, so the adapter then
	 * shows exactly the given items.
	 */
	public void addAll(List<T> items) {
		mItems.clear();
		mItems.addAll(items);
		notifyDataSetChanged();
	}

}
