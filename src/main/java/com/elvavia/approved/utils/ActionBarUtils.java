/*
 * Replaces the support action bar's content with a custom horizontal row of three white labels:
 * print queue, a queue count built from text, and send SMS, each tied to a callback. The same text
 * is also set as the subtitle. Each call builds a new row, which replaces the previous custom
 * view.
 */
package com.elvavia.approved.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.elvavia.approved.interfaces.PrintQueueOnClickListener;
import com.elvavia.approved.interfaces.SmsClickListener;
import com.elvavia.approved.interfaces.ViewItemsClickListener;

public class ActionBarUtils {

    /**
     * The activity is cast to AppCompatActivity, so any other Activity throws ClassCastException.
     * If the action bar is null, the views are built but never shown.
     */
    public static void updateActionBarText(Activity activity, String text, PrintQueueOnClickListener printQueueOnClickListener, ViewItemsClickListener viewItemsClickListener) {
        // Get references
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();

        // Set left view programmatically
        LinearLayout actionBarLayout = new LinearLayout(activity.getApplicationContext());
        actionBarLayout.setOrientation(LinearLayout.HORIZONTAL);
        actionBarLayout.setGravity(Gravity.CENTER_VERTICAL);

        // Create left TextView programmatically
        TextView leftTextView = new TextView(activity.getApplicationContext());
        leftTextView.setText("Print Queue");
        leftTextView.setTextColor(Color.WHITE);
        // Padding is in pixels, not dp, so the 10-pixel gaps look narrower on denser screens.
        leftTextView.setPadding(10, 0, 10, 0);
        actionBarLayout.addView(leftTextView);
        leftTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printQueueOnClickListener.printQueue();
            }
        });


        // Create right TextView programmatically
        TextView rightTextView = new TextView(activity.getApplicationContext());

        // For example, text "3" shows "View items in queue: 3".
        rightTextView.setText("View items in queue: " + text);
        rightTextView.setTextColor(Color.WHITE);
        rightTextView.setPadding(10, 0, 10, 0);
        actionBarLayout.addView(rightTextView);
        rightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewItemsClickListener.viewItems();
            }
        });


        // Create SMS TextView programmatically
        TextView smsTextView = new TextView(activity.getApplicationContext());
        smsTextView.setText("Send SMS");
        smsTextView.setTextColor(Color.WHITE);
        smsTextView.setPadding(10, 0, 10, 0);
        actionBarLayout.addView(smsTextView);
        smsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SMS is reached only through the print-queue listener; if that object does not
                // also implement SmsClickListener, the tap does nothing.
                if (printQueueOnClickListener instanceof SmsClickListener) {
                    ((SmsClickListener) printQueueOnClickListener).sendSmsToQueue();
                }
            }
        });

        if (actionBar != null) {
            // setDisplayOptions with a single flag clears every other display option, so the title
            // and home options are turned off and only the custom row is shown.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(actionBarLayout);
            actionBar.setSubtitle(text);
        }


    }
}
