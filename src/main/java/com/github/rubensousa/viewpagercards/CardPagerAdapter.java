/*
 * A ViewPager adapter that shows CardItem objects as CardView pages. addCardItem appends to two
 * parallel lists: the items and a slot for each page's CardView, which is filled when the page is
 * instantiated and cleared when it is destroyed. instantiateItem picks a layout from the adapter's
 * mode, then bind fills it from the item's own mode, so the two modes must agree for the looked-up
 * views to exist in that layout. The first card to be inflated sets the base elevation that
 * getBaseElevation reports, and every later card's maximum elevation is derived from it.
 */
package com.github.rubensousa.viewpagercards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.PagerAdapter;

import com.telmevik.floatingnotekeeper.R;

import java.util.ArrayList;
import java.util.List;

public class CardPagerAdapter extends PagerAdapter implements CardAdapter {

    /**
     * mData and mViews always have the same size, so one position indexes both.
     */
    private List<CardItem> mData;
    /**
     * A slot is null until its page is instantiated and again after destroyItem.
     */
    private List<CardView> mViews;
    /**
     * This stays 0 until the first card is inflated, then holds that card's elevation.
     */
    private float mBaseElevation;
    /**
     * The adapter's mode selects the layout for every page instantiated after it is set; it does
     * not affect how each item is bound.
     */
    private CardItemMode mCardItemMode;


    public CardPagerAdapter() {
        mData = new ArrayList<>();
        mViews = new ArrayList<>();
        // With no argument, the adapter inflates shop layouts.
        mCardItemMode = CardItemMode.ShopPremium;
    }

    /**
     * Change Layout for Instantiated Cards!
     */
    public CardPagerAdapter(CardItemMode _mode) {
        this.mCardItemMode = _mode;
        mData = new ArrayList<>();
        mViews = new ArrayList<>();
    }

    /**
     * Change future Layouts to Instantiated Cards!
     */
    public void setCardItemMode(CardItemMode _cardItemMode) {
        // Pages that already exist keep their layout; only later instantiateItem calls see the new
        // mode.
        this.mCardItemMode = _cardItemMode;
    }


    public void addCardItem(CardItem item) {
        // The null placeholder keeps mViews in step with mData, so getCardViewAt returns null
        // rather than failing for a page that was never instantiated.
        mViews.add(null);
        mData.add(item);
    }

    public float getBaseElevation() {
        return mBaseElevation;
    }

    public CardView getCardViewAt(int position) {
        // This returns null for pages that are not instantiated, and a position at or past
        // getCount throws IndexOutOfBoundsException.
        return mViews.get(position);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        switch (mCardItemMode) {
            case ShopPremium:
                return instantiateItem_ShopCard(container, position);
            case OwnPremiumLifetime:
                return instantiateItem_OwnPremiumLifetimeCard(container, position);
            case OwnPremiumSubscription:
                return instantiateItem_OwnPremiumSubscriptionCard(container, position);
            default:
                // For Unused or any other unmatched mode, no view is added to the container.
                System.err.println("ERROR: Unable to inflate this view!");
                return null;
        }
    }


    /**
     * Inflates the shop card for buying premium.
     */
    Object instantiateItem_ShopCard(ViewGroup container, int position) {
        // Inflating with attachToRoot false returns the card's own root, which is then added by
        // hand and returned, so isViewFromObject can match it by identity.
        View view = LayoutInflater.from(container.getContext())
                .inflate(R.layout.premium_card_view_adapter, container, false);

        container.addView(view);
        bind(mData.get(position), view);
        CardView cardView = view.findViewById(R.id.cardViewShop);

        // Only the first card inflated fixes the base: if its elevation is 2, every card gets a
        // maximum of 2 * 8 = 16, even when a later layout declares a different elevation.
        if (mBaseElevation == 0) {
            mBaseElevation = cardView.getCardElevation();
        }
        // This gives each card room to have its elevation scaled up to eight times the base
        // without going past its maximum.
        cardView.setMaxCardElevation(mBaseElevation * MAX_ELEVATION_FACTOR);
        // Storing the card lets getCardViewAt reach it while the page is alive.
        mViews.set(position, cardView);
        return view;
    }

    /**
     * Inflates the owner info card for lifetime premium.
     */
    Object instantiateItem_OwnPremiumLifetimeCard(ViewGroup container, int position) {
        // This follows the same steps as the shop card, with the lifetime owner layout and its
        // card id.
        View view = LayoutInflater.from(container.getContext())
                .inflate(R.layout.premium_card_view_adapter_ownerinfo, container, false);

        container.addView(view);
        bind(mData.get(position), view);
        CardView cardView = view.findViewById(R.id.cardViewOwn);

        if (mBaseElevation == 0) {
            mBaseElevation = cardView.getCardElevation();
        }
        cardView.setMaxCardElevation(mBaseElevation * MAX_ELEVATION_FACTOR);
        mViews.set(position, cardView);
        return view;
    }

    /**
     * Inflates the subscriber info card.
     */
    Object instantiateItem_OwnPremiumSubscriptionCard(ViewGroup container, int position) {
        // This follows the same steps as the shop card, with the subscriber layout and its card
        // id.
        View view = LayoutInflater.from(container.getContext())
                .inflate(R.layout.premium_cardview_subscriber_info, container, false);

        container.addView(view);
        bind(mData.get(position), view);
        CardView cardView = view.findViewById(R.id.cardViewSub);

        if (mBaseElevation == 0) {
            mBaseElevation = cardView.getCardElevation();
        }
        cardView.setMaxCardElevation(mBaseElevation * MAX_ELEVATION_FACTOR);
        mViews.set(position, cardView);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the root view that instantiateItem returned for this page.
        container.removeView((View) object);
        // Clearing the slot stops getCardViewAt from returning a card that has been removed from
        // the pager.
        mViews.set(position, null);
    }

    private void bind(CardItem item, View view) {
        // Binding goes by the item's mode, not the adapter's, so each item reaches only the
        // getters that its mode allows.
        CardItemMode mode = item.getmMode();
        switch (mode) {
            case ShopPremium:
                bind_shopCard(item, view);
                break;
            case OwnPremiumLifetime:
                bind_ownCard(item, view);
                break;
            case OwnPremiumSubscription:
                bind_subscribeCard(item, view);
                break;
            default:
                // Items built with the deprecated five-argument constructor carry Unused and end
                // up here.
                throw new RuntimeException("CardPagerAdapter --- Unknown CardItemMode : " + mode);
        }
    }

    private void bind_ownCard(CardItem item, View view) {
        TextView footerTextCardOwner = view.findViewById(R.id.cardBody2);
        // The lifetime owner card fills only its footer, the one field that mode carries.
        footerTextCardOwner.setText(item.getFooterText());
    }

    private void bind_subscribeCard(CardItem item, View view) {
        TextView cardSubheadlineTxt = view.findViewById(R.id.cardBodySubscriberA);
        // The four lines and the footer map one-to-one onto the subscription getters; every one of
        // them throws unless the item has OwnPremiumSubscription mode.
        cardSubheadlineTxt.setText(item.getTextA_subheadlineTrialOrReal());

        TextView cardValidPeriodTxt = view.findViewById(R.id.cardBodySubscriberB);
        cardValidPeriodTxt.setText(item.getTextB_validTill());

        TextView cardCurrentPriceTxt = view.findViewById(R.id.cardBodySubscriberC);
        cardCurrentPriceTxt.setText(item.getTextC_CurrentPrice());

        TextView cardCurrentPricePeriodTxt = view.findViewById(R.id.cardBodySubscriberD);
        cardCurrentPricePeriodTxt.setText(item.getTextD_CurrentPricingPeriod());

        TextView cardFooterTxt = view.findViewById(R.id.cardBodySubscriberFooter);
        cardFooterTxt.setText(item.getFooterText());
    }

    private void bind_shopCard(CardItem item, View view) {
        TextView titleTextView = view.findViewById(R.id.cardTitle);
        TextView contentTextView = view.findViewById(R.id.cardBody);
        titleTextView.setText(item.getTitle());
        contentTextView.setText(item.getText());

        Button cardButton = view.findViewById(R.id.cardButton);
        cardButton.setText(item.getButtonText());
        // The shop item's listener is attached directly, so the button's click goes to whatever
        // listener the item was built with.
        cardButton.setOnClickListener(item.getOnClickListener());
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity is enough because instantiateItem returns the inflated root itself as the
        // page's key object.
        return view == object;
    }

}
