/*
 * Realm module passed to DatabaseManager.configure to define its schema's classes.
 */
package com.alraro.lollicam.database2;

import io.realm.annotations.RealmModule;

@RealmModule
public class ItemModule {
}
