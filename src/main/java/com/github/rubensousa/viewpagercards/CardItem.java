/*
 * Holds the texts and click listeners for one premium card, in one of three shapes chosen by which
 * constructor is called: a shop offer, a lifetime owner card or a subscription owner card. The
 * constructor fixes the mode, and each getter checks that mode first and throws a RuntimeException
 * when its field belongs to another shape. Fields that the chosen mode does not use stay null.
 * Callers must therefore read getmMode before they pick which getters to call, as
 * CardPagerAdapter.bind does.
 */
package com.github.rubensousa.viewpagercards;

import android.view.View;

public class CardItem {
    /**
     * Every constructor overwrites this null, and nothing changes it afterwards, so an item's mode
     * is fixed for its lifetime.
     */
    private CardItemMode mMode = null;
    // ShopCard:
    private String mTitle;
    private String mText;
    private String mButtonText;
    private View.OnClickListener mButtonOnClickListener;

    /**
     * Only the deprecated constructor stores a value here, and no getter returns it because
     * getAlternateOnClickListener always throws.
     */
    private View.OnClickListener mButtonAlternateOnClickListener;

    // OwnPremiumSubscription:
    private String textA_subheadlineTrialOrReal;
    private String textB_validTill;
    private String textC_CurrentPrice;
    private String textD_CurrentPricingPeriod;

    // OwnPremiumLifetime + Subscription:
    private String footerText;

    /**
     * OwnPremiumLifetime
     */
    public CardItem(String footerText) // FOR OwnPremiumLifetime ONLY!
    {
        // The title, text, button and subscription fields stay null, and their getters throw for
        // this mode.
        this.footerText = footerText;
        mMode = CardItemMode.OwnPremiumLifetime;
    }

    /**
     * ShopCard
     */
    public CardItem(String title, String text, String buttonText, View.OnClickListener buttonOnClickListener) {
        mTitle = title;
        mText = text;
        mButtonText = buttonText;
        mButtonOnClickListener = buttonOnClickListener;
        mButtonAlternateOnClickListener = null; // Unused in this case!
        // ShopPremium is the only mode under which getTitle, getText, getButtonText and
        // getOnClickListener return values, and it is the only mode whose getFooterText throws.
        mMode = CardItemMode.ShopPremium;
    }

    /**
     * ShopCard with an alternate button listener
     */
    @Deprecated
    public CardItem(String title, String text, String buttonText, View.OnClickListener buttonOnClickListener, View.OnClickListener buttonAlternateOnClickListener) {
        mTitle = title;
        mText = text;
        mButtonText = buttonText;
        mButtonOnClickListener = buttonOnClickListener;
        mButtonAlternateOnClickListener = buttonAlternateOnClickListener;
        // Unused matches no getter's guard, so every getter throws for this item, and
        // CardPagerAdapter.bind rejects it as an unknown mode.
        mMode = CardItemMode.Unused; // NOT SUPPORTED AT THE MOMENT
    }


    /**
     * OwnPremiumSubscription
     */
    public CardItem(String textA_subheadlineTrialOrReal, String textB_validTill, String textC_CurrentPrice, String textD_CurrentPricingPeriod, String footerText) {
        // Five Strings here and the ShopCard constructor's five parameters can both accept five
        // null literals, so such a call does not compile without casts.
        this.textA_subheadlineTrialOrReal = textA_subheadlineTrialOrReal;
        this.textB_validTill = textB_validTill;
        this.textC_CurrentPrice = textC_CurrentPrice;
        this.textD_CurrentPricingPeriod = textD_CurrentPricingPeriod;
        this.footerText = footerText;
        mMode = CardItemMode.OwnPremiumSubscription;
    }

    /**
     * Used by CardPagerAdapter
     */
    public CardItemMode getmMode() {
        // bind switches on this value before calling any mode-specific getter, which keeps the
        // guarded getters from throwing.
        return mMode;
    }

    /**
     * ShopCard getter
     */
    public String getText() {
        if (mMode == CardItemMode.ShopPremium) {
            return mText;
        } else {
            // For example, getText on an item built with only a footer text has mode
            // OwnPremiumLifetime, fails this check and throws.
            throw new RuntimeException("CardItem --- WRONG MODE ACCESS --- You shouldn't get here!");
        }
    }

    /**
     * ShopCard getter
     */
    public String getTitle() {
        if (mMode == CardItemMode.ShopPremium) {
            return mTitle;
        } else {
            throw new RuntimeException("CardItem --- WRONG MODE ACCESS --- You shouldn't get here!");
        }
    }

    /**
     * ShopCard getter
     */
    public String getButtonText() {
        if (mMode == CardItemMode.ShopPremium) {
            return mButtonText;
        } else {
            throw new RuntimeException("CardItem --- WRONG MODE ACCESS --- You shouldn't get here!");
        }
    }

    /**
     * ShopCard getter
     */
    public View.OnClickListener getOnClickListener() {
        if (mMode == CardItemMode.ShopPremium) {
            return mButtonOnClickListener;
        } else {
            throw new RuntimeException("CardItem --- WRONG MODE ACCESS --- You shouldn't get here!");
        }
    }

    /**
     * Not supported; always throws.
     */
    @Deprecated
    public View.OnClickListener getAlternateOnClickListener() {
        // This throws whatever the mode is, so a stored alternate listener can never be read back.
        throw new RuntimeException("CardItem --- UNUSED");
    }

    /**
     * OwnPremiumSubscription getter
     */
    public String getTextA_subheadlineTrialOrReal() {
        // Only items built with the five-String constructor pass this check.
        if (mMode == CardItemMode.OwnPremiumSubscription) {
            return textA_subheadlineTrialOrReal;
        } else {
            throw new RuntimeException("CardItem --- WRONG MODE ACCESS --- You shouldn't get here!");
        }
    }

    /**
     * OwnPremiumSubscription getter
     */
    public String getTextB_validTill() {
        if (mMode == CardItemMode.OwnPremiumSubscription) {
            return textB_validTill;
        } else {
            throw new RuntimeException("CardItem --- WRONG MODE ACCESS --- You shouldn't get here!");
        }
    }

    /**
     * OwnPremiumSubscription getter
     */
    public String getTextC_CurrentPrice() {
        if (mMode == CardItemMode.OwnPremiumSubscription) {
            return textC_CurrentPrice;
        } else {
            throw new RuntimeException("CardItem --- WRONG MODE ACCESS --- You shouldn't get here!");
        }
    }

    /**
     * OwnPremiumSubscription getter
     */
    public String getTextD_CurrentPricingPeriod() {
        if (mMode == CardItemMode.OwnPremiumSubscription) {
            return textD_CurrentPricingPeriod;
        } else {
            throw new RuntimeException("CardItem --- WRONG MODE ACCESS --- You shouldn't get here!");
        }
    }

    /**
     * Lifetime + Subscription
     */
    public String getFooterText() {
        // Both owner modes carry a footer, while shop and Unused items throw here.
        if (mMode == CardItemMode.OwnPremiumLifetime || mMode == CardItemMode.OwnPremiumSubscription) {
            return footerText;
        } else {
            throw new RuntimeException("CardItem --- WRONG MODE ACCESS --- You shouldn't get here!");
        }
    }
}
