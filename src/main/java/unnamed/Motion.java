package unnamed;

/**
 * A node motion: advance moves it on by the elapsed time, and isRunning stays true while it runs.
 */
public interface Motion {

    boolean isRunning();

    void advance(int elapsed);
};
