/*
 * Receives the update dialog's two choices: update with its url, or cancel.
 */
package com.dradano.orderserv.util;

public interface UpdateClickListener {
    void onUpdate(String url);

    void onCancel();
}
