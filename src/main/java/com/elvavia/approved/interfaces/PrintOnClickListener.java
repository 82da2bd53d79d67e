/*
 * Callback for a print click, carrying the view, the label and the label's text fields as separate
 * values.
 */
package com.elvavia.approved.interfaces;

import android.view.View;
import com.elvavia.approved.models.Label;

public interface PrintOnClickListener {
    void onClick(View view, Label label, String instruction, String caution, String title, String dispBy, String pharm, String patient);
}
