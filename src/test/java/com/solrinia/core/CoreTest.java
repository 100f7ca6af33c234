/*
 * Robolectric tests of the core library against a loopback HTTP server started for each test. They
 * cover request delivery and error statuses, merging of equal in-flight requests, argument
 * encoding, file downloads, load-more paging, batch caching, preferences, and fragment masks,
 * stacks and results. Before each test the server's address goes into a system property, and it is
 * cleared afterwards. Responses finish on worker threads and are delivered through the main
 * looper, so the tests wait with await, which idles that looper until their Recorder listeners
 * have been called. mHits counts the requests the server receives, and the tests use it to show
 * that a request was merged or answered from cache.
 */
package com.solrinia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.gson.annotations.SerializedName;
import com.solrinia.core.activity.BaseActivity;
import com.solrinia.core.adapter.LoadMoreAdatper;
import com.solrinia.core.fragment.BaseFragment;
import com.solrinia.core.helper.IMaskActivity;
import com.solrinia.core.helper.IMaskFragment;
import com.solrinia.core.helper.PreferenceFile;
import com.solrinia.core.http.RequestApi;
import com.solrinia.core.http.RequestDownloadFile;
import com.solrinia.core.http.RequestListener;
import com.solrinia.core.http.cache.BatchDataRequest;
import com.solrinia.core.http.cache.BatchRequestListener;
import com.solrinia.core.http.cache.CacheDataRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /**
     * Response type for the server's JSON; Gson fills mToken from the access_token field.
     */
    static class Token {
        @SerializedName("access_token")
        private String mToken;
    }

    private HttpServer mServer;
    /**
     * Counts every request the server handles; the tests compare it to tell merged or cached
     * answers from real round trips.
     */
    private final AtomicInteger mHits = new AtomicInteger();
    /**
     * Raw query string of the latest request; volatile because the server thread writes it and the
     * test thread reads it.
     */
    private volatile String mQuery;

    @Before
    public void setUp() throws Exception {
        BaseInfoManager.getInstance().init(RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper()));
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // host URL.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            mHits.incrementAndGet();
            mQuery = exchange.getRequestURI().getRawQuery();
            String path = exchange.getRequestURI().getPath();
            // Any path ending in /missing gets a 404 with a not_found code. Every other path gets
            // a 200 with a token of "tok" plus the path with its slashes turned to hyphens, so
            // /token gives tok-token and /a gives tok-a.
            boolean missing = path.endsWith("/missing");
            byte[] body = (missing ? "{\"code\":\"not_found\"}"
                    : "{\"access_token\":\"tok" + path.replace('/', '-') + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(missing ? 404 : 200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        mServer.start();
        // The tests expect ApplicationConfig.getHostApi to return this host; the trailing slash
        // lets a request's segments follow the host directly.
        System.setProperty(ApplicationConfig.PROPERTY_API_HOST,
                "http://127.0.0.1:" + mServer.getAddress().getPort() + "/");
    }

    @After
    public void tearDown() {
        mServer.stop(0);
        // Clearing the property keeps the stopped server's address out of later tests.
        System.clearProperty(ApplicationConfig.PROPERTY_API_HOST);
    }

    /**
     * A request to the host with one path segment added, so request("token") reaches /token.
     */
    private static RequestApi request(String segment) {
        RequestApi request = new RequestApi(ApplicationConfig.getInstance().getHostApi());
        request.addUrlArgument(segment);
        return request;
    }

    /** Runs the main looper until the condition holds (requests finish on pool threads). */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls for up to ten seconds. Each round runs the main-looper tasks that deliver
        // responses, then sleeps 5 ms so the worker threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Records each response: status, value, tag and whether it ran on the main thread. */
    static class Recorder<T> implements RequestListener<T> {
        /**
         * Entries hold the four values in that order; the list is synchronized so a listener
         * called off the main thread can add to it while the test polls its size.
         */
        final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());

        @Override
        public void onResponse(int statusCode, T value, Object tag) {
            calls.add(new Object[] {statusCode, value, tag, Looper.myLooper() == Looper.getMainLooper()});
        }
    }

    @Test
    public void requestReachesListenerOnMainThreadParsedOrWithItsErrorStatus() throws Exception {
        Recorder<Token> ok = new Recorder<>();
        Recorder<Token> missing = new Recorder<>();
        Recorder<Token> missingCached = new Recorder<>();
        request("token").execute(Token.class, "tag", ok);
        request("missing").execute(Token.class, null, missing);
        // A CacheDataRequest built over a /missing request must also pass the 404 on to its
        // listener.
        new CacheDataRequest<Token>(Token.class, () -> request("missing"), 0).requestData(missingCached, null);
        await(() -> ok.calls.size() == 1 && missing.calls.size() == 1 && missingCached.calls.size() == 1);

        Object[] call = ok.calls.get(0);
        assertEquals(200, call[0]);
        assertEquals("tok-token", ((Token) call[1]).mToken);
        assertEquals("tag", call[2]);
        // The listener ran on the main thread, and the tag given to execute came back unchanged.
        assertEquals(true, call[3]);
        assertEquals(404, missing.calls.get(0)[0]);
        assertEquals(404, missingCached.calls.get(0)[0]);
    }

    @Test
    public void equalRequestsInFlightMakeOneCallAndBothListenersHear() throws Exception {
        Recorder<String> first = new Recorder<>();
        Recorder<String> second = new Recorder<>();
        // The second equal request is issued before the first can finish. One server hit and the
        // same value for both listeners show that the two were merged.
        request("same").execute(String.class, null, first);
        request("same").execute(String.class, null, second);
        await(() -> first.calls.size() == 1 && second.calls.size() == 1);

        assertEquals(1, mHits.get());
        assertEquals(second.calls.get(0)[1], first.calls.get(0)[1]);
        assertEquals(200, second.calls.get(0)[0]);
    }

    @Test
    public void argumentWithReservedCharactersArrivesAsOneValue() throws Exception {
        Recorder<String> heard = new Recorder<>();
        // The value holds & and +, which must be percent-encoded, or the server would see an extra
        // pair or a space; the int position goes in as a second pair.
        request("search").addArgument("q", "rock & roll+1").addArgument("pos", 0).execute(String.class, null, heard);
        await(() -> heard.calls.size() == 1);

        assertEquals(200, heard.calls.get(0)[0]);
        // Exactly two pairs means the & inside the value was encoded, and decoding the first pair
        // gives the value back unchanged.
        String[] pairs = mQuery.split("&");
        assertEquals(2, pairs.length);
        assertEquals("q=rock & roll+1", URLDecoder.decode(pairs[0], "UTF-8"));
    }

    @Test
    public void secondDownloadOfTheSameFileHearsTheFirstOnesPath() throws Exception {
        Recorder<String> first = new Recorder<>();
        Recorder<String> second = new Recorder<>();
        String host = ApplicationConfig.getInstance().getHostApi();
        // Both downloads of the same URL start before either ends. A single server hit shows the
        // second was merged, and it receives the same saved file path.
        new RequestDownloadFile(host).addUrlArgument("file").execute(String.class, null, first);
        new RequestDownloadFile(host).addUrlArgument("file").execute(String.class, null, second);
        await(() -> first.calls.size() == 1 && second.calls.size() == 1);

        assertEquals(1, mHits.get());
        // The saved file holds the server's token JSON, so it is not empty.
        assertTrue(new File((String) first.calls.get(0)[1]).length() > 0);
        assertEquals(first.calls.get(0)[1], second.calls.get(0)[1]);
    }

    @Test
    public void downloadCutOffMidwayGivesNoPath() throws Exception {
        Recorder<String> cut = new Recorder<>();
        // A backlog of one is enough for the single connection the download opens.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> { // sends 10 of 100 bytes, then the connection is reset
                try (Socket socket = server.accept()) {
                    socket.getInputStream().read(new byte[4096]);
                    // The headers promise 100 bytes, but only 10 follow.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n0123456789"
                            .getBytes(StandardCharsets.US_ASCII));
                    Thread.sleep(300);
                    // After the 300 ms pause lets the 10 bytes arrive, linger on with a zero
                    // timeout makes the close at the end of the try send a reset instead of an
                    // orderly close.
                    socket.setSoLinger(true, 0);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            new RequestDownloadFile("http://127.0.0.1:" + server.getLocalPort()).execute(String.class, null, cut);
            await(() -> cut.calls.size() == 1);
        }
        // The status 200 arrived before the cut, yet the value is null: a partly downloaded file
        // gives no path.
        assertEquals(200, cut.calls.get(0)[0]);
        assertNull(cut.calls.get(0)[1]);
    }

    @Test
    public void equalRequestAskedFromAWaitersAnswerIsAnswered() throws Exception {
        Recorder<String> again = new Recorder<>();
        // When the waiter hears its answer it issues a third equal request, and that request must
        // still get an answer of its own.
        RequestListener<String> waiter = (status, value, tag) -> request("same").execute(String.class, null, again);
        // This request goes out first; the waiter's equal request, sent next, is merged with it.
        request("same").execute(String.class, null, new Recorder<String>());
        request("same").execute(String.class, null, waiter);
        await(() -> again.calls.size() == 1);
        assertEquals(200, again.calls.get(0)[0]);
    }

    @Test
    public void pageArrivingAfterItsListWasClearedOrReplacedIsDropped() {
        List<Integer> asked = new ArrayList<>();
        // The page loader only records the start index it is asked for.
        LoadMoreAdatper adapter = new LoadMoreAdatper(RuntimeEnvironment.getApplication(),
                (start, size, a) -> asked.add(start)) {
            @Override
            protected View getDataView(int position, View convertView, ViewGroup parent) {
                return new View(parent.getContext());
            }
        };
        ViewGroup parent = new FrameLayout(RuntimeEnvironment.getApplication());
        adapter.setDataList(new ArrayList<>(Collections.nCopies(20, "a")));
        adapter.getView(20, null, parent); // the footer asks for the next page
        adapter.clearData();
        // The page asked for before clearData arrives late and is dropped; the count stays 0, so
        // an empty list shows no footer either.
        adapter.onPageDataArrived(true, Collections.nCopies(20, "a"));
        assertEquals(0, adapter.getCount());

        adapter.setDataList(new ArrayList<>(Collections.nCopies(20, "b")));
        adapter.getView(20, null, parent);
        adapter.setDataList(new ArrayList<>(Collections.nCopies(20, "c"))); // a new query
        // The b page answers the old query. Dropping it leaves the 20 c rows plus the footer, 21
        // in all.
        adapter.onPageDataArrived(true, Collections.nCopies(20, "b"));
        assertEquals(21, adapter.getCount());
        // The new list's footer asks again from 20, which makes three requests, each starting at
        // 20.
        adapter.getView(20, null, parent);
        assertEquals(Arrays.asList(20, 20, 20), asked);
    }

    @Test
    public void batchDataRequestAnswersFromCacheUntilIntervalRunsOut() throws Exception {
        // Key a goes through CoreTest::request to /a, whose token is tok-a. As the checks below
        // show, the last argument is the 60 s for which a result is served from the cache.
        BatchDataRequest<Token> batch = new BatchDataRequest<>(10, Token.class, CoreTest::request, 60000);
        List<Token> arrived = new ArrayList<>();
        BatchRequestListener<Token> listener = new BatchRequestListener<Token>() {
            @Override
            public void onSingleDataArrived(Token result, Object tag) {
                arrived.add(result);
            }

            @Override
            public void onBatchDataArrived(Map<String, Token> resultMap, Object tag) {
            }
        };
        batch.requestData("a", listener, null);
        await(() -> arrived.size() == 1);
        assertEquals("tok-a", arrived.get(0).mToken);

        // idleFor moves the looper clock 59 s forward, which is still inside the 60 s interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        batch.requestData("a", listener, null);
        assertEquals(2, arrived.size()); // answered at once, from the cache
        // The cache hands out the very same object again, not a newly parsed one.
        assertSame(arrived.get(0), arrived.get(1));
        assertEquals(1, mHits.get());

        // Two more seconds make 61, past the interval, so the next request goes back to the server
        // for a second hit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        batch.requestData("a", listener, null);
        await(() -> arrived.size() == 3);
        assertEquals(2, mHits.get());
    }

    @Test
    public void preferenceValueReadsDefaultThenPutValueThenDefaultAfterRemove() {
        // A named preference file; value binds a key to its default.
        PreferenceFile file = PreferenceFile.newInstance("core_test");
        PreferenceFile.SharedPreference<Integer> count = file.value("count", 5);
        PreferenceFile.SharedPreference<String> name = file.value("name", "");
        assertEquals(5, (int) count.get());
        count.put(7);
        name.put("x");
        assertEquals(7, (int) count.get());
        assertEquals("x", name.get());
        // remove drops the stored 7, so get falls back to the default 5.
        count.remove();
        assertEquals(5, (int) count.get());
        // A new instance of the same file still reads "x", so a put is stored in the file and not
        // only in the value object.
        assertEquals("x", PreferenceFile.newInstance("core_test").value("name", "").get());
    }

    /**
     * Minimal BaseActivity subclass that Robolectric can build; it provides the
     * LocalFragmentManager used by the stack test.
     */
    public static class HostActivity extends BaseActivity {
    }

    /**
     * Fragment on the loading_item layout that stores the result it receives as {requestCode,
     * resultCode, data}; result stays null until a result is delivered.
     */
    public static class Page extends BaseFragment {
        Object[] result;

        @Override
        protected int getLayoutResId() {
            return R.layout.loading_item;
        }

        @Override
        protected void onFragmentResult(int requestCode, int resultCode, Map<String, Object> resultData) {
            result = new Object[] {requestCode, resultCode, resultData};
        }

        void finishWith(Map<String, Object> data) {
            // setResult runs before gotoBack so the result is already set when the page leaves,
            // and the fragment below can receive it.
            setResult(RESULT_OK, data);
            gotoBack();
        }
    }

    /**
     * The mask container is the activity's content view, the same view that MaskPage is added to.
     */
    public static class MaskHostActivity extends BaseActivity implements IMaskActivity {
        @Override
        public ViewGroup getContainer() {
            return (ViewGroup) findViewById(android.R.id.content);
        }
    }

    /**
     * Asks for a mask layer and reports that it is not managed locally, which is the case under
     * test; mask makes the protected showMask callable from the test.
     */
    public static class MaskPage extends Page implements IMaskFragment {
        @Override
        public boolean showMaskLayer() {
            return true;
        }

        @Override
        protected boolean isManagedByLocal() {
            return false;
        }

        void mask() {
            showMask();
        }
    }

    @Test
    public void pageNotManagedLocallyShowsItsMask() {
        MaskHostActivity activity = Robolectric.buildActivity(MaskHostActivity.class).setup().get();
        MaskPage page = new MaskPage();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
        // Runs the add at once, so the page's own view is in the container before the children are
        // counted.
        activity.getSupportFragmentManager().executePendingTransactions();
        int children = activity.getContainer().getChildCount();
        page.mask();
        // Moving looper time on by a second lets any work that showMask posted to the looper run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The mask adds exactly one view to the container.
        assertEquals(children + 1, activity.getContainer().getChildCount());
    }

    @Test
    public void localFragmentManagerPushesGoesBackAndDeliversResult() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        LocalFragmentManager manager = activity.getLocalFragmentManager();
        Page first = new Page();
        Page pushed = new Page();
        manager.addFirstFragment(first);
        // Each manager step takes effect only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        manager.replaceFragment(pushed);
        shadowOf(Looper.getMainLooper()).idle();
        // Pushing replaces the shown fragment: the pushed one resumes and the first does not.
        assertTrue(pushed.isResumed() && !first.isResumed());

        // Back pops the pushed fragment, removing it and resuming the first.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, manager.getCurrentFragment());
        assertTrue(first.isResumed() && !pushed.isAdded());
        // A plain back, with no request code, delivers no result.
        assertNull(first.result);

        Page chooser = new Page();
        // Request code 42 is kept and comes back together with the result.
        manager.replaceFragmentForResult(42, chooser);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(chooser, manager.getCurrentFragment());
        Map<String, Object> data = Collections.<String, Object>singletonMap("region", "+86");
        chooser.finishWith(data);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, manager.getCurrentFragment());
        assertEquals(42, first.result[0]);
        assertEquals(BaseFragment.RESULT_OK, first.result[1]);
        // The first fragment receives code 42, RESULT_OK and the very same map instance.
        assertSame(data, first.result[2]);
    }
}
