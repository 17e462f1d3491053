package com.meltemex;

/**
 * Callback for one item's download. Results go to handleDownload for that same item.
 */
final class Audioplayer_1621931224_4790c0d135$16 implements Downloader.DownloadCallback {
	final Audioplayer_1621931224_4790c0d135 this$0;
	final AudioItem val$item;

	Audioplayer_1621931224_4790c0d135$16(Audioplayer_1621931224_4790c0d135 audioplayer, AudioItem i1)
	{
		super();
		this$0 = audioplayer;
		val$item = i1;
	}

	@Override
	public final void onResult(DownloadResult result)
	{
		this$0.handleDownload(val$item, result);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 store the message. Any other error code is dropped.
		if (code == -3 || code == -1)
		{
			this$0.downloadError = message;
		}
	}
}
