/*
 * Shows the FAQ screen and wires its mail button to open a mailto link. The link is built from the
 * app's mail address resource, a fixed subject with the version text appended, and a fixed body,
 * and it goes to whatever activity can view it. The listener base class only stores the activity
 * handed to it.
 */
package com.telmevik.floatingnotekeeper.view.faq;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telmevik.floatingnotekeeper.MyAppCompatActivity;
import com.telmevik.floatingnotekeeper.R;

public class FaqActivity extends MyAppCompatActivity {
    // Parts of the mailto URL
    static final String MAIL_TO_URL_1 = "mailto:";
    /**
     * Query separators: the subject comes first after '?' and the body follows after '&', so this
     * joining order must be kept.
     */
    static final String MAIL_TO_URL_SUBJECT = "?subject=";
    static final String MAIL_TO_URL_BODY = "&body=";
    
    // Mail content: subject and body
    static final String MAIL_TO_URL_SUBJECT_C = "Question or feedback to Floating Notekeeper v";
    static final String MAIL_TO_URL_BODY_C = "Hello Alex, i wanted to ask a question or give feedback to your app: ...";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_faq);
        FloatingActionButton fabMail = findViewById(R.id.floatingActionButtonMail);
        fabMail.setOnClickListener(new FaqActivity.OnClickListener_FAQ(this) {
            @Override
            public void onClick(View v)
            {
                // Joins the scheme, address, subject plus version text, and body; because encode
                // returns its input, the subject and body go into the URI text as written.
                String addMailString = MAIL_TO_URL_1 + getResources().getString(R.string.mail) + MAIL_TO_URL_SUBJECT + encode(MAIL_TO_URL_SUBJECT_C) + "3.4.1" + MAIL_TO_URL_BODY + encode(MAIL_TO_URL_BODY_C);

                Intent i = new Intent(Intent.ACTION_VIEW);
                // NO_HISTORY keeps the started activity off the back stack once the user leaves
                // it, and MULTIPLE_TASK with NEW_DOCUMENT opens it as a separate task entry.
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                i.setData(Uri.parse(addMailString));

                startActivity(i);
            }
            // Returns the text unchanged; no URL encoding is applied
            private String encode(String subjectC)
            {
                return subjectC;
            }
        });
    }
    /**
     * Listener base that keeps the activity passed in; the mail listener above extends it
     * anonymously and reaches resources through the enclosing instance instead.
     */
    abstract class OnClickListener_FAQ implements View.OnClickListener
    {

        FaqActivity activity;

        public OnClickListener_FAQ(FaqActivity act)
        {
            activity = act;
        }
    }
}
