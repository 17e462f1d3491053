package com.meltemex;

import android.widget.Toast;

final class Audioplayer_1621931224_4790c0d135$19 implements Runnable {
	final Audioplayer_1621931224_4790c0d135 this$0;

	Audioplayer_1621931224_4790c0d135$19(Audioplayer_1621931224_4790c0d135 audioplayer)
	{
		super();
		this$0 = audioplayer;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.stopAnimation();
		// The literal 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
