package serialization;

/**
 * Marker interface; serialized classes that don't implement it trigger a warning when warnings are enabled
 */
public interface ProguardKeeping {
}
