package com.alraro.lollicam.database2;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.g;
import io.realm.internal.RealmObjectProxy;

import com.alraro.lollicam.models.CategoryModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored form of a CategoryModel. Field names do not match the model: title holds the category id,
 * order the category number, subtitle the title, iconUrl the background color, version the price
 * tier, extraItems the watermarks and thumbnail the web link.
 */
public class CategoryRealm extends RealmObject implements g {

    public String title;
    public String subtitle;
    public int version;
    public String iconUrl;
    public int order;
    public ThumbnailRealm thumbnail;
    public RealmList<ItemRealm> items;
    public RealmList<ItemRealm> extraItems;

    public CategoryRealm() {
        // Set up Realm-managed proxy instances
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).i();
        }
    }

    /**
     * Copies a model into a new object. Null item or watermark lists become empty lists, never
     * null. A missing web link leaves thumbnail null.
     */
    public static CategoryRealm fromModel(CategoryModel model) {
        CategoryRealm item = new CategoryRealm();

        item.setTitle(model.getCategoryId());
        item.a(model.getCategoryNo());
        item.b(model.getTitle());
        item.c(model.getBgColor());
        item.b(model.getPriceTier());
        item.setItems(new RealmList<ItemRealm>());

        if (model.getItems() != null) {
            for (com.alraro.lollicam.models.ContentItem contentItem : model.getItems()) {
                item.f().add(ItemRealm.fromModel(contentItem));
            }
        }

        item.setExtraItems(new RealmList<ItemRealm>());

        if (model.getWatermarks() != null) {
            for (com.alraro.lollicam.models.ContentItem contentItem : model.getWatermarks()) {
                item.g().add(ItemRealm.fromModel(contentItem));
            }
        }

        if (model.getWebLink() != null) {
            item.a(ThumbnailRealm.fromModel(model.getWebLink()));
        }

        return item;
    }

    /**
     * Reverses fromModel for the scalar fields and items. A null list on this side gives an empty
     * list in the model.
     */
    public static CategoryModel toModel(CategoryRealm item) {
        CategoryModel model = new CategoryModel();

        model.setCategoryId(item.a());
        model.setCategoryNo(item.b());
        model.setTitle(item.c());
        model.setBgColor(item.d());
        model.setPriceTier(item.e());

        List<com.alraro.lollicam.models.ContentItem> items = new ArrayList<>();

        if (item.f() != null) {
            for (ItemRealm realmItem : (RealmList<ItemRealm>) item.f()) {
                items.add(ItemRealm.toModel(realmItem));
            }
        }

        model.setItems(items);

        List<com.alraro.lollicam.models.ContentItem> marks = new ArrayList<>();

        if (item.g() != null) {
            for (ItemRealm realmItem : (RealmList<ItemRealm>) item.g()) {
                marks.add(ItemRealm.toModel(realmItem));
            }
        }

        model.setItems(items);

        if (model.getWebLink() != null) {
            item.a(ThumbnailRealm.fromModel(model.getWebLink()));
        }

        return model;
    }

    /**
     * Returns title, which fromModel fills with the category id.
     */
    @Override
    public String a() {
        return title;
    }

    @Override
    public void a(int order) {
        this.order = order;
    }

    @Override
    public void a(ThumbnailRealm thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setItems(RealmList items) {
        this.items = items;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int b() {
        return order;
    }

    @Override
    public void b(int version) {
        this.version = version;
    }

    public void setExtraItems(RealmList extraItems) {
        this.extraItems = extraItems;
    }

    @Override
    public void b(String subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public String c() {
        return subtitle;
    }

    @Override
    public void c(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    @Override
    public String d() {
        return iconUrl;
    }

    @Override
    public int e() {
        return version;
    }

    /**
     * Can be null on an object not built by fromModel, so toModel checks before iterating.
     */
    @Override
    public RealmList f() {
        return items;
    }

    @Override
    public RealmList g() {
        return extraItems;
    }

    @Override
    public ThumbnailRealm h() {
        return thumbnail;
    }
}
