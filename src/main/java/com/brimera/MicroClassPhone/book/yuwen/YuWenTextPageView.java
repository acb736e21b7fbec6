/*
 * Drives one textbook page screen: it shows the image bookDir/page/page<N>.jpg for currentPage and
 * overlays translucent Buttons for the CoordinateBoxes on that page. Box coordinates are scaled
 * from a 747 by 1046 page space to the screen area between the title and bottom bars. setData must
 * come first: it stores the boxes and the lyric lines, which are matched by list position, and
 * derives firstPage, totalPages and a starting currentPage. Navigation methods change currentPage
 * and selectedIndex, rebuild the buttons through layoutButtons, then highlight the button found by
 * findSelectedButton and return its LyricLine. Taps post MSG_LESSON_READY and page jumps post
 * MSG_RESUME or MSG_MISSING_FILE to the activity's handler, while horizontal swipes ask the
 * activity to play the previous or next sentence.
 */
package com.brimera.MicroClassPhone.book.yuwen;

import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.brimera.MicroClassPhone.book.yuwen.model.CoordinateBox;
import com.brimera.MicroClassPhone.book.yuwen.model.LyricLine;
import com.brimera.MicroClassPhone.book.yuwen.model.LyricLines;
import com.util.BitmapLoader;
import com.util.ScreenUtil;

import java.io.File;
import java.util.List;

/**
 * Implements OnClickListener so that each overlay button it creates routes taps back to onClick.
 */
public class YuWenTextPageView implements View.OnClickListener {

    /**
     * Page coordinate space: CoordinateBox positions and sizes are in these units, and the same
     * size is given to the bitmap loader as its maximum.
     */
    private static final float PAGE_WIDTH = 747.0f;
    private static final float PAGE_HEIGHT = 1046.0f;

    private ViewGroup rootView;
    private ImageView pageImage;
    private ViewGroup pageContainer;
    private ViewGroup titleBar;
    private ViewGroup bottomBar;

    /**
     * Line of the button highlighted most recently by selectButton; null until a selection
     * succeeds and again after release.
     */
    public LyricLine selectedItem;
    public int currentPage;//当前页
    /**
     * Page ordinal of the last button laid out on the current page, so the page has
     * lastButtonIndex+1 buttons; -1 when it has none.
     */
    private int lastButtonIndex; //最后一个按钮的位置
    /**
     * Page ordinal of the button to highlight, compared with the BTN_INDEX_OF_PAGE tag in
     * findSelectedButton; setData sets it to -1 and page changes reset it to 0.
     */
    private int selectedIndex; //选中按钮索引
    public int firstPage; //第一个页
    public int totalPages; //总共页

    public static final int MSG_LOAD_PAGE = 401;

    /**
     * Zero means unknown; initScreenSize then fills in the device size.
     */
    private int screenWidth;
    private int screenHeight;

    private Bitmap pageBitmap;

    //日志
    private final String TAG = "YuWenTextView";
    //上下文
    private YuWenActivity activity;
    //消息句柄
    private Handler messageHandler;
    //handler
    private Handler handler;

    //图书路径
    private String bookDir;

    //按钮数据
    private List<CoordinateBox> items;
    //当前页面的数据
    private LyricLines pageData;

    /**
     * Swipe tracking: x at ACTION_DOWN, the latest x, and whether this gesture has already
     * triggered a sentence change.
     */
    private float touchDownX;
    private float touchX;
    private boolean swipeHandled;

    /**
     * Looks up views from the activity, so the activity must already have its content view set.
     */
    public YuWenTextPageView(YuWenActivity activity, Handler messageHandler, String bookDir) {
        this.activity = activity;
        this.messageHandler = messageHandler;
        this.bookDir = bookDir;

        rootView = (ViewGroup) this.activity.findViewById(R.id.textRootView);
        pageImage = (ImageView) this.activity.findViewById(R.id.pageImage);
        pageContainer = (ViewGroup) this.activity.findViewById(R.id.pageContainer);
        titleBar = (ViewGroup) this.activity.findViewById(R.id.titleBar);
        bottomBar = (ViewGroup) this.activity.findViewById(R.id.bottomBar);

        // Placeholder until setData runs computePageCount, which sets currentPage to firstPage-1.
        currentPage = 0;

        setupTouchListener();
        initHandler();
    }

    /**
     * Overrides the device size used for scaling; a zero value is replaced by the real screen size
     * when buttons are laid out.
     */
    public void setScreenSize(int screenWidth, int screenHeight){
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    /**
     * 读取页面图片
     */
    private void loadPageImage() {
        // Leaves the current image unchanged when the activity has been released or the page file
        // does not exist.
        if (activity == null) {
            return;
        }
        String pageFileName = bookDir + File.separator + "page/page" + currentPage + ".jpg";
        File pageFile = new File(pageFileName);
        if (pageFile.exists()) {
            int imageWidth = (int) PAGE_WIDTH;
            int imageHeight = (int) PAGE_HEIGHT;
            BitmapLoader bitmapLoader = BitmapLoader.getInstance();
            bitmapLoader.setMaxSize(imageWidth, imageHeight);
            try {
                // If loading throws, pageBitmap keeps the bitmap from the previous load, and that
                // one is set on the view again.
                pageBitmap = bitmapLoader.loadFile(pageFileName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            pageImage.setImageBitmap(pageBitmap);
        }
    }

    private void initHandler() {
        // Bound to the main looper, so MSG_LOAD_PAGE reloads the image on the UI thread whichever
        // thread posts it; cancelMessages and release clear its queue.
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
        pageImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = event.getX();
                        // A new gesture clears the flag so that it can trigger a sentence change
                        // once more.
                        swipeHandled = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        touchX = event.getX();
                        if (!swipeHandled) {
                            // Fires once per gesture, and only after horizontal travel passes 30 px.
                            // The sign of horizontal travel picks the direction: right plays the
                            // previous sentence, left the next.
                            if (touchX - touchDownX > 0 && Math.abs(touchX - touchDownX) > 30) {
                                swipeHandled = true;
                                activity.playPreviousSentence();
                            } else if (touchX - touchDownX < 0 && Math.abs(touchX - touchDownX) > 30) {
                                swipeHandled = true;
                                activity.playNextSentence();
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        swipeHandled = false;
                        break;
                }
                // Returning true for every event keeps the view receiving the MOVE and UP events
                // of the gesture.
                return true;
            }
        });
    }

    /**
     * 显示或隐藏根视图
     * @param visibility
     */
    public void setRootVisibility(int visibility) {
        rootView.setVisibility(visibility);
    }

    /**
     * 设置数据
     * @param data
     * @param items
     */
    public void setData(LyricLines data, List<CoordinateBox> items) {
        // Incomplete input is ignored and the previous data stays in place.
        if (data == null || items == null || data.getLines() == null) {
            return;
        }
        this.totalPages = 0;
        this.firstPage = 0;
        this.pageData = data;
        this.items = items;
        // -1 matches no button until a navigation method resets the selection.
        this.selectedIndex = -1;
        computePageCount();
    }

    /**
     * 跳转到指定的页面
     * @param index
     */
    public void gotoPage(int index) {
        // Takes a 1-based page number: gotoPage(5) sets currentPage to 4, and 0 or 1 select
        // firstPage. Only the index changes; nothing is loaded or laid out here.
        if (index > 1) {
            currentPage = index - 1;
        } else {
            currentPage = this.firstPage;
        }
    }

    public void nextPage() {
        //不存在下一个页面 则跳转出去
        if (totalPages <= currentPage) {
            return;
        }
        // Only the index moves here; the image and buttons are not reloaded by this method.
        currentPage++;
        String pageFileName = bookDir + File.separator + "page/page" + currentPage + ".jpg";
        File pageFile = new File(pageFileName);
        // A missing page file wraps back to firstPage. MSG_MISSING_FILE is sent instead of MSG_RESUME when the
        // page folder is missing or has fewer than two entries.
        if (!pageFile.exists()) {
            currentPage = firstPage;
            String pageFolderPath = bookDir + File.separator + "page";
            File pageFolder = new File(pageFolderPath);
            if (!pageFolder.exists()) {
                messageHandler.sendEmptyMessage(YuWenActivity.MSG_MISSING_FILE);
                return;
            }
            if (pageFolder.listFiles().length < 2) {
                messageHandler.sendEmptyMessage(YuWenActivity.MSG_MISSING_FILE);
                return;
            }
        }
        messageHandler.sendEmptyMessage(YuWenActivity.MSG_RESUME);
    }

    public void showCurrentPage() {
        // Selection restarts at the first button, and the page is rebuilt only when its image
        // exists; otherwise the previous image and buttons stay.
        selectedIndex = 0;
        String pageFileName = bookDir + File.separator + "page/page"+ currentPage + ".jpg";

          File imgFile = new File(pageFileName);
          if(imgFile.exists()){
              loadPageImage();
              layoutButtons();
          }
    }

    public void goToLastPage() {
        // totalPages holds the last page number (see computePageCount), so this jumps to the final
        // page; a missing file falls back to firstPage with the same folder checks as nextPage.
        currentPage=totalPages;
        String pageFileName = bookDir + File.separator + "page/page"+ currentPage + ".jpg";
        File imgFile = new File(pageFileName);
        if(!imgFile.exists()){
            currentPage = this.firstPage;
            String pageFolderPath = bookDir + File.separator + "page";
            File pageFolder = new File(pageFolderPath);
            if(!pageFolder.exists()){
                this.messageHandler.sendEmptyMessage(YuWenActivity.MSG_MISSING_FILE);
                return;
            }
            if(pageFolder.listFiles().length<2){
                this.messageHandler.sendEmptyMessage(YuWenActivity.MSG_MISSING_FILE);
                return;
            }
        }
        messageHandler.sendEmptyMessage(YuWenActivity.MSG_RESUME);
    }
    /**
     * 取消所有的消息
     */
    public void cancelMessages() {
        // Clears only this class's internal handler, not the activity's messageHandler.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    //页面的尺寸

    private float getWidthRatio(){
        // Example: a 1080 px wide screen gives 1080/747 ≈ 1.446 screen pixels per page unit.
        // Returning 0 when the width is unknown collapses buttons to zero width.
        if (screenWidth>0){
            return screenWidth/PAGE_WIDTH;
        }
        return 0;
    }
    private float getHeightRatio() {
        if (screenHeight > 0) {
            // Bar heights are read live and are 0 before the bars are laid out, in which case the
            // page area becomes the full screen height. Example: 1920 - 150 - 150 = 1620, and
            // 1620/1046 ≈ 1.549.
            int topBarHeight = titleBar.getHeight();
            int bottomBarHeight = bottomBar.getHeight();

            int pageContainerHeight = screenHeight - topBarHeight - bottomBarHeight;
            return pageContainerHeight / PAGE_HEIGHT;
        }
        return 0;
    }


    @Override
    public void onClick(View view) {
        // selectButton also updates selectedIndex and the highlight, so a tap moves the navigation
        // position to the tapped line.
        LyricLine node = selectButton((Button) view);
        if (node != null) {
            // Drops any pending MSG_LESSON_READY so only the latest tapped line is queued.
            messageHandler.removeMessages(YuWenActivity.MSG_LESSON_READY);
            Message msg = new Message();
            msg.what = YuWenActivity.MSG_LESSON_READY;
            msg.obj = node;
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * 初始化屏幕尺寸
     */
    private void initScreenSize() {
        // Fills in only the sizes that setScreenSize did not supply.
        if(screenHeight==0){
            screenHeight= ScreenUtil.getScreenHeight(activity);
        }
        if(screenWidth==0){
            screenWidth=ScreenUtil.getScreenWidth(activity);
        }
    }
    /**
     * 创建按钮控件
     */
    public boolean layoutButtons() {
        // Old buttons are removed first, so a false return leaves the container empty.
        clearButtons();
        initScreenSize();
        if (this.items == null || this.items.size() <= 0 || activity==null || screenHeight <= 0) {
            return false;
        }

        int size = this.items.size();
        if(size<1){
            return false;
        }
        // Counts the buttons placed on this page, starting at -1 so the first one gets ordinal 0.
        lastButtonIndex=-1; //当前定位到的按钮
        float widthRatio = getWidthRatio();
        float heightRatio = getHeightRatio();

        boolean foundTarget = false;
        boolean shouldSkip = false;
        // Items are scanned in list order and are expected to be grouped by page. Example with
        // pages [2,2,3,3,4] and currentPage 3: items 0 and 1 are skipped, items 2 and 3 become
        // buttons with ordinals 0 and 1, and item 4 with a later page sets shouldSkip so the loop
        // ends; lastButtonIndex ends at 1.
        for (int i = 0; i < size; i++) {
            if (shouldSkip) {
                break;
            }
            CoordinateBox item = this.items.get(i);
            if (item == null) {
                // A null entry ends the scan; later items are not considered.
                break;
            }
            int index = item.getPage();
            if (index != currentPage) {
                // Before the first match, items of any page are skipped; after it, only a later
                // page stops the scan.
                if (foundTarget) {
                    if (index > currentPage) {
                        shouldSkip = true;
                    }
                }
                continue;
            }
            foundTarget = true;
            lastButtonIndex++;
            float width =widthRatio * item.getWidth();
            float height =heightRatio * item.getHeight();
            Button button = new Button(activity);
            button.setOnClickListener(this);
            // BTN_INDEX_OF_XML holds the position in items, which selectButton also uses as the
            // index into pageData's lines; BTN_INDEX_OF_PAGE holds the button's ordinal on this
            // page.
            button.setTag(R.id.BTN_INDEX_OF_XML, i);
            button.setTag(R.id.BTN_INDEX_OF_PAGE, lastButtonIndex);
            button.setWidth((int) width);
            button.setHeight((int) height);
            // Position and size use the same ratios, so a box keeps its place relative to the
            // scaled page image.
            button.setX(widthRatio * item.getLeft());
            button.setY(heightRatio * item.getTop());


            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(10);
            gd.setShape(GradientDrawable.RECTANGLE);
            gd.setStroke(0, Color.RED);
            // Default unselected look: rounded rectangle, no stroke, low-alpha fill;
            // resetButtonStyles restores exactly these values.
            gd.setColor(0x30AEE1FF);
            button.setBackgroundDrawable(gd);
            button.setAlpha(1);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            pageContainer.addView(button, params);
            // The scan continues while a lyric line exists at this item position; a button with no
            // matching line is still added but ends the scan.
            if((pageData != null && pageData.getLines() != null && pageData.getLines().size() > i)){
                continue;
            }
            break;
        }
        // True even when no item is on the current page; callers then find an empty container.
        return true;
    }

    private LyricLine selectButton(Button btn) {
        if (pageData == null) {
            return null;
        }
        List<LyricLine> data = pageData.getLines();
        if (data == null || data.size() < 1) {
            return null;
        }
        // selectedIndex is updated before the range checks, so it moves to this button even when
        // null is returned.
        selectedIndex = (Integer) btn.getTag(R.id.BTN_INDEX_OF_PAGE);
        int index = (Integer) btn.getTag(R.id.BTN_INDEX_OF_XML);
        if (data.size() <= index) {
            return null;
        }
        if (data.get(index) == null) {
            return null;
        }
        selectedItem = data.get(index);
        // Every button is restored to the default look before this one gets the red stroke, so at
        // most one stays highlighted.
        resetButtonStyles();

        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(10);
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setStroke(2, Color.RED);
        gd.setColor(0x30FFB7BB);
        btn.setBackgroundDrawable(gd);
        btn.setAlpha(1);
        return selectedItem;
    }


    private void resetButtonStyles() {
        int count = pageContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = pageContainer.getChildAt(i);
            if (v instanceof Button) {
                Button btn = (Button) v;
                // Changes each button's existing drawable in place; the cast holds for buttons
                // made by layoutButtons, whose backgrounds are GradientDrawables.
                GradientDrawable d = (GradientDrawable) btn.getBackground();
                d.setCornerRadius(10);
                d.setShape(GradientDrawable.RECTANGLE);
                d.setStroke(0, Color.RED);
                d.setColor(0x30AEE1FF);
                btn.setBackgroundDrawable(d);
            }
        }
    }

    private void clearButtons() {
        int count = pageContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = pageContainer.getChildAt(i);
            if (v != null && v instanceof Button) {
                Button btn = (Button) v;
                // Listeners are detached before removal; removeAllViews also drops any non-button
                // children of the container.
                btn.setOnClickListener(null);
            }
        }
        pageContainer.removeAllViews();
    }

    /**
     * 下一页
     * @return
     */
    public LyricLine advancePage() {
        if (pageData == null) {
            return null;
        }
        // No upper bound against totalPages is checked here before moving on.
        currentPage++;
        selectedIndex = 0;
        //重新读取界面图片
        loadPageImage();
        //重新布置布局按钮
        layoutButtons();

        // With selectedIndex 0 this finds the page's first button; null means the new page has no
        // buttons.
        Button first = findSelectedButton();
        if (first == null) {
            return null;
        }
        selectedItem = selectButton(first);
        if (selectedItem == null) {
            return null;
        }
        return selectedItem;
    }

    public LyricLine selectCurrentItem() {
        if (pageData == null) {
            return null;
        }
        // Re-highlights the button at the current selectedIndex without changing the page or
        // rebuilding the buttons.
        Button btn = findSelectedButton();
        if (btn == null) {
            return null;
        }
        selectedItem = selectButton(btn);
        if (selectedItem == null) {
            return null;
        }
        return selectedItem;
    }

    public LyricLine selectFirstItem() {
        if (pageData == null) {
            return null;
        }
        // Moves the selection to the first button of the page already laid out.
        selectedIndex = 0;
        Button btn = findSelectedButton();
        if (btn == null) {
            return null;
        }
        selectedItem = selectButton(btn);
        if (selectedItem == null) {
            return null;
        }
        return selectedItem;
    }

    public LyricLine openFirstPage() {
        if (pageData == null) {
            return null;
        }
        // Restarts from firstPage and rebuilds the image and buttons before selecting the first
        // button.
        currentPage = this.firstPage;
        selectedIndex = 0;
        loadPageImage();
        layoutButtons();
        Button first = findSelectedButton();
        if (first == null) {
            return null;
        }
        selectedItem = selectButton(first);
        if (selectedItem == null) {
            return null;
        }
        return selectedItem;
    }

    /**
     * 是否最后一个操作形标志
     * @return
     */
    public boolean isLastItem() {
        // Example: totalPages 5, currentPage 5, lastButtonIndex 2 and selectedIndex 2 give true.
        // On a page with no buttons lastButtonIndex is -1, so only the page test matters.
        if (currentPage >= totalPages && selectedIndex >= lastButtonIndex) {
            return true;
        }
        return false;
    }

    public LyricLine navigate(int direction) {
        if (pageData == null) {
            return null;
        }
        Button selectedBtn = null;
        switch (direction) {
            // 1 cycles within the current page: after the last button it wraps to ordinal 0
            // without changing the page.
            case 1:
                if (selectedIndex >= lastButtonIndex) {
                    selectedIndex = 0;
                } else {
                    selectedIndex++;
                }
                break;
            // -1 also moves forward: to the next button, or to ordinal 0 of the next page after
            // the last button, but only while currentPage is at most totalPages; otherwise the
            // selection stays.
            case -1:
                if (totalPages >= currentPage) {
                    if (selectedIndex >= lastButtonIndex) {
                        //调转到下一页
                        currentPage++;
                        selectedIndex = 0;
                        loadPageImage();
                        layoutButtons();
                    } else {
                        selectedIndex++;
                    }
                }
                break;
            // 2 moves forward across pages and wraps. Example: totalPages 5, currentPage 5,
            // selectedIndex 2 equal to lastButtonIndex gives currentPage = firstPage and
            // selectedIndex 0.
            case 2:
                //跳转到下一页
                if (totalPages > currentPage) {
                    if (selectedIndex >= lastButtonIndex) {
                        currentPage++;
                        selectedIndex = 0;
                        loadPageImage();
                        layoutButtons();
                    } else {
                        selectedIndex++;
                    }
                } else {
                    if (selectedIndex >= lastButtonIndex) {
                        currentPage = firstPage;
                        selectedIndex = 0;
                        loadPageImage();
                        layoutButtons();
                    } else {
                        selectedIndex++;
                    }
                }
                break;
        }

        // For any other direction nothing changes, and the button at selectedIndex is simply
        // selected again.
        selectedBtn = findSelectedButton();
        if (selectedBtn == null) {
            return null;
        }

        selectedItem = selectButton(selectedBtn);
        return selectedItem;
    }
    /**
     * 上一页
     * @return
     */
    public LyricLine previousPage() {
        if (pageData == null) {
            return null;
        }
        // No lower bound against firstPage is checked; the result is null when layoutButtons fails
        // or the page has no buttons.
        currentPage--;
        selectedIndex = 0;
        loadPageImage();
        if(layoutButtons()){
            Button btn = findSelectedButton();
            if (btn == null) {
                return null;
            }
            return selectButton(btn);
        }
        return null;
    }
    /**
     * 查找选中的按钮，找不到时返回最后一个按钮
     */
    private Button findSelectedButton() {
        // Example: ordinals 0, 1, 2 with selectedIndex 5 yield the button with ordinal 2, and
        // selectedIndex -1 (after setData) also yields that last button.
        Button activeButton = null;
        int childCount = pageContainer.getChildCount();
        if (childCount <= 0) {
            return activeButton;
        }
        for (int i = 0; i < childCount; i++) {
            View v = pageContainer.getChildAt(i);
            if (v == null || !(v instanceof Button)) {
                continue;
            }
            Button b = (Button) v;
            activeButton = b;
            Object indexObj = b.getTag(R.id.BTN_INDEX_OF_PAGE);
            // The tag is read through toString, which works for the Integer stored by
            // layoutButtons.
            int startIndex = Integer.parseInt(indexObj.toString());
            if (selectedIndex == startIndex) {
                break;
            }
        }
        return activeButton;
    }

    /**
     * 计算页面数量
     */
    private void computePageCount() {
        // totalPages becomes the highest page reached by summing forward jumps between consecutive
        // item pages. Example: pages [3,3,4,4,5] give firstPage 3, currentPage 2, relativePages 2,
        // so totalPages = 2 + 1 + 2 = 5. A drop in page number adds nothing but becomes the new
        // base, so [3,5,4,5] gives 2 + 1 + 3 = 6.
        if(this.items != null && this.items.size() > 0){
            CoordinateBox firstItem = this.items.get(0);
            int relativePages=0;
            this.firstPage=1;
            currentPage=0;

            if(firstItem!=null){
                this.firstPage=firstItem.getPage();
                // currentPage is left one before firstPage, so a single nextPage lands on
                // firstPage.
                currentPage=this.firstPage-1;
            }
            int startIndex=this.firstPage;

            for(CoordinateBox c : this.items){
                if(c.getPage()!=startIndex){
                    int diff=0;
                    diff=c.getPage()-startIndex;
                    if(diff>0){
                        relativePages=relativePages+diff;
                    }
                    startIndex=c.getPage();
                }
            }
            totalPages=currentPage+(1+relativePages);
        }
    }

    /**
     * clear
     */
    public void release() {
        // Frees the bitmap and drops references; after this, calls that touch the activity,
        // handlers or page container cannot work. items.clear() empties the same list object that
        // was passed to setData.
        if(pageBitmap != null){
            pageBitmap.recycle();
        }
        pageBitmap = null;
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
        this.handler = null;
        messageHandler=null;
        this.activity = null;
        if (this.items != null) {
            this.items.clear();
            this.items = null;
        }
        selectedItem = null;
        this.pageData = null;

        swipeHandled = false;
        pageContainer = null;
    }
}
