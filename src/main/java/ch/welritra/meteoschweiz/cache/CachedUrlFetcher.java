package ch.welritra.meteoschweiz.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads pages and keeps each body in memory under its address.
 */
public class CachedUrlFetcher {

    private final Map<String, String> bodies = new ConcurrentHashMap<String, String>();

    /**
     * With useCache, a body kept for the address is returned without a download; otherwise the
     * address is downloaded and its body replaces the kept one.
     *
     * @throws IOException when the download fails or the answer is not 200
     */
    public String fetchURL(String url, boolean useCache) throws IOException {
        String body = useCache ? bodies.get(url) : null;
        if (body == null) {
            body = download(url);
            bodies.put(url, body);
        }
        return body;
    }

    private String download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
