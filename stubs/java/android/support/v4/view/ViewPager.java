// Stand-in for the support library's android.support.v4.view.ViewPager, with the members the app
// calls, and its page change listener SimpleOnPageChangeListener. It shows the adapter's current
// page, one page at a time, and moves to the next or previous page on setCurrentItem or on a
// horizontal swipe (a fling, or a drag past a third of its width), telling its listener of each
// new page.
package android.support.v4.view;

import android.content.Context;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class ViewPager extends ViewGroup {

    /** OnPageChangeListener with empty callbacks */
    public static class SimpleOnPageChangeListener {
        /**
         * This listener has only onPageSelected, which the pager calls after each page change. The
         * library's listener also has onPageScrolled and onPageScrollStateChanged.
         */
        public void onPageSelected(int position) {
        }
    }

    private FragmentStatePagerAdapter adapter;
    private SimpleOnPageChangeListener listener;
    private int currentItem;

    private final int touchSlop;
    private final int minimumFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX, downY;
    private boolean dragging;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setOnPageChangeListener(SimpleOnPageChangeListener listener) {
        this.listener = listener;
    }

    /** Drops the pages of the former adapter and shows the first page of this one. */
    public void setAdapter(FragmentStatePagerAdapter adapter) {
        // A null adapter throws NullPointerException at showPage below, whereas the library's
        // ViewPager accepts null and shows no pages.
        this.adapter = adapter;
        currentItem = 0;
        adapter.showPage(this, currentItem);
    }

    public void setCurrentItem(int item) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (item != currentItem) {
            currentItem = item;
            adapter.showPage(this, currentItem);
            if (listener != null) {
                listener.onPageSelected(currentItem);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int childHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        for (int index = 0; index < getChildCount(); index++) {
            getChildAt(index).measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            child.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (adapter == null) {
            return false;
        }
        track(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            float deltaX = event.getX() - downX;
            if (Math.abs(deltaX) > touchSlop && Math.abs(deltaX) > Math.abs(event.getY() - downY)) {
                dragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null) {
            return false;
        }
        track(event);
        float deltaX = event.getX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(deltaX) > touchSlop && Math.abs(deltaX) > Math.abs(event.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    shiftPages(deltaX);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocityX = velocityTracker.getXVelocity();
                    boolean fling = Math.abs(velocityX) > minimumFlingVelocity;
                    // Unlike the library's pager, no neighbouring page is laid out beside the
                    // current one and nothing is animated: the dragged page snaps back, and
                    // setCurrentItem then swaps in the next page at once.
                    shiftPages(0);
                    if (deltaX < 0 && (fling && velocityX < 0 || -deltaX > getWidth() / 3f)) {
                        setCurrentItem(currentItem + 1);
                    } else if (deltaX > 0 && (fling && velocityX > 0 || deltaX > getWidth() / 3f)) {
                        setCurrentItem(currentItem - 1);
                    }
                }
                dragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                shiftPages(0);
                dragging = false;
                break;
        }
        return true;
    }

    /** Records the event for the swipe's velocity; a new touch starts the swipe afresh. */
    private void track(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            dragging = false;
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
            velocityTracker.clear();
        }
        if (velocityTracker != null) {
            velocityTracker.addMovement(event);
        }
    }

    /** Moves the shown page along with the finger while it is dragged. */
    private void shiftPages(float offset) {
        for (int index = 0; index < getChildCount(); index++) {
            getChildAt(index).setTranslationX(offset);
        }
    }
}
