/*
 * Runs one background worker that sends queued HTTP commands to the endpoint picked by an ApiPoint
 * scanner. It also resolves the install referral, caches server icons and wraps Finteza analytics
 * events. Commands enter pendingTasks through enqueue or queueIconDownload, and the worker moves
 * each batch into activeTasks. It builds a connection for every command and passes the response
 * code and stream to that command's callbacks. When MetaTrader5 reports ready, the worker resolves
 * the referral, runs the startup step, sends the advertising cookie and may queue a white label
 * load before entering its loop. pendingTasks is the monitor for every queue wait and notify, and
 * icons move between files in the storage directory and a shared bitmap cache.
 */
package net.drarefen.mql5;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.UrlQuerySanitizer;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.ImageView;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import net.drarefen.transaction.R;
import net.drarefen.common.RootChecker;
import net.drarefen.finteza.Finteza;
import net.drarefen.finteza.FintezaClient;
import net.drarefen.network.AdvertisingCookies;
import net.drarefen.network.ConnectionFactory;
import net.drarefen.network.HttpClient;
import net.drarefen.tools.Connectivity;
import net.drarefen.tools.DeviceInfo;
import net.drarefen.tools.Journal;
import net.drarefen.tools.Settings;
import net.drarefen.tools.ReferralHelper;
import net.drarefen.transaction.MetaTrader5;
import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.types.AccountRecord;
import net.drarefen.transaction.types.ServerRecord;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;
import net.drarefen.whitelabel.WhiteLabelsLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ConnectionUtils;
import unnamed.UrlParams;
import unnamed.DeviceUtils;
import unnamed.RequestChecker;

/**
 * Process-wide singleton reached through getOrCreateInstance or getInstance; the queues, icon
 * cache and icon directory are static, so they are shared by every caller.
 */
public class ApiService {
    /**
     * Single instance of the class.
     */
    private static ApiService               instance;

    /**
     * Sync lock for instance of Api class
     */
    private static final Object             instanceLock    = new Object();

    /**
     * Worker thread which runs the task queue.
     */
    private Thread                          workerThread;

    /**
     * List of commands, that should be executed
     */
    private static final Vector<ApiCommand> pendingTasks    = new Vector<ApiCommand>();
    /**
     * Holds the batch taken from pendingTasks; only the worker loop walks it, and the loop clears
     * it after each full pass.
     */
    private static final Vector<ApiCommand> activeTasks    = new Vector<ApiCommand>();
    /**
     * Holds icon downloads that are queued or running; queueIconDownload checks it for duplicates,
     * and IconDownloadTask.onResponse removes the entry when its response arrives.
     */
    private static final Vector<ApiCommand> iconTasks      = new Vector<ApiCommand>();

    /**
     * In-memory cache of loaded icons
     */
    private static final HashMap<String, Bitmap> bitmapCache     = new HashMap<String, Bitmap>();

    /**
     * Path of directory containing icons
     */
    private static String                   iconDirectory   = null;
    /**
     * Built from the context in attachContext and sent as the User-Agent header on every request.
     */
    private String                          userAgent;
    /**
     * Set true when runQueue starts; once it reads false, the loop ends and every command left in
     * the three lists is released through onFinished.
     */
    private volatile boolean                running         = false;
    /**
     * Chooses the ApiPoint each batch runs against and is asked for another point when a command
     * fails.
     */
    private final ApiPointScanner           scheduler;
    /**
     * Stays null until attachContext receives a non-null context; the referral and installer
     * lookups return early while it is null.
     */
    private Context                         context         = null;
    /**
     * Static value read by buildRunParams; when it is null or empty, Run Start events are sent
     * without parameters.
     */
    private static String                   serverName;

    /**
     * Set by resolveReferral during initialize; when true, dispatchStartupStep decodes the
     * referral instead of queueing a white label check.
     */
    private boolean                         hasReferral;

    /**
     * Referral data taken from the install referrer or built for external installs.
     */
    public static class ReferralInfo implements Serializable {
        /**
         * Query part of campaign link
         */
        public String query;
        /**
         * Timestamp of install
         */
        public long   referrerInstallTime;
        /**
         * Timestamp of click, which leads to install
         */
        public long   referrerClickTime;
        /**
         * Referral source: 0 for the install referrer, 4 for an external install.
         */
        public int    sourceType;

        /**
         * Accepts only 0 and 4, the two values written by readReferrerDetails and
         * setExternalReferral.
         */
        public final boolean isValidSource() {
            return  (sourceType == 0) ||
                (sourceType == 4);
        }
    }

    /**
     * Adds a command unless a pending command's canMerge accepts it, in which case the new command
     * is dropped. The call is made on the queued command with the new one as argument, so a second
     * CampaignDecodeTask is discarded while one is still pending. Null is ignored.
     */
    private static void enqueue(ApiCommand task) {
        if (task == null) return;
        synchronized (pendingTasks) {
            for (int i = 0; i < pendingTasks.size(); ++i) {
                if (pendingTasks.get(i).canMerge(task)) {
                    // The worker is woken even when nothing was added, so a merged request still
                    // triggers a pass over the queue.
                    pendingTasks.notify();
                    return;
                }
            }
            pendingTasks.add(task);
            pendingTasks.notify();
        }
    }

    /**
     * On message 1009, re-runs attachContext on the singleton with the context held here, which
     * refreshes the user agent and reloads app links. The worker thread is started only if none
     * exists yet.
     */
    private final MessageHandler reconnectListener = new MessageHandler() {
        @Override
        public void onMessage(int param1, int param2, Object object) {
            ApiService instance = getInstance();
            if (instance != null) {
                instance.attachContext(ApiService.this.context);
            }
        }
    };

    /**
     * On message 1030, repeats the startup step and wakes the worker, so a referral decode or
     * white label check can be queued again after startup.
     */
    private final MessageHandler wakeListener = new MessageHandler() {
        @Override
        public void onMessage(int param1, int param2, Object object) {
                dispatchStartupStep();
                synchronized (pendingTasks) {
                    pendingTasks.notify();
                }
        }
    };

    /**
     * Creates the instance and, when a context is given, starts the worker thread.
     * 
     * @param context
     *                Application context.
     */
    private ApiService(Context context){
        // Created before the null check so that the final field is set even when no context is
        // given.
        scheduler = new ApiPointScanner(context);
        if (context == null) {
            Journal.add("Api", "initialization failed");
        }
        final StringBuilder storagePath = DeviceInfo.getStorageDir();
        // The static icon directory stays null when no storage directory is available, and
        // getBitmap then returns null for every icon.
        iconDirectory = storagePath != null ? storagePath.toString() : null;
        // With a null context attachContext returns at once, so no worker starts, no user agent is
        // built and reconnectListener is not subscribed.
        attachContext(context);

        // Subscribed whether or not a context was given, unlike reconnectListener, which is
        // subscribed only inside attachContext.
        Publisher.subscribe((short) 1030, wakeListener);
    }

    /**
     * Returns false and changes nothing for a null context. Repeated calls are expected: the
     * handler check prevents a second subscription and the thread check keeps a single worker.
     */
    private boolean attachContext(final Context context) {
        if (context == null) {
            return false;
        }
        this.context = context;
        userAgent = HttpClient.buildUserAgent(context);
        if (!Publisher.hasHandler((short) 1009,
                                    reconnectListener)) {
            Publisher.subscribe((short) 1009,
                                  reconnectListener);
        }
        scheduler.setContext(this.context);
        // Only the first successful attach starts the worker. workerThread stays non-null even
        // after its run method returns, so no later attach starts another.
        if( workerThread == null ){
            /**
             * Instantiate service thread and start it.
             */
            workerThread = new Thread(initTask);
            workerThread.setName("Api");
            workerThread.start();
        }
        // Reparses the stored app link JSON on every attach; onSessionStart triggers the same
        // reload.
        reloadAppLinks();
        return true;
    }

    /**
     * Stores the server name reported with run start events.
     *
     * @param serverName
     *            Server name
     */
    public static void setServerName(String serverName) {
        ApiService.serverName = serverName;
    }

    private void reloadAppLinks() {
        loadAppLinkData();
    }

    enum StartupStep {
        UNRESOLVED, DOWNLOADS, DECODE
    }

    /**
     * Picks the step from hasReferral. A stored referral leads to decodeReferral, and otherwise a
     * white label command may be queued. It runs from initialize and again on every message 1030.
     */
    public void dispatchStartupStep() {
        StartupStep step = StartupStep.UNRESOLVED;
        // The initial UNRESOLVED value is replaced at once, so only DECODE or DOWNLOADS reach the
        // switch.
        step = hasReferral ? StartupStep.DECODE : StartupStep.DOWNLOADS;
        switch (step) {
            case DECODE:
                decodeReferral();
                return;
            case DOWNLOADS:
                queueWhiteLabelCheck();
                break;
        }
    }
    /**
     * Queues a white label command only when neither custom nor default labels exist. It goes
     * through enqueue, so a pending command whose canMerge accepts it absorbs the new one.
     */
    private void queueWhiteLabelCheck() {
        if( !net.drarefen.whitelabel.WhiteLabel.hasCustomLabels() && !net.drarefen.whitelabel.WhiteLabel.hasDefaultLabels() ) {
            net.drarefen.whitelabel.WhiteLabel command = new net.drarefen.whitelabel.WhiteLabel();
            enqueue(command);
        }
    }

    /**
     * Worker loop: executes queued commands and waits while the queue is empty.
     */
    private void runQueue() {
        // Must be set before the loop condition is first read, or the worker would skip straight
        // to releasing tasks.
        running = true;
        // Retention events are checked once each time the worker loop starts.
        trackRetention();
        scheduler.setContext( context );
        while (running) {
            synchronized (pendingTasks) {
                // An empty queue first lets the scanner make sure endpoints are scanned, then
                // blocks until enqueue, queueIconDownload, wakeWorker or a listener calls notify.
                // The continue re-checks the queue, so early or spurious wakeups are harmless.
                if (pendingTasks.size() <= 0) {
                    scheduler.ensureScanned();
                    try {
                        pendingTasks.wait();
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                // Runs under the pendingTasks lock already held here; moveTasksToActive takes the
                // same lock again, which Java monitors allow.
                moveTasksToActive();
            }
            // The point is chosen outside the lock, so callers can keep queueing while the scanner
            // works.
            ApiPoint currentPoint = scheduler.getBestPoint();
            // The batch stays in activeTasks. The next pass waits for new work, appends it behind
            // these commands and tries them all again.
            if (currentPoint == null) {
                // No server point available
                continue;
            }
            // Run all active commands
            for( int commandIndex = 0; commandIndex < activeTasks.size(); ++commandIndex ){
                // The list is read by index because its size is fixed for the whole pass; only the
                // worker changes activeTasks while the batch runs.
                ApiCommand command =  activeTasks.get(commandIndex);
                // A failed command is retried only if the point id is not 0 and the command is not
                // priority. The ping is set to -1, the index is stepped back so the same command
                // runs again, and a new point is fetched. Without a connection the worker first
                // waits up to 3 × 60 × 1000 = 180000 ms, or until notified. Otherwise the failed
                // command falls through to onFinished and is not retried.
                if( !executeCommand(currentPoint, command) ){
                    // Task failed: mark the point as invalid and retry the command on the next best point
                    if( currentPoint.getId() != 0 && !command.isPriority() ) {
                        currentPoint.setPing( -1 );
                        --commandIndex;
                        currentPoint = scheduler.getBestPoint();
                        synchronized (pendingTasks) {
                            if (!Connectivity.isConnected()) {
                                try {
                                    pendingTasks.wait(3 * 60 * 1000);
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                        continue;
                    }
                }
                // Successful commands, and failed ones that are not retried, are finished here one
                // by one; the whole list is cleared only after the pass.
                command.onFinished();
            }
            activeTasks.clear();
        }

        // Runs only after the loop ends. Every remaining command gets onFinished before the lists
        // are emptied, so callers waiting on a command are not left hanging.
        synchronized (pendingTasks) {
            releaseTasks(activeTasks);
            releaseTasks(pendingTasks);
            releaseTasks(iconTasks);
        }

    }

    /**
     * Returns null when there is no command, no URL, no method or no connection, or when writing
     * the POST body throws an IOException other than a timeout. executeCommand treats each of
     * these as a failure.
     */
    private HttpURLConnection buildConnection(ApiPoint currentPoint, ApiCommand command )
        throws java.net.MalformedURLException, java.net.ProtocolException {
        if (command == null) {
            return null;
        }

        HttpURLConnection connection = null;
        String method = command.getMethod();
        String body = command.getBody(this, currentPoint);
        String url = command.buildUrl(currentPoint);
        if (url == null || method == null) {
            return null;
        }
        // POST bodies go into the request stream, and a null body leaves the URL unchanged. Any
        // other method carries the body as a query string. For example, ".../decode" with body
        // "utm_source=x" becomes ".../decode?utm_source=x", and a body that already starts with
        // "?" is appended as is.
        if( "POST".equals(method) || body == null ){
            connection = ConnectionFactory.openConnection(new URL(url));
        }
        else{
            if( body.startsWith("?") ){
                connection = ConnectionFactory.openConnection(new URL(url + body));
            }
            else{
                connection = ConnectionFactory.openConnection(new URL(url + "?" + body));
            }
        }
        if (connection == null) {
            return null;
        }
        connection.setConnectTimeout( command.getConnectTimeout() );
        connection.setReadTimeout( command.getReadTimeout() );
        connection.setUseCaches(false);
        connection.setRequestMethod( method );
        connection.setRequestProperty("User-Agent", userAgent );
        // The same cookie is passed to the request check and then set as a header, so both use
        // identical values. The check runs before the header is set.
        String cookie = AdvertisingCookies.createCookie(context);
        RequestChecker.getInstance(context).validateRequest(url, cookie, userAgent);
        connection.setRequestProperty("Cookie", cookie);
        ConnectionUtils.applyDefaults(connection);
        // Only POST writes the body here; for other methods it is already in the URL.
        if (body != null) {
            try {
                if( "POST".equals(method) ){
                    OutputStream os = connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                            os, "UTF-8"));
                    writer.write(body);
                    writer.flush();
                    writer.close();
                    os.close();
                }
            } catch (java.net.SocketTimeoutException e1) {
                command.onError();
            } catch (java.io.IOException e2) {
                Journal.add("Api", "I/O Error");
                command.onError();
                connection.disconnect();
                return null;
            }
        }
        return connection;
    }

    /**
     * Returns true for codes 200 to 499, so a 404 counts as handled and is finished without a
     * retry. A 503, a missing code or an IOException returns false, which lets runQueue retry on
     * another point. The exception path logs the command URL.
     */
    private boolean executeCommand(ApiPoint currentPoint, ApiCommand command) {
        if (command == null) {
            return false;
        }
        try{
            HttpURLConnection conn = buildConnection(currentPoint, command);
            if( conn == null ) return false;
            int response = conn.getResponseCode();
            // Only HTTP 200 passes the stream. Other codes still reach handleResponse, with null
            // headers and a null stream; only a missing or 5xx code counts as a failure.
            if (response == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                command.handleResponse(conn.getHeaderFields(), is, response);
            } else {
                command.handleResponse(null, null, response);
            }
            conn.disconnect();
            conn = null;
            // Example: 200 → true, 404 → true, 500 → false; a failed connection usually throws
            // before this point and ends in the catch below.
            return response >= HttpURLConnection.HTTP_OK && response < HttpURLConnection.HTTP_INTERNAL_ERROR;
        } catch (java.io.IOException e) {
            Journal.add("Api", " command \"%1s\" failed", command.buildUrl(currentPoint));
        }
        return false;
    }

    /**
     * Gives each command its onFinished callback before the vector is emptied; the caller holds
     * the pendingTasks lock.
     */
    private void releaseTasks(Vector<ApiCommand> commands) {
        for (int i = 0; i < commands.size(); ++i) {
            commands.get(i).onFinished();
        }
        commands.clear();
    }

    /**
     * Moves tasks from pendingTasks list to activeTasks list.
     */
    private void moveTasksToActive(){
        synchronized( pendingTasks ){
            int prevListSize = activeTasks.size();
            // Grows activeTasks with null slots and then fills them after the old entries. With 2
            // active and 3 pending, the size becomes 5 and the new commands land at indexes 2 to
            // 4, so older commands keep their places at the front.
            activeTasks.setSize( activeTasks.size() + pendingTasks.size() );
            for( int taskIndex = 0; taskIndex < pendingTasks.size(); ++taskIndex){
                activeTasks.set(prevListSize + taskIndex, pendingTasks.get(taskIndex));
            }
            pendingTasks.clear();
        }
    }

    /**
     * Reads the app link JSON stored under "Preferential.AlAppLinkData". It returns null when
     * nothing is stored and an empty list when the text is not a JSON object. Otherwise it returns
     * every scalar value found at any depth, paired with its key.
     */
    private List<Pair<String, String>> loadAppLinkData(){
        final String applinkStr = Settings.getString("Preferential.AlAppLinkData", "");
        if (TextUtils.isEmpty(applinkStr)){
            return null;
        }
        ArrayList<Pair<String,String>>  result = new ArrayList<Pair<String, String>>();
        try {
            JSONObject jAppLinkData = new JSONObject(applinkStr);
            collectLinksFromObject(jAppLinkData, result);
         } catch (JSONException e) {
            Journal.debug("Applink syntax error");
        }
        return result;
    }

    private void collectLinksFromArray( JSONArray data, List<Pair<String, String>> outList ) {
        // Plain values sitting directly in an array have no key, so only nested objects and arrays
        // are followed; a bad element is skipped without stopping the loop.
        for (int i = 0; i < data.length(); i++) {
            try {
                final Object dataItem = data.get(i);
                if( dataItem instanceof JSONObject ) {
                    collectLinksFromObject((JSONObject)dataItem, outList);
                } else if( dataItem instanceof JSONArray) {
                    collectLinksFromArray((JSONArray) dataItem, outList);
                }
            } catch (JSONException e) {
                // Ugly json format. Just ignore this field
            }
        }
    }

    /**
     * Walks every key depth-first. Each scalar becomes a (key, normalized link) pair, and an entry
     * that throws is skipped without ending the walk.
     */
    private void collectLinksFromObject(JSONObject data, List<Pair<String, String>> outList) {
        Iterator<String> keysIterator = data.keys();
        while( keysIterator.hasNext() ) {
            try {
                String key = keysIterator.next();
                Object dataItem = data.get(key);
                if( dataItem instanceof JSONObject ) {
                    collectLinksFromObject((JSONObject)dataItem, outList);
                } else if( dataItem instanceof JSONArray) {
                    collectLinksFromArray((JSONArray) dataItem, outList);
                } else {
                    String link = dataItem.toString().trim();
                    if (link.startsWith("http://")) {
                        link = link.substring(7);
                    } else if (link.startsWith("https://")) {
                        link = link.substring(8);
                    }
                    while (link.startsWith("/") || link.startsWith(":")) {
                        link = link.substring(1);
                    }
                    while (link.endsWith("/") || link.endsWith(":")) {
                        link = link.substring(0, link.length() - 1);
                    }
                    outList.add(Pair.create(key, link));
                }
            }catch (JSONException e) {
            }
        }
    }

    /**
     * Body of the worker thread. If MetaTrader5 is not ready, run returns without entering the
     * loop, and because workerThread is already set, attachContext will not start it again.
     */
    private Runnable initTask = new Runnable() {
        @Override
        public void run() {
            if (MetaTrader5.isReady()) {
                initialize();
            }

        }
    };

    /**
     * Order matters. resolveReferral blocks for up to 10 s and sets hasReferral, which
     * dispatchStartupStep reads. runQueue comes last because it does not return while running is
     * true.
     */
    private void initialize() {
        hasReferral = resolveReferral();
        dispatchStartupStep();
        sendAdvertisingCookie();
        loadWhiteLabels(false, false);
        runQueue();
    }

    /**
     * Sends the advertising cookie once per worker start, built the same way as the per-request
     * Cookie header.
     */
    private void sendAdvertisingCookie() {
        String cookie = AdvertisingCookies.createCookie(context);
        new FintezaClient(context, Finteza.CompatMode.NO_COMPAT).sendCookie(cookie);
    }

    /**
     * Maps the installer package to a source label: the Play Store package becomes "google-play",
     * no installer gives defaultValue, and any other package is returned as is. A null context or
     * an IllegalArgumentException returns null, not the default.
     */
    private String getInstallerSource(final String defaultValue){
        if(context == null){
            return null;
        }
        try {
            PackageManager pm = context.getPackageManager();
            if(pm == null){
                return defaultValue;
            }
            String installer = pm.getInstallerPackageName(context.getPackageName());
            if(installer == null){
                return defaultValue;
            }
            else if("com.android.vending".equals(installer)){
                return "google-play";
            }
            else{
                return installer;
            }
        }
        catch(IllegalArgumentException ex){
            return null;
        }
    }

    /**
     * True for any installer other than the Play Store package, including no installer at all.
     * False when there is no context, no package manager or the lookup throws.
     */
    private boolean isSideloaded(){
        if(context == null){
            return false;
        }
        try {
            PackageManager pm = context.getPackageManager();
            if(pm == null){
                return false;
            }
            boolean result = !"com.android.vending".equals(pm.getInstallerPackageName(context.getPackageName()));
            return result;
        }
        catch(IllegalArgumentException ex){
            return false;
        }
    }

    /**
     * Returns the "campaignid" query value as a long, for example 42 for "campaignid=42". An empty
     * query, a missing value or a non-numeric value gives Long.MIN_VALUE, because Long.valueOf
     * also throws NumberFormatException on null.
     */
    private long parseCampaignId(String query){
        if(TextUtils.isEmpty(query)){
            return Long.MIN_VALUE;
        }
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
        sanitizer.setAllowUnregisteredParamaters(true);
        sanitizer.parseQuery(query);
        String utmSource = sanitizer.getValue("utm_source");
        String utmCampaign = sanitizer.getValue("utm_campaign");
        String campaignId = sanitizer.getValue("campaignid");
        TextUtils.equals(utmSource, "(not set)");
        TextUtils.equals(utmCampaign, "(not set)");
        try{
            return Long.valueOf(campaignId);
        }
        catch(NumberFormatException ex){
            return Long.MIN_VALUE;
        }
    }

    /**
     * A ReferralInfo already in Settings answers at once, so the install referrer service is asked
     * only while nothing is stored. The result is true only if the stored object is a ReferralInfo
     * with a non-empty query.
     */
    private boolean resolveReferral(){
        if(context == null){
            return false;
        }
        if(Settings.getObject("Referral") != null) {
            Object referralInfo = Settings.getObject("Referral");
            return referralInfo instanceof ReferralInfo && !TextUtils.isEmpty(((ReferralInfo) referralInfo).query);
        }
        // The listener releases this permit after handling any response code, which lets the
        // calling thread continue.
        final Semaphore sync = new Semaphore(0);
        final InstallReferrerClient client;
        client = InstallReferrerClient.newBuilder(context).build();
        try {
            client.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        // A store answer on an install that does not come from the Play Store
                        // package is recorded as an external referral. Codes 1 and 2 are recorded
                        // the same way, and any other code stores nothing.
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            if (isSideloaded()) {
                                setExternalReferral();
                            } else {
                                readReferrerDetails();
                            }
                            break;
                        case 1:
                            setExternalReferral();
                            break;
                        case 2:
                            setExternalReferral();
                            break;
                    }
                    try {
                        client.endConnection();
                    } catch (IllegalArgumentException iae) {
                    }
                    // Released after endConnection so the waiting thread resumes only once the
                    // connection is closed.
                    sync.release();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }

                // Stores the store's referrer query with its click and install times in seconds,
                // sets sourceType to 0 and sends the Install AppStore event. Referral helper state
                // is reset first, and a ref_id parameter is saved when present. A RemoteException
                // falls back to an external referral.
                private void readReferrerDetails() {
                    try{
                        ReferrerDetails details = client.getInstallReferrer();
                        final ReferralInfo info = new ReferralInfo();
                        info.query = details.getInstallReferrer();
                        String refId = (String) UrlParams.parse(info.query).get("ref_id");
                        ReferralHelper.resetReferral(context);
                        if (!TextUtils.isEmpty(refId))
                        {
                            ReferralHelper.saveReferralId(context, refId);
                        } 
                        info.referrerClickTime = details.getReferrerClickTimestampSeconds();
                        info.referrerInstallTime = details.getInstallBeginTimestampSeconds();
                        parseCampaignId(info.query);
                        info.sourceType = 0;
                        Settings.putObject("Referral", info);
                        trackInstallAppStore(info.referrerInstallTime, info.referrerClickTime, info.query);     
                    } catch (RemoteException re) {
                        setExternalReferral();
                    }
                }
            });
        }
        catch(SecurityException ex){
            // When startConnection throws, the listener never runs, so the wait below runs its
            // full 10 s and then writes the external referral again.
            setExternalReferral();
        }
        try {
            // Waits at most 10000 ms. On timeout an external referral is stored; an interrupt
            // skips straight to reading whatever was stored.
            if (!sync.tryAcquire(1, 10000, TimeUnit.MILLISECONDS)) {
                setExternalReferral();
            }
        }
        catch(InterruptedException ex){
        }
        // Success means a ReferralInfo with a non-empty query is stored, whichever path wrote it.
        Object referralInfo = Settings.getObject("Referral");
        boolean success = referralInfo instanceof ReferralInfo && !TextUtils.isEmpty(
                ((ReferralInfo)referralInfo).query);
        return success;
    }

    /**
     * Replaces any stored referral with an organic one marked sourceType 4. With no installer the
     * query becomes "utm_source=external-apk&utm_campaign=external&utm_medium=organic". If
     * getInstallerSource returns null, String.format writes "utm_source=null".
     */
    private void setExternalReferral(){
        ReferralHelper.resetReferral(context);
        String source = getInstallerSource("external-apk");
        ReferralInfo info = new ReferralInfo();
        info.query = String.format("utm_source=%1$s&utm_campaign=external&utm_medium=organic", source);
        info.sourceType = 4;
        Settings.putObject("Referral", info);
    }

    private void decodeReferral() {
        // Queues the decode request only while a referral is stored and "Preferential.Decoded" is
        // still false. Otherwise, when Finteza is not tracking, it clears the decode flag and
        // syncs the referral.
        ReferralInfo referral = (ReferralInfo) Settings.getObject("Referral");
        if (referral != null && !Settings.getBoolean("Preferential.Decoded", false)) {
            CampaignDecodeTask task = new CampaignDecodeTask();
            enqueue(task);
        }
        else{
            if(!Finteza.isTracking()) {
                ReferralHelper.clearDecodeFlag(context);
                ReferralHelper.syncReferral(MetaTrader5.getContext());
            }
        }
    }

    /**
     * Stores the first run time in "Install.Time" and counts whole elapsed days. Each milestone
     * event is sent at most once thanks to its flag. For example, 7.5 days after install gives
     * diffDays 7, so a run that never sent Day 3 sends both events in one call.
     */
    private void trackRetention() {
        long currentTs = System.currentTimeMillis();
        long installTs = Settings.getLong("Install.Time", -1);
        if (installTs < 0) {
            installTs = currentTs;
            Settings.putLong("Install.Time", installTs);
        }
        long diffDays = (currentTs - installTs) / (1000L * 60 * 60 * 24);
        if (diffDays >= 3 && !Settings.getBoolean("Retention.Day3", false)) {
            Finteza.event("Retention 3");
            Settings.setBoolean("Retention.Day3", true);
        }
        if (diffDays >= 7 && !Settings.getBoolean("Retention.Day7", false)) {
            Finteza.event("Retention 7");
            Settings.setBoolean("Retention.Day7", true);
        }
    }

    /**
     * The context matters only on the first call; later calls return the existing instance and
     * ignore it. Only creation is inside the lock.
     */
    public static ApiService getOrCreateInstance(final Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new ApiService(context);
            }
        }
        return instance;
    }

    /**
     * Updates the reported server name before trackRunStart, so that day's Run Start parameters
     * use the first account's server.
     */
    public static void onSessionStart() {
        setServerName(getFirstAccountServer());
        trackRunStart();
        if (instance != null) {
            instance.reloadAppLinks();
        }
    }

    /**
     * A forced call always enqueues a loader. Otherwise one is queued only when more than 24 × 60
     * × 60 × 1000 = 86400000 ms have passed since the last update and no labels are loaded. A
     * never-updated app reads a last update of 0, which passes the time check.
     */
    public static void loadWhiteLabels(final boolean forced, final boolean fromApplication) {
        if (forced) {
            enqueue(new WhiteLabelsLoader(forced, fromApplication));
            return;
        }
        boolean isTimeToUpdate = getTimeSinceWhiteLabelUpdate() > 24 * 60 * 60 * 1000L;
        boolean isEmpty = !WhiteLabelsLoader.isLoaded();
        if (isTimeToUpdate && isEmpty) {
            enqueue(new WhiteLabelsLoader(forced, fromApplication));
        }
    }

    /**
     * Queues a forced loader when the time since the last update exceeds timeout, in milliseconds,
     * and reports whether it did.
     */
    public static boolean refreshWhiteLabels(long timeout) {
        if (getTimeSinceWhiteLabelUpdate() > timeout) {
            WhiteLabelsLoader command = new WhiteLabelsLoader(true, true);
            enqueue(command);
            return true;
        }
        return false;
    }

    /**
     * Elapsed milliseconds since "WhiteLabels.LastUpdate"; the default of 0 makes a never-updated
     * app return the current epoch time.
     */
    private static long getTimeSinceWhiteLabelUpdate() {
        return System.currentTimeMillis() - Settings.getLong("WhiteLabels.LastUpdate", 0L);
    }

    public static Bitmap getServerIcon(ServerRecord record, boolean is64dpi) {
        if (record == null) return null;
        return getBitmap(record.icon, is64dpi);
    }

    /**
     * Resolves the icon from memory, then from the file, and otherwise queues a download and
     * returns null. The key is the directory followed by the icon name, with "_64" only when 64 is
     * asked for on a device that is not high density; saveIcon names the file by the same rule.
     * Repeated misses rely on queueIconDownload to avoid duplicate downloads.
     */
    public static Bitmap getBitmap(String icon, boolean is64dpi) {
        if (TextUtils.isEmpty(icon)) {
            return null;
        }
        if (iconDirectory == null) {
            return null;
        }
        String key = iconDirectory + icon;
        if( is64dpi && !DeviceUtils.isHighDensity() ){
            key += "_64";
        }
        // Decoding happens under the cache lock, the same lock saveIcon holds while writing, so a
        // half-written file is never decoded here.
        synchronized (bitmapCache) {
            Bitmap bitmap = bitmapCache.get(key);
            if (bitmap != null) {
                return bitmap;
            }
            File imageFile = new File(key);
            if (imageFile.exists()) {
                bitmap = BitmapFactory.decodeFile(key);
            }
            if (bitmap != null) {
                bitmapCache.put(key, bitmap);
                return bitmap;
            }
        }
        queueIconDownload(icon, is64dpi);
        return null;
    }

    public static boolean loadServerIcon(ImageView out, ServerRecord record, boolean is64dpi) {
        if (record == null) return false;
        return loadIcon(out, record.icon, is64dpi);
    }

    /**
     * Returns false only for a null view or icon name. A missing bitmap still returns true,
     * showing the default drawable while a download may be queued.
     */
    public static boolean loadIcon(ImageView out, String icon, boolean is64dpi) {
        if (out == null || icon == null) return false;
        Bitmap bitmap = getBitmap(icon, is64dpi);
        if (bitmap != null) {
            out.setImageBitmap(bitmap);
        } else {
            out.setImageResource(R.drawable.ic_server_default);
        }
        return true;
    }

    /**
     * Adds directly to pendingTasks, bypassing canMerge. A task equal to one in iconTasks (same
     * name and density flag) is skipped. The locks are taken in the order pendingTasks, then
     * iconTasks.
     */
    public static void queueIconDownload(String icon, boolean is64dpi) {
        IconDownloadTask task = new IconDownloadTask(icon, is64dpi);
        synchronized (pendingTasks) {
            synchronized (iconTasks) {
                for (int i = 0; i < iconTasks.size(); ++i) {
                    if(task.equals(iconTasks.get(i))) return;
                }
                iconTasks.add(task);
            }
            pendingTasks.add(task);
            pendingTasks.notify();
        }
    }

    /**
     * Uses the UTC day number since the epoch, for example 1700000000000 ms / 86400000 = day
     * 19675. Two independent markers let each send path fire at most once per day. The
     * "Preferential.DaySession" marker gates trackEventWithParams, and
     * "Preferential.AffiliateDaySession" gates trackEventMapAsync. Rooted devices report "Run
     * Start Root" instead of "Run Start".
     */
    public static void trackRunStart(){
        long currentTs = System.currentTimeMillis();
        long sessionDate = currentTs / (1000 * 60 * 60 * 24);
        long lastSessionDate = Settings.getLong("Preferential.DaySession", 0);
        long lastAffiliateCampaignSession = Settings.getLong("Preferential.AffiliateDaySession", 0);
        boolean affiliatesOnly = sessionDate == lastAffiliateCampaignSession;
        boolean campaignsOnly = sessionDate == lastSessionDate;
        if(!campaignsOnly) {
            Map<String, String> sessionParams = buildRunParams();
            if(RootChecker.isRooted()){
                Finteza.trackEventWithParams("Run Start Root", sessionParams);
            }
            else {
                Finteza.trackEventWithParams("Run Start", sessionParams);
            }
            Settings.putLong("Preferential.DaySession", sessionDate);
        }
        if(!affiliatesOnly){
            Map<String, String> sessionParams = buildRunParams();
            if(RootChecker.isRooted()){
                Finteza.trackEventMapAsync("Run Start Root", sessionParams);
            }
            else{
                Finteza.trackEventMapAsync("Run Start", sessionParams);
            }
            Settings.putLong("Preferential.AffiliateDaySession", sessionDate);
        }
    }

    /**
     * Returns null when no server name is set; otherwise value is the server name and unit is
     * "srv".
     */
    private static Map<String, String> buildRunParams(){
        if(TextUtils.isEmpty(ApiService.serverName)) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put("value", ApiService.serverName);
        params.put("unit", "srv");
        return params;
    }

    /**
     * Takes the server of the first account from AccountsBase; null when there are no accounts or
     * the first record is null.
     */
    private static String getFirstAccountServer(){
        LinkedList<AccountRecord> accounts = new LinkedList<AccountRecord>();
        AccountsBase.getInstance().accountsGet(accounts);
        if(accounts.size() > 0){
            AccountRecord accountRecord = accounts.get(0);
            if(accountRecord != null){
                return accountRecord.server;
            }
        }
        return null;
    }

    /**
     * Returns the single instance, creating it without a context if needed.
     */
    public static ApiService getInstance() {
        // Passing null means a first call here creates an instance without a context, which starts
        // no worker.
        return getOrCreateInstance(null);
    }

    /**
     * Wakes the worker without adding work, for example to re-check the queue or end the offline
     * wait in runQueue early.
     */
    public static void wakeWorker() {
        synchronized (pendingTasks) {
            pendingTasks.notify();
        }
    }

    public static void logMessage(String message) {
    }

    public static void logValue(String msg, String value) {
    }

    public static void logNamedValue(String msg, String value) {
    }

    public static void logEventDetails(String event, String detail, String value) {
    }

    /**
     * Forwards with a null value.
     */
    public static void logEvent(String event, String detail) {
        logEventDetails(event, detail, null);
    }

    public static void logEventPair(String event, String detail) {
    }

    public static void logEventTriple(String event, String detail, String value) {
    }

    public static void logSettingChange(String key, String previous, String current) {
    }

    public static void trackSetting(String key, String previous, String current) {
    }

    /**
     * Reports the same event both through Finteza.event and through trackEventSimple.
     */
    public static void trackAccountDemo() {
        Finteza.event("Account Demo");
        Finteza.trackEventSimple("Account Demo");
    }

    public static void trackAccountPreliminary() {
        Finteza.event("Account Preliminary");
        Finteza.trackEventSimple("Account Preliminary");
    }

    public static void trackAccountAdd() {
        Finteza.event("Account Add");
    }

    public static void trackAccountDelete() {
        Finteza.event("Account Delete");
    }

    public static void trackCommunityLogout() {
        Finteza.event("Community Logout");
    }

    public static void trackCommunityLogin() {
        Finteza.event("Community Login");
    }

    public static void trackCommunityRegister() {
        Finteza.event("Community Register");
    }

    public static void trackCommunityRegisterFacebook() {
        Finteza.event("Community Register Facebook");
    }

    public static void trackChatRead() {
        Finteza.event("Chat Read");
    }

    public static void trackChatSend() {
        Finteza.event("Chat Send");
    }

    public static void trackCommunityClick() {
        Finteza.event("Community Click");
    }

    public static void trackMarketClick() {
        Finteza.event("Market Click");
    }

    public static void trackMessageCommunityClick() {
        Finteza.event("Message Community Click");
    }

    /**
     * Sends "on" or "off" as the previous-value argument, with null as the current value.
     */
    public static void trackBooleanSetting(String settingName, boolean value){
        String settingValue = value ? "on" : "off";
        trackSetting(settingName, settingValue, null);
    }

    /**
     * Maps 0, 1 and 2 to "off", "tick" and "real"; any other mode sends nothing.
     */
    public static void trackChartVolumes(int volumesMode){
        String settingValue = null;
        switch(volumesMode) {
            case 0:
                settingValue = "off";
                break;
            case 1:
                settingValue = "tick";
                break;
            case 2:
                settingValue = "real";
                break;
        }
        if (settingValue != null)
            trackSetting("chart_volumes", settingValue, null);
    }

    /**
     * Maps 0, 1 and 2 to "bars", "candlestick" and "line" and passes the symbol as the third
     * argument; other values send nothing.
     */
    public static void trackChartLineType(String symbol, int lineType){
        String settingValue = null;
        switch (lineType) {
            case 0:
                settingValue = "bars";
                break;
            case 1:
                settingValue = "candlestick";
                break;
            case 2:
                settingValue = "line";
                break;
        }
        if (settingValue != null)
            trackSetting("chart_line_type", settingValue, symbol);
    }

    public static void trackPeriod(String period, String symbol){
        trackSetting("period", period, symbol);
    }

    /**
     * Joins the non-null server names, URL-encoded, with commas; for example "A B", null and "C"
     * become "A+B,C". The event counts as valid when any server is present or at least one of
     * source and campaign is non-empty. Confirm is sent only when it is valid and Finteza is
     * tracking, and Confirm Fail is sent in every other case. When not tracking, the referral is
     * also synced.
     */
    public static void trackConfirm(String source, String campaign, List<String> servers){
        StringBuilder serversParam = new StringBuilder();
        if(servers != null) {
            for (int i = 0; i < servers.size(); ++i) {
                String server = servers.get(i);
                if (server != null) {
                    if (serversParam.length() != 0) serversParam.append(",");
                    serversParam.append(URLEncoder.encode(server));
                }
            }
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("servers", serversParam.toString());
        boolean isValid = serversParam.length() > 0 || !(TextUtils.isEmpty(source) && TextUtils.isEmpty(campaign));
        boolean isTracking = Finteza.isTracking();
        if(isValid && isTracking) {
            Finteza.trackEventWithParams("Confirm", params);
        } else{
            Finteza.event("Confirm Fail");
        }
        if(!isTracking){
            ReferralHelper.syncReferral(MetaTrader5.getContext());
        }
    }

    /**
     * Copies every parameter of the referrer query except values equal to "(not set)". The two
     * timestamps are added last, so they replace query parameters with the same names. A later
     * duplicate query key also replaces an earlier one in the map.
     */
    private static void trackInstallAppStore(final long refInstallUnixTime, final long refClickUnixTime, final String loyalistToken) {
        Map<String, String> params = new HashMap<>();
        if (loyalistToken != null) {
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
            sanitizer.setAllowUnregisteredParamaters(true);
            sanitizer.parseQuery(loyalistToken);
            List<UrlQuerySanitizer.ParameterValuePair> params1 = sanitizer.getParameterList();
            for (int pairIndex = 0; pairIndex < params1.size(); ++pairIndex) {
                UrlQuerySanitizer.ParameterValuePair valuePair = params1.get(pairIndex);
                if (valuePair == null || TextUtils.equals(valuePair.mValue, "(not set)")) {
                    continue;
                }
                params.put(valuePair.mParameter, valuePair.mValue);
            }
        }
        params.put("utm_referer_install", String.valueOf(refInstallUnixTime));
        params.put("utm_referer_click", String.valueOf(refClickUnixTime));
        Finteza.trackEventWithParams("Install AppStore", params);
    }

    /**
     * Sends usage, sessions and update as decimal strings; the three Review methods below build
     * the same map under different event names.
     */
    public static void trackReviewAppStore(final long current, final int launchesNumber, final long lastUpdateMoment) {
        Map<String, String> params = new HashMap<>();
        params.put("usage", String.valueOf(current));
        params.put("sessions", String.valueOf(launchesNumber));
        params.put("update", String.valueOf(lastUpdateMoment));
        Finteza.trackEventWithParams("Review AppStore", params);
    }

    public static void trackReviewReject(final long current, final int launchesNumber, final long lastUpdateMoment) {
        Map<String, String> params = new HashMap<>();
        params.put("usage", String.valueOf(current));
        params.put("sessions", String.valueOf(launchesNumber));
        params.put("update", String.valueOf(lastUpdateMoment));
        Finteza.trackEventWithParams("Review Reject", params);
    }

    public static void trackReviewIgnore(final long current, final int launchesNumber, final long lastUpdateMoment) {
        Map<String, String> params = new HashMap<>();
        params.put("usage", String.valueOf(current));
        params.put("sessions", String.valueOf(launchesNumber));
        params.put("update", String.valueOf(lastUpdateMoment));
        Finteza.trackEventWithParams("Review Ignore", params);
    }

    public static void trackReviewTechsupport(final long current, final int launchesNumber, final long lastUpdateMoment) {
        Map<String, String> params = new HashMap<>();
        params.put("usage", String.valueOf(current));
        params.put("sessions", String.valueOf(launchesNumber));
        params.put("update", String.valueOf(lastUpdateMoment));
        Finteza.trackEventWithParams("Review Techsupport", params);
    }

    public static void trackOtpLink(){
        Finteza.event("OTP Link");
    }

    public static void trackOtpUnlink(){
        Finteza.event("OTP Unlink");
    }

    public static void trackOpenTradays(){
        Finteza.event("Open Tradays");
    }

    public static void trackInstallTradays() {
        Finteza.event("Install Tradays");
    }

    /**
     * Picks the event name from success alone; error is not sent.
     */
    public static void trackMqidAllocated(boolean success, String error){
        if(success) {
            Finteza.event("MQID Allocated");
        }
        else{
            Finteza.event("MQID Failed");
        }
    }

    /**
     * Priority command that is never retried on another point and absorbs any later decode task
     * while queued. Its body is the stored referral query, sent as a GET query string.
     */
    private static class CampaignDecodeTask extends ApiCommand {

        @Override
        public boolean canMerge(ApiCommand command) {
            return command instanceof CampaignDecodeTask;
        }

        @Override
        public String buildUrl(ApiPoint point) {
            // Once decoding has succeeded, the null URL makes buildConnection return null, so a
            // queued copy fails and, being priority, is finished without a retry.
            if(Settings.getBoolean("Preferential.Decoded", false)){
                return null;
            }
            return ApiPoint.getBaseUrl("https://content.example/") + "api/google/campaign/decode";
        }

        @Override
        protected void onError() {
            super.onError();
        }

        /**
         * Reads the whole stream as UTF-8 in 1024-char chunks. A null stream gives "", and an I/O
         * error logs and also gives "".
         */
        private static String readStream(InputStream input) {
            if (input == null) {
                return "";
            }
            char[] buf = new char[1024];
            try {
                InputStreamReader inputReader = new InputStreamReader(input, "UTF-8");
                StringBuilder builder = new StringBuilder();
                int read = 0;
                while ((read = inputReader.read(buf)) > 0) {
                    String readSegment = new String(buf, 0, read);
                    builder.append(readSegment);
                }
                return builder.toString();
            } catch (java.io.IOException e) {
                Journal.add("Referral", "I/O error while read: %s", e.getMessage());
                return "";
            }
        }

        @Override
        public void onResponse(InputStream input, int responseCode) {
            // Non-200 responses leave the decode flag unset, so a later startup step queues the
            // decode again.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return;
            }
            ReferralHelper.clearDecodeFlag(MetaTrader5.getContext());
            // Once this flag is set, buildUrl returns null and decodeReferral stops queueing the
            // task, so the decode request is not sent again after a successful response.
            Settings.setBoolean("Preferential.Decoded", true);
            // The body is parsed as a URL query, keeping every parameter value except NUL
            // characters. For example, "utm_source=a&utm_campaign=b&servers=S1,S2" gives source a,
            // campaign b and servers [S1, S2]. The first server then goes to trackCampaignForced.
            String stringResponse = readStream(input);
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
            sanitizer.setAllowUnregisteredParamaters( true );
            sanitizer.setUnregisteredParameterValueSanitizer(UrlQuerySanitizer.getAllButNulLegal());
            sanitizer.parseQuery(stringResponse);
            List<UrlQuerySanitizer.ParameterValuePair> params = sanitizer.getParameterList();
            // An empty answer clears the white label servers and sends Confirm Fail, since
            // trackConfirm with all nulls is never valid.
            if(params == null || params.size() == 0){
                net.drarefen.whitelabel.WhiteLabel.clearServers();
                trackConfirm(null, null, null);
                return;
            }
            String utmSource = null;
            String utmCampaign = null;
            List<String> servers = null;
            UrlQuerySanitizer.ParameterValuePair kvPair;
            // "server" and "servers" are both accepted, and a later occurrence of any of the three
            // keys replaces an earlier one.
            for(int paramIndex = 0; paramIndex < params.size(); ++paramIndex){
                kvPair = params.get(paramIndex);
                if(TextUtils.equals("utm_campaign", kvPair.mParameter)){
                    utmCampaign = kvPair.mValue;
                }
                if(TextUtils.equals("utm_source", kvPair.mParameter)){
                    utmSource = kvPair.mValue;
                }
                if (TextUtils.equals("servers", kvPair.mParameter) ||
                        TextUtils.equals("server", kvPair.mParameter) ){
                    servers = new ArrayList<>( Arrays.asList(kvPair.mValue.split(",")) );
                }
            }
            trackConfirm(utmSource, utmCampaign, servers);
            if(servers != null && servers.size() > 0) {
                net.drarefen.whitelabel.WhiteLabel.setServers(servers);
            }
            else{
                net.drarefen.whitelabel.WhiteLabel.clearServers();
            }
            if (servers != null && servers.size() > 0) {
                Terminal.trackCampaignForced(utmSource, utmCampaign, servers.get(0), true);
            } else {
                Terminal.trackCampaignForced(utmSource, utmCampaign, null, true);
            }
        }

        @Override
        public String getBody(ApiService instance, ApiPoint point) {
            // Without a stored ReferralInfo the body is "", which for this GET request leaves a
            // bare "?" at the end of the URL.
            Object referralInfo = Settings.getObject("Referral");
            if( !(referralInfo instanceof ReferralInfo) ){
                return "";
            }
            return ((ReferralInfo)referralInfo).query;
        }

        @Override
        public boolean isPriority() {
            return true;
        }
    }

    /**
     * Downloads one icon PNG into the storage directory and adds it to the bitmap cache. Instances
     * are equal when name and density flag match, which queueIconDownload and iconTasks.remove
     * rely on.
     */
    private static class IconDownloadTask extends ApiCommand{
        private final boolean highDensity;
        private final String iconName;

        public IconDownloadTask(String fileName, boolean is64dpi){
            this.iconName = fileName;
            // True when the device is high density or a 64 icon was requested, so high-density
            // devices always fetch the "_64" file.
            this.highDensity = DeviceUtils.isHighDensity() | is64dpi;
        }

        @Override
        public String buildUrl(ApiPoint point) {
            // For name "abc" with the flag set, the URL is the point URL followed by
            // "png/mt5/logos/a/abc_64.png"; the first character of the name selects the subfolder.
            StringBuilder urlBuilder = new StringBuilder(String.format("%1$spng/mt5/logos/", point.getUrl()));
            urlBuilder.append(iconName.charAt(0));
            urlBuilder.append('/');
            urlBuilder.append(iconName);
            if( highDensity ) {
                urlBuilder.append("_64");
            }
            urlBuilder.append(".png");
            return urlBuilder.toString();
        }

        /**
         * Copies in 1024-byte chunks until read returns 0 or -1. It returns false for a null
         * argument or an I/O error and leaves closing the streams to the caller.
         */
        private boolean copyStream(InputStream input, FileOutputStream output) {
            if (input == null || output == null) {
                return false;
            }
            byte[] buf = new byte[1024];
            int length = 1024;
            try {
                while ((length = input.read(buf, 0, buf.length)) > 0) {
                    output.write(buf, 0, length);
                }
            } catch (java.io.IOException e) {
                Journal.add("WhiteLabels", "I/O error while writing file: %s", e.getMessage());
                return false;
            }
            return true;
        }

        /**
         * Compares canonical paths with a trailing separator added, so a name resolving to
         * "/data/icons2/x" is not treated as inside "/data/icons", and a name containing "../"
         * that leaves the directory is rejected.
         */
        private static boolean isInsideDirectory(File directory, File file) throws java.io.IOException {
            String base = directory.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }

        /**
         * Ignores non-200 answers. The file gets "_64" only on a device that is not high density
         * when the 64 icon was fetched, which matches the key getBitmap looks up.
         */
        private void saveIcon(InputStream input, int responseCode) {
            if (input == null || responseCode != HttpURLConnection.HTTP_OK) {
                return;
            }
            StringBuilder dirName = DeviceInfo.getStorageDir();
            if (TextUtils.isEmpty(this.iconName) || dirName == null) {
                return;
            }
            String iconFileName = this.iconName + (!DeviceUtils.isHighDensity() && highDensity ? "_64" : "");
            File outputFile = new File(dirName.toString(), iconFileName);
            try {
                if (!isInsideDirectory(new File(dirName.toString()), outputFile)) {
                    Journal.add("WhiteLabels", "Can't create icon file: %s", outputFile.getAbsolutePath());
                    return;
                }
                // Writing and decoding happen under the cache lock, so getBitmap cannot read the
                // file halfway through. Message 1026 is published only after the bitmap is cached.
                synchronized (bitmapCache) {
                    FileOutputStream output = new FileOutputStream(outputFile);
                    boolean success = copyStream(input, output);
                    output.close();
                    output = null;
                    if (success) {
                        Bitmap loadedBitmap = BitmapFactory.decodeFile(outputFile.getAbsolutePath());
                        bitmapCache.put(outputFile.getAbsolutePath(), loadedBitmap);
                        Publisher.publish(1026);
                        Journal.debug("WhiteLabels: icon(%s)", iconFileName);
                    }
                }
            } catch (java.io.FileNotFoundException e) {
                e.printStackTrace();
                Journal.add("WhiteLabels", "Can't create icon file: %s", outputFile.getAbsolutePath());
            } catch (java.io.IOException e) {
                e.printStackTrace();
                Journal.add("WhiteLabels", "I/O error with icon file: %s[%s]",
                              outputFile.getAbsolutePath(), e.getMessage());
            }
        }

        /**
         * The entry is removed from iconTasks whether or not saving worked, so a later cache miss
         * can queue the download again.
         */
        @Override
        public void onResponse(InputStream input, int responseCode) {
            saveIcon(input, responseCode);
            synchronized (iconTasks) {
                iconTasks.remove(this);
            }
        }

        /**
         * Matches on icon name and density flag only; Vector.remove in onResponse uses this to
         * find the entry.
         */
        @Override
        public boolean equals(Object command) {
            if (command instanceof IconDownloadTask) {
                IconDownloadTask iconCommand = (IconDownloadTask) command;
                return TextUtils.equals(iconCommand.iconName, this.iconName) &&
                           (iconCommand.highDensity == this.highDensity);
            }
            return false;
        }

        @Override
        public String getBody(ApiService instance, ApiPoint point) {
            // No body, so buildConnection requests the icon URL unchanged.
            return null;
        }

    }

    /**
     * Base type for every queued request. By default it uses GET, is not priority, merges with
     * nothing and uses a 9000 ms connect timeout and a 3000 ms read timeout. Subclasses supply the
     * URL and body and override the callbacks they need.
     */
    public abstract static class ApiCommand {
        /**
         * Called on a command already queued, with the new one as argument; returning true makes
         * enqueue drop the new command.
         */
        public boolean canMerge(final ApiCommand command) {
            return false;
        }

        /**
         * Returns URL, which this command will send.
         */
        public abstract String buildUrl(final ApiPoint point);

        /**
         * Null means no body. For GET the text is appended to the URL as a query, and for POST it
         * is written to the request as UTF-8.
         */
        public abstract String getBody(ApiService instance, final ApiPoint point);
        /**
         * Callback method, which called when command is failed by some reason.
         */
        protected void onError() {
        }

        /**
         * Called when the command is finished.
         */
        public void onFinished() {
        }

        /**
         * Callback, which called when a response is received from Api endpoint.
         *
         * @param stream
         *            Input stream associated with Api response, null unless the code is 200
         * @param responseCode
         *            HTTP response code
         */
        public void onResponse(final InputStream stream, int responseCode) {
        }

        /**
         * Callback, which called when a response is received from Api endpoint.
         *
         * @param headers
         *            Response headerFields
         * @param stream
         *            Input stream associated with Api response
         * @param responseCode
         *            HTTP response code
         */
        public void handleResponse(final Map<String, List<String>> headers,
                                     final InputStream stream, int responseCode) {
            // Default handling drops the headers and forwards only the stream and code to
            // onResponse.
            this.onResponse(stream, responseCode);
        }

        /**
         * Only "POST" makes buildConnection write the body to the request; any other value puts
         * the body into the URL.
         */
        public String getMethod() { return "GET"; }

        /**
         * True means a failed attempt is finished instead of being retried on the next best point.
         */
        public boolean isPriority() {
            return false;
        }

        /**
         * Milliseconds passed to setConnectTimeout.
         */
        public int getConnectTimeout(){ return 9000; }

        /**
         * Milliseconds passed to setReadTimeout.
         */
        public int getReadTimeout(){ return 3000; }
    }
}
