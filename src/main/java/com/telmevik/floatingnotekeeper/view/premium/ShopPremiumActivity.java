/*
 * Shows a premium shop screen with five swipeable offer cards, a subscribe button, a details icon
 * and a line of trial text. Every card button and the two dialog buttons lead to one of two
 * listener factories, and each listener checks the shared premium flag from DataSetVolatile before
 * starting a purchase through the inherited activity methods. The details dialog and the delayed
 * trial text both read product data through getProductDetailsForSku. The trial text waits on
 * repeated 200 ms handler posts until billing looks ready or the retry budget runs out. A
 * completed purchase closes the screen.
 */
package com.telmevik.floatingnotekeeper.view.premium;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.github.rubensousa.viewpagercards.CardItem;
import com.github.rubensousa.viewpagercards.CardPagerAdapter;
import com.github.rubensousa.viewpagercards.ShadowTransformer;
import com.telmevik.floatingnotekeeper.MyAppCompatActivity;
import com.telmevik.floatingnotekeeper.R;
import com.telmevik.floatingnotekeeper.appdata.DataSetVolatile;
import com.telmevik.floatingnotekeeper.appdata.SkuInfoAndPurchaseStateTuple;
import com.telmevik.floatingnotekeeper.utils.CommonUtils;

import games.moisoni.google_iab.models.PurchaseInfo;
import games.moisoni.google_iab.models.SkuInfo;

import java.util.List;

/**
 * Purchase, billing-readiness and product lookups are inherited from MyAppCompatActivity; this
 * class only builds views and routes clicks to them.
 */
public class ShopPremiumActivity extends MyAppCompatActivity {
	
	private ViewPager mViewPager;
    private CardPagerAdapter mCardAdapter;
    private ShadowTransformer mCardShadowTransformer;
    private ImageButton imageButtonDetails;
    /**
     * Assigned only when the delayed trial-info runnable finally runs, not in onCreate, so it
     * stays null until then.
     */
    private TextView premiumSubscribeAlternateTextTrialInfo;
    private Button buttonAlternateSubscribe;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_premium_b);
		
		// Starts the billing wait first, so the polling runs while the views below are being set
		// up. With 20 retries the runnable can run up to 21 times, 200 ms apart, which is about
		// 4.2 seconds before the text is filled in anyway.
		showTrialInfoDelayed(20);
		
		imageButtonDetails = findViewById(R.id.imageButtonDetails);
		// The listener stores this activity, so the private dialog method can be reached through
		// its activity field.
		imageButtonDetails.setOnClickListener(new OnClickListener_S(this) {
			@Override
			public void onClick(View v) {
				activity.showPricingDetailsMessage();
			}
		});
				
		buttonAlternateSubscribe = findViewById(R.id.premiumSubscribeAlternateButton);
		buttonAlternateSubscribe.setOnClickListener(getBtnActionListener_SubscribePremium());   
		
		mViewPager = findViewById(R.id.viewPager);

        mCardAdapter = new CardPagerAdapter();
        mCardShadowTransformer = new ShadowTransformer(mViewPager, mCardAdapter);

        // All five cards share the lifetime-purchase action; they differ only in their strings,
        // and some button labels are reused across cards.
        mCardAdapter.addCardItem(new CardItem(
        		getResources().getString(R.string.lbl_premium_card_1_title), 
        		getResources().getString(R.string.lbl_premium_card_1_body), 
        		getResources().getString(R.string.lbl_premium_card_3_buttontext), 
        		getBtnActionListener_BuyPremiumLifetime()));
        
        mCardAdapter.addCardItem(new CardItem(
        		getResources().getString(R.string.lbl_premium_card_a_title), 
        		getResources().getString(R.string.lbl_premium_card_a_body), 
        		getResources().getString(R.string.lbl_premium_card_1_buttontext), 
        		getBtnActionListener_BuyPremiumLifetime()));

        mCardAdapter.addCardItem(new CardItem(
        		getResources().getString(R.string.lbl_premium_card_2_title), 
        		getResources().getString(R.string.lbl_premium_card_2_body), 
        		getResources().getString(R.string.lbl_premium_card_2_buttontext), 
        		getBtnActionListener_BuyPremiumLifetime()));
        
        mCardAdapter.addCardItem(new CardItem(
        		getResources().getString(R.string.lbl_premium_card_b_title), 
        		getResources().getString(R.string.lbl_premium_card_b_body), 
        		getResources().getString(R.string.lbl_premium_card_3_buttontext), 
        		getBtnActionListener_BuyPremiumLifetime()));
        
        mCardAdapter.addCardItem(new CardItem(
        		getResources().getString(R.string.lbl_premium_card_3_title), 
        		getResources().getString(R.string.lbl_premium_card_3_body), 
        		getResources().getString(R.string.lbl_premium_card_1_buttontext), 
        		getBtnActionListener_BuyPremiumLifetime()));

        mViewPager.setAdapter(mCardAdapter);
        mViewPager.setPageTransformer(false, mCardShadowTransformer);
        // Four offscreen pages plus the current one cover all five cards, so every card stays
        // built and the shadow transformer can scale the neighbours.
        mViewPager.setOffscreenPageLimit(4);
        
        // With indices 0 to 4, index 2 opens on the middle card, leaving two cards to swipe to on
        // each side.
        mViewPager.setCurrentItem(2);
        // Scaling is enabled only after the adapter and transformer are attached to the pager.
        mCardShadowTransformer.enableScaling(true);
           
	}	
	
	/**
	 * Each call builds a new listener; the shop button and the dialog's subscribe button both use
	 * it.
	 */
	private  OnClickListener_S getBtnActionListener_SubscribePremium() {
		return new OnClickListener_S(this) {
		@Override
		public void onClick(View v) {
			//already premium?
			if (DataSetVolatile.get().ownPremium()) {
				CommonUtils.showToast(
						getResources().getString(R.string.toast_already_premium),
						CommonUtils.OK_GREEN,
						ShopPremiumActivity.this);
				// An existing premium owner gets a toast and the shop closes instead of starting a
				// second purchase.
				activity.finish();
				return;
			}
			//not premium 
			try {
				//purchase/subscribe
				activity.purchaseSubscribePremium(ShopPremiumActivity.this);
			} catch (Exception e) {
				// The failure toast appends the exception class and message to the reload hint,
				// for example "IllegalStateException:..." on a new paragraph, and keeps the screen
				// open so the user can retry.
				CommonUtils.showToast(
						getResources().getString(R.string.toast_please_try_to_reload_and_try_again)
						+ "\n\n(" + e.getClass().getSimpleName() + ":" + e.getLocalizedMessage() + ")",
						CommonUtils.OK_GREEN,
						ShopPremiumActivity.this);
			}
		}
	}; 
	}
	
	/**
	 * Same premium guard as the subscribe listener, but the lifetime purchase call is not wrapped
	 * in a try block here.
	 */
	private  OnClickListener_S getBtnActionListener_BuyPremiumLifetime() {
		return new OnClickListener_S(this) {
		@Override
		public void onClick(View v) {
			//already premium?
			if (DataSetVolatile.get().ownPremium()) {
				CommonUtils.showToast(
						getResources().getString(R.string.toast_already_premium),
						CommonUtils.OK_GREEN,
						ShopPremiumActivity.this);
				activity.finish();
				return;
			}
			//not premium 
			//purchase
			activity.purchasePremium(ShopPremiumActivity.this);
		}
	}; 
	}
		
	/**
	 * Builds one message with three paragraphs separated by blank lines: lifetime price,
	 * subscription trial and price, then the note about continuing the licence. It then shows it
	 * in a scrollable dialog.
	 */
	private void showPricingDetailsMessage() {
		SkuInfoAndPurchaseStateTuple skuDetails = getProductDetailsForSku("com.telmevik.floatingnotekeeper.premium01");
		StringBuilder premiumDetailsBuilder = new StringBuilder(); 
		premiumDetailsBuilder.append(getResources().getString(R.string.dialog_pricing_premium_details_text_lifetimepurchase));
		premiumDetailsBuilder.append("\n");		
		if (skuDetails != null) {
			// The lifetime line joins product title, price and the short currency name from the
			// ISO 4217 code, separated by spaces.
			String skuPrice = skuDetails.skuInfo.getTitle() + " " + skuDetails.skuInfo.getPrice();			
			premiumDetailsBuilder.append(
					skuPrice 
					+ " " + CommonUtils.transformCurrencyCodeISO4217toCurrencyDetails(skuDetails.skuInfo.getPriceCurrencyCode()).currencyNameShort);
			premiumDetailsBuilder.append("\n");
		} else {
			premiumDetailsBuilder.append(
					getResources().getString(R.string.dialog_unable_to_load_info));
			premiumDetailsBuilder.append("\n");
		}
		
		premiumDetailsBuilder.append("\n");
		premiumDetailsBuilder.append(
				getResources().getString(R.string.dialog_pricing_premium_details_text_subscription));
		premiumDetailsBuilder.append("\n");
		
		// The same local is reused for the subscription product, so each paragraph falls back to
		// the unable-to-load text on its own.
		skuDetails = getProductDetailsForSku("com.telmevik.floatingnotekeeper.premium02subscrip");
		
		if (skuDetails != null) {
			// The trial line is added only when the product reports a real trial period, as judged
			// by hasTrialPeriod.
			if (hasTrialPeriod(skuDetails.skuInfo)) {
				premiumDetailsBuilder.append(
						getResources().getString(R.string.lbl_shop_alternate_subscription_trial_info)
							+ " "
							+ CommonUtils.translatePaymentPerio(skuDetails.skuInfo.getFreeTrialPeriod(), this));
				premiumDetailsBuilder.append("\n");
			}
			premiumDetailsBuilder.append(
					getResources().getString(R.string.premium_info_subscriber_c_NORMAL_PRICE) 
					+ " " 
					+ skuDetails.skuInfo.getPrice()
					+ " " 
					+ CommonUtils.transformCurrencyCodeISO4217toCurrencyDetails(skuDetails.skuInfo.getPriceCurrencyCode()).currencyNameShort
					+ " " 
					+ getResources().getString(R.string.premium_info_subscriber_d) 
					+ " " 
					+ CommonUtils.translatePaymentPerio(skuDetails.skuInfo.getSubscriptionPeriod(), this)
					);
			premiumDetailsBuilder.append("\n");
		} else {
			premiumDetailsBuilder.append(
					getResources().getString(R.string.dialog_unable_to_load_info));
			premiumDetailsBuilder.append("\n");
		}
		
		premiumDetailsBuilder.append("\n");
		// The closing paragraph puts the market_place string between two halves of one sentence.
		premiumDetailsBuilder.append(
				getResources().getString(R.string.premium_info_owner_continue_license_x1) 
				+ " " 
				+ getResources().getString(R.string.market_place) 
				+ " " 
				+ getResources().getString(R.string.premium_info_owner_continue_license_x2));
		premiumDetailsBuilder.append("\n");
		String msg = premiumDetailsBuilder.toString();
		final String title = getResources().getString(R.string.dialog_pricing_premium_details_title);
		final String btnLifetimeText = getResources().getString(R.string.lbl_premium_general_buy_lifetime);
		final String btnInappSubscribe = getResources().getString(R.string.lbl_premium_general_buy_subscription);
		final String btnClose = getResources().getString(R.string.lbl_btn_back);
		// Kept in a final local so the anonymous dialog callbacks can reach the private listener
		// factories.
		final ShopPremiumActivity activity = this;
        MaterialStyledDialog materialStyledDialog = new MaterialStyledDialog.Builder(ShopPremiumActivity.this)
                .setTitle(title)
                .setDescription(msg)
                .setStyle(Style.HEADER_WITH_ICON)
                .setIcon(R.drawable.ic_shop)
                .setHeaderColor(R.color.colorAccent)
                .withDarkerOverlay(true)
                .setScrollable(true)
                .setPositiveText(btnLifetimeText)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // These listeners never read their view argument, so null is passed; the
                        // premium guard inside may finish the activity before the dialog is
                        // dismissed.
                        activity.getBtnActionListener_BuyPremiumLifetime().onClick(null);
                        dialog.dismiss();
                    }
                })
                .setNegativeText(btnInappSubscribe)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        activity.getBtnActionListener_SubscribePremium().onClick(null);
                        dialog.dismiss();
                    }
                })
                .setNeutralText(btnClose)
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .autoDismiss(true)
                .build();
        materialStyledDialog.show();
	}
	
	/**
	 * Base for the click listeners; it carries the activity so the anonymous subclasses can call
	 * its methods through the activity field.
	 */
	abstract class OnClickListener_S implements View.OnClickListener {
		ShopPremiumActivity activity;
		public OnClickListener_S(ShopPremiumActivity activity) {
			this.activity = activity;
		}
	}
	
	/**
	 * Returns false for a null trial period and for "", "0" or "null" in any letter case. Any
	 * other string counts as a trial.
	 */
	private boolean hasTrialPeriod(SkuInfo info) {
		return info.getFreeTrialPeriod() != null && !info.getFreeTrialPeriod().equalsIgnoreCase("")
				&& !info.getFreeTrialPeriod().equalsIgnoreCase("0")
				&& !info.getFreeTrialPeriod().equalsIgnoreCase("null");
	}
	
	/**
	 * recurse is the number of extra 200 ms waits allowed. When it reaches 0, the text is filled
	 * in whether or not billing is ready.
	 */
	private void showTrialInfoDelayed(int recurse) {
		new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
				// wait until billing is ready, at most "recurse" more times
				if (recurse > 0 && !isBillingProcessorSeemsReady()) {
					showTrialInfoDelayed(recurse - 1);	
				} else {
					initViewsDelayedBillingInfoAction();
				}
            }
            // Computes the trial text, then falls back to the layout's existing text marked with
            // "<?>" whenever real SKU data was not used.
            private void initViewsDelayedBillingInfoAction() {
				premiumSubscribeAlternateTextTrialInfo = (TextView) ShopPremiumActivity.this.findViewById(R.id.premiumSubscribeAlternateTextTrialInfo);
				String premiumSubscribeAlternateTextTrialInfoText = "";
				// Set to true only in the branch that builds text from an actual trial period; it
				// decides whether the fallback below replaces the computed text.
				boolean molGotRealInfosFromSku = false; 
				try {
					SkuInfoAndPurchaseStateTuple details = getProductDetailsForSku("com.telmevik.floatingnotekeeper.premium02subscrip");
					SkuInfo skuDetails = details.skuInfo;
					if (details == null) {
						System.err.println(
								ShopPremiumActivity.class.getSimpleName() + " : "
								+ "unable to get purchase information! Using default values / strings! "
								+ "skuDetails is NULL");
						premiumSubscribeAlternateTextTrialInfoText = "<?>";
					} else {
						// Without a trial the text reads "(0 days ...)". molGotRealInfosFromSku
						// stays false here, so the fallback below overwrites this string.
						if (!hasTrialPeriod(skuDetails)) {
							premiumSubscribeAlternateTextTrialInfoText = 
									"(" + "0" + " "  + getResources().getString(R.string.words_days) + " " + getResources().getString(R.string.lbl_shop_alternate_subscription_trial_info)
									+ ")"; 
						} else {
							molGotRealInfosFromSku = true; 
							System.out.println("skuInfo.getPriceCurrencyCode() " + skuDetails.getPriceCurrencyCode());
							System.out.println("skuInfo.getFreeTrialPeriod() " + skuDetails.getFreeTrialPeriod());
							// Shows the trial as a zero price, for example "(0 <currency> <label>
							// <period>)", using the currency of the subscription price and the
							// translated trial period.
							premiumSubscribeAlternateTextTrialInfoText = "("  
									+ "0" + " "
									+ CommonUtils.transformCurrencyCodeISO4217toCurrencyDetails(skuDetails.getPriceCurrencyCode()).currencyNameShort + " "
									+ getResources().getString(R.string.lbl_shop_alternate_subscription_trial_test_first_x) + " "
									+ CommonUtils.translatePaymentPerio(skuDetails.getFreeTrialPeriod(), ShopPremiumActivity.this)
									+ ")"; 
						}
					}
				} catch (Exception e) {
					// Any exception, including a failed lookup, is only printed. The flag stays
					// false, so the fallback text is used.
					System.err.println(
							ShopPremiumActivity.class.getSimpleName() + " : "
							+ "unable to get purchase information! Using default values / strings! "
							+ e.getMessage());
				}
				// The fallback keeps whatever text the layout already shows and appends " <?>". A
				// layout text "X" becomes "X <?>".
				if (!molGotRealInfosFromSku) {
					premiumSubscribeAlternateTextTrialInfoText = 
							premiumSubscribeAlternateTextTrialInfo.getText() 
							+ " " + "<?>"  
							;
				}
				premiumSubscribeAlternateTextTrialInfo.setText(premiumSubscribeAlternateTextTrialInfoText);
            }
		}, 200);
	}
	
	/**
	 * The premium check runs after the superclass handler, so it sees whatever state that handler
	 * recorded for these purchases.
	 */
	@Override
	public void onProductsPurchased(List<PurchaseInfo> details) {
		super.onProductsPurchased(details);
		if (DataSetVolatile.get().ownPremium()) {
			CommonUtils.showToast(
					getResources().getString(R.string.toast_premium_acquired),
					CommonUtils.OK_GREEN,
					ShopPremiumActivity.this);
		}
		// The shop closes after any purchase callback, with or without premium, so the toast
		// appears only when premium is now owned.
		finish();
	}

	
}
