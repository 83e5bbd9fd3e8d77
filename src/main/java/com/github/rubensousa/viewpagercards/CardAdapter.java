package com.github.rubensousa.viewpagercards;

import androidx.cardview.widget.CardView;

/**
 * The Interface CardAdapter gives access to the CardView of each item and
 * {@link #getBaseElevation()} is used to scale the elevation.
 */
public interface CardAdapter {

    /**
     * The Constant MAX_ELEVATION_FACTOR.
     */
    int MAX_ELEVATION_FACTOR = 8;


    /**
     * Gets the base elevation.
     *
     * @return the base elevation to be set on all the {@link CardView} views
     */
    float getBaseElevation();


    /**
     * Gets the cardView at the given adapter position.
     *
     * @param position the position
     * @return the {@link CardView} or null if there is none
     */
    CardView getCardViewAt(int position);


    /**
     * Gets the count.
     *
     * @return the count of items in the adapter
     */
    int getCount();


}
