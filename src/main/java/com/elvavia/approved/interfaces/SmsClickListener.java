/*
 * Callback with no arguments, invoked to send the queue by SMS.
 */
package com.elvavia.approved.interfaces;

public interface SmsClickListener {
    void sendSmsToQueue();
}
