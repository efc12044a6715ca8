// Stand-in for com.google.firebase.database.IgnoreExtraProperties (firebase-database, not
// served): marks a model class whose record may hold keys the class has no field for. The
// stand-in's DataSnapshot.getValue ignores such keys in any case.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
