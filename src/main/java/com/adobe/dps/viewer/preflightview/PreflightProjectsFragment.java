/*
 * Shows the preflight master accounts and their publications in a sectioned grid with
 * pull-to-refresh. The constructor takes the injected model's current account list, and
 * onCreateView builds the grid and renders that list right away if it is not empty. While the
 * fragment is resumed, a handler listens on the model's account-list signal; each dispatch
 * replaces the cached list and rebuilds the adapter on the UI thread. A swipe asks the model to
 * refresh, and onPause detaches the handler and asks the model to persist the accounts.
 */
package com.adobe.dps.viewer.preflightview;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.model.preflight.MasterAccount;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * This fragment lists the DPS accounts and publication list for the accounts.
 */

public class PreflightProjectsFragment extends Fragment {

	@Inject ThreadUtils _threadUtils;
	@Inject PreflightModel _preflightModel;

	private List<MasterAccount> _accounts = null;
	private RecyclerView _projectsView = null;
	private RecyclerView.Adapter _projectsAdapter = null;
	private GridLayoutManager _projectsLayoutManager = null;
	private SwipeRefreshLayout _swipeRefreshLayout = null;

	public PreflightProjectsFragment() {
		// Injection has to happen before the next line, because _preflightModel stays null until
		// the application graph fills it.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_accounts = _preflightModel.getAccounts();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The column count comes from a resource, so it can differ by device configuration; it is
		// also the span given to full-width rows.
		final int columns = getResources().getInteger(R.integer.projectColumns);

		_swipeRefreshLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.fragment_preflight_projects, container, false);
		_swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// This only asks for a refresh; the spinner is turned off by the signal handler
				// when the refreshed list arrives.
				_preflightModel.refreshAccounts();
			}
		});

		_projectsView = (RecyclerView)_swipeRefreshLayout.findViewById(R.id.projects_view);

		_projectsLayoutManager = new GridLayoutManager(getActivity(), columns);
		GridLayoutManager.SpanSizeLookup spanSizeLookup =  new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(final int position) {
				// Example with 3 columns: an item of type 1 takes one span, so three of them share
				// a row, while any other type takes all 3 spans and sits on a row of its own.
				final int itemType = _projectsAdapter.getItemViewType(position);
				final int columnSpan;
				// view type 1 takes a single column, every other type spans the whole row
				if(itemType == 1) {
					columnSpan = 1;
				} else {
					columnSpan = columns;
				}
				return columnSpan;
			}
		};

		// Caching span indexes is consistent here because each span size depends only on the view
		// type at that position.
		spanSizeLookup.setSpanIndexCacheEnabled(true);
		_projectsLayoutManager.setSpanSizeLookup(spanSizeLookup);
		_projectsView.setLayoutManager(_projectsLayoutManager);
		// Every item gets the same inset on all four sides, so the gap between neighbouring items
		// is twice the offset.
		_projectsView.addItemDecoration(new ItemOffsetDecoration(getActivity(), R.dimen.preflight_grid_offset));

		//populate the account and publication list.
		if(_accounts != null && !_accounts.isEmpty()) {
			// Renders only when accounts are already cached; otherwise the grid stays empty until
			// the signal handler delivers a list.
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showProjectView();
				}
			});
		}


		return _swipeRefreshLayout;
	}


	@Override
	public void onResume() {
		super.onResume();
		// A refresh is requested only for an authenticated user, but the handler is attached in
		// both cases.
		if(AdobeAuthManager.sharedAuthManager().isAuthenticated()) {
			_preflightModel.refreshAccounts();
		}
		_preflightModel.getAccountListRefreshedSignal().add(_accountListRefreshedHandler);
	}

	@Override
	public void onPause() {
		super.onPause();
		// This removal pairs with the add in onResume, so the fragment receives no dispatches
		// while it is paused.
		_preflightModel.getAccountListRefreshedSignal().remove(_accountListRefreshedHandler);
		_preflightModel.persistAccounts();
	}

	private void showProjectView() {

		// Flattens the accounts into one list: each account comes first, followed by its
		// publications or a single NoProjectsError marker. With no accounts the list holds only
		// one NoAccountsError. Example: account A with two publications and account B with none
		// give [A, p1, p2, B, NoProjectsError].
		List<Object> dataList = new ArrayList<>();

		//generate data list to prepare the sectioned adapter view.
		if(_accounts != null && !_accounts.isEmpty()) {
			for(MasterAccount eachAccount : _accounts) {

				//add account to list for section header
				dataList.add(eachAccount);

				// add each publication to the project list or a no publication view
				if(!eachAccount.getPublications().isEmpty()) {
					dataList.addAll(eachAccount.getPublications());
				} else {
					dataList.add(new PreflightProjectsAdapter.NoProjectsError());
				}

			}
		} else {
			dataList.add(new PreflightProjectsAdapter.NoAccountsError());
		}

		// The first render attaches the adapter; later renders build a fresh adapter and swap it
		// in with false, so existing views are not force-recycled.
		if(_projectsAdapter == null) {
			_projectsAdapter = new PreflightProjectsAdapter(getActivity(), dataList);
			_projectsView.setAdapter(_projectsAdapter);
		} else {
			_projectsAdapter = new PreflightProjectsAdapter(getActivity(), dataList);
			_projectsView.swapAdapter(_projectsAdapter, false);
		}

	}

	/**
	 * The update is moved onto the UI thread because it replaces _accounts, rebuilds the adapter
	 * and stops the refresh spinner, all of which touch views.
	 */
	private Signal.Handler<List<MasterAccount>> _accountListRefreshedHandler = new Signal.Handler<List<MasterAccount>>() {
		@Override
		public void onDispatch(final List<MasterAccount> data) {
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_accounts = data;
					showProjectView();
					_swipeRefreshLayout.setRefreshing(false);
				}
			});
		}
	};

	/**
	 * Applies the same pixel inset to every item on all sides.
	 */
	private static class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

		private int mItemOffset;

		public ItemOffsetDecoration(int itemOffset) {
			mItemOffset = itemOffset;
		}

		/**
		 * Resolves a dimension resource to pixels; for example, a 4dp dimension on a 2x density
		 * screen gives an offset of 8.
		 */
		public ItemOffsetDecoration(Context context, int itemOffsetId) {
			this(context.getResources().getDimensionPixelSize(itemOffsetId));
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			super.getItemOffsets(outRect, view, parent, state);
			outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
		}
	}
}
