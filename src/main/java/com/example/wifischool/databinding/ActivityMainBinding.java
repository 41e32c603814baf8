/*
 * Binds the main activity layout to typed fields for its two buttons, scroll view and text view.
 * inflate creates the layout's view and passes it to bind, which finds each view by id and builds
 * the binding, or throws naming the first view not found. getRoot returns the root, which bind
 * requires to be a CoordinatorLayout.
 */
package com.example.wifischool.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.wifischool.R;

public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final Button clearButton;

    @NonNull
    public final ScrollView scrollView;

    @NonNull
    public final Button startButton;

    @NonNull
    public final TextView wifiInfoText;

    private ActivityMainBinding(@NonNull CoordinatorLayout rootView,
            @NonNull Button clearButton, @NonNull ScrollView scrollView,
            @NonNull Button startButton, @NonNull TextView wifiInfoText) {
        this.rootView = rootView;
        this.clearButton = clearButton;
        this.scrollView = scrollView;
        this.startButton = startButton;
        this.wifiInfoText = wifiInfoText;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached and added by hand below; when attachToParent is true, parent must be
        // non-null or addView fails.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Each required view is looked up in turn; the first missing one is reported.
        int id;
        // Any break leaves the block past the return, with id still holding the view that was not
        // found.
        missingId: {
            id = R.id.clear_button;
            Button clearButton = ViewBindings.findChildViewById(rootView, id);
            if (clearButton == null) {
                break missingId;
            }

            id = R.id.scroll_view;
            ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) {
                break missingId;
            }

            id = R.id.start_button;
            Button startButton = ViewBindings.findChildViewById(rootView, id);
            if (startButton == null) {
                break missingId;
            }

            id = R.id.wifi_info_text;
            TextView wifiInfoText = ViewBindings.findChildViewById(rootView, id);
            if (wifiInfoText == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the given root is not a CoordinatorLayout.
            return new ActivityMainBinding((CoordinatorLayout) rootView, clearButton, scrollView,
                    startButton, wifiInfoText);
        }
        // getResourceName gives the full "package:type/entry" name of the missing id for the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
