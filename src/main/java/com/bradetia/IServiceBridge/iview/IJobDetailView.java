/*
 * Job view for the product and service lines on a job. The view confirms and shows progress for
 * line deletes and refreshes, toggles the third-party total and controls payment and price
 * visibility. The presenter applies a price level, collects payment, opens scanning and the
 * pickers, and deletes or refreshes lines.
 */
package com.bradetia.IServiceBridge.iview;

public interface IJobDetailView extends IJobView {
    void confirmPSDelete(long id);

    void confirmPSRefresh();

    void showPSDeleteProgress();

    void hidePSDeleteProgress();

    void showPSProgress();

    void hidePSProgress();

    void showProcessProgress();

    void hideProcessProgress();

    void showThirdPartyTotal(boolean visible);

    public void showCapturePaymentAndPricesVisibility(boolean bShowCapturePayment, boolean bShowPrices);

    /**
     * Start OfflineControl IO and update view
     */
    @Override
    public void showOffline();

    public interface IJobDetailPresenter extends IJobView.IJobPresenter {
        void applyNewPriceLevel(long tlPriceLevelId);

        void onCollectPayment();

        void onGotoScan();

        void onGotoProducts();

        void onGotoServices();

        void onGotoKits();

        void onWantsDeletePS(long id);

        /**
         * Deleting and refreshing each use two calls: one that signals intent and one confirmed
         * call.
         */
        void onConfirmedPSDelete(long id);

        void onPSSelected(long id);

        void onWantsRefreshProductsServices();

        void onConfirmedRefreshProductsServices();
    }
}
