/*
 * Supplies purchase plans, buy buttons and unit builders, with each method open to override by a
 * subclass. Plans are fetched once from the LMS using the current session ID and the billing
 * service ID from string resources. They are then passed to the billing provider, which reports
 * SKU details back through setProductsDetails into a static map. The buy-button and purchase
 * methods look up the provider by the same ID and pass it the user's session and username.
 * registerUnitBuilders maps unit type names to builder creators in AlgorithmsFactory, and
 * getUnitTypes reads them back from there.
 */
package com.velbetec.speechtrainer.branding;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.velbetec.common.SpLog;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.Purchase;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.BillingServiceProvider;
import com.velbetec.payments.BuyResultListener;
import com.velbetec.payments.IProductsDetailsHolder;
import com.velbetec.payments.playstore.pojos.SkuDetails;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.unit.ListeningUnit;
import com.velbetec.speechtrainer.unit.PronunciationUnit;
import com.velbetec.speechtrainer.unit.SpeakingUnit;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.WelcomeUnit;
import com.velbetec.speechtrainer.unit.builders.AlgorithmsFactory;
import com.velbetec.speechtrainer.unit.builders.BuilderAlgorithm;
import com.velbetec.speechtrainer.userdata.UserDataManager;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * This class can be override to customize the app UI
 *
 */
public  class Branding implements IProductsDetailsHolder {
	
	/* The map of the sku's details (price, paymentPeriod) is static so it persists
	 * across Branding instances */
	protected static Map<String, SkuDetails> mProductsDetailsMapping;

	/**
	 * Null until the first fetch. An empty array left by a failed fetch is not null, so the fetch
	 * is not attempted again.
	 */
	protected PurchasePlan[] purchasePlans;
	
	/**
	 * Does nothing by default; the list is passed in so an override can change it in place.
	 */
	public void customizeUnitsMetadataList(List<UnitMetadata> unitsMetaData){
	}

	public PurchasePlan[] getPurchasePlans(Context appCtx) {
		if (null == purchasePlans) {
			initPurchasePlans(appCtx);
		}		
		return purchasePlans;
	}


	public void initPurchasePlans(Context ctx) {
		try {
			// Goes through the four-argument overload with unit ID 0, so a subclass that overrides
			// that overload changes where the cached plans come from.
			purchasePlans = getPurchasePlans(ctx.getApplicationContext(), TrainerApplication.getUserData().getCurrentLmsSessionId(), getBillingServiceId(ctx), 0);
			BillingServiceProvider billingServiceProvider = BillingServiceProvider.get(getBillingServiceId(ctx));
			// Passes this object as the details holder, so the provider can store SKU details
			// through setProductsDetails.
			billingServiceProvider.setProductsDetails(ctx, this, purchasePlans);
		} catch (Exception e) {
			// Catches any exception, including one from the provider lookup or setup, and leaves
			// an empty plan list.
			SpLog.exception("Branding", e);
			purchasePlans = new PurchasePlan[0];
		}

	}

	public Map<String, SkuDetails> getProductsDetails() {
			return mProductsDetailsMapping;
	}

	@Override
	public void setProductsDetails(Map<String, SkuDetails> productsDetails) {
		// The field is static, so this replaces the details seen by every Branding instance.
		mProductsDetailsMapping = productsDetails;
	}

	public PurchasePlan[] getPurchasePlans(Context appCtx, String lmsSessionId, String billerId, long unitId) throws IOException,
			FailedLmsServiceCallException, SAXException {
		return Purchase.getPurchasePlans(lmsSessionId, billerId, unitId);
	}

	public PurchasePlan[] getPurchasePlans(Context appCtx, String sessionId, String billerId, Map<String, String> parameters)
			throws IOException, FailedLmsServiceCallException, SAXException {
		return Purchase.getPurchasePlans(sessionId, billerId, parameters);
	}

	public View getBuyOptions(PurchasePlan plan, Activity ctx, BuyResultListener purchaseResultListener) {
		LinearLayout.LayoutParams buttonLP = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		UserDataManager userdata = TrainerApplication.getLmsConnector().getUserData();
		BillingServiceProvider provider = BillingServiceProvider.get(getBillingServiceId(ctx));
		// With no provider for the ID, or no view from the provider, the caller gets null.
		if (null != provider) {
			final View view = provider.createPurchaseButton(ctx, plan, purchaseResultListener,
					userdata.getCurrentLmsSessionId(), userdata.getUsername(),		buttonLP);
			if(null != view)
				return view;
		}
		return null;
	}
	public void doPurchase(PurchasePlan plan, Activity ctx, BuyResultListener purchaseResultListener) {
		UserDataManager userdata = TrainerApplication.getLmsConnector().getUserData();
		BillingServiceProvider provider = BillingServiceProvider.get(getBillingServiceId(ctx));
		if (null != provider) {
			provider.doPurchase(ctx, plan, purchaseResultListener,
					userdata.getCurrentLmsSessionId(), userdata.getUsername());
		}
		
	}
	public String buyButtonTextForPlan(PurchasePlan plan) {
		// A zero price shows only the currency text. Otherwise the price is followed directly by
		// the currency with no space, for example 4.99 and USD give "4.99USD".
		return  plan.PlanPrice.floatValue() == 0 ? plan.PlanPriceCurrency : "" + plan.PlanPrice + plan.PlanPriceCurrency;

	}

	public void registerUnitBuilders(Context ctx) {
		// Each string is the name the creator is registered under, and getUnitTypes later returns
		// these names; the spelling "Pronounciation" is the key used.
		AlgorithmsFactory.registerAlgorithm("Speaking", new AlgorithmsFactory.BuilderAlgorithmCreator() {
			@Override
			public BuilderAlgorithm createAlgorithm(UnitMetadata md) {
				return SpeakingUnit.getSpeakingUnitBuilder(md);
			}
		});
		AlgorithmsFactory.registerAlgorithm("Listening", new AlgorithmsFactory.BuilderAlgorithmCreator() {
			@Override
			public BuilderAlgorithm createAlgorithm(UnitMetadata md) {
				return ListeningUnit.getListeningUnitBuilder(md);
			}
		});
		AlgorithmsFactory.registerAlgorithm("Welcome", new AlgorithmsFactory.BuilderAlgorithmCreator() {
			@Override
			public BuilderAlgorithm createAlgorithm(UnitMetadata md) {
				return WelcomeUnit.getWelcomeUnitBuilderBuilder(md);
			}
		});
		AlgorithmsFactory.registerAlgorithm("Pronounciation", new AlgorithmsFactory.BuilderAlgorithmCreator() {
			@Override
			public BuilderAlgorithm createAlgorithm(UnitMetadata md) {
				return PronunciationUnit.getPronunciationUnitBuilder(md);
			}
		});		
	}
	
	public String[] getUnitTypes() {
		return AlgorithmsFactory.getUnitTypes();
	}

	/**
	 * Gets the main billing service provider ID
	 * @param ctx
	 * @return IBillingService ID 
	 */
	public String getBillingServiceId(Context ctx) {
		// Every purchase path uses this ID to pick the BillingServiceProvider, so overriding it
		// redirects plans, buttons and purchases together.
		return ctx.getString(R.string.billing_service_id);
	}

	public boolean showPurchaseConfirmationMessage(Context ctx) {
		return ctx.getResources().getBoolean(R.bool.show_buy_confirmation_alert);
	}
	
	/**
	 * determine if special interstitials should be shown instead of dialogs or alerts
	 * @param context
	 * @return
	 */
	public boolean showSpecialInterstitials(Context context) {
		// Always false here; a subclass overrides this to enable the interstitials.
		return false;
	}
}
