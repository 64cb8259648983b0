/*
 * Shows the sponsoring screen as a grid and drives a chained load. The product list is fetched and
 * stored first, then a status fetch adds the header, and only then is billing connected and SKU
 * details queried: in-app items first, then subscriptions through a chained callback. The stored
 * products supply each tile's points and subscribed state. Tapping a tile starts the billing flow,
 * and its results return to onPurchasesUpdated, which acknowledges, consumes single donations and
 * starts server verification. A verified purchase refreshes the status, while failures add a retry
 * entry to the list or show a dialog.
 */
package app.sponsoring;

import app.ui.MessageDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import de.quatanor.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.core.RemoteConfigHelper;
import app.core.ResourceHelper;
import app.core.TitleFragment;
import app.image.ImageUtils;

public class SponsoringFragment extends TitleFragment implements PurchasesUpdatedListener {

    /**
     * Created in onCreateView and shared by all loaders and handlers, which add, remove or clear
     * its entries.
     */
    public SponsoringAdapter adapter;
    /**
     * Null until the first connectBilling call. After that the same client is reused by every
     * reconnect, and it is ended in onDestroy.
     */
    public BillingClient billingClient;
    /**
     * Last started fetch, kept so that fetchProducts can refuse to start a second one while this
     * one is alive.
     */
    public ProductFetchThread productFetcher;
    /**
     * Filled before billing connects. findPoints and isSubscribedSku iterate it, so it must be
     * non-null by the time SKU sections are built.
     */
    public List<ProductFetchThread.Product> products;

    public SponsoringFragment() {
        super("Sponsoring");
    }

    /**
     * Only a zero result, which the billing library uses for success, shows a notice. Other
     * results show nothing.
     */
    private void onConsumeResult(@NonNull BillingResult billingResult, @NonNull String outToken) {
        if(billingResult.getResponseCode() == 0) {
            showInfo("Consumed an item!");
        }
    }

    /**
     * Starts one async consume per history record, each using that record's token, and every
     * result is routed to onConsumeResult. A null list means there is nothing to consume.
     */
    private void consumePurchaseHistory(@NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
        // Consume in-app history
        if(purchaseHistoryRecordList == null) return;
        // An exception from any consumeAsync call ends the loop, so the records after it are not
        // consumed in that pass.
        try {
            for (PurchaseHistoryRecord purchase : purchaseHistoryRecordList) {
                billingClient.consumeAsync(ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build(), this::onConsumeResult);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the list before asking for the status. SKU sections are built only after status
     * loading and billing setup, so findPoints and isSubscribedSku then see a non-null list.
     */
    private void onProductsLoaded(Context context, List<ProductFetchThread.Product> products) {
        this.products = products;
        fetchStatus(context);
    }

    /**
     * The whole adapter is cleared because a fresh product fetch rebuilds the status header and
     * every SKU section from scratch.
     */
    private void retryLoadProducts(Context context, PagerActionMessage msg) {
        adapter.clearItems();
        fetchProducts(context);
    }

    /**
     * The retry entry's action reloads the products. Its lambda argument is the message entry
     * itself.
     */
    private void onProductsError(Context context, Throwable err) {
        adapter.addItem(new PagerActionMessage(
                resolveString(R.string.code_sponsoring_sbs_offline_title),
                resolveString(R.string.code_sponsoring_sbs_offline_message),
                resolveString(R.string.code_retry),
                R.drawable.dialog_cloud_alert,
                (s) -> retryLoadProducts(context, s)
        ));
    }

    /**
     * Opens the store's subscription management page with a VIEW intent. Returning true marks the
     * menu click as handled.
     */
    private boolean onManageSubscriptionsClicked(MenuItem item) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/account/subscriptions"));
        startActivity(intent);

        return true;
    }

    /**
     * Returns false, leaving the click unhandled, when billing was never connected. Otherwise it
     * consumes the in-app purchase history through queryInAppPurchases.
     */
    private boolean onRestorePurchasesClicked(MenuItem item) {
        if(billingClient != null) {
            queryInAppPurchases();
            return true;
        }

        return false;
    }

    /**
     * Removes only this retry entry, keeping the header and any sections already shown, and then
     * reconnects billing.
     */
    private void retryBillingConnection(PagerActionMessage msg) {
        adapter.removeItem(msg);
        connectBilling(getContext());
    }

    /**
     * Puts the header at the top of the list. This path also runs after every verified purchase;
     * by then the client is ready, so only the first status load connects billing.
     */
    private void onStatusLoaded(Context context, StatusItem statusItem) {
        adapter.addTopItem(statusItem);

        if(billingClient != null && billingClient.isReady()) { // already connected
            return;
        }

        connectBilling(context);
    }

    /**
     * Restarts the whole chain from the product fetch, not just the status request.
     */
    private void retryFetchProducts(Context context, MessageDialog dialog) {
        fetchProducts(context);
    }

    /**
     * The dialog is shown only while the fragment is attached. Cancelling it calls onBackPressed
     * on the context, so the context must be an Activity or the cast throws.
     */
    private void onStatusError(Context context, Throwable throwable) {
        if(isAdded()) {
            new MessageDialog.Builder(context)
                    .setIcon(R.drawable.dialog_cloud_alert)
                    .setTitle(R.string.code_sponsoring_sbs_offline_title)
                    .setMessage(R.string.code_sponsoring_sbs_offline_message)
                    .setActionText(R.string.code_retry)
                    .setActionListener((dialog) -> retryFetchProducts(context, dialog))
                    .setCancelListener(((Activity) context)::onBackPressed)
                    .show();
        }
    }

    /**
     * Consumes a verified single donation. The completion goes to onDonationConsumedFromPurchase.
     */
    private void consumeSingleDonation(String purchaseToken) {
        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                SponsoringFragment::onDonationConsumedFromPurchase);
    }

    /**
     * Runs after server verification succeeds. It refreshes the status so new points appear, and
     * shows a thank-you dialog if the fragment is still attached. For SKUs starting with
     * donation_single_ it consumes the token 1500 ms later, so the same donation can be bought
     * again.
     */
    private void onDonationPurchased(Context context, String sku, String token) {
        fetchStatus(context);

        if(isAdded())
            new MessageDialog.Builder(context)
                .setTitle(R.string.dialog_survey_success_title)
                .setMessage(R.string.dialog_purchase_success_content)
                .setIcon(R.drawable.heart_beating)
                .setDismissDelay(11000)
                .show();

        if(sku.startsWith("donation_single_")) // Consume purchaseToken
            new Handler().postDelayed(() -> consumeSingleDonation(token),1500);
    }

    public static void onDonationConsumed(BillingResult result, String purchaseToken) {
    }

    /**
     * The order id fills the format argument of the failure message text.
     */
    public static void showVerifyFailedDialog(Context context, String orderId, Throwable error) {
        new MaterialDialog.Builder(context)
                .title(R.string.code_sponsoring_verify_failed_title)
                .content(R.string.code_sponsoring_verify_failed_message, orderId)
                .positiveText(R.string.code_ok)
                .show();
    }

    public static void onDonationConsumedFromPurchase(BillingResult result, String purchaseToken) {
    }

    @Override
    public boolean canRefresh() {
        return true;
    }

    /**
     * Starts the billing flow for the tapped tile's SkuDetails. The outcome arrives later in
     * onPurchasesUpdated, because the fragment is the client's purchase listener.
     */
    public class ItemClickHandler implements ItemClickListener {

        @Override
        public void onItemClicked(int position, SponsoringItem item) {
            // This uses the same isReady() check that onStatusLoaded treats as already connected.
            // billingClient is non-null here because items exist only after a SKU query made
            // through it.
            if(!billingClient.isReady() || getActivity() == null) {
                showWarningRes(R.string.code_sponsoring_connecting_message);
                return;
            }

            BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(item.getSkuDetails())
                    .build();

            billingClient.launchBillingFlow(getActivity(), purchaseParams);
        }
    }

    /**
     * Lets SkuDetailsHandler chain the next step once its own sections are built;
     * queryDonationSkus uses it to start the subscription query.
     */
    public interface Callback {
        void onComplete();
    }

    /**
     * Turns one SKU details response into tile sections. A non-zero response shows the billing
     * retry entry and skips the callback, so a failed in-app query also leaves the subscription
     * query unstarted.
     */
    public class SkuDetailsHandler implements SkuDetailsResponseListener {

        public final Callback callback;

        public SkuDetailsHandler(@Nullable Callback callback) {
            this.callback = callback;
        }

        @Override
        public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                      @Nullable List<SkuDetails> skuDetailsList) {
            if(billingResult.getResponseCode() == 0) {
                buildSkuSections(skuDetailsList);

                if(this.callback != null)
                    this.callback.onComplete();
            } else {
                showBillingOfflineDialog();
            }
        }

        /**
         * Sorts each SKU by prefix into the single, monthly or yearly list, and drops any SKU that
         * matches none of them. Points and the subscribed flag come from the stored products and
         * default to -1 and false for SKUs the server did not list.
         */
        public final void buildSkuSections(List<SkuDetails> skuDetailsList) {

            List<SponsoringItem> singleItems = new ArrayList<>();
            List<SponsoringItem> monthlyItems = new ArrayList<>();
            List<SponsoringItem> yearlyItems = new ArrayList<>();

            // One click handler serves every tile built in this call.
            ItemClickHandler clickHandler = new ItemClickHandler();

            for (SkuDetails details : skuDetailsList) {
                if(details.getSku().startsWith("donation_single")) {
                    SponsoringItem item = new SponsoringItem(details.getPrice(), details.getPriceAmountMicros(),
                            findPoints(details.getSku()),
                            resolveString(R.string.code_sponsoring_quantity_single),
                            details,
                            ResourceHelper.getColor(R.color.indigo_500),
                            false, clickHandler);
                    singleItems.add(item);
                } else if(details.getSku().startsWith("donation_monthly")) {
                    // Monthly and yearly tiles use amber and are flagged when the stored product
                    // is active. Otherwise they take their section's own color.
                    SponsoringItem item = new SponsoringItem(details.getPrice(), details.getPriceAmountMicros(),
                            findPoints(details.getSku()),
                            resolveString(R.string.code_sponsoring_quantity_monthly),
                            details,
                            isSubscribedSku(details.getSku()) ? ResourceHelper.getColor(R.color.amber_700) : ResourceHelper.getColor(R.color.purple_500),
                            isSubscribedSku(details.getSku()), clickHandler);
                    monthlyItems.add(item);
                } else if(details.getSku().startsWith("donation_yearly")) {
                    SponsoringItem item = new SponsoringItem(details.getPrice(), details.getPriceAmountMicros(),
                            findPoints(details.getSku()),
                            resolveString(R.string.code_sponsoring_quantity_yearly),
                            details,
                            isSubscribedSku(details.getSku()) ? ResourceHelper.getColor(R.color.amber_700) : ResourceHelper.getColor(R.color.teal_500),
                            isSubscribedSku(details.getSku()), clickHandler);
                    yearlyItems.add(item);
                }
            }

            // A category header is added only when its list has tiles, and each list is sorted by
            // price micros first. For example, tiles at 4990000 and 990000 end up with 990000
            // first. The single section comes first on screen because the in-app response is
            // handled before the subscription query starts.
            if(singleItems.size() > 0) {
                adapter.addItem(new CategoryItem(resolveString(R.string.code_sponsoring_category_single), ResourceHelper.getColor(R.color.indigo_500)));
                Collections.sort(singleItems, new ItemPriceComparator());
                adapter.addItems(singleItems);
            }

            if(monthlyItems.size() > 0) {
                adapter.addItem(new CategoryItem(resolveString(R.string.code_sponsoring_category_monthly), ResourceHelper.getColor(R.color.purple_500)));
                Collections.sort(monthlyItems, new ItemPriceComparator());
                adapter.addItems(monthlyItems);
            }

            if(yearlyItems.size() > 0) {
                adapter.addItem(new CategoryItem(resolveString(R.string.code_sponsoring_category_yearly), ResourceHelper.getColor(R.color.teal_500)));
                Collections.sort(yearlyItems, new ItemPriceComparator());
                adapter.addItems(yearlyItems);
            }
        }
    }

    /**
     * Shows a dialog only for a non-zero acknowledge result, and only while a context is
     * available. A successful acknowledgement shows nothing.
     */
    public class AcknowledgeHandler implements AcknowledgePurchaseResponseListener {

        @Override
        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {

            if(getContext() == null) return;

            if(billingResult.getResponseCode() != 0)
                new MaterialDialog.Builder(getContext())
                        .content(R.string.code_sponsoring_acknowledge_failed)
                        .positiveText(R.string.code_ok)
                        .show();
        }
    }

    /**
     * Holds the context that each rank update request is started with.
     */
    public class RankSelectionHandler implements RankListener {

        public final Context context;

        public RankSelectionHandler(Context context) {
            this.context = context;
        }

        private void showRankUpdateSuccess() {
            showInfoRes(R.string.code_sponsoring_rank_update_success);
        }

        private void showRankUpdateError(Throwable error) {
            showError(error.getMessage());
        }

        @Override
        public void onRankSelected(int position, StatusItem statusItem, StatusItem.Rank rank) {
            // Stores the new rank in the item and writes the same object back at its position, so
            // a rebind checks the chosen button. The server update then runs on its own thread and
            // reports through showRankUpdateSuccess or showRankUpdateError.
            statusItem.setRank(rank);
            adapter.getItems().set(position, statusItem);

            new RankRequestThread(this.context, rank, this::showRankUpdateSuccess,
                    this::showRankUpdateError).start();
        }
    }

    /**
     * The column count is the screen width divided by 120 dp in pixels, truncated to int. For
     * example, if dpToPx(120) gives 360 on a 1080-pixel-wide screen, the grid has 3 columns, and
     * each sponsoring tile takes one of them.
     */
    public final GridLayoutManager createGridLayoutManager(final Context ctx) {

        final int itemsPerRow = (int) (ctx.getResources().getDisplayMetrics().widthPixels / ImageUtils.dpToPx(120, ctx));
        GridLayoutManager mg = new GridLayoutManager(ctx, itemsPerRow);
        // Everything but sponsoring items spans the whole row
        mg.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getItemViewType(position) != R.layout.sponsoring_item ? itemsPerRow : 1;
            }
        });

        return mg;
    }

    /**
     * Linear search over the stored products. The first SKU that matches wins, and -1 means the
     * server did not list that SKU.
     */
    public final int findPoints(String skuName) {

        for (ProductFetchThread.Product cur : this.products) {
            if(cur.getSku().equals(skuName)) return cur.getPoints();
        }

        return -1;
    }

    /**
     * Same search as findPoints but returns the active flag. An unlisted SKU counts as not
     * subscribed.
     */
    public final boolean isSubscribedSku(String skuName) {

        for (ProductFetchThread.Product cur : this.products) {
            if(cur.getSku().equals(skuName)) return cur.isActive();
        }

        return false;
    }

    /**
     * Starts a new fetch only when none exists or the last one has finished, so retries made while
     * a request is running are ignored. Both callbacks capture the given context.
     */
    public final void fetchProducts(Context context) {
        if(this.productFetcher == null || !this.productFetcher.isAlive()) {
            this.productFetcher = new ProductFetchThread(context, (list) -> onProductsLoaded(context, list), (s) -> onProductsError(context, s));
            this.productFetcher.start();
        }
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Billing response codes
        switch(billingResult.getResponseCode()) {
            // These codes share the service error dialog, shown only while the fragment has a
            // context and is attached.
            case -2:
            case 2:
            case 5:
            case 6:
                if(getContext() != null && isAdded())
                    new MessageDialog.Builder(getContext())
                            .setIcon(R.drawable.dialog_cloud_alert)
                            .setTitle(R.string.code_sponsoring_service_error_title)
                            .setMessage(R.string.code_sponsoring_service_error_message)
                            .setActionText(R.string.code_ok)
                            .show();
                break;
            // These codes add the billing retry entry to the list instead of showing a dialog.
            case -1:
            case 3:
                showBillingOfflineDialog();
                break;
            case 0:
                // Zero is success. Every returned purchase is handled in turn, even when several
                // arrive together.
                if(purchases == null || getActivity() == null) break;
                for (Purchase purchase : purchases) {
                    // Only completed purchases that are not yet acknowledged are acknowledged. A
                    // pending purchase skips this step but still reaches the consume and verify
                    // steps below.
                    if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                        this.billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken()).build(),
                                new AcknowledgeHandler());
                    }

                    // SKUs starting with donation_single_ are consumed right away here, with the
                    // result going to onDonationConsumed.
                    if(purchase.getSku().startsWith("donation_single_")) {
                        billingClient.consumeAsync(ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build(), SponsoringFragment::onDonationConsumed);
                    }

                    // The verification type is chosen by prefix: a SKU such as donation_single_x
                    // is sent as inapp, and any other SKU, such as donation_monthly_x, is sent as
                    // subs.
                    verifyPurchase(getActivity(),
                                purchase.getSku().startsWith("donation_single") ? "inapp" : "subs",
                                purchase.getSku(), purchase.getPurchaseToken(), purchase.getOrderId());
                }
                break;
            case 1:
                // Shows the cancelled notice without any dialog.
                showInfoRes(R.string.code_sponsoring_cancelled);
                break;
            case 4:
            case 7:
            case 8: {

                boolean canShow = (getContext() != null);

                // Both flags must be true for the dialog; the non-short-circuit & evaluates both
                // before testing.
                if((isAdded() & canShow))
                    new MessageDialog.Builder(getContext())
                            .setIcon(R.drawable.dialog_cloud_question)
                            .setTitle(R.string.code_sponsoring_item_error_title)
                            .setMessage(R.string.code_sponsoring_item_error_message)
                            .setActionText(R.string.code_ok)
                            .show();
                break;
            }
            default:
                break;
        }
    }
    /**
     * Builds the list in code, without a layout file, and starts the load chain at once, so
     * products begin loading while the view is being created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());

        adapter = new SponsoringAdapter(new ArrayList<AdapterItem>());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(createGridLayoutManager(inflater.getContext()));

        fetchProducts(inflater.getContext());
        return recyclerView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ends the billing connection only if a client was ever built.
        if(billingClient != null) {
            billingClient.endConnection();
        }
    }

    /**
     * Adds two entries that always go to the overflow menu: restore purchases and manage
     * subscriptions.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem item;
        item = menu.add(R.string.code_sponsoring_restore_purchases);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        item.setOnMenuItemClickListener(this::onRestorePurchasesClicked);
        item = menu.add(R.string.code_sponsoring_manage_subscriptions);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        item.setOnMenuItemClickListener(this::onManageSubscriptionsClicked);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The options menu is shown only while the fragment is resumed; it is hidden here and
        // restored in onResume.
        setHasOptionsMenu(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        setHasOptionsMenu(true);
    }

    /**
     * Restoring here means consuming every in-app purchase in the history through
     * consumePurchaseHistory. It does nothing before the client exists.
     */
    public final void queryInAppPurchases() {
        if(billingClient == null) return;

        billingClient.queryPurchaseHistoryAsync("inapp",
                this::consumePurchaseHistory);
    }

    /**
     * The client is built only once, with pending purchases enabled, but startConnection runs on
     * every call, so a retry reuses the client. Setup completion starts the in-app SKU query. A
     * disconnect adds the retry entry.
     */
    public final void connectBilling(Context context) {
        if(this.billingClient == null)          // Construct billing client
            this.billingClient = BillingClient.newBuilder(context)
                    .enablePendingPurchases()
                    .setListener(this) // this receives the purchase updates
                    .build();

        // Notified when the billing setup has finished or the service got disconnected.
        BillingClientStateListener stateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                queryDonationSkus();
            }

            @Override
            public void onBillingServiceDisconnected() {
                showBillingOfflineDialog();
            }
        };

        this.billingClient.startConnection(stateListener);
    }

    /**
     * Adds a retry entry to the list rather than a dialog. Its action removes that entry and
     * reconnects through retryBillingConnection.
     */
    public final void showBillingOfflineDialog() {
        adapter.addItem(new PagerActionMessage(
                resolveString(R.string.code_sponsoring_billing_offline_title),
                resolveString(R.string.code_sponsoring_billing_offline_message),
                resolveString(R.string.code_retry),
                R.drawable.dialog_cloud_alert,
                this::retryBillingConnection
        ));
    }

    /**
     * Starts a new status thread on every call. The fresh RankSelectionHandler it gets ends up
     * inside the header item that the thread builds.
     */
    public final void fetchStatus(Context context) {
        new StatusFetchThread(context, new RankSelectionHandler(context), (s) -> onStatusLoaded(context, s), (e) -> onStatusError(context, e)).start();
    }

    /**
     * SKU ids come from the remote config entries donations_monthly and donations_yearly, each a
     * semicolon-separated list. For example, a;b and c give the subs query [a, b, c]. No callback
     * follows, so this is the last link of the chain.
     */
    public final void queryDonationSubscriptions() {
        ArrayList<String> donationSubIds = new ArrayList<>();

        List<String> subMonthly = Arrays.asList(RemoteConfigHelper.getRemoteString("donations_monthly").split(";"));
        List<String> subYearly = Arrays.asList(RemoteConfigHelper.getRemoteString("donations_yearly").split(";"));

        donationSubIds.addAll(subMonthly);
        donationSubIds.addAll(subYearly);

        final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(donationSubIds);
        params.setType("subs");

        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsHandler(null));
    }

    /**
     * Reads donations_single from remote config the same way and queries those ids as in-app
     * items. Its handler then calls queryDonationSubscriptions, which keeps the single tiles ahead
     * of the subscription tiles.
     */
    public final void queryDonationSkus() {
        ArrayList<String> donationIds = new ArrayList<>();
        List<String> donationsSingle = Arrays.asList(RemoteConfigHelper.getRemoteString("donations_single").split(";"));
        donationIds.addAll(donationsSingle);

        final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(donationIds);
        params.setType("inapp");

        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsHandler(this::queryDonationSubscriptions));
    }

    /**
     * Runs verification on a PurchaseVerifyThread. Success calls onDonationPurchased with the SKU
     * and token; failure shows the order id in a dialog.
     */
    public final void verifyPurchase(Context context, String type, String skuId, String purchaseToken, String orderId) {
        new PurchaseVerifyThread(context, type, skuId, purchaseToken,
                () -> onDonationPurchased(context, skuId, purchaseToken),
                    (throwable -> showVerifyFailedDialog(context, orderId, throwable)))
                .start();
    }
}
