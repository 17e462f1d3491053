package com.meltemex;

/**
 * Fallback with no track info. Artist, album, year and comment are always empty.
 */
final class Audioplayer_1621931224_4790c0d135$18 implements Runnable {
	final Audioplayer_1621931224_4790c0d135 this$0;
	final AudioItem val$item;

	Audioplayer_1621931224_4790c0d135$18(Audioplayer_1621931224_4790c0d135 audioplayer, AudioItem i1)
	{
		super();
		this$0 = audioplayer;
		val$item = i1;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.stopAnimation();
		// The details button is updated here before infoLoaded is set, the reverse of the loaded
		// path.
		this$0.setDetailsBtnEnable();
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		this$0.setInfoDialogHtml();
		this$0.infoLoaded = true;
		this$0.showDialog(2);
	}
}
