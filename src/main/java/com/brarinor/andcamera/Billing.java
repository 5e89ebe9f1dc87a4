/*
 * Connects to Google Play Billing, tracks whether the user holds a purchased subscription, and
 * offers a purchase dialog. The constructor builds the client and calls start. On setup, start
 * queries existing subscriptions, and get_res sets res. New purchases arrive through
 * purchasesUpdatedListener, which also calls get_res. limit_sale asks the user first, then
 * listProd shows the monthly and yearly choices and launches the billing flow for the checked one.
 */
package com.brarinor.andcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class Billing {

    BillingClient billingClient;
    /**
     * Values stored in res: OK when at least one purchased subscription was seen, NO otherwise.
     * res stays 0 until the first get_res call.
     */
    static final byte OK = 1, NO = 2;
    byte res;
    Activity act;
    /**
     * The field initializers, including purchasesUpdatedListener, run before this body, so
     * setListener receives a non-null listener.
     */
    Billing(Activity a){
        act = a;
        billingClient = BillingClient.newBuilder(act)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        start();
    }
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = billingResult -> {
        if( billingResult != null )
            billingResult.getResponseCode();
        billingResult.getResponseCode();
    };
    /**
     * Marks the user as owning a subscription if any purchase is in the PURCHASED state, and
     * acknowledges each such purchase that is not yet acknowledged. An empty list sets NO
     * directly.
     */
    void get_res( List<Purchase> purchases ){
        if( purchases.size() == 0 ) {
            res=NO;
            return;
        }
        boolean owned = false;
        for( int j = 0; j < purchases.size(); j++) {
            Purchase purchase = purchases.get(j);
            // Pending or unspecified purchases are ignored and do not count as owned.
            if( purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED )
                continue;
            if( !purchase.isAcknowledged() ) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
            owned = true;
        }
        res = owned ? OK : NO;
    }

    /**
     * Handles results of launched purchase flows. Only an OK result with a non-null list updates
     * res; a cancel or any other code only shows a message.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = ( billingResult, purchases) -> {
        int responseCode = billingResult.getResponseCode();
        if( responseCode == BillingClient.BillingResponseCode.OK && purchases != null )
            get_res(purchases);
        else if( responseCode == BillingClient.BillingResponseCode.USER_CANCELED)
            Util.msg( act, android.R.string.cancel );
        else Util.msg( act, "error code: " + responseCode );
    };

    /**
     * Opens the billing connection. The subscription query runs only after setup reports OK, so
     * res stays unchanged on a failed setup.
     */
    void start(){
        billingClient.startConnection( new BillingClientStateListener(){
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK)
                    billingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build(),
                            (billingResult2, purchases) -> get_res(purchases)
                    );
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Reconnects by starting again whenever the service disconnects.
                start();
            }
        });
    }

    /**
     * Builds a dialog from purchase_list with one radio button per product. It starts an
     * asynchronous product-details query per product id and shows the dialog at once; prices,
     * ProductDetails and offer tokens fill in as each query returns. The arrays are indexed in
     * parallel by product position.
     */
    void listProd(){
        final String[] PRODS = new String[]{"monthly", "yearly"};
        final int[] buttonsId = new int[]{R.id.radioButtonMonthly, R.id.radioButtonYearly};
        final RadioButton[] buttons = new RadioButton[buttonsId.length];
        final int[] priceId = new int[]{R.id.textViewMonthlyPrice, R.id.textViewYearlyPrice};
        final ProductDetails[] pd = new ProductDetails[buttonsId.length];
        final String[] offerToken = new String[buttonsId.length];

        LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout relativeLayout = (LinearLayout) inflater.inflate( R.layout.purchase_list, null );
        for( int j = 0; j < buttonsId.length; j++) {
            final int j2 = j;
            buttons[j] = relativeLayout.findViewById(buttonsId[j]);
            // The buttons sit in a plain LinearLayout, so clicking one unchecks the others by hand
            // to keep a single choice.
            buttons[j].setOnClickListener(vv -> {
                for( int j3 = 0; j3 < buttonsId.length; j3++)
                    if( j3 != j2 )
                        buttons[j3].setChecked(false);
            });
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);
        alertDialogBuilder.setMessage(R.string.SubcriptionOptions)
                .setPositiveButton(android.R.string.ok, (di, i) -> {
                    int j;
                    // Finds the first checked button; if none is checked, OK just closes the
                    // dialog.
                    for( j=0; j < buttonsId.length && !buttons[j].isChecked(); j++);
                    if( j == buttonsId.length )//nothing selected
                        return;
                    ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                            ImmutableList.of(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                            // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                            .setProductDetails(pd[j])
                                            .setOfferToken(offerToken[j])
                                            .build()
                            );
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build();
                    // The result reports only whether the flow launched; the purchase outcome
                    // itself arrives later in purchasesUpdatedListener.
                    BillingResult billingResult = billingClient.launchBillingFlow(act, billingFlowParams);
                    int responseCode = -1;
                    if( billingResult != null )
                        responseCode = billingResult.getResponseCode();

                    if( responseCode == BillingClient.BillingResponseCode.OK )
                        Util.msg( act, android.R.string.ok );
                    else if( responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
                        Util.msg( act, R.string.ITEM_ALREADY_OWNED );
                    else if( responseCode == BillingClient.BillingResponseCode.USER_CANCELED)
                        Util.msg( act, android.R.string.cancel );
                    else Util.msg( act, "unknown " + responseCode );
                })
                .setNegativeButton(android.R.string.cancel, null);

        alertDialogBuilder.setView(relativeLayout);
        // PRODS, buttonsId and priceId must keep the same order, since index j2 ties a product id
        // to its button, price view and stored details.
        for( int j = 0; j < PRODS.length; j++) {
            final int j2 = j;
            ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(PRODS[j])
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build());
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
                for( int k = 0; k < productDetailsList.size(); k++ ) {
                    pd[j2] = productDetailsList.get(k);
                    List<ProductDetails.SubscriptionOfferDetails> sod = pd[j2].getSubscriptionOfferDetails();
                    // Each offer and pricing phase overwrites the previous one, so the last
                    // offer's token is kept and the last phase's price is shown.
                    for (int kk = 0; kk < sod.size(); kk++) {
                        ProductDetails.SubscriptionOfferDetails pd_ = sod.get(kk);
                        offerToken[j2] = pd_.getOfferToken();
                        List<ProductDetails.PricingPhase> L = pd_.getPricingPhases().getPricingPhaseList();
                        for (int kkk = 0; kkk < L.size(); kkk++) {
                            ProductDetails.PricingPhase ph = L.get(kkk);
                            String p = ph.getFormattedPrice() + " " + ph.getPriceCurrencyCode();
                            TextView textView = (TextView) relativeLayout.findViewById(priceId[j2]);
                            textView.setText(p);
                        }
                    }
                }
            });
        }
        // Shown before the queries return, so the price views may be empty at first.
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Prefixes hdr to the subscription prompt, and opens the product list only if the user answers
     * yes.
     */
    void limit_sale( String hdr ){
        String msg = hdr + "\n" + Util.Rstr(act, R.string.want_sub);
        new AlertDialog.Builder(act)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, (di, i) -> {
                    listProd();
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

}
