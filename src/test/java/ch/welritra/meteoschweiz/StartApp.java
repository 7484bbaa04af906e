package ch.welritra.meteoschweiz;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import ch.welritra.meteoschweiz.ui.WetterPage;
import ch.welritra.meteoschweiz.ui.WetterPagerAdapter;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric, its host here, against the site's stand-in that the JVM's HTTP
 * proxy points at (see README):
 * mvn -B test -Dtest=StartApp#app -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Starts BrowseMeteoSchweiz, swipes through its pages and prints what each one shows. */
    @Test
    public void app() throws InterruptedException {
        BrowseMeteoSchweiz activity = Robolectric.buildActivity(BrowseMeteoSchweiz.class).setup().get();
        ViewPager viewPager = (ViewPager) activity.findViewById(R.id.view_pager);
        int count = viewPager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            viewPager.setCurrentItem(i);
            WetterPage page = ((WetterPagerAdapter) viewPager.getAdapter()).getPages().get(i);
            // the page loads in the background and is shown on the main thread
            for (int wait = 0; wait < 300 && Site.shown(page.getPage()) == null; wait++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("==== " + viewPager.getAdapter().getPageTitle(i) + " ====");
            System.out.println(Site.shown(page.getPage()));
        }
    }

    /**
     * Places a widget as a launcher does, configures it with a search for Thalwil and writes what
     * it shows to /tmp/LokalWetterWidget.png.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void widget() throws Exception {
        // the launcher's part, as the widget tests play it
        int id = WidgetTest.newWidget(320, 80);
        WidgetTest.configure(id).newIntent(SearchTest.search("Thalwil", null));
        WidgetTest.runStartedUpdate();

        // the widget as the home screen shows it: its image over the layout's background
        View widget = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
        Bitmap image = WidgetTest.widgetImage(id);
        widget.measure(View.MeasureSpec.makeMeasureSpec(image.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(image.getHeight(), View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, image.getWidth(), image.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        widget.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("/tmp/LokalWetterWidget.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("/tmp/LokalWetterWidget.png: " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
