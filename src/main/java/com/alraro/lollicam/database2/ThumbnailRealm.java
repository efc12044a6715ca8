package com.alraro.lollicam.database2;

import io.realm.RealmObject;
import io.realm.i;
import io.realm.internal.RealmObjectProxy;

import com.alraro.lollicam.models.CategoryModel;

/**
 * Stored form of a CategoryModel.WebLinkModel, with its fields kept under other names: name holds
 * text, url bgColor, md5 link, path linkType, size marketUrl.
 */
public class ThumbnailRealm extends RealmObject implements i {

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
     * model must be non-null; CategoryRealm.fromModel checks before calling.
     */
    public static ThumbnailRealm fromModel(CategoryModel.WebLinkModel model) {
        ThumbnailRealm item = new ThumbnailRealm();

        item.a(model.text);
        item.b(model.bgColor);
        item.c(model.link);
        item.d(model.linkType);
        item.e(model.marketUrl);

        return item;
    }

    @Override
    public String a() {
        return name;
    }

    @Override
    public void a(String name) {
        this.name = name;
    }

    @Override
    public String b() {
        return url;
    }

    @Override
    public void b(String url) {
        this.url = url;
    }

    @Override
    public String c() {
        return md5;
    }

    @Override
    public void c(String md5) {
        this.md5 = md5;
    }

    @Override
    public String d() {
        return path;
    }

    @Override
    public void d(String path) {
        this.path = path;
    }

    @Override
    public String e() {
        return size;
    }

    @Override
    public void e(String size) {
        this.size = size;
    }


}
