/*
 * Callback fired with the view whose search text was edited.
 */
package com.elvavia.approved.interfaces;

import android.view.View;

public interface EditSearchListener {
    void onTextEdit(View view);
}
