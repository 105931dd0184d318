package unnamed;

/**
 * Contract for objects that report readiness and take an integer level.
 */
public interface Switchable {

    boolean isReady();

    void setLevel(int level);
};
