/*
 * Immutable pair of a label and a detail string; toString returns just the label.
 */
package net.drarefen.transaction.types;

public class LabeledValue {
    public final String label;
    public final String detail;

    public LabeledValue(String label, String detail) {
        this.label = label;
        this.detail = detail;
    }

    @Override
    public String toString() {
        return label;
    }
}
