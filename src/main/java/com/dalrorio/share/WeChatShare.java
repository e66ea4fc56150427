/*
 * Creates an IWXAPI with a fixed app id and registers it at construction. Intents that come back
 * to the app can then be passed to handleIntent, which dispatches them to the given
 * IWXAPIEventHandler.
 */
package com.dalrorio.share;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatShare {
    private IWXAPI api;
    private Context context;

    public WeChatShare(Context context) {
        this.api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
        this.api.registerApp("YOUR_WECHAT_APP_ID");
        this.context = context;
    }

    public void handleIntent(Intent intent, IWXAPIEventHandler eventHandler) {
        this.api.handleIntent(intent, eventHandler);
    }
}
