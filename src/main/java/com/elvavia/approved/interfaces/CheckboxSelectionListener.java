/*
 * Callback reporting that a queued drug item was checked or unchecked.
 */
package com.elvavia.approved.interfaces;

import com.elvavia.approved.models.Drug_Model;

public interface CheckboxSelectionListener {
    void onItemSelected(Drug_Model drug, boolean isSelected);
}
