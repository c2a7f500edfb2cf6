/*
 * Element types for a collection field, in the order its readers consume them.
 */
package serialization.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Types {
	Class[] getTypes();
}
