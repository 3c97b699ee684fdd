/*
 * Adds hook points to a FragmentActivity: subclasses override the empty hooks, route back presses
 * through an optional listener, swap views in containers by id and pause or resume Glide requests.
 * Only the layout-id form of setContentView is overridden, so setting a View object directly never
 * triggers onContentReady.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

/**
 * The app's screens. A screen subscribes to its data in onSubscribe, which runs on every start
 * and refresh, and finishes its setup in onContentReady, right after its content view is set.
 */
public abstract class BaseActivity extends FragmentActivity {

    /**
     * Takes the back press first; true when it handled it.
     */
    public interface BackPressListener {
        boolean onBackPressed();
    }

    protected BackPressListener backPressListener;

    protected void onSubscribe() {
    }

    protected void onContentReady() {
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onContentReady();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs after every return from the background as well as the first start, so onSubscribe
        // must tolerate being called many times.
        onSubscribe();
    }

    @Override
    public void onBackPressed() {
        // A missing listener or one returning false falls through to the default back handling.
        if (backPressListener == null || !backPressListener.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Shows the view as the container's only content.
     */
    public void showContent(int containerId, View view) {
        attachViewToContainer(containerId, view);
    }

    public void attachViewToContainer(int containerId, View view) {
        ViewGroup container = findViewById(containerId);
        // Clearing first makes the new view the only child; showContent does exactly the same.
        container.removeAllViews();
        container.addView(view);
    }

    /**
     * Adds the view beneath what the container already shows, filling it.
     */
    public void addViewToContainer(int containerId, View view) {
        ViewGroup container = findViewById(containerId);
        // Index 0 puts the view first in drawing order, so existing children draw over it.
        container.addView(view, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Image loading waits while the screen is away.
     */
    protected void onPauseScreen() {
        Glide.with(this).pauseRequests();
    }

    protected void onResumeScreen() {
        Glide.with(this).resumeRequests();
    }

    protected void refreshScreen() {
        onSubscribe();
    }
}
