package com.zallatia.unipaysdk.io;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.zallatia.unipay.Common;
import com.zallatia.unipay.StructConfigParameters;
import com.zallatia.unipay.UniPayReaderMsg;
import com.zallatia.unipaysdk.UMLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 主要用于解析返回的音频数据。<br />
 * 可完成与音频设备进行通信：与耳机设备传输数据。<br />
 * release,setConfig,start,stop generally called by main thread. <br>
 * recording executes in its own thread.
 * 
 */
public class IOManager implements RWaveParser.Client {
	// responses in parse results after each call to processWaveData()
	private List<byte[]> _rpd_responseParseResults = null;
	// processing variables internal to recordPlayDecode()
	private ResponseProcessor _rpd_responseProcessor;

	/**
	 * Only when true does setConfig() restart the record thread after reconfiguring.
	 */
	boolean attached = false;
	protected final UniPayReaderMsg _umrMsg;
	private final Context _context;
	private final TonePlayer _tonePlayer;
	private final Player _player;
	private final Recorder _recorder;
	private final RWaveParser _rWaveParser;
	private String _rWaveParserLogPrefix;
	// raw copy of config after last setConfig
	private StructConfigParameters _cfg_config;
	private boolean _cfg_logging;

	/**
	 * Set by the record thread on ICC notification 17; recordPlayDecode() consumes it, resets it
	 * and reports CANCELED.
	 */
	public boolean isForceTerminateTask = false;
	/**
	 * The record thread notifies on this when parse results are ready; recordPlayDecode() waits on
	 * it.
	 */
	private Object mutexNotifyDataReady = new Object();
	/**
	 * notifyTaskFinished() notifies on this to let the record thread resume; the record thread
	 * waits at most 300 ms.
	 */
	private Object mutexNotifyTaskDown = new Object();

	public interface ICancel {
		boolean isCanceled();
	}

	public enum RPDStatus {
		PARSED, TIMEDOUT, CANCELED, FAILED
	}

	public static class RPDResult {
		public RPDStatus status;
		// true if the recording happened to contain a packet
		public boolean packetDetected;
		// if parsed, list of responses
		public List<byte[]> data;
		// the response found by the last successful matches() call
		public byte[] lastMatch;

		public RPDResult() {
		}

		public boolean isParsed() {
			return RPDStatus.PARSED == this.status;
		}

		public boolean isTimedOut() {
			return RPDStatus.TIMEDOUT == this.status;
		}

		public boolean isCanceledOrFailed() {
			return RPDStatus.CANCELED == this.status
					|| RPDStatus.FAILED == this.status;
		}

		/**
		 * Compares whole arrays with Arrays.equals, so a longer response that merely starts with
		 * the argument does not match. Throws unless data was set, which happens only for PARSED
		 * results.
		 */
		public boolean matches(byte[] responsePrefix) {
			if (this.data == null)
				throw new RuntimeException("no parsed data");
			// data is the live list the record thread still adds to; iterate under its lock.
			synchronized (data) {
				for (byte[] e : data)
					if (Arrays.equals(e, responsePrefix)) {
						this.lastMatch = e;
						return true;
					}
			}
			return false;
		}
	}

	/**
	 * @param context
	 *            the Context to use while processing requests
	 * 
	 *            该构造函数可以完成日志文件设置、TonePlayer、Player、Recorder。
	 */
	public IOManager(UniPayReaderMsg umrMsg, Context context) {
		if (context == null)
			throw new NullPointerException();
		this._context = context;
		this._umrMsg = umrMsg;
		this._tonePlayer = new TonePlayer();
		this._player = new Player();
		this._recorder = new Recorder(context);
		this._rWaveParser = new RWaveParser(this);
		this._rWaveParser.setLog(false, false);
		// prefix of the files the logged wave data is saved to
		this._rWaveParserLogPrefix = Common.getDir_externalOrSandbox(context)
				.getAbsolutePath()
				+ "/UniPayLog_";
		this._cfg_config = null;
		this._cfg_logging = false;

	}

	public void release() {
		this._tonePlayer.release();
		this._player.release();
		this._recorder.release();
	}

	public void setAttached(boolean b) {
		this.attached = b;
	}

	/**
	 * A null config only clears the stored copy; the record thread keeps running. Otherwise
	 * recording is stopped before the recorder and parser are reconfigured, and restarted only
	 * when attached.
	 */
	public void setConfig(StructConfigParameters cp) {
		if (cp == null) {
			this._cfg_config = null;
			return;
		}
		stopRecordThread();
		this._cfg_config = cp.clone();
		this._tonePlayer.setConfig(this._cfg_config);
		this._player.setConfig(cp);
		this._recorder.setConfig(cp);
		this._rWaveParser.setSamplingRate(cp.getFrequenceInput());
		this._rWaveParser.setBaud(cp.getBaudRate());
		// Model-specific parser setting, applied only for this exact model string.
		if (Build.MODEL.equalsIgnoreCase("samsung-sgh-i337")) {
			this._rWaveParser.setSdThresholdResolve(true, false);
		}
		if (attached) {
			startRecordThread();
		}
	}

	public StructConfigParameters getConfigCopy() {
		return (this._cfg_config != null ? this._cfg_config.clone() : null);
	}

	/**
	 * set the music stream to its max volume, less the configured volume
	 * level adjustment.
	 */
	public void setDeviceMediaVolumeToMax() {
		// Without a config the adjustment is 0, so the volume goes to the stream maximum.
		setDeviceMediaVolumeToMaxMinusArg(this._cfg_config != null ? (int) this._cfg_config
				.getVolumeLevelAdjust() : 0);
	}

	/**
	 * get the music stream max volume, subtract volume_level and set this
	 * level.
	 * 
	 * @param volume_level
	 *            levels below max; negative values count as 0
	 */
	public void setDeviceMediaVolumeToMaxMinusArg( int volume_level ) {
		AudioManager audioMgr = (AudioManager) this._context
				.getSystemService(Context.AUDIO_SERVICE);
		int mediaType = AudioManager.STREAM_MUSIC; // we only expect this

		// get volume
		int maxVolume = audioMgr.getStreamMaxVolume(mediaType);
		// Example: max 15 and adjustment 3 give 12; an adjustment of -2 counts as 0 and gives 15.
		if (volume_level <= 0)
			volume_level = 0;
		int requested_vol = maxVolume - volume_level;

		// only set the volume if different
		int currVolume = audioMgr.getStreamVolume(mediaType);
		if (currVolume != requested_vol) {
			audioMgr.setStreamVolume(mediaType, requested_vol, 0);
		}
	}

	public TonePlayer getTonePlayer() {
		return this._tonePlayer;
	}

	/**
	 * Plays the given command (if any) and waits for the record thread to
	 * deliver parsed responses.
	 * 
	 * @param timeoutSeconds
	 *            recording + parsing timeout
	 * @param canceler
	 *            to cancel waiting for a response
	 * @param respProc
	 *            decides whether the parsed responses are accepted
	 * 
	 *            <pre>
	 *            获取解析后的数据（即返回指令），获取到指令后立即停止循环。
	 *            若超出最大时延或用户取消，则退出。
	 *            </pre>
	 * 
	 * @return status and parsed data of the exchange
	 */
	public RPDResult recordPlayDecode(final byte[] buffer_in,
			final double timeoutSeconds, ICancel canceler,
			ResponseProcessor respProc, boolean resyncForTransient,
			boolean setMaxVol, boolean shouldPlay) {
		// require initialized
		if (this._cfg_config == null) {
			throw new IllegalStateException("not configured");
		}
		// post-conditions
		boolean ranTimedout = false, ranWithException = false, ranOrCancel = false, done = false;

		// If already canceled, nothing is played or waited for and the result is CANCELED.
		ranOrCancel = canceler.isCanceled();
		Common.strTimeCost += "\r\nrecordPlayDecode beging time = "
				+ Common.getTimeInfoMs(Common.beginTimeEachCmd) + " s. ";
		if (!ranOrCancel) {
			try {
				// 清空波形log，返回数据log不用清空
				_rWaveParser.logClear();
				_rWaveParser.logBegin();

				Common.strTimeCost += "\r\nrecordPlayDecode record time = "
						+ Common.getTimeInfoMs(Common.beginTimeEachCmd)
						+ " s. ";
				// 命令buffer_in不为空时，进行播放。
				if (buffer_in != null) {
					// send command to the reader via audio track, async
					if (this._cfg_config.getForceHeadsetPlug() == 1) {
						try {
							// With forced headset plug, play starts 700 ms later.
							Thread.sleep(700);
						} catch (InterruptedException ex) {
							UMLog.w("IOMan", "wait before play interrupted");
						}
					}

					if (shouldPlay) {
						// Playback is started, not awaited; the responses arrive through the
						// record thread.
						this._player.startPlayingCommand2(buffer_in);
					}

					if (setMaxVol) {
						setDeviceMediaVolumeToMax();
					}
				}

				// wait for the record thread to signal parsed responses
				// until they are accepted, the wait is canceled or it times out
				this._rpd_responseProcessor = respProc;
				if (canceler.isCanceled()) {
					ranOrCancel = true;
				}
				// Example: 2.5 seconds gives 2500 ms. Each wait may last the full limit again; the
				// timeout is judged from t0.
				long waitlimit = (long) (1000d * timeoutSeconds);
				for (long t0 = System.currentTimeMillis();;) {
					if (mutexNotifyDataReady != null) {
						synchronized (mutexNotifyDataReady) {
							try {
								cLog("*>>>>>wait here to get resp... ");
								mutexNotifyDataReady.wait(waitlimit);
								cLog("<<<<<<<get resp, waited "
										+ Common.getTimeInfoMs(t0)
										+ " s. (timeLimit=" + waitlimit + ")");

								if (isForceTerminateTask) {
									isForceTerminateTask = false;
									ranOrCancel = true;
									break;
								}
								if (canceler.isCanceled()) {
									ranOrCancel = true;
									break;
								}
							} catch (InterruptedException e) {
							}
						}
					} else {
						try {
							Thread.sleep(30);
						} catch (InterruptedException e) {
						}
					}

					// Results are still offered to the processor once more, but the final status
					// is TIMEDOUT even if they are accepted.
					if (System.currentTimeMillis() - t0 >= waitlimit) {
						done = true;
						ranTimedout = true;
					}
					// This list is the one the record thread creates and fills, so it must exist
					// before this runs.
					synchronized (this._rpd_responseParseResults) {
						if (!this._rpd_responseParseResults.isEmpty()) {
							done = respProc
									.processResponse(this._rpd_responseParseResults) || done;
						}
					}
					if (done) {
						break;
					}
				}
			} catch (Exception e) {
				ranWithException = true;
				UMLog.e("IOMan", e.toString());
			} finally {
				// Runs on every exit path, so the command track never keeps playing after the
				// exchange.
				if (shouldPlay)
					this._player.stopCommand();

				// Wave data is saved only on a timeout with logging enabled.
				if (this._cfg_logging && ranTimedout) {
					// log convert debug info
					String wave_log_name = this._rWaveParserLogPrefix
							+ new SimpleDateFormat("MM.dd_HH-mm-ss", Locale.US)
									.format(new Date());
					_rWaveParser.setLogFilePrefix(wave_log_name);
					cLog("_<timeout> saving wave at: " + wave_log_name);
					_rWaveParser.saveLoggedData();
					_rWaveParser.logClear();
				}
			}
		}

		RPDResult r = new RPDResult();
		// true if the recording happened to contain a packet
		r.packetDetected = this._rWaveParser.isPacketDetected();
		r.data = null;
		// Precedence: CANCELED, then TIMEDOUT, then PARSED; FAILED covers exceptions and empty
		// results.
		if (ranOrCancel) {
			r.status = RPDStatus.CANCELED;
		} else if (ranTimedout) {
			r.status = RPDStatus.TIMEDOUT;
		} else if (!ranWithException && !this._rpd_responseParseResults.isEmpty()) {
			r.status = RPDStatus.PARSED;
			r.packetDetected = true;
			// This is the live list shared with the record thread; notifyTaskFinished() clears it.
			r.data = this._rpd_responseParseResults;
		} else
			r.status = RPDStatus.FAILED;
		// cleanup
		this._rpd_responseProcessor = null;
		return r;
	}

	/**
	 * 
	 * callback to parser client: one or more packet/responses ready
	 * 
	 * @see RWaveParser.Client#processParsedData(byte[])
	 */
	@Override
	public boolean processParsedData(byte[] processWaveData_recognizedBytes) {
		// Called by the parser on the record thread; always accepts the bytes.
		synchronized (this._rpd_responseParseResults) {
			this._rpd_responseParseResults.add(processWaveData_recognizedBytes);
		}
		return true;
	}

	/**
	 * callback to parser client: audio levels over threshold
	 * 
	 * @see RWaveParser.Client#soundDetected()
	 */
	@Override
	public void soundDetected() {
		// Uses the processor set by recordPlayDecode(); it is null outside an exchange.
		ResponseProcessor processor = this._rpd_responseProcessor;
		if (processor != null) {
			processor.processSound();
		}
	}

	public void notifyIoManager() {
		if (mutexNotifyDataReady != null) {
			synchronized (mutexNotifyDataReady) {
				mutexNotifyDataReady.notifyAll();
			}
		}
	}

	/**
	 * Clears the shared results and then wakes the record thread.
	 */
	public void notifyTaskFinished() {
		// 清空记录到的数据。
		List<byte[]> results = _rpd_responseParseResults;
		if (results != null) {
			synchronized (results) {
				results.clear();
			}
		}
		if (this.mutexNotifyTaskDown != null) {
			synchronized (mutexNotifyTaskDown) {
				cLog("Task finished, to notify the record thread continue.");
				mutexNotifyTaskDown.notifyAll();
			}
		}
	}

	// checks responses for ICC card connect/disconnect notifications,
	// informs if found and clears the parse results
	private boolean filterICCNotification(final List<byte[]> respParseResults) {
		// Frame: STX 2, little-endian length in bytes 1-2, 'N' at 3, status at 4, ETX 3 last;
		// total size is the length plus 6. Only the first match is handled.
		for (byte[] el : respParseResults) {
			// min size
			if (el.length < 2)
				continue;
			// frame check STX and ETX
			if (2 != el[0] || 3 != el[el.length - 1])
				continue;
			// cmd len
			if (el.length <= 6)
				continue;
			// Byte 1 is the low byte, byte 2 the high byte; 0x02, 0x00 give 2, so a notification
			// is exactly 8 bytes.
			short cmdLen = (short) ((0xFF00 & ((short) (0xFF & el[2]) << 8)) | (0x00FF & (short) el[1]));
			// cmd in len
			if (el.length != cmdLen + 6)
				continue;
			// cmd len 2
			if (cmdLen != 2)
				continue;
			// 'N' ICC Notification
			if ('N' != el[3])
				continue;
			cLog("ICCNotification: " + Common.getHexStringFromBytes(el));
			// look at result
			switch (el[4]) {
			case 1:
				_umrMsg.onReceiveMsgICCNotifyInfo(el, "ICC Card Seated.");
				break;

			case 0:
				_umrMsg.onReceiveMsgICCNotifyInfo(el,
						"ICC Card Not Seated.");
				break;
			case 17:
				isForceTerminateTask = true;
				// Legal only because the caller holds the mutexNotifyDataReady monitor.
				mutexNotifyDataReady.notifyAll();
				_umrMsg.onReceiveMsgICCNotifyInfo(el,
						"ICC Card Seated and Disable Swipe MSR Card");
				break;

			case 16:
				_umrMsg.onReceiveMsgICCNotifyInfo(el,
						"ICC Card Not Seated and Power off ICC.");
				break;
			default:
				_umrMsg.onReceiveMsgICCNotifyInfo(el,
						"ICC Card Seated status changed.");
				break;
			}
			// Drops every response in the list, so no data-ready notification follows.
			_rpd_responseParseResults.clear();
			return true;
		}
		return false;
	}

	boolean isRecording = false;
	RecordRunnable recordRunnable = null;

	/**
	 * class for start/stop record thread task
	 */
	class RecordRunnable extends Thread {
		@Override
		public void run() {
			this.setName("Decode Background");

			boolean audioRecorded = false;
			// recording was stopped right after a poll; not reported as missing audio
			boolean stoppedWhilePolling = false;
			try {
				// require initialized
				if (IOManager.this._cfg_config == null) {
					throw new IllegalStateException("not configured");
				}
				IOManager.this._recorder.setConfig(IOManager.this._cfg_config);
				IOManager.this._recorder.start();
				final BlockingQueue<short[]> recQ = IOManager.this._recorder
						.getDataQueue();

				IOManager.this._rWaveParser.purge();
				Common.strTimeCost += "\r\nrecordPlayDecode purge time = "
						+ Common.getTimeInfoMs(Common.beginTimeEachCmd)
						+ " s. ";
				// A new list for each thread start; recordPlayDecode() reads whatever list this
				// field holds.
				IOManager.this._rpd_responseParseResults = new ArrayList<byte[]>();
				final long t00 = System.currentTimeMillis();
				long timeCount = 0;
				long lastLoggedTimeCount = 0;
				while (isRecording) {
					short[] audioData = null;
					try {
						// The 250 ms poll bounds how long a cleared isRecording goes unnoticed.
						audioData = recQ.poll(250, TimeUnit.MILLISECONDS);
						// Logs at most once per 5 s period.
						timeCount = ((System.currentTimeMillis() - t00) / 5000);
						if (lastLoggedTimeCount < timeCount) {
							if (audioData != null)
								cLog("recQ.poll, len = " + audioData.length
										+ ",isRecording=" + isRecording);
							lastLoggedTimeCount = timeCount;
						}
					} catch (InterruptedException e) {
						break;
					}

					if (audioData == null && isRecording) {
						continue;
					}

					if (isRecording && null != audioData) {
						audioRecorded = true;
						IOManager.this._rWaveParser.parseWaveData(audioData,
								audioData.length);

						if (!IOManager.this._rpd_responseParseResults.isEmpty()) {
							// The parser has called the soundDetected() and
							// processParsedData() implemented here. try to
							// notify UniPayReader the data ready.

							boolean isHasNotify = false;
							if (IOManager.this.mutexNotifyDataReady != null) {
								synchronized (IOManager.this.mutexNotifyDataReady) {
									// The whole check runs under the monitor so the waiting task
									// cannot see a half-filtered list; the list lock keeps the task
									// thread from iterating or clearing it meanwhile.
									boolean iccNotified;
									synchronized (_rpd_responseParseResults) {
										iccNotified = filterICCNotification(_rpd_responseParseResults);
									}
									if (!iccNotified) {
										if (IOManager.this._cfg_logging) {
											String wave_log_name = IOManager.this._rWaveParserLogPrefix
													+ new SimpleDateFormat(
															"MM.dd_HH-mm-ss",
															Locale.US).format(new Date());
											IOManager.this._rWaveParser
													.setLogFilePrefix(wave_log_name);
											IOManager.this._rWaveParser
													.saveLoggedData();
											IOManager.this._rWaveParser
													.logClear();
										}
										cLog(">>>>to notify the waiting task get resp.");
										IOManager.this.mutexNotifyDataReady
												.notifyAll();
										isHasNotify = true;
									}
								}
							}
							if (isHasNotify) {
								// Parsing pauses until the task finishes or 300 ms pass, whichever
								// comes first.
								Thread.sleep(10);
								cLog(">>>>to wait task finished.");
								long tWaitFinishTask = System
										.currentTimeMillis();
								if (IOManager.this.mutexNotifyTaskDown != null) {
									synchronized (IOManager.this.mutexNotifyTaskDown) {
										try {
											IOManager.this.mutexNotifyTaskDown
													.wait(300);
											cLog("<<<<record waited "
													+ Common.getTimeInfoMs(tWaitFinishTask)
													+ " s. ");
										} catch (InterruptedException e) {
										}
									}
								} else {
									try {
										Thread.sleep(30);
									} catch (InterruptedException e) {
									}
								}
							}

						}

					} else {
						stoppedWhilePolling = true;
						break;
					}
				}
			} catch (Exception e) {
				cLog("record exception:" + e.toString());
				e.printStackTrace();
			} finally {
				// Both branches stop and release the recorder; only the log line differs.
				if (audioRecorded || stoppedWhilePolling) {
					IOManager.this._recorder.stop();
					IOManager.this._recorder.release();
				} else {
					UMLog.e("IOMan", "No audio was recorded");
					IOManager.this._recorder.stop();
					IOManager.this._recorder.release();
				}
			}
		}
	}

	public boolean isRecording() {
		return isRecording;
	}

	/**
	 * Stops any running thread first, so at most one record thread exists.
	 */
	public void startRecordThread() {
		if (isRecording) {
			stopRecordThread();
		}
		isRecording = true;
		recordRunnable = new RecordRunnable();
		recordRunnable.start();
	}

	/**
	 * Must not run on the record thread itself, because it joins that thread.
	 */
	public void stopRecordThread() {
		if (!isRecording)
			return;
		isRecording = false;

		try {
			// Gives the thread time to see the cleared flag; the join then retries until the
			// thread has ended, even after interrupts.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (recordRunnable != null) {
			while (recordRunnable.isAlive()) {
				try {
					cLog("recordRunnable.join");
					recordRunnable.join();
					cLog("recordRunnable.join ok");
				} catch (InterruptedException e) {
					cLog("recordRunnable.join failed," + e.toString());
				}
			}
			recordRunnable = null;
		}
	}

	public interface ResponseProcessor {
		/**
		 * to handle sound detection from parser, and perhaps process other side
		 * effects of playback, like notifying UI
		 */
		void processSound();

		/**
		 * processes responses that have been parsed from waveform
		 * 
		 * @param data
		 *            accumulated parsed data
		 * @return true if the responses were accepted, false if not.
		 */
		boolean processResponse(List<byte[]> data);
	}

	private static void cLog(String logmsg) {
		UMLog.i("IOMan", logmsg);
	}

}
