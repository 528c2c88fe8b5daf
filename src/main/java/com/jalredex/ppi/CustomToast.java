/*
 * Shows a short toast whose view is inflated from toast_layout, with the message placed in that
 * layout's text view.
 */
package com.jalredex.ppi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class CustomToast {


    public static void showCustomToast(Context context, String message) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent because the view is handed to the Toast rather than attached to
        // a layout.
        View layout = inflater.inflate(R.layout.toast_layout, null);
        TextView text = layout.findViewById(R.id.text);
        text.setText(message);

        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
}
