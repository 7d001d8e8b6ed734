/*
 * Shows a panel in its own application-type window over an anchor layout and keeps it above
 * whichever window of the activity is currently on top. show() places the content in an internal
 * frame, measures it against the anchor minus a margin, and adds or updates the window. A layout
 * listener on the anchor, plus a poll posted to the anchor every 160 ms, re-runs the sizing and
 * placement. The poll scans the process's window roots and, when another window of the same
 * activity qualifies, detaches the panel and adds it again for that target. The drag listener and
 * move() share the Position fractions, and close() stops the poll and removes the window.
 */
package com.elrozo.virtual.client.debug;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.elrozo.virtual.R;
import com.elrozo.virtual.helper.utils.VLog;

import java.util.List;

/** Floating panel that follows the activity's topmost window. */
final class GuestFloatingWindow {
    private final Activity activity;
    private final WindowManager windowManager;
    private final FrameLayout anchor;
    private final FrameLayout frame;
    private final Position position;
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    private final int[] origin = new int[2];
    /**
     * Margin of 8 dp in pixels, for example 22 px at density 2.75, kept on each side of the panel
     * and taken out of the drag range.
     */
    private final int edge;
    private final View.OnLayoutChangeListener relayout =
            (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> update();
    private final Runnable followTopWindow = this::checkTopWindow;
    /**
     * While true, the poll neither switches target nor re-adds the panel.
     */
    private boolean modalOpen;
    private boolean followWindows = true;

    /** Relative panel position within the anchor, from 0 to 1 on each axis. */
    static final class Position {
        /**
         * Defaults of 1 and 0 start the panel at the top-right of its free range.
         */
        private float horizontal = 1f;
        private float vertical;
    }

    /**
     * Null means nothing is shown; update() and the poll return early on it.
     */
    private View content;
    private View guestWindow;
    /**
     * Tracks whether the frame is currently added to the window manager; only move() sets it and
     * only detach() clears it.
     */
    private boolean attached;
    private int preferredWidth;
    private Runnable targetChanged;

    GuestFloatingWindow(Activity activity, FrameLayout anchor, Position position) {
        this.activity = activity;
        this.anchor = anchor;
        // Starts at the anchor's own root, so targetRoot() returns the anchor until another window
        // is followed.
        this.guestWindow = anchor.getRootView();
        this.position = position;
        this.windowManager = activity.getWindowManager();
        this.frame = new FrameLayout(activity);
        edge = Math.round(activity.getResources().getDisplayMetrics().density * 8f);
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.format = PixelFormat.TRANSLUCENT;
        // NOT_FOCUSABLE with NOT_TOUCH_MODAL lets touches outside the panel reach the windows
        // below while keyboard focus stays with them.
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.setTitle(EngineStrings.get(R.string.inspector_window_title));
        // Registered once here and removed only in close().
        anchor.addOnLayoutChangeListener(relayout);
    }

    void show(View content, int preferredWidth) {
        // The poll is posted only on the first show after construction or close(), so it never
        // runs twice at once.
        boolean first = this.content == null;
        this.content = content;
        this.preferredWidth = preferredWidth;
        // Showing the same content again only re-measures it.
        if (content.getParent() != frame) {
            frame.removeAllViews();
            frame.addView(content, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        update();
        if (first) anchor.post(followTopWindow);
    }

    void close() {
        anchor.removeCallbacks(followTopWindow);
        anchor.removeOnLayoutChangeListener(relayout);
        content = null;
        detach();
        frame.removeAllViews();
    }

    void setFollowWindows(boolean followWindows) {
        this.followWindows = followWindows;
    }

    void setModalOpen(boolean modalOpen) {
        this.modalOpen = modalOpen;
    }

    void setTargetChangedListener(Runnable targetChanged) {
        this.targetChanged = targetChanged;
    }

    /**
     * The panel counts as secure if either the anchor's window or the followed window has
     * FLAG_SECURE; move() copies this onto the panel.
     */
    boolean isSecure() {
        return isSecure(anchor.getRootView()) || isSecure(guestWindow);
    }

    private static boolean isSecure(View view) {
        // A view whose params are not window params, such as a non-root view, counts as not
        // secure.
        return view.getLayoutParams() instanceof WindowManager.LayoutParams
                && (((WindowManager.LayoutParams) view.getLayoutParams()).flags
                        & WindowManager.LayoutParams.FLAG_SECURE)
                        != 0;
    }

    /** Returns the content root of the followed guest window, or the anchor itself. */
    FrameLayout targetRoot() {
        // For a followed window it prefers android.R.id.content, then the window root if that is a
        // FrameLayout, and otherwise falls back to the anchor.
        if (guestWindow != anchor.getRootView()) {
            View contentRoot = guestWindow.findViewById(android.R.id.content);
            if (contentRoot instanceof FrameLayout) return (FrameLayout) contentRoot;
            if (guestWindow instanceof FrameLayout) return (FrameLayout) guestWindow;
        }
        return anchor;
    }

    private void checkTopWindow() {
        // After close() clears the content, the poll ends here without posting itself again.
        if (content == null) return;
        if (!modalOpen && anchor.isAttachedToWindow()) {
            // Default target is the anchor's own window, so with following off or no qualifying
            // root the panel returns to it.
            View candidate = anchor.getRootView();
            if (followWindows) {
                List<View> roots = GuestWindowRoots.list();
                // Walks from the end, so the last-listed qualifying root wins.
                for (int i = roots.size() - 1; i >= 0; i--) {
                    View root = roots.get(i);
                    // Skips the panel's own frame so it never follows itself.
                    if (root != frame && belongsToActivity(root, candidate)) {
                        candidate = root;
                        break;
                    }
                }
            }
            if (guestWindow != candidate) {
                // Detaching first makes update() add the window again, with a cleared token, for
                // the new target.
                detach();
                guestWindow = candidate;
                update();
                if (targetChanged != null) targetChanged.run();
            } else if (!attached || isSecure() != ((params.flags & WindowManager.LayoutParams.FLAG_SECURE) != 0)) {
                update();
            }
        }
        // Reposts even while a modal is open or the anchor is detached, so polling continues until
        // close().
        anchor.postDelayed(followTopWindow, 160);
    }

    private boolean belongsToActivity(View candidate, View anchorRoot) {
        // Rejects detached, hidden, other-display or non-root views, and any window type outside
        // the application range.
        if (!candidate.isAttachedToWindow()
                || !candidate.isShown()
                || candidate.getDisplay() != anchorRoot.getDisplay()
                || !(candidate.getLayoutParams() instanceof WindowManager.LayoutParams)) return false;
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) candidate.getLayoutParams();
        if (lp.type < WindowManager.LayoutParams.FIRST_APPLICATION_WINDOW
                || lp.type > WindowManager.LayoutParams.LAST_APPLICATION_WINDOW) return false;
        // Sharing the anchor window's token counts as the same activity.
        if (anchorRoot.getLayoutParams() instanceof WindowManager.LayoutParams) {
            IBinder anchorToken = ((WindowManager.LayoutParams) anchorRoot.getLayoutParams()).token;
            if (anchorToken != null && anchorToken.equals(lp.token)) return true;
        }
        // Otherwise unwraps the context chain looking for this activity; stops when a base returns
        // itself, and a null base ends the loop.
        Context context = candidate.getContext();
        while (context instanceof ContextWrapper) {
            if (context == activity) return true;
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) return false;
            context = base;
        }
        return false;
    }

    private void detach() {
        if (!attached) return;
        // The flag is cleared before removing, so a failed removal still leaves the panel treated
        // as detached.
        attached = false;
        try {
            windowManager.removeViewImmediate(frame);
        } catch (IllegalArgumentException ignored) {
            // The view was already removed.
        }
    }

    private void update() {
        // Skipped until the anchor has a window and a size; the layout listener calls again once
        // it is laid out.
        if (content == null || anchor.getWindowToken() == null
                || anchor.getWidth() == 0 || anchor.getHeight() == 0) return;
        // Example: anchor 1080×1920 with edge 22 gives 1036×1876; a preferred width of 600
        // measures exactly 600, while WRAP_CONTENT allows at most 1036.
        int maxWidth = Math.max(1, anchor.getWidth() - edge * 2);
        int maxHeight = Math.max(1, anchor.getHeight() - edge * 2);
        int widthSpec = preferredWidth == ViewGroup.LayoutParams.WRAP_CONTENT
                ? View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(Math.min(preferredWidth, maxWidth), View.MeasureSpec.EXACTLY);
        content.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
        // At least 1 px, since the window manager gets these as exact sizes.
        params.width = Math.max(1, content.getMeasuredWidth());
        params.height = Math.max(1, content.getMeasuredHeight());
        move();
    }

    private void move() {
        if (isSecure()) params.flags |= WindowManager.LayoutParams.FLAG_SECURE;
        else params.flags &= ~WindowManager.LayoutParams.FLAG_SECURE;
        anchor.getLocationOnScreen(origin);
        // Example: anchor width 1080 at x 0, panel 600, edge 22: min(22, 240) = 22 and rangeX =
        // 436, so horizontal 1 gives x 458, leaving 22 px on the right. A panel 1060 wide gives
        // min(22, 10) = 10 and a range of 0, centring it.
        params.x = origin[0] + Math.min(edge, (anchor.getWidth() - params.width) / 2)
                + Math.round(position.horizontal * rangeX());
        params.y = origin[1] + Math.min(edge, (anchor.getHeight() - params.height) / 2)
                + Math.round(position.vertical * rangeY());
        try {
            if (attached) {
                windowManager.updateViewLayout(frame, params);
            } else {
                // Reset the token before each new attachment.
                params.token = null;
                windowManager.addView(frame, params);
                attached = true;
            }
        } catch (WindowManager.BadTokenException | IllegalArgumentException e) {
            VLog.w("GuestFloatingWindow", "Could not position guest panel", e);
        }
    }

    /**
     * Turns raw pointer movement into changes of the position fractions; with tapToClick the
     * source also acts as a button.
     */
    void makeDraggable(View source, boolean tapToClick) {
        int slop = ViewConfiguration.get(source.getContext()).getScaledTouchSlop();
        source.setOnTouchListener(new View.OnTouchListener() {
            private float downX;
            private float downY;
            private float startHorizontal;
            private float startVertical;
            private boolean dragging;
            private boolean cancelled;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startHorizontal = position.horizontal;
                        startVertical = position.vertical;
                        dragging = false;
                        cancelled = false;
                        if (tapToClick) view.setPressed(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moves are ignored after a cancel or while the panel is not added.
                        if (cancelled || !attached) break;
                        float horizontalDelta = event.getRawX() - downX;
                        float verticalDelta = event.getRawY() - downY;
                        // Dragging starts once either axis passes the touch slop, and the pressed
                        // state is then dropped.
                        if (!dragging && Math.max(Math.abs(horizontalDelta), Math.abs(verticalDelta)) > slop) {
                            dragging = true;
                            view.setPressed(false);
                        }
                        if (dragging) {
                            int rangeX = rangeX();
                            int rangeY = rangeY();
                            // The delta is divided by the free range: a 109 px drag over a rangeX
                            // of 436 adds 0.25. An axis with no room keeps its value.
                            if (rangeX > 0) position.horizontal = clamp(startHorizontal + horizontalDelta / rangeX);
                            if (rangeY > 0) position.vertical = clamp(startVertical + verticalDelta / rangeY);
                            move();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        view.setPressed(false);
                        // Clicks only if the gesture never dragged, was not cancelled and ended
                        // within the slop of the down point.
                        if (tapToClick && !dragging && !cancelled
                                && Math.abs(event.getRawX() - downX) <= slop
                                && Math.abs(event.getRawY() - downY) <= slop) view.performClick();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    // A second finger cancels the gesture for the rest of its stream.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        cancelled = true;
                        view.setPressed(false);
                        break;
                    default:
                        break;
                }
                // Consumes every event, so clicks reach the source only through performClick
                // above.
                return true;
            }
        });
    }

    private int rangeX() {
        // Free space left after the panel and both margins; 0 when the panel fills the anchor.
        return Math.max(0, anchor.getWidth() - params.width - edge * 2);
    }

    private int rangeY() {
        return Math.max(0, anchor.getHeight() - params.height - edge * 2);
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
