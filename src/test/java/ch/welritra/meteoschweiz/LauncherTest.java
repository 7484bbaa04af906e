/*
 * Runs Launcher.main as plain Java against the Site rule and checks that the HTML file it writes
 * holds the served temperature, day and low and high values. The file is deleted first so that a
 * leftover from an earlier run cannot pass the test.
 */
package ch.welritra.meteoschweiz;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;

/** The Launcher as plain Java, without Android. */
public class LauncherTest {

    @Rule
    public Site site = new Site();

    @Test
    public void writesTheLokalForecastThatTheSiteServes() throws Exception {
        site.putForecast(8001, "Zürich", "17", "1", "Mo", "9", "19", "1");
        Files.deleteIfExists(Paths.get("/tmp/LokalPortWetter.html"));

        Launcher.main(new String[0]);

        String html = new String(Files.readAllBytes(Paths.get("/tmp/LokalPortWetter.html")), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("__temp\">17</span>") && html.contains("<strong>Mo</strong>"));
        assertTrue(html, html.contains(">9° | 19°</span>"));
    }
}
