/*
 * Inflates layout activity_access and keeps its root together with typed references to the submit
 * button and the activation-code field.
 */
package com.jalredex.ppi.databinding;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.textfield.TextInputEditText;
import com.jalredex.ppi.R;

/**
 * The view binding of layout activity_access, in the form view binding generates it.
 */
public final class ActivityAccessBinding {
    private final LinearLayout rootView;
    public final AppCompatButton submitf;
    public final TextInputEditText userActivationCode;

    private ActivityAccessBinding(LinearLayout rootView, AppCompatButton submitf, TextInputEditText userActivationCode) {
        this.rootView = rootView;
        this.submitf = submitf;
        this.userActivationCode = userActivationCode;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityAccessBinding inflate(LayoutInflater inflater) {
        // The layout is inflated with no parent and attachToRoot false, so the caller must pass
        // getRoot() to setContentView.
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.activity_access, null, false);
        // Each child is found once here, and an id absent from the layout would leave its field
        // null.
        return new ActivityAccessBinding(root, root.findViewById(R.id.submitf), root.findViewById(R.id.user_activation_code));
    }
}
