/*
 * Callback for a per-item SMS click, with the item and its list position.
 */
package com.elvavia.approved.interfaces;

import android.view.View;
import com.elvavia.approved.models.Drug_Model;

public interface IndividualSmsClickListener {
    void onSmsClick(View view, Drug_Model drug, int position);
}
