/*
 * Stand-in for the swipe-back layer of the native page transitions plugin, which no registry
 * serves. It is also the page's pull-to-refresh layout: a right drag from outside the page's drag
 * areas slides the content away and, released past a third of the width, presses back.
 */
package com.telerik.plugins.nativepagetransitions;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeBackLayout extends SwipeRefreshLayout {
    private final int touchSlop;
    private final List<RectF> drawAreas = new ArrayList<>();
    private boolean scrollEnabled = true;
    private boolean canDrag, dragging;
    private float startX, startY;

    public SwipeBackLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void stopScroll() {
        scrollEnabled = false;
    }

    public void startScroll() {
        scrollEnabled = true;
    }

    /** Puts the content back in place after a swipe-back. */
    public void restore() {
        content().setTranslationX(0);
    }

    /** Each area is "left,top,right,bottom" in pixels of this layer; drags there are the page's. */
    public void setdrawArea(ArrayList<String> areas) {
        drawAreas.clear();
        for (String area : areas) {
            String[] sides = area.split(",");
            drawAreas.add(new RectF(Float.parseFloat(sides[0].trim()), Float.parseFloat(sides[1].trim()),
                    Float.parseFloat(sides[2].trim()), Float.parseFloat(sides[3].trim())));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return track(ev) || super.onTouchEvent(ev);
    }

    /** The page's view; the first child is the refresh spinner. */
    private View content() {
        return getChildAt(getChildCount() - 1);
    }

    /** Follows a drag and answers whether it is a swipe-back. */
    private boolean track(MotionEvent ev) {
        float dx = ev.getX() - startX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = ev.getX();
                startY = ev.getY();
                dragging = false;
                canDrag = scrollEnabled && !inDrawArea(startX, startY);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging)
                    dragging = canDrag && dx > touchSlop && dx > Math.abs(ev.getY() - startY);
                if (dragging)
                    content().setTranslationX(Math.max(0, dx));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging)
                    break;
                dragging = false;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && dx > getWidth() / 3f)
                    pressBack();
                else
                    content().animate().translationX(0);
                return true;
        }
        return dragging;
    }

    private boolean inDrawArea(float x, float y) {
        for (RectF area : drawAreas) {
            if (area.contains(x, y))
                return true;
        }
        return false;
    }

    /** Back as the back key gives it, for Cordova to handle; the content stays aside until restore(). */
    private void pressBack() {
        Activity activity = (Activity) getContext();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
