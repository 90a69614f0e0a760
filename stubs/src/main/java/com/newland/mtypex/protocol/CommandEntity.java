/* Stand-in for the terminal maker's SDK type CommandEntity (the N910 SDK can't be had). Named by the present DeviceInfoResponse only; no job uses it. */
package com.newland.mtypex.protocol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CommandEntity {
    byte[] code();

    Class<?> responseClass();
}
