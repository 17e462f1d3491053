package com.meltemex;

/**
 * Fills the info fields for one item once its track info arrives, then swaps dialog 3 for dialog
 * 2.
 */
final class Audioplayer_1621931224_4790c0d135$17 implements InfoCallback {
	final Audioplayer_1621931224_4790c0d135 this$0;
	final AudioItem val$item;

	Audioplayer_1621931224_4790c0d135$17(Audioplayer_1621931224_4790c0d135 audioplayer, AudioItem i1)
	{
		super();
		this$0 = audioplayer;
		val$item = i1;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		this$0.stopAnimation();
		this$0.infoTitle = val$item.title;
		// A null trackInfo sets empty strings, so values from an earlier item are not shown.
		if (trackInfo != null)
		{
			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
			this$0.infoYear = trackInfo.year;
		}
		else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		this$0.setInfoDialogHtml();
		this$0.infoLoaded = true;
		this$0.setDetailsBtnEnable();
		this$0.showDialog(2);
	}
}
