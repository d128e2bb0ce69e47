/*
 * Binds the views of the activity_main layout to typed fields so callers reach them without
 * repeated lookups. Both inflate overloads inflate the layout and hand its root to bind, and a
 * caller holding an already inflated root can call bind directly. bind looks up seven views by
 * resource id and throws at the first one that is absent, so a returned binding holds every view
 * non-null. getRoot yields the root for the caller to install.
 */
package com.example.jrmouse.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.jrmouse.R;

public final class ActivityMainBinding implements ViewBinding {

    /**
     * Root of the inflated layout; bind casts the given view to FrameLayout, so a layout whose top
     * element is any other type fails there with a ClassCastException.
     */
    @NonNull
    private final FrameLayout rootView;

    public final TextView appVersionText;
    public final Button connectButton;
    public final LinearLayout connectionScreen;
    public final LinearLayout connectionsContainer;
    public final EditText serverInput;
    public final TextView statusText;
    public final WebView webView;

    private ActivityMainBinding(FrameLayout rootView, TextView appVersionText, Button connectButton, LinearLayout connectionScreen, LinearLayout connectionsContainer, EditText serverInput, TextView statusText, WebView webView) {
        this.rootView = rootView;
        this.appVersionText = appVersionText;
        this.connectButton = connectButton;
        this.connectionScreen = connectionScreen;
        this.connectionsContainer = connectionsContainer;
        this.serverInput = serverInput;
        this.statusText = statusText;
        this.webView = webView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout params from a container and is
        // attached nowhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing false and attaching by hand lets the parent still supply layout params while the
        // root itself, not the parent, is returned. When attachToParent is true, parent must be
        // non-null because addView is called on it directly.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Ids are checked in this fixed order and the first missing one aborts with its name, so a
        // layout lacking both statusText and webView reports statusText.
        int id = R.id.appVersionText;
        TextView appVersionText = ViewBindings.findChildViewById(rootView, id);
        if (appVersionText == null) {
            throw missingViewException(rootView, id);
        }

        id = R.id.connectButton;
        Button connectButton = ViewBindings.findChildViewById(rootView, id);
        if (connectButton == null) {
            throw missingViewException(rootView, id);
        }

        id = R.id.connectionScreen;
        LinearLayout connectionScreen = ViewBindings.findChildViewById(rootView, id);
        if (connectionScreen == null) {
            throw missingViewException(rootView, id);
        }

        id = R.id.connectionsContainer;
        LinearLayout connectionsContainer = ViewBindings.findChildViewById(rootView, id);
        if (connectionsContainer == null) {
            throw missingViewException(rootView, id);
        }

        id = R.id.serverInput;
        EditText serverInput = ViewBindings.findChildViewById(rootView, id);
        if (serverInput == null) {
            throw missingViewException(rootView, id);
        }

        id = R.id.statusText;
        TextView statusText = ViewBindings.findChildViewById(rootView, id);
        if (statusText == null) {
            throw missingViewException(rootView, id);
        }

        id = R.id.webView;
        WebView webView = ViewBindings.findChildViewById(rootView, id);
        if (webView == null) {
            throw missingViewException(rootView, id);
        }

        // Reached only after all seven lookups succeeded.
        return new ActivityMainBinding((FrameLayout) rootView, appVersionText, connectButton, connectionScreen, connectionsContainer, serverInput, statusText, webView);
    }

    @NonNull
    private static NullPointerException missingViewException(@NonNull View rootView, int id) {
        // getResourceName turns the numeric id into its package:type/name form for the message.
        // The exception is returned rather than thrown so each call site can write throw and the
        // compiler sees bind ending there.
        return new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
