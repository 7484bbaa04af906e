/*
 * Runs a forecast parser from the command line, outside Android. An anonymous LokalPortWetter
 * overrides the hooks that need a device: a fixed JSON address, a pass-through toBase64, a fixed
 * UI string, a fixed base URL and the non-tablet layout. Each Wetter gets postal code 8800 if it
 * is local, is refetched, and has its HTML written to a file in /tmp.
 */
package ch.welritra.meteoschweiz;

import ch.welritra.meteoschweiz.parser.LokalPortWetter;
import ch.welritra.meteoschweiz.parser.LokalWetter;
import ch.welritra.meteoschweiz.parser.Wetter;

import java.io.IOException;
import java.io.PrintWriter;

public class Launcher {
    private static void run() throws IOException {
        final Wetter[] wetters = new Wetter[] {
                new LokalPortWetter() {
                    @Override
                    public String getURL() {
                        return "http://www.meteoschweiz.admin.ch/product/output/weather-widget/forecast/version__20141227_1600/de/800100.json";
                    }

                    @Override
                    protected String toBase64(String inputStreamString) {
                        return inputStreamString;
                    }

                    @Override
                    protected String getUIString(int resourceId) {
                        return "ui-string";
                    }

                    @Override
                    protected String getSourceLink() {
                        return "Source: " + getURL();
                    }

                    @Override
                    protected String getBaseURL() {
                        return "http://www.meteoschweiz.admin.ch/";
                    }

                    @Override
                    protected boolean isTablet() {
                        return false;
                    }
                }
        };

        for (Wetter wetter : wetters) {
            if (wetter instanceof LokalWetter) {
                ((LokalWetter) wetter).setPlz(8800);
            }
            wetter.reFetchWetter(true, null);
            // An anonymous class has an empty simple name, so the superclass name is used, giving
            // /tmp/LokalPortWetter.html.
            String fileName = "/tmp/" + wetter.getClass().getSuperclass().getSimpleName() + ".html";
            System.out.println(fileName + ": " + wetter.getWetterHTML().length() + " characters.");
            // Creating the writer can throw; main catches the IOException and prints its stack
            // trace.
            PrintWriter writer = new PrintWriter(fileName);
            try {
                writer.write(wetter.getWetterHTML());
            } finally {
                writer.close();
            }
        }
    }

    public static void main(String[] args) {
        try {
            run();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
