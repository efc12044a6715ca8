/*
 * Stores a category as a Realm object and converts it to and from CategoryModel. Each content
 * entry is converted through ItemRealm and the web link through ThumbnailRealm. fromModel and
 * toModel pair the same model fields with the same Realm fields, so a round trip keeps the scalar
 * values, both item lists and the link. DatabaseManager builds these objects through fromModel
 * when it moves categories out of the SQL tables.
 */
package com.alraro.lollicam.database2;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

import com.alraro.lollicam.models.CategoryModel;

import java.util.ArrayList;
import java.util.List;

public class CategoryRealm extends RealmObject {

    /**
     * Holds the model's category id, not a display title; DatabaseManager.getCategoryByTitle
     * queries this field.
     */
    public String title;
    public String subtitle;
    public int version;
    public String iconUrl;
    public int order;
    public ThumbnailRealm thumbnail;
    /**
     * Filled from the model's items, while extraItems below is filled from its watermarks.
     */
    public RealmList<ItemRealm> items;
    public RealmList<ItemRealm> extraItems;

    /**
     * Plain instances built by fromModel skip the branch; only Realm-managed proxies take it.
     */
    public CategoryRealm() {
        // Set up Realm-managed proxy instances
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).i();
        }
    }

    /**
     * Builds an unmanaged object, so nothing is stored until a caller copies it into a Realm. The
     * model's category id, number, title, background color and price tier go into title, order,
     * subtitle, iconUrl and version.
     */
    public static CategoryRealm fromModel(CategoryModel model) {
        CategoryRealm item = new CategoryRealm();

        item.setTitle(model.getCategoryId());
        item.setOrder(model.getCategoryNo());
        item.setSubtitle(model.getTitle());
        item.setIconUrl(model.getBgColor());
        item.setVersion(model.getPriceTier());
        // Both lists are created even when the model has none, so a converted category carries
        // empty lists rather than null ones.
        item.setItems(new RealmList<ItemRealm>());

        if (model.getItems() != null) {
            for (com.alraro.lollicam.models.ContentItem contentItem : model.getItems()) {
                item.getItems().add(ItemRealm.fromModel(contentItem));
            }
        }

        item.setExtraItems(new RealmList<ItemRealm>());

        if (model.getWatermarks() != null) {
            for (com.alraro.lollicam.models.ContentItem contentItem : model.getWatermarks()) {
                item.getExtraItems().add(ItemRealm.fromModel(contentItem));
            }
        }

        // Without a web link the thumbnail stays null, and toModel then leaves the model's link
        // unset.
        if (model.getWebLink() != null) {
            item.setThumbnail(ThumbnailRealm.fromModel(model.getWebLink()));
        }

        return item;
    }

    /**
     * Reverses fromModel for the scalar fields, items, watermarks and web link. A null list on this
     * side gives an empty list in the model.
     */
    public static CategoryModel toModel(CategoryRealm item) {
        CategoryModel model = new CategoryModel();

        model.setCategoryId(item.getTitle());
        model.setCategoryNo(item.getOrder());
        model.setTitle(item.getSubtitle());
        model.setBgColor(item.getIconUrl());
        model.setPriceTier(item.getVersion());

        List<com.alraro.lollicam.models.ContentItem> items = new ArrayList<>();

        if (item.getItems() != null) {
            // getItems returns a raw RealmList, so this cast is needed to iterate typed elements.
            for (ItemRealm realmItem : (RealmList<ItemRealm>) item.getItems()) {
                items.add(ItemRealm.toModel(realmItem));
            }
        }

        model.setItems(items);

        List<com.alraro.lollicam.models.ContentItem> marks = new ArrayList<>();

        if (item.getExtraItems() != null) {
            for (ItemRealm realmItem : (RealmList<ItemRealm>) item.getExtraItems()) {
                marks.add(ItemRealm.toModel(realmItem));
            }
        }

        model.setWatermarks(marks);

        if (item.getThumbnail() != null) {
            model.setWebLink(ThumbnailRealm.toModel(item.getThumbnail()));
        }

        return model;
    }

    public String getTitle() {
        return title;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setThumbnail(ThumbnailRealm thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setItems(RealmList items) {
        this.items = items;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getOrder() {
        return order;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setExtraItems(RealmList extraItems) {
        this.extraItems = extraItems;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getVersion() {
        return version;
    }

    public RealmList getItems() {
        return items;
    }

    public RealmList getExtraItems() {
        return extraItems;
    }

    public ThumbnailRealm getThumbnail() {
        return thumbnail;
    }
}
