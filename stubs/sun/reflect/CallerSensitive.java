/*
 * Stand-in for the JDK 8 internal annotation sun.reflect.CallerSensitive, which later JDKs do not
 * offer to compiled code. A plain marker: it has no effect on the code it annotates.
 */
package sun.reflect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CallerSensitive {
}
