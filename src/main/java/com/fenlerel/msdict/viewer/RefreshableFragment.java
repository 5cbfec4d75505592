/*
 * Base fragment that calls the subclass's refresh() 200 ms after resuming, if the hosting
 * activity, which must implement RefreshPolicy, agrees at that moment. The delayed task is posted
 * on the fragment's view and removed on pause, and scheduleRefresh cancels any pending run first,
 * so at most one is queued. It also holds a base list adapter that inflates icon rows and routes
 * icon clicks to an overridable hook.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

public abstract class RefreshableFragment extends BaseFragment {
	/**
	 * Shared by all instances: holds the id of the fragment that last created a context menu.
	 */
	static int contextMenuId = 0;
	RefreshTask refresher = new RefreshTask();

	@Override
	public void onResume() {
		super.onResume();

		scheduleRefresh();
	}

	@Override
	public void onPause() {
		// Removes a pending refresh so it cannot run while the fragment is paused.
		getView().removeCallbacks(refresher);
		
		super.onPause();
	}

	void scheduleRefresh() {
		if (getView() != null) {
			getView().removeCallbacks(refresher);
			getView().postDelayed(refresher, 200);
		}
	}

	public interface RefreshPolicy {
		boolean shouldRefresh(RefreshableFragment fragment);
	}
	
	class RefreshTask implements Runnable {
		@Override
		public void run() {
			// The activity is cast without a check, so a host that does not implement
			// RefreshPolicy throws here; a detached fragment with a null activity skips the
			// refresh.
			RefreshPolicy policy = (RefreshPolicy)getActivity();
			if (policy != null && policy.shouldRefresh(RefreshableFragment.this)) {
				refresh();
			}
		}
	}

	protected abstract void refresh();

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
		contextMenuId = getId();
	}

	static class IconMenuAdapter extends BaseAdapter implements ListAdapter {
		private boolean expanded = false;
		private boolean checkable = false;
	
		int selectedPosition = -1;
		/**
		 * Notifies observers only on an actual change, so repeated calls with the same position do
		 * not redraw the list.
		 */
		void setSelectedPosition(int position) {
			if (selectedPosition != position) {
				selectedPosition = position;
				notifyDataSetChanged();
			}
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}
	
		@Override
		public boolean isEnabled(int position) {
			return true;
		}
	
		@Override
		public boolean isEmpty() {
			return getCount() == 0;
		}
	
		@Override
		public int getViewTypeCount() {
			return 1;
		}
	
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
	
			if (v == null) {
				v = View.inflate(parent.getContext(), R.layout.icon_text_list_item, null);
			}

			ImageView menuIcon = (ImageView)v.findViewById(R.id.menu_icon);
			if (menuIcon != null) {
				// The listener is set on every call because recycled rows come back with a
				// different position.
				menuIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onMenuIconClick(position, v);
					}
				});
			}
	
			return v;
		}
	
		public void onMenuIconClick(int position, View v) {
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}
	
		@Override
		public int getCount() {
			// Reports no rows unless a subclass overrides it, and isEmpty follows this count.
			return 0;
		}
	
		@Override
		public boolean hasStableIds() {
			return true;
		}
	}
}
