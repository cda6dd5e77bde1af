package com.ixverix.dittosenderlib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fragment whose layout (getLayout) holds a list view with the id android.R.id.list. Each row
 * shows a label from the adapter and carries an extra object, kept in an Item at the same
 * position.
 */
public abstract class BasicListFragment extends Fragment {
	private static final String TAG = "DT-BaseListFrag";

	private BasicListAdapter adapter = null;
	private ListView list = null;
	/**
	 * Written on the UI thread only; read from any thread.
	 */
	private final List<Item> items = new CopyOnWriteArrayList<>();

	/**
	 * The extra of one row and its position in the list.
	 */
	public class Item {
		private final Object extra;
		private final int position;

		private Item(Object extra, int position) {
			this.extra = extra;
			this.position = position;
		}

		public Object getExtra() {
			return extra;
		}

		/**
		 * The row view, or null while the row is not on screen.
		 */
		public View getView() {
			return getItemView(position);
		}

		public int getPosition() {
			return position;
		}
	}

	/**
	 * A new view starts with a new adapter and no items.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayout(), container, false);

		items.clear();
		adapter = new BasicListAdapter(getContext(), getItemLayout(), getItemID());
		adapter.setOwner(this);

		list = view.findViewById(android.R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				itemClick(row, position);
			}
		});

		createView(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		destroyView();
		super.onDestroyView();
	}

	/**
	 * Adds labels[i] with extras[i] at the end of the list. The adapter changes on the UI thread,
	 * so this can be called from any thread; nothing is added when the fragment has no activity.
	 */
	public void addItems(List<String> labels, List<Object> extras) {
		final List<String> newLabels = new ArrayList<>(labels);
		final List<Object> newExtras = new ArrayList<>(extras);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < newLabels.size(); ++i) {
					int position = items.size();
					items.add(new Item(newExtras.get(i), position));
					adapter.add(newLabels.get(i));
					itemAdded(newLabels.get(i), newExtras.get(i), position);
				}
			}
		});
	}

	public List<Item> getItems() {
		return items;
	}

	public int getItemCount() {
		return items.size();
	}

	/**
	 * Returns null for a position outside the list.
	 */
	public Object getItemExtra(int position) {
		if (position < 0 || position >= items.size()) return null;
		return items.get(position).getExtra();
	}

	/**
	 * Returns the row view at this position, or null while that row is not on screen.
	 */
	public View getItemView(int position) {
		if (list == null) return null;
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	public ListView getList() {
		return list;
	}

	public BasicListAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Runs the runnable on the UI thread of the fragment's activity, at once when already there.
	 * Returns false and drops the runnable when the fragment has no activity.
	 */
	public boolean runOnUiThread(Runnable runnable) {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(runnable);
			return true;
		}
		return false;
	}

	public abstract boolean itemLabelAffix();

	/**
	 * Called by the adapter for every row view it hands out, recycled ones included.
	 */
	public abstract void itemAdded(View view, int position);

	/**
	 * Called once for every item that addItems adds.
	 */
	public abstract void itemAdded(String label, Object extra, int position);

	public abstract void itemRemoved();

	public abstract void itemClick(View view, int position);

	/**
	 * Called with the inflated view before onCreateView returns it.
	 */
	public abstract void createView(View view);

	public abstract void destroyView();

	public abstract int getLayout();

	public abstract int getItemID();

	public abstract int getItemLayout();
}
