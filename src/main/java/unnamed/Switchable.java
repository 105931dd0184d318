package unnamed;

/**
 * A node motion: setLevel moves it on by the elapsed time, and isReady stays true while it runs.
 */
public interface Switchable {

    boolean isReady();

    void setLevel(int elapsed);
};
