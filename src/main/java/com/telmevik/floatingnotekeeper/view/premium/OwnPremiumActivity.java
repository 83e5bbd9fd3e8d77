/*
 * Shows a card pager describing the user's own premium status, either a lifetime purchase or a
 * subscription. onCreate wires up the done button and finds the view pager. It then starts
 * initViewsDelayedBillingInfo, which polls at 200 ms steps until the billing processor seems ready
 * and builds one card from the purchase info held in DataSetVolatile. The adapter and shadow
 * transformer fields are created inside that delayed step and stay null until it runs. A purchase
 * state that is neither owner nor subscriber closes the activity.
 */
package com.telmevik.floatingnotekeeper.view.premium;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.github.rubensousa.viewpagercards.CardItem;
import com.github.rubensousa.viewpagercards.CardItemMode;
import com.github.rubensousa.viewpagercards.CardPagerAdapter;
import com.github.rubensousa.viewpagercards.ShadowTransformer;
import com.telmevik.floatingnotekeeper.MyAppCompatActivity;
import com.telmevik.floatingnotekeeper.PurchaseInfo;
import com.telmevik.floatingnotekeeper.R;
import com.telmevik.floatingnotekeeper.appdata.DataSetVolatile;
import com.telmevik.floatingnotekeeper.appdata.SkuInfoAndPurchaseStateTuple;
import com.telmevik.floatingnotekeeper.utils.CommonUtils;

import games.moisoni.google_iab.enums.PurchasedResult;

public class OwnPremiumActivity extends MyAppCompatActivity
{
	/**
	 * Base for click listeners that need the owning activity; the done button's listener calls
	 * finish through it.
	 */
	abstract class OnClickListener_O implements View.OnClickListener 
	{
		OwnPremiumActivity activity;
		public OnClickListener_O(OwnPremiumActivity act)
		{
			this.activity = act;
		}
	}
	private Button buttonDone;
	
	private CardPagerAdapter mCardAdapter;
	private ShadowTransformer mCardShadowTransformer;
	private ViewPager mViewPager;
	
	/**
	 * Each call posts one run 200 ms later on a Handler tied to the calling thread's looper. With
	 * maxRecurse 5, the readiness check runs at most six times, about 1.2 s in all. When the count
	 * reaches 0, the cards are built even if billing is still not ready.
	 */
	private void initViewsDelayedBillingInfo(final int maxRecurse)
	{
	    Handler handler = new Handler();
	    handler.postDelayed(new Runnable()
	    {
	        public void run()
	        {
	        	if (maxRecurse > 0 && !isBillingProcessorSeemsReady())
	        	{
	        		initViewsDelayedBillingInfo(maxRecurse -1);
	        	}
	        	else
	        	{
		        	initViewsDelayedBillingInfoAction();
	        	}
	        }
	        
	        private void initViewsDelayedBillingInfoAction()
	        {
				// Placeholder shown for price and interval when the subscription details cannot be
				// read.
				String VALUE_STRING_UNKNOWN = "<?>";

				OwnPremiumActivity __SELF__ = OwnPremiumActivity.this;
				PurchaseInfo purchaseInfo = DataSetVolatile.get().ownPremiumPurchaseInfo();
		        
				
	    		final String PlSubs_MarketPlace = __SELF__.getResources().getString(R.string.market_place);
	    		final String PlSubs_Marketplace_Source = __SELF__.getResources().getString(R.string.premium_info_subscriber_WORKAROUND_VALID_x1);
	    		final String PlSubs_Marketplace_Target = __SELF__.getResources().getString(R.string.premium_info_subscriber_WORKAROUND_VALID_x2);
		    	// The marketplace name is joined between two resource fragments with single
		    	// spaces.
		    	final String MARKET_SUBS_VALID_SINCE = PlSubs_Marketplace_Source + " " + PlSubs_MarketPlace + " " + PlSubs_Marketplace_Target;
		        
	    		String SkuPriceText = VALUE_STRING_UNKNOWN; // PRICE + CURRENCY FOR PRICE
		        String currencyText = "";
		        String SkuIntervalText = VALUE_STRING_UNKNOWN;
		        
		        // Lifetime owners get a single text card; the subscription states below get a
		        // five-part card instead.
		        if (purchaseInfo == PurchaseInfo.OWN_PREMIUM)
		        {
					mCardAdapter = new CardPagerAdapter(CardItemMode.OwnPremiumLifetime);
					// The transformer is built after the adapter because it takes both the pager
					// and the adapter.
					mCardShadowTransformer = new ShadowTransformer(mViewPager, mCardAdapter);
					
					String premium_subscription_continue_ifyouave_x1 = __SELF__.getResources().getString(R.string.premium_info_owner_continue_license_x1);
					String premium_subscription_continue_ifyouave_x2 = __SELF__.getResources().getString(R.string.premium_info_owner_continue_license_x2);
					String premium_subscription_continue_ifyouave = premium_subscription_continue_ifyouave_x1 + " " + PlSubs_MarketPlace + " " + premium_subscription_continue_ifyouave_x2;
					
					mCardAdapter.addCardItem(new CardItem(premium_subscription_continue_ifyouave));
		            // The subscriber branch repeats this order: attach the adapter, then the
		            // transformer, then select page 0, the only card.
		            mViewPager.setAdapter(mCardAdapter);
		            mViewPager.setPageTransformer(false, mCardShadowTransformer);
		            mViewPager.setOffscreenPageLimit(1);
		            mViewPager.setCurrentItem(0);
			        mCardShadowTransformer.enableScaling(true);
		            
		        }
		        else
		        {
			        // Each listed subscription state, including canceled, refunded, unknown and
			        // expired overdue, shows the subscriber card. Any other value, null included,
			        // falls to the else branch and finishes the activity.
			        if (purchaseInfo == PurchaseInfo.SUBSCRIBED_PREMIUM || 
			    			purchaseInfo == PurchaseInfo.SUBSCRIBED_PREMIUM_TRIAL ||
			    			purchaseInfo == PurchaseInfo.SUBSCRIBED_PREMIUM_CANCELED || 
			    			purchaseInfo == PurchaseInfo.SUBSCRIBED_PREMIUM_REFUNDED || 
			    			purchaseInfo == PurchaseInfo.SUBSCRIBED_PREMIUM_UNKNOWN || 
			    			purchaseInfo == PurchaseInfo.SUBSCRIBED_PREMIUM_EXPIRED_OVERDUE
			    			)
			    	{
		        		String header = __SELF__.getResources().getString(R.string.premium_info_subscriber_a); // HEADER
			        	
				        mCardAdapter = new CardPagerAdapter(CardItemMode.OwnPremiumSubscription);
				        mCardShadowTransformer = new ShadowTransformer(mViewPager, mCardAdapter);
		        		
				        // SET DATA COMPONENTS FOR CARD VIEW
			    	    try
			    	    {
			    	    	// Details are read only when the lookup returns a tuple whose
			    	    	// purchasedResult is YES; otherwise the placeholders remain. An
			    	    	// exception in the lookup or in the conversions is only logged. Any
			    	    	// text set before the throw keeps its new value, so the price can be
			    	    	// filled while the currency stays empty.
			    	    	SkuInfoAndPurchaseStateTuple premuimSubscripMonthlyTuple = getProductDetailsForSku("com.telmevik.floatingnotekeeper.premium02subscrip");
			    	    	if(premuimSubscripMonthlyTuple != null && premuimSubscripMonthlyTuple.purchasedResult == PurchasedResult.YES)
			    	    	{
			    	    		SkuPriceText = premuimSubscripMonthlyTuple.skuInfo.getSkuDetails().getPrice(); // PRICE VALUE
			    	    		// Converts the ISO 4217 currency code to its short display name.
			    	    		currencyText = CommonUtils.transformCurrencyCodeISO4217toCurrencyDetails(premuimSubscripMonthlyTuple.skuInfo.getPriceCurrencyCode()).currencyNameShort;
			    	    		SkuIntervalText = CommonUtils.translatePaymentPerio(
			    	    				premuimSubscripMonthlyTuple.skuInfo.getSkuDetails().getSubscriptionPeriod(),
			    	    				OwnPremiumActivity.this);
			    	    	}
			    	    	else
			    	    	{
			    	    		System.err.println("OwnPremiumActivity, unable to update variables from purchase info: skuDetails is NULL or not really purchased?!" + DataSetVolatile.DEBUG_PRINT_OBJECT_JSON(premuimSubscripMonthlyTuple));
			    	    	}
			    	    }
			    	    catch (Exception e)
			    	    {
			    	    	System.err.println("OwnPremiumActivity, unable to update variables from purchase info: " + e.getMessage());
			    	    }
			        	
			        	String body = __SELF__.getResources().getString(R.string.premium_info_subscriber_b);
			        	// Example: with no details read, the price line ends with "<?>" followed
			        	// by a space and an empty currency, and the interval line ends with "<?>".
			        	body = body + " " + MARKET_SUBS_VALID_SINCE; 

			        	String price = __SELF__.getResources().getString(R.string.premium_info_subscriber_c_NORMAL_PRICE); //  Subs costs
			        	price = price + " " + SkuPriceText + " " + currencyText;
			        	
			        	String interval_OPTIONAL_IfValid = __SELF__.getResources().getString(R.string.premium_info_subscriber_d); //  Subs interval
			        	interval_OPTIONAL_IfValid = interval_OPTIONAL_IfValid + " " + SkuIntervalText;
			        	
			        	String footer_OPTIONAL_IfValid = __SELF__.getResources().getString(R.string.premium_info_subscriber_footer_x1);
			        	// The footer interleaves three resource fragments with the marketplace
			        	// name, which appears twice.
			        	footer_OPTIONAL_IfValid = footer_OPTIONAL_IfValid + " " + PlSubs_MarketPlace + " " + __SELF__.getResources().getString(R.string.premium_info_subscriber_footer_x2) + " " + PlSubs_MarketPlace + " " + __SELF__.getResources().getString(R.string.premium_info_subscriber_footer_x3);
			        	
						// FINALLY ADD SUBSCR CARD
			        	mCardAdapter.addCardItem(new CardItem(
			        			header,
			        			body,
					    		price, // COSTS SUBS
					    		interval_OPTIONAL_IfValid, // INTERVAL SUBS
			        			footer_OPTIONAL_IfValid));
		        		
			        	
			            mViewPager.setAdapter(mCardAdapter);
			            mViewPager.setPageTransformer(false, mCardShadowTransformer);
			            mViewPager.setOffscreenPageLimit(1);
			            mViewPager.setCurrentItem(0);
				        mCardShadowTransformer.enableScaling(true);
			    	}
			    	else
			    	{
						System.err.println("ERROR: INVALID PURCHASE INFO FOR THIS VIEW (EXPECT PREMIUM OWNER OR PREMIUM SUBSCRIBER, WAS: " + purchaseInfo + ")");
						// Closes the screen when the state matches neither branch, so no pager
						// adapter is ever set.
						__SELF__.finish();
		        	}
		        }
			}
	    }, 200);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_premium_owner_info);
		
		buttonDone = findViewById(R.id.buttonDone);
		buttonDone.setOnClickListener(new OnClickListener_O( this)
		{
			@Override
			public void onClick(View v)
			{
				activity.finish();
			}
		});
		
		// The pager must be found before the delayed step runs, because both branches pass it to
		// ShadowTransformer and set its adapter.
		mViewPager = findViewById(R.id.viewPager);

		// Reset here; the delayed step assigns a fresh adapter before attaching it to the pager.
		mCardAdapter = null;

		// WAIT UNTIL THE BILLING PROCESSOR SEEMS READY (AT MOST 5 RETRIES), THEN SET UP THE CARDS
		this.initViewsDelayedBillingInfo(5);
	}
}
