/*
 * Callback reporting a click on a list item by its position alone.
 */
package com.elvavia.approved.interfaces;

public interface OnItemClickListener {
    void onItemClick(int position);
}
