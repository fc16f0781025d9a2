package com.oblaro.inc.lagu.natal.popular;

/**
 * Download listener that passes its result on to showTrackInfo
 *
 */

final class Audio217155_AudioItemDownloadCallback implements DownloadListenerHost.Listener
{
	final Audio217155 audio;
	final AudioItem item;
	
	Audio217155_AudioItemDownloadCallback(Audio217155 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
		@Override
		public final void onDownloadError(String url, int errorCode)
		{
			// Only ERROR_CONNECTION and ERROR_NOT_STATUS_PAGE keep the stream URL in lastBad7Html. Other codes are ignored.
			switch (errorCode)
			{
			case DownloadListenerHost.ERROR_CONNECTION: // fall through
			case DownloadListenerHost.ERROR_NOT_STATUS_PAGE:
				audio.lastBad7Html = url;
				break;
			default:
				break;
			}
			
		}
		
		@Override
		public final void onDownloadResult(DownloadResult result)
		{
			audio.showTrackInfo(item, result);
		}
}
