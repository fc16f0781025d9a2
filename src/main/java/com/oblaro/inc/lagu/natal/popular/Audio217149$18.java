package com.oblaro.inc.lagu.natal.popular;

/**
 * Shows the info dialog using only the item's title and description. All other fields are blanked.
 */
final class Audio217149$18
  implements Runnable
{
  final Audio217149 this$0;
  final AudioItem audioItem;
  
  Audio217149$18(Audio217149 paramAudio217149, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio217149;
    this.audioItem = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.pendingTrackItem = null;
    this.this$0.trackInfoTitle = this.audioItem.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.audioItem.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
