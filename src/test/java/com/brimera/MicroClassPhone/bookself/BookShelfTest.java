/*
 * Exercises MainActivity and the screens it launches, under Robolectric, against a local
 * BackendServer whose base address replaces the server and host preferences in setUp. Tests set
 * connectivity with network and may seed BookDatabase, a signed-in user (signIn) or a server book
 * list (serveUserBooks). They then open the main screen and reach views through shelf for the
 * R.id.content fragment or menu for the R.id.menu_frame fragment. Results are awaited with await,
 * DownloadHost or looper-clock idling, then clicks, synthetic touches and the intents taken by
 * started are checked. Download tests tune the server's pieceDelayMs and partBytes to slow
 * transfers and to measure the bytes sent.
 */
package com.brimera.MicroClassPhone.bookself;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.base.PreferenceHelper;
import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.basedata.GradeDao;
import com.brimera.MicroClassPhone.book.download.DownloadHost;
import com.brimera.MicroClassPhone.book.download.DownloadQueue;
import com.brimera.MicroClassPhone.book.english.EnglishActivity;
import com.brimera.MicroClassPhone.book.yuwen.YuWenActivity;
import com.brimera.MicroClassPhone.bookself.wx.WXListActivity;
import com.brimera.MicroClassPhone.data.store.Book;
import com.brimera.MicroClassPhone.data.store.BookDao;
import com.brimera.MicroClassPhone.data.store.BookDatabase;
import com.brimera.MicroClassPhone.dub.DubChapterActivity;
import com.brimera.MicroClassPhone.goods.GoodsStoreActivity;
import com.brimera.MicroClassPhone.login.LoginActivity;
import com.brimera.MicroClassPhone.login.RegisterActivity;
import com.brimera.MicroClassPhone.main.MyApplication;
import com.brimera.MicroClassPhone.main.ui.MainActivity;
import com.brimera.MicroClassPhone.test.ui.TestChapterActivity;
import com.brimera.MicroClassPhone.tool.cidian.ui.ChineseCidianActivity;
import com.brimera.MicroClassPhone.tool.dub.EnglishDubEditionActivity;
import com.brimera.MicroClassPhone.tool.ebook.EBookActivity;
import com.brimera.MicroClassPhone.tool.home.HomeEductionActivity;
import com.brimera.MicroClassPhone.tool.html5.H5Activity;
import com.brimera.MicroClassPhone.tool.huiben.HuibenCatelogActivity;
import com.brimera.MicroClassPhone.tool.math.MathTestEditionActivity;
import com.brimera.MicroClassPhone.tool.tingxie.TingxieEditionActivity;
import com.brimera.MicroClassPhone.tool.video.VideoCatelogActivity;
import com.brimera.MicroClassPhone.tool.video.VideoInfo;
import com.brimera.MicroClassPhone.tool.video.VideoListActivity;
import com.brimera.MicroClassPhone.tool.zuowen.ui.ZuowenListActivity;
import com.brimera.MicroClassPhone.user.UserCenterActivity;
import com.brimera.MicroClassPhone.vod.VODChapterActivity;
import com.brimera.MicroClassPhone.database.UserDao;
import com.brimera.MicroClassPhone.database.UserInfo;
import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.tencent.bugly.beta.Beta;
import com.tencent.mm.sdk.openapi.WXApiStandIn;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stub.BackendServer;

/**
 * The main screen as SplashActivity opens it: the bookshelf, its tabs and the left menu, against
 * the back-end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BookShelfTest {

    /**
     * A new server per test, because JUnit creates a fresh instance for each test method.
     */
    private final BackendServer server = new BackendServer();
    /**
     * Base address from start. Tests also use it to build expected URLs such as base +
     * "/wx/page102.html".
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        base = server.start();
        PreferenceHelper.getInstance().putString("server_url", base);
        // Every host preference the app reads here points at the same local server, so pages,
        // downloads and images are all served by it.
        for (String host : new String[]{"wap_edu_app_url", "d_edu_app_url", "img_edu_app_url", "img_school_app_url"}) {
            PreferenceHelper.getInstance().putString(host, base);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** type: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE, or -1 for no network. */
    private static void network(int type) {
        // A negative type clears the active network (offline). Any other value reports a connected
        // network of that type, so Wi-Fi and mobile can be told apart.
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Polls done every 20 ms for up to 10 s and fails with "timed out" after that. The sleep lets
     * server and download threads progress, and the looper idle delivers what they post to the UI
     * thread.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * setup() takes the activity to resumed and visible, so the fragments and their views exist on
     * return.
     */
    private static MainActivity openMain() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
    }

    /**
     * Sets only the fields that the shelf and serveUserBooks read. trial is the free-flag string,
     * for example "n".
     */
    private static Book book(String id, String name, int type, int subject, String trial) {
        Book book = new Book();
        book.setBookId(id);
        book.setBookName(name);
        book.setType(type);
        book.setSubjectId(subject);
        book.setTrial(trial);
        return book;
    }

    /**
     * The same uid, sid and username are stored both as a UserDao record and as preferences, so
     * every lookup finds the same signed-in user.
     */
    private static void signIn() {
        UserInfo user = new UserInfo();
        user.setUid("10001");
        user.setUsername("13800000001");
        user.setSid("sid-10001");
        UserDao.saveUser(user);
        PreferenceHelper.getInstance().put("uid", "10001");
        PreferenceHelper.getInstance().put("sid", "sid-10001");
        PreferenceHelper.getInstance().put("username", "13800000001");
    }

    /** The server lists these books for the signed-in user. */
    private void serveUserBooks(Book... books) {
        // Each book becomes one JSON entry with fixed edition and grade id 1. The reply is rebuilt
        // from the captured books on every request.
        server.handle("/book/GetBookListByUser", request -> {
            JSONArray list = new JSONArray();
            for (Book b : books) {
                list.put(new JSONObject().put("bid", b.getBookId()).put("bname", b.getBookName()).put("bedition_id", 1)
                        .put("bsubject_id", b.getSubjectId()).put("bgrade_id", 1).put("free_flag", b.getTrial()).put("type", b.getType()));
            }
            // With no books the reply still has code "200" but an empty bookList.
            return BackendServer.Reply.json(new JSONObject().put("code", "200").put("msg", "").put("bookList", list).toString());
        });
    }

    private static String latestToast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tips_msg)).getText().toString();
    }

    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A view of the bookshelf page (the left menu has views of the same ids). */
    private static <T extends View> T shelf(MainActivity main, int id) {
        // The shelf fragment and the left menu share ids such as listView, so the search starts
        // from one fragment's root view instead of the activity.
        return main.getSupportFragmentManager().findFragmentById(R.id.content).getView().findViewById(id);
    }

    private static <T extends View> T menu(MainActivity main, int id) {
        return main.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView().findViewById(id);
    }

    /** The shelf's first row of books (below the list's headers). */
    private static View firstRow(MainActivity main) {
        ListView list = shelf(main, R.id.listView);
        // Adapter position equal to the header count is the first book row. getView builds a fresh
        // row rather than reading a laid-out child.
        return list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
    }

    /** The shelf's book views, in list order (two per row). */
    private static View bookView(MainActivity main, int index) {
        ListView list = shelf(main, R.id.listView);
        // Two books per row. For example, index 5 maps to row 5 / 2 = 2 after the headers and slot
        // 5 % 2 = 1, which is book1ImageView.
        View row = list.getAdapter().getView(index / 2 + list.getHeaderViewsCount(), null, list);
        return row.findViewById(index % 2 == 0 ? R.id.book0ImageView : R.id.book1ImageView);
    }

    /** A finger put down, moved or lifted (the action) at (x, y) of the window. */
    private static void touch(Activity activity, int action, float x, float y) {
        // Down time and event time are both now, and the trailing 0 is the meta state.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // Dispatching through the decor view lets the whole window, including the sliding menu,
        // see the touch as a real finger would.
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        // The event is recycled after dispatch. The idle then runs anything the touch posted, such
        // as click or scroll callbacks.
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The window position of the view's centre. */
    private static int[] centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window location plus half the size. For example, a 200 x 80 view at (0, 100) gives (100,
        // 140).
        return new int[]{at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    @Test
    public void onlineTheListsAreSyncedAndTheBookListMeetsTheLicenceVerdict() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        MainActivity main = openMain();
        await(() -> ShadowToast.shownToastCount() > 0);
        // By the time the licence toast appears, the grade list from the server has been stored in
        // GradeDao.
        assertEquals("一年级", GradeDao.getGradeName("1"));
        assertEquals("请安装正版软件", latestToast());
        ViewPager banner = shelf(main, R.id.viewPaper);
        // The banner adapter is set only after its data arrives. The server provides two banner
        // entries.
        await(() -> banner.getAdapter() != null);
        assertEquals(2, banner.getAdapter().getCount());
        // Advances the looper clock by 8 s so that delayed work after the licence verdict runs,
        // which is expected to kill the process.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void offlineTheLocalListOpensEachCourseInItsScreen() throws Exception {
        network(-1);
        // Six stored books. The loop below visits seven adapter items: these six plus the add
        // button.
        BookDatabase.insert(book("9002", "微课", 2, 2, "n"));
        BookDatabase.insert(book("5001", "家庭教育", 5, 8, "n"));
        BookDatabase.insert(book("7001", "练习", 3, 2, "n"));
        BookDatabase.insert(book("6001", "配音", 6, 3, "n"));
        BookDatabase.insert(book("3001", "英语", 1, 3, "n"));
        BookDatabase.insert(book("8001", "语文", 1, 8, "n"));
        // Counts update checks before opening, so exactly one check per opening of the main screen
        // is asserted.
        int checks = Beta.checks;
        MainActivity main = openMain();
        assertEquals(checks + 1, Beta.checks);
        ListView list = shelf(main, R.id.listView);
        Map<String, Class<?>> screens = new HashMap<>();
        screens.put("9002", VODChapterActivity.class);
        screens.put("7001", TestChapterActivity.class);
        screens.put("6001", DubChapterActivity.class);
        screens.put("3001", EnglishActivity.class);
        screens.put("8001", YuWenActivity.class);
        for (int i = 0; i < 7; i++) {
            // Reads the wrapped adapter so that i indexes books without headers, matching
            // bookView's numbering.
            Book shown = (Book) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getItem(i);
            bookView(main, i).performClick();
            // Consumes the started intent, so each iteration sees only its own launch or null.
            Intent intent = started(main);
            if (shown.isAddButton()) {
                // the "+" opens the store, which needs the network
                assertEquals("请连接网络", latestToast());
            } else if (screens.containsKey(shown.getBookId())) {
                assertEquals(screens.get(shown.getBookId()).getName(), intent.getComponent().getClassName());
                assertEquals(shown.getBookId(), ((Book) intent.getSerializableExtra("book")).getBookId());
            } else {
                // home education opens only online
                assertEquals(null, intent);
            }
        }
    }

    @Test
    public void aTextbookDownloadsWithProgressAndTheFreeUpdateDeletesIt() throws Exception {
        DownloadHost host = new DownloadHost();
        network(-1);
        BookDatabase.insert(book("8001", "语文", 1, 8, "n"));
        MainActivity main = openMain();
        // a tap offline only asks for the network; online the next tap fetches the address and downloads
        firstRow(main).findViewById(R.id.startDownload0Button).performClick();
        assertEquals("请连接网络", latestToast());
        // After the refused tap the row's label stays at its not-yet-downloaded text.
        assertEquals("【课本】点击下载", ((TextView) firstRow(main).findViewById(R.id.downloadStatus0Label)).getText().toString());
        network(ConnectivityManager.TYPE_MOBILE);
        firstRow(main).findViewById(R.id.startDownload0Button).performClick();
        // Waits for command 1 for book 8001, after which the stored download state is expected to
        // be 1.
        host.await(DownloadHost.cmd(1, "8001"));
        assertEquals(1, BookDao.find("8001").getDownloadState());

        // a finger held on the cover and lifted: the dialog shows and the book is not opened
        ListView list = shelf(main, R.id.listView);
        // getChildAt counts laid-out children with the headers first, so the header count indexes
        // the first book row.
        int[] cover = centre(list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.book0ImageView));
        touch(main, MotionEvent.ACTION_DOWN, cover[0], cover[1]);
        // Holds for the long-press timeout plus 100 ms of looper time, so the press registers as a
        // long press and not a click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(main, MotionEvent.ACTION_UP, cover[0], cover[1]);
        assertEquals(null, started(main));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("温馨提示", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepts either outcome of confirming: the row removed, or its download state no longer
        // 1.
        assertTrue(BookDao.find("8001") == null || BookDao.find("8001").getDownloadState() != 1);
    }

    @Test
    public void aRunningAndAQueuedDownloadGoOnAfterTheShelfIsLeftAndOpenedAgain() throws Exception {
        DownloadHost host = new DownloadHost();
        network(-1);
        // Two textbooks that share the first row, in slots 0 and 1.
        BookDatabase.insert(book("101", "数学", 1, 2, "n"));
        BookDatabase.insert(book("102", "数学", 1, 2, "n"));
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        network(ConnectivityManager.TYPE_MOBILE);
        // Each piece now takes 1 s, so book 101 is still downloading when 102 is tapped and has to
        // queue.
        server.pieceDelayMs = 1000;
        firstRow(first.get()).findViewById(R.id.startDownload0Button).performClick();
        // Waits for command 2 for book 101 with a positive downloadSize, which shows that bytes
        // have already arrived.
        host.await(i -> DownloadHost.cmd(2, "101").test(i) && i.getIntExtra("downloadSize", 0) > 0);
        firstRow(first.get()).findViewById(R.id.startDownload1Button).performClick();
        // idleUntil keeps idling until book 102 is in DownloadQueue behind the running download.
        host.idleUntil(() -> DownloadQueue.getQueue().stream().anyMatch(b -> "102".equals(b.getBookId())));
        // Destroys the first screen mid-download, then waits until the host reports stopped.
        first.pause().stop().destroy();
        host.idleUntil(host::stopped);

        // The second screen opens with no network, and connectivity returns before any tap.
        network(-1);
        MainActivity main = openMain();
        network(ConnectivityManager.TYPE_MOBILE);
        for (int label : new int[]{R.id.downloadStatus0Label, R.id.downloadStatus1Label}) {
            // Both partly done books show the continue-download label.
            assertEquals("【课本】继续下载", ((TextView) firstRow(main).findViewById(label)).getText().toString());
        }
        // Pieces now arrive without delay and the byte counter restarts, so partBytes counts only
        // what the resumed downloads fetch.
        server.pieceDelayMs = 0;
        server.partBytes.set(0);
        // Resumes 102 before 101, the reverse of the order in which they were started.
        firstRow(main).findViewById(R.id.startDownload1Button).performClick();
        host.await(DownloadHost.cmd(1, "102"));
        firstRow(main).findViewById(R.id.startDownload0Button).performClick();
        host.await(DownloadHost.cmd(1, "101"));
        shadowOf(Looper.getMainLooper()).idle();
        for (int label : new int[]{R.id.downloadStatus0Label, R.id.downloadStatus1Label}) {
            assertEquals("【课本】已下载", ((TextView) firstRow(main).findViewById(label)).getText().toString());
        }
        // The total sent is below the two zip files' full length, so the resumed downloads did not
        // fetch everything again.
        assertTrue(server.partBytes.get() < new File("target/stub-zips/book/101.zip").length()
                + new File("target/stub-zips/book/102.zip").length());
    }

    @Test
    public void aDownloadStaysWithItsBookWhenOpeningAnotherMovesItOnTheShelf() throws Exception {
        DownloadHost host = new DownloadHost();
        network(ConnectivityManager.TYPE_MOBILE);
        signIn();
        // One textbook and one subject-4 course, listed by the server in that order.
        serveUserBooks(book("101", "语文", 1, 8, "n"), book("9004", "微课", 2, 4, "n"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        MainActivity main = controller.get();
        ListView list = shelf(main, R.id.listView);
        // The list turns visible once the server list has loaded.
        await(() -> list.getVisibility() == View.VISIBLE);
        // a subject-4 course has its download button in the right slot too
        assertEquals(View.VISIBLE, firstRow(main).findViewById(R.id.startDownload1Button).getVisibility());
        server.pieceDelayMs = 1000;
        firstRow(main).findViewById(R.id.startDownload0Button).performClick();
        // Slow pieces keep book 101 downloading while the course is opened.
        host.await(i -> DownloadHost.cmd(2, "101").test(i) && i.getIntExtra("downloadSize", 0) > 0);

        // the course is opened (its screen records it as the last opened) and left: it now comes first
        bookView(main, 1).performClick();
        assertEquals(VODChapterActivity.class.getName(), started(main).getComponent().getClassName());
        controller.pause();
        // Written between pause and resume, so the resumed shelf reads 9004 as the last opened
        // book.
        PreferenceHelper.getInstance().putString("lastOpenBook", "9004");
        controller.resume();
        // The course is now first, so the still-running textbook download has moved to slot 1.
        assertEquals("9004", ((Book) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getItem(0)).getBookId());
        server.pieceDelayMs = 0;
        host.await(DownloadHost.cmd(1, "101"));
        shadowOf(Looper.getMainLooper()).idle();
        // Completion must show on the textbook's new label, downloadStatus1Label, not on its old
        // slot.
        assertEquals("【课本】已下载", ((TextView) firstRow(main).findViewById(R.id.downloadStatus1Label)).getText().toString());
    }

    @Test
    public void aSignedInUsersShelfFollowsTheServerListDownToNoBooks() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        signIn();
        // A two-book server list fills the shelf first.
        serveUserBooks(book("9002", "微课", 2, 2, "n"), book("7001", "练习", 3, 2, "n"));
        MainActivity main = openMain();
        ListView list = shelf(main, R.id.listView);
        await(() -> list.getVisibility() == View.VISIBLE);

        // the server now lists none: after a pull to refresh a tap on the shelf lays out its one row
        serveUserBooks();
        // Dragging 400 px down from the list's centre is the pull to refresh.
        int[] top = centre(list);
        touch(main, MotionEvent.ACTION_DOWN, top[0], top[1]);
        touch(main, MotionEvent.ACTION_MOVE, top[0], top[1] + 400);
        touch(main, MotionEvent.ACTION_UP, top[0], top[1] + 400);
        // The refresh with the empty server list must clear BookDatabase.
        await(() -> BookDatabase.getAll().isEmpty());
        // getChildAt uses visible-child indexes, so the first book row is the header count minus
        // the first visible position.
        int[] row = centre(list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition()).findViewById(R.id.downloadStatus0Label));
        touch(main, MotionEvent.ACTION_DOWN, row[0], row[1]);
        touch(main, MotionEvent.ACTION_UP, row[0], row[1]);
        // The list's own count must match its adapter, meaning the list has taken in the shrunken
        // data.
        assertEquals(list.getAdapter().getCount(), list.getCount());
    }

    @Test
    public void recreatingTheMainScreenKeepsASingleShelf() {
        network(-1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        // recreate destroys and rebuilds the activity with saved state. The restored fragments
        // must not be joined by a second shelf in R.id.content.
        controller.recreate();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof BookShelfFragment && f.getId() == R.id.content).count());
    }

    @Test
    public void theToolAndAudioTabsOpenEachToolWithWhatTheStandInServes() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        MainActivity main = openMain();
        shelf(main, R.id.toolText).performClick();
        // Parallel arrays: tools[i] is expected to open toolScreens[i].
        int[] tools = {R.id.pinyinView, R.id.cidianView, R.id.zuowenView, R.id.tingxieView, R.id.testView,
                R.id.mathView, R.id.dubView, R.id.abcView};
        Class<?>[] toolScreens = {H5Activity.class, ChineseCidianActivity.class, ZuowenListActivity.class,
                TingxieEditionActivity.class, MathTestEditionActivity.class, H5Activity.class,
                EnglishDubEditionActivity.class, H5Activity.class};
        for (int i = 0; i < tools.length; i++) {
            shelf(main, tools[i]).performClick();
            Intent intent = started(main);
            assertEquals(toolScreens[i].getName(), intent.getComponent().getClassName());
            if (toolScreens[i] == H5Activity.class) {
                // the page the screen loads, fetched as its web view fetches it
                H5Activity screen = Robolectric.buildActivity(H5Activity.class, intent).setup().get();
                URL page = new URL(shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl());
                HttpURLConnection connection = (HttpURLConnection) page.openConnection();
                assertEquals("text/html; charset=utf-8", connection.getContentType());
                String html = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                // The served page's title must equal the intent's title extra.
                assertTrue(html.contains("<title>" + intent.getStringExtra("title") + "</title>"));
            }
        }
        shelf(main, R.id.audioText).performClick();
        int[] audio = {R.id.huibenView, R.id.guoxueView, R.id.songView, R.id.sssView, R.id.alphaView, R.id.wallyView};
        Class<?>[] audioScreens = {HuibenCatelogActivity.class, HuibenCatelogActivity.class, EBookActivity.class,
                VideoCatelogActivity.class, VideoCatelogActivity.class, VideoListActivity.class};
        // The expected first list entry for each video screen, keyed by the tab view that opens
        // it.
        Map<Integer, String> firstItems = new HashMap<>();
        firstItems.put(R.id.sssView, "英文儿歌 第一辑");
        firstItems.put(R.id.alphaView, "字母拼读 第一季");
        firstItems.put(R.id.wallyView, "Magic Word: Hat");
        for (int i = 0; i < audio.length; i++) {
            shelf(main, audio[i]).performClick();
            Intent intent = started(main);
            assertEquals(audioScreens[i].getName(), intent.getComponent().getClassName());
            if (firstItems.containsKey(audio[i])) {
                // the video screens list what the stand-in has under the intent's names
                assertEquals(base + "/video/", intent.getStringExtra("videoURL"));
                Activity screen = Robolectric.buildActivity(audioScreens[i].asSubclass(Activity.class), intent).setup().get();
                ListView list = screen.findViewById(R.id.listView);
                await(() -> list.getAdapter() != null);
                // Reads the first row from the adapter without laying the list out.
                View row = list.getAdapter().getView(0, null, list);
                assertEquals(firstItems.get(audio[i]), ((TextView) row.findViewById(R.id.videoNameText0)).getText().toString());
                if (screen instanceof VideoListActivity) {
                    // and a video tapped plays the stand-in's video with its subtitles
                    MyApplication.initialized = true;
                    row.findViewById(R.id.videoImage0).performClick();
                    String video = ((VideoInfo) started(screen).getSerializableExtra("video")).getImageName();
                    // Both the clicked video's .mp4 and its .srt must exist on the server.
                    assertTrue(server.serves("/video/" + video + ".mp4") && server.serves("/video/" + video + ".srt"));
                }
            }
        }

        // offline the online-only tools stay put, and the store button says so
        network(-1);
        // Offline, huibenView launches nothing, and the store button only toasts.
        shelf(main, R.id.huibenView).performClick();
        assertEquals(null, started(main));
        shelf(main, R.id.head_right).performClick();
        assertEquals("请连接网络", latestToast());
        network(ConnectivityManager.TYPE_MOBILE);
        shelf(main, R.id.head_right).performClick();
        assertEquals(GoodsStoreActivity.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void theLeftMenuOpensLoginForAGuestAndItsRowsDoTheirJobs() {
        network(ConnectivityManager.TYPE_MOBILE);
        MainActivity main = openMain();
        shelf(main, R.id.head_left).performClick();
        // The left header button opens the sliding menu.
        assertTrue(main.getSlidingMenu().isMenuShowing());
        menu(main, R.id.nameView).performClick();
        assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());

        ListView rows = menu(main, R.id.listView);
        // Rows are clicked by position with no view. Positions 0 to 4 each have their own effect,
        // checked in turn.
        rows.performItemClick(null, 0, 0);
        assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());
        rows.performItemClick(null, 1, 1);
        Intent reset = started(main);
        assertEquals(RegisterActivity.class.getName(), reset.getComponent().getClassName());
        assertTrue(reset.getBooleanExtra("isResetPassword", false));
        rows.performItemClick(null, 2, 2);
        assertEquals("电脑电视版安装说明", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        rows.performItemClick(null, 3, 3);
        // Counts sent messages before confirming, so exactly one share per confirmation is
        // asserted.
        int shares = WXApiStandIn.sent.size();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shares + 1, WXApiStandIn.sent.size());
        // Counts openings before the click, so exactly one opening per click is asserted.
        int opened = FeedbackAPI.opened;
        rows.performItemClick(null, 4, 4);
        assertEquals(opened + 1, FeedbackAPI.opened);

        // After signing in, the same name row opens the user centre instead of login.
        signIn();
        MyApplication.initialized = true;
        menu(main, R.id.nameView).performClick();
        assertEquals(UserCenterActivity.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void aTapOnTheShelfLeavesTheLeftMenuClosedAndASwipeFromTheEdgeOpensIt() {
        network(-1);
        MainActivity main = openMain();
        // A tap with no movement at the title's centre must leave the menu closed.
        int[] title = centre(shelf(main, R.id.head_title));
        touch(main, MotionEvent.ACTION_DOWN, title[0], title[1]);
        touch(main, MotionEvent.ACTION_UP, title[0], title[1]);
        assertFalse(main.getSlidingMenu().isMenuShowing());

        // A quarter of the menu width, for example 270 px when the menu is 1080 px wide.
        float across = main.getSlidingMenu().getWidth() / 4f;
        // The swipe starts 2 px from the left edge and moves right by across, then 2 px more,
        // before lifting.
        touch(main, MotionEvent.ACTION_DOWN, 2, title[1]);
        touch(main, MotionEvent.ACTION_MOVE, 2 + across, title[1]);
        touch(main, MotionEvent.ACTION_MOVE, 4 + across, title[1]);
        touch(main, MotionEvent.ACTION_UP, 4 + across, title[1]);
        assertTrue(main.getSlidingMenu().isMenuShowing());
    }

    @Test
    public void theWxListShowsItsCategoriesAndOpensAnEntry() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        // id carries the list's base URL and title the heading, both read by WXListActivity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXListActivity.class)
                .putExtra("id", base + "/wx").putExtra("title", "家长课堂");
        WXListActivity list = Robolectric.buildActivity(WXListActivity.class, intent).setup().get();
        ListView entries = list.findViewById(R.id.listView);
        await(() -> entries.getAdapter() != null);
        // The category buttons are filled from the server's data.
        assertEquals("学习方法", ((TextView) list.findViewById(R.id.catelgoButton1)).getText().toString());
        entries.performItemClick(null, 1, 1);
        Intent page = started(list);
        assertEquals(H5Activity.class.getName(), page.getComponent().getClassName());
        // The entry at position 1 opens page102.html under the /wx folder.
        assertEquals(base + "/wx/page102.html", page.getStringExtra("url"));
    }
}
