package serialization.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Allows sub-type classes, instead of the declared field
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CanBeDifferentType {
}
