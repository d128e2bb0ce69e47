/*
 * Binds the activity_splash layout's single version text view to a typed field. Both inflate
 * overloads inflate the layout and pass the root to bind, which looks up splashVersionText and
 * throws if it is absent, so a returned binding never holds a null view.
 */
package com.example.jrmouse.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.jrmouse.R;

public final class ActivitySplashBinding implements ViewBinding {

    @NonNull
    private final FrameLayout rootView;

    public final TextView splashVersionText;

    private ActivitySplashBinding(FrameLayout rootView, TextView splashVersionText) {
        this.rootView = rootView;
        this.splashVersionText = splashVersionText;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates unattached so the root itself is returned, then adds it to parent only when
        // asked; a null parent with attachToParent true fails at addView.
        View root = inflater.inflate(R.layout.activity_splash, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivitySplashBinding bind(@NonNull View rootView) {
        int id = R.id.splashVersionText;
        TextView splashVersionText = ViewBindings.findChildViewById(rootView, id);
        if (splashVersionText == null) {
            throw missingViewException(rootView, id);
        }

        // The cast requires the layout's top element to be a FrameLayout; any other root type
        // throws ClassCastException here.
        return new ActivitySplashBinding((FrameLayout) rootView, splashVersionText);
    }

    @NonNull
    private static NullPointerException missingViewException(@NonNull View rootView, int id) {
        // Builds, but does not throw, the error that names the missing id by its resource name.
        return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
