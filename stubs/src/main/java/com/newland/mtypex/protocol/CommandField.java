/* Stand-in for the terminal maker's SDK type CommandField (the N910 SDK can't be had). Named by the present DeviceInfoResponse only; no job uses it. */
package com.newland.mtypex.protocol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CommandField {
    Class<?> serializer();

    String description();

    int maxLen();

    int index();

    /** -1: the field's length varies up to maxLen. */
    int fixedLen() default -1;
}
