package vc.bjn.doc.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documentation text for a type, field or enum constant, kept for generated API docs.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.FIELD, ElementType.METHOD })
public @interface DocComment {
    // RUNTIME retention keeps the text readable by reflection when the API docs are generated.
    String value();
}
