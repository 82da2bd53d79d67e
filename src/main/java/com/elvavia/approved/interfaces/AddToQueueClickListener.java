/*
 * Callback that receives a clicked view, a label and three text values for queueing.
 */
package com.elvavia.approved.interfaces;

import android.view.View;
import com.elvavia.approved.models.Label;

public interface AddToQueueClickListener {
    void addToQueue(View v, Label label, String dispBy, String pharm, String patient);
}
