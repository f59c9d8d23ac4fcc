/*
 * Picks the fastest reachable API point and hands its host and ping to the tracking and chat
 * engines. When the stored rescan deadline has not passed, the last scan's results are restored
 * from Settings. Otherwise ensureScanned starts one background thread that probes points 1 to 13
 * with HEAD requests, sorts the working ones by ping, stores them with a new deadline and applies
 * the best. points and scanThread are changed under the instance lock, and no scan starts until a
 * context has produced a user agent.
 */
package net.drarefen.mql5;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.drarefen.finteza.Finteza;
import net.drarefen.network.AdvertisingCookies;
import net.drarefen.network.ConnectionFactory;
import net.drarefen.network.HttpClient;
import net.drarefen.tools.Journal;
import net.drarefen.tools.Settings;

import unnamed.RequestChecker;

/**
 * Поиск точки сервера и пинг клиента
 */
public class ApiPointScanner {
    private Context context;
    private String userAgent;

    /**
     * Orders points with unknown ping (-1) ahead of measured ones, then by ascending ping; e.g.
     * pings 40, -1, 15 sort as -1, 15, 40.
     */
    Comparator<ApiPoint> pingComparator = new Comparator<ApiPoint>() {
        public int compare(ApiPoint apiPoint1, ApiPoint apiPoint2) {
            if (apiPoint1.getPing() != apiPoint2.getPing()) {
                if (apiPoint1.getPing() == -1)
                    return -1;

                if (apiPoint2.getPing() == -1)
                    return 1;
            }

            // ApiPoint.setPing keeps pings at -1 or within 1..10000, so this subtraction cannot
            // overflow.
            return apiPoint1.getPing() - apiPoint2.getPing();
        }
    };

    /**
     * Empty until a scan finishes or stored results are restored; setPoints replaces the whole
     * list.
     */
    private ArrayList<ApiPoint> points = new ArrayList<>(13);

    /**
     * Returned by getBestPoint when no point has a ping; its id 0 stops applyBestPoint from
     * publishing it.
     */
    private final DefaultApiPoint defaultPoint = new DefaultApiPoint();
    private Thread scanThread = null;

    /**
     * Point with id 0 whose URL is the download address rather than a numbered api host.
     */
    private static class DefaultApiPoint extends ApiPoint {
        DefaultApiPoint() {
            super(0);
        }

        public String getUrl() {
            return ApiPoint.getDownloadUrl();
        }
    }

    public ApiPointScanner(Context context) {
        setContext(context);

        // stored results expired
        long rescan_time = Settings.getLong("MQAPI.Points.Rescan", -1L);
        // A missing deadline reads as -1, so a first run also returns here and leaves points empty
        // for ensureScanned to fill.
        if (rescan_time <= System.currentTimeMillis())
            return;

        // restore last scan results
        Object obj = Settings.getObject("MQAPI.Points.Store");
        // Elements that are not ApiPoint are skipped instead of failing the whole restore.
        if (obj instanceof ArrayList) {
            try {
                ArrayList<Object> apis = (ArrayList<Object>) obj;
                if (apis.size() > 0) {
                    for (Object element : apis) {
                        if (element instanceof ApiPoint)
                            points.add((ApiPoint) element);
                    }
                }
                // Publishes the restored best point at once, so no scan is needed until the
                // deadline passes.
                applyBestPoint();
            } catch (ClassCastException ex) {
                return;
            }
        }
    }

    private boolean isMql5Response(HttpURLConnection con) {
        if (con == null)
            return false;

        String serviceHeader = con.getHeaderField("X-Service");

        return serviceHeader != null && serviceHeader.compareTo("MQL5 API") == 0;
    }

    /**
     * Установка найденной точки в трекинг
     */
    private void applyBestPoint() {
        ApiPoint ap = getBestPoint();
        // Id 0 marks the default point, so when there is no usable scan result the tracking and
        // chat engines are not updated.
        if (ap.getId() != 0) {
            Finteza.setDelivery(ap.getHost(), ap.getPing());
            SocketChatEngine.setApiPoint(ap.getHost(), ap.getPing());
        }
    }

    /**
     * Начинаем сканировать если нет точек
     */
    private synchronized void startScan() {
        // Prevents a second concurrent scan and a rescan once results exist; setPoints clears
        // scanThread when it finishes.
        if (scanThread != null || points.size() > 0)
            return;

        scanThread = new Thread(new Runnable() {
            @Override
            public void run() {
                scanPoints();
            }
        }, "ApiScan");
        scanThread.start();
    }

    /**
     * Сканируем точки, сохраняем хорошие
     */
    private void scanPoints() {
        Journal.debug("Api begin scan");

        ArrayList<ApiPoint> apis = new ArrayList<>();

        // Points are probed one after another on the scan thread, each with two HEAD requests, so
        // every slow host adds its timeouts to the whole pass.
        for (int id = 1; id <= 13; ++id) {
            ApiPoint apiPoint = new ApiPoint(id);

            boolean apiWorks = checkPoint(apiPoint);
            boolean pingNormal = apiPoint.getPing() != -1;

            // Only points that answered 200 and returned a measured ping are kept, so every
            // scanned point has a ping of at least 1.
            if (apiWorks && pingNormal) {
                apis.add(apiPoint);
                Journal.debug("Point=" + apiPoint.getUrl() + ", ping=" + apiPoint.getPing());
            } else {
                Journal.debug("Point=" + apiPoint.getUrl() + ", bad ping");
            }
        }

        Journal.debug("Api end scan");
        setPoints(apis);
    }

    /**
     * Создаем подключение
     *
     * @param method Метод
     * @param url    Адрес
     * @return Подключение
     * @throws MalformedURLException
     * @throws ProtocolException
     */
    private HttpURLConnection openConnection(String method, String url) throws MalformedURLException, ProtocolException {
        URL urlObj = null;
        urlObj = new URL(url);

        HttpURLConnection urlConnection = ConnectionFactory.openConnection(urlObj);
        // Connecting may take up to 9 s but reading the reply only 3 s; both the check request and
        // the ping request use these limits.
        urlConnection.setConnectTimeout(9000);
        urlConnection.setReadTimeout(3000);
        urlConnection.setUseCaches(false);

        urlConnection.setRequestMethod(method);
        urlConnection.setRequestProperty("User-Agent", userAgent);

        String cookies = AdvertisingCookies.createCookie(context);
        // RequestChecker receives the same URL, cookies and user agent that this connection will
        // send, before the cookie header is set.
        RequestChecker.getInstance(context).validateMqapiRequest(url, cookies, userAgent);
        urlConnection.setRequestProperty("Cookie", cookies);

        return urlConnection;
    }

    /**
     * Замер пинга к серверу
     *
     * @param point Точка сервера
     * @return Результат существования сервера
     */
    private boolean checkPoint(ApiPoint point) {
        if (point == null)
            return false;

        String url = point.getUrl();

        boolean valid = false;

        if (!TextUtils.isEmpty(userAgent) && !TextUtils.isEmpty(url)) {
            HttpURLConnection con = null;
            try {
                con = openConnection("HEAD", url);

                // This first HEAD only shows that the point answers with 200; the timed request
                // follows in measurePing.
                if (con.getResponseCode() != 200) {
                    point.setPing(-1);
                    con.disconnect();
                    return false;
                }

                // test ping
                for (int i = 0; i < 1; ++i) {
                    // The loop runs once, so the point keeps the single measured value and valid
                    // becomes true only if that value is not -1.
                    int ping = measurePing(url);
                    point.setPing(ping);

                    if (ping != -1)
                        valid = true;
                }

                con.disconnect();

            } catch (IOException | RuntimeException ex) {
                // Any network or runtime failure marks the point unusable, and the method returns
                // false.
                point.setPing(-1);
            }
        }

        return valid;
    }

    private int measurePing(String url) throws IOException {
        HttpURLConnection con = openConnection("HEAD", url);
        try {
            // Timing starts before getResponseCode, which performs the lazy connect, so it covers
            // connecting and waiting for the status line.
            long mark = System.nanoTime();
            switch (con.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    break;

                default:
                    return -1;
            }

            // Whole milliseconds are floored at 1 and capped at 10000: 0.4 ms gives 1 and 12 s
            // gives 10000. A reply without the exact X-Service value yields -1 instead.
            long millis = Math.max((System.nanoTime() - mark)/1000000L, 1L);
            if (isMql5Response(con))
                millis = Math.min(millis, 10000L);
            else
                return -1;

            return (int)millis;
        } finally {
            con.disconnect();
        }
    }

    /**
     * Сохраняет лучший результат
     */
    private synchronized void setPoints(ArrayList<ApiPoint> apis) {
        // Sorting puts the lowest ping first among measured points, and getBestPoint relies on
        // that order.
        Collections.sort(apis, pingComparator);
        points = apis;

        // An empty result is not stored and sets no deadline, so points stays empty and a later
        // ensureScanned can start a new scan.
        if (apis.size() > 0) {
            Settings.putObject("MQAPI.Points.Store", apis);
            // The next rescan is due 259200000 ms, i.e. 72 hours, after this scan.
            Settings.putLong("MQAPI.Points.Rescan", System.currentTimeMillis() + 259200000L);
        }

        applyBestPoint();

        // Cleared last, so startScan treats the scan as running until its results are in place.
        scanThread = null;
    }

    /**
     * Starts a scan only while no points are known and a user agent exists, and returns at once;
     * results arrive later through setPoints.
     */
    public synchronized void ensureScanned() {
        // run scan
        if (points.size() == 0 && !TextUtils.isEmpty(userAgent))
            startScan();
    }

    /**
     * Возвращает первую точку с известным пингом или точку по умолчанию
     */
    public synchronized ApiPoint getBestPoint() {
        // Skips points with unknown ping; after sorting, the first measured one has the lowest
        // ping.
        for (int i = 0; i < points.size(); ++i) {
            ApiPoint point = points.get(i);
            if (point.getPing() != -1)
                return point;
        }
        return defaultPoint;
    }

    public void setContext(Context context) {
        // A null context keeps the previous one (and the user agent built from it); no scan runs
        // before a context is set.
        if (context == null)
            return;

        this.context = context;
        userAgent = HttpClient.buildUserAgent(context);
    }
}
