/*
 * Lays out an update prompt using RatingDialog's layout helpers: a title, a message, and Cancel
 * and Update buttons. Neither button dismisses the dialog itself. Each button only calls the
 * listener, which decides what to do and whether to close the dialog.
 */
package com.dradano.orderserv.util;

import android.content.Context;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

import com.dradano.orderserv.R;

/**
 * Says that an update is needed: Update hands the url to the listener, Cancel asks it to close.
 */
public class UpdateDialog extends AppCompatDialog {

    public UpdateDialog(Context context, String url, UpdateClickListener listener) {
        super(context);
        // Set before setContentView, since window features must come before content.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = RatingDialog.column(context);
        RatingDialog.addText(root, context.getString(R.string.update_title),
                ContextCompat.getColor(context, R.color.black), 20);
        RatingDialog.addText(root, context.getString(R.string.update_message),
                ContextCompat.getColor(context, R.color.grey_500), 16);
        LinearLayout buttons = RatingDialog.row(root);
        RatingDialog.addButton(buttons, context.getString(R.string.cancel),
                ContextCompat.getColor(context, R.color.grey_500)).setOnClickListener(v -> listener.onCancel());
        // Passes on the url given at construction unchanged, even if it is empty; the listener
        // decides what to do with it.
        RatingDialog.addButton(buttons, context.getString(R.string.update),
                ContextCompat.getColor(context, R.color.accent)).setOnClickListener(v -> listener.onUpdate(url));
        setContentView(root);
    }
}
