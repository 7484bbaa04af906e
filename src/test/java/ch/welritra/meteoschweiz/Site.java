/*
 * JUnit rule that, before each test, copies the sample site folder into a temporary directory,
 * serves it over HTTP through SiteStandIn.start and points the JVM's HTTP proxy at it, so plain
 * HTTP downloads are answered from that folder. It also makes AsyncTask work run inline and
 * installs an empty in-memory page cache. Tests change the folder with put, delete and putForecast
 * between steps. After each test the server stops and the folder is removed.
 */
package ch.welritra.meteoschweiz;

import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import ch.welritra.meteoschweiz.cache.CachedUrlFetcher;
import ch.welritra.meteoschweiz.parser.Wetter;
import ch.welritra.meteoschweiz.site.SiteStandIn;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The weather site's stand-in, started in-process on a folder that starts as a copy of the sample
 * site, with the JVM's HTTP proxy pointed at it. Page loads run on the calling thread.
 */
public class Site extends ExternalResource {

    public static final String LOKAL_JSON = "product/output/weather-widget/forecast/de/%d.json";

    public Path folder;
    private HttpServer server;

    @Override
    protected void before() throws Throwable {
        folder = Files.createTempDirectory("site");
        Path sample = Paths.get("stubs/site/sample");
        try (Stream<Path> files = Files.walk(sample)) {
            // skip(1) drops the sample root itself. The walk lists each directory before its
            // contents, so parent folders are copied before their files.
            for (Path file : (Iterable<Path>) files.skip(1)::iterator) {
                Files.copy(file, folder.resolve(sample.relativize(file).toString()));
            }
        }
        start();
        // Runnable::run executes each task on the submitting thread, so page loads finish before
        // the test goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        newProcess();
    }

    @Override
    protected void after() {
        stop();
        try (Stream<Path> files = Files.walk(folder)) {
            // Reverse order deletes files before the folders that hold them.
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void start() throws IOException {
        // Port 0 lets the system choose a free port, and the proxy settings then use the port that
        // was actually bound.
        server = SiteStandIn.start(0, folder);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    public void put(String path, String content) throws IOException {
        Path file = folder.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    public void delete(String path) throws IOException {
        Files.delete(folder.resolve(path));
    }

    /**
     * Writes the forecast JSON for the zip the site publishes it under (800100 for 8000).
     */
    public void putForecast(int urlZip, String cityName, String temperature, String symbolId,
                            String... daysLowHighSymbol) throws IOException {
        StringBuilder forecasts = new StringBuilder();
        // The day arguments are read four at a time: day, low, high and symbol.
        for (int i = 0; i < daysLowHighSymbol.length; i += 4) {
            forecasts.append(forecasts.length() > 0 ? "," : "").append(String.format(
                    "{\"day\": \"%s\", \"temp_low\": \"%s\", \"temp_high\": \"%s\", \"weather_symbol_id\": \"%s\"}",
                    daysLowHighSymbol[i], daysLowHighSymbol[i + 1], daysLowHighSymbol[i + 2],
                    daysLowHighSymbol[i + 3]));
        }
        // The path uses urlZip times 100, so 8001 becomes 800100.
        put(String.format(LOKAL_JSON, urlZip * 100), String.format("{\"data\": {\"city_name\": \"%s\", "
                        + "\"timestamp\": 1419696000, \"current\": {\"temperature\": \"%s\", "
                        + "\"weather_symbol_id\": \"%s\"}, \"forecasts\": [%s]}}",
                cityName, temperature, symbolId, forecasts));
    }

    /**
     * A new process: the pages downloaded so far are no longer kept in memory.
     */
    public void newProcess() throws ReflectiveOperationException {
        // Sets Wetter's static fetcher field by reflection, dropping the in-memory bodies as a new
        // process would. The stored cache is left untouched.
        Field fetcher = Wetter.class.getDeclaredField("cachedUrlFetcher");
        fetcher.setAccessible(true);
        fetcher.set(null, new CachedUrlFetcher());
    }

    /**
     * The HTML that the page's WebView was last given, decoded.
     */
    public static String shown(View page) {
        WebView webView = page.findViewById(R.id.webview);
        // getLastLoadData is null until loadData has been called on the WebView, and its data is
        // Base64 text.
        return shadowOf(webView).getLastLoadData() == null ? null : decode(shadowOf(webView).getLastLoadData().data);
    }

    /**
     * A page as the Wetter classes give it, decoded.
     */
    public static String decode(String base64) {
        return new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
