/*
 * Callback passing a view, a label and a type string so that label can be updated.
 */
package com.elvavia.approved.interfaces;

import android.view.View;
import com.elvavia.approved.models.Label;

public interface UpdateLabelListener {
    void updateLabel(View view, Label label, String type);
}
