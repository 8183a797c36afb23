/*
 * Turns command bytes into an unsigned 8-bit mono PCM waveform and loads it into a static
 * AudioTrack for playback. getCommandAudioTrack asks synthesizeCommandString for the samples.
 * synthesizeCommandString calls adjustFrame to rebuild the shared level and frame fields for a
 * baud rate, then getWaveBufferData to encode each byte with the encoder for that samples-per-bit
 * ratio. The frame fields are instance state, so adjustFrame must run before any encoding, and the
 * last baud rate it was given stays in effect afterwards. The high nibble of each input byte is a
 * tag that selects a data nibble, an idle level, a smoothing ramp or a centre-level line.
 */
package com.zallatia.unipaysdk.io;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zallatia.unipay.Common;

import java.util.ArrayList;
import java.util.List;

public class UARTPlayerAudioTrack extends PlayerAudioTrack{
	/**
	 * Sample values for unsigned 8-bit PCM, where 0x80 is the centre; adjustFrame overwrites
	 * highLevel and lowLevel, while midLevel stays fixed.
	 */
	byte highLevel = (byte) 0xFF;
	byte midLevel = (byte) 0x80;
	byte lowLevel = (byte) 0x01;
	
	/**
	 * A single centre sample built once from midLevel at construction, so the direction swap never
	 * changes it; only the ratio-3 encoder uses it, between the two halves of each bit.
	 */
	byte[] midFrame = {midLevel};
	byte[] lineFrame = null;
	
	/**
	 * Per-bit half-cell buffers that adjustFrame rebuilds; positiveFrameLine is a copy of
	 * positiveFrame used for the idle tag 0x0F.
	 */
	byte[] positiveFrame = null;
	byte[] negativeFrame = null;
	byte[] positiveFrameLine = null;
	
	/**
	 * A twenty-sample ramp filled by adjustFrame: in the normal direction it runs 249, 243, ...
	 * 135 from the high level toward the centre, and inverted it runs 6, 12, ... 120 from the low
	 * level toward the centre.
	 */
	byte []peak2idleSmooth = new byte[20];
	
	@Override
	public AudioTrack getCommandAudioTrack(byte[] cmd) {
			AudioTrack audioTrack = null;
	        int frequency = config.getFrequenceOutput();
	        int[] loudnessLevel = new int[2];
	        final byte[] buffer = synthesizeCommandString(cmd, Common.coverAllBaudRate, frequency, loudnessLevel);
	        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, frequency,
	                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT, buffer.length,
	                AudioTrack.MODE_STATIC);
	        if (audioTrack.write(buffer, 0,buffer.length) != buffer.length) {
	            audioTrack.release();
	            throw new RuntimeException();
	        }
	        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
	            throw new RuntimeException();
	        }
	        return audioTrack;
    }
	
	private void adjustFrame(int baudrate) {
		int frequency = config.getFrequenceOutput();
		positiveFrame = null;
		negativeFrame = null;
		// inverted output wave: swap high and low levels and ramp the smoothing upward
		if (1 == config.getDirectionOutputWave()) {
			// The swap writes the fields, so it stays in effect until a normal-direction call.
			highLevel = (byte) 0x01;
			lowLevel = (byte) 0xFF;
			for (int i = 0; i < 20; i++) {
				peak2idleSmooth[i] = (byte) ((i+1)*6);
			}
		} else {
			highLevel = (byte) 0xFF;
			lowLevel = (byte) 0x01;
			for (int i = 0; i < 20; i++) {
				peak2idleSmooth[i] = (byte) (0xFF-(i+1)*6);
			}
		}
		// Samples per bit, rounded: at an output rate of 48000, baud 9600 gives 5, 4800 gives 10
		// and 2400 gives 20. Only ratios 3, 5, 10 and 20 fill the frames below.
		int sampleFrequency = (int)Math.round(frequency*1.0/baudrate);
		// At ratio 3 each frame holds ratio-1 = 2 samples, and the ratio-3 encoder adds one
		// midFrame sample per bit, giving 5 samples per bit.
		if (3 == sampleFrequency) {
			positiveFrame = new byte[sampleFrequency-1];
			positiveFrameLine = new byte[sampleFrequency-1];
			negativeFrame = new byte[sampleFrequency-1];
			lineFrame = new byte[sampleFrequency-1];
			for (int i = 0; i < sampleFrequency-1; i++) {
				positiveFrame[i] = highLevel;
				negativeFrame[i] = lowLevel;
				lineFrame[i] = midLevel;
			}
		} else if(5 == sampleFrequency || 10 == sampleFrequency || 20 == sampleFrequency){
			positiveFrame = new byte[sampleFrequency];
			positiveFrameLine = new byte[sampleFrequency];
			negativeFrame = new byte[sampleFrequency];
			lineFrame = new byte[sampleFrequency];
			for (int i = 0; i < sampleFrequency; i++) {
				positiveFrame[i] = highLevel;
				negativeFrame[i] = lowLevel;
				lineFrame[i] = midLevel;
			}
		}
		// positiveFrameLine gets its own copy of the levels just written; the copy needs one of
		// the ratio branches above to have built the frames.
		System.arraycopy(positiveFrame, 0, positiveFrameLine, 0, positiveFrame.length);
	}
	
	/**
	 * Encodes each source byte with the encoder for the given samples-per-bit ratio (the parameter
	 * holds that ratio, not an output rate) and joins the pieces in order. Returns null when
	 * srcBuffer is null or empty or the ratio is not 3, 5, 10 or 20.
	 */
	private byte[] getWaveBufferData(byte[] srcBuffer, int frequency) {
		List<byte[]> buffList = new ArrayList<byte[]>();
		int lenOfBuffer = 0;
		if (3 == frequency) {
			if (null != srcBuffer) {
				for (int i = 0; i < srcBuffer.length; i++) {
					buffList.add(getWaveBufferDataByFlag3(srcBuffer[i]));
				}
			}
		} else if (5 == frequency || 10 == frequency || 20 == frequency) {
			if (null != srcBuffer) {
				for (int i = 0; i < srcBuffer.length; i++) {
					buffList.add(getWaveBufferDataByFlag5X(srcBuffer[i]));
				}
			}
		}
		if(buffList.size() <= 0) {
			return null;
		}
		// Two passes: the lengths are totalled first so the result is allocated once, then each
		// piece is copied at its running offset.
		for (int i = 0; i < buffList.size(); i++) {
			lenOfBuffer += buffList.get(i).length;
		}

		int offsetOfBuffer = 0;
		byte[] destBuffer = new byte[lenOfBuffer];
		for (int i = 0; i < buffList.size(); i++) {
			System.arraycopy(buffList.get(i), 0, destBuffer,
					offsetOfBuffer , buffList.get(i).length);
			offsetOfBuffer += buffList.get(i).length;
		}
		buffList.clear();
		return destBuffer;
	}
	
	/**
	 * Ratio-3 encoder for one tagged byte, relying on frames that adjustFrame built for the same
	 * ratio. Tag 0x0 emits a start cell of negativeFrame, the four low bits least significant
	 * first, and a stop cell of positiveFrame; with 2-sample frames that writes 2 + 4*5 + 2 = 24
	 * of the 25 allocated bytes.
	 */
	private byte[] getWaveBufferDataByFlag3(byte oneByte) {
		int blankLength = 5;
		int blankOffset = 0;
		byte[] retData = new byte[(1 + 8 + 1) * positiveFrame.length
								+ blankLength];
		System.arraycopy(negativeFrame, 0, retData, 0, negativeFrame.length);
		blankOffset += negativeFrame.length;
		
		byte currentByte = (byte) ((oneByte>>4)&0x0F);
		// Bit 0 is sent as high-mid-low and bit 1 as low-mid-high, so each data bit has a
		// transition in its middle. Example: 0x05 sends bits 1, 0, 1, 0.
		if (0x00 == currentByte) {
			for (int i = 0; i < 4; i++) {
				byte temp = (byte) (oneByte>>i);
				switch ((byte)(temp&0x01)) {
				case 0x00:
					System.arraycopy(positiveFrame, 0, retData, blankOffset, positiveFrame.length);
					blankOffset += positiveFrame.length;
					System.arraycopy(midFrame, 0, retData, blankOffset, midFrame.length);
					blankOffset += midFrame.length;
					System.arraycopy(negativeFrame, 0, retData, blankOffset, negativeFrame.length);
					blankOffset += negativeFrame.length;
					break;
	
				default:
					System.arraycopy(negativeFrame, 0, retData, blankOffset, negativeFrame.length);
					blankOffset += negativeFrame.length;
					System.arraycopy(midFrame, 0, retData, blankOffset, midFrame.length);
					blankOffset += midFrame.length;
					System.arraycopy(positiveFrame, 0, retData, blankOffset, positiveFrame.length);
					blankOffset += positiveFrame.length;
					break;
				}
			}
			System.arraycopy(positiveFrame, 0, retData, blankOffset, positiveFrame.length);
			blankOffset += positiveFrame.length;
		} else if (0x0F == currentByte) {
			retData = new byte[positiveFrameLine.length];
			int blankOffsetNew = 0;
			for (int i = 0; i < 1; i++) {
				System.arraycopy(positiveFrameLine, 0, retData, blankOffsetNew,
						positiveFrameLine.length);
				blankOffsetNew += positiveFrameLine.length;
			}
		} else if(0x06 == currentByte){
			retData = new byte[peak2idleSmooth.length];
			int blankOffsetNew = 0;
			for (int i = 0; i < 1; i++) {
				System.arraycopy(peak2idleSmooth, 0, retData, blankOffsetNew,
						peak2idleSmooth.length);
				blankOffsetNew += peak2idleSmooth.length;
			}
		} else if(0x07 == currentByte){
			retData = new byte[lineFrame.length];
			int blankOffsetNew = 0;
			for (int i = 0; i < 1; i++) {
				System.arraycopy(lineFrame, 0, retData, blankOffsetNew,
						lineFrame.length);
				blankOffsetNew += lineFrame.length;
			}
		}
		return retData;
	}
	
	/**
	 * Same tagged encoding for ratios 5, 10 and 20, but with no centre sample between the halves,
	 * so tag 0x0 fills the (1+8+1)*length buffer exactly: at ratio 5, 5 + 4*10 + 5 = 50 samples.
	 */
	private byte[] getWaveBufferDataByFlag5X(byte oneByte) {
		int blankOffset = 0;
		byte[] retData = new byte[(1 + 8 + 1) * positiveFrame.length];
		System.arraycopy(negativeFrame, 0, retData, 0, negativeFrame.length);
		blankOffset += negativeFrame.length;
		byte currentByte = (byte) ((oneByte >> 4) & 0x0F);
		if (0x00 == currentByte) {
			for (int i = 0; i < 4; i++) {
				byte temp = (byte) (oneByte >> i);
				switch ((byte) (temp & 0x01)) {
				case 0x00:
					System.arraycopy(positiveFrame, 0, retData, blankOffset,
							positiveFrame.length);
					blankOffset += positiveFrame.length;
					System.arraycopy(negativeFrame, 0, retData, blankOffset,
							negativeFrame.length);
					blankOffset += negativeFrame.length;
					break;

				default:
					System.arraycopy(negativeFrame, 0, retData, blankOffset,
							negativeFrame.length);
					blankOffset += negativeFrame.length;
					System.arraycopy(positiveFrame, 0, retData, blankOffset,
							positiveFrame.length);
					blankOffset += positiveFrame.length;
					break;
				}
			}
			System.arraycopy(positiveFrame, 0, retData, blankOffset,
					positiveFrame.length);
			blankOffset += positiveFrame.length;
		}else if (0x0F == currentByte) {
			retData = new byte[positiveFrameLine.length];
			int blankOffsetNew = 0;
			for (int i = 0; i < 1; i++) {
				System.arraycopy(positiveFrameLine, 0, retData, blankOffsetNew,
						positiveFrameLine.length);
				blankOffsetNew += positiveFrameLine.length;
			}
		} else if(0x06 == currentByte){
			retData = new byte[peak2idleSmooth.length];
			int blankOffsetNew = 0;
			for (int i = 0; i < 1; i++) {
				System.arraycopy(peak2idleSmooth, 0, retData, blankOffsetNew,
						peak2idleSmooth.length);
				blankOffsetNew += peak2idleSmooth.length;
			}
		} else if(0x07 == currentByte){
			retData = new byte[lineFrame.length];
			int blankOffsetNew = 0;
			for (int i = 0; i < 1; i++) {
				System.arraycopy(lineFrame, 0, retData, blankOffsetNew,
						lineFrame.length);
				blankOffsetNew += lineFrame.length;
			}
		}
		return retData;
	}
	
	/**
	 * Works in two modes. When bMultiBaudrate is set, cmd is not encoded; the output is the
	 * set-baud-and-level command from Common, rendered at 9600, 4800 and 2400 in that order.
	 * Otherwise cmd is encoded at the configured baud rate.
	 */
	private byte[] synthesizeCommandString(byte[] cmd, boolean bMultiBaudrate, int frequency, int loudnessLevel[])
	{
		int tempBaudRate = config.getBaudRate();
		List<byte[]> buffList = new ArrayList<byte[]>();
		int lenOfBuffer = 0;
		// Computed from the configured baud rate and used only by the single-rate path.
		int sampleFrequency = (int)Math.round(frequency*1.0/tempBaudRate);
		if (bMultiBaudrate)
		{
			// emit the set-baud-and-level command at each supported baud rate
			int[] baudrateArrays = {9600, 4800, 2400};
			for(int i=0; i<baudrateArrays.length; i++)
			{
				int baudrate = baudrateArrays[i];
				byte[] retVolumeData = Common.makeSetBaudAndLevelCommand(config, baudrate);
				// adjustFrame must run before each encoding, since the frames are fields sized for
				// the current ratio; after the loop they stay set for 2400.
				adjustFrame(baudrate);
				buffList.add(getWaveBufferData(retVolumeData,
						(int)Math.round(frequency*1.0/baudrate)));
			}
			if(buffList.size() <= 0) {
				return null;
			}
			for (int i = 0; i < buffList.size(); i++) {
				lenOfBuffer += buffList.get(i).length;
			}
			int offsetOfBuffer = 0;
			byte[] destBuffer = new byte[lenOfBuffer];
			for (int i = 0; i < buffList.size(); i++) {
				System.arraycopy(buffList.get(i), 0, destBuffer,
						offsetOfBuffer , buffList.get(i).length);
				offsetOfBuffer += buffList.get(i).length;
			}
			buffList.clear();
			return destBuffer;
		}
		// The frames are rebuilt for the configured rate, since an earlier multi-rate call may
		// have left them sized for 2400.
		adjustFrame(tempBaudRate);
		return getWaveBufferData(cmd, sampleFrequency);
	}
	
}
