// Stand-in for the xUtils library's @OnCompoundButtonCheckedChange: marks a method(CompoundButton, boolean) that ViewUtils.inject wires as the checked-change listener of these buttons.
package com.lidroid.xutils.view.annotation.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnCompoundButtonCheckedChange {
    int[] value();
}
