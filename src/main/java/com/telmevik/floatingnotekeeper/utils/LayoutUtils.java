package com.telmevik.floatingnotekeeper.utils;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

public abstract class LayoutUtils {


    /**
     * Logs every child that lacks an id before throwing, so one run reports all of them. It throws
     * Error, which a catch of Exception does not stop.
     */
    public static void checkConstraintLayoutAddedChildsHaveValidIds(ConstraintLayout l) {
        boolean found = false;
        //check all if not NO_ID set
        for (int i = 0 ; i < l.getChildCount(); i++){

            // View.NO_ID is -1, and any negative id is treated as missing.
            if (l.getChildAt(i).getId() < 0)
            {
                System.err.println("("+i+") CHILDREN HAS NO ID! THIS WILL RESULT IN A CRASH FOR CONSTRAINT_LAYOUT! : " + l.getChildAt(i).getClass() + " " + l.getChildAt(i).toString() + " id="+l.getChildAt(i).getId());
                found=true;
            }
        }

        if(found)
            throw new Error("AT LEAST ONE CHILDREN HAS NO ID! THIS WILL RESULT IN A CRASH FOR CONSTRAINT_LAYOUT!");
    }

    /**
     * Creates layout params with WRAP_CONTENT width and height.
     * Helpers for the LayoutParams parameter of .addView(View v, LayoutParams p) methods.
     * MATCH_PARENT: Use the full size of the parent.       WRAP_CONTENT: use the size of the content.
     * @return Simple, but useful layout params
     */
    public static ViewGroup.LayoutParams getFillParam_WRAP_WRAP(){
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    /**
     * Creates layout params with WRAP_CONTENT width and a height of 0.
     * NOTE: could be INVISIBLE if no other views wrap!
     * @return Simple, but useful layout params
     */
    public static ViewGroup.LayoutParams getFillParam_WRAP_0(){
        // A height of 0 only gets a size from the parent's rules, such as a weight or constraints;
        // otherwise the view stays zero high.
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
    }
    /**
     * Creates layout params with a width and height of 0.
     * NOTE: could be INVISIBLE if no other views wrap!
     * @return Simple, but useful layout params
     */
    public static ViewGroup.LayoutParams getFillParam_0_0(){
        return new ViewGroup.LayoutParams(0, 0);
    }

    /**
     * Creates layout params with MATCH_PARENT width and height.
     * @return Simple, but useful layout params
     */
    public static ViewGroup.LayoutParams getFillParam_MATCH_MATCH(){
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
    /**
     * Creates layout params with MATCH_PARENT width and WRAP_CONTENT height.
     * @return Simple, but useful layout params
     */
    public static ViewGroup.LayoutParams getFillParam_MATCH_WRAP(){
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    public static LinearLayout.LayoutParams getLinLayParam_WRAP_WRAP(){
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static LinearLayout.LayoutParams getLinLayParam_MATCH_WRAP(){
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static LinearLayout.LayoutParams getLinLayParam_WRAP_0(){
        // Height 0 is normally paired with a weight so LinearLayout shares out the leftover space.
        // This constructor leaves the weight at 0.
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
    }


    public static LinearLayout.LayoutParams getLinLayParam_0_0(){
        return new LinearLayout.LayoutParams(0, 0);
    }


    public static LinearLayout.LayoutParams getLinLayParam_MATCH_MATCH(){
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }





    /**
     * Built from plain params, so only width and height are copied; every constraint starts unset.
     */
    public static ConstraintLayout.LayoutParams getConstraintLayParam_MATCH_MATCH(){
        return  new ConstraintLayout.LayoutParams(getFillParam_MATCH_MATCH());
    }

    public static ConstraintLayout.LayoutParams getConstraintLayParam_WRAP_WRAP(){
        return  new ConstraintLayout.LayoutParams(getFillParam_WRAP_WRAP());
    }

    public static ConstraintLayout.LayoutParams getConstraintLayParam_WRAP_0(){
        return  new ConstraintLayout.LayoutParams(getFillParam_WRAP_0());
    }

    /**
     * In ConstraintLayout a 0 dimension means MATCH_CONSTRAINT, so the size comes from constraints
     * added later.
     */
    public static ConstraintLayout.LayoutParams getConstraintLayParam_0_0(){
        return  new ConstraintLayout.LayoutParams(getFillParam_0_0());
    }
}
