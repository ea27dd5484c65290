/*
 * Abstract frame layout that keeps one of four lock states and reports each change to a single
 * listener. Subclasses drive the gesture by calling doStartUnlocking, doStartLocking, doUnlock,
 * doLaunchIcon and doLock. Each of these updates lockState at once and posts the listener callback
 * through handler, so the callback runs after the current call returns. The dimming color
 * attribute, when present, becomes dimmDrawable for subclasses to draw. The vibrator is fetched
 * only outside edit mode.
 */
package com.peldatia.locker.widget.unlock;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.peldatia.locker.util.ResourcesUtil;
import com.peldatia.locker.widget.WidgetFrameLayout;

public abstract class UnlockLayout extends WidgetFrameLayout {
	protected static final String ATTR_DIMMING_COLOR = "dimmColor";

	private Vibrator vibrator;
	/**
	 * Created without a looper argument, so it posts to the looper of the thread that constructed
	 * the view.
	 */
	protected Handler handler = new Handler();
	/**
	 * Stays null when the dimming attribute is missing, so subclasses must test it before use.
	 */
	protected ColorDrawable dimmDrawable;
	protected OnLockStateChangedListener onLockStateChangedListener;

	public static final int STATE_LOCKED = 0;
	public static final int STATE_UNLOCKING = 1;
	public static final int STATE_UNLOCKED = 2;
	public static final int STATE_LOCKING = 3;

	/**
	 * Holds one of the four STATE_ constants above; the is...State methods compare against it.
	 */
	protected int lockState = STATE_LOCKED;
	
	// 스크롤 애니메이션 시간을 1/10로 줄인다
	protected boolean fastAnimationEnabled = false;
	
	public UnlockLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	public UnlockLayout(Context context) {
		this(context, null);
	}

	public UnlockLayout(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}

	private void init(Context context, AttributeSet attr) {
		if(attr!=null)
		{
			String dimmingColorValue = attr.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", ATTR_DIMMING_COLOR);
			if(dimmingColorValue!=null)
			{
				// The raw attribute string is passed to ResourcesUtil.getColor to obtain the color
				// value.
				dimmDrawable = new ColorDrawable(ResourcesUtil.getColor(context, dimmingColorValue));
			}
		}
		if (!isInEditMode()) {
			vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
			lockState = STATE_LOCKED;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	protected void vibrate(long milliseconds) {
		// Does nothing when the vibrator was never fetched, as in edit mode.
		if (vibrator != null) {
			vibrator.vibrate(milliseconds);
		}
	}
	
	public void setOnLockStateChangedListener(OnLockStateChangedListener onLockStateChangedListener) {
		this.onLockStateChangedListener = onLockStateChangedListener;
	}
	
	protected void doUnlock() {
		// The state is set before the onUnlock hook runs, so the hook already sees isUnlockedState
		// as true.
		lockState = STATE_UNLOCKED;
		Log.d("test", "onUnlocked");
		onUnlock();
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// The listener is read when the runnable runs, not when it is posted, so a
				// listener set or cleared in between is the one that counts.
				if(onLockStateChangedListener!=null)
				{
					onLockStateChangedListener.onUnlocked();
				}
			}
		});
	}
	
	protected void onUnlock() {
		// for override
	}
	
	protected void doLaunchIcon(final int iconPos) {
		lockState = STATE_UNLOCKED;
		Log.d("test", "onUnlockedWithIcon");
		// iconPos is final so the posted runnable can pass it on to onUnlockedWithIcon.
		onLaunchIcon(iconPos);
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				if(onLockStateChangedListener!=null)
				{
					onLockStateChangedListener.onUnlockedWithIcon(iconPos);
				}	
			}
			
		});
		
	}
	
	protected void onLaunchIcon(int iconPos) {
		// for override
	}

	protected void doLock() {
		lockState = STATE_LOCKED;
		Log.d("test", "onLocked");
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				if(onLockStateChangedListener!=null)
				{
					onLockStateChangedListener.onLocked();
				}	
			}
			
		});
	}
	protected void doStartUnlocking() {
		lockState = STATE_UNLOCKING;
		Log.d("test", "onStartUnlocking");
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				if(onLockStateChangedListener!=null)
				{
					onLockStateChangedListener.onStartUnlocking();
				}	
			}
			
		});
	}
	
	protected void doStartLocking() {
		lockState = STATE_LOCKING;
		Log.d("test", "doStartLocking");
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				if(onLockStateChangedListener!=null)
				{
					onLockStateChangedListener.onStartLocking();
				}	
			}
			
		});
	}
	
	/**
	 * The base reset only switches to STATE_LOCKED and posts onLocked; moving the view back is
	 * left to subclass overrides.
	 */
	public void reset() {
		doLock();
	}
	
	public abstract void forceUnlock();//잠금해제 위치로 움직이기
	public abstract void forceLock();//잠금위치로 움직이기
	public abstract void addLaunchIcon(int index, Drawable drawable);
	public abstract View getSecureInput();
	public abstract void clearLaunchIcons();
	
	
	public int getLockState() {
		return lockState;
	}
	
	public boolean isLockedState() {
		return lockState == STATE_LOCKED;
	}
	
	public boolean isUnlockedState() {
		return lockState == STATE_UNLOCKED;
	}
	
	public boolean isLockingState() {
		return lockState == STATE_LOCKING;
	}
	
	public boolean isUnlockingState() {
		return lockState == STATE_UNLOCKING;
	}
	
	/**
	 * Returns the index among this layout's direct children, or -1 when icon is not one of them.
	 */
	protected int indexOfLaunchIcon(View icon) {
		return indexOfChild(icon);
	}
	
	public boolean isFastAnimationEnabled() {
		return fastAnimationEnabled;
	}

	public void setFastAnimationEnabled(boolean accelration) {
		this.fastAnimationEnabled = accelration;
	}
	
	/**
	 * Every callback is invoked from a runnable posted on handler, never inside the state-changing
	 * call itself.
	 */
	public interface OnLockStateChangedListener {
		public void onStartUnlocking();
		public void onStartLocking();
		/**
		 * 잠금해제 안에서 어떤 행동이 일어날지 정의
		 */
		public void onUnlocked();
		public void onUnlockedWithIcon(int iconIndex);
		public void onLocked();
	}
}
