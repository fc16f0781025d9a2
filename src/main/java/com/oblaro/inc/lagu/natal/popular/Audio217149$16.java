package com.oblaro.inc.lagu.natal.popular;

/**
 * Download callback for one audio item: a result opens that item's track info.
 */
final class Audio217149$16
  implements DownloadListenerHost.Listener
{
  final Audio217149 this$0;
  final AudioItem audioItem;
  
  Audio217149$16(Audio217149 paramAudio217149, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio217149;
    this.audioItem = paramAudioItem;
  }
  
  @Override
  public final void onDownloadResult(DownloadResult paramDownloadResult)
  {
    this.this$0.showTrackInfo(this.audioItem, paramDownloadResult);
  }
  
  @Override
  public final void onDownloadError(String paramString, int paramInt)
  {
    // Only statuses -3 and -1 store the text in lastHtml; all others are ignored.
    switch (paramInt)
    {
    case -3: 
    case -1: 
      this.this$0.lastHtml = paramString;
      break;
    default: 
      break;
    }
  }
}
