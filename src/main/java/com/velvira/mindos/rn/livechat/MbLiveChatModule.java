/*
 * Bridges JS calls to a background chat service: startLiveChat reads status, state and stateCode
 * from the options map and, only when status is exactly "show", starts LiveChatService with state
 * and stateCode as intent extras, while stopLiveChat stops that same service. Both resolve.
 */
package com.velvira.mindos.rn.livechat;

import android.content.Intent;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

/**
 * * 继承自ReactContextBaseJavaModule，用于处理与原生代码交互的逻辑
 */
public class MbLiveChatModule extends ReactContextBaseJavaModule {

    /**
     * Option keys read by startLiveChat; a missing key falls back to an empty string for the text
     * values and to 0 for stateCode.
     */
    public static final String statusKey = "status";
    public static final String stateKey = "state";
    public static final String stateCodeKey = "stateCode";
    public MbLiveChatModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNLiveChat";
    }

    @ReactMethod
    public void startLiveChat(ReadableMap options, Promise promise) {
        String status = options.hasKey(statusKey) ? options.getString(statusKey) : "";
        int stateCode = options.hasKey(stateCodeKey) ? options.getInt(stateCodeKey) : 0;
        String state = options.hasKey(stateKey) ? options.getString(stateKey) : "";
        // Any other status, including a missing one that became an empty string, resolves before
        // the service is touched.
        if (!"show".equals(status)) {
            promise.resolve(null);
            return;
        }
        Intent intent = new Intent(getReactApplicationContext(), LiveChatService.class);
        intent.putExtra("state", state);
        intent.putExtra("stateCode", stateCode);
        getReactApplicationContext().startService(intent);
        promise.resolve(null);
    }

    @ReactMethod
    public void stopLiveChat(ReadableMap options, Promise promise) {
        Intent intent = new Intent(getReactApplicationContext(), LiveChatService.class);
        getReactApplicationContext().stopService(intent);
        promise.resolve(null);
    }
}
