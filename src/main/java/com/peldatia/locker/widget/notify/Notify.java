/*
 * A text view that shows what it reads from a content URI and re-reads it whenever that URI
 * reports a change. A subclass must call setContentUri before the view is attached, because
 * onAttachedToWindow registers the observer for whatever URI is stored then. The subclass also
 * calls init to keep the compound drawables and read the prefix and ignore_text attributes. While
 * the view is attached, each change runs query, and so does each attach, so changes missed while
 * detached are caught up. Subclasses implement query and updateView and show text through
 * setTextWithPrefix.
 */
package com.peldatia.locker.widget.notify;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A notification widget: a label and the text read from a content URI, queried again on each change while it is shown.
 */
public abstract class Notify extends TextView {
    private static final String ATTR_PREFIX = "prefix";
    private static final String ATTR_IGNORE_TEXT = "ignore_text";

    private Uri contentUri;
    private Drawable[] drawables;
    private String prefix;
    private boolean ignored;

    /**
     * A Handler built with no looper binds to the thread that creates the view, so onChange and
     * query run on that thread.
     */
    private final ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            query();
        }
    };

    public Notify(Context context) {
        super(context);
    }

    public Notify(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The constructors do not call this; a subclass must call it after its compound drawables are
     * set, since they are captured only here.
     */
    protected void init(Context context, AttributeSet attrs) {
        drawables = getCompoundDrawables();
        if (attrs != null) {
            int prefixResId = attrs.getAttributeResourceValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", ATTR_PREFIX, 0);
            // A resource reference such as @string/x wins over a literal; with neither, prefix
            // stays null.
            prefix = prefixResId != 0 ? context.getString(prefixResId)
                    : attrs.getAttributeValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", ATTR_PREFIX);
            ignored = attrs.getAttributeBooleanValue("http://schemas.dodol.com/locker/res/com.peldatia.locker", ATTR_IGNORE_TEXT, false);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is undone on detach, so each attach must register again and query at once
        // to show changes made meanwhile.
        getContentResolver().registerContentObserver(contentUri, false, contentObserver);
        query();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getContentResolver().unregisterContentObserver(contentObserver);
    }

    protected void setContentUri(Uri contentUri) {
        this.contentUri = contentUri;
    }

    protected ContentResolver getContentResolver() {
        return getContext().getContentResolver();
    }

    protected Drawable[] getDrawables() {
        return drawables;
    }

    /**
     * With prefix "Alarm" and text "Fri 7:00" this gives "Alarm Fri 7:00"; a null or empty prefix
     * leaves the text alone.
     */
    protected void setTextWithPrefix(String text) {
        setText(TextUtils.isEmpty(prefix) ? text : prefix + " " + text);
    }

    /**
     * Icon only: the text is not shown.
     */
    protected boolean ignored() {
        return ignored;
    }

    /**
     * Package-private, so only subclasses in this package can implement it.
     */
    abstract void query();

    public abstract void updateView();
}
