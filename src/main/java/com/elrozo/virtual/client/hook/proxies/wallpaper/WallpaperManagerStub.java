/*
 * Replaces the binder that guest code gets for the "wallpaper" system service with a proxy built
 * from IWallpaperManager.Stub.asInterface. onBindMethods first lets the base class bind, then
 * installs an EmptyResultMethodProxy as the fallback for methods with no registered proxy. It then
 * registers a ResultStaticMethodProxy for each named method, each paired with a fixed value.
 */
package com.elrozo.virtual.client.hook.proxies.wallpaper;

import com.elrozo.virtual.client.hook.base.BinderInvocationProxy;
import com.elrozo.virtual.client.hook.base.EmptyResultMethodProxy;
import com.elrozo.virtual.client.hook.base.ResultStaticMethodProxy;

import mirror.android.app.IWallpaperManager;

public final class WallpaperManagerStub extends BinderInvocationProxy {
    public WallpaperManagerStub() {
        super(IWallpaperManager.Stub.asInterface, "wallpaper");
    }

    @Override
    protected void onBindMethods() {
        super.onBindMethods();
        // The fallback is set before the named proxies are added and covers every wallpaper method
        // not listed below.
        getInvocationStub().setFallbackMethodProxy(
                new EmptyResultMethodProxy("wallpaperFallback"));
        addMethodProxy(new ResultStaticMethodProxy("setWallpaper", null));
        addMethodProxy(new ResultStaticMethodProxy("setWallpaperComponent", null));
        addMethodProxy(new ResultStaticMethodProxy("setWallpaperComponentChecked", null));
        addMethodProxy(new ResultStaticMethodProxy("clearWallpaper", null));
        addMethodProxy(new ResultStaticMethodProxy("setDimensionHints", null));
        addMethodProxy(new ResultStaticMethodProxy("getWallpaper", null));
        addMethodProxy(new ResultStaticMethodProxy("getWallpaperInfo", null));
        addMethodProxy(new ResultStaticMethodProxy("getWallpaperInfoWithFlags", null));
        // Each value matches its method's return type: boolean false here, int 0 for the id and
        // size hints, and true for the two support and permission checks.
        addMethodProxy(new ResultStaticMethodProxy("hasNamedWallpaper", false));
        addMethodProxy(new ResultStaticMethodProxy("getWallpaperIdForUser", 0));
        addMethodProxy(new ResultStaticMethodProxy("getWidthHint", 0));
        addMethodProxy(new ResultStaticMethodProxy("getHeightHint", 0));
        addMethodProxy(new ResultStaticMethodProxy("isWallpaperSupported", true));
        addMethodProxy(new ResultStaticMethodProxy("isSetWallpaperAllowed", true));
    }
}
