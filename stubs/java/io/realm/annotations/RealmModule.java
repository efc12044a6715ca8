// Stand-in for io.realm.annotations.RealmModule (Realm Java, served only as Android native code
// that can't run on the JVM): marks the module object a RealmConfiguration is given. Part of the
// small in-memory Realm; see io/realm/Realm.java.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmModule {
}
