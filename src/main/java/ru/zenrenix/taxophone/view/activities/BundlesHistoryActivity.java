/*
 * Shows a history of order bundles on a map, switching between a list of bundles and a detail mode
 * with crew and bundle panels. loadOrders fetches bundles and then crews through the DataStore
 * singleton, and the list adapter reads its bundles back from DataStore. Tapping a bundle chains
 * three loads: bundle details, order details with crews attached to the first order on the io
 * thread, and then the crew and bundle panels, which switch viewMode to DETAIL. Back in DETAIL
 * returns to the list, and in LIST it closes the screen. Every subscription is held in one
 * CompositeDisposable that onDestroy disposes, after which the DataStore and the Glide memory
 * cache are cleared.
 */
package ru.zenrenix.taxophone.view.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.core.bundles.BundleRepository;
import ru.zenrenix.taxophone.core.bundles.details.Details;
import ru.zenrenix.taxophone.core.logging.ErrorLogger;
import ru.zenrenix.taxophone.core.order.OrderManager;
import ru.zenrenix.taxophone.core.specialtransport.DataStore;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.bundles.OrderItem;
import ru.zenrenix.taxophone.ui.dialogs.EmptyOrdersDialog;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.utils.layout.LayoutUtils;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.adapters.AttrsDisplayMode;
import ru.zenrenix.taxophone.view.adapters.BundlesAdapter;
import ru.zenrenix.taxophone.view.view.common.AttrItem;
import ru.zenrenix.taxophone.view.view.common.BackgroundType;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.map_factory.impl.MapViewFactory;
import ru.zenrenix.taxophone.view.view.special_transport_menu.MenuSpecTransportAttrsListView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportBottomView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportBundleInfoView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportCrewInfoView;

/**
 * Receives callbacks from the map touch layer, the bottom view, the bundle info and crew info
 * panels, and the attrs list, because findViews, setupMap and setupBottomView register this
 * activity as their listener.
 */
public class BundlesHistoryActivity extends BaseActivity
        implements MapViewTouchableLayer.Listener, SpecialTransportBottomView.Listener, SpecialTransportBundleInfoView.Listener,
        SpecialTransportCrewInfoView.Listener, MenuSpecTransportAttrsListView.Listener {
    /**
     * handleBack reads this mode to choose between returning to the list and finishing the
     * activity. DETAIL is set only after an order details load returns a non-empty list.
     */
    private enum ViewMode {
        LIST,
        DETAIL
    }

    private TopBarView topBarView;
    private RecyclerView recyclerView;
    private MapViewBase mapView;
    private MapViewTouchableLayer mapTouchableLayer;
    private SpecialTransportBottomView bottomView;
    private ImageView backToStateButton;
    private View transparentBackground;
    private SpecialTransportBundleInfoView bundleInfoView;
    private SpecialTransportCrewInfoView crewInfoView;
    private MenuSpecTransportAttrsListView attrsListView;
    private TextView emptyText;
    private ViewMode viewMode;
    private BundlesAdapter bundlesAdapter;
    /**
     * Holds the orders from the last showOrderDetails call and stays null until the first detail
     * load. onOrderSelected and findOrderById search only this list.
     */
    private List<SpecialTransportOrder> orders;
    /**
     * Each height is measured once by its layout listener, and a value of zero means it has not
     * been measured yet.
     */
    private int bottomHeight;
    private int crewHeight;
    /**
     * Every Rx subscription in this screen is added here so that onDestroy can cancel callbacks
     * that would otherwise touch views after destruction.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    public static void start(Context context) {
        context.startActivity(new Intent(context, BundlesHistoryActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bundles_history);
        viewMode = ViewMode.LIST;

        // findViews has to run first because each setup step dereferences the view fields.
        // setupRecycler creates bundlesAdapter, which showListState needs when loadOrders
        // completes.
        findViews();

        setupLayoutListeners();
        setupMap();
        setupTopBar();
        setupRecycler();
        loadOrders();
        setupBottomView();
        setupCloseButton();
        setupBackground();
    }

    @Override
    protected void onDestroy() {
        // Disposing also cancels any pending map timer or load still in flight.
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }

        Glide.get(this).clearMemory();

        // Clears the shared DataStore that this screen filled with bundles, the current bundle and
        // the saved order.
        DataStore.getInstance().clear();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The map is hidden on pause and made visible again by the delayed timer started in
        // onResume.
        hideMap();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume adds another one-shot timer to the same CompositeDisposable.
        startMapTimer();
    }

    private void beginTransition() {
        ViewGroup root = findViewById(R.id.root);

        // Visibility changes made to descendants of root after beginDelayedTransition fade over
        // 250 ms, so callers must invoke this before changing visibility.
        Transition transition = new Fade();
        transition.setDuration(250);
        TransitionManager.beginDelayedTransition(root, transition);
    }

    private void startMapTimer() {
        // Waits 1000 ms, then shows the map on the main thread, and only logs errors.
        io.reactivex.disposables.Disposable disposable =
                io.reactivex.Completable.timer(1000L, TimeUnit.MILLISECONDS)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(this::showMap, ErrorLogger.getInstance()::log);
        disposables.add(disposable);
    }

    private void setupLayoutListeners() {
        bottomView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so it runs only once. measure(0, 0) passes
                // UNSPECIFIED specs, so the view reports its natural height.
                bottomView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                bottomView.measure(0, 0);
                bottomHeight = bottomView.getMeasuredHeight();
                // The two listeners can fire in either order, so each one calls updateMapPadding
                // and the padding is applied once both heights are known.
                updateMapPadding();
            }
        });

        crewInfoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                crewInfoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                crewInfoView.measure(0, 0);
                crewHeight = crewInfoView.getMeasuredHeight();
                updateMapPadding();
            }
        });
    }

    // Applied only once both bottom panels have been measured
    private void updateMapPadding() {
        if (bottomHeight != 0 && crewHeight != 0 && mapView != null) {
            // For example, a bottom height of 200, a crew height of 300 and a bottom offset of 48
            // give 548 px of map padding.
            int padding = bottomHeight + crewHeight + LayoutUtils.getBottomOffset();
            mapView.setBottomPadding(padding);
        }
    }

    private void refreshMap() {
        if (mapView != null) {
            mapView.redraw();
        }
    }

    @Override
    public void onAttrsOpened() {
        ViewGroup attrsContainer = findViewById(R.id.attrs_list_view_cont);
        // LayoutUtils animates the overlay in, and only then does the callback attach the attrs
        // list into its container.
        LayoutUtils.showAttrsOverlay(transparentBackground, backToStateButton, attrsContainer, () -> showAttrsList(attrsContainer));
    }

    @Override
    public void onBottomBackClicked() {
        // Resets the map, returns to the list and animates the bundle info panel out, matching the
        // map-related steps of handleBack in DETAIL.
        if (mapView != null) {
            mapView.reset();
        }
        showListState();
        setBundleInfoVisible(false);
    }

    @Override
    public void hideOverlay() {
        ViewGroup attrsContainer = findViewById(R.id.attrs_list_view_cont);
        // After the overlay animation, hideAttrsList detaches the list view and hides its
        // container.
        LayoutUtils.hideAttrsOverlay(transparentBackground, backToStateButton, attrsContainer, this::hideAttrsList);
    }

    @Override
    public void onAttrSelected(AttrItem attrItem) {
    }

    @Override
    public void onBundleInfoUpdated() {
        // Hands LayoutUtils the inner views of the info view, its height setter, the height of one
        // attr row and its initial height so the attrs section can be animated.
        LayoutUtils.animateBundleInfoAttrs(bundleInfoView, bundleInfoView.getInnerViews(),
                bundleInfoView::applyAttrsHeight, bundleInfoView.getAttrViewHeight(),
                bundleInfoView.getViewInitialHeight());
    }

    @Override
    public void onBackPressed() {
        // System back and the top bar back button both go through handleBack.
        handleBack();
    }

    @Override
    public void onMapTouched(MotionEvent event) {
    }

    @Override
    public void onMapContainerTouched(MotionEvent event) {
        // While the attrs list is on screen, touches on the map container are swallowed; otherwise
        // they are forwarded to the container view.
        if (attrsListView != null && attrsListView.isShown()) {
            return;
        }

        ViewGroup mapContainer = findViewById(R.id.map_container);
        mapContainer.dispatchTouchEvent(event);
    }

    @Override
    public void onInnerTouched(MotionEvent event) {
    }

    private void loadOrders() {
        // The progress indicator stays visible until either the success callback or the error
        // callback hides it.
        setProgressVisible(true);

        DataStore dataStore = DataStore.getInstance();
        // The bundles from fetchBundles are not passed on; onOrdersLoaded receives the fetchCrews
        // result, while the list itself is filled by showListState reading bundles from DataStore.
        io.reactivex.disposables.Disposable disposable =
                dataStore.fetchBundles()
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .flatMap(orderBundles -> dataStore.fetchCrews().subscribeOn(io.reactivex.schedulers.Schedulers.io()))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(this::onOrdersLoaded, this::onOrdersLoadError);
        disposables.add(disposable);
    }

    private void onOrdersLoaded(List<?> orders) throws Exception {
        setProgressVisible(false);
        showListState();
        // For example, an empty list or a null result shows the empty text over the list.
        setEmptyVisible(orders == null || orders.isEmpty());
    }

    private void onOrdersLoadError(Throwable throwable) throws Exception {
        setProgressVisible(false);
        showError(throwable);
    }

    /**
     * Loads the orders of one bundle, and onBundleLoaded attaches them to the order saved in
     * DataStore before redrawing the map.
     */
    private void loadBundleDetails(long orderId) {
        io.reactivex.disposables.Disposable disposable =
                OrderManager.getInstance()
                        .loadBundleOrders(orderId)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(this::onBundleLoaded, this::showError);
        disposables.add(disposable);
    }

    private void onBundleLoaded(List<SpecialTransportOrder> orders) throws Exception {
        // When DataStore holds no order, the loaded list is dropped but the map is still redrawn.
        SpecialTransportOrder order = DataStore.getInstance().getSpecialTransportOrder();
        if (order != null) {
            order.setItems(orders);
        }
        refreshMap();
    }

    private void onBundleSelected(int position) {
        List<OrderItem> items = DataStore.getInstance().getBundles();
        // Positions outside the stored bundle list are ignored; for example, with 3 bundles,
        // position 3 or -1 returns at once.
        if (items == null || items.isEmpty() || position < 0 || position >= items.size()) {
            return;
        }

        OrderItem selectedBundle = items.get(position);
        // The Details result of this first load is not used, because onOrderDetailsLoaded only
        // starts loadOrderDetails. Errors here are only logged, with no toast.
        io.reactivex.disposables.Disposable disposable =
                BundleRepository.getInstance()
                        .getBundleDetails(selectedBundle)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(details -> onOrderDetailsLoaded(selectedBundle, details),
                                ErrorLogger.getInstance()::log);
        disposables.add(disposable);
    }

    private void onOrderDetailsLoaded(OrderItem orderItem, Details details) throws Exception {
        loadOrderDetails(orderItem);
    }

    private void loadOrderDetails(OrderItem orderItem) {
        DataStore dataStore = DataStore.getInstance();
        // map sits after subscribeOn and before observeOn, so attachBundleInfo and its blocking
        // crew load run on the io scheduler. Only showOrderDetails runs on the main thread.
        io.reactivex.disposables.Disposable disposable =
                dataStore.fetchOrderDetails(orderItem.getId())
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .map(this::attachBundleInfo)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(orders -> showOrderDetails(dataStore, orderItem, orders), this::showError);
        disposables.add(disposable);
    }

    // Loads the crews of the first order and stores that order; runs on the background scheduler
    private List<SpecialTransportOrder> attachBundleInfo(List<SpecialTransportOrder> specialOrders)
            throws IOException {
        // Only the first order receives crews and is saved, and the list is returned unchanged in
        // size.
        if (specialOrders != null && !specialOrders.isEmpty()) {
            SpecialTransportOrder order = specialOrders.get(0);
            if (order != null) {
                order.setItems(OrderManager.getInstance().loadOrderCrews(order.getId()));
                DataStore.getInstance().saveOrder(order);
            }
        }
        return specialOrders;
    }

    private void showOrderDetails(DataStore dataStore, OrderItem item,
                                  List<SpecialTransportOrder> orders) throws Exception {
        // The list is stored even when it is empty, and onOrderSelected later returns early on it.
        this.orders = orders;
        dataStore.setCurrentBundle(item);
        refreshMap();

        // With no orders, a dialog is shown and viewMode stays LIST, so the list stays on screen.
        if (orders == null || orders.isEmpty()) {
            showEmptyOrdersDialog();
        } else {
            showCrewDetails(orders);
            showBundleInfo(item.getId());
            viewMode = ViewMode.DETAIL;
        }
    }

    private void showEmptyOrdersDialog() {
        new EmptyOrdersDialog()
                .show(getSupportFragmentManager(), "EMPTY_ORDERS_BUNDLE_DIALOG_TAG", this);
    }

    /**
     * This path is shared by load completion, back handling and the bottom back button. It reloads
     * bundles from DataStore and rebinds the whole list.
     */
    private void showListState() {
        topBarView.setVisibility(View.VISIBLE);
        bundlesAdapter.setBundles(DataStore.getInstance().getBundles());
        bundlesAdapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
        crewInfoView.setVisibility(View.GONE);
        viewMode = ViewMode.LIST;
    }

    private void showCrewDetails(List<SpecialTransportOrder> orders) {
        // The transition starts before any visibility change so that hiding the list and showing
        // the crews both fade.
        beginTransition();
        recyclerView.setVisibility(View.GONE);
        topBarView.setVisibility(View.GONE);
        crewInfoView.setOrders(orders);
        crewInfoView.refreshCrews();
        crewInfoView.setVisibility(View.VISIBLE);

        // The status comes from the first order; the only caller passes a non-empty list.
        String state = orders.get(0).getStatus();
        crewInfoView.setStatusText(SpecialTransportOrder.formatStatus(state));
    }

    private void showBundleInfo(long bundleId) {
        DataStore dataStore = DataStore.getInstance();
        List<OrderItem> items = dataStore.getBundles();
        if (items == null || items.isEmpty()) {
            return;
        }

        // Does a linear search by id in which the first match wins and null entries are skipped.
        // If no bundle matches, the info view is left unchanged.
        for (OrderItem bundle : items) {
            if (bundle == null || bundle.getId() != bundleId) {
                continue;
            }

            // The matching OrderItem is wrapped in an OrderBundle for the info view, which also
            // receives the order that attachBundleInfo saved in DataStore.
            bundleInfoView.setCurrentBundle(new OrderBundle(bundle));
            bundleInfoView.setSpecialTransportOrder(dataStore.getSpecialTransportOrder());
            bundleInfoView.refreshInfo();
            bundleInfoView.setVisibility(View.VISIBLE);
            break;
        }
    }

    private void hideMap() {
        if (mapView != null) {
            mapView.setMapVisible(false);
        }
    }

    private void showMap() throws Exception {
        if (mapView != null) {
            mapView.setMapVisible(true);
        }
    }

    @Override
    public void setBundleInfoVisible(boolean isVisible) {
        LayoutUtils.animateBundleInfoVisibility(bundleInfoView, bundleInfoView.getInnerViews(), bundleInfoView::applyVisibility, isVisible);
    }

    @Override
    public void onOrderSelected(long orderBundleId) {
        // The map is reset even when no order matches the id.
        if (mapView != null) {
            mapView.reset();
        }

        if (orders == null || orders.isEmpty()) {
            return;
        }

        // Only orders from the last detail load are candidates. A match reloads that bundle's
        // orders and updates the status text and the info panel.
        SpecialTransportOrder order = findOrderById(orderBundleId);
        if (order != null) {
            loadBundleDetails(orderBundleId);
            crewInfoView.setStatusText(SpecialTransportOrder.formatStatus(order.getStatus()));
            if (bundleInfoView != null) {
                bundleInfoView.setSpecialTransportOrder(order);
                bundleInfoView.refreshInfo();
            }
        }
    }

    private SpecialTransportOrder findOrderById(long orderBundleId) {
        if (orders == null || orders.isEmpty()) {
            return null;
        }

        for (SpecialTransportOrder order : orders) {
            if (order != null && order.getId() == orderBundleId) {
                return order;
            }
        }
        return null;
    }

    private void showAttrsList(ViewGroup attrsContainer) {
        // The attrs list view is created in code, so it is attached to the container only while
        // the overlay is open.
        attachViewToContainer(R.id.attrs_list_view_cont, attrsListView);
        attrsContainer.setVisibility(View.VISIBLE);
    }

    private void hideAttrsList() {
        // A null parent means the list is already detached, so hiding twice does nothing.
        ViewParent parent = attrsListView.getParent();
        if (parent != null) {
            ViewGroup attrsContainer = (ViewGroup) parent;
            attrsContainer.removeView(attrsListView);
            attrsContainer.setVisibility(View.GONE);
        }
    }

    private void setEmptyVisible(boolean isVisible) {
        emptyText.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void setProgressVisible(boolean isVisible) {
        findViewById(R.id.download_progress).setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void showError(Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
        // Every load error shows the same fixed string resource after logging.
        Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT)
                .show();
    }

    private void findViews() {
        topBarView = findViewById(R.id.top_bar_view);
        recyclerView = findViewById(R.id.recycler);
        mapTouchableLayer = findViewById(R.id.map_touchable_layer);

        bottomView = findViewById(R.id.bottom_view);
        // HISTORY display type is set before setupBottomView sets the button text and listener.
        bottomView.setDisplayType(SpecialTransportBottomView.DisplayType.HISTORY);

        transparentBackground = findViewById(R.id.transparent_black_background);
        // The background and the back button start hidden, and the LayoutUtils overlay helpers
        // show and hide them.
        transparentBackground.setVisibility(View.GONE);

        backToStateButton = findViewById(R.id.back_to_state);
        backToStateButton.setVisibility(View.GONE);

        crewInfoView = findViewById(R.id.crews_view);
        crewInfoView.setListener(this);

        bundleInfoView = findViewById(R.id.info_view);
        bundleInfoView.setListener(this);

        emptyText = findViewById(R.id.history_empty);
        emptyText.setText(R.string.bundles_history_empty);

        attrsListView = new MenuSpecTransportAttrsListView(this);
        attrsListView.setDisplayMode(AttrsDisplayMode.Type.HISTORY);
        attrsListView.setListener(this);
    }

    private void setupMap() {
        MapViewFactory factory = new MapViewFactory();
        // The factory may return null, so every later map call checks mapView first. The touch
        // layer is wired either way.
        mapView = factory.create(this, null);
        if (mapView != null) {
            addViewToContainer(R.id.map_container, mapView);
            mapView.setShouldUseCoordinatesCorrection(true);
        }
        mapTouchableLayer.setListener(this);
        mapTouchableLayer.setMapUserInteractionEnabled(true);
    }

    private void setupTopBar() {
        if (topBarView != null) {
            topBarView.setTitle(getString(R.string.bundles_history_menu_title));
            topBarView.setClickListener(this::onTopBarBackClick);
            topBarView.setButtonsVisibility(true, false);
            topBarView.setShouldShowTitle(true);
            topBarView.setBackgroundType(BackgroundType.SECONDARY_ACCENT);
            topBarView.applyStyle();
        }
    }

    private void setupRecycler() {
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        bundlesAdapter = new BundlesAdapter();
        bundlesAdapter.setOnBundleClickListener(this::onBundleSelected);

        recyclerView.setAdapter(bundlesAdapter);
    }

    private void setupBottomView() {
        bottomView.setListener(this);
        bottomView.setButtonText(R.string.bundles_history_menu_title);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupBackground() {
        transparentBackground.setOnClickListener(this::onBackgroundClick);
    }

    private void setupCloseButton() {
        int screenHeight = ScreenUtils.getScreenHeight();
        // Example: a 2000 px screen gives an 80 % part of 1600, so the margin is (2000 − 1600) / 2
        // − 100 / 2 = 150 for a 100 px button. This centres the button in the top 10 % band.
        int screenPartHeight = (int) (screenHeight * 0.8);
        int buttonHeight = LayoutUtils.getViewHeight(backToStateButton);
        ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) backToStateButton.getLayoutParams();

        // The cast assumes margin layout params, and without params the margin step is skipped but
        // the click listener is still set.
        if (layoutParams != null) {
            layoutParams.topMargin = (screenHeight - screenPartHeight) / 2 - buttonHeight / 2;
            backToStateButton.setLayoutParams(layoutParams);
            backToStateButton.requestLayout();
        }

        backToStateButton.setOnClickListener(this::onBackToStateClick);
    }

    private void onTopBarBackClick(View view) {
        handleBack();
    }

    private void onBackgroundClick(View view) {
        // Background clicks close the overlay only while the background is shown.
        if (transparentBackground.getVisibility() == View.VISIBLE) {
            hideOverlay();
        }
    }

    private void onBackToStateClick(View view) {
        hideOverlay();
    }

    private void handleBack() {
        // In DETAIL, back resets the map, fades back to the list and hides the bundle info. In
        // LIST, it falls through to the default behaviour, which finishes the activity.
        if (viewMode == ViewMode.DETAIL) {
            if (mapView != null) {
                mapView.reset();
            }

            beginTransition();
            showListState();
            setBundleInfoVisible(false);
        } else {
            super.onBackPressed();
        }
    }
}
