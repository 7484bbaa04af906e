package ch.welritra.meteoschweiz.orts;

/**
 * Holds a postal code, 0 until one is set.
 */
public class Postleitzahl {

    private int plz;

    public int getPlz() {
        return plz;
    }

    public void setPlz(int plz) {
        this.plz = plz;
    }

    /**
     * @return the place of the postal code, or null when the table has none
     */
    public Ort getOrt() {
        return Search.byPlz(plz);
    }
}
