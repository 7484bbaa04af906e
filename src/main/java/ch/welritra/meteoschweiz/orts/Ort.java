package ch.welritra.meteoschweiz.orts;

/**
 * A place: its postal code and its name.
 */
public class Ort {

    private final int plz;
    private final String name;

    Ort(int plz, String name) {
        this.plz = plz;
        this.name = name;
    }

    public int getPlz() {
        return plz;
    }

    public String getName() {
        return name;
    }

    /**
     * As the place label shows it, for example "8000 Zürich".
     */
    @Override
    public String toString() {
        return plz + " " + name;
    }
}
