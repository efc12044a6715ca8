/*
 * Stores a category's web link as a Realm object, with fromModel and toModel copying the same five
 * fields in opposite directions. The Realm field names don't match what they hold: name holds the
 * link text, url the background color, md5 the link, path the link type and size the market URL.
 */
package com.alraro.lollicam.database2;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

import com.alraro.lollicam.models.CategoryModel;

public class ThumbnailRealm extends RealmObject {

    public String name;
    public String md5;
    public String path;
    public String size;
    public String url;

    public ThumbnailRealm() {
        // Set up Realm-managed proxy instances
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).i();
        }
    }

    /**
     * Returns an unmanaged object; CategoryRealm.fromModel calls this only when the model has a
     * web link.
     */
    public static ThumbnailRealm fromModel(CategoryModel.WebLinkModel model) {
        ThumbnailRealm item = new ThumbnailRealm();

        item.setName(model.text);
        item.setUrl(model.bgColor);
        item.setMd5(model.link);
        item.setPath(model.linkType);
        item.setSize(model.marketUrl);

        return item;
    }

    /**
     * Mirror of fromModel.
     */
    public static CategoryModel.WebLinkModel toModel(ThumbnailRealm item) {
        // The inverse of fromModel, with a new model filled field for field.
        CategoryModel.WebLinkModel model = new CategoryModel.WebLinkModel();

        model.text = item.getName();
        model.bgColor = item.getUrl();
        model.link = item.getMd5();
        model.linkType = item.getPath();
        model.marketUrl = item.getSize();

        return model;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }


}
