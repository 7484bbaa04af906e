/*
 * Drives the home-screen widget through Robolectric. A helper plays the launcher by binding a
 * widget id with a size to LokalWetterWidgetProvider, and the configure activity is then started
 * for that id. Updates the provider queues as service starts are run by hand through
 * UpdateLokalWetterService. The tests read back the place number saved per widget in shared
 * preferences, the bitmap in the widget's image view and the activity a tap starts. The helpers
 * take service starts off the application's queue, so the order of calls to newWidget, configure
 * and runStartedUpdate matters.
 */
package ch.welritra.meteoschweiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import ch.welritra.meteoschweiz.service.UpdateLokalWetterService;
import ch.welritra.meteoschweiz.widget.LokalWetterWidgetConfigure;
import ch.welritra.meteoschweiz.widget.LokalWetterWidgetProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Holds the site data the tests fetch; the second test stores a forecast for 8800 through it.
     */
    @Rule
    public Site site = new Site();

    /** The launcher's part: a widget id bound to the provider, with its size in dp. */
    static int newWidget(int width, int height) {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Registers a widget with the shadow manager for the provider and its layout; every other
        // helper takes the returned id.
        int id = shadowOf(manager).createWidget(LokalWetterWidgetProvider.class, R.layout.lokal_wetter_widget);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height);
        // The first test expects the drawn bitmap to be exactly this maximum width and height, 250
        // by 60.
        manager.updateAppWidgetOptions(id, options);
        // getNextStartedService removes the intent it returns, so this drains every start queued
        // so far, and runStartedUpdate later sees only starts made after configuration.
        while (shadowOf(app).getNextStartedService() != null) {
            // the updates of the new widget before it is configured
        }
        return id;
    }

    static ActivityController<LokalWetterWidgetConfigure> configure(int appWidgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the configure screen is showing before a test sends it a search or cancels it.
        return Robolectric.buildActivity(LokalWetterWidgetConfigure.class, intent).setup();
    }

    /** Runs the update that the provider started, as the system runs the service. */
    static void runStartedUpdate() {
        // With no start queued, update is null and the next line throws, so each call needs
        // exactly one prior start.
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateLokalWetterService.class.getName(), update.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, so the widget's views are
        // updated when this returns.
        Robolectric.buildIntentService(UpdateLokalWetterService.class, update).create().handleIntent();
    }

    static Bitmap widgetImage(int appWidgetId) {
        View widget = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(appWidgetId);
        ImageView image = widget.findViewById(R.id.widget_image);
        // Null when no drawable is set on the image view; otherwise the drawable must be a
        // BitmapDrawable, or the cast throws.
        return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    static int savedPlz(int appWidgetId) {
        // Reads the per-widget key from the same preferences file the app writes; -1 means nothing
        // was saved, which the cancel test relies on.
        return RuntimeEnvironment.getApplication().getSharedPreferences("meteoschweiz.preferences",
                Context.MODE_PRIVATE).getInt("recentPLZKey_widget_" + appWidgetId, -1);
    }

    @Test
    public void aConfiguredWidgetShowsTheForecastOfItsPlaceAndATapOpensTheApp() {
        int id = newWidget(250, 60);
        ActivityController<LokalWetterWidgetConfigure> controller = configure(id);

        // Delivers the search for Thalwil as a new intent to the activity that is already set up;
        // the test then expects 8800 to be saved for this widget.
        controller.newIntent(SearchTest.search("Thalwil", null));

        Activity activity = controller.get();
        // The launcher keeps a configured widget only on RESULT_OK with the widget's id in the
        // result, so both are checked.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(8800, savedPlz(id));
        runStartedUpdate();
        Bitmap image = widgetImage(id);
        assertNotNull(image);
        // the widget's size in px: Robolectric's default screen has one px per dp
        assertEquals(250, image.getWidth());
        assertEquals(60, image.getHeight());

        View widget = shadowOf(AppWidgetManager.getInstance(activity)).getViewFor(id);
        // The click fires the intent set on that view, and the activity it starts must be
        // BrowseMeteoSchweiz.
        widget.findViewById(R.id.lokal_wetter_widget_id).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BrowseMeteoSchweiz.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void theProviderUpdatesEachOfItsWidgets() throws Exception {
        // the site has no symbol 99: the widget is drawn without that icon
        site.putForecast(8800, "Thalwil", "5", "99", "Mo", "1", "6", "1");
        // The two widgets have different widths, so the image widths checked below tell which
        // update drew which widget.
        int[] ids = {newWidget(250, 60), newWidget(110, 40)};
        UpdateLokalWetterService.savePlz(RuntimeEnvironment.getApplication(), ids[0], 8000);
        UpdateLokalWetterService.savePlz(RuntimeEnvironment.getApplication(), ids[1], 8800);

        // onUpdate is called directly with both ids, so one service start per id is expected,
        // hence the two runs below.
        new LokalWetterWidgetProvider().onUpdate(RuntimeEnvironment.getApplication(),
                AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()), ids);

        runStartedUpdate();
        runStartedUpdate();
        assertEquals(250, widgetImage(ids[0]).getWidth());
        assertEquals(110, widgetImage(ids[1]).getWidth());
    }

    @Test
    public void cancellingTheSearchLeavesNoWidget() {
        int id = newWidget(250, 60);
        ActivityController<LokalWetterWidgetConfigure> controller = configure(id);

        controller.get().onCancel();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        assertTrue(controller.get().isFinishing());
        assertEquals(-1, savedPlz(id));
        // newWidget drained the starts made before configuration, so any start queued here would
        // have come from the cancel.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
