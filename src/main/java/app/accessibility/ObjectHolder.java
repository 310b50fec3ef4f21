/*
 * Immutable holder for a single reference fixed at construction.
 */
package app.accessibility;

public class ObjectHolder {
    private final Object value;

    public ObjectHolder(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return this.value;
    }
}
