/*
 * Swiss regions; each gets its own text-forecast page, in enum order.
 */
package ch.welritra.meteoschweiz;

public enum SchweizRegion {
    DEUTSCHSCHWEIZ, WESTSCHWEIZ, ALPENSUEDSEITE
}
