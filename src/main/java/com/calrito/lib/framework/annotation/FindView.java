package com.calrito.lib.framework.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a PuzzActivity field to the view with this id. A non-empty click names a public
 * method(View) of the activity that the view's clicks call.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FindView {
    int id();

    String click() default "";
}
