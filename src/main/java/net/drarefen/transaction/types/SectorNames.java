/*
 * Maps a numeric sector id to a fixed English display label through one static switch, with no
 * state and no lookup table.
 */
package net.drarefen.transaction.types;

public class SectorNames {
    public static String sectorName(int sectorId) {
        switch (sectorId) {
            case 1: return "Basic Materials";
            case 2: return "Communication Services";
            case 3: return "Consumer Cyclical";
            case 4: return "Consumer Defensive";
            case 5: return "Energy";
            case 6: return "Financial";
            case 7: return "Healthcare";
            case 8: return "Industrials";
            case 9: return "Real Estate";
            case 10: return "Technology";
            case 11: return "Utilities";
            // Any id outside 1 to 11, including 0 and negative values, yields null rather than a
            // label, so callers must check the result.
            default: return null;
        }
    }
}
