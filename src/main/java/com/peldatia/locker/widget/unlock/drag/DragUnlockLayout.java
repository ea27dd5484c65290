/*
 * A lock-screen unlock layout in which the user drags a round controller away from its resting
 * spot toward shortcut icons placed on an arc around that spot. The arc is chosen from the
 * quadrants around the controller that have room for the radius. Touch events move the controller
 * between resting, moving and matched states and call requestLayout; onLayout then places the
 * icons, expands or collapses them, and moves the controller onto the touch point clamped to the
 * radius. Releasing on a matched icon passes its index to doLaunchIcon. The rest bounds, radius
 * and arc are cached, and they are computed again on the next layout after a size change or a
 * change to the icon list resets them.
 */
package com.peldatia.locker.widget.unlock.drag;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.peldatia.locker.util.DisplayUtils;
import com.peldatia.locker.util.ResourcesUtil;
import com.peldatia.locker.widget.R;
import com.peldatia.locker.widget.SimpleAnimationListener;
import com.peldatia.locker.widget.background.Wallpaper;
import com.peldatia.locker.widget.unlock.UnlockLayout;

import roboguice.util.Ln;

/**
 * The child views with ids unlock_background, unlock_security, unlock_shortcut_group,
 * unlock_controller and unlock_contents_group are looked up in onFinishInflate. Outside the
 * secure-input and dim paths they are used without null checks, so the inflated layout has to
 * provide them.
 */
public class DragUnlockLayout extends UnlockLayout {
    /**
     * The names of the custom attributes that init reads from the layout namespace.
     */
    private static final String ATTR_NAME_CONTROL_RADIUS = "control_radius";
    private static final String ATTR_NAME_CONTROL_ANIM = "control_anim";
    private static final String ATTR_NAME_SHORTCUT_LAYOUT = "shortcut_layout";
    private static final String ATTR_NAME_STICKY_ANIM = "sticky_anim";

    /**
     * INIT means the controller sits at its rest bounds with the icons collapsed. MOVE means it
     * follows the clamped touch point with the icons expanded. MATCHED means the clamped point is
     * inside an icon's hit area, and onLayout then leaves the controller where it is.
     */
    private static final int CONTROLLER_STATE_INIT = 0;
    private static final int CONTROLLER_STATE_MOVE = 1;
    private static final int CONTROLLER_STATE_MATCHED = 2;
    /**
     * The visibility that reset() gives the secure input before it locks.
     */
    private static final int DEFAULT_SECURITY_INPUT_VISIBILITY = View.INVISIBLE;

    /**
     * The layout resource inflated for each shortcut; when it is 0, addLaunchIcon adds nothing.
     */
    private int itemLayoutId;
    /**
     * An optional cap on the drag radius. It stays 0 when the attribute is empty or absent, and
     * then only the view width limits the radius.
     */
    private int controlRadius;
    private Animation controlIconAnimation;
    /**
     * When true, matching a new icon plays a short tug of that icon toward the finger
     * (startHitAnimation).
     */
    private boolean stickyAnim;

    private ViewGroup shortcutGroup;
    private ImageView controllerView;
    private ImageView dimView;
    private Wallpaper background;
    private ViewGroup secureInput;
    private ViewGroup contentsGroup;

    // for animation
    private Animation slideOutFromTop;
    /**
     * Played when the secure input opens; its end calls doUnlock.
     */
    private Animation slideInFromBottom;
    private LayoutAnimationController layoutAnimationController;

    /**
     * The last touch coordinates in this view's space. They are stored before each touch event is
     * handled, so layout and matching always use the newest point.
     */
    private Point touchPoint = new Point();
    /**
     * The controller's rest rectangle, taken on the first layout after a size change; null means
     * it must be taken again.
     */
    private Rect controllerCenterBounds = null;
    /**
     * Kept equal to the child count of shortcutGroup by addLaunchIcon and clearLaunchIcons; the
     * loops index children up to this value.
     */
    private int quickIconCount;
    /**
     * The angle in radians between neighbouring icons, set in configureAvailableAngle.
     */
    private double radianAngle = 0.0;
    /**
     * The distance from the rest center to every icon center, and the farthest the controller can
     * be dragged; 0 means it must be computed again.
     */
    private int actualRadius = 0;
    /**
     * The angle of icon 0, measured counterclockwise from the +x axis with y pointing up.
     */
    private double startRadianAngle = Math.PI;
    /**
     * The total arc in radians, a multiple of PI/2; 0 means configureAvailableAngle has to run on
     * the next layout.
     */
    private double availableRadianAngle = 0.f;
    private View currentMatchedShortcut;
    /**
     * Tracks whether the icons are shown, so the expand and collapse animations play only when
     * this changes.
     */
    private boolean shortcutExpanded = false;
    private int controllerState = CONTROLLER_STATE_INIT;

    /**
     * Layout inflation must supply attrs, because init reads it without a null check.
     */
    public DragUnlockLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public DragUnlockLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * Reads the custom attributes for the item layout, radius cap, controller animation and sticky
     * flag.
     */
    private void init(Context context, AttributeSet attrs) {
        String layout = attrs.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", ATTR_NAME_SHORTCUT_LAYOUT);
        itemLayoutId = ResourcesUtil.resolveLayoutIdentifier(context, layout);

        String radius = attrs.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", ATTR_NAME_CONTROL_RADIUS);
        // A missing radius leaves controlRadius at 0, which onLayout treats as no cap.
        if(!TextUtils.isEmpty(radius)){
            controlRadius = DisplayUtils.resolveDimenAttribute(context, radius);
        }

        String anim = attrs.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", ATTR_NAME_CONTROL_ANIM);
        int anim_id = ResourcesUtil.resolveAnimIdentifier(context, anim);
        // An id of 0 is taken as no animation, which leaves controlIconAnimation null.
        if(anim_id != 0){
            controlIconAnimation = AnimationUtils.loadAnimation(context, anim_id);
        }

        // The sticky tug stays off unless the attribute is present and true.
        stickyAnim = attrs.getAttributeBooleanValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", ATTR_NAME_STICKY_ANIM, false);
    }

    /**
     * Resolves the child views and builds the reusable slide animations. It adds the dim overlay
     * only when the inherited dimmDrawable is set.
     */
    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        background = (Wallpaper)findViewById(ResourcesUtil.getResId(getContext(), R.id.unlock_background));
        secureInput = (ViewGroup)findViewById(ResourcesUtil.getResId(getContext(), R.id.unlock_security));
        shortcutGroup = (ViewGroup)findViewById(ResourcesUtil.getResId(getContext(), R.id.unlock_shortcut_group));
        controllerView = (ImageView)findViewById(ResourcesUtil.getResId(getContext(), R.id.unlock_controller));
        contentsGroup = (ViewGroup) findViewById(ResourcesUtil.getResId(getContext(), R.id.unlock_contents_group));

        if(controlIconAnimation != null){
            controllerView.setAnimation(controlIconAnimation);
        }

        // Both animations are built once and reused. Each one has an end listener that calls
        // doUnlock or doLock, so playing one also changes the lock state.
        slideInFromBottom = createSlideInFromBottomAnimation();
        slideOutFromTop = createSlideOutFromTopAnimation();

        if(dimmDrawable != null) {
            dimView = new ImageView(getContext());
            dimView.setImageDrawable(dimmDrawable);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            dimView.setLayoutParams(lp);
            dimView.setVisibility(View.INVISIBLE);
            // Inserting at shortcutGroup's index places the overlay just before the shortcut group
            // in drawing order. It darkens the children drawn earlier but not the shortcuts.
            addView(dimView, indexOfChild(shortcutGroup));
        }
    }

    /**
     * Clears the cached geometry so the next onLayout recomputes the rest bounds, radius and arc
     * for the new size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        controllerCenterBounds = null;
        actualRadius = 0;
        startRadianAngle = Math.PI;
        availableRadianAngle = 0.f;
    }

    /**
     * Lets the base class lay out the children, computes any missing geometry, places the icons,
     * and then moves the controller according to the current state.
     */
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int controllerW = controllerView.getMeasuredWidth();
        int controllerH = controllerView.getMeasuredHeight();

        // The rest rectangle is read from where super.onLayout placed the controller, before this
        // method moves it.
        if (controllerCenterBounds == null) {
            controllerCenterBounds = new Rect(controllerView.getLeft(), controllerView.getTop(), controllerView.getRight(), controllerView.getBottom());
        }

        if (actualRadius == 0) {
            // The radius is half the width left over after the controller, capped by
            // controlRadius. For example, a 720 px wide view with a 120 px controller gives 300,
            // and a cap of 200 lowers it to 200.
            actualRadius = (getMeasuredWidth() - controllerCenterBounds.width()) / 2;
            if(controlRadius > 0){
                actualRadius = Math.min(actualRadius, controlRadius);
            }
        }
        // This runs again after icons are added or cleared, because both reset the arc to 0.
        if (availableRadianAngle == 0.f) {
            configureAvailableAngle();
        }
        layoutShortcut();

        Point modifiedTouchPoint = getModifiedTouchPoint();

        int l, t;
        // At rest the controller snaps back to its rest rectangle.
        if (controllerState == CONTROLLER_STATE_INIT) {
            modifiedTouchPoint.set(controllerCenterBounds.centerX(), controllerCenterBounds.centerY());
            l = controllerCenterBounds.left;
            t = controllerCenterBounds.top;
        } else{
            // While dragging, the controller is centered on the touch point clamped to
            // actualRadius.
            l = modifiedTouchPoint.x - (controllerW/2);
            t = modifiedTouchPoint.y - (controllerH/2);
        }

        // In MATCHED, this method does not reposition the controller.
        if(controllerState != CONTROLLER_STATE_MATCHED) {
            controllerView.layout(l, t, l + controllerW, t + controllerH);
        }
    }

    /**
     * Starts the controller's frame animation when its background is an AnimationDrawable. The
     * start is posted to the inherited handler instead of being run inline.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(hasControllerAnimDrawable()) {
            Ln.d("onAttachedToWindow -> ControllerAnimManagerRunnable");
            handler.post(new ControllerAnimManagerRunnable(true));
        }
    }

    /**
     * Gaining window focus starts the controller's frame animation and losing focus stops it.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if(hasControllerAnimDrawable()) {
            Ln.d("onWindowFocusChanged - ControllerAnimManagerRunnable");
            handler.post(new ControllerAnimManagerRunnable(hasWindowFocus));
        }

    }

    /**
     * Starts or stops the controller background animation. It casts the background to
     * AnimationDrawable without checking, and relies on callers having checked
     * hasControllerAnimDrawable before posting it.
     */
    private class ControllerAnimManagerRunnable implements Runnable {
        boolean start= false;
        private ControllerAnimManagerRunnable(boolean animStart) {
            Ln.d("ControllerAnimManagerRunnable %s", animStart);
            this.start = animStart;
        }

        public void run(){
            if(controllerView != null) {
                Drawable background = controllerView.getBackground();
                if(start) {
                    Ln.d("ControllerAnimManagerRunnable, Is start? %s", ((AnimationDrawable)background).isRunning());
                    ((AnimationDrawable)background).start();
                }else{
                    Ln.d("ControllerAnimManagerRunnable, Is start? %s", ((AnimationDrawable)background).isRunning());
                    ((AnimationDrawable)background).stop();
                }
            }
        }
    }

    /**
     * The instanceof test alone already rejects a null background.
     */
    private boolean hasControllerAnimDrawable() {
        Drawable controllerAnimDrawable = controllerView.getBackground();
        return (controllerAnimDrawable != null && controllerAnimDrawable instanceof AnimationDrawable);
    }

    /**
     * Tests which of the four quadrants around the rest rectangle have room for actualRadius on
     * both of their sides, and adds PI/2 of arc for each one that fits. Angles run
     * counterclockwise with PI on the left, PI/2 up, 0 on the right and 3PI/2 down.
     * startRadianAngle is the counterclockwise end of the usable arc, and calculateIconLayout
     * places icons clockwise from it.
     */
    private void configureAvailableAngle() {
        boolean leftAvailable = controllerCenterBounds.left >= actualRadius;
        boolean topAvailable = controllerCenterBounds.top >= actualRadius;
        boolean rightAvailable = (getMeasuredWidth() - controllerCenterBounds.right) >= actualRadius;
        boolean bottomAvailable = (getMeasuredHeight() - controllerCenterBounds.bottom) >= actualRadius;

        double maxAngle = -1.f;
        double minAngle = -1.f;

        availableRadianAngle = 0.f;

        // Example: a controller at the bottom center with room to the left, right and top. The
        // top-left quadrant gives min PI. The top-right quadrant moves max to 0. That makes start
        // PI and the arc PI, so five icons sit PI/4 apart from the left, over the top, to the
        // right.
        if (leftAvailable && topAvailable) {
            minAngle = Math.PI;
            maxAngle = Math.PI / 2;
            availableRadianAngle += Math.PI / 2;
        }

        if (rightAvailable && topAvailable) {
            if (maxAngle == Math.PI / 2) {
                maxAngle = 0.f;
            }else {
                minAngle = Math.PI / 2;
                maxAngle = 0.f;
            }
            availableRadianAngle += Math.PI / 2;
        }

        if (rightAvailable && bottomAvailable) {
            if (maxAngle == 0.f) {
                maxAngle = 3 * Math.PI / 2;
            }else {
                minAngle = 0.f;
                maxAngle = 3 * Math.PI / 2;
            }
            availableRadianAngle += Math.PI / 2;
        }

        // When all four quadrants fit, max is already 3PI/2, so min stays PI and the circle starts
        // at the left.
        if (leftAvailable && bottomAvailable) {
            if (maxAngle != 3 * Math.PI / 2) {
                minAngle = 3 * Math.PI / 2;
            }
            availableRadianAngle += Math.PI / 2;
        }

        startRadianAngle = minAngle;

        // If no quadrant has room, minAngle keeps its -1 sentinel and layout fails with this
        // exception.
        if (startRadianAngle == -1) {
            throw new RuntimeException("Controller View Position is wrong! correct it!!");
        }

        // A full circle is split into quickIconCount equal gaps so the last icon does not land on
        // the first. For example, 4 icons sit PI/2 apart at PI, PI/2, 0 and -PI/2. With zero icons
        // the quotient is infinite, but layoutShortcut's loop then runs no iterations.
        if (availableRadianAngle == 2 * Math.PI) {
            radianAngle = availableRadianAngle / quickIconCount;
        } else {
            // A partial arc has n-1 gaps so the end icons sit on both ends of the arc. The max
            // with 1 keeps the divisor positive for 0 or 1 icons.
            radianAngle = availableRadianAngle / Math.max(quickIconCount - 1, 1);
        }

    }

    /**
     * Returns a new Point, so callers may change it. The point is the raw touch when it lies
     * within actualRadius of the rest center, and otherwise the point on that circle in the
     * direction of the touch.
     */
    private Point getModifiedTouchPoint() {
        Point modifiedPoint = new Point(touchPoint.x, touchPoint.y); // default same

        int deltaX = touchPoint.x - controllerCenterBounds.centerX();
        // Y is negated so that atan2 works with y pointing up; it is negated back when the result
        // is composed.
        int deltaY = -(touchPoint.y - controllerCenterBounds.centerY());
        double distance = Math.sqrt(Math.pow(deltaX, 2) + Math.pow(deltaY, 2));

        // Example: rest center (360, 1000), radius 200, touch (360, 600). deltaY is 400 and the
        // distance 400 exceeds 200. The angle is PI/2, so x is 0 and y is 200, giving (360, 800).
        if (distance > actualRadius) {
            double radian = Math.atan2(deltaY, deltaX);
            int x = (int)(actualRadius * Math.cos(radian));
            int y = (int)(actualRadius * Math.sin(radian));
            modifiedPoint.set(controllerCenterBounds.centerX() + x, controllerCenterBounds.centerY() - y);
        }

        return modifiedPoint;
    }

    /**
     * Places every icon on the arc and then expands or collapses them for the current state. The
     * bounds are computed in this layout's coordinates and passed unchanged to children of
     * shortcutGroup, so the two coordinate spaces are expected to coincide.
     */
    private void layoutShortcut() {
        View view;

        for (int i = 0; i < quickIconCount; i++) {
            double radian = radianAngle * i;
            view = getLaunchIconView(i);

            int iconBounds[] = calculateIconLayout(view, radian);
            view.layout(iconBounds[0], iconBounds[1], iconBounds[2], iconBounds[3]);
        }

        // Dragging and matched both show the icons; only the rest state hides them.
        if (controllerState == CONTROLLER_STATE_INIT) {
            collapseShortcut();
        } else if (controllerState == CONTROLLER_STATE_MOVE) {
           expandShortcut();
        } else if (controllerState == CONTROLLER_STATE_MATCHED) {
            expandShortcut();
        }
    }

    /**
     * On the first expansion after a collapse, each icon slides out from halfway toward the rest
     * center while fading in. Later calls only keep the icons visible. For example, an icon
     * centered 200 px right of the rest center starts translated -100 px.
     */
    private void expandShortcut() {
        for (int i = 0; i < quickIconCount; i++) {
            View v = getLaunchIconView(i);
            if(shortcutExpanded) {
                v.setVisibility(View.VISIBLE);
            }else {
                int deltaX = v.getLeft() + v.getWidth() / 2 - controllerCenterBounds.centerX();
                int deltaY = v.getTop() + v.getHeight() / 2 - controllerCenterBounds.centerY();
                v.setVisibility(View.VISIBLE);
                v.startAnimation(createExpandAnimation(v, -deltaX / 2, 0, -deltaY / 2, 0));
            }
        }
        shortcutExpanded = true;
    }

    /**
     * Collapses only if the icons are currently expanded. Each icon fades while sliding halfway
     * back toward the rest center, and the listener from createCollapseAnimation sets it INVISIBLE
     * again when the animation ends.
     */
    private void collapseShortcut() {
        for (int i = 0; i < quickIconCount; i++) {
            View v = getLaunchIconView(i);
            if(shortcutExpanded) {
                int deltaX = v.getLeft() + v.getWidth() / 2 - controllerCenterBounds.centerX();
                int deltaY = v.getTop() + v.getHeight() / 2 - controllerCenterBounds.centerY();
                v.startAnimation(createCollapseAnimation(v, 0, -deltaX / 2, 0, -deltaY / 2));
                v.setVisibility(View.INVISIBLE);
            }
        }
        shortcutExpanded = false;
    }

    /**
     * Tugs the matched icon halfway toward the raw touch point over 100 ms, and one reverse repeat
     * brings it back. For example, an icon centered at (560, 1000) with a touch at (500, 1040)
     * moves to the offset (-30, 20). IconHitAnimationListener selects or clears the icon at the
     * repeat and at the end.
     */
    private void startHitAnimation(int touchX, int touchY) {
        int iconCenterX = currentMatchedShortcut.getLeft() + currentMatchedShortcut.getWidth() / 2;
        int iconCenterY = currentMatchedShortcut.getTop() + currentMatchedShortcut.getHeight() / 2;

        TranslateAnimation moveInAnim =
                new TranslateAnimation(0, (touchX - iconCenterX) / 2, 0, (touchY - iconCenterY) / 2);
        moveInAnim.setDuration(100L);
        moveInAnim.setRepeatCount(1);
        moveInAnim.setInterpolator(getContext(), android.R.anim.accelerate_decelerate_interpolator);
        moveInAnim.setRepeatMode(Animation.REVERSE);
        moveInAnim.setAnimationListener(new IconHitAnimationListener(currentMatchedShortcut));
        currentMatchedShortcut.startAnimation(moveInAnim);
    }

    /**
     * Returns a square {left, top, right, bottom} in the order View.layout takes. Its half side is
     * the larger half of the measured width or height, and it is centered on the arc point at
     * startRadianAngle minus radian.
     */
    private int[] calculateIconLayout(View toLayout, double radian) {
        int[] bounds = new int[4];
        final int itemRadius;

        itemRadius = Math.max(toLayout.getMeasuredWidth()/2, toLayout.getMeasuredHeight()/2);

        final double itemRadian = startRadianAngle - radian;
        final int iconCenterX = controllerCenterBounds.centerX() + (int) (actualRadius * Math.cos(itemRadian));
        // The sine term is subtracted because screen y grows downward while the angles assume y
        // points up.
        final int iconCenterY = controllerCenterBounds.centerY() - (int) (actualRadius * Math.sin(itemRadian));

        final int left = iconCenterX - itemRadius;
        final int top = iconCenterY - itemRadius;
        final int right = iconCenterX + itemRadius;
        final int bottom = iconCenterY + itemRadius;

        bounds[0] = left;
        bounds[1] = top;
        bounds[2] = right;
        bounds[3] = bottom;

        return bounds;
    }

    /**
     * Consumes every event except a down that misses the controller, which the base class handles.
     * If the base class returns false there, the rest of that gesture is not delivered here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchPoint.set((int)event.getX(), (int)event.getY());

        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN :
                // Grabbing the controller hides and stops its frame animation, marks it pressed
                // and shows the dim overlay. The relayout then expands the icons.
                if (isControllerTouched()) {
                    controllerState = CONTROLLER_STATE_MOVE;

                    if(hasControllerAnimDrawable()) {
                        controllerView.getBackground().setAlpha(0);
                        ((AnimationDrawable)controllerView.getBackground()).stop();
                    }

                    controllerView.setPressed(true);
                    showDim();
                    requestLayout();
                }else {
                    controllerState = CONTROLLER_STATE_INIT;
                    return super.onTouchEvent(event);
                }
                break;

            case MotionEvent.ACTION_MOVE : {
                // Moves are ignored unless the gesture started on the controller.
                if (controllerState != CONTROLLER_STATE_INIT) {
                    View matchedIcon = getMatchedShortcut();

                    if (matchedIcon != null) {
                        controllerState = CONTROLLER_STATE_MATCHED;

                        // The work runs only when the matched icon changes. The previous icon is
                        // cleared, and the controller is disabled while it rests on an icon.
                        // Without stickyAnim nothing here marks the new icon as selected.
                        if (currentMatchedShortcut != matchedIcon) {
                            if (currentMatchedShortcut != null) {
                                currentMatchedShortcut.setSelected(false);
                            }

                            currentMatchedShortcut = matchedIcon;
                            if(stickyAnim) {
                                startHitAnimation(touchPoint.x, touchPoint.y);
                            }
                            controllerView.setEnabled(false);
                        }
                    } else {
                        // Leaving every hit area returns to MOVE. The relayout then moves the
                        // controller with the finger again.
                        controllerState = CONTROLLER_STATE_MOVE;

                        if (currentMatchedShortcut != null) {
                            currentMatchedShortcut.setSelected(false);
                        }

                        controllerView.setEnabled(true);
                        currentMatchedShortcut = null;

                        requestLayout();
                    }
                }
            }
            break;

            case MotionEvent.ACTION_UP :
                hideDim();
                // A release on an icon launches it by its index and leaves the state MATCHED;
                // resetControllerView is what returns it to INIT. Any other drag snaps back to
                // rest, and the relayout collapses the icons.
                if (controllerState != CONTROLLER_STATE_INIT) {
                    if (controllerState == CONTROLLER_STATE_MATCHED) {
                        doLaunchIcon(indexOfLaunchIcon(currentMatchedShortcut));
                    } else {
                        controllerState = CONTROLLER_STATE_INIT;
                        startBackgroundAnimation();
                        controllerView.setPressed(false);
                        requestLayout();
                    }
                }

                break;
        }

        return true;
    }

    /**
     * Restarts the frame animation and restores the alpha that the touch-down set to 0.
     */
    private void startBackgroundAnimation() {
        if(hasControllerAnimDrawable()) {
            ((AnimationDrawable)controllerView.getBackground()).start();
            controllerView.getBackground().setAlpha(255);
        }
    }

    /**
     * The counterpart used when unlocking: it stops the frame animation and hides it with alpha 0.
     */
    private void endBackgroudAnimation() {
        if(hasControllerAnimDrawable()) {
            ((AnimationDrawable)controllerView.getBackground()).stop();
            controllerView.getBackground().setAlpha(0);
        }
    }

    /**
     * Picks the icon nearest the clamped touch point among those whose center lies within its hit
     * area. Starting the minimum at the view width means no distance of that size or more can win,
     * and the strict comparison lets the earlier icon win a tie.
     */
    private View getMatchedShortcut() {
        double minimunDistance = getWidth();
        View matchedIcon = null;

        for (int i = 0; i < quickIconCount; i++) {
            View icon = getLaunchIconView(i);

            double distance = measureDistanceFromTouch(icon);
            // The hit area is half the icon's smaller side plus half the controller width, so the
            // two circles are touching. For example, a 100x100 icon and a 120 px controller give
            // 50 + 60 = 110.
            int hitArea = Math.min(icon.getWidth()/2, icon.getHeight()/2) + controllerCenterBounds.width() / 2;
            if (distance < hitArea && minimunDistance > distance) {
                minimunDistance = distance;
                matchedIcon = icon;
            }
        }

        return matchedIcon;
    }

    /**
     * Measures from the clamped point, that is, from where the controller is drawn rather than
     * from the finger. The local variable hides the touchPoint field.
     */
    private double measureDistanceFromTouch(View icon) {
        Point touchPoint = getModifiedTouchPoint();

        final int deltaX = touchPoint.x - (icon.getLeft() + icon.getWidth()/2);
        final int deltaY = touchPoint.y - (icon.getTop() + icon.getHeight()/2);

        return Math.sqrt(Math.pow(deltaX, 2) + Math.pow(deltaY, 2));
    }

    /**
     * Uses the controller's current laid-out position and the circle inscribed in its smaller
     * side; a touch on the edge counts as a hit.
     */
    private boolean isControllerTouched() {  // if distances is less than radius, controller touched!
        final int centerX = controllerView.getLeft() + (controllerView.getWidth()/2);
        final int centerY = controllerView.getTop() + (controllerView.getHeight()/2);

        double distance = Math.sqrt(Math.pow(touchPoint.x-centerX, 2) + Math.pow(touchPoint.y-centerY, 2));

        return distance <= Math.min(controllerView.getWidth()/2, controllerView.getHeight()/2);
    }

    /**
     * Builds a 200 ms set in which the translate and the fade-in share one accelerating
     * interpolator. Fill-before applies the start offset and zero alpha before the first frame.
     */
    private Animation createExpandAnimation(View view, float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
        AnimationSet as = new AnimationSet(true);
        as.setInterpolator(new AccelerateInterpolator(1.5f));
        as.setDuration(200L);
        as.addAnimation(new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta));
        as.addAnimation(new AlphaAnimation(0.f, 1.f));
        as.setFillBefore(true);
        return as;
    }

    /**
     * The same as the expand set but fading out. When it ends, the view is set INVISIBLE.
     */
    private Animation createCollapseAnimation(final View view, float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
        AnimationSet as = new AnimationSet(true);
        as.setInterpolator(new AccelerateInterpolator(1.5f));
        as.setDuration(200L);
        as.addAnimation(new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta));
        as.addAnimation(new AlphaAnimation(1.f, 0.f));
        as.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.INVISIBLE);
            }
        });
        return as;
    }

    /**
     * Over 500 ms the view rises from one own height below its place while fading in; the end
     * calls doUnlock.
     */
    private Animation createSlideInFromBottomAnimation(){
        AnimationSet as = new AnimationSet(true);
        as.setInterpolator(new DecelerateInterpolator());
        as.setDuration(500L);
        TranslateAnimation ta = new TranslateAnimation( TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
        AlphaAnimation aa = new AlphaAnimation(0.f, 1.f);
        as.addAnimation(aa);
        as.addAnimation(ta);
        as.setAnimationListener(new SimpleAnimationListener(){
            @Override
            public void onAnimationEnd(Animation animation) {
                doUnlock();
            }
        });
        return as;
    }

    /**
     * Over 500 ms the view drops by one own height while fading out; the end calls doLock.
     * showNormal also uses its duration as the delay before showing the controller.
     */
    private Animation createSlideOutFromTopAnimation(){
        AnimationSet as = new AnimationSet(true);
        as.setInterpolator(new DecelerateInterpolator());
        as.setDuration(500L);
        TranslateAnimation ta = new TranslateAnimation( TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1f);
        AlphaAnimation aa = new AlphaAnimation(1.f, 0.f);
        as.addAnimation(aa);
        as.addAnimation(ta);
        as.setAnimationListener(new SimpleAnimationListener(){
            @Override
            public void onAnimationEnd(Animation animation) {
                doLock();
            }
        });
        return as;
    }

    /**
     * Returns the controller to rest, enabled and unpressed, with its frame animation running. The
     * relayout collapses the icons.
     */
    private void resetControllerView() {
        controllerState = CONTROLLER_STATE_INIT;
        controllerView.setEnabled(true);
        controllerView.setPressed(false);
        startBackgroundAnimation();
        requestLayout();

    }

    /**
     * Restores the normal contents and starts locking if the state is unlocked or unlocking. If
     * the secure input is showing, it slides out, and its end listener calls doLock.
     */
    @Override
    public void forceLock(){
        showNormal();
        if(isUnlockedState() || isUnlockingState()){
            doStartLocking();
        }
        resetControllerView();
        if(secureInput != null && secureInput.getVisibility() == View.VISIBLE) {
            secureInput.startAnimation(slideOutFromTop);
            secureInput.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows only the blurred background, hides the controller animation and starts unlocking if
     * the state is locked or locking. The secure input opens only if its tag asks for it.
     */
    @Override
    public void forceUnlock() {
        showOnlyBackground(true);
        endBackgroudAnimation();
        if(isLockedState() || isLockingState()){
            doStartUnlocking();
        }
        openSecureInput();
    }

    private void showDim() {
        if(dimView != null) {
            dimView.setVisibility(VISIBLE);
        }
    }

    private void hideDim() {
        if(dimView != null) {
            dimView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Hides every content child and shows the background blurred or plain. When isAnimation is set
     * and the controller or shortcuts are visible, it also cancels a pending delayed show from
     * showNormal, so that show cannot undo the hide, and then hides both.
     */
    private void showOnlyBackground(boolean blur, boolean isAnimation) {
        Ln.d("showOnlyBackground");
        if(blur) {
            background.showBlur();
        }else{
            background.showOriginal();
        }

        final int ccount = contentsGroup.getChildCount();
        for(int i = 0; i < ccount; i++) {
            View v = contentsGroup.getChildAt(i);
            v.setVisibility(View.GONE);
        }

        if(isAnimation && (controllerView.getVisibility() == View.VISIBLE || shortcutGroup.getVisibility() == View.VISIBLE)) {
            if(handler != null) {
                handler.removeCallbacks(showControllerRunnable);
            }
            controllerView.clearAnimation();
            shortcutGroup.setVisibility(View.GONE);
            controllerView.setVisibility(View.GONE);
        }
    }

    /**
     * The public entry always takes the path that hides the controller.
     */
    public void showOnlyBackground(boolean blur) {
        showOnlyBackground(blur, true);
    }

    /**
     * Shows the contents and shortcut group at once. The controller comes back only after a delay
     * equal to the slide-out duration (500 ms), so it appears once the secure input has slid away.
     */
    public void showNormal() {
        Ln.d("showNormal");
        background.showOriginal();

        final int ccount = contentsGroup.getChildCount();
        for(int i = 0; i < ccount; i++) {
            View v = contentsGroup.getChildAt(i);
            v.setVisibility(View.VISIBLE);
        }

        if(shortcutGroup.getVisibility() != View.VISIBLE) {
            shortcutGroup.setVisibility(View.VISIBLE);
        }

        if(controllerView.getVisibility() != View.VISIBLE) {
            handler.postDelayed(showControllerRunnable, slideOutFromTop.getDuration());
        }
    }

    /**
     * Shows the controller and replays its optional entrance animation.
     */
    private Runnable showControllerRunnable = new Runnable() {
        @Override
        public void run() {
            controllerView.setVisibility(View.VISIBLE);
            if(controlIconAnimation != null) {
                controllerView.startAnimation(controlIconAnimation);
            }

        }
    };

    /**
     * Hides the secure input before forceLock runs. forceLock then finds it not visible, so no
     * slide-out plays and no doLock comes from that animation.
     */
    @Override
    public void reset() {
        Ln.d("reset");
        resetControllerView();
        if(secureInput != null) {
            secureInput.setVisibility(DEFAULT_SECURITY_INPUT_VISIBILITY);
        }

        forceLock();
        super.reset();
    }


    /**
     * ViewGroup.indexOfChild returns -1 for a view that is not in shortcutGroup.
     */
    @Override
    protected int indexOfLaunchIcon(View v) {
        return shortcutGroup.indexOfChild(v);
    }

    private View getLaunchIconView(int index){
        return shortcutGroup.getChildAt(index);
    }

    /**
     * Inflates one item, which must contain an ImageView with id quick_icon, and inserts it hidden
     * at index until the icons expand. The count goes up and the arc is reset, so the next layout
     * spaces the icons again.
     */
    @Override
    public void addLaunchIcon(int index, Drawable icon) {
        if(itemLayoutId != 0) {
            ViewGroup itemView  = (ViewGroup)LayoutInflater.from(getContext()).inflate(itemLayoutId, this, false);
            ImageView iconView = (ImageView)itemView.findViewById(ResourcesUtil.getResId(getContext(), R.id.quick_icon));
            itemView.setVisibility(View.INVISIBLE);
            iconView.setImageDrawable(icon);
            shortcutGroup.addView(itemView, index);

            quickIconCount++;
            availableRadianAngle = 0.f;
            Ln.d("add launch icon. total : %d", quickIconCount);
        }
    }

    /**
     * Resetting the arc makes the next layout recompute its spacing for the empty list.
     */
    @Override
    public void clearLaunchIcons() {
        shortcutGroup.removeAllViews();
        quickIconCount = 0;
        availableRadianAngle = 0.f;
    }

    /**
     * Shows only the blurred background and opens the secure input if needed before the base class
     * handles the launch.
     */
    @Override
    protected void onLaunchIcon(int iconPos){
        showOnlyBackground(true);
        openSecureInput();
        super.onLaunchIcon(iconPos);
    }

    /**
     * Reads the secure input's tag as a Boolean flag; a missing view or a null tag means false.
     */
    private boolean needSecureInput(){
        return secureInput != null && secureInput.getTag() != null ? (Boolean)secureInput.getTag() : false;
    }

    /**
     * Slides the secure input in only when it is hidden and needed. Because the slide-in's end
     * calls doUnlock, this path unlocks only when the secure input is shown.
     */
    private void openSecureInput(){
        if(secureInput != null && secureInput.getVisibility() != View.VISIBLE){
            if(needSecureInput()){
                secureInput.startAnimation(slideInFromBottom);
                secureInput.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public View getSecureInput(){
        return secureInput;
    }

    /**
     * With REVERSE mode, the repeat fires at the furthest point of the tug, where the icon is
     * selected if it is still matched. At the end, an enabled icon that is no longer matched is
     * cleared.
     */
    class IconHitAnimationListener implements Animation.AnimationListener {
        private final View icon;

        IconHitAnimationListener(View v) {
            icon = v;
        }

        @Override public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (currentMatchedShortcut != icon) {
                if (icon.isEnabled())
                    icon.setSelected(false);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            if (icon != null && icon == currentMatchedShortcut) {
                icon.setSelected(true);
            }
        }
    }
}
