/*
 * Drives BookShelfActivity under Robolectric against a local BackendServer, whose base address is
 * written into PreferenceHelper before each test so that the screen's requests and image loads go
 * to it. Each test sets connectivity with online and seeds stored state: a saved user with
 * preferences, or Book rows. It then builds the activity with open and checks views, toasts and
 * the intents it starts. Asynchronous results are awaited by alternating short sleeps with
 * main-looper idling. started consumes each started intent, so every check sees only what was
 * launched since the previous call.
 */
package com.brimera.MicroClassPhone.bookself;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.base.PreferenceHelper;
import com.brimera.MicroClassPhone.R;
import com.brimera.MicroClassPhone.data.store.Book;
import com.brimera.MicroClassPhone.data.store.BookDatabase;
import com.brimera.MicroClassPhone.database.UserDao;
import com.brimera.MicroClassPhone.database.UserInfo;
import com.brimera.MicroClassPhone.login.LoginActivity;
import com.brimera.MicroClassPhone.test.ui.TestChapterActivity;
import com.brimera.MicroClassPhone.tool.html5.H5Activity;
import com.brimera.MicroClassPhone.vod.VODChapterActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stub.BackendServer;

/**
 * The other-version shelf screen, started by its Intent against the back-end stand-in: its tabs,
 * the parents' tab with the account deletion, and the local course list.
 */
@RunWith(RobolectricTestRunner.class)
public class BookShelfActivityTest {

    /**
     * JUnit makes a new instance for every test method, so each test gets its own server, started
     * in setUp and stopped in tearDown.
     */
    private final BackendServer server = new BackendServer();

    @Before
    public void setUp() throws Exception {
        // start returns the server's base address. Both preference keys point at it, so API calls
        // and image URLs resolve to the same local server.
        String base = server.start();
        PreferenceHelper.getInstance().putString("server_url", base);
        PreferenceHelper.getInstance().putString("img_edu_app_url", base);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * With connected false the active network is null, which the screen treats as offline. With
     * true, a connected Wi-Fi network is reported.
     */
    private static void online(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(!connected ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Polls done every 20 ms for at most 10 000 ms and fails with "timed out" after that. The
     * sleep lets server threads run, and idling the main looper delivers the callbacks they post;
     * without the idle, UI-thread results would never arrive.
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
     * setup() runs the activity through create, start, resume and visible, so its views are laid
     * out when the activity is returned.
     */
    private static BookShelfActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookShelfActivity.class);
        return Robolectric.buildActivity(BookShelfActivity.class, intent).setup().get();
    }

    private static String text(BookShelfActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the custom toast layout's tips_msg text, not the plain toast text. It throws if no
     * toast has been shown yet.
     */
    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tips_msg)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the intent it returns. A null result means nothing was
     * started since the last call.
     */
    private static String started(BookShelfActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void onlineTheTabsWorkTheAccountIsDeletedAndTheBookListMeetsTheLicenceVerdict() throws Exception {
        online(true);
        UserInfo user = new UserInfo();
        user.setUid("10001");
        user.setUsername("13800000001");
        UserDao.saveUser(user);
        PreferenceHelper.getInstance().putString("uid", "10001");
        PreferenceHelper.getInstance().putString("username", "13800000001");
        BookShelfActivity activity = open();
        // The licence check answers asynchronously after start, and its toast is the first one the
        // test waits for.
        await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("请安装正版软件", toast());
        assertEquals("我的课程", text(activity, R.id.head_title));

        // Each tab click changes the title, which is checked before that tab's views are used.
        activity.findViewById(R.id.toolText).performClick();
        assertEquals("学习工具", text(activity, R.id.head_title));
        activity.findViewById(R.id.guoView).performClick();
        assertEquals(H5Activity.class.getName(), started(activity));

        activity.findViewById(R.id.parentText).performClick();
        assertEquals("家长中心", text(activity, R.id.head_title));
        assertEquals("13800000001", text(activity, R.id.mobileText));
        assertEquals("退出账号", text(activity, R.id.loginText));
        // Deletion goes through the confirmation dialog's positive button. The result toast
        // follows the server reply, hence the await on its exact text.
        activity.findViewById(R.id.deleteText).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "已注销当前账号".equals(toast()));
        // After deletion no user is left in UserDao and the delete option is hidden.
        assertNull(UserDao.findLatestUser());
        assertEquals(View.GONE, activity.findViewById(R.id.deleteText).getVisibility());
        activity.findViewById(R.id.loginText).performClick();
        assertEquals(LoginActivity.class.getName(), started(activity));

        // Advances the looper clock by 8 s so that delayed work posted after the licence verdict
        // runs. The verdict is expected to kill the current process.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void offlineTheLocalListShowsAndOpensItsCourses() {
        // Offline, the shelf is built from the rows stored in BookDatabase instead of a server
        // list.
        online(false);
        Book vod = new Book();
        vod.setBookId("9002");
        vod.setType(2);
        vod.setTrial("n");
        BookDatabase.insert(vod);
        Book test = new Book();
        test.setBookId("7001");
        test.setType(3);
        test.setTrial("n");
        BookDatabase.insert(test);
        BookShelfActivity activity = open();
        // Gives loading work posted during start 300 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        ListView list = activity.findViewById(R.id.bookListView);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The adapter position skips the list headers to reach the first book row. Its book0 and
        // book1 slots are expected to open the type-2 book in VODChapterActivity and the type-3
        // book in TestChapterActivity.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        row.findViewById(R.id.book0ImageView).performClick();
        assertEquals(VODChapterActivity.class.getName(), started(activity));
        row.findViewById(R.id.book1ImageView).performClick();
        assertEquals(TestChapterActivity.class.getName(), started(activity));
    }
}
