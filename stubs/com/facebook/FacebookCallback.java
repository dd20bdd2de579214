/* Stand-in for the Facebook SDK's FacebookCallback (no Facebook service is reachable here). */
package com.facebook;

public interface FacebookCallback<T> {
    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
