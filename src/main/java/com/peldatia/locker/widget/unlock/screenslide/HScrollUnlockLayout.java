/*
 * Unlocks by scrolling a controller child group rather than this view. A horizontal drag carries
 * it from scroll x 0 to -width to unlock, and a drag that begins on the shortcut icon carries it
 * from scroll y 0 to height to launch that icon. While the finger is down, the touch handlers move
 * the group directly. On release, the velocity or the distance travelled picks an end, and a
 * Scroller animates there through computeScroll. scrollTo clamps every position and, once the
 * finger is up, turns arrival at an end into doUnlock, doLaunchIcon or doLock. dispatchDraw fades
 * the dimming drawable by the fraction of the path travelled.
 */
package com.peldatia.locker.widget.unlock.screenslide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Scroller;

import com.peldatia.locker.util.ResourcesUtil;
import com.peldatia.locker.widget.R;
import com.peldatia.locker.widget.background.BackgroundLayout;
import com.peldatia.locker.widget.unlock.UnlockLayout;

/**
 * UnlockLayout의 기본 구현체
 * 수평 스크롤로 이루어진 UnlockLayout
 *
 */
public class HScrollUnlockLayout extends UnlockLayout {

	/**
	 * Used twice: as the unit for computeCurrentVelocity, which gives pixels per second, and as
	 * the fling speed that decides the outcome regardless of position.
	 */
	private static final int SNAP_VELOCITY = 1000;
	protected ViewGroup controllerGroup;
	/**
	 * Set in onSizeChanged and used as the full unlock distances, so both stay 0 until the first
	 * size pass.
	 */
	private int width, height;
	private ViewGroup contentsGroup;
	/**
	 * Written by dispatchDraw and read by onPreDrawChild in the same draw pass; it runs from 0 at
	 * the lock end to 1 at the unlock end.
	 */
	private float alphaRatio;
	protected BackgroundLayout background;
	protected ViewGroup secureInput;
	protected ViewGroup shortcutGroup;
	/**
	 * False while a finger is down; scrollTo fires the final unlock, launch or lock only when it
	 * is true.
	 */
	protected boolean actionFinish = true;
	/**
	 * Non-null while a shortcut gesture runs, which switches dragging, snapping and secure-input
	 * layout to the vertical axis.
	 */
	private View touchedShortcut;
	private VelocityTracker velocityTracker;
	private LayoutInflater layoutInflater;
	private PointF lastPoint;
	private Scroller scroller;
	private boolean securityOverlay = false;
	private static final String ATTR_SECURITY_OVERLAY = "security_overlay";
	
	public HScrollUnlockLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public HScrollUnlockLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	private void init(Context context, AttributeSet attr) {
		if (attr != null) {
			securityOverlay = attr.getAttributeBooleanValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", ATTR_SECURITY_OVERLAY, false);
		}
		scroller = new Scroller(context);
		lastPoint = new PointF();
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		this.width = w;
		this.height = h;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		controllerGroup = (ViewGroup) findViewById(ResourcesUtil.getResId(getContext(), R.id.unlock_controller));
		controllerGroup.setVisibility(VISIBLE);
		
		if (dimmDrawable != null) {
			// Alpha starts at 0, so the controller background is transparent in the locked
			// position until the first draw sets it.
			dimmDrawable.setAlpha(0);
			controllerGroup.setBackgroundDrawable(dimmDrawable);
		}
		contentsGroup = (ViewGroup) findViewById(ResourcesUtil.getResId(getContext(), R.id.unlock_contents_group));
		background = (BackgroundLayout) findViewById(ResourcesUtil.getResId(getContext(), R.id.unlock_background));
		
		View secureInput = findViewById(ResourcesUtil.getResId(getContext(), R.id.unlock_security));
		if (secureInput != null) {
			this.secureInput = (ViewGroup) secureInput;
		}
		
		shortcutGroup = (ViewGroup) findViewById(ResourcesUtil.getResId(getContext(), R.id.unlock_shortcut_group));
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		controllerGroup.layout(0, 0, controllerGroup.getMeasuredWidth(), controllerGroup.getMeasuredHeight());
		layoutSecureInput();
	}
	
	private void layoutSecureInput() {
		if (secureInput != null && !securityOverlay) {
			// With a shortcut touched, the input sits one own height below the origin, the side
			// the vertical drag scrolls toward. Otherwise it sits one own width left of the
			// origin, the side the horizontal drag scrolls toward. Overlay mode skips both
			// placements.
			if (touchedShortcut != null) {
				secureInput.layout(0, secureInput.getMeasuredHeight(), secureInput.getMeasuredWidth(), secureInput.getMeasuredHeight() * 2); // bottom
			} else {
				secureInput.layout(-secureInput.getMeasuredWidth(), 0, 0, secureInput.getMeasuredHeight());
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (dimmDrawable == null) {
			super.dispatchDraw(canvas);
			return;
		}

		int dimmAlpha;
		int secInputAlpha;

		if (lockState == UnlockLayout.STATE_UNLOCKED) {
			dimmAlpha = 0;
			secInputAlpha = 255;
		} else {
			if(touchedShortcut == null) {
				// Computes the fraction of the path travelled on the active axis. For example,
				// width 720 and scroll x -360 give 360/720 = 0.5, so dimmAlpha becomes 127.
				float currentScrollX = Math.abs(getCurrentScrollX() - getLockScrollX());
				alphaRatio = currentScrollX / Math.abs((getUnlockScrollX() - getLockScrollX()));
			} else {
				float currentScrollY = Math.abs(getCurrentScrollY() - getLockScrollY());
				alphaRatio = currentScrollY / Math.abs((getUnlockScrollY() - getLockScrollY()));
			}
			dimmAlpha = (int) (alphaRatio * 255);
			// The secure input background stays transparent until the state reaches
			// STATE_UNLOCKED, when it becomes fully opaque.
			secInputAlpha = 0;
		}
		
		dimmDrawable.setAlpha(dimmAlpha);
		if (secureInput != null) {
			secureInput.getBackground().setAlpha(secInputAlpha);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		final boolean onPre = onPreDrawChild(canvas, child, drawingTime);
		final boolean more = super.drawChild(canvas, child, drawingTime);
		if (onPre) {
			canvas.restore();
		}
		return more;
	}

	protected boolean onPreDrawChild(Canvas canvas, View child, long drawingTime) {
		boolean changed = false;
		if (child == secureInput && securityOverlay) {
			int alpha = (int) (255 * alphaRatio);
			// In overlay mode the secure input is drawn through a layer whose alpha follows
			// alphaRatio, so it fades in as the controller scrolls away.
			canvas.saveLayerAlpha(null, alpha, Canvas.ALL_SAVE_FLAG);
			changed = true;
		}
		return changed;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		// The axis is chosen per event from touchedShortcut, which the icon's touch listener sets
		// on ACTION_DOWN.
		if (touchedShortcut != null) {
			return handleShortcutLaunch(event);
		} else {
			return handleUnlock(event);
		}
	}

	private boolean handleShortcutLaunch(MotionEvent event) {
		final int action = event.getAction();
		final float x = event.getX();
		final float y = event.getY();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				actionFinish = false;
				layoutSecureInput();
				lastPoint.set(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				actionFinish = false;
				// The delta is the previous position minus the current one, so moving the finger
				// up increases scroll y toward height.
				int deltaY = (int) (lastPoint.y - y);
				scrollBy(0, deltaY);
				invalidate();
				lastPoint.set(x, y);
				break;
			case MotionEvent.ACTION_UP:
				actionFinish = true;
				velocityTracker.computeCurrentVelocity(SNAP_VELOCITY);
				int yVelocity = (int) velocityTracker.getYVelocity();
				int currentScroll = controllerGroup.getScrollY();
				
				// A negative y velocity means an upward fling. Slower releases are decided by
				// position: with height 1280, the icon launches once scroll y passes 320, a
				// quarter of the way.
				if (yVelocity < -SNAP_VELOCITY) {
					forceUnlockWithLaunch();
				} else if (yVelocity > SNAP_VELOCITY) {
					forceLockFromLaunch();
				} else {
					if (currentScroll > (controllerGroup.getHeight()) / 4) {
						forceUnlockWithLaunch();
					} else {
						forceLockFromLaunch();
					}
				}
				velocityTracker.recycle();
				velocityTracker = null;
				break;
		}
		return true;
	}

	private boolean handleUnlock(MotionEvent event) {
		final int action = event.getAction();
		final float x = event.getX();
		final float y = event.getY();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				actionFinish = false;
				layoutSecureInput();
				lastPoint.set(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				actionFinish = false;
				// Moving the finger right gives a negative delta, which pushes scroll x toward
				// -width.
				int deltaX = (int) (lastPoint.x - x);
				scrollBy(deltaX, 0);
				invalidate();
				lastPoint.set(x, y);
				break;
			case MotionEvent.ACTION_UP:
				actionFinish = true;
				velocityTracker.computeCurrentVelocity(SNAP_VELOCITY);
				int v = (int) velocityTracker.getXVelocity();
				int currentScrollX = getCurrentScrollX();
				if (v > SNAP_VELOCITY) {
					forceUnlock();
				} else if (v < -SNAP_VELOCITY) {
					forceLock();
				} else {
					// The unlock range is negative, so this tests for more than a third of the
					// way. With width 720 the threshold is -240, so scroll x -300 unlocks and -100
					// locks.
					if (currentScrollX < (getUnlockScrollX() - getLockScrollX()) / 3) {
						forceUnlock();
					} else {
						forceLock();
					}
				}
				velocityTracker.recycle();
				velocityTracker = null;
				break;
		}
		return true;
	}
	
	@Override
	public void addLaunchIcon(int index, Drawable drawable) {
		// This method adds an icon only while the group is empty, so it never puts more than one
		// into it.
		if(shortcutGroup != null && shortcutGroup.getChildCount() == 0) {
			Context context = getContext();
			int iconId = context.getResources().getIdentifier("simple_icon", "layout", context.getPackageName());
			ImageView iconView = (ImageView) layoutInflater.inflate(iconId, this, false);
			iconView.setImageDrawable(drawable);
			iconView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						touchedShortcut = v;
					} else if(event.getAction() == MotionEvent.ACTION_UP) {
						touchedShortcut = null;
					}
					return false;
				}
			});
			shortcutGroup.addView(iconView);
		}
	}
	
	@Override
	public void clearLaunchIcons() {
		if(shortcutGroup != null) {
			shortcutGroup.removeAllViews();
		}
	}
	
	private void forceUnlockWithLaunch() {
		background.showBlur();
		// Only a locked or locking layout switches to unlocking. actionFinish is forced true so
		// that scrollTo can fire the launch when the animation reaches height.
		if(isLockedState() || isLockingState()) {
			doStartUnlocking();
		}
		actionFinish = true;
		smoothScrollToVertially(getUnlockScrollY());
	}
	
	private void forceLockFromLaunch() {
		background.showOriginal();
		if(isUnlockedState() || isUnlockingState()) {
			doStartLocking();
		}
		actionFinish = true;
		smoothScrollToVertially(getLockScrollY());
	}

	@Override
	public void forceLock() {
		background.showOriginal();
		if(isUnlockedState() || isUnlockingState()) {
			doStartLocking();
		}
		actionFinish = true;
		smoothScrollToHorizontally(getLockScrollX());
	}

	@Override
	public void forceUnlock() {
		background.showBlur();
		if(isLockedState() || isLockingState()) {
			doStartUnlocking();
		}
		// actionFinish must be true here, or reaching -width through computeScroll would never
		// call doUnlock.
		actionFinish = true;
		smoothScrollToHorizontally(getUnlockScrollX());
	}

	private boolean isUnlockedPosition() {
		return (touchedShortcut == null && getCurrentScrollX() == getUnlockScrollX()) || 
				(touchedShortcut != null && getCurrentScrollY() == getUnlockScrollY());
	}
	
	private boolean isLockedPosition() {
		return (touchedShortcut == null && getCurrentScrollX() == getLockScrollX()) || 
				(touchedShortcut != null && getCurrentScrollY() == getLockScrollY());
	}
	
	@Override
	public View getSecureInput() {
		return secureInput;
	}
	
	private void smoothScrollToVertially(int amountY) {
		int currentScrollY = getCurrentScrollY();
		int distance = amountY - currentScrollY;
		// 애니메이션 속도 개선을 위해 현재 위치에서의 scrollY값의 절대값을 duration 으로 정의한다.
		int duration;
		if (fastAnimationEnabled) {
			// The duration in milliseconds equals the distance in pixels: 720 px takes 720 ms, or
			// 72 ms with fast animation. In fast mode, integer division makes any distance under
			// 10 px take 0 ms.
			duration = Math.abs(distance) / 10;
		} else {
			duration = Math.abs(distance);
		}
		scroller.startScroll(0, currentScrollY, 0, distance, duration);
		invalidate();
	}

	private void smoothScrollToHorizontally(int amountX) {
		int currentScrollX = getCurrentScrollX();
		int distance = (amountX - currentScrollX);
		// 애니메이션 속도 개선을 위해 현재 위치에서의 scrollX값의 절대값을 duration 으로 정의한다.
		int duration;
		if (fastAnimationEnabled) {
			duration = Math.abs(distance) / 10;
		} else {
			duration = Math.abs(distance);
		}
		scroller.startScroll(currentScrollX, 0, distance, 0, duration);
		invalidate();
	}

	@Override
	public void computeScroll() {
		controllerGroup.computeScroll();
		// Each frame advances the Scroller and feeds the new position through scrollTo, so
		// animated moves get the same clamping and state changes as drags. invalidate requests the
		// next frame until the scroll ends.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			invalidate();
		}
	}
	
	@Override
	public void reset() {
		if (touchedShortcut == null) {
			// super.reset runs doLock, which already sets STATE_LOCKED and clears touchedShortcut.
			// forceLock then only animates back to x 0, without posting onStartLocking.
			super.reset();
			forceLock();
		} else 
			forceLockFromLaunch();
	}

	@Override
	public void scrollBy(int x, int y) {
		// 스크롤 원점 보정
		int scrollX = getCurrentScrollX() + x;
		// Offsets are added to the controller group's scroll; this view's own scroll is left
		// unchanged.
		int scrollY = getCurrentScrollY() + y;
		scrollTo(scrollX, scrollY);
	}

	@Override
	public void scrollTo(int x, int y) {
		// 스크롤 경계 보정
		if (x > getLockScrollX()) {
			// Clamps x to [-width, 0] and y to [0, height]. For example, x 50 becomes 0, and y
			// 2000 with height 1280 becomes 1280.
			x = getLockScrollX();
		} else if (x < getUnlockScrollX()) {
			x = getUnlockScrollX();
		}

		if (y < getLockScrollY()) {
			y = getLockScrollY();
		} else if (y > getUnlockScrollY()) {
			y = getUnlockScrollY();
		}

		// The move happens when the layout is idle after release with the animation done, or when
		// the value on the active axis actually changes.
		boolean needScroll = (actionFinish && scroller.isFinished()) || ((touchedShortcut != null && y != getCurrentScrollY()) || (touchedShortcut == null && x != getCurrentScrollX()));
		if (needScroll) {
			// Dragging away from a settled end first reports the start of the opposite transition.
			if(!actionFinish) {
				if (isLockedState()) {
					doStartUnlocking();
				}
				if (isUnlockedState()) {
					doStartLocking();
				}
			}
			controllerGroup.scrollTo(x, y);
			// Arrival counts only after release and during a transition. x at -width unlocks; y at
			// height launches the touched icon by its index in the group; x 0 with y 0 locks.
			if (actionFinish && (isUnlockingState() || isLockingState()) && 
					touchedShortcut == null && x == getUnlockScrollX()) {
				doUnlock();
			} else if (actionFinish && (isUnlockingState() || isLockingState()) && 
					touchedShortcut != null && y == getUnlockScrollY()) {
				if(shortcutGroup != null) {
					doLaunchIcon(shortcutGroup.indexOfChild(touchedShortcut));
				}
			} else if (actionFinish && (isUnlockingState() || isLockingState()) && 
					x == getLockScrollX() && y == 0) {
				doLock();
			}
		}
	}
	
	@Override
	protected void doLock() {
		super.doLock();
		// Clearing the shortcut and re-laying the input make the next gesture horizontal again,
		// with the input back on the left.
		touchedShortcut = null;
		layoutSecureInput();
	}

	protected int getUnlockScrollY() {
		return height;
	}

	protected int getLockScrollY() {
		return 0;
	}

	protected int getUnlockScrollX() {
		return -width;
	}

	protected int getLockScrollX() {
		return 0;
	}

	protected int getCurrentScrollX() {
		return controllerGroup.getScrollX();
	}

	protected int getCurrentScrollY() {
		return controllerGroup.getScrollY();
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Intercepts every event except two cases: when the controller sits at an unlock end, and
		// on an ACTION_DOWN that hits a shortcut icon, so the icon receives the down event and
		// records itself.
		return !(getCurrentScrollX() == getUnlockScrollX() || getCurrentScrollY() == getUnlockScrollY()) &&
				!(ev.getAction() == MotionEvent.ACTION_DOWN && isShortcutTouched((int) ev.getX(), (int) ev.getY()));
	}
	
	private boolean isShortcutTouched(int x, int y) {
		boolean result = false;
		
		if(shortcutGroup != null) {
			Point offset = getOffsetPoint(shortcutGroup, this);
			
			Rect shortcutBound;
			for(int i = 0; i < shortcutGroup.getChildCount(); i++){
				View icon = shortcutGroup.getChildAt(i);
				shortcutBound = new Rect();
				// Each hit box is the icon's drawing rect shifted by the group's offset. For
				// example, offset (100, 900) and rect 0,0,96,96 give (100, 900)-(196, 996) in this
				// layout's coordinates.
				icon.getDrawingRect(shortcutBound);
				shortcutBound.set(offset.x + shortcutBound.left, 
						offset.y + shortcutBound.top, offset.x + shortcutBound.right, offset.y + shortcutBound.bottom);
				if(shortcutBound.contains(x, y)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Sums the left and top of child and of each ancestor below parent. Returns null if getParent
	 * yields null before parent is reached.
	 */
	private Point getOffsetPoint(ViewGroup child, ViewGroup parent) {
		Point result = new Point(0, 0);
		ViewGroup currentViewGroup = child;
		while(true) {
			result.set(result.x + currentViewGroup.getLeft(), result.y + currentViewGroup.getTop());
			currentViewGroup = (ViewGroup) currentViewGroup.getParent();
			if (currentViewGroup == parent) {
				break;
			} else if(currentViewGroup == null) {
				result = null;
				break;
			}
		}
		return result;
	}
	

}
