/*
 * Realm migration that logs the old and new versions and every class already in the schema. For
 * target versions of 45 or above, it then creates whichever of ItemModelRealm, CategoryModelRealm
 * and FilterModelRealm is missing. The decision depends only on newVersion and on which classes
 * exist, not on oldVersion, so a schema that already has all three is left unchanged.
 * ItemModelRealm is handled first because the category and filter classes link to it through their
 * items lists.
 */
package com.alraro.lollicam.models;

import com.alraro.lollicam.debug.SLLog;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Iterator;

public class ItemRealmMigration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

        SLLog.logDebug("Migration", "Migration old ver:" + oldVersion);
        SLLog.logDebug("Migration", "Migration new ver:" + newVersion);

        RealmSchema schema = realm.getSchema();

        RealmObjectSchema object;
        // Raw Iterator over schema.getAll(), so each element is cast to RealmObjectSchema; the
        // loop only logs class names.
        Iterator iterator = schema.getAll().iterator();
        while (iterator.hasNext()) {
            object = (RealmObjectSchema) iterator.next();
            SLLog.logDebug("Migration", "exist schema:" + object.getClassName());

        }

        // Example: migrating from 44 to 46 passes because 46 >= 45, while a target of 44 skips all
        // creation and changes nothing.
        if (newVersion >= 45) {

            // Each class is created only when absent, so a rerun never tries to create the same
            // class twice.
            if (!schema.contains("ItemModelRealm"))
                createItemSchema(schema);

            if (!schema.contains("CategoryModelRealm"))
                createCategorySchema(schema);

            if (!schema.contains("FilterModelRealm"))
                createFilterSchema(schema);
        }
    }

    private void createCategorySchema(RealmSchema schema) {
        RealmObjectSchema item = schema.create("CategoryModelRealm");
        item
            .addField("uuid", String.class, FieldAttribute.PRIMARY_KEY)
            .addField("title", String.class)
            .addField("is_bundle", boolean.class)
            .addField("updated_at", long.class)
            .addField("description", String.class)
            .addField("status", String.class);
        // countries holds plain strings; items links to ItemModelRealm objects, which schema.get
        // can find here because migrate ensures that class exists before this runs.
        item.addRealmListField("countries", String.class);
        item.addRealmListField("items", schema.get("ItemModelRealm"));
    }

    /**
     * Builds the same fields and lists as the category class, under the name FilterModelRealm.
     */
    private void createFilterSchema(RealmSchema schema) {
        RealmObjectSchema item = schema.create("FilterModelRealm");
        item
            .addField("uuid", String.class, FieldAttribute.PRIMARY_KEY)
            .addField("title", String.class)
            .addField("is_bundle", boolean.class)
            .addField("updated_at", long.class)
            .addField("description", String.class)
            .addField("status", String.class);
        item.addRealmListField("countries", String.class);
        item.addRealmListField("items", schema.get("ItemModelRealm"));
    }

    private void createItemSchema(RealmSchema schema) {
        RealmObjectSchema item = schema.create("ItemModelRealm");
        // uuid is the primary key, so two stored items cannot share one; the counts are ints and
        // updated_at is a long.
        item
            .addField("uuid", String.class, FieldAttribute.PRIMARY_KEY)
            .addField("title", String.class)
            .addField("description", String.class)
            .addField("thumbnail", String.class)
            .addField("zip_file", String.class)
            .addField("num_stickers", int.class)
            .addField("num_effects", int.class)
            .addField("num_bgms", int.class)
            .addField("num_filters", int.class)
            .addField("num_masks", int.class)
            .addField("has_trigger", boolean.class)
            .addField("status", String.class)
            .addField("updated_at", long.class)
            .addField("downloadStatus", String.class)
            .addField("isFavorite", boolean.class)
            .addField("slotNo", int.class);

    }
}
