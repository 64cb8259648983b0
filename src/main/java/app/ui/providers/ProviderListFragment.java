/*
 * Shows a scrollable, refreshable list whose data comes from a presenter chosen by the fragment's
 * "provider" argument. onCreateView inflates the layout and binds a RecyclerView to a FeedAdapter,
 * then calls createProvider. createProvider builds the matching presenter from the arguments, the
 * adapter and a loading listener, and starts its first load. Pull-to-refresh then calls the
 * presenter's refresh, and paginated presenters also get scroll-triggered loads. adapter and
 * provider outlive a single view, so a recreated view reuses both.
 */
package app.ui.providers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.quatanor.R;

import app.feed.holder.FeedAdapter;
import app.report.BasePresenter;
import app.report.CategoryListPresenter;
import app.report.ConfirmationPresenter;
import app.report.ObjectDetailsPresenter;
import app.report.ReportsOverviewPresenter;

import app.ui2.EndlessScrollListener;

import app.core.TitleFragment;

public class ProviderListFragment extends TitleFragment {

    public FeedAdapter adapter;
    public SwipeRefreshLayout refreshLayout;
    public BasePresenter provider;

    public static ProviderListFragment newInstance(Bundle args) {
        ProviderListFragment fragment = new ProviderListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_container, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.container);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        // Must run before createProvider, which hands this adapter to the presenter; reusing the
        // existing one keeps the presenter and the RecyclerView bound to the same instance.
        if (this.adapter == null) {
            this.adapter = new FeedAdapter();
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(inflater.getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(this.adapter);

        try {
            createProvider();
        } catch (Exception e) {
            e.printStackTrace();
            showError("Creating data-provider failed.");
            return view;
        }

        // Only paginated presenters get the scroll listener; it receives startLoading as its
        // callback, so the listener can request further loads through the same presenter.
        if (provider.isPaginated())
            recyclerView.addOnScrollListener(new EndlessScrollListener(this.adapter, layoutManager, 10, provider::startLoading));

        refreshLayout.setOnRefreshListener(provider::refresh);

        return view;
    }

    public final void createProvider() {
        // Returns early when a presenter already exists, so repeated onCreateView calls keep one
        // presenter and do not reload, or when there is no context to build one.
        if (provider != null || this.getContext() == null)
            return;

        if (getArguments() == null)
            throw new IllegalArgumentException("Missing arguments");

        // The listener reads the refreshLayout field on each call, so a recreated view's layout is
        // the one updated.
        BasePresenter.LoadingListener loadingListener = refreshing -> refreshLayout.setRefreshing(refreshing);

        // A missing "provider" key falls back to the overview presenter; an unrecognised name
        // throws below, which onCreateView catches and reports through showError.
        String providerName = getArguments().getString("provider", "overview");
        switch (providerName) {
            // "removed" lists the removed items of a category: the overview presenter sends the
            // "type" argument along, as for the reports.
            case "removed":
            case "overview":
                provider = new ReportsOverviewPresenter(getContext(), getArguments(), adapter, loadingListener);
                break;
            case "confirm":
                provider = new ConfirmationPresenter(getContext(), getArguments(), adapter, loadingListener);
                break;
            case "categories":
                provider = new CategoryListPresenter(getContext(), getArguments(), adapter, loadingListener);
                break;
            case "details":
                provider = new ObjectDetailsPresenter(getContext(), getArguments(), adapter, loadingListener);
                break;
            default:
                throw new IllegalArgumentException("Unknown provider.");
        }

        provider.startLoading();
    }

}
