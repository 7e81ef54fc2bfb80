/*
 * Entry point that takes JSON-encoded API call requests, decodes them into Spec.CallParams and
 * hands them to a MessageClient built around the caller's event receiver. A call can run with a
 * callback or synchronously, returning a JSON string; in both forms, any exception becomes a
 * failed Spec.Return instead of propagating to the caller. Argument decoding, disposal and the
 * serialize helper all go through the same client's proto object. Each engine adds itself to
 * VolcApiEnginePool when it is constructed.
 */
package com.volcengine.VolcApiEngine;

import android.content.Context;

import json.JsonUtil;

import com.volcengine.VolcApiEngine.logger.VolcLogger;
import com.volcengine.VolcApiEngine.runtime.MessageClient;
import com.volcengine.VolcApiEngine.runtime.SerializeHelper;
import com.volcengine.VolcApiEngine.runtime.Spec;

import java.util.Arrays;

public class VolcApiEngine {

  private static final VolcLogger logger =
      VolcLogger.getInstance();
  /**
   * Public so other code can reach the client and its proto directly; decodeArg, dispose and
   * getSerializeHelper all share this one instance.
   */
  public final MessageClient msgClient;
  private final Context context;
  private final IEventReceiver eventReceiver;

  public VolcApiEngine(Context context, IEventReceiver eventReceiver) {
    logger.info("[Engine] Initializing...");
    this.context = context;
    this.eventReceiver = eventReceiver;
    msgClient = new MessageClient(eventReceiver);
    VolcApiEnginePool.getInstance().addEngine(this);
    logger.info("[Engine] Initialization completed");
  }

  /**
   * Decode failures and dispatch failures both reach the callback as Spec.Return.fail; with a null
   * callback the failure is only logged.
   */
  public void callApi(String jsonString, CallApiCallback callback) {
    try {
      Spec.CallParams callParam =
          (Spec.CallParams) JsonUtil.fromJson(jsonString, Spec.CallParams.class);
      logger.info("[Engine] Decoded params: %s",
          callParam);

      msgClient.handleApiCall(callParam, callback);
    } catch (Exception e) {
      logger.error("[Engine] Exception in callApi: %s", e.getMessage());
      logger.error("[Engine] Stack trace: %s",
          Arrays.toString(e.getStackTrace()));

      if (callback != null) {
        callback.onReturn(Spec.Return.fail(e));
      }
    }
  }

  public Object decodeArg(Object arg) {
    logger.info("[Engine] Decoding arg: %s", arg);
    Object decodedArg =
        msgClient.proto.decodeArg(arg);
    logger.info("[Engine] Decoded result: %s", decodedArg);
    return decodedArg;
  }

  public void dispose() {
    logger.info("[Engine] Disposing");
    msgClient.proto.dispose();
    logger.info("[Engine] Disposed successfully");
  }

  public SerializeHelper getSerializeHelper() {
    logger.debug("[Engine] Getting serialize helper");
    return msgClient.proto.helper;
  }

  /**
   * Blocking counterpart of the callback form: returns the client's response string, or on any
   * exception the failed Return serialized with toJsonString, so callers get JSON back in both
   * cases.
   */
  public String callApi(String jsonString) {
    try {
      Spec.CallParams callParam =
          (Spec.CallParams) JsonUtil.fromJson(jsonString, Spec.CallParams.class);
      logger.info("[Engine] Decoded params: %s",
          callParam);

      String response = msgClient.handleApiCall(callParam);
      logger.info("[Engine] Response: %s", response);

      return response;
    } catch (Exception e) {
      logger.error("[Engine] Exception in callApi: %s", e.getMessage());
      logger.error("[Engine] Stack trace: %s",
          Arrays.toString(e.getStackTrace()));

      return Spec.Return.fail(e).toJsonString();
    }
  }

  /**
   * Receives the outcome of the callback form of callApi, including the failed Return built from a
   * caught exception.
   */
  public interface CallApiCallback {

    void onReturn(Spec.Return result);
  }
}
