/*
 * Drag-and-drop reordering for the toolbar thumbnails that ToolbarChangeLocActivity puts in this
 * scroll view's single LinearLayout child. On touch down the hit item index is recorded and a
 * floating copy of its icon is added to the window. Holding for one second arms dragging, which
 * stops scrolling and shows the lock icon. Moves then track the copy, highlight the item under the
 * finger and scroll near the edges. Release moves the item and renumbers every tag, unless the
 * finger ends more than 50 px above the down point. onDraw also paints border lines and scroll
 * arrows.
 */
package joa.zipper.editor.control;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import joa.zipper.editor.R;
import joa.zipper.editor.ToolbarChangeLocActivity;
import joa.zipper.editor.model.ToolbarItem;

import org.test.flashtest.util.MemoryUtils;

public class MyHorizontalScrollView extends HorizontalScrollView implements View.OnLongClickListener {

	private ImageView mDragView;

	/**
	 * Set by casting the context in init, so outside the layout editor this view must live inside
	 * a ToolbarChangeLocActivity.
	 */
	private ToolbarChangeLocActivity activity;

	/**
	 * The floating drag image is its own window added through the window manager, placed by
	 * mWindowParams.
	 */
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mWindowParams;

	/**
	 * Y position of this view in its window, recorded on the first draw.
	 */
	private int windowTop;

	private int titleBarHeight;

	/**
	 * 30 dp in pixels; multiples of it shift the floating image left of and above the finger.
	 */
	private float dragItemOffset;

	private LinearLayout itemContainer;

	protected final int visibleItems = 4;

	/**
	 * Cached arrow bitmaps, decoded again only when the size stored in lastWidth and lastHeight
	 * changes.
	 */
	private Bitmap leftArrow = null;
	private Bitmap rightArrow = null;
	private int lastWidth = 0;
	private int lastHeight = 0;

	/**
	 * True while the dragged finger is more than 50 px above the down point.
	 */
	private boolean mInRemoveZone = false;

	// constructor
	public MyHorizontalScrollView(Context context) {
		super(context);
		init(context);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	// initialization
	private void init(Context context) {
		// The layout preview context is not the activity, so the cast and window setup are skipped
		// there; onDraw checks activity for null.
		if (isInEditMode() == false) {
			activity = (ToolbarChangeLocActivity) context;
			Resources r = getResources();
			float thumbSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, r.getDisplayMetrics());
			// Rounds to the nearest pixel; 60 dp at density 2 becomes 120. itemSizeWH rounds
			// again, which leaves a whole number unchanged.
			thumbSize = (int) ((thumbSize + 0.5F) * 10.0F / 10.0F);
			dragItemOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, r.getDisplayMetrics());

			float itemSizeWH = (int) ((thumbSize + 0.5F) * 10.0F / 10.0F);

			mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

			mWindowParams = new WindowManager.LayoutParams();
			// Top-left gravity makes x and y plain offsets from the window's top-left corner.
			mWindowParams.gravity = Gravity.TOP | Gravity.LEFT;
			mWindowParams.height = (int) itemSizeWH;
			mWindowParams.width = (int) itemSizeWH;
			mWindowParams.format = PixelFormat.TRANSLUCENT;

			// Scrolling stays allowed until a long press arms dragging.
			mScrollAllowed = true;
		}
	}

	// override methods

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		final int x = (int) ev.getX();
		final int y = (int) ev.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			// Each new touch clears the old selection and highlight before the hit test. The index
			// found here is what createDragView, the long-press runnable and finishDrag use, and
			// mDownPoint is kept for the remove-zone test.
			mSelectItemIndex = -1;
			mHighlightedIndex = -1;

			mDownPoint.set(x, y);
			// find item.
			mSelectItemIndex = findItemIndex(x, y);
			Log.d("jdoe", "x=" + x + ", y=" + y);
			Log.d("jdoe", "mSelectItemIndex=" + mSelectItemIndex);
			break;
		}

		case MotionEvent.ACTION_UP: {
			break;
		}

		case MotionEvent.ACTION_CANCEL: {
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			break;
		}
		}
		// Always defers to the scroll view's own interception; this method only records state.
		return super.onInterceptTouchEvent(ev);
	}

	private boolean mScrollAllowed;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			// The long-press timer starts now, and a floating image appears at once if the down
			// landed on an item.
			scheduleLongPress();
			createDragView();
			break;
		}
		case MotionEvent.ACTION_UP: {
			// finishDrag must run before mScrollAllowed is reset, because it only moves an item
			// while mScrollAllowed is still false, which marks that the long press fired.
			finishDrag(x, y);
			removeCallbacks(mLongPressRunnable);
			mScrollAllowed = true;
			activity.hideLock();
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			updateDrag(x, y);
			Log.d("jdoe", "x=" + x + ", y=" + y);
			// While dragging is armed, returning before super keeps the list from scrolling under
			// the finger.
			if (mScrollAllowed == false) {
				return false;
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			// A cancelled gesture discards the floating image without moving anything.
			removeDragView();
			removeCallbacks(mLongPressRunnable);
			mScrollAllowed = true;
			activity.hideLock();
			break;
		}
		}
		return super.onTouchEvent(event);
	}

	private void createDragView() {
		// -1 means the down touched no item, so nothing is created.
		if (mSelectItemIndex != -1) {
			try {
				View selectedView = null;
				ToolbarItem toolbarItem = null;
				if (getChildCount() > 0) {
					View v = getChildAt(0);
					if (v instanceof LinearLayout) {
						selectedView = ((LinearLayout) v).getChildAt(mSelectItemIndex);
						toolbarItem = (ToolbarItem) selectedView.getTag();
					}
				}
				if (selectedView != null && toolbarItem != null) {
					ImageView thumbImage = new ImageView(activity);
					thumbImage.setImageResource(toolbarItem.labelResId);

					selectedView.getLocationOnScreen(mLocation);
					// Starts at the selected thumbnail's screen x, shifted left by one offset, and
					// at windowTop less two offsets and the title-bar height.
					mWindowParams.x = (int) (mLocation[0] - dragItemOffset);
					mWindowParams.y = (int) (windowTop - (dragItemOffset * 2) - titleBarHeight);
					mWindowManager.addView(thumbImage, mWindowParams);
					mDragView = thumbImage;
					mInRemoveZone = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void updateDrag(int x, int y) {
		if (mDragView != null) {
			// With offset 30, windowTop 200 and a touch at (100, 20), the image goes to x 40 and y
			// 20 - 120 + 200 = 100.
			mWindowParams.x = (int) (x - dragItemOffset * 2);
			mWindowParams.y = (int) (y - dragItemOffset * 4) + windowTop;
			mWindowManager.updateViewLayout(mDragView, mWindowParams);

			// Y grows downward, so this checks how far the finger rose. With a down y of 40 and a
			// current y of -20 the rise is 60, over 50, so the image turns red and a release there
			// moves nothing.
			if (mDownPoint.y - y > 50) {
				mDragView.setBackgroundColor(Color.RED);
				mInRemoveZone = true;
			} else {
				mDragView.setBackgroundColor(Color.BLACK);
				mInRemoveZone = false;
			}

			// Highlighting only continues while the finger is no more than 20 px above the strip.
			if (y > -20) {
				setHighlight(findItemIndex(x, y));
			}

			// Within 50 px of either edge, each move event scrolls 10 px that way, so items off
			// screen can be reached.
			if (x < 50) {
				scrollBy(-10, 0);
			} else if (x > getWidth() - 50) {
				scrollBy(10, 0);
			}
		}
	}

	/**
	 * Gives the previously highlighted thumbnail its normal border back, then gives index the
	 * selected border. ViewGroup.getChildAt returns null for an out-of-range index such as -1, so
	 * -1 only clears.
	 */
	private void setHighlight(int index) {
		if (mHighlightedIndex != -1 && itemContainer.getChildCount() > mHighlightedIndex) {
			View oldImageView = itemContainer.getChildAt(mHighlightedIndex);
			if (oldImageView != null) {
				oldImageView.setBackgroundDrawable(activity.normalBorder);
				oldImageView.invalidate();
			}
		}

		if (itemContainer.getChildCount() > index) {
			View newImageView = itemContainer.getChildAt(index);
			if (newImageView != null) {
				newImageView.setBackgroundDrawable(activity.selectedBorder);
				newImageView.invalidate();
			}
		}

		mHighlightedIndex = index;
	}

	/**
	 * Positions count after the removal. Moving A,B,C,D from 0 to 2 gives B,C,D and then B,C,A,D.
	 * Every tag order and number label is then rewritten as position plus one, so they read 1 to 4
	 * again.
	 */
	private void moveItem(int fromPosition, int toPosition) {
		if (fromPosition != toPosition) {
			View item = itemContainer.getChildAt(fromPosition);
			itemContainer.removeView(item);
			itemContainer.addView(item, toPosition);

			for (int i = 0; i < itemContainer.getChildCount(); i++) {
				View view = itemContainer.getChildAt(i);
				if (view instanceof ViewGroup) {
					ViewGroup group = (ViewGroup) view;
					ToolbarItem toolbarItem = (ToolbarItem) group.getTag();
					toolbarItem.order = i + 1;

					TextView numberId = (TextView) group.findViewById(R.id.numberId);
					numberId.setText(String.valueOf(toolbarItem.order));
				}
			}
			itemContainer.invalidate();
		}
	}

	private int findItemIndex(int x, int y) {
		// Hit rects are in container coordinates; subtracting the scroll offset puts them in the
		// same view coordinates as the touch x.
		int offset = computeHorizontalScrollOffset();
		for (int i = 0; i < itemContainer.getChildCount(); i++) {
			View child = itemContainer.getChildAt(i);
			if (child instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) child;
				ToolbarItem toolbarItem = (ToolbarItem) group.getTag();
				if (toolbarItem != null) {
					Rect r = mTempRect;
					group.getHitRect(r);
					r.left -= offset;
					r.right -= offset;

					// The first child whose left edge lies right of x means x belongs to the
					// previous child, including the margin gap after it; x left of the first child
					// gives -1. With child 0 at 10..115 and child 1 starting at 135, x = 120
					// returns 0.
					if (r.left > x) {
						return i - 1;
					}
					// The last child gets 20 px of slack past its right edge; anything further
					// right returns -1. The y argument is never consulted.
					if (i == itemContainer.getChildCount() - 1) {
						if (r.right + 20 > x) {
							return i;
						}
					}
				}
			}
		}
		return -1;
	}

	private void finishDrag(int x, int y) {
		if (mDragView != null) {
			// The highlight is cleared whatever the outcome.
			setHighlight(-1);
			if (mDownPoint.y - y > 50) {
				removeDragView();
				mSelectItemIndex = -1;
			} else {
				final int targetIndex = findItemIndex(x, y);
				// A move needs a drop over an item, an item selected at touch down and an armed
				// long press.
				if (targetIndex > -1 && mSelectItemIndex > -1 && mScrollAllowed == false) {
					moveItem(mSelectItemIndex, targetIndex);
				}
				removeDragView();
				mSelectItemIndex = -1;
			}
		}
	}

	/**
	 * The null check lets both the UP and CANCEL paths call this when no image exists.
	 */
	private void removeDragView() {
		if (mDragView != null) {
			mWindowManager.removeView(mDragView);
			mDragView = null;
			mInRemoveZone = false;
		}
	}
	
	public interface Marker {
	}


	@Override
	public boolean onLongClick(View v) {
		return false;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Runs until a nonzero bar height is found, and not in the layout preview, which has no
		// activity. The value stored is the content top minus the visible frame top. itemContainer
		// is first set here, so findItemIndex and setHighlight need one draw to have happened.
		if (titleBarHeight == 0 && activity != null) {
			getLocationInWindow(mLocation);
			windowTop = mLocation[1];
			Rect rectangle = new Rect();
			Window window = activity.getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
			int visibleFrameTop = rectangle.top;
			int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
			titleBarHeight = contentViewTop - visibleFrameTop;

			if (itemContainer == null) {
				View firstView = getChildAt(0);
				if (firstView instanceof LinearLayout) {
					itemContainer = (LinearLayout) firstView;
				}
			}
		}

		int offset = computeHorizontalScrollOffset();
		int range = computeHorizontalScrollRange();
		int width = getWidth();
		int height = getHeight();
		// Pixels of content still beyond the right edge: range 1000, width 400 and offset 100 give
		// 500.
		int rightScrollWidth = range - (width + offset);

		Paint paint = new Paint();
		paint.setColor(getResources().getColor(R.color.lightgray));
		paint.setStrokeWidth(4f);

		// Decodes and scales the arrows to the current height only when the size changes; a zero
		// height before layout is skipped.
		if (height > 0 && (lastWidth != width || lastHeight != height)) {
			leftArrow = BitmapFactory.decodeResource(getResources(), R.drawable.gif_left_arrow);
			leftArrow = MemoryUtils.scaleBitmap(leftArrow, height);

			rightArrow = BitmapFactory.decodeResource(getResources(), R.drawable.gif_right_arrow);
			rightArrow = MemoryUtils.scaleBitmap(rightArrow, height);

			lastWidth = width;
			lastHeight = height;
		}

		int[] locXY = new int[2];
		if (getChildCount() > 0) {
			View view = getChildAt(0);
			view.getLocationInWindow(locXY);
		}

		if (leftArrow != null && rightArrow != null) {
			// The canvas is in scrolled content coordinates, so the lines reach width + offset to
			// cover the visible area.
			canvas.drawLine(0, 2, width + offset, 2, paint);
			canvas.drawLine(0, height - 2, width + offset, height - 2, paint);

			// arrow image draw.
			if (40 < offset) {
				int remainWidth = leftArrow.getWidth();
				remainWidth = remainWidth / 2;
				remainWidth -= 6;
				remainWidth += 12;
				int arrowX = -locXY[0];
				arrowX = (arrowX + remainWidth);

				canvas.drawBitmap(leftArrow, arrowX, 0, null);
			}

			// The right arrow is shown while more than 40 px remain, at offset + width -
			// arrowWidth, flush with the visible right edge.
			if (40 < rightScrollWidth) {
				int remainWidth = width - rightArrow.getWidth();
				int arrowX = offset + remainWidth;
				canvas.drawBitmap(rightArrow, arrowX, 0, null);
			}
		}
	}

	/**
	 * Index of the selected item.
	 */
	private int mSelectItemIndex = -1;

	/**
	 * Index of the higlighted item.
	 */
	private int mHighlightedIndex = -1;

	/**
	 * Point where ACTION_DOWN was detected.
	 */
	private Point mDownPoint = new Point(0, 0);

	/**
	 * Temporary point for computations.
	 */
	private Point mTempPoint = new Point(0, 0);

	/**
	 * Temporary rectangle for computations.
	 */
	private Rect mTempRect = new Rect();

	/**
	 * Array used for on-screen and in-window location lookups.
	 */
	private int[] mLocation = new int[2];

	private Marker mEmpty = new Marker() {
	};

	/**
	 * Enters drag mode if the touch is held for 1 second.
	 * */
	private Runnable mLongPressRunnable = new Runnable() {
		// Arms dragging only if the view is enabled and the touch began on an item. It clears
		// mScrollAllowed, which the MOVE handling and finishDrag read, and shows the lock icon.
		public void run() {
			if (isEnabled()) {
				removeCallbacks(mLongPressRunnable);
				if (mSelectItemIndex > -1) {
					mScrollAllowed = false;
					activity.showLock();
				}
			}
		}
	};

	/**
	 * Schedule Long Press Runnable.
	 */
	private void scheduleLongPress() {
		// Removing before posting keeps at most one callback pending. UP and CANCEL remove it, so
		// a tap shorter than a second never arms dragging.
		removeCallbacks(mLongPressRunnable);
		postDelayed(mLongPressRunnable, 1000L);
	}

}
