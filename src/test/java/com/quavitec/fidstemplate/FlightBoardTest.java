/*
 * Robolectric tests that run FlightDetails and Template against a local HTTP server from
 * FidsServer that serves JSON files from a temporary folder. startServer writes default
 * departures, arrivals and ads with write, flight and ad, and points the fids.server and
 * fids.departures properties at the server. start then builds the activity, picks an interval in
 * its first dialog and waits for board rows. Because server answers come back on other threads,
 * waitUntil switches between advancing the main looper and short real sleeps.
 */
package com.quavitec.fidstemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.FidsServer;

/** Jobs 3 to 11: FlightDetails and Template against the airport server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FlightBoardTest {
    /**
     * The server's data root; each test gets a new folder, and writes to it change what the next
     * request returns.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private HttpServer server;
    /**
     * Set by start and destroyed in stop, so an activity's timers do not run into the next test;
     * tests that destroy it themselves set it to null.
     */
    private ActivityController<FlightDetails> controller;

    @Before
    public void startServer() throws IOException {
        // Clears the static board fragments so getInstance does not return one left from an
        // earlier test.
        DepartureFrag.depFrag = null;
        ArrivalFrag.arrivalFrag = null;
        // One departure is due in one hour with a code share, and one is due in five hours.
        write("departures.json", flight("D", "AI", "665", "MUMBAI", "GOA", "C12", "4", "BOARDING", "QR4410,EY2145", 1)
                + "," + flight("D", "6E", "2134", "DELHI", "", "A3", "2", "DELAYED", "", 5));
        write("arrivals.json", flight("A", "UK", "811", "BENGALURU", "", "", "3", "ARRIVED", "", 1)
                + "," + flight("A", "EY", "286", "ABU DHABI", "", "", "7", "SCHEDULED", "", 5));
        write("ads.json", ad("Welcome", "#00ff00", "30"));
        // Started with the app's credentials; the refusal test replaces it with a server expecting
        // others.
        server = pointAt(FidsServer.APP_CREDENTIALS);
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop(0);
    }

    @Test
    public void allFlightsShowsDeparturesThenArrivalTabShowsArrivalsWithBelts() throws Exception {
        // Three rows are the header row plus both departures.
        FlightDetails activity = start("All Flights", 3);
        RecyclerView departures = DepartureFrag.getInstance().recyclerView;
        assertEquals("CHK\nIN", text(departures.getChildAt(0), R.id.textViewCounter));
        View boarding = departures.getChildAt(1);
        assertEquals("BOARDING", text(boarding, R.id.textViewStatus));
        assertEquals(Color.parseColor("#66cc33"), ((TextView) boarding.findViewById(R.id.textViewStatus)).getCurrentTextColor());
        assertNotNull(boarding.findViewById(R.id.textViewStatus).getAnimation());
        assertEquals("C", text(boarding, R.id.textViewCounter));
        // The destination cell shows origin and via, each followed by padding spaces.
        assertTrue(text(boarding, R.id.textViewDestination).matches("MUMBAI +GOA +"));
        assertEquals(Color.parseColor("#ff0000"), ((TextView) departures.getChildAt(2).findViewById(R.id.textViewStatus)).getCurrentTextColor());
        // Three-letter day and month, day number, a comma, then 12-hour time with AM or PM.
        assertTrue(text(activity.findViewById(android.R.id.content), R.id.textViewDateTime).matches("\\w{3} \\w{3} \\d+ , \\d\\d:\\d\\d [AP]M"));
        assertEquals(R.drawable.dep, shadowOf(activity.findViewById(R.id.logo).getBackground()).getCreatedFromResId());
        TextView ad = activity.findViewById(R.id.adText);
        assertEquals("Welcome", ad.getText().toString());
        assertEquals(Color.parseColor("#00ff00"), ad.getCurrentTextColor());

        ((TabLayout) activity.findViewById(R.id.tablayout)).getTabAt(1).select();
        RecyclerView arrivals = ArrivalFrag.getInstance().recyclerView;
        // Three rows are the header plus two arrivals, and the counter column becomes a belt
        // column.
        assertTrue(waitUntil(() -> arrivals.getChildCount() == 3));
        assertEquals("BELT", text(arrivals.getChildAt(0), R.id.textViewBeltArr));
        assertEquals("BENGALURU", text(arrivals.getChildAt(1), R.id.textViewDestinationArr));
        assertEquals("3", text(arrivals.getChildAt(1), R.id.textViewBeltArr));
        assertEquals("7", text(arrivals.getChildAt(2), R.id.textViewBeltArr));
        assertEquals(R.drawable.arr, shadowOf(activity.findViewById(R.id.logo).getBackground()).getCreatedFromResId());

        FragmentManager fragments = activity.getSupportFragmentManager();
        // Detaching and re-attaching rebuilds each board's views, which must come back holding all
        // three items.
        for (Fragment board : new Fragment[] {DepartureFrag.getInstance(), ArrivalFrag.getInstance()}) {
            fragments.beginTransaction().detach(board).commitNow();
            fragments.beginTransaction().attach(board).commitNow();
        }
        assertTrue(waitUntil(() -> DepartureFrag.getInstance().recyclerView.getAdapter().getItemCount() == 3
                && ArrivalFrag.getInstance().recyclerView.getAdapter().getItemCount() == 3));
    }

    @Test
    @Config(qualifiers = "zh")
    public void twoHourWindowKeepsFlightDueInOneHourAndDropsOneDueInFive() throws Exception {
        // Two rows are the header plus the one-hour flight; the five-hour one falls outside the
        // window.
        start("2 hours", 2);
        RecyclerView departures = DepartureFrag.getInstance().recyclerView;
        RecyclerView arrivals = ArrivalFrag.getInstance().recyclerView;
        // Lets pending main-thread work settle before counting items.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(2, departures.getAdapter().getItemCount());
        assertTrue(text(departures.getChildAt(1), R.id.textViewDestination).startsWith("MUMBAI"));

        // Boards made three hours ago measure the window from each refresh.
        DepartureFrag.getInstance().date -= 3 * 3600000L;
        ArrivalFrag.getInstance().date -= 3 * 3600000L;
        // Counts stay at 2, so the window is measured from the refresh time and not from the
        // shifted date field.
        refetchBothBoards();
        assertEquals(2, departures.getAdapter().getItemCount());
        assertEquals(2, arrivals.getAdapter().getItemCount());
    }

    @Test
    public void searchNarrowsTheBoardRefusesEmptyTextAndBackRestoresIt() throws Exception {
        FlightDetails activity = start("All Flights", 3);
        Dialog search = openSearch(activity);
        ((Spinner) search.findViewById(R.id.spinner1)).setSelection(2);
        search.findViewById(R.id.button1).performClick();
        assertEquals("both fields are mandatory!!", ShadowToast.getTextOfLatestToast());

        ((EditText) search.findViewById(R.id.editText1)).setText("6E21");
        search.findViewById(R.id.button1).performClick();
        RecyclerView departures = DepartureFrag.getInstance().recyclerView;
        assertTrue(waitUntil(() -> departures.getChildCount() == 2));
        assertEquals("DELHI", text(departures.getChildAt(1), R.id.textViewDestination));

        // Back first restores the full board instead of finishing the activity.
        activity.onBackPressed();
        assertTrue(waitUntil(() -> departures.getChildCount() == 3));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void minuteRefreshFetchesAgainAndClearsAnOpenSearch() throws Exception {
        FlightDetails activity = start("All Flights", 3);
        Dialog search = openSearch(activity);
        // The next fetch returns one new flight, written while the search dialog is open.
        write("departures.json", flight("D", "SG", "118", "CHENNAI", "", "B7", "6", "ON TIME", "", 1));

        // Builds the private inner timer task with the activity as its enclosing instance and runs
        // it at once instead of waiting a minute.
        Class<?> task = Class.forName(FlightDetails.class.getName() + "$TimeDisplayTimerTask");
        java.lang.reflect.Constructor<?> constructor = task.getDeclaredConstructor(FlightDetails.class);
        constructor.setAccessible(true);
        ((Runnable) constructor.newInstance(activity)).run();

        RecyclerView departures = DepartureFrag.getInstance().recyclerView;
        assertTrue(waitUntil(() -> departures.getChildCount() == 2));
        assertEquals("CHENNAI", text(departures.getChildAt(1), R.id.textViewDestination));
        assertFalse(search.isShowing());
        assertEquals("Data has been refreshed!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void codeShareRowCyclesFlightNumbersAndLogosFallBackWhenMissing() throws Exception {
        // Only 6E gets a logo file, so AI's missing logo must fall back to the dep drawable.
        Files.createDirectories(data.getRoot().toPath().resolve("uploads/logos"));
        Files.copy(Paths.get("src/main/res/drawable/e6.png"), data.getRoot().toPath().resolve("uploads/logos/6E.jpg"));
        start("All Flights", 3);
        RecyclerView departures = DepartureFrag.getInstance().recyclerView;
        View codeShare = departures.getChildAt(1);
        // The code-share row cycles through the numbers in Combined; QR4410 is page 1 of the
        // pager.
        assertTrue(waitUntil(() -> text(codeShare, R.id.textViewFlightNumber).equals("QR4410")));
        assertEquals(1, ((MyViewPager) codeShare.findViewById(R.id.pager)).getCurrentItem());

        ViewGroup carriers = codeShare.findViewById(R.id.pager);
        ImageView missing = (ImageView) carriers.getChildAt(0);
        assertTrue(waitUntil(() -> missing.getDrawable() != null));
        assertEquals(R.drawable.dep, shadowOf(missing.getDrawable()).getCreatedFromResId());
        // Row 2 is the 6E flight whose logo the server does serve.
        ImageView served = (ImageView) ((ViewGroup) departures.getChildAt(2).findViewById(R.id.pager)).getChildAt(0);
        assertTrue(waitUntil(() -> served.getDrawable() != null));
        assertNotEquals(R.drawable.dep, shadowOf(served.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void scrolledRowsStopTheCodeShareTimerOfTheirEarlierFlight() throws Exception {
        StringBuilder flights = new StringBuilder();
        // "6" + i gives AI 61 to AI 610 with code shares for i up to 10, and "1" + i gives SG 111
        // to SG 140 with none.
        for (int i = 1; i <= 40; i++) {
            flights.append(i > 1 ? "," : "").append(i <= 10
                    ? flight("D", "AI", "6" + i, "MUMBAI", "", "C1", "4", "BOARDING", "QR4410,EY2145", 1)
                    : flight("D", "SG", "1" + i, "CHENNAI", "", "B7", "6", "DELAYED", "", 1));
        }
        write("departures.json", flights.toString());
        write("arrivals.json", flights.toString());
        start("All Flights", 4);
        RecyclerView departures = DepartureFrag.getInstance().recyclerView;
        RecyclerView arrivals = ArrivalFrag.getInstance().recyclerView;
        assertTrue(waitUntil(() -> arrivals.getChildCount() > 4));
        // Keeps the row views from before the refetch so the test can check they stop changing.
        View replacedDeparture = departures.getChildAt(1);
        View replacedArrival = arrivals.getChildAt(1);
        refetchBothBoards();
        assertTrue(waitUntil(() -> arrivals.getChildCount() > 4));
        assertEquals("AI 61", text(departures.getChildAt(1), R.id.textViewFlightNumber));
        assertEquals("AI 61", text(arrivals.getChildAt(1), R.id.textViewFlightNumberArr));
        String replacedDepartureText = text(replacedDeparture, R.id.textViewFlightNumber);
        String replacedArrivalText = text(replacedArrival, R.id.textViewFlightNumberArr);
        // Forty scrolls of 100 pixels move well past the ten code-share rows, so visible rows are
        // rebound to SG flights.
        for (int i = 0; i < 40; i++) {
            departures.scrollBy(0, 100);
            arrivals.scrollBy(0, 100);
        }
        // The real sleep lets timer threads from earlier bindings fire, and idle then runs
        // whatever they posted. The replaced views must keep their text, and the visible rows must
        // not show a code-share number.
        Thread.sleep(4500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(replacedDepartureText, text(replacedDeparture, R.id.textViewFlightNumber));
        assertEquals(replacedArrivalText, text(replacedArrival, R.id.textViewFlightNumberArr));
        for (int i = 0; i < departures.getChildCount(); i++) {
            assertTrue(text(departures.getChildAt(i), R.id.textViewFlightNumber).matches("SG 1\\d+"));
        }
        for (int i = 0; i < arrivals.getChildCount(); i++) {
            assertTrue(text(arrivals.getChildAt(i), R.id.textViewFlightNumberArr).matches("SG 1\\d+"));
        }
    }

    @Test
    public void textAndImageAdsRotateByTheirDuration() throws Exception {
        // The image ad's file sits in the data root the server serves.
        Files.copy(Paths.get("src/main/res/drawable/qr.png"), data.getRoot().toPath().resolve("offer.png"));
        // A text ad lasting 2 s, an image ad lasting 2 s, then a text ad with null colour and
        // duration.
        write("ads.json", ad("First", "#00ff00", "2") + ",{\"type\":\"image\",\"imagePath\":\"offer.png\",\"duration\":\"2\"}"
                + ",{\"type\":\"text\",\"text\":\"Last\",\"text_color\":null,\"duration\":null}");
        controller = Robolectric.buildActivity(FlightDetails.class).setup();
        TextView ad = controller.get().findViewById(R.id.adText);
        ImageView image = controller.get().findViewById(R.id.adImage);
        assertTrue(waitUntil(() -> ad.getText().toString().equals("First")));
        assertEquals(Color.parseColor("#00ff00"), ad.getCurrentTextColor());
        // After 2 seconds the text view hides while the image shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, ad.getVisibility());
        assertTrue(waitUntil(() -> image.getDrawable() != null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals("Last", ad.getText().toString());
        // A null text_color falls back to white.
        assertEquals(Color.WHITE, ad.getCurrentTextColor());

        controller.pause().stop().destroy();
        controller = null;
        // After destroy no rotation runs, so even 500 seconds later "Last" stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(500));
        assertEquals("Last", ad.getText().toString());
    }

    @Test
    public void aSingleAdWithoutATypeLeavesTheBoardRunning() throws Exception {
        // A single object without a type; the board must still start, with empty ad text.
        write("ads.json", "{\"text\":\"Untyped\",\"duration\":\"5\"}");
        FlightDetails activity = start("All Flights", 3);
        assertEquals("", ((TextView) activity.findViewById(R.id.adText)).getText().toString());
    }

    @Test
    public void refusedRequestToastsTheServersBodyAndHidesTheAds() throws Exception {
        server.stop(0);
        // The server expects other credentials, so every request is refused and the toast must end
        // with the server's body.
        server = pointAt("someone:else");
        // Zero rows are required because the refused board stays empty.
        FlightDetails activity = start("All Flights", 0);
        assertTrue(waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("Unauthorized access")));
        assertEquals(View.GONE, activity.findViewById(R.id.adContainer).getVisibility());
    }

    @Test
    public void msgTextIsToasted() throws Exception {
        // write wraps this into an empty JSON array.
        write("departures.json", "");
        start("All Flights", 0);
        assertTrue(waitUntil(() -> "No records found".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void sessionExpiresAfterTenMinutes() throws Exception {
        FlightDetails activity = start("All Flights", 3);
        // Ten minutes of looper time must expire the session, toast and finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals("Your Session has been expired", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void templateLoadsTheConfiguredPageAndToastsALoadError() {
        System.setProperty("fids.template", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        Template template = Robolectric.setupActivity(Template.class);
        WebView page = template.findViewById(R.id.webViewTemplate);
        assertEquals(System.getProperty("fids.template"), shadowOf(page).getLastLoadedUrl());
        // Simulates a failed load with error code -2; the toast shows its description.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "net::ERR_CONNECTION_REFUSED", "x");
        assertEquals("net::ERR_CONNECTION_REFUSED", ShadowToast.getTextOfLatestToast());
    }

    /** Starts FlightDetails, picks the interval and waits for at least that many departure board rows. */
    private FlightDetails start(String interval, int rows) throws InterruptedException {
        controller = Robolectric.buildActivity(FlightDetails.class).setup();
        // setup runs through resume; idling lets the interval dialog appear.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView options = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerDialog);
        for (int i = 0; i < options.getChildCount(); i++) {
            // Clicks every option whose label matches the requested interval.
            if (text(options.getChildAt(i), R.id.textViewItems).equals(interval)) {
                options.getChildAt(i).performClick();
            }
        }
        // The departure fragment exists only after an interval is chosen, so it is checked for
        // null first.
        assertTrue(waitUntil(() -> DepartureFrag.getInstance() != null
                && DepartureFrag.getInstance().recyclerView.getChildCount() >= rows));
        return controller.get();
    }

    /** Fetches both boards again, as the minute refresh does, and waits until each shows the answer. */
    private void refetchBothBoards() throws InterruptedException {
        // Captures the current adapters; the boards install new ones once the answer arrives,
        // which the wait detects.
        RecyclerView.Adapter<?> departures = DepartureFrag.getInstance().recyclerView.getAdapter();
        RecyclerView.Adapter<?> arrivals = ArrivalFrag.getInstance().recyclerView.getAdapter();
        DepartureFrag.getInstance().getDepartureServer();
        ArrivalFrag.getInstance().getArrivalsServer();
        assertTrue(waitUntil(() -> DepartureFrag.getInstance().recyclerView.getAdapter() != departures
                && ArrivalFrag.getInstance().recyclerView.getAdapter() != arrivals));
    }

    private Dialog openSearch(FlightDetails activity) {
        activity.findViewById(R.id.searchView).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private HttpServer pointAt(String credentials) throws IOException {
        // Port 0 lets the system pick a free port, which is then read back.
        HttpServer started = FidsServer.start(0, data.getRoot().toPath(), credentials);
        String address = "http://127.0.0.1:" + started.getAddress().getPort();
        System.setProperty("fids.server", address);
        System.setProperty("fids.departures", address);
        return started;
    }

    private void write(String file, String items) throws IOException {
        Path path = data.getRoot().toPath().resolve(file);
        // Wraps the comma-joined items in brackets to form one JSON array in UTF-8.
        Files.write(path, ("[" + items + "]").getBytes("UTF-8"));
    }

    private static String flight(String header, String air, String fno, String from, String via, String counter,
                                 String gateBelt, String status, String combined, int hoursAhead) {
        // Due time is now plus hoursAhead hours, written in English with a 12-hour clock; for
        // example hoursAhead 5 adds 18,000,000 ms.
        String date = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH).format(new Date(new Date().getTime() + hoursAhead * 3600000L));
        return String.format("{\"Header\":\"%s\",\"Air\":\"%s\",\"Fno\":\"%s\",\"From\":\"%s\",\"Via1\":\"%s\",\"Via2\":\"\","
                        + "\"Via3\":\"\",\"STASTD\":\"10:30\",\"ETAETD\":\"10:45\",\"CheckInCounter\":\"%s\",\"GateBelt\":\"%s\","
                        + "\"Status\":\"%s\",\"Combined\":\"%s\",\"Date\":\"%s\"}",
                header, air, fno, from, via, counter, gateBelt, status, combined, date);
    }

    private static String ad(String text, String colour, String seconds) {
        return String.format("{\"type\":\"text\",\"text\":\"%s\",\"text_color\":\"%s\",\"duration\":\"%s\"}", text, colour, seconds);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Up to 300 rounds of 50 ms of looper time and a 20 ms real sleep, about 15 s of looper time
     * at most. It returns false on timeout so the caller's assertTrue fails.
     */
    private static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
