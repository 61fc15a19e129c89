/*
 * Turns a grid of ToolbarItem entries into a drag-and-drop grid. A long press starts a drag when
 * dragging is enabled and the DropListener allows it; otherwise the press is reported as a click.
 * A drag builds a DragOverlay, a floating window showing the item's scaled icon and short title
 * under the finger. Each later move shifts that window, finds the item under the finger and moves
 * the selected flag onto it. Moves near the top or bottom edge start repeating auto-scroll. On up
 * or cancel the overlay is removed, the listener gets onDrop or onItemClick, and every flag is
 * cleared. The grid and the overlay share originPosition, dragPosition, dropPosition and
 * touchOffsetValid.
 */
package joa.zipper.editor.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import zipper.editor.R;
import joa.zipper.editor.model.ToolbarItem;
import joa.zipper.editor.util.Logger;
import common.ui.lib.listener.DropListener;
import zipper.editor.BuildInfo;

public class DraggableGridView extends GridView {
	private static final String TAG = "DraggableGridView";

	/**
	 * Floating copy of the dragged item, added as its own window through WindowManager so it can
	 * follow the finger above the grid. Each drag gets a new instance, which removeOverlay tears
	 * down.
	 */
	class DragOverlay {
		// 拖拽的image
		private Bitmap bitmap;
		private Context context;
		private int lastX, lastY;
		private WindowManager.LayoutParams layoutParams;
		// view在拖动点的偏移位置
		private int touchOffsetInView;
		// 列表在屏幕上的纵向偏移
		private int touchOffsetY;
		// windowmanager可以在其他window中添加view
		private WindowManager windowManager;
		private ImageView iconView;// 再添加一个文字
		private LinearLayout container;

		public DragOverlay(Context context) {
			this.context = context;
			this.windowManager = ((WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE));
		}

		private boolean scrolling = false;
		/**
		 * Each run scrolls 50 px up over 200 ms, then reposts itself through scrollUp while
		 * scrolling is still true. This repeats every 200 ms until stopScroll clears the flag.
		 * Below Froyo it does not scroll and does not repost.
		 */
		private Runnable scrollUpTask = new Runnable(){

			@Override
			public void run() {
				if( BuildInfo.sdkVersion >= Build.VERSION_CODES.FROYO ){
					DraggableGridView.this.smoothScrollBy(-50, 200);
					if( scrolling){
						scrollUp();
					}
				}
			}			
		};
		
		private Runnable scrollDownTask = new Runnable(){

			@Override
			public void run() {
				if( BuildInfo.sdkVersion >= Build.VERSION_CODES.FROYO ){
					DraggableGridView.this.smoothScrollBy(50, 200);
					if( scrolling){
						scrollDown();
					}
				}
			}			
		};
		
		public boolean isScrolling(){
			return scrolling;
		}
		
		public void scrollDown(){
			scrolling = true;
			// Posted on the grid's Handler with a 200 ms delay; scrollDownTask posts itself again
			// through here while scrolling holds.
			getHandler().postDelayed( scrollDownTask , 200 );
		}
		
		public void scrollUp(){
			scrolling = true;
			getHandler().postDelayed( scrollUpTask , 200 );
		}

		/**
		 * Stops auto-scroll first, then detaches the window and recycles the scaled bitmap this
		 * overlay created. The null checks let it run again, or after a start that returned early,
		 * without calling the window manager.
		 */
		public void removeOverlay() {
			stopScroll();
			if (iconView != null) {
				this.windowManager.removeView(container);
				this.iconView.setImageDrawable(null);
				this.iconView = null;
			}
			if (bitmap != null) {
				if (!bitmap.isRecycled())
					bitmap.recycle();
				bitmap = null;
			}
			container = null;
		}
		
		/**
		 * removeCallbacks is the grid's View method and drops pending posts of both tasks.
		 * Clearing scrolling keeps a task that is already running from posting again.
		 */
		public void stopScroll(){
			scrolling = false;
			removeCallbacks(scrollUpTask);
			removeCallbacks(scrollDownTask);
		}

		/**
		 * gridScreenY is the raw y minus the local y, i.e. the grid's vertical offset on screen.
		 * originPosition must already be set, because the item shown is read from it.
		 */
		public void start(int x, int y, int gridScreenY, View view) {
			stopScroll();
			this.lastY = y;
			this.touchOffsetY = gridScreenY;
			this.touchOffsetInView = (y - view.getTop());// 触摸点到目标上边缘的距离
			// originPosition was set by onLongPress just before start was called.
			ToolbarItem item = (ToolbarItem) getAdapter().getItem(originPosition);
			if(item == null) return;

			this.container = new LinearLayout(this.context);
			this.container.setOrientation(LinearLayout.VERTICAL);
			container.setGravity(Gravity.CENTER_HORIZONTAL);
			this.container.setPadding(6, 6, 6, 6);
	        container.setBackgroundDrawable(getResources().getDrawable(R.drawable.dragview_line_border));
			this.iconView = new ImageView(this.context);
			float d = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
			// 40dp rounded to the nearest pixel; the *10/10 changes nothing. At density 1.5, d =
			// 60.0, so iconSize = 60.
			int iconSize = (int) ((d + 0.5f) * 10.0f / 10.0f);
			// The cast needs labelResId to name a bitmap drawable. It is scaled to a square bitmap
			// of iconSize pixels, which this overlay recycles on removal.
			BitmapDrawable img = (BitmapDrawable) getResources().getDrawable( item.labelResId );
			Bitmap source = img.getBitmap();
			
			bitmap = Bitmap.createScaledBitmap(source, iconSize, iconSize, true);
			this.iconView.setImageBitmap(this.bitmap);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			this.container.addView(this.iconView, lp);
			
			TextView textView = new TextView( this.context );
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			textView.setTextSize(15.0f);
			if( item.title != null && item.title.length() > 0 ){
				// Titles over five characters are cut to their first five plus "...", so a
				// seven-character title shows five characters and the ellipsis. A null or empty
				// title leaves the label blank.
				if( item.title.length() > 5 ){
					textView.setText( item.title.substring(0, 5) + "..." );
				}else{
					textView.setText( item.title );
				}
			}
			lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			this.container.addView(textView, lp);

			this.layoutParams = new WindowManager.LayoutParams();
			this.layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			// The container is not measured yet, so its width is 0 and the icon size is used to
			// centre it under the finger: x = 200, iconSize = 60 gives 170.
			this.layoutParams.x = (x - ((container.getWidth() > 0) ? container.getWidth() : iconSize) / 2);
			// Keeps the item's top the same distance above the finger as when it was grabbed, then
			// adds the grid's screen offset. Example: y = 300, offset in view 20, grid at 100
			// gives 380.
			this.layoutParams.y = (y - this.touchOffsetInView + this.touchOffsetY);
			this.layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			this.layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			// Not touchable and not focusable, so touches pass through to the grid beneath, which
			// keeps receiving the drag's move events.
			this.layoutParams.flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			this.layoutParams.format = PixelFormat.TRANSLUCENT;
			this.layoutParams.windowAnimations = 0;
			this.windowManager.addView(this.container, this.layoutParams);
			// Marks touchOffsetY as current; onSizeChanged clears this flag so that move derives
			// the offset again.
			touchOffsetValid.set(true);
		}

		public void move(int x, int y, int rawY) {
			if( touchOffsetValid.get() == false ){
			    // The grid's screen offset is derived again from this event's raw and local y,
			    // because a size change may have moved the grid.
			    touchOffsetY = rawY - y;
			    touchOffsetValid.set(true);
			}
			lastX = x;
			lastY = y;
			// By now the container has been laid out, so its real width centres it.
			this.layoutParams.x = (x - container.getWidth() / 2);
			this.layoutParams.y = (y - this.touchOffsetInView + this.touchOffsetY);
			this.windowManager.updateViewLayout(this.container, this.layoutParams);
		}

		public int getPositionAtTouch(){
			// Uses the last local point stored by move; pointToPosition returns -1 when no item
			// lies under it.
			int position = pointToPosition( lastX , lastY );
			Logger.log(TAG, "pos="+position );
			return position;
		}
	}

	/**
	 * Shared by the grid and its overlay. When false, touchOffsetY no longer matches the grid's
	 * place on screen.
	 */
	private AtomicBoolean touchOffsetValid = new AtomicBoolean( false );
	private int originPosition;
	private GestureDetector gestureDetector;
	private DropListener dropListener;
	private int scrollTopBound;
	private int scrollBottomBound;
	/**
	 * Item currently highlighted as the drop target, and -1 when no drag is running. The up
	 * handler also reads -2 as a drop onto the last position.
	 */
	private int dragPosition;
	private boolean dragEnabled;
	/**
	 * Item under the finger at the last move event. It is -1 when the finger is over no item,
	 * which blocks onDrop.
	 */
	private int dropPosition;
	// 拖动的overlay
	private DragOverlay dragOverlay;
	private int touchSlop;

	public DraggableGridView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.gridViewStyle);
	}

	public DraggableGridView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		dragEnabled = false;
		touchSlop = ViewConfiguration.get( context ).getScaledTouchSlop();

		GestureDetector.SimpleOnGestureListener gl = new GestureDetector.SimpleOnGestureListener() {
			public void onLongPress(MotionEvent event) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				int position = pointToPosition(x, y); //获取经过的position
				if (position < 0) {
					return;
				}
				if (dragEnabled) {
					if (dragOverlay != null) {
						dragOverlay.removeOverlay();
						dragOverlay = null;
					}
					boolean draggable = true;
					if (dropListener != null) {
						// 调用接口控制当前是否可以拖动
						if (dropListener.canDrag(position) == false)
							draggable = false;
					}
					if (draggable) {
						dragPosition = position;
						dropPosition = position;
						originPosition = dragPosition;
						// The long-pressed item is on screen, so its child index is its position
						// minus the first visible position.
						View view = getChildAt(position - getFirstVisiblePosition());
						view.setPressed(false);
						dragOverlay = new DragOverlay(getContext());
						dragOverlay.start(x, y, (int)event.getRawY() - y, view);
						int h = getHeight();
						// Bounds a third of the way in from each edge, widened to at least
						// touchSlop around the touch. Example: h = 900, y = 500, slop 16 gives top
						// 300 and bottom 600.
						scrollTopBound = Math.min( y - touchSlop, h / 3) ;
						scrollBottomBound = Math.max(y + touchSlop, h * 2 / 3) ;
					}
				} else if (dropListener != null)
					// 点击
					dropListener.onItemClick(position);
			}

		};
		gestureDetector = new GestureDetector(getContext(), gl);
		// Returning true marks each item long-click as handled; long-press behaviour comes from
		// the gesture detector above.
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return true;
			}
			
		});
	}
	
	private View getViewForPosition(int position) {
		// Returns null for items off screen. Example: first visible 10, child count 12, position
		// 25 gives index 15, so the result is null.
		int index = position - this.getFirstVisiblePosition();
		if( index < 0 || index >= getChildCount() ){
			Log.w(TAG, "Unable to get view for desired position, because it's not being displayed on screen.");
			return null;
		}
		return getChildAt(index);
	}

	@Override
	public void attachLayoutAnimationParameters(View view,
			ViewGroup.LayoutParams params, int index, int count) {
		super.attachLayoutAnimationParameters(view, params, index, count);
	}
	
	@Override
	public boolean dispatchTouchEvent( MotionEvent event ){
		// Runs only during a drag. A move within 64 px of the top or bottom starts auto-scroll
		// once, with the isScrolling check preventing stacked posts, and a move back into the
		// middle stops it. Every event still goes on to normal dispatch.
		if( dragOverlay != null && dropListener != null ){
			int action = event.getAction();
			if( action == MotionEvent.ACTION_MOVE ){
				int y = (int)event.getY();
				Logger.log(TAG, "y="+y+", top="+getTop()+", bottom="+getBottom() );
				if( y < 64 ){
					if( dragOverlay.isScrolling() == false ){
					Logger.log(TAG, "start prev scroll" );
						dragOverlay.scrollUp();
					}
				}else if( y > this.getHeight() - 64 ){
					if( dragOverlay.isScrolling() == false ){
					Logger.log(TAG, "start next scroll" );
						dragOverlay.scrollDown();
					}
				}else{
					dragOverlay.stopScroll();
				}
			}
		}
		return super.dispatchTouchEvent( event );
	}

	@Override
	public boolean onInterceptTouchEvent( MotionEvent event ) {
		// Always returns false, so child views keep receiving the gesture. When the superclass
		// would have intercepted a down, focus is switched off and on instead.
		boolean super_result = super.onInterceptTouchEvent(event);
		if( super_result && event.getAction() == MotionEvent.ACTION_DOWN){
			//switch focus
			onWindowFocusChanged( false );
			onWindowFocusChanged( true );
		}
		return false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw,
			int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Logger.log( TAG ,  "onSizeChanged" );
		// The grid may now sit elsewhere on screen, so the overlay's offset is marked stale.
		touchOffsetValid.set( false );
	}

	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		// With no listener the grid acts as a plain GridView. The gesture detector sees events
		// next and may start a drag on a long press. Until an overlay exists, events go to normal
		// GridView handling.
		if (dropListener == null)
			return super.onTouchEvent(event);
		if (gestureDetector.onTouchEvent(event))
			return true;
		if( dragOverlay == null )
			return super.onTouchEvent(event);
		int action = event.getAction();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE: {
			int x = (int) event.getX();
			int y = (int) event.getY();
			dragOverlay.move(x, y, (int)event.getRawY() );
			int position = dragOverlay.getPositionAtTouch();
			dropPosition = position;
			if (position >= 0) {
				//如果按下或者position发生改变
				boolean positionChanged = (action == MotionEvent.ACTION_DOWN || position != dragPosition);
				if( positionChanged )Logger.log(TAG, "move1");
				updateDragPosition( y , position, positionChanged);
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			dragOverlay.removeOverlay();
			dragOverlay = null;
			if( dropListener != null ){
				// A drag position of -2 drops the item at the last index. For a valid drag
				// position, releasing where the drag began counts as a click if the finger is over
				// an item. Otherwise onDrop moves the origin to the highlighted position, unless
				// the finger ended outside every item.
				if( dragPosition == -2 ){
					if( dropPosition != -1 ){
						dropListener.onDrop(originPosition, getCount()-1 );
					}
				}else if( dragPosition >= 0 ){
					if( originPosition == dragPosition ){
						int position = pointToPosition( (int)event.getX(), (int)event.getY() );
						if( position != -1 ){
							dropListener.onItemClick(originPosition);
						}
					}else if( dropPosition != -1 ){
						dropListener.onDrop(originPosition, dragPosition);
					}
					if( dragPosition != -1 && getViewForPosition( dragPosition ) != null ){
						ToolbarItem item = ((ToolbarItem) getItemAtPosition( dragPosition ));
						Logger.log( TAG , "move2");
						item.selected = false;
						((BaseAdapter)getAdapter()).notifyDataSetChanged();
					}
				}
			}
			// Clears every item's selected flag, then sets both positions to -1 to mark that no
			// drag is running.
			resetDragState();
			dragPosition = -1;
			dropPosition = -1;
			break;			
		}
		return result;
	}

	@Override
	protected void onDetachedFromWindow() {
		// A drag cut short by the screen closing gets no up or cancel event to remove its overlay.
		if (dragOverlay != null) {
			dragOverlay.removeOverlay();
			dragOverlay = null;
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Dragging needs a listener; with null, both touch handlers skip all drag handling.
	 */
	public void setDropListener(DropListener listener) {
		this.dropListener = listener;
	}
	
	/**
	 * Off by default. While off, a long press calls the listener's onItemClick instead of starting
	 * a drag.
	 */
	public void setEnableDragAndDrop( boolean enable ){
		dragEnabled = enable;
	}

	/**
	 * Does nothing unless positionChanged is true. Otherwise it moves the selected flag from the old
	 * drag position to the new one, for visible items only, then refreshes the grid.
	 */
	private void updateDragPosition( int y , int position, boolean positionChanged ) {
		if (positionChanged) {
			Logger.log( TAG , "scrollList");
			synchronized( this ){
				// The old target is unhighlighted only while it is on screen; an off-screen item
				// keeps its flag until resetDragState runs at the drop.
				if( dragPosition != -1 && getViewForPosition( dragPosition ) != null ){
					ToolbarItem item = ((ToolbarItem) getItemAtPosition( dragPosition ));
					Logger.log( TAG , "move2");
					item.selected = false;
				}
				Logger.log(TAG, "position="+position);
				dragPosition = position;
				if( getViewForPosition( position ) != null ){
					ToolbarItem item = (ToolbarItem) getItemAtPosition( position );
					Logger.log( TAG , "move3");
					item.selected = true;
				}
				((BaseAdapter) getAdapter()).notifyDataSetChanged();
			}
		}
	}

	/**
	 * Walks every adapter item, not only the visible ones, and skips null items. It needs the
	 * adapter to hold ToolbarItem objects and to be a BaseAdapter.
	 */
	private void resetDragState() {
		int count = getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			ToolbarItem item = ((ToolbarItem) getAdapter().getItem(i));
			if (item == null)
				continue;
			item.selected = false;			
		}
		((BaseAdapter) getAdapter()).notifyDataSetChanged();
	}
	
	private int getDividerHeight(){
		return 0;
	}

}
