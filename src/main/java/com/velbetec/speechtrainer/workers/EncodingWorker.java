package com.velbetec.speechtrainer.workers;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.buffer.BytesBuffer;
import com.velbetec.speechtrainer.buffer.ShortsBuffer;
import com.velbetec.speechtrainer.codecs.Codec;
import com.velbetec.speechtrainer.codecs.CodecDetails;
import com.velbetec.speechtrainer.codecs.CodecFactory;

/**
 * Encodes raw audio buffers from the input worker into compressed frames, queuing one output item
 * per frame.
 */
public class EncodingWorker extends ProducerWorkerBase<BytesBuffer> {
	
    private static final String TAG = "SP_ST EncodingWorker";
    
    private final ProducerWorker<ShortsBuffer> mAudioInput;
    
    private final Codec mCodec = CodecFactory.createCodec();
    private final CodecDetails mCodecDetails = CodecFactory.getCodecDetails();

    
    public EncodingWorker(ProducerWorker<ShortsBuffer> audioInput) throws UnsatisfiedLinkError {
    	SpLog.i(TAG, "Will use " + mCodecDetails.getName() + " as codec.");
        mAudioInput = audioInput;     
    }

    @Override
    protected void onThreadStart() {
        SpLog.d(TAG, "Starting encoding");
        // Slightly raise the thread priority
        android.os.Process.setThreadPriority(-1);
    }

    @Override
    protected boolean shouldRun() {
    	// Keeps running after the input worker stops until its ready queue has been drained.
    	return super.shouldRun() && (mAudioInput.isWorking() || mAudioInput.getItemsReadyQueue().peek() != null);
    }

    @Override
    protected void onThreadEnd() {
    }

    @Override
    protected BytesBuffer produceItem() {    	
        BytesBuffer encodedBuffer = null;
		if (shouldRun()) {
			// Grab a buffer from input queue
			ShortsBuffer bufferToEncode = mAudioInput.getItemsReadyQueue().poll();
	        // With nothing ready, this waits up to one second for the input to signal, then polls
	        // again.
	        while (bufferToEncode == null && shouldRun()) {
	        	// Wait if we grabbed nothing and try to grab a buffer
	        	synchronized(mAudioInput.getQueueMonitor()) {
	        		try {
						mAudioInput.getQueueMonitor().wait(1000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	        	}
    			bufferToEncode = mAudioInput.getItemsReadyQueue().poll();
	        }
	        if (bufferToEncode != null) {
	        	// encode the buffer in its entirety, frame by frame
		        short[] inputArray = bufferToEncode.getArray();
		        int currentInputBufferPossition;// current position in the input buffer; 
		        // Converts the codec's frame size from bytes to shorts, e.g. 320 bytes / 2 bytes
		        // per short = 160 shorts.
		        int PCMFrameSizeInShorts = mCodec.getRawInputFrameBytesSize() / (Short.SIZE / Byte.SIZE);
		        // Integer division drops shorts after the last whole frame: with 160-short frames,
		        // 500 used shorts give 3 frames and 20 shorts are not encoded.
		        int framesCount = bufferToEncode.getArrayUsedLength()/ PCMFrameSizeInShorts;
		        for (int frameIndex = 0; frameIndex < framesCount; frameIndex++) {
			        currentInputBufferPossition = PCMFrameSizeInShorts * frameIndex;
		        	// Each frame gets a newly allocated buffer, so queued items never share an
		        	// array.
		        	BytesBuffer encodedFrame = BytesBuffer.allocate(mCodec.getCompressedFrameBytesSize());
		            // Encode
		            int encodedSize = mCodec.encode(inputArray, currentInputBufferPossition, encodedFrame.getArray(), 1);
		            encodedFrame.setArrayUsedLength(encodedSize);
		            addItemToQueue(encodedFrame);
		        }
	        }
        }
		// Always null, because encoded frames are queued directly with addItemToQueue instead of
		// being returned.
		return encodedBuffer;
    }

    /**
     * Called from the base constructor before this class's fields are set, so it must return a
     * constant.
     */
    @Override
    protected String getThreadName() {
        return "Encoder";
    }

}
