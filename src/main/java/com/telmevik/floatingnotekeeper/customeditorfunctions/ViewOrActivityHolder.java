package com.telmevik.floatingnotekeeper.customeditorfunctions;

import android.app.Activity;
import android.view.View;

/**
 * Class that is a definitive replace for View and Activity, so both an activity or a view is possible.
 *
 */
public class ViewOrActivityHolder{
    /**
     * Each constructor sets only one of these fields; the other stays null.
     */
    private Activity activity;
    private View v;

    public Activity getBackActivityOrNull()
    {
        return activity;
    }

    public View getBackViewOrNull()
    {
        return v;
    }


    /**
     * isActivity and isView are never both true, since a holder keeps only one reference.
     */
    public boolean isActivity()
    {
        return (this.activity!=null ? true:false);
    }

    public boolean isView()
    {
        return (this.v!=null ? true:false);
    }

    public ViewOrActivityHolder(Activity act)
    {
        this.activity = act;
    }
    public ViewOrActivityHolder(View view)
    {
        this.v = view;
    }

    // this assumes that the default recursive search algorithm finds ANY view in its tree. && so also ANY view in any grouped child(ren) container.
    // findViewById will ONLY search in the held view and its subviews, but NOT in parent views. (other trees)
    public <T extends View> T findViewById(int id){
        if(activity != null)
        {
            return activity.findViewById(id);
        }
        else
        {
            return v.findViewById(id);
        }
    }


}
