/*
 * Callback reporting a click on a list row by its position only.
 */
package com.elvavia.approved.interfaces;

public interface RecyclerItemClickListener {
    void onClick(int position);
}
