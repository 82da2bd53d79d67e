/*
 * Callback with no arguments, invoked to print the whole queue.
 */
package com.elvavia.approved.interfaces;

public interface PrintQueueOnClickListener {
    void printQueue();
}
