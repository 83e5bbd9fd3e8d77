/*
 * Shows a screen whose floating button opens this app's store listing. A click first tries a
 * market: URI, which a store app handles. If no activity can handle it, the same listing is opened
 * through its https web address instead. Both requests use the same flags, so the listing opens in
 * its own task and leaves no history entry once the user leaves it. The click handler is an
 * anonymous subclass of the inner abstract listener, which only stores the activity passed to it.
 */
package com.telmevik.floatingnotekeeper.view.supportme;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telmevik.floatingnotekeeper.MyAppCompatActivity;
import com.telmevik.floatingnotekeeper.R;

@Deprecated
public class SupportmeActivity extends MyAppCompatActivity {

    static final String BUY_ME_A_COFFEE = "https://www.buymeacoffee.com/example";
    static final String PACKAGE_NAME_PLAYSTORE = "com.example.floatingnotekeeper";
    static final String PLAYSTORE_MARKET = "market://details?id=";
    static final String PLAYSTORE_MARKET_ALTERNATIVE = "https://play.google.com/store/apps/details?id=";


    private FloatingActionButton floatingActionButtonPlaystore;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._unused_content_supportme);
        floatingActionButtonPlaystore = findViewById(R.id.floatingActionButtonPlaystore);
        floatingActionButtonPlaystore.setOnClickListener(new OnClickListener_SUP(this) {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(PLAYSTORE_MARKET + PACKAGE_NAME_PLAYSTORE);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY drops the store screen from the back stack once the user leaves it,
                // and NEW_DOCUMENT with MULTIPLE_TASK starts it in a separate task.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // No Play Store app installed: fall back to the web page
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(PLAYSTORE_MARKET_ALTERNATIVE + PACKAGE_NAME_PLAYSTORE));
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(i);
                }
            }
        });
    }


    abstract class OnClickListener_SUP implements View.OnClickListener {
        SupportmeActivity supportMeActivity;

        public OnClickListener_SUP(SupportmeActivity supportMeActivity) {
            this.supportMeActivity = supportMeActivity;
        }

    }

}
