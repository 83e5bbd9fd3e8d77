/*
 * Adjusts each ViewPager page as it scrolls. transformPage finds the CardView that the adapter
 * holds inside the page, then sets the card's elevation from how far the page is from the centre,
 * and its scale too when scaling is on. The adapter supplies both the cards and the base
 * elevation. enableScaling can be flipped at any time and takes effect on the next transform call.
 */
package com.github.rubensousa.viewpagercards;

import android.view.View;
import android.view.ViewParent;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

/**
 * Lifts the card in the middle of the pager: the nearer a card is to the centre, the higher its
 * elevation, up to CardAdapter.MAX_ELEVATION_FACTOR times the base, and, with scaling enabled,
 * the larger it is drawn.
 */
public class ShadowTransformer implements ViewPager.PageTransformer {

    private static final float SCALE_GAIN = 0.1f;

    private final CardAdapter mAdapter;
    private boolean mScalingEnabled;

    public ShadowTransformer(ViewPager viewPager, CardAdapter adapter) {
        mAdapter = adapter;
    }

    public void enableScaling(boolean enable) {
        mScalingEnabled = enable;
    }

    @Override
    public void transformPage(View page, float position) {
        CardView cardView = findCardOfPage(page);
        if (cardView == null) {
            return;
        }
        // position is 0 for the centred page and ±1 for a page one step away. nearness is 1 at the
        // centre, falls to 0 one page out and is clamped there; e.g. position -0.25 gives 0.75,
        // and position 2 gives 0.
        float nearness = Math.max(0f, 1f - Math.abs(position));
        float baseElevation = mAdapter.getBaseElevation();
        // elevation = base × (1 + (factor − 1) × nearness), so a card one page or more away gets
        // exactly the base, and the centred card gets base × factor.
        cardView.setCardElevation(baseElevation + baseElevation * (CardAdapter.MAX_ELEVATION_FACTOR - 1) * nearness);
        // With scaling on, the centred card is drawn at 1.1 and a card one page away at 1.0. With
        // scaling off, every card is reset to 1, which also undoes any earlier scale.
        float scale = mScalingEnabled ? 1f + SCALE_GAIN * nearness : 1f;
        cardView.setScaleX(scale);
        cardView.setScaleY(scale);
    }

    private CardView findCardOfPage(View page) {
        // Walks each adapter card up its parent chain; the card belongs to the page when the page
        // is the card itself or one of its ancestors. The cost grows with card count times view
        // depth, on every transform.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            CardView cardView = mAdapter.getCardViewAt(i);
            for (ViewParent v = cardView; v != null; v = v.getParent()) {
                if (v == page) {
                    return cardView;
                }
            }
        }
        // A page that holds none of the adapter's cards is left untouched by transformPage.
        return null;
    }
}
