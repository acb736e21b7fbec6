/*
 * Lets a caller hear when a pay task registers its app and when it finishes.
 */
package com.brimera.MicroClassPhone.pay;

public interface  PayCallback {
    void onRegistered();
    void onFinished();
}
