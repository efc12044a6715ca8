// Stand-in for io.realm.RealmConfiguration (Realm Java, served only as Android native code that
// can't run on the JVM): names the store a Realm opens, its schema version and migration. Part of
// the small in-memory Realm; see Realm.java.
package io.realm;

import io.realm.annotations.RealmModule;

public class RealmConfiguration {

    public static final String DEFAULT_REALM_NAME = "default.realm";

    private final String realmFileName;
    private final long schemaVersion;
    private final RealmMigration migration;

    private RealmConfiguration(Builder builder) {
        // The name only keys the in-memory store kept for the process; no file is created, whereas
        // the library opens a file of this name.
        realmFileName = builder.fileName;
        schemaVersion = builder.schemaVersion;
        migration = builder.migration;
    }

    /**
     * These getters are package-private here, while the library's are public.
     */
    String getRealmFileName() {
        return realmFileName;
    }

    long getSchemaVersion() {
        return schemaVersion;
    }

    RealmMigration getMigration() {
        return migration;
    }

    public static class Builder {
        private String fileName = DEFAULT_REALM_NAME;
        private long schemaVersion = 0;
        private RealmMigration migration;

        public Builder() {
            if (!Realm.isInitialized()) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
        }

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            fileName = filename;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            }
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            if (migration == null) {
                throw new IllegalArgumentException("A non-null migration must be provided");
            }
            this.migration = migration;
            return this;
        }

        /**
         * The stored classes are not limited to the modules' classes; the modules are only
         * checked to be modules.
         */
        public Builder modules(Object baseModule, Object... additionalModules) {
            checkModule(baseModule);
            for (Object module : additionalModules) {
                checkModule(module);
            }
            return this;
        }

        private static void checkModule(Object module) {
            if (module == null || !module.getClass().isAnnotationPresent(RealmModule.class)) {
                throw new IllegalArgumentException((module == null ? "null" : module.getClass().getCanonicalName())
                        + " is not a RealmModule. Add @RealmModule to the class definition.");
            }
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
