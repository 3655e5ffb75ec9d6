package gps;

/**
 * A GPS that can be sent a reset.
 */
public interface ResettableGps {
    /**
     * GenericGpsScanner sends it only on a port already open.
     */
    void reset();
}
