/*
 * Stand-in for MaterialStyledDialogs (com.github.javiersantos.materialstyleddialogs), which no
 * registry serves. It shows a real dialog by handing on to material-dialogs: the header colour
 * becomes the title colour, the icon the dialog's icon, and the button callbacks get the
 * MaterialDialog. The header style and the animation are not drawn.
 */
package com.github.javiersantos.materialstyleddialogs;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Duration;
import com.github.javiersantos.materialstyleddialogs.enums.Style;

public class MaterialStyledDialog {

    private static final float DARKER_DIM_AMOUNT = 0.8f;

    private final MaterialDialog dialog;
    private final boolean darkerOverlay;

    private MaterialStyledDialog(MaterialDialog dialog, boolean darkerOverlay) {
        this.dialog = dialog;
        this.darkerOverlay = darkerOverlay;
    }

    public MaterialDialog show() {
        dialog.show();
        if (darkerOverlay && dialog.getWindow() != null) {
            dialog.getWindow().setDimAmount(DARKER_DIM_AMOUNT);
        }
        return dialog;
    }

    public static class Builder {
        private final Context context;
        private final MaterialDialog.Builder builder;
        private CharSequence description;
        private View customView;
        private boolean scrollable;
        private boolean darkerOverlay;

        public Builder(Context context) {
            this.context = context;
            this.builder = new MaterialDialog.Builder(context);
        }

        public Builder setTitle(CharSequence title) {
            builder.title(title);
            return this;
        }

        public Builder setDescription(CharSequence description) {
            this.description = description;
            return this;
        }

        public Builder setStyle(Style style) {
            return this;
        }

        public Builder setIcon(Integer iconRes) {
            builder.iconRes(iconRes);
            return this;
        }

        public Builder withDialogAnimation(Boolean animate, Duration duration) {
            return this;
        }

        public Builder setHeaderColor(int colorRes) {
            builder.titleColorRes(colorRes);
            return this;
        }

        public Builder withDarkerOverlay(Boolean darker) {
            this.darkerOverlay = darker;
            return this;
        }

        /**
         * In the library this flag makes the description scrollable; here it takes effect only
         * with a custom view, and a description on its own never scrolls.
         */
        public Builder setScrollable(Boolean scrollable) {
            this.scrollable = scrollable;
            return this;
        }

        public Builder setCustomView(View view) {
            this.customView = view;
            return this;
        }

        public Builder setPositiveText(CharSequence text) {
            builder.positiveText(text);
            return this;
        }

        public Builder setNegativeText(CharSequence text) {
            builder.negativeText(text);
            return this;
        }

        public Builder setNeutralText(CharSequence text) {
            builder.neutralText(text);
            return this;
        }

        public Builder onPositive(MaterialDialog.SingleButtonCallback callback) {
            builder.onPositive(callback);
            return this;
        }

        public Builder onNegative(MaterialDialog.SingleButtonCallback callback) {
            builder.onNegative(callback);
            return this;
        }

        public Builder onNeutral(MaterialDialog.SingleButtonCallback callback) {
            builder.onNeutral(callback);
            return this;
        }

        public Builder autoDismiss(Boolean dismiss) {
            builder.autoDismiss(dismiss);
            return this;
        }

        public MaterialStyledDialog build() {
            if (customView == null) {
                if (description != null) builder.content(description);
            } else {
                // material-dialogs takes no content beside a custom view: both go into one view
                LinearLayout body = new LinearLayout(context);
                body.setOrientation(LinearLayout.VERTICAL);
                if (description != null) {
                    TextView text = new TextView(context);
                    text.setText(description);
                    body.addView(text);
                }
                body.addView(customView);
                builder.customView(body, scrollable);
            }
            return new MaterialStyledDialog(builder.build(), darkerOverlay);
        }
    }
}
