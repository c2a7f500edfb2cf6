package serialization.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Allows null values for objects for field value
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CanBeNull {
}
