/* Stand-in for the WeChat open SDK (its AAR fails the JVM's verifier): a message to share. */
package com.tencent.mm.opensdk.modelmsg;

public class WXMediaMessage {
  public IMediaObject mediaObject;
  public String title;
  public String description;
  public byte[] thumbData;

  public WXMediaMessage() {}

  public WXMediaMessage(IMediaObject mediaObject) {
    this.mediaObject = mediaObject;
  }

  public interface IMediaObject {}
}
