// Stand-in for the Column annotation of the Inquiry SQLite library (not served): maps a model field to a column.
package orm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String name();

    boolean primaryKey() default false;

    boolean autoIncrement() default false;

    boolean notNull() default false;
}
