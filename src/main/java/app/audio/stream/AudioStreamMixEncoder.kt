package app.audio.stream

import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Process
import android.util.Log
import androidx.media3.common.audio.AudioMixingUtil
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.ChannelMixingMatrix
import androidx.media3.common.util.Util
import androidx.media3.extractor.WavUtil
import app.sounds.AnalyticsManager
import app.util.FloatRingBuffer
import java.io.Closeable
import java.io.DataOutput
import java.io.DataOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Arrays
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToLong

/**
 * Encodes and mixes one or more [AudioStreamSource].
 *
 * Sources are registered with [addAudioStreamSource].
 *
 * [startEncoding] can be used to start several encoders that output to different formats. Each encoder
 * runs on its own thread and mixes all registered sources.
 *
 * [setRunning] sets the value reported by [isRunning].
 */
class AudioStreamMixEncoder(
    private val analyticsManager: AnalyticsManager,
) : AudioStreamSource.AudioStreamConsumer {
    private val listeners: MutableList<AudioBufferSourceListener> = ArrayList()
    private val mixJobs: MutableList<MixEncodeJob> = ArrayList()
    override val sampleRate: Int = 44100
    private val threadFactory: ThreadFactory = EncoderThreadFactory()

    @Volatile
    private var running = false

    override fun addAudioStreamSource(audioStreamSource: AudioStreamSource): Closeable {
        val listener = AudioBufferSourceListener(audioStreamSource)
        val registration = audioStreamSource.addListener(listener)
        // Locks are taken as mixJobs then listeners, in the same order as startEncoding.
        synchronized(mixJobs) {
            synchronized(listeners) {
                listeners.add(listener)
                for (job in mixJobs) {
                    // Each running job gets a source from this new stream, so jobs started earlier
                    // also mix it.
                    listener.addCallback { bufferSource: MixSourceBuffer ->
                        job.addSource(
                            bufferSource,
                        )
                    }
                }
            }
        }
        // Unregister from the stream first so no more buffers arrive while the listener tears down
        // its sources.
        return Closeable {
            registration.close()
            listener.close()
            synchronized(listeners) {
                listeners.remove(listener)
            }
        }
    }

    fun startEncoding(
        outputStream: OutputStream,
        encoding: Int = ENCODING_AAC,
    ): Closeable {
        val encodeJob: MixEncodeJob =
            when (encoding) {
                ENCODING_AAC -> AacEncodeMixJob(outputStream)
                ENCODING_PCM_FLOAT -> WaveMixEncodeJob(outputStream)
                else -> throw IllegalArgumentException("Unsupported encoding: $encoding")
            }
        // Adding the job and wiring existing listeners in one block means a stream registered at
        // the same time is connected exactly once.
        synchronized(mixJobs) {
            mixJobs.add(encodeJob)
            synchronized(listeners) {
                for (listener in listeners) {
                    listener.addCallback { bufferSource: MixSourceBuffer ->
                        encodeJob.addSource(
                            bufferSource,
                        )
                    }
                }
            }
        }
        val service = Executors.newSingleThreadExecutor(threadFactory)
        // Each encoder owns a single-thread executor created by the audio-priority thread factory.
        val task = service.submit(Runnable { runJob(encodeJob) })
        return Closeable { cancelJob(task, service, encodeJob) }
    }

    /** Runs the job, reporting any failure before rethrowing it. */
    private fun runJob(job: MixEncodeJob) {
        try {
            job.run()
        } catch (t: Throwable) {
            analyticsManager.recordException(t)
            // The failure is rethrown after logging, so it is also stored in the Future.
            throw t
        }
    }

    private fun cancelJob(
        task: Future<*>,
        service: ExecutorService,
        job: MixEncodeJob,
    ) {
        // Cancelling interrupts the job thread, which ends the encode loop; shutdown then lets the
        // thread exit.
        task.cancel(true)
        service.shutdown()
        synchronized(mixJobs) {
            mixJobs.remove(job)
        }
    }

    override val isRunning: Boolean
        get() = running

    fun setRunning(running: Boolean) {
        this.running = running
    }

    internal class EncoderThreadFactory : ThreadFactory {
        private val threadCounter = AtomicInteger()

        override fun newThread(runnable: Runnable) =
            Thread(
                /* target= */ Runnable { this.runWithPriority(runnable) },
                /* name= */ "AudioStreamMixEncoder-" + threadCounter.getAndIncrement(),
            )

        /** Runs the given [Runnable] after setting its thread priority to audio.  */
        private fun runWithPriority(runnable: Runnable) {
            try {
                // A failure to raise priority is logged and the job still runs at normal priority.
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            } catch (t: Throwable) {
                Log.e("AudioStreamMixEncoder", "Failure while setting thread priority", t)
            }

            runnable.run()
        }
    }

    /**
     * Receives the float samples of one [AudioStreamSource] and hands a [MixSourceBuffer] to every
     * registered callback.
     */
    private class AudioBufferSourceListener(
        private val audioStreamSource: AudioStreamSource,
    ) : AudioStreamSource.AudioBufferListener, Closeable {
        private var format: AudioProcessor.AudioFormat? = null
        private val buffers = CopyOnWriteArrayList<FloatRingBuffer>()
        private val pendingCallbacks: MutableList<(MixSourceBuffer) -> Closeable> = ArrayList()
        private val registrations: MutableList<Closeable> = ArrayList()

        private fun createSource(
            ringBuffer: FloatRingBuffer,
            sourceFormat: AudioProcessor.AudioFormat,
        ): MixSourceBuffer =
            object : MixSourceBuffer {
                private var outputBuffer: ByteBuffer = AudioProcessor.EMPTY_BUFFER

                /** Returns a cleared buffer holding at least [size] bytes. */
                private fun ensureCapacity(size: Int): ByteBuffer {
                    if (outputBuffer.capacity() < size) {
                        // Native order matches the floats the mixer reads back from this buffer.
                        outputBuffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder())
                    } else {
                        outputBuffer.clear()
                    }
                    return outputBuffer
                }

                // This is the buffered byte count (floats × 4); the mix loops
                // compare it with byte sizes.
                override fun getAvailableBytes(): Int = ringBuffer.size * 4

                override fun readBuffer(length: Int): ByteBuffer {
                    val sampleCount = length / 4
                    val buffer = ensureCapacity(length)
                    for (i in 0 until sampleCount) {
                        val sample = ringBuffer.pop()
                        // Float.MIN_VALUE from the ring buffer is treated as a no-data marker and
                        // skipped, so the buffer can come back shorter than asked.
                        if (sample != Float.MIN_VALUE) {
                            buffer.putFloat(sample)
                        }
                    }
                    buffer.flip()
                    return buffer
                }

                override fun getLevel(): Float = audioStreamSource.getLevel()

                override fun getFormat(): AudioProcessor.AudioFormat = sourceFormat
            }

        private fun createBuffer(sourceFormat: AudioProcessor.AudioFormat): FloatRingBuffer {
            // The ring holds the platform minimum buffer size in floats.
            return FloatRingBuffer.create(
                AudioTrack.getMinBufferSize(
                    sourceFormat.sampleRate,
                    if (sourceFormat.channelCount == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO,
                    sourceFormat.encoding,
                ),
            )
        }

        override fun onFormat(
            sampleRate: Int,
            channelCount: Int,
            encoding: Int,
        ) {
            // Only float input is accepted because the ring buffers store floats.
            require(encoding == ENCODING_PCM_FLOAT) {
                "AudioBufferSourceListener can only work with ENCODING_PCM_FLOAT sources"
            }
            val newFormat = AudioProcessor.AudioFormat(sampleRate, channelCount, encoding)
            format = newFormat
            // Callbacks queued before the format was known get their ring buffers here; each
            // callback gets its own ring buffer, so each job reads its own copy of the samples.
            synchronized(this) {
                for (callback in pendingCallbacks) {
                    val ringBuffer = createBuffer(newFormat)
                    buffers.add(ringBuffer)
                    registrations.add(callback(createSource(ringBuffer, newFormat)))
                }
                pendingCallbacks.clear()
            }
        }

        override fun onBuffer(buffer: ByteBuffer) {
            // A snapshot of the copy-on-write list, so buffers added during this call only get the
            // next buffer.
            val size = buffers.size
            // Entries stay null if the list shrank in the meantime.
            val ringBuffers = arrayOfNulls<FloatRingBuffer>(size)
            buffers.toArray(ringBuffers)
            while (buffer.hasRemaining()) {
                val sample = buffer.getFloat()
                for (i in 0 until size) {
                    ringBuffers[i]?.push(sample)
                }
            }
        }

        @Throws(IOException::class)
        override fun close() {
            synchronized(this) {
                // Closing the registrations removes this listener's sources from every job it was
                // added to.
                for (registration in registrations) {
                    registration.close()
                }
                pendingCallbacks.clear()
                buffers.clear()
            }
        }

        /** Calls [callback] with a new source once the format is known, right away if it already is. */
        fun addCallback(callback: (MixSourceBuffer) -> Closeable) {
            synchronized(this) {
                val currentFormat = format
                // Sources need a format to size the ring buffer, so before the first onFormat
                // callbacks wait in the pending list.
                if (currentFormat != null) {
                    val ringBuffer = createBuffer(currentFormat)
                    buffers.add(ringBuffer)
                    registrations.add(callback(createSource(ringBuffer, currentFormat)))
                } else {
                    pendingCallbacks.add(callback)
                }
            }
        }
    }

    /** Consumes all the sources provided to it, used for mixing.  */
    abstract class MixEncodeJob : Runnable {
        protected val sources: CopyOnWriteArrayList<MixSourceBuffer> =
            CopyOnWriteArrayList()

        /** Adds a source to be mixed and encoded. Returns a [Closeable] that will remove the source.  */
        fun addSource(bufferSource: MixSourceBuffer): Closeable {
            // Jobs mix only float sources, matching what the listeners supply.
            require(
                bufferSource
                    .getFormat()
                    .encoding == ENCODING_PCM_FLOAT,
            ) {
                "Summing job can only work with ENCODING_PCM_FLOAT sources"
            }
            sources.add(bufferSource)
            return Closeable { removeSource(bufferSource) }
        }

        /** Stops consuming from the given source.  */
        private fun removeSource(source: MixSourceBuffer) {
            sources.remove(source)
        }
    }

    /**
     * A buffered source for a [MixEncodeJob], filled from an [AudioStreamSource.AudioBufferListener].
     */
    interface MixSourceBuffer {
        /** Returns the length of the buffer that would be created on a call to [readBuffer].  */
        fun getAvailableBytes(): Int

        /**
         * Returns a [ByteBuffer] containing up to the requested number of bytes, and returning
         * whatever is available.
         */
        fun readBuffer(length: Int): ByteBuffer

        /** Returns the level information about the source of this buffer.  */
        fun getLevel(): Float

        /** The format of the buffer's contents.  */
        fun getFormat(): AudioProcessor.AudioFormat
    }

    private class WaveMixEncodeJob(
        private val outputStream: OutputStream,
        private val mixFormat: AudioProcessor.AudioFormat =
            AudioProcessor.AudioFormat(
                /* sampleRate= */ 44100,
                /* channelCount= */ 2,
                /* encoding= */ ENCODING_PCM_FLOAT,
            ),
    ) : MixEncodeJob() {
        override fun run() {
            try {
                val dataOutputStream = DataOutputStream(outputStream)
                writeWavHeader(dataOutputStream)
                dataOutputStream.flush()
                // Time one chunk of 256 frames lasts at the mix rate, about 5805 µs at 44100 Hz,
                // used as the poll wait while sources fill.
                val readDurationUs = (1 / mixFormat.sampleRate.toFloat() * READ_SIZE * US_TO_S_FACTOR).roundToLong()
                val bytesPerFrame = Util.getPcmFrameSize(mixFormat.encoding, mixFormat.channelCount)
                val byteArray = ByteArray(bytesPerFrame * READ_SIZE)
                val byteBuffer = ByteBuffer.wrap(byteArray)
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
                while (!Thread.currentThread().isInterrupted) {
                    byteBuffer.clear()
                    // The chunk starts as silence so accumulating sources sums into zero, and a
                    // cycle with short reads still writes zeros for the gap.
                    Arrays.fill(byteArray, 0.toByte())
                    if (sources.isEmpty() ||
                        // Only mix once every source has a full chunk available.
                        !sources.all {
                            // A source's buffered byte count must cover its share of one chunk:
                            // the chunk bytes times its frame size over the mix frame size. With
                            // a stereo float source against the stereo float mix that is 2048
                            // bytes, with a mono float source 1024 bytes.
                            it.getAvailableBytes() >=
                                Util.getPcmFrameSize(
                                    it.getFormat().encoding,
                                    it.getFormat().channelCount,
                                ) * byteArray.size / bytesPerFrame
                        }
                    ) {
                        TimeUnit.MICROSECONDS.sleep(readDurationUs)
                        continue
                    }
                    for (source in sources) {
                        val sourceSamplesSize =
                            Util.getPcmFrameSize(source.getFormat().encoding, source.getFormat().channelCount) *
                                byteArray.size / bytesPerFrame
                        val availableSourceSamples =
                            source.readBuffer(sourceSamplesSize)
                        if (availableSourceSamples.limit() <= 0) {
                            continue
                        }
                        // Frames to mix: bytes read over the source frame size. 2048 bytes read
                        // from a stereo float source, or 1024 from a mono one, gives 256 frames.
                        val samplesToMix =
                            availableSourceSamples.limit() /
                                Util.getPcmFrameSize(source.getFormat().encoding, source.getFormat().channelCount)
                        // Each source mixes from the start of the chunk and accumulates on top of
                        // earlier sources instead of appending.
                        byteBuffer.rewind()
                        AudioMixingUtil.mix(
                            availableSourceSamples,
                            source.getFormat(),
                            byteBuffer,
                            mixFormat,
                            ChannelMixingMatrix
                                .create(source.getFormat().channelCount, mixFormat.channelCount)
                                .scaleBy(source.getLevel()),
                            samplesToMix,
                            /* accumulate= */ true,
                            /* clipFloatOutput= */ true,
                        )
                    }
                    byteBuffer.rewind()
                    // The whole chunk is always written, so every cycle emits exactly READ_SIZE
                    // frames.
                    outputStream.write(byteArray)
                    outputStream.flush()
                }
            } catch (ex: IOException) {
                Log.e("WaveMixEncodeJob", "Error while encoding audio stream as WAV", ex)
            } catch (ex: InterruptedException) {
                // A stop interrupts the sleep; the interrupt flag is restored so the job ends as
                // cancelled.
                Thread.currentThread().interrupt()
            }
        }

        @Throws(IOException::class)
        private fun writeWavHeader(outputStream: DataOutput) {
            val byteArray = ByteArray(1024)
            val byteBuffer = ByteBuffer.wrap(byteArray)
            byteBuffer.order(ByteOrder.BIG_ENDIAN)
            // RIFF chunk, length unknown for a stream
            byteBuffer.putInt(RIFF_HEADER)
            // RIFF and data lengths are set to all ones since a live stream has no known end.
            byteBuffer.putInt(-1)
            byteBuffer.putInt(WAVE_CHUNK)
            // writing format chunk head
            byteBuffer.putInt(FMT_HEADER)
            // Chunk IDs are written big-endian to keep the ASCII tags in order; all numeric fields
            // in the header are little-endian.
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
            // fmt chunk length, chunk data size = 16
            byteBuffer.putInt(16)
            // audio format
            byteBuffer.putShort(WavUtil.getTypeForPcmEncoding(mixFormat.encoding).toShort())
            // channel count
            byteBuffer.putShort(mixFormat.channelCount.toShort())
            // sampling rate
            byteBuffer.putInt(mixFormat.sampleRate)
            val bytesPerFrame = Util.getPcmFrameSize(mixFormat.encoding, mixFormat.channelCount)
            // average bytes per second
            byteBuffer.putInt(mixFormat.sampleRate * bytesPerFrame)
            // Block align (data alignment unit)
            byteBuffer.putShort(bytesPerFrame.toShort())
            // For stereo float, 8-byte frames give 8 × 8 / 2 = 32 bits per sample.
            val sampleBitDepth = bytesPerFrame * 8 / mixFormat.channelCount
            // Sampling bit depth
            byteBuffer.putShort(sampleBitDepth.toShort())
            byteBuffer.order(ByteOrder.BIG_ENDIAN)
            // writing data chunk head
            byteBuffer.putInt(DATA_HEADER)
            // data chunk length, unknown for a stream
            byteBuffer.putInt(-1)
            // writing wav header in output stream
            outputStream.write(byteArray, 0, byteBuffer.position())
        }

        companion object {
            /** Frames mixed per cycle. */
            private const val READ_SIZE = 256
            private const val US_TO_S_FACTOR = 1_000_000

            /** "RIFF" */
            private const val RIFF_HEADER = 0x52494646

            /** "WAVE" */
            private const val WAVE_CHUNK = 0x57415645

            /** "fmt " */
            private const val FMT_HEADER = 0x666D7420

            /** "data" */
            private const val DATA_HEADER = 0x64617461
        }
    }

    private class AacEncodeMixJob(
        private val outputStream: OutputStream,
        private val mixFormat: AudioProcessor.AudioFormat =
            AudioProcessor.AudioFormat(
                /* sampleRate= */ 44100,
                /* channelCount= */ 2,
                /* encoding= */ ENCODING_PCM_16BIT,
            ),
    ) : MixEncodeJob() {

        override fun run()
        {

            var mediaCodec: MediaCodec? = null
            try {
                val mediaFormat = MediaFormat()
                mediaFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC)
                mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, mixFormat.sampleRate)
                mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, mixFormat.channelCount)
                // 192 kbit/s.
                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 192000)
                mediaCodec =
                    MediaCodec.createByCodecName(
                        MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(
                            mediaFormat,
                        ),
                    )
                mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                mediaCodec.start()
                val bufferInfo = MediaCodec.BufferInfo()
                val inputBuffers = mediaCodec.inputBuffers
                // The chunk size comes from the first input buffer and is assumed to hold for
                // every buffer the codec hands out.
                val chunkSize = inputBuffers[0].limit()
                val byteChunk = ByteArray(chunkSize)
                val bytesPerFrame = Util.getPcmFrameSize(mixFormat.encoding, mixFormat.channelCount)
                val framesPerChunk = chunkSize / bytesPerFrame
                // One chunk's duration at the mix rate, used as the wait while sources lack a full
                // chunk.
                val readDurationUs =
                    (1.0f / mixFormat.sampleRate * framesPerChunk * 1_000_000).roundToLong()
                while (!Thread.currentThread().isInterrupted) {
                    // Sleep for a bit while any source lacks a full chunk.
                    if (sources.isEmpty() ||
                        !sources.all { source ->
                            source.getAvailableBytes() >=
                                (Util.getPcmFrameSize(source.getFormat().encoding, source.getFormat().channelCount)
                                        / bytesPerFrame) *
                                chunkSize
                        }
                    ) {
                        TimeUnit.MICROSECONDS.sleep(readDurationUs)
                        continue
                    }
                    val bufferIndex = mediaCodec.dequeueInputBuffer(TIMEOUT_US)
                    // With no free input buffer, no chunk is queued and the source data waits for the
                    // next cycle, but the output below is still drained so the codec can free one.
                    if (bufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                        val inputBuffer = inputBuffers[bufferIndex]
                        inputBuffer.clear()
                        // Writing the zeroed array clears leftover data so accumulation starts from
                        // silence.
                        inputBuffer.put(byteChunk)
                        for (source in sources) {
                            val sourceSamplesSize =
                                (Util.getPcmFrameSize(source.getFormat().encoding, source.getFormat().channelCount) / bytesPerFrame) *
                                    chunkSize
                            val availableSourceSamples =
                                source.readBuffer(sourceSamplesSize)
                            if (availableSourceSamples.limit() <= 0) {
                                continue
                            }
                            // Frames to mix from this source, scaled by the ratio of its frame size to
                            // the mix frame size.
                            val samplesToConsume =
                                availableSourceSamples.limit() / bytesPerFrame / (sourceSamplesSize / chunkSize)
                            inputBuffer.rewind()
                            AudioMixingUtil.mix(
                                availableSourceSamples,
                                source.getFormat(),
                                inputBuffer,
                                mixFormat,
                                ChannelMixingMatrix
                                    .create(source.getFormat().channelCount, mixFormat.channelCount)
                                    .scaleBy(source.getLevel()),
                                samplesToConsume,
                                /* accumulate= */ true,
                                /* clipFloatOutput= */ true,
                            )
                        }
                        // The full chunk is always queued even if some sources gave fewer bytes; the
                        // unfilled tail stays silent.
                        mediaCodec.queueInputBuffer(
                            bufferIndex,
                            /* offset= */ 0,
                            chunkSize,
                            /* presentationTimeUs= */ 0,
                            /* flags= */ 0,
                        )
                    }
                    // One output buffer is drained per cycle, whether or not a chunk was queued;
                    // format-change, try-again and buffers-changed results have no buffer to
                    // release.
                    val outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)
                    if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        continue
                    } else if (outputBufferIndex < 0) {
                        continue
                    }
                    // Data buffers are written, also when flagged as key frames; buffers carrying
                    // codec config or end-of-stream flags are released without being copied to
                    // the stream.
                    if ((bufferInfo.flags and (MediaCodec.BUFFER_FLAG_CODEC_CONFIG or MediaCodec.BUFFER_FLAG_END_OF_STREAM)) == 0) {
                        val outputBuffer = mediaCodec.getOutputBuffer(outputBufferIndex)
                        if (outputBuffer != null) {
                            val encodedSize = bufferInfo.size
                            // ADTS frames need the header length counted in the packet length, so
                            // a 400-byte encoded frame becomes a 407-byte packet.
                            val outPacketSize = encodedSize + 7 // 7 is the ADTS header size
                            outputBuffer.position(bufferInfo.offset)
                            outputBuffer.limit(bufferInfo.offset + encodedSize)
                            val outData = ByteArray(outPacketSize)

                            // Configuring bytes for ADTS header
                            writeAdtsHeader(
                                outData,
                                outPacketSize,
                                /* adtsProfile= */ 2,
                                channelConfig(mixFormat),
                                sampleRateIndex(mixFormat),
                            )
                            // Encoded bytes go after the 7 header bytes, so the header written
                            // above stays intact.
                            outputBuffer[outData, 7, encodedSize]
                            outputBuffer.position(bufferInfo.offset)
                            outputStream.write(outData, 0, outData.size)
                            outputStream.flush()
                            outputBuffer.clear()
                        }
                    }
                    mediaCodec.releaseOutputBuffer(outputBufferIndex, false)
                }
            } catch (ex: IOException) {
                Log.e("AacEncodeMixJob", "Error while encoding audio stream as AAC", ex)
            } catch (ex: InterruptedException) {
                // The interrupt flag is restored so the loop and executor see the job as
                // cancelled.
                Thread.currentThread().interrupt()
            } finally {
                if (mediaCodec != null) {
                    try {
                        // Signal the end of the stream, when an input buffer is free
                        val bufferIndex = mediaCodec.dequeueInputBuffer(TIMEOUT_US)
                        if (bufferIndex >= 0) {
                            mediaCodec.queueInputBuffer(
                                bufferIndex,
                                /* offset= */ 0,
                                /* size= */ 0,
                                /* presentationTimeUs= */ 0,
                                /* flags= */ MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                            )
                        }
                    } catch (ex: IllegalStateException) {
                        // The codec never started (its configuration failed) or is in error, so
                        // there is no stream to end; it is still released below.
                    }
                    mediaCodec.release()
                }
            }
        }

        /**
         * Writes the data for a ADTS header into the given `byte[]`.
         *
         *
         * ADTS header is 7 bytes long.
         *
         * @param data          The `byte[]` to write the ADTS header into. Note this method will only write into the first 7 bytes of the buffer.
         * @param packetLength  Length of the data(Audio frame) which should be defined in ADTS header.
         * @param adtsProfile   ADTS profile to be used in ADTS packet.
         * @param channelConfig ADTS channel configuration to be used in ADTS packet.
         * @param samplingFreq  ADTS sampling frequency index to be used in ADTS packet.
         */
        private fun writeAdtsHeader(
            data: ByteArray,
            packetLength: Int,
            adtsProfile: Int,
            channelConfig: Int,
            samplingFreq: Int,
        ) {
            // Sync word, MPEG-2, no CRC
            data[0] = 0xFF.toByte()
            // 0xF9 sets MPEG-2 and marks the header as having no CRC, which keeps it at 7 bytes.
            data[1] = 0xF9.toByte()
            // Profile is stored minus one in two bits; with profile 2, rate index 4 and 2 channels
            // this byte is (1 shl 6) + (4 shl 2) + 0 = 0x50.
            data[2] = (((adtsProfile - 1) shl 6) + (samplingFreq shl 2) + (channelConfig shr 2)).toByte()
            // The top two bits of the 13-bit packet length go in the low bits here; lengths above
            // 8191 do not fit the header.
            data[3] = (((channelConfig and 3) shl 6) + (packetLength shr 11)).toByte()
            // Bits 3 to 10 of the packet length.
            data[4] = ((packetLength and 0x7FF) shr 3).toByte()
            // Last 3 bits of the packet length, then buffer fullness 0x7FF
            data[5] = (((packetLength and 7) shl 5) + 0x1F).toByte()
            // Remaining buffer-fullness bits and a count of zero meaning one raw data block per
            // frame.
            data[6] = 0xFC.toByte()
        }

        /**
         * Only mono and stereo map directly to an ADTS channel configuration.
         */
        private fun channelConfig(mixFormat: AudioProcessor.AudioFormat): Int =
            when (mixFormat.channelCount) {
                1 -> 1
                2 -> 2
                else -> throw IllegalArgumentException("Unsupported channel count: ${mixFormat.channelCount}")
            }

        /** Returns the ADTS sampling frequency index for the format's sample rate. */
        private fun sampleRateIndex(mixFormat: AudioProcessor.AudioFormat): Int =
            when (mixFormat.sampleRate) {
                // Index order follows the ADTS sampling frequency table; 44100 is index 4.
                96000 -> 0
                88200 -> 1
                64000 -> 2
                48000 -> 3
                44100 -> 4
                32000 -> 5
                24000 -> 6
                22050 -> 7
                16000 -> 8
                12000 -> 9
                11025 -> 10
                8000 -> 11
                7350 -> 12
                else -> throw IllegalArgumentException("Unsupported sampling rate: ${mixFormat.sampleRate}")
            }

        companion object {
            /**
             * Microseconds to timeout if the operation is taking too long.
             */
            private const val TIMEOUT_US: Long = 10000
        }
    }

    companion object {
        /**
         * These match the platform AudioFormat encoding constants for the formats used here.
         */
        private const val ENCODING_AAC = AudioFormat.ENCODING_AAC_LC
        private const val ENCODING_PCM_FLOAT = AudioFormat.ENCODING_PCM_FLOAT
        private const val ENCODING_PCM_16BIT = AudioFormat.ENCODING_PCM_16BIT
    }
}
