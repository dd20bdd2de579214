/*
 * Builds a star-rating dialog entirely in code from the settings its Builder gathered. When stars
 * are chosen, it reports the rating and then either hands the dialog to a threshold listener or
 * swaps its content in place for a feedback form. Colours are kept as resource ids and resolved
 * only when views are made, so each colour setter needs a real colour resource before the dialog
 * is built. The package-level column, row, addText and addButton helpers lay out both this dialog
 * and UpdateDialog.
 */
package com.dradano.orderserv.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

import com.dradano.orderserv.R;

/**
 * Asks for a star rating. Once stars are chosen, or "Never" is pressed, it is not to be shown
 * again ("show_never" in the "RatingDialog" preferences). A rating at or above THRESHOLD goes to
 * the cleared listener, one below it to the failed listener, or, with none set, to a feedback form.
 */
public class RatingDialog extends AppCompatDialog {

    public static final String PREFS = "RatingDialog";
    public static final String SHOW_NEVER = "show_never";
    /**
     * Compared with >=, so with whole stars a rating of 4 or 5 clears it and 1 to 3 does not.
     */
    public static final float THRESHOLD = 4;

    /**
     * Kept whole rather than copied, because onRated, showForm and openPlaystore read its fields
     * after construction.
     */
    private final Builder builder;

    private RatingDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        // Requested before setContentView, since window features must be set before content is
        // added.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = builder.context;
        LinearLayout root = column(context);
        addText(root, builder.title, color(builder.titleTextColor), 20);
        RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        // Whole-star steps, so each rating compares with THRESHOLD as a whole number of stars.
        ratingBar.setStepSize(1);
        ratingBar.setProgressTintList(ColorStateList.valueOf(color(builder.ratingBarColor)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(ratingBar, params);
        // fromUser is ignored, so a rating set from code triggers onRated just as a touch does;
        // the tests rely on this.
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> onRated(rating));
        LinearLayout buttons = row(root);
        addButton(buttons, context.getString(R.string.rating_never), color(builder.negativeButtonTextColor))
                .setOnClickListener(v -> {
                    // Marked before dismiss, so the choice is saved whichever way the dialog then
                    // closes.
                    showNever();
                    dismiss();
                });
        addButton(buttons, context.getString(R.string.rating_later), color(builder.positiveButtonTextColor))
                .setOnClickListener(v -> dismiss());
        setContentView(root);
    }

    private void onRated(float rating) {
        // For example, 4 stars gives cleared true and 3 stars gives false.
        boolean cleared = rating >= THRESHOLD;
        if (builder.ratingChanged != null) {
            builder.ratingChanged.onRatingSelected(rating, cleared);
        }
        // Marked before any listener runs, so any chosen rating, high or low, stops the dialog
        // from being offered again.
        showNever();
        // A cleared rating with no cleared listener does nothing more. A failed rating with no
        // failed listener falls back to the feedback form.
        if (cleared) {
            if (builder.thresholdCleared != null) {
                builder.thresholdCleared.onThreshold(this, rating, true);
            }
        } else if (builder.thresholdFailed != null) {
            builder.thresholdFailed.onThreshold(this, rating, false);
        } else {
            showForm();
        }
    }

    /**
     * Replaces the whole dialog content, dropping the rating views. The dialog stays open until
     * Cancel or a successful Submit.
     */
    private void showForm() {
        Context context = builder.context;
        LinearLayout root = column(context);
        addText(root, builder.formTitle, color(builder.titleTextColor), 20);
        EditText feedback = new EditText(context);
        feedback.setHint(builder.formHint);
        root.addView(feedback);
        LinearLayout buttons = row(root);
        addButton(buttons, context.getString(R.string.cancel), color(builder.negativeButtonTextColor))
                .setOnClickListener(v -> dismiss());
        addButton(buttons, context.getString(R.string.submit), color(builder.positiveButtonTextColor))
                .setOnClickListener(v -> {
                    String text = feedback.getText().toString().trim();
                    // Text of only whitespace counts as empty: the field shows the hint as its
                    // error, nothing is submitted and the dialog stays open.
                    if (text.isEmpty()) {
                        feedback.setError(builder.formHint);
                        return;
                    }
                    // With no submit listener, Submit still closes the dialog and the text is
                    // dropped.
                    if (builder.formSubmit != null) {
                        builder.formSubmit.onFormSubmitted(text);
                    }
                    dismiss();
                });
        setContentView(root);
    }

    private void showNever() {
        // apply writes in the background. Reads through the same SharedPreferences file and key
        // see the value at once, and PREFS and SHOW_NEVER are public so other code can read them.
        builder.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(SHOW_NEVER, true).apply();
    }

    /**
     * Resolves a Builder colour resource id against the builder's context each time a view is
     * made.
     */
    private int color(int colorRes) {
        return ContextCompat.getColor(builder.context, colorRes);
    }

    /**
     * Starts a VIEW intent for the configured store url from the given context. If no app can
     * handle it, the error is only logged at debug level and nothing else happens.
     */
    public void openPlaystore(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(builder.playstoreUrl)));
        } catch (ActivityNotFoundException e) {
            Log.d("RatingDialog", e.toString());
        }
    }

    static LinearLayout column(Context context) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // 24 dp converted to pixels. At density 2.0 that gives 48 px on the left, top and right,
        // and half of that, 24 px, at the bottom under the button row.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding / 2);
        return root;
    }

    static LinearLayout row(LinearLayout parent) {
        LinearLayout row = new LinearLayout(parent.getContext());
        // Buttons gather at the row's end, and each new button is placed after the ones already
        // added.
        row.setGravity(Gravity.END);
        parent.addView(row);
        return row;
    }

    static TextView addText(LinearLayout parent, String text, int color, int sizeSp) {
        TextView view = new TextView(parent.getContext());
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(sizeSp);
        // Bottom padding reuses the sp number as pixels: for example, 20 px under a 20 sp title.
        view.setPadding(0, 0, 0, sizeSp);
        parent.addView(view);
        return view;
    }

    static Button addButton(LinearLayout parent, String label, int color) {
        Button button = new Button(parent.getContext());
        button.setText(label);
        button.setTextColor(color);
        parent.addView(button);
        return button;
    }

    /**
     * Receives the dialog itself so the listener can act on it or dismiss it; thresholdCleared
     * says which side of THRESHOLD the rating fell on.
     */
    public interface RatingThresholdListener {
        void onThreshold(RatingDialog dialog, float rating, boolean thresholdCleared);
    }

    public interface RatingChangedListener {
        void onRatingSelected(float rating, boolean thresholdCleared);
    }

    public interface FormSubmitListener {
        void onFormSubmitted(String feedback);
    }

    /**
     * Any field left unset stays null or 0. Listeners and texts may stay null, but the colour ids
     * are resolved as resources and need real values.
     */
    public static class Builder {
        private final Context context;
        private String title;
        private int titleTextColor;
        private int positiveButtonTextColor;
        private int negativeButtonTextColor;
        private int ratingBarColor;
        private String formTitle;
        private String formHint;
        private String playstoreUrl;
        private RatingThresholdListener thresholdCleared;
        private RatingThresholdListener thresholdFailed;
        private RatingChangedListener ratingChanged;
        private FormSubmitListener formSubmit;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder titleTextColor(int colorRes) {
            this.titleTextColor = colorRes;
            return this;
        }

        public Builder positiveButtonTextColor(int colorRes) {
            this.positiveButtonTextColor = colorRes;
            return this;
        }

        public Builder negativeButtonTextColor(int colorRes) {
            this.negativeButtonTextColor = colorRes;
            return this;
        }

        public Builder ratingBarColor(int colorRes) {
            this.ratingBarColor = colorRes;
            return this;
        }

        public Builder formTitle(String formTitle) {
            this.formTitle = formTitle;
            return this;
        }

        public Builder formHint(String formHint) {
            this.formHint = formHint;
            return this;
        }

        public Builder playstoreUrl(String playstoreUrl) {
            this.playstoreUrl = playstoreUrl;
            return this;
        }

        public Builder onThresholdCleared(RatingThresholdListener listener) {
            this.thresholdCleared = listener;
            return this;
        }

        public Builder onThresholdFailed(RatingThresholdListener listener) {
            this.thresholdFailed = listener;
            return this;
        }

        public Builder onRatingChanged(RatingChangedListener listener) {
            this.ratingChanged = listener;
            return this;
        }

        /**
         * Sets the listener for the feedback form's Submit, which receives the trimmed, non-empty
         * text.
         */
        public Builder onRatingBarFormSumbit(FormSubmitListener listener) {
            this.formSubmit = listener;
            return this;
        }

        /**
         * Each call makes a new dialog that shares this Builder and reads it later.
         */
        public RatingDialog build() {
            return new RatingDialog(this);
        }
    }
}
