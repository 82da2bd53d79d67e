/*
 * Callback with no arguments, invoked when the user asks to see the items.
 */
package com.elvavia.approved.interfaces;

public interface ViewItemsClickListener {
    void viewItems();
}
