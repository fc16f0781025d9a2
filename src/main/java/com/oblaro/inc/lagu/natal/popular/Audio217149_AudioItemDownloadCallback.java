/*
 * Relays one item's download outcome to its screen. A result goes to showTrackInfo together with
 * the item this callback was made for, and some failures leave their URL in lastHtml.
 */
package com.oblaro.inc.lagu.natal.popular;

final class Audio217149_AudioItemDownloadCallback
  implements DownloadListenerHost.Listener
{
  final Audio217149 activity;
  final AudioItem audioItem;
  
  Audio217149_AudioItemDownloadCallback(Audio217149 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onDownloadResult(DownloadResult result)
  {
    this.activity.showTrackInfo(this.audioItem, result);
  }
  
  @Override
  public final void onDownloadError(String url, int errorCode)
  {
    // Only ERROR_NOT_STATUS_PAGE and ERROR_CONNECTION store the stream URL in lastHtml; all others are ignored.
    switch (errorCode)
    {
    case DownloadListenerHost.ERROR_NOT_STATUS_PAGE: 
    case DownloadListenerHost.ERROR_CONNECTION: 
      // Overwrites any URL an earlier failure stored here; this callback never clears it.
      this.activity.lastHtml = url;
      break;
    default: 
      break;
    }
  }
}
