package io.renbeza.client.domain;

/**
 * A card scheme, by the id the Renbeza app gives it and its name.
 */
public final class Scheme {

    /** No scheme chosen. */
    public static final Scheme NO_SCHEME = new Scheme(0, "N/A");

    private final int id;
    private final String name;

    public Scheme(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Scheme && ((Scheme) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return name == null ? String.valueOf(id) : name;
    }
}
