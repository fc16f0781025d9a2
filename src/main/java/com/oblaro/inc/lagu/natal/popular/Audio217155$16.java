package com.oblaro.inc.lagu.natal.popular;

/**
 * Download listener that passes its result on to showTrackInfo
 *
 */

final class Audio217155$16 implements DownloadListenerHost.Listener
{
	final Audio217155 audio;
	final AudioItem item;
	
	Audio217155$16(Audio217155 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
		@Override
		public final void onDownloadError(String text, int code)
		{
			// Only codes -1 and -3 keep the text in lastBad7Html. Other codes are ignored.
			switch (code)
			{
			case -1: // fall through
			case -3:
				audio.lastBad7Html = text;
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
