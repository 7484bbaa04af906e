package ch.welritra.meteoschweiz;

import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import ch.welritra.meteoschweiz.service.UpdateLokalWetterService;
import ch.welritra.meteoschweiz.ui.WetterPage;
import ch.welritra.meteoschweiz.ui.WetterPagerAdapter;
import ch.welritra.meteoschweiz.widget.LokalWetterWidgetConfigure;
import ch.welritra.meteoschweiz.widget.LokalWetterWidgetProvider;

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
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int id = shadowOf(manager).createWidget(LokalWetterWidgetProvider.class, R.layout.lokal_wetter_widget);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 320);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 80);
        manager.updateAppWidgetOptions(id, options);

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Robolectric.buildActivity(LokalWetterWidgetConfigure.class, configure).setup()
                .newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Thalwil"));

        // the system runs the services started so far, the configured update last
        Intent update;
        while ((update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildIntentService(UpdateLokalWetterService.class, update).create().handleIntent();
        }

        // the widget as the home screen shows it: its image over the layout's background
        View widget = shadowOf(manager).getViewFor(id);
        Bitmap image = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.widget_image)).getDrawable()).getBitmap();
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
