/*
 * Hosts a catalog fragment for a category and catalog type, and sends the shop button either to a
 * buy message or to the "shop" flow. onCreate must run first. It reads the type that onStart uses
 * for the title and places a new fragment from getFragment in the container. getCategory comes
 * from a superclass and feeds both the fragment and the analytics events.
 */
package com.velbetec.speechtrainer.sp.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velbetec.analytics.enums.Action;
import com.velbetec.payments.BillingServiceProvider;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;

import org.welmemex.flowengine.FlowEngine;

public class SpCategoryCatalogUiActivity extends SpUiActivityBase {

    private static final String TAG = "SpCategoryCatalog";
    public final static String OPEN_CATEGORY_ID_KEY = "com.velbetec.speechtrainer.sp.OPEN_CATEGORY_ID_KEY";
    public final static String OPEN_UNIT_ID_KEY = "com.velbetec.speechtrainer.sp.OPEN_UNIT_ID_KEY";
    /**
     * nextInt(20000000) gives 0..19999999, so the code lies in 1..20000000 and is never 0. It is
     * fixed once when the class loads.
     */
    public static final int RESULT_CODE_GO_HOME = TrainerApplication.getApplicationRandomizer().nextInt(20000000) + 1;
    protected String mType;
    /**
     * Intent extra key for the catalog type; onStart needs it to be present.
     */
    public static final String CATALOG_TYPE = "type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mType = getIntent().getStringExtra(CATALOG_TYPE);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // getFragment must return a CatalogFragment, or this cast throws ClassCastException.
        CatalogFragment categoryCatalog = (CatalogFragment) getFragment();
        categoryCatalog.setType(mType);
        categoryCatalog.setCategory(getCategory());
        // replace drops a fragment that the manager restored: it has no category and shows nothing.
        ft.replace(R.id.category_unit_catalog, categoryCatalog);
        ft.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        TextView title = (TextView) findViewById(R.id.title);
        // Only "SpeakV3" gets the lessons title, and any other type gets the pronunciation title.
        // A missing extra leaves mType null, and this call then throws.
        if (mType.equals("SpeakV3"))
            title.setText(R.string.lessons);
        else
            title.setText(R.string.pronunciation_title);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackClicked(final View v) {
        SpTrainerApplication.getAnalyticsProvider().sendLearnCategoryAction(Action.NavigationClickBackLesson,
                getCategory().getDisplayName(), null);

        super.onBackClicked(v);
    }

    /**
     * super is not called, so the base class's result handling is skipped too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are ignored here.
    }

    @Override
    protected int getThisActivityResultCode() {
        return RESULT_CODE_GO_HOME;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.category_catalog_layout;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Creates the catalog fragment; subclasses may override.
     */
    protected Fragment getFragment() {
        return new CatalogFragment();

    }

    public void onShopClicked(View v) {
        BillingServiceProvider bill = BillingServiceProvider.get(SpTrainerApplication.getBranding()
                .getBillingServiceId(getApplicationContext()));
        // A dummy billing service only shows its buy message. Otherwise an analytics event is sent
        // and then the "shop" flow starts on this activity.
        if (bill.isDummy())
            bill.showBuyMessage(this);
        else {
            SpTrainerApplication.getAnalyticsProvider().sendPurchaseCategoryAction(Action.PurchaseActionClickSmallShop,
                    getCategory().getDisplayName(), null);
            FlowEngine.getEngine().startFlow("shop", this);
        }
    }

}
