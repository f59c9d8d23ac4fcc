/*
 * Throws NullPointerException when constructed with a null banner.
 */
package net.drarefen.finteza;

public class FintezaGuard {
    FintezaGuard(Finteza.Banner wal) {
        if(null == wal)
            throw new NullPointerException();
    }
}
