/*
 * Shows one book page at a time as an image, with a tappable translucent Button over each text
 * region, and tracks which region's lyric line is selected. setLessonData stores the lines and
 * regions and derives firstPage, currentPage and pageCount from the regions' page numbers.
 * buildPageButtons then places the current page's regions, scaled from a 747 by 1046 reference
 * page to the view. A button maps to a line by its position in the region list; taps and
 * navigation go through findCurrentButton and selectButton, and results reach the activity's
 * handler as MSG_LESSON_SOUND, MSG_LESSON_SWITCH or MSG_LOAD_FAILED.
 */
package com.brimera.MicroClassPhone.book.english;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.book.english.bean.LyricLine;
import com.brimera.MicroClassPhone.book.english.bean.LyricParser;
import com.brimera.MicroClassPhone.book.english.bean.TextBounds;
import com.util.BitmapLoader;
import com.util.ScreenUtil;

import java.io.File;
import java.util.List;

/**
 * 处理文本界面视图
 */
public class EnglishTextView implements View.OnClickListener {
	private EnglishActivity activity;	// 主界面
	private Bitmap pageBitmap;			// 页面背景图
	/** 每页中的文字数据*/
	private LyricParser lessonContent;
	/** 一个按钮对应一行句子*/
	private List<TextBounds> buttons;
	// 当前选中的句子
	public LyricLine selectedSentence;
	/** 页面图片显示视图*/
	private ImageView pageImageView;
	/** 页面中的出现的按钮，添加了监听器*/
	private ViewGroup pageContainer;
	private final String TAG = "EnglishTextView";
	/**
	 * Book root; page images are read from its page folder as page<N>.jpg, where N is the page
	 * number.
	 */
	private String bookDir;
	/** 表示书籍的页码*/
	public int pageCount, firstPage, currentPage;
	/** 表示当前选中的文本行索引*/
	private int buttonIndex, maxButtonIndex;
	/** 根容器*/
	private ViewGroup rootView;
	private ViewGroup titleBarView; //标题栏
	private ViewGroup bottomBarView; //底部工具栏
	/**
	 * Handler supplied by the activity; it receives MSG_LESSON_SOUND, MSG_LESSON_SWITCH and
	 * MSG_LOAD_FAILED and is set to null by release.
	 */
	private Handler messageHandler;
	private int viewWidth; // 视图显示的宽度
	private int viewHeight; //视图显示的高度
	/**
	 * The only message the private handler acts on; it reloads the current page image on the main
	 * thread.
	 */
	public static final int MSG_LOAD_PAGE = 401;
	/** 页面原始宽度*/
	private static final float PAGE_WIDTH = 747.0F;
	/**
	 * Reference height of the page in region coordinates; together with the width it is also
	 * passed to BitmapLoader as the maximum size.
	 */
	private static final float PAGE_HEIGHT = 1046.0F;
	/**
	 * Bound to the main looper so MSG_LOAD_PAGE work runs on the UI thread; cancelMessages and
	 * release clear its queue.
	 */
	private Handler handler;
	/**
	 * X of the last ACTION_DOWN, the origin for measuring swipe distance.
	 */
	private float touchDownX;
	private float touchX;
	/**
	 * True once the current gesture has already turned a page.
	 */
	private boolean swiping;
	
	/**
	 * Looks up its views by id, so the activity's layout must already be set; currentPage stays 0
	 * until setLessonData computes it.
	 */
	public EnglishTextView(EnglishActivity activity, Handler messageHandler, String bookDir) {
		this.activity = activity;
		this.messageHandler = messageHandler;
		this.bookDir = bookDir;
		rootView = (ViewGroup)activity.findViewById(R.id.textRootView);
		pageImageView = (ImageView)activity.findViewById(R.id.pageImage);
		pageContainer = (ViewGroup)activity.findViewById(R.id.pageContainer);
		titleBarView = (ViewGroup)activity.findViewById(R.id.titleBar);
		bottomBarView = (ViewGroup)activity.findViewById(R.id.bottomBar);
		currentPage = 0;
		setupTouchListener();
		createHandler();
	}
	
	/**
	 * Width and height used for scaling; any dimension left at 0 is replaced with the screen size
	 * by initViewSizes.
	 */
	public void setViewSize(int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}
	
	/**
	 * Loads page<currentPage>.jpg into the image view. When the file is missing nothing changes,
	 * and a decode error clears the image.
	 */
	private void loadPageImage() {
		if ( activity == null )
			return;
		
		String pageFile = bookDir + File.separator + "page/page" + currentPage + ".jpg";
		File file = new File(pageFile);
		if ( file.exists() ) {
			BitmapLoader loader = BitmapLoader.getInstance();
			loader.setMaxSize((int) PAGE_WIDTH, (int) PAGE_HEIGHT);
            try {
				pageBitmap = loader.loadFile(pageFile);
			} catch (Exception e) {
				e.printStackTrace();
				pageBitmap = null;
			}
			
			pageImageView.setImageBitmap(pageBitmap);
		}
	}

	private void createHandler() {
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case MSG_LOAD_PAGE:
						loadPageImage();
						break;
				}
				super.handleMessage(msg);
			}
		};
	}
	
	private void setupTouchListener() {
		pageImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch ( event.getAction() ) {
					case MotionEvent.ACTION_DOWN:
						touchDownX = event.getX();
						swiping = false;
						break;
					case MotionEvent.ACTION_MOVE:
						touchX = event.getX();
						// A page turn fires at most once per gesture, because swiping stays true
						// until the next DOWN or UP. It needs more than 30 px of horizontal travel,
						// and the horizontal direction chooses: rightward goes to the previous
						// page, leftward to the next.
						if ( swiping == false ) {
							if ( touchX - touchDownX > 0 ) {
								if (Math.abs(touchX - touchDownX) > 30) {
									swiping = true;
									activity.goPrevious();
								}
							} else if ( touchX - touchDownX < 0 ) {
								if ( Math.abs(touchX - touchDownX) > 30 ) {
									swiping = true;
									activity.goNext();
								}
							}
						}
						break;
					case MotionEvent.ACTION_UP:
						swiping = false;
						break;
				}

				// Returning true consumes the events, which keeps MOVE and UP arriving after DOWN
				// for the same gesture.
				return true;
			}
		});
	}
	
	public void setRootVisibility(int visibility) {
		rootView.setVisibility(visibility);
	}
	
	/**
	 * @param data 一页的所有文字信息，有可能一个按钮表示n行句子
	 * @param buttons 一页的按钮坐标信息
	 */
	public void setLessonData(LyricParser data, List<TextBounds> buttons) {
		// Nothing changes when either input or the line list is null.
		if (data == null || buttons == null)
			return;
		
		List<LyricLine> sentences = data.getLines();
		if (sentences == null)
			return;
		
		pageCount = 0;
		firstPage = 0;
		lessonContent = data;
		this.buttons = buttons;
		// -1 marks that no button is chosen yet.
		buttonIndex = -1;
		// Resets firstPage, currentPage and pageCount from the regions; an empty region list
		// leaves pageCount and firstPage at 0.
		computePageCount();
	}
	
	/**
	 * Sets currentPage one below the requested page, so a following nextPage lands on it:
	 * gotoPage(5) leaves 4, and nextPage then moves to 5. A page of 1 or less selects firstPage.
	 */
	public void gotoPage(int page) {
		if (page > 1)
			currentPage = (page - 1);
		else
			currentPage = firstPage;
	}
	
	/**
	 * Does nothing once currentPage reaches pageCount. If the next page image is missing, it falls
	 * back to firstPage. Sends MSG_LOAD_FAILED when the page folder is missing or holds fewer than two files,
	 * otherwise MSG_LESSON_SWITCH.
	 */
	public void nextPage() {
		// currentPage at or past pageCount means the last page is already reached.
		if ( pageCount <= currentPage )
			return;
		
		currentPage++;
		String text = bookDir + File.separator + "page/page" + currentPage  + ".jpg";
		File file = new File(text);
		if ( !file.exists() ) {
			currentPage = firstPage;
			String resDirPath = bookDir + File.separator + "page";
			File resDir = new File(resDirPath);
			if ( !resDir.exists() ) {
				messageHandler.sendEmptyMessage(EnglishActivity.MSG_LOAD_FAILED);
				return;
			}
			
			// listFiles counts every entry in the page folder, not only jpg files.
			File[] files = resDir.listFiles();
			if (files.length < 2) {
				messageHandler.sendEmptyMessage(EnglishActivity.MSG_LOAD_FAILED);
				return;
			}
		}
		
		messageHandler.sendEmptyMessage(EnglishActivity.MSG_LESSON_SWITCH);
	}
	
	/**
	 * Resets to the first button and rebuilds the image and buttons only when the current page
	 * image exists; otherwise the previous page stays on screen.
	 */
	public void showPage() {
		buttonIndex = 0;
		String text = bookDir + File.separator + "page/page" + currentPage  + ".jpg";
		File file = new File(text);
		if ( file.exists() ) {
			loadPageImage();
			buildPageButtons();
		}
	}
	
	/**
	 * Jumps to pageCount, the last page computed from the regions, and reports it the same way
	 * nextPage does, including the fallback to firstPage when that image is missing.
	 */
	public void gotoLastPage() {
		currentPage = pageCount;
		String text = bookDir + File.separator + "page/page" + currentPage  + ".jpg";
		File file = new File(text);
		if ( !file.exists() ) {
			currentPage = firstPage;
			String resDirPath = bookDir + File.separator + "page";
			File resDir = new File(resDirPath);
			if ( !resDir.exists() ) {
				messageHandler.sendEmptyMessage(EnglishActivity.MSG_LOAD_FAILED);
				return;
			}
			
			File[] files = resDir.listFiles();
			if (files.length < 2) {
				messageHandler.sendEmptyMessage(EnglishActivity.MSG_LOAD_FAILED);
				return;
			}
		}
		
		messageHandler.sendEmptyMessage(EnglishActivity.MSG_LESSON_SWITCH);
	}
	
	public void cancelMessages() {
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * Reference-to-view scale: for example, a 1080 px wide view gives 1080 / 747 ≈ 1.446. The
	 * scale is 0 while the width is unknown.
	 */
	private float getHorizontalScale() {
		float hScale = 0.0f;
		if (viewWidth > 0)
			hScale = viewWidth / PAGE_WIDTH;
		return hScale;
	}
	
	/**
	 * The height left for the page is the view height minus both bars: for example, 1920 - 150 -
	 * 200 = 1570 gives 1570 / 1046 ≈ 1.501. Before layout the bars measure 0 and the full height
	 * is used.
	 */
	private float getVerticalScale() {
		float vScale = 0.0f;
		if (viewHeight > 0) {
			int h1 = titleBarView.getHeight();
			int h2 = bottomBarView.getHeight();
			vScale = (viewHeight - h1 - h2) / PAGE_HEIGHT;
		}
		return vScale;
	}
	
	@Override
	public void onClick(View view) {
		LyricLine selectedItem = selectButton((Button)view);
		if ( selectedItem != null ) {
			// Drops a pending MSG_LESSON_SOUND so only the latest selection is delivered.
			messageHandler.removeMessages(EnglishActivity.MSG_LESSON_SOUND);
			Message msg= new Message();
			msg.what=EnglishActivity.MSG_LESSON_SOUND;
			msg.obj=selectedItem;
			messageHandler.sendMessage(msg);
		} 
	}
	
	/**
	 * Falls back to the screen size for any dimension not set by setViewSize.
	 */
	private void initViewSizes() {
		if (viewHeight == 0)
			viewHeight = ScreenUtil.getScreenHeight(activity);
		if (viewWidth == 0)
			viewWidth = ScreenUtil.getScreenWidth(activity);
	}
	
	/**
	 * 创建按钮，按钮的大小和ImageView中图片的长宽适配，按钮的位置和XML中记录的一致
	 * 
	 * @return 按钮数据和界面可用时为true
	 */
	public boolean buildPageButtons() {
		// Old buttons are removed first, so an early return leaves the page without buttons.
		clearButtons();
		initViewSizes();
		
		if (buttons == null || activity == null || viewHeight <= 0)
			return false;
		
		// 按钮数量少于1，表示没有应该显示的按钮
		int count = buttons.size();
		if ( count < 1 )
			return false;
		
		// maxButtonIndex ends as the last on-page index and stays -1 if the page has no regions.
		// For example, regions on pages 1,1,2,2,2 with currentPage 2 give buttons for list
		// positions 2, 3 and 4, with page indexes 0, 1 and 2, and maxButtonIndex 2.
		maxButtonIndex = -1;
		boolean genStarted = false;
		float hScale = getHorizontalScale();
		float vScale = getVerticalScale();
		for (int i=0; i<count; i++) {
			TextBounds info = buttons.get(i);
			if ( info == null )
				break;
			int page = info.getPage();
			// pageCount是总的页码，currentPage是当前页码，
			// 循环显示一页中的所有按钮
			if (page == currentPage) {
				maxButtonIndex++;
				Button btn = new Button(activity);
				btn.setOnClickListener(this);
				// The list position ties the button to the lyric line with the same index; the
				// page index is what buttonIndex and findCurrentButton compare against.
				btn.setTag(R.id.BTN_INDEX_OF_XML, i);
				btn.setTag(R.id.BTN_INDEX_OF_PAGE, maxButtonIndex);
				btn.setWidth((int)(info.getWidth() * hScale));
				btn.setHeight((int)(info.getHeight() * vScale));
				btn.setX(info.getLeft() * hScale);
				btn.setY(info.getTop() * vScale);
				GradientDrawable drawable = new GradientDrawable();
				drawable.setCornerRadius(10);
				drawable.setShape(GradientDrawable.RECTANGLE);
				drawable.setStroke(0, 0xFFFF0000);
				drawable.setColor(0x30AEE1FF);
				btn.setBackgroundDrawable(drawable);
				btn.setAlpha(1.0f);
				LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				pageContainer.addView(btn, btnParams);
				
				// 没有对应的句子时不再创建按钮
				if (lessonContent == null || lessonContent.getLines() == null
						|| lessonContent.getLines().size() <= i)
					return true;
				genStarted = true;
			}
			
			// Stops at the first region of a later page once this page's buttons exist, so the
			// region list must be sorted by page.
			if ( genStarted == true ) {
				if ( page > currentPage )
					break;
			}
		}
		
		return true;
	}
	
	/**
	 * Sets buttonIndex from the tapped button before checking for a line, then returns the line at
	 * the button's list position, or null when there is no such line.
	 */
	private LyricLine selectButton(Button btn) {
		// 判断是否有相应的句子
		if (lessonContent == null)
			return null;
		List<LyricLine> sentences = lessonContent.getLines();
		if (sentences == null || sentences.size() < 1)
			return null;
		
		buttonIndex = (Integer)btn.getTag(R.id.BTN_INDEX_OF_PAGE);
		int xmlItemIndex = (Integer)btn.getTag(R.id.BTN_INDEX_OF_XML);	
			
		if (sentences.size() <= xmlItemIndex)
			return null;
		
		// 读取对应的句子数据
		LyricLine item = sentences.get(xmlItemIndex);
		if ( item == null )
			return null;
		
		selectedSentence = item;

		// Every button is reset first so only this one keeps the red highlight.
		resetButtonStyles();
		
		GradientDrawable drawable = new GradientDrawable();
		drawable.setCornerRadius(10);
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setStroke(2, 0xFFFF0000);
		drawable.setColor(0x30FFB7BB);
		btn.setBackgroundDrawable(drawable);
		btn.setAlpha(1.0f);
		
		return selectedSentence;
	}
	
	/**
	 * Changes each button's existing GradientDrawable in place; buildPageButtons gives every
	 * button this background type.
	 */
	private void resetButtonStyles() {
		int count = pageContainer.getChildCount();
		for (int i=0; i<count; i++) {
			View view = pageContainer.getChildAt(i);
			if ( view instanceof Button ) {
				Button btn = (Button)view;
				GradientDrawable drawable = (GradientDrawable)btn.getBackground();
				drawable.setCornerRadius(10);
				drawable.setShape(GradientDrawable.RECTANGLE);
				drawable.setStroke(0, 0xFFFF0000);
				drawable.setColor(0x30AEE1FF);
				btn.setBackgroundDrawable(drawable);
			}
		}
	}
	
	/**
	 * Listeners are detached before removal so the removed buttons no longer hold a reference back
	 * to this object.
	 */
	private void clearButtons() {
		int count = pageContainer.getChildCount();
		for (int i=0; i<count; i++) {
			View view = pageContainer.getChildAt(i);
			if ( view != null && view instanceof Button )
				((Button)view).setOnClickListener(null);
		}
		
		pageContainer.removeAllViews();
	}
	
	/**
	 * Advances without checking pageCount, rebuilds the image and buttons for the new page, and
	 * selects its first button.
	 */
	public LyricLine turnToNextPage() {
		if (lessonContent == null)
			return null;
		
		currentPage++;
		buttonIndex = 0;
		
		// 直接选中第一个按钮
		loadPageImage();
		buildPageButtons();
		Button btn = findCurrentButton();
		if ( btn != null ) {
			selectedSentence = selectButton(btn);
			if ( selectedSentence != null )
				return selectedSentence;
		}
		
		return null;
	}
	
	/**
	 * Reselects the button at buttonIndex, or the last button when no page index matches.
	 */
	public LyricLine selectCurrentItem() {
		if (lessonContent == null)
			return null;
		
		Button btn = findCurrentButton();
		if ( btn != null ) {
			selectedSentence = selectButton(btn);
			if ( selectedSentence != null )
				return selectedSentence;
		}
		
		return null;
	}
	
	public LyricLine selectFirstItem() {
		if (lessonContent == null)
			return null;
		
		buttonIndex = 0;
		Button btn = findCurrentButton();
		if ( btn != null ) {
			selectedSentence = selectButton(btn);
			if ( selectedSentence != null )
				return selectedSentence;
		}
		
		return null;
	}
	
	public LyricLine gotoFirstPage() {
		if (lessonContent == null)
			return null;
		
		currentPage = firstPage;
		buttonIndex = 0;
		loadPageImage();
		buildPageButtons();
		Button btn = findCurrentButton();
		if ( btn != null ) {
			selectedSentence = selectButton(btn);
			if ( selectedSentence != null )
				return selectedSentence;
		}
		
		return null;
	}
	
	/**
	 * True on the last page once the last button is reached; for example, pageCount 6, currentPage
	 * 6, buttonIndex 2 and maxButtonIndex 2.
	 */
	public boolean isAtEnd() {
		return (currentPage>=pageCount && buttonIndex>=maxButtonIndex);
	}
	
	// -1 顺序
	// 1 本页循环
	// 2 循环
	public LyricLine navigate(int mode) {
		if (lessonContent == null)
			return null;
		
		switch (mode) {
			case -1:
				// Sequential mode steps to the next button and, after the last one, to the next
				// page, but only while currentPage has not passed pageCount.
				if (pageCount >= currentPage) {
					if ( buttonIndex >= maxButtonIndex ) {
						currentPage++;
						buttonIndex = 0;
						loadPageImage();
						buildPageButtons();
					} else {
						buttonIndex++;
					}
				}
				break;
			case 1:
				if (buttonIndex >= maxButtonIndex)
					buttonIndex = 0;
				else
					buttonIndex++;
				break;
			// Whole-book loop: after the last button of page pageCount it wraps to firstPage. For
			// example, pageCount 6, firstPage 3, currentPage 6 and buttonIndex 2 equal to
			// maxButtonIndex lead to page 3, button 0.
			case 2:
				if (pageCount <= currentPage) {
					if ( buttonIndex >= maxButtonIndex ) {
						currentPage = firstPage;
						buttonIndex = 0;
						loadPageImage();
						buildPageButtons();
					} else {
						buttonIndex++;
					}
				} else {
					if ( buttonIndex >= maxButtonIndex ) {
						currentPage++;
						buttonIndex = 0;
						loadPageImage();
						buildPageButtons();
					} else {
						buttonIndex++;
					}
				}
				break;
		}
		
		// The selection follows buttonIndex, read after any page rebuild above.
		Button btn = findCurrentButton();
		if ( btn != null ) {
			selectedSentence = selectButton(btn);
			if ( selectedSentence != null )
				return selectedSentence;
		}
		
		return null;
	}
	
	/**
	 * Selects the first button only when buildPageButtons reports success.
	 */
	public LyricLine turnToPreviousPage() {
		if (lessonContent == null)
			return null;
		
		currentPage--;
		buttonIndex = 0;
		loadPageImage();
		
		// 直接选中第一个按钮
		if ( buildPageButtons() ) {
			Button btn = findCurrentButton();
			if ( btn != null ) {
				LyricLine item = selectButton(btn);
				if ( item != null )
					return item;
			}
		}
		
		return null;
	}
	
	/**
	 * Matches the page-index tag against buttonIndex. When none matches it returns the last Button
	 * in the container, and it returns null when the container is empty.
	 */
	private Button findCurrentButton() {
		int count = pageContainer.getChildCount();
		if ( count > 0 ) {
			int childCount = 0;
			Button btn = null;
			Object obj = null;
			for (int i=0; i<count; i++) {
				View view = pageContainer.getChildAt(i);
				if ( view == null || !(view instanceof Button ))
					continue;
				
				btn = (Button)view;
				obj = btn.getTag(R.id.BTN_INDEX_OF_PAGE);
				childCount = Integer.parseInt(obj.toString());
				if (buttonIndex == childCount)
					return btn;
			}
			
			return btn;
		}
		
		return null;
	}
	
	/**
	 * firstPage is the first region's page and currentPage is one below it, so the first nextPage
	 * shows firstPage. pageCount starts at 1, adds every upward page jump and then currentPage:
	 * regions on pages 3,3,4,6 give 1 + 1 + 2 + 2 = 6, the last page number. A drop in page number
	 * moves the reference point without subtracting anything.
	 */
	private void computePageCount() {
		if ( buttons == null || buttons.size() <= 0 )
			return;
		
		TextBounds info = buttons.get(0);
		firstPage = 1;
		currentPage = 0;
		if ( info != null ) {
			firstPage = info.getPage();
			currentPage = firstPage - 1;
		}
		
		int prePageIndex = firstPage;
		int diff = 0;
		pageCount = 1;
		int page = 0;
		for (TextBounds tb : buttons) {
			page = tb.getPage();
			if (page != prePageIndex) {
				diff = page - prePageIndex;
				if ( diff > 0 )
					pageCount += diff;
				prePageIndex = page;
			}
		}
		
		pageCount += currentPage;
	}
	
	/**
	 * Must be the last call, because the container, handlers, activity and lists are nulled.
	 * Buttons are cleared before the container is dropped, and clearing the region list empties
	 * the same list object that was passed to setLessonData.
	 */
	public void release() {	
		clearButtons();
		pageContainer = null;
		if ( pageBitmap != null )
			pageBitmap.recycle();
		
		pageImageView.setOnTouchListener(null);
		pageBitmap = null;

		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}

		messageHandler = null;
		activity = null;
		if (buttons != null) {
			buttons.clear();
			buttons = null;
		}
		selectedSentence = null;
		lessonContent = null;
		swiping = false;
	}
}
