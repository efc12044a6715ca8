// Stand-in for io.realm.RealmQuery (Realm Java, served only as Android native code that can't run
// on the JVM): equality conditions on the fields of one stored class, joined with AND, then
// findAll or findFirst. Fields are the model class's Java fields, by name. Part of the small
// in-memory Realm; see Realm.java.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RealmQuery<E extends RealmModel> {

    private static final Class<?>[] INTEGER_TYPES = {byte.class, short.class, int.class, long.class,
            Byte.class, Short.class, Integer.class, Long.class};

    private final Realm realm;
    private final Class<E> clazz;
    private final Map<Field, Object> conditions = new LinkedHashMap<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, value, String.class);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return condition(fieldName, value, INTEGER_TYPES);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return condition(fieldName, value, INTEGER_TYPES);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return condition(fieldName, value, boolean.class, Boolean.class);
    }

    public RealmResults<E> findAll() {
        // A fixed list of the objects matching at this call, whereas the library's RealmResults
        // are live and follow later commits.
        return new RealmResults<>(find(false));
    }

    /** Null when nothing matches. */
    public E findFirst() {
        List<E> rows = find(true);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private RealmQuery<E> condition(String fieldName, Object value, Class<?>... types) {
        // Only a direct field name is found, so a linked path such as "a.b", which the library
        // accepts, throws here.
        Field field = RealmStore.findField(clazz, fieldName);
        if (field == null) {
            throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '" + clazz.getSimpleName() + "'.");
        }
        boolean typeMatches = false;
        for (Class<?> type : types) {
            typeMatches |= field.getType() == type;
        }
        if (!typeMatches) {
            throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' in class '" + clazz.getSimpleName()
                    + "' is of type " + field.getType().getSimpleName() + ", which can't be compared with " + value + ".");
        }
        conditions.put(field, value);
        return this;
    }

    private List<E> find(boolean firstOnly) {
        List<E> matches = new ArrayList<>();
        for (E row : realm.store().rows(clazz)) {
            if (matches(row)) {
                matches.add(row);
                if (firstOnly) {
                    break;
                }
            }
        }
        return matches;
    }

    private boolean matches(E row) {
        try {
            for (Map.Entry<Field, Object> condition : conditions.entrySet()) {
                Object actual = condition.getKey().get(row);
                Object expected = condition.getValue();
                if (actual instanceof Number && expected instanceof Number) {
                    if (((Number) actual).longValue() != ((Number) expected).longValue()) {
                        return false;
                    }
                } else if (actual == null ? expected != null : !actual.equals(expected)) {
                    return false;
                }
            }
            return true;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
