/*
 * Plays back a recorded file from a camera device through a bound service and shows it full
 * screen. onCreate reads the device and file name from the intent, binds the service and starts a
 * background call task; that task waits for the connection and then asks the service for the file.
 * Packets arrive through the service callback and are queued from the first one carrying the
 * key-frame flag. That first queued packet sets up the decoder, an AVI recording kept by the
 * service, a rate display and a play thread; the play thread (run) decodes each packet and draws
 * it into the SurfaceView inside the rectangle that ScreenChange computes. A 20-second countdown
 * before the first packet, a 10-second gap between packets, and a size of -110 each end the
 * activity; onDestroy closes the call and unbinds the service.
 */
package x1.Studio.Ali;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.TextView;

import com.microembed.sccodec.MP4Muxer;
import com.microembed.sccodec.VideoDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import x.Studio.Kernel.SubThreadUncaughtExceptionHandler;
import x.p2p.cam.R;

import x1.Studio.Core.IServiceCall;
import x1.Studio.Core.IVideoServiceCallback;
import x1.Studio.Core.OnlineService;
import x1.Studio.Core.QueueOfVideoByte;
import x1.Studio.Core.Terminal;
import x1.Studio.Core.TerminalLan;
import x1.Studio.Core.Thumbnail;
import x1.oem.UI.xToast;

/**
 * The activity is both the Runnable for the play thread and the surface callback. Display, set
 * when the surface is created and cleared when it is destroyed, gates all drawing in run.
 */
public class RecordVideo extends Activity implements Runnable, SurfaceHolder.Callback {
	/**
	 * @Fields Left : Video左偏移量
	 */
	private int Left;
	/**
	 * @Fields Top : Video上偏移量
	 */
	private int Top;
	/**
	 * @Fields Width : 屏幕宽度
	 */
	private int Width;
	/**
	 * @Fields Height : 屏幕高度
	 */
	private int Height;
	/**
	 * @Fields VideoSurfaceView : Video控件
	 */
	private SurfaceView VideoSurfaceView;
	/**
	 * @Fields VideoSurfaceViewHolder : VideoHolder
	 */
	private SurfaceHolder VideoSurfaceViewHolder;
	private GestureDetector VideoGestureDetector;
	/**
	 * @Description : (生命周期函数)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window Win = getWindow();
		Win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Win.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The layout must be set before findById and initView look up their views.
		setContentView(R.layout.record_fx);
		streamFlag = getSharedPreferences("streamFlag", Context.MODE_PRIVATE);
		findById();
		initView();
		// The countdown thread starts before the call so that its 20-second limit also covers
		// binding and connecting.
		new Thread(new timeOutThread()).start();
		callTask = new CallAsyncTask();
		// execute() passes no arguments, so the branch in doInBackground that closes a previous
		// call and clears the screen is skipped.
		callTask.execute();
		VideoSurfaceView.requestFocus();
		this.setVolumeControlStream(AudioManager.STREAM_SYSTEM);
	}

	/**
	 * Reads the playback request from the intent, wires the two buttons, resolves the device as
	 * either an online Terminal or a TerminalLan, binds the service and records the screen size
	 * that ScreenChange uses.
	 */
	private void initView() {
		IsReplay = getIntent().getBooleanExtra("isReplay", false);
		fileName = getIntent().getStringExtra("filename");
		ImageButton ControlBtn = findViewById(R.id.BtnScreenChange);
		ControlBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v != null) {
					Object T = v.getTag();
					// Tag cycling for the orientation button: a null tag or a tag of 1 switches to
					// landscape and stores 2; a tag of 2 switches to portrait and stores 1; any
					// other tag does nothing.
					if (T != null && !T.equals(1)) {
						if (T.equals(2)) {
							v.setTag(1);
							IsLandScape = false;
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}
					} else {
						v.setTag(2);
						IsLandScape = true;
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
				}
			}
		});

		ControlBtn = findViewById(R.id.BtnReturn);
		ControlBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowCloseDialog();
			}
		});
		if (TerminalFromList != null) {
			TerminalFromList = null;
		} else if (TerminalLanFromList != null) {
			TerminalLanFromList = null;
		}
		try {
			// NetType, which defaults to true, chooses which class the same serializable extra is
			// cast to.
			IsOnline = getIntent().getBooleanExtra("NetType", true);
			if (IsOnline) {
				TerminalFromList = (Terminal) getIntent().getSerializableExtra(
					"terminal@mail.example");
			} else {
				TerminalLanFromList = (TerminalLan) getIntent()
					.getSerializableExtra("terminal@mail.example");
			}
			TextView t = findViewById(R.id.tvName);
			if (t != null) {
				if (TerminalFromList != null) {
					t.setText(TerminalFromList.getName());
				} else if (TerminalLanFromList != null) {
					t.setText(TerminalLanFromList.Id);
				}
			}
		} catch (Exception e) {
			// A failed cast or lookup leaves both device fields null, so the call task later finds
			// no device and places no call.
			TerminalFromList = null;
			TerminalLanFromList = null;
		}
		if (IsOnline) {
			if (TerminalFromList != null) {
				DevId = TerminalFromList.getDevId();
				Channel = TerminalFromList.getChannel();
				DevAudioType = TerminalFromList.getAudioType();
			}
		} else {
			if (TerminalLanFromList != null) {
				// On the LAN path DevId holds the LAN Id, which is used for thumbnails and
				// closing; HKID is the value passed to CallLanSdVideo.
				DevId = null;
				Channel = TerminalLanFromList.getChannel();
				HKID = TerminalLanFromList.HKID;
				DevId = TerminalLanFromList.Id;
				DevAudioType = TerminalLanFromList.getAudioType();
			}
			// The waiting dialog is shown only on the LAN path and is dismissed by InitPlayer when
			// the first video packet arrives.
			if (progressDialog == null) {
				String VideoCallingText = "";
				if (TerminalFromList != null) {
					VideoCallingText = String.format(
						this.getResources().getString(R.string.str_Video_Calling),
						TerminalFromList.getName());
				} else {
					VideoCallingText = this.getResources().getString(
						R.string.str_Video_Calling2);
				}
				progressDialog = ProgressDialog.show(this, "", VideoCallingText);
				progressDialog.setOnKeyListener(new OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							ShowCloseDialog();
						}
						// Returning true consumes every key while the dialog is up, so Back brings
						// up the close prompt instead of dismissing the dialog.
						return true;
					}
				});
			}
		}
		// Binding only starts the connection; ServiceCall stays null until onServiceConnected
		// runs, which is why the call task polls for it.
		bindService(new Intent(OnlineService.class.getName()), serviceConnection,
			Context.BIND_AUTO_CREATE);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The pixel size of the whole display is the canvas area that ScreenChange fits the frame
		// into.
		Width = dm.widthPixels;
		Height = dm.heightPixels;
		VideoSurfaceView = findViewById(R.id.SubVideo);
		VideoSurfaceViewHolder = VideoSurfaceView.getHolder();
		VideoSurfaceViewHolder.addCallback(this);
		VideoSurfaceView.setEnabled(false);
	}

	private void findById() {
		rateView = this.findViewById(R.id.rateView);
	}

	class showPtzArrowThread extends Thread {
		@Override
		public void run() {
		}
	}

	/**
	 * @Title : onKeyUp
	 * @Description : 按键弹起的事件
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Consumes every key release, so the framework's default release handling never runs for
		// this screen.
		return true;
	}

	/**
	 * @Title : onKeyDown
	 * @Description : 按键按下的事件
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the close prompt instead of finishing at once; Search and Home are only
		// logged and consumed. Every other key, volume-up included, goes to the default handler.
		boolean v = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// Volume-up runs the default handling first, then tells the service, while it is
			// connected, about the volume change.
			v = super.onKeyDown(keyCode, event);
			if (ServiceCall != null) {
				ServiceCall.VolumeChanged();
			}
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH
			|| keyCode == KeyEvent.KEYCODE_HOME) {
			Log.e(tag, "Home key down");
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			ShowCloseDialog();
		} else {
			v = super.onKeyDown(keyCode, event);
		}
		return v;
	}

	/**
	 * @Title : ShowCloseDialog
	 * @Description : 显示关闭确认对话框
	 */
	private void ShowCloseDialog() {
		// The dialog is built once and reused. UnexpectedlyStop sets it to null after dismissing
		// it, which forces a rebuild on the next call.
		if (CloseDialog == null) {
			CloseDialog = new AlertDialog.Builder(this).setMessage(R.string.str_Close_Dialog_Back)
				.setPositiveButton(R.string.str_Sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Setting isUserClose stops the -110 end-of-data packet from calling
						// finish a second time while this finish is in progress.
						isUserClose = true;
						finish();
					}
				}).setNegativeButton(R.string.str_Cancel, null).create();
		}
		if (!CloseDialog.isShowing()) {
			CloseDialog.show();
		}
	}

	/**
	 * @Fields tag : 日记的Tag
	 */
	private final String tag = "Video";
	/**
	 * @Fields ServiceCall : Service接口对象
	 */
	private IServiceCall ServiceCall;
	/**
	 * @Fields CallId : 呼叫ID
	 */
	private String CallId;

	/**
	 * @Fields ServiceConnection : Service连接事件对象
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				// The cast works only when the binder implements IServiceCall. Any failure leaves
				// ServiceCall null, and code that needs the service checks it or waits for it.
				ServiceCall = (IServiceCall) service;
				ServiceCall.registerCallback(CallbackForVideo);
			} catch (Exception ex) {
				ServiceCall = null;
				if (ex instanceof RemoteException) {
					Log.i(tag, "Service can't registerCallback");
				} else {
					Log.i(tag, "Service can't connected");
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(tag, "Service Disconnected");
			ServiceCall = null;
		}
	};

	/**
	 * Places the playback request in the background. IsDone is the handshake flag:
	 * GetDoInviteCallback sets it, the online path sleeps until it is set, and UnexpectedlyStop
	 * cancels the task only while it is still false.
	 */
	private class CallAsyncTask extends AsyncTask<Integer, Integer, String> {
		public boolean IsDone = false;

		@Override
		protected String doInBackground(Integer... params) {
			String returnValue = "";
			try {
				if (params != null && params.length > 0) {
					// An argument of 1 first closes the current call with the matching online or
					// LAN method, clears the screen and waits 3 seconds before requesting again.
					if (params[0] == 1) {
						if (IsOnline) {
							ServiceCall.CloseVideo(TerminalFromList.getDevId(),
								CallId);
						} else {
							ServiceCall.CloseVideoLan(CallId);
						}
					}
					ClearScreenForCall();
					Thread.sleep(3000);
				}
				Thread.sleep(800);
				// A service that connects later than that is waited for, until the screen stops.
				while (ServiceCall == null && !VideoStopped) {
					Thread.sleep(200);
				}
				// Clears the queue and blanks the surface so that nothing from before shows up
				// ahead of the requested file.
				ClearScreenForCall();
				if (IsOnline) {
					if (TerminalFromList != null) {
						TerminalFromList.getTypeStringForCall();
						if (TerminalFromList.IsSupportAudio()) {
							returnValue = "1";
						}
						if (ServiceCall != null) {
							ServiceCall.ReSdDataServer();
							Log.i(tag, "Call:" + DevId + "," + fileName + "," + 0);
							// Requests the recorded file by device id and file name. The returned
							// CallId is what CloseVideo and CloseVideoLan later use in onDestroy.
							CallId = ServiceCall.CallSdVideo(DevId, fileName, 0);
							// A cancel(true) from UnexpectedlyStop interrupts this sleep; the
							// InterruptedException then lands in the catch below and ends the
							// task.
							while (!IsDone) {
								Thread.sleep(200);
							}
						}
					}
				} else {
					if (TerminalLanFromList != null) {
						if (TerminalLanFromList.IsSupportAudio()) {
							returnValue = "1";
						}
						if (ServiceCall != null) {
							ServiceCall.ReSdDataServer();
							CallId = ServiceCall.CallLanSdVideo(HKID, fileName, 0);
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return returnValue;
		}

		@Override
		protected void onPostExecute(String result) {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	private CallAsyncTask callTask;

	/**
	 * @Fields CallbackForVideo : Service回调接口对象
	 */
	private IVideoServiceCallback CallbackForVideo = new IVideoServiceCallback.Stub() {
		@Override
		public void GetDoInviteCallback(int iType, boolean iTag, String DevId,
																		int result) throws RemoteException {
			Log.i(tag, "GetDoInviteCallback:" + iTag);
			if (callTask != null) {
				callTask.IsDone = true;
			}
			// An accepted invite registers this session for data from the video server. A rejected
			// one ends the activity.
			if (iTag) {
				if (IsChannelChange) {
					IsChannelChange = false;
				}
				ServiceCall.RegionVideoDataServer();
			} else {
				finish();
			}
		}

		@Override
		public void GetDataCallback(String CallId, int Size, byte[] MyBuf,
																int Encode, int Resolution, int IFrame, int TurnType, int Time)
			throws RemoteException {

		}

		@Override
		public void TerminalOfflineCallBack(String DevId) {
			// Only the online device shown here counts; offline notices for other devices, and all
			// of them in LAN mode, are ignored.
			if (IsOnline && TerminalFromList.getDevId().equals(DevId)) {
				finish();
			}
		}

		@Override
		public void Disconnection() throws RemoteException {
			finish();
		}

		@Override
		public void GetDoAudioInviteCallback(boolean iTag, String DevId)
			throws RemoteException {
			if (iTag) {
				int i = ServiceCall.RegionAudioDataServer();
				Log.i(tag, "语音回调注册:" + i);
			}
		}

		@Override
		public void AudioSayCallback(boolean iTag, String DevId)
			throws RemoteException {
			Log.i(tag, DevId + "," + "Say," + iTag);
		}

		@Override
		public void LoggedInElsewhere() throws RemoteException {
			finish();
		}

		@Override
		public void GetSdDataCallback(int Size, byte[] MyBuf, int Encode, int Resolution,
																	int IFrame, int Time) throws RemoteException {
			// Each packet re-arms a 10-second watchdog. If no packet arrives within 10 seconds,
			// message 2 reaches showRateHandler and finishes the activity.
			showRateHandler.removeMessages(2);
			showRateHandler.sendEmptyMessageDelayed(2, 10000);
			// A size of -110 ends playback unless the user has already confirmed closing.
			if (Size == -110 && !isUserClose) {
				finish();
			}
			// Packets are dropped until the first one flagged IFrame == 2; after that mIFrame
			// stays 1 and every packet is queued.
			if (IFrame == 2) {
				mIFrame = 1;
			}
			if (mIFrame == 1) {
				if (MyBuf != null) {
					// rateSize adds up the received bytes; showRateHandler turns the total into
					// KBps every 3 seconds and resets it.
					rateSize += MyBuf.length;
					VideoQueue.add(MyBuf);
					// On the first queued packet the queue is cut back to that packet alone and
					// the player is set up from its encode and resolution codes. VideoInited then
					// prevents a second setup.
					if (!VideoInited) {
						VideoQueue.clear();
						VideoQueue.add(MyBuf);
						InitPlayer(Encode, Resolution, TurnType);
					}
				}
				if (!Display) {
					Display = true;
				}
			}
		}
	};
	/**
	 * @Fields VideoQueue : Video队列
	 */
	private QueueOfVideoByte VideoQueue = new QueueOfVideoByte();
	/**
	 * @Fields IsLostForVideoQueue : 是否丢包
	 */
	private boolean IsLostForVideoQueue = false;
	/**
	 * @Fields videoDecoder : 视频解码器
	 */
	private VideoDecoder videoDecoder = new VideoDecoder();
	/**
	 * @Fields VideoInited : 视频是否初始化
	 */
	private boolean VideoInited = false;
	/**
	 * @Fields VideoStopped : 视频是否停止
	 */
	private boolean VideoStopped = false;
	/**
	 * @Fields Encode : 编码
	 */
	private int Encode = -1;
	/**
	 * @Fields VideoFrameWidth : 视频帧宽度
	 */
	private int VideoFrameWidth = -1;
	/**
	 * @Fields VideoFrameHeight : 视频帧高度
	 */
	private int VideoFrameHeight = -1;
	/**
	 * @Fields TurnType : 转向类型
	 */
	private int TurnType = -1;
	/**
	 * @Fields IsHideUIOfUpdateUIOfControlBar : 标示是否可以显示ControlBar
	 */
	private boolean IsHideUIOfUpdateUIOfControlBar = false;
	/**
	 * @Fields IsHideBar : 是否隐藏Bar
	 */
	private boolean IsHideBar = false;
	private boolean IsPresetCall = true;
	/**
	 * @Fields IsReplay : 是否是回放
	 */
	private boolean IsReplay = false;
	/**
	 * @Fields IsLandScape : 是否是横屏
	 */
	private boolean IsLandScape = false;
	/**
	 * @Fields IsChangeResolution : 是否更换分辨率
	 */
	private boolean IsChangeResolution = false;
	/**
	 * @Fields isUserClose : 是否是用户关闭
	 */
	private boolean isUserClose = false;
	/**
	 * @Fields rate : 缩放比例
	 */
	private float rate = 1f;
	/**
	 * @Fields oldRate : 之前的缩放比例
	 */
	private float oldRate = 1f;
	private Point point = new Point();
	/**
	 * @Fields zoomLeft : 缩放的左端
	 */
	private int zoomLeft;
	/**
	 * @Fields zoomTop : 缩放的顶端
	 */
	private int zoomTop;
	/**
	 * @Fields zoomRight : 缩放的右端
	 */
	private int zoomRight;
	/**
	 * @Fields zoomBottom : 缩放的底端
	 */
	private int zoomBottom;
	/**
	 * @Fields offsetX : X坐标偏移量
	 */
	private int offsetX = 0;
	/**
	 * @Fields offsetY : Y坐标偏移量
	 */
	private int offsetY = 0;
	/**
	 * @Fields newLineDistance : 滑动新的距离
	 */
	private float newLineDistance;
	/**
	 * @Fields oldLineDistance : 旧滑动距离
	 */
	private float oldLineDistance;
	/**
	 * @Fields _x1 : 向量
	 */
	private float _x1;
	/**
	 * @Fields _y1 : 向量
	 */
	private float _y1;
	/**
	 * @Fields canDrag :是否可以拖动
	 */
	private boolean canDrag = false;
	/**
	 * @Fields doDrag :是否正在拖动
	 */
	private boolean doDrag = false;
	/**
	 * @Fields isFirst :是否首次点击
	 */
	private boolean isFirst = true;
	private boolean isFirstZoom = false;
	/**
	 * @Fields VideoBit : 视频位图
	 */
	private Bitmap VideoBit;
	/**
	 * @Fields DataBuf : 视频数据
	 */
	private byte[] DataBuf = null;
	/**
	 * @Fields CaptureThumbnailThread : 缩略图截取线程
	 */
	private Thread CaptureThumbnailThread;
	private Thread RecordVideoThread;
	/**
	 * @Fields TerminalFromList : 终端对象
	 */
	private Terminal TerminalFromList = null;
	/**
	 * @Fields TerminalLanFromList :局域网对象
	 */
	private TerminalLan TerminalLanFromList = null;
	/**
	 * @Fields matrix :矩阵
	 */
	private Matrix matrix = new Matrix();
	/**
	 * @Fields RectOfScale :绘制的目标区域
	 */
	private RectF RectOfScale;
	/**
	 * @Fields RectOfRegion :绘制的源区域
	 */
	private Rect RectOfRegion;
	/**
	 * @Fields Display :是否显示
	 */
	public boolean Display = false;
	/**
	 * @Fields g_hkmp4 :HKMP4对象
	 */
	private MP4Muxer g_hkmp4;
	/**
	 * @Fields DevId : 设备ID
	 */
	private String DevId = null;
	/**
	 * @Fields DevAudioType : 设备音频类型
	 */
	private String DevAudioType = null;

	/**
	 * @Description : 摄影机频道
	 */
	private int Channel = 0;
	/**
	 * @Fields HKID : 局域网ID
	 */
	private int HKID = 0;
	/**
	 * @Fields DecodedTime : 解码耗时
	 */
	private long DecodedTime = 0L;
	/**
	 * @Fields mPixel : 解码后的像素数据
	 */
	private byte[] mPixel;
	/**
	 * @Fields mPixelSize : 数据尺寸
	 */
	private int mPixelSize;
	/**
	 * @Fields buffer : 视频数据包
	 */
	private ByteBuffer buffer;
	/**
	 * @Fields decoderType : 解码类型
	 */
	private int decoderType;
	/**
	 * @Fields ENCODE_MP4 : MP4编码标识
	 */
	public static final int ENCODE_MP4 = 1002;
	/**
	 * @Fields ENCODE_H264 : H264编码标识
	 */
	public static final int ENCODE_H264 = 10;
	/**
	 * @Fields progressDialog : 等待对话框
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * @Fields IsOnline : 是否在线（个人定义）
	 */
	private boolean IsOnline;
	/**
	 * @Fields CloseDialog :关闭Dialog
	 */
	private Dialog CloseDialog = null;
	/**
	 * @Fields InfoBarAnimation : 信息动画
	 */
	private Animation InfoBarAnimation;
	/**
	 * @Fields ConbarAnimation : 控件动画
	 */
	private Animation ConbarAnimation;
	/**
	 * @Fields streamFlag :流标志位
	 */
	private SharedPreferences streamFlag = null;
	/**
	 * @Fields Info : 消息
	 */
	private String Info;
	int gIFrame;
	int mIFrame;
	/**
	 * @Fields IsChannelChange :是否切换频道
	 */
	private boolean IsChannelChange = false;
	/**
	 * @Fields IsListen : 是否监听
	 */
	private boolean IsListen = false;
	/**
	 * @Fields IsSay : 是否是说话
	 */
	private boolean IsSay = false;

	final private long errorSleepNumber = 200;

	/**
	 * @Title : InitPlayer
	 * @Description : 初始化播放器
	 * @param Encode :
	 *          编码
	 * @param Resolution
	 *          :解析度
	 * @param TurnType
	 *          :转向类型
	 */
	private void InitPlayer(int Encode, int Resolution, int TurnType) {
		Log.i(tag, "InitPlayer");
		new Thread(new rateThread()).start();
		// Setting isTimeOut stops timeOutThread and its 20-second countdown; the rate thread
		// started above posts every 3 seconds until showRate is cleared.
		isTimeOut = true;
		// sbType is the stream type later passed to the MP4 muxer in StartRecord: 1 for encode
		// code 1, 0 for every other code.
		switch (Encode) {
			case 1: {
				sbType = 1;
				break;
			}
			default: {
				sbType = 0;
				break;
			}
		}
		switch (Resolution) {
			case 1: {
				VideoFrameWidth = 320;
				VideoFrameHeight = 180;
				break;
			}
			case 2: {
				VideoFrameWidth = 352;
				VideoFrameHeight = 288;
				break;
			}
			case 3: {
				VideoFrameWidth = 320;
				VideoFrameHeight = 240;
				break;
			}
			case 4: {
				VideoFrameWidth = 640;
				VideoFrameHeight = 360;
				break;
			}
			case 5: {
				VideoFrameWidth = 640;
				VideoFrameHeight = 480;
				break;
			}
			case 6: {
				VideoFrameWidth = 704;
				VideoFrameHeight = 480;
				break;
			}
			case 7: {
				VideoFrameWidth = 704;
				VideoFrameHeight = 576;
				break;
			}

			case 8: {
				VideoFrameWidth = 1024;
				VideoFrameHeight = 768;
				break;
			}
			case 9: {
				VideoFrameWidth = 1280;
				VideoFrameHeight = 720;
				break;
			}
			case 10: {
				VideoFrameWidth = 1280;
				VideoFrameHeight = 1024;
				break;
			}
			// An unknown resolution code falls back to a size chosen by the encode code. For
			// example, encode 4 with resolution 0 gives 1280x720, and encode 2 with resolution 0
			// gives 640x480.
			default: {
				if (Encode == 5 || Encode == 4) {
					VideoFrameWidth = 1280;
					VideoFrameHeight = 720;
				} else {
					VideoFrameWidth = 640;
					VideoFrameHeight = 480;
				}
				break;
			}
		}

		// Encode codes 4, 5 and any unlisted code use decoderType 2 with the H264 marker. Code 1
		// uses type 3 and code 2 uses type 4, both with the MP4 marker.
		if (Encode == 5 || Encode == 4) {
			decoderType = 2;
			this.Encode = ENCODE_H264;// 10
		} else if (Encode == 1) {
			decoderType = 3;
			this.Encode = ENCODE_MP4;// 1002
		} else if (Encode == 2) {
			decoderType = 4;
			this.Encode = ENCODE_MP4;// 1002
		} else {
			decoderType = 2;
			this.Encode = ENCODE_H264;
		}
		Log.i(tag, decoderType + "..." + VideoFrameWidth + " " + VideoFrameHeight);
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
		videoDecoder.init(decoderType, 4, VideoFrameWidth, VideoFrameHeight);
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String filePath = Global.GetRecordVideoFilePath() + date;
		Global.CheckDir(filePath);
		// The AVI file goes into a folder named after today's date, and its name is the requested
		// file name with "mp4" and "hkv" replaced by "avi". For example, clip.hkv becomes
		// clip.avi.
		ServiceCall.initAviRecord(0, 15, VideoFrameWidth, VideoFrameHeight, 4, filePath, fileName.replace("mp4", "avi").replace("hkv", "avi"));

		if (this.Encode > -1 && VideoFrameWidth > -1 && VideoFrameHeight > -1) {
			VideoInited = true;
			this.TurnType = TurnType;
			// The buffer holds 3 bytes per pixel: 640x480 gives 921600 bytes. copyPixelsFromBuffer
			// reads the RGB_565 bitmap's 2 bytes per pixel from the start of it.
			mPixelSize = VideoFrameWidth * VideoFrameHeight * 3;
			mPixel = new byte[mPixelSize];
			for (int i = 0; i < mPixel.length; i++) {
				mPixel[i] = 0;
			}
			buffer = ByteBuffer.wrap(mPixel);
			VideoBit = Bitmap.createBitmap(VideoFrameWidth, VideoFrameHeight,
				Bitmap.Config.RGB_565);
			matrix.reset();
			// Mode 0 or 3 only computes the layout without drawing. Portrait is chosen when the
			// display is narrower than it is tall.
			ScreenChange(Width < Height ? 0 : 3);
			if (HintPaint == null) {
				HintPaint = new Paint();
				HintPaint.setAntiAlias(true);
				HintPaint.setColor(Color.YELLOW);
				HintPaint.setTextSize(13);
			}
			PlayVideo();
		} else {
			StopVideo();
		}
	}

	private Paint HintPaint = null;

	/**
	 * @Title : CaptureThumbnail
	 * @Description : 视频截图
	 */
	private void CaptureThumbnail() {
		// The thread is created at most once. Every 5 seconds, until the video stops or the thread
		// is interrupted, it copies the current frame and stores it as the device thumbnail.
		if (CaptureThumbnailThread == null) {
			CaptureThumbnailThread = new Thread() {
				@Override
				public void run() {
					Bitmap VideoBitmap = null;
					try {
						while (!VideoStopped) {
							Thread.sleep(5000);
							if (VideoBit != null) {
								VideoBitmap = Bitmap.createBitmap(VideoBit);
								CaptureThumbnail(VideoBitmap);
								if (VideoBitmap != null && !VideoBitmap.isRecycled()) {
									VideoBitmap.recycle();
								}
							}
							if (isInterrupted()) {
								break;
							}
						}
					} catch (InterruptedException e) {
						Log.e(tag, "CaptureThumbnail Thread Is Error");
					} finally {
						System.gc();
					}
				}
			};
			CaptureThumbnailThread.setUncaughtExceptionHandler(new SubThreadUncaughtExceptionHandler());
			CaptureThumbnailThread.start();
		}
	}

	/**
	 * @Title : CaptureThumbnail
	 * @Description : 视频截图
	 * @param SourceBitmap : 资源位图
	 */
	private void CaptureThumbnail(Bitmap SourceBitmap) {
		String Id;
		if (IsOnline) {
			Id = DevId;
		} else {
			Id = TerminalLanFromList.Id;
		}
		if (SourceBitmap != null && Id != null) {
			Bitmap TargetBitmap = Bitmap.createBitmap(SourceBitmap);
			Thumbnail Operator = new Thumbnail(RecordVideo.this);
			try {
				Operator.Set(Id, TargetBitmap);
			} catch (Exception ex) {
				Log.e(tag, "CaptureThumbnail is Error");
			} finally {
				if (TargetBitmap != null && !TargetBitmap.isRecycled()) {
					TargetBitmap.recycle();
				}
				System.gc();
			}
		}
	}

	/**
	 * @Title : ScreenChange
	 * @Description : 切换屏幕
	 * @param i :屏幕模式(0、1为竖屏，2、3为横屏；1、2时立即重绘)
	 */
	private void ScreenChange(int i) {
		boolean IsNeedDraw = false;
		if (i == 1 || i == 0) {
			double Coefficient = (double) Width / VideoFrameWidth;
			Left = 0;
			int thisBottom = (int) (Coefficient * VideoFrameHeight);
			Top = (Height - thisBottom) / 2;
			thisBottom += Top;
			// A null source region makes drawBitmap draw the whole bitmap into RectOfScale.
			RectOfRegion = null;
			RectOfScale = new RectF(Left, Top, Width, thisBottom);
			zoomLeft = (int) RectOfScale.left;
			zoomRight = (int) RectOfScale.right;
			zoomTop = (int) RectOfScale.top;
			zoomBottom = (int) RectOfScale.bottom;
			if (i == 1) {
				IsNeedDraw = true;
			}
		} else if (i == 2 || i == 3) {
			Top = 0;
			Left = (Width - VideoFrameWidth) / 2;
			int myWidth = (int) (VideoFrameWidth * ((double) Height / VideoFrameHeight));
			Left = (Width - myWidth) / 2;
			RectOfRegion = null;
			RectOfScale = new RectF(Left, Top, Left + myWidth, Height);
			zoomLeft = (int) RectOfScale.left;
			zoomRight = (int) RectOfScale.right;
			zoomTop = (int) RectOfScale.top;
			zoomBottom = (int) RectOfScale.bottom;
			if (i == 2) {
				IsNeedDraw = true;
			}
		}
		// Modes 1 and 2 redraw at once, but only while the surface exists, because lockCanvas
		// needs a live surface.
		if (IsNeedDraw && Display) {
			Canvas canvas = VideoSurfaceViewHolder.lockCanvas(null);
			canvas.drawColor(Color.BLACK);
			if (VideoBit != null) {
				canvas.drawBitmap(VideoBit, RectOfRegion, RectOfScale, null);
			}
			VideoSurfaceViewHolder.unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * @Title : onConfigurationChanged
	 * @Description : 改变配置方法(切换横竖屏使用)
	 */
	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		// The display size is read again because width and height swap after a rotation.
		// ScreenChange then recomputes the layout for the new orientation and redraws.
		super.onConfigurationChanged(newConfig);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Width = dm.widthPixels;
		Height = dm.heightPixels;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.e(tag, "当前屏幕为横屏");
			IsLandScape = true;
			ScreenChange(2);
		} else {
			Log.e(tag, "当前屏幕为竖屏");
			IsLandScape = false;
			ScreenChange(1);
		}
	}

	/**
	 * @Title : StopVideo
	 * @Description : 停止视频
	 */
	private void StopVideo() {
		// VideoStopped ends the play loop, the thumbnail loop and the call task's wait. The pixel
		// buffers and the bitmap are released after it.
		VideoStopped = true;
		mPixel = null;
		buffer = null;
		if (VideoBit != null) {
			if (!VideoBit.isRecycled()) {
				VideoBit.recycle();
			}
			VideoBit = null;
		}
		VideoQueue.clear();
	}

	/**
	 * @Description : (生命周期函数)
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saving state counts as leaving, so playback stops and the activity finishes.
		UnexpectedlyStop();
	}

	@Override
	public void onStop() {
		super.onStop();
		// onStop stops playback and the timers but does not call finish.
		UnexpectedlyStop(true);
	}

	/**
	 * @Title : UnexpectedlyStop
	 * @Description : 停止播放并关闭对话框，然后结束界面
	 */
	private void UnexpectedlyStop() {
		UnexpectedlyStop(false);
	}

	/**
	 * @Description : isFinish 为true时不调用finish()
	 */
	private void UnexpectedlyStop(boolean isFinish) {
		// These three flags end the play loop, the rate thread and the countdown thread.
		VideoStopped = true;
		showRate = false;
		isTimeOut = true;
		if (ServiceCall != null) {
			if (callTask != null && !callTask.IsDone) {
				if (!callTask.isCancelled()) {
					callTask.cancel(true);
				}
			}
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			}
			if (CloseDialog != null && CloseDialog.isShowing()) {
				CloseDialog.dismiss();
				CloseDialog = null;
			}
		}
		if (!isFinish) {
			try {
				finish();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * @Description : 销毁(non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// An open MP4 recording is closed first, then the service's AVI recording. The pending
		// watchdog message is removed so that it cannot call finish during teardown.
		if(isRecord){
			g_hkmp4.close();
		}
		if (ServiceCall != null) {
			ServiceCall.closeAviRecordAudio();
		}
		showRateHandler.removeMessages(2);
		if (ServiceCall != null) {
			// The call is closed with the method that matches how it was placed, using the CallId
			// stored by the call task.
			if (!IsOnline) {
				ServiceCall.CloseVideoLan(CallId);
			} else {
				ServiceCall.CloseVideo(DevId, CallId);
			}
			// The callback is unregistered only when the binding succeeded; the service is
			// unbound either way.
			ServiceCall.unregisterCallback(CallbackForVideo);
		}
		if (serviceConnection != null) {
			unbindService(serviceConnection);
		}
		super.onDestroy();
		System.gc();
	}

	/**
	 * @Title : surfaceChanged
	 * @Description : (non-Javadoc)
	 * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder,
	 *      int, int, int)
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
														 int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Display = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Display = false;
	}

	/**
	 * Runs this activity's run method on its own thread. Uncaught errors go to the shared
	 * sub-thread handler.
	 */
	private void PlayVideo() {
		Thread PlayThread = new Thread(this);
		PlayThread.setUncaughtExceptionHandler(new SubThreadUncaughtExceptionHandler());
		PlayThread.start();
	}

	/* 最后一次接收到数据的时间 */
	private long LastPacketTime = 0L;

	/**
	 * Play loop. While the surface exists it takes one packet at a time, decodes it into mPixel
	 * and draws it; while the surface is gone it sleeps 100 ms between checks.
	 */
	public void run() {
		try {
			Canvas canvas;
			while (!VideoStopped) {
				if (Display) {
					if (!VideoQueue.isEmpty()) {
						byte[] DataBuf = VideoQueue.poll();
						if (DataBuf != null && DataBuf.length > 0) {
							// Each packet goes to the service's AVI recorder before decoding, so
							// packets that fail to decode are still recorded.
							ServiceCall.pushAviRecordVideo(DataBuf, DataBuf.length);
							long old = System.currentTimeMillis();
							int len = videoDecoder.decode(DataBuf, DataBuf.length,
								mPixel, mPixelSize);
							DecodedTime = System.currentTimeMillis() - old;
							// Info keeps the last decode time and the queue length, or a failure
							// marker.
							Info = "耗时:" + DecodedTime + ",队列:" + VideoQueue.size();
							if (len == -1) {
								Info = "失败";
								Log.i(tag, Info);
								// 解码失败
							} else {
								// 解码成功，显示
								Thread.sleep(50);
								// The bitmap, the pixel buffer (keeping the frame just decoded)
								// and the layout follow when the width or the height differs from
								// the decoder's current values, and never for a zero dimension.
								if (VideoFrameWidth != videoDecoder.frameWidth()
									|| VideoFrameHeight != videoDecoder.frameHeight()) {
									VideoFrameWidth = videoDecoder.frameWidth();
									VideoFrameHeight = videoDecoder.frameHeight();
									if (VideoFrameWidth != 0 && VideoFrameHeight != 0) {
										VideoBit = Bitmap.createBitmap(VideoFrameWidth,
											VideoFrameHeight, Bitmap.Config.RGB_565);
										mPixelSize = VideoFrameWidth * VideoFrameHeight * 3;
										// Arrays.copyOf keeps the decoded bytes and pads or
										// truncates to the new size, so the frame just decoded
										// still fills the start of the buffer.
										mPixel = Arrays.copyOf(mPixel, mPixelSize);
										buffer = ByteBuffer.wrap(mPixel);
										ScreenChange(Width < Height ? 0 : 3);
									}
								}
								if (IsRecordVideo) {
									RecordVideoQueue.add(this.DataBuf);
								}
								// The buffer must be rewound before each copy, because
								// copyPixelsFromBuffer advances its position.
								buffer.position(0);
								VideoBit.copyPixelsFromBuffer(buffer);
								canvas = VideoSurfaceViewHolder.lockCanvas(null);
								clampRate();
								// The canvas is zoomed about the screen center by rate, which
								// clampRate keeps between 1 and 4.
								canvas.scale(rate, rate, Width / 2, Height / 2);
								canvas.drawColor(Color.BLACK);
								canvas.drawBitmap(VideoBit, RectOfRegion, RectOfScale,
									null);
								VideoSurfaceViewHolder.unlockCanvasAndPost(canvas);
							}
						}
					} else {
						if (LastPacketTime > 0
							&& System.currentTimeMillis() - LastPacketTime > 1500) {
							canvas = VideoSurfaceViewHolder.lockCanvas(null);
							clampRate();
							canvas.scale(rate, rate, Width / 2, Height / 2);
							canvas.drawColor(Color.BLACK);
							canvas.drawBitmap(VideoBit, RectOfRegion, RectOfScale, null);
							VideoSurfaceViewHolder.unlockCanvasAndPost(canvas);
						}
					}
				} else {
					Thread.sleep(100);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Any exception, an interrupt or the loop ending all release the frame buffers and the
			// bitmap through StopVideo.
			StopVideo();
		}
	}

	/**
	 * Keeps the zoom factor within 1 to 4 and sets oldRate to the same bound, so the next zoom
	 * step starts from the clamped value.
	 */
	private void clampRate() {
		if (rate > 4) {
			rate = 4f;
			oldRate = 4f;
		} else if (rate < 1) {
			rate = 1f;
			oldRate = 1f;
		}

	}

	/**
	 * Resets the last-packet time and empties the queue. When the surface is ready it paints black
	 * and posts twice, so that the next buffer shown is blank as well.
	 */
	private void ClearScreenForCall() {
		LastPacketTime = 0L;
		VideoQueue.clear();
		Canvas canvas = VideoSurfaceViewHolder.lockCanvas(null);
		if (canvas != null) {
			canvas.drawColor(Color.BLACK);
			VideoSurfaceViewHolder.unlockCanvasAndPost(canvas);
			canvas = VideoSurfaceViewHolder.lockCanvas(null);
			canvas.drawColor(Color.BLACK);
			VideoSurfaceViewHolder.unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * @Title : StartRecord
	 * @Description : 开始或停止MP4录像
	 * @return 是否正在录像
	 */
	private boolean StartRecord() {
		// Toggles recording: a second call closes the muxer and resets gIFrame.
		if (isRecord) {
			gIFrame = 0;
			g_hkmp4.close();
			isRecord = false;
			Log.v(tag, "Stop Record Video");
		} else {
			try {
				Log.v(tag, "Start Record Video");
				Global.CheckDir(Global.GetRecordVideoFilePath());
				if (TerminalFromList != null) {
					DevId = TerminalFromList.getName();
				} else if (TerminalLanFromList != null) {
					DevId = TerminalLanFromList.Id;
				}
				String fileName = DevId
					+ new SimpleDateFormat(".yyyy-MM-dd HH.mm.ss").format(new Date()) + ".mp4";
				String filePath = Global.GetRecordVideoFilePath() + fileName;
				g_hkmp4 = new MP4Muxer();
				g_hkmp4.open(filePath, sbType, VideoFrameWidth, VideoFrameHeight, 15);
				Log.v(tag, filePath + " " + sbType + " " + VideoFrameWidth);
			} catch (Exception e) {
				e.printStackTrace();
			}
			isRecord = true;
		}
		return isRecord;
	}

	private boolean IsRecordVideo = false;
	private QueueOfVideoByte RecordVideoQueue = new QueueOfVideoByte();

	private int MyTop = 10;
	private int MyLeft = 0;
	private final String HintInfo = "无数据.缓冲中...";

	private SubThreadUncaughtExceptionHandler stueh = null;

	private int sbType = 0;

	private boolean isRecord = false;

	private TextView rateView;
	private int rateSize;

	private Thread showRateThread;

	private boolean showRate = true;
	int beforeResolution;
	private int sleepTime;
	BufferedInputStream bis;
	BufferedOutputStream bos;
	private int timeThrust;
	private String fileName;
	private String VFileName;

	private boolean haveAudio = false;
	private boolean havePT = false;

	/**
	 * Created on the main thread, so these messages run there. Message 1 updates the rate label;
	 * message 2 is the packet watchdog that finishes the activity.
	 */
	Handler showRateHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1: {
					// Bytes collected over the 3-second tick are divided by 3 and then by 1024.
					// For example, 307200 bytes shows as 100KBps.
					rateView.setText(rateSize / 3 / 1024 + "KBps" + "/"
						+ VideoFrameWidth + "X" + VideoFrameHeight);
					rateSize = 0;
					break;
				}
				case 2:
					finish();
					break;
				default: {
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	class rateThread implements Runnable {
		/**
		 * Posts a rate update every 3 seconds until UnexpectedlyStop clears showRate.
		 */
		public void run() {
			while (showRate) {
				Message message = new Message();
				message.what = 1;
				showRateHandler.sendMessage(message);
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {

					Thread.currentThread().interrupt();

				}
			}
		}
	}
	/**
	 * Set by InitPlayer when the first packet arrives, by UnexpectedlyStop, or by timeOutHandler
	 * when the countdown runs out; any of these ends the tick thread.
	 */
	boolean isTimeOut = false;
	int timeOutCount = 20;
	class timeOutThread implements Runnable {
		/**
		 * Sends a tick every second until isTimeOut is set.
		 */
		public void run() {
			while (!isTimeOut) {
				Message message = new Message();
				message.what = 1;
				timeOutHandler.sendMessage(message);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {

					Thread.currentThread().interrupt();

				}
			}
		}
	}

	private Handler timeOutHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// The count starts at 20, so the 21st tick, about 21 seconds after onCreate,
					// finishes the activity and shows the network error toast.
					if (timeOutCount > 0) {
						timeOutCount--;
					} else {
						isTimeOut = true;
						finish();
						xToast.makeText(RecordVideo.this, R.string.str_Net_Error).show();
					}
					break;
			}
			super.handleMessage(msg);
		}
	};
}
