package io.renbeza.client.meta.common;

/**
 * The result of one step of processing a request: the step's id and name, whether the step was
 * unexpected at that point and whether it is a main step.
 */
public final class StepResult {

    private final int id;
    private final String name;
    private final boolean unexpected;
    private final boolean main;

    public StepResult(int id, String name, boolean unexpected, boolean main) {
        this.id = id;
        this.name = name;
        this.unexpected = unexpected;
        this.main = main;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean getUnexpected() {
        return unexpected;
    }

    public boolean getMain() {
        return main;
    }

    @Override
    public String toString() {
        return id + ":" + name;
    }
}
