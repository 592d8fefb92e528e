/*
 * Plays a local video file full screen, with a media controller for playback controls, taking its
 * path from the launching Intent's "filePath" extra. onCreate sets the window flags and inflates
 * the layout. It starts playback if the file exists and shows a toast otherwise. It also wires a
 * return button that finishes the activity and a button that toggles orientation, keeping its
 * current state in that view's tag.
 */
package x1.Studio.Ali;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;

import x.p2p.cam.R;

public class RecordPlayer extends Activity
{

	// 接受控件
	private ImageView btnReturn;
	private ImageView btnScreenChange;// 转屏
	private VideoView video;
	// 接受Intent值
	private String filePath;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Window Win = getWindow();
		// 全屏
		Win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 不锁屏
		Win.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.record_player);

		// 接受控件
		this.btnReturn = this.findViewById(R.id.BtnReturn);
		this.btnScreenChange = this.findViewById(R.id.btnChangeScreen);
		this.video = this.findViewById(R.id.video);

		// 接受Intent值
		Intent intent = this.getIntent();
		// The extra must be present, because new File(null) throws NullPointerException before the
		// existence check can run.
		this.filePath = intent.getStringExtra("filePath");

		File file = new File(filePath);
		if (file.exists())
		{
			try
			{
				// Errors while attaching the controller or opening the path are only printed, so
				// the screen stays up without playback.
				MediaController mc = new MediaController(this);
				this.video.setMediaController(mc);
				this.video.setVideoPath(file.getAbsolutePath());

				this.video.start();
				this.video.requestFocus();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		} else
		{
			Toast.makeText(this, "file no found ", Toast.LENGTH_SHORT).show();
		}

		// 返回按钮
		this.btnReturn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				RecordPlayer.this.finish();
			}
		});

		// 屏幕切换：标签 1 为竖屏，2 为横屏
		this.btnScreenChange.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (v != null)
				{
					Object T = v.getTag();
					// A null tag (first press) or 1 switches to landscape and stores 2, and a tag
					// of 2 switches to portrait and stores 1, so successive presses go null→2→1→2;
					// any other tag value does nothing.
					if (T != null && !T.equals(1))
					{
						if (T.equals(2))
						{
							v.setTag(1);
							RecordPlayer.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}
					} else
					{
						v.setTag(2);
						RecordPlayer.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back finishes the activity, then still passes the event on to the default handler.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy()
	{
		// Only delegates to the superclass.
		super.onDestroy();
	}
}
