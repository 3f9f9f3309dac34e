/*
 * Splits one multichannel audio source among several readers that each consume the full stream at
 * their own pace. Each ReaderSource passes its reader number to the shared readSamples. Samples
 * pulled from the target stay in a per-channel buffer until every reader has passed them, with one
 * read position per reader. When a reader asks beyond the buffered samples, fully consumed samples
 * are shifted out, then the target is read to fill free space or to grow the buffer.
 */
package org.welrano.common.utils;

import ch.tachyon.tunnel.common.AudioStreamFormat;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;

import java.util.List;

public class MultiChanAudioSourceFork {
	private static final boolean LOG_ENLARGE = false;
	private static final boolean LOG_READ = false;

	private final IMultiChanAudioSource target;
	private final int nbReaders;
	private final int nbChannels;
	private final IMultiChanAudioSource[] sources;
	private final String name;
	private final String[] readerNames;
	private float[][] buffer;
	/**
	 * Rule kept by readSamples: 0 <= indexes[i] <= size <= capacity, where size counts valid
	 * samples per channel and capacity is the array length.
	 */
	private int size;
	private int capacity;
	private int[] indexes;

	private BufferPool pool;
	private float[][] toAdd;

	public MultiChanAudioSourceFork(final IMultiChanAudioSource target, final int nbReaders, final int nbChannels, final String name, final String[] readerNames) {
		this.target = target;
		this.nbReaders = nbReaders;
		this.nbChannels = nbChannels;
		this.name = name;
		this.readerNames = readerNames;

		// readerNames needs exactly one entry per reader.
		if (nbReaders != readerNames.length) {
			throw new IllegalArgumentException();
		}

		this.indexes = new int[nbReaders];

		this.buffer = new float[nbChannels][0];
		this.size = 0;
		this.capacity = 0;

		this.sources = new IMultiChanAudioSource[nbReaders];
		for (int i = 0; i < nbReaders; i++) {
			this.sources[i] = new ReaderSource(i);
		}

		if (GlobalSettings.preventGc.get()) {
			this.pool = new BufferPool();
		}
		this.toAdd = new float[nbChannels][];
	}

	public IMultiChanAudioSource getSource(final int readerNum) {
		return this.sources[readerNum];
	}

	/**
	 * amount comes from output[0].length, so output needs nbChannels rows of at least that length.
	 * Returns the count copied, which is 0 rather than negative once the target yields nothing.
	 */
	private int readSamples(final int readerNum, final float[][] output) {
		int amount = output[0].length;

		// Drop the samples already consumed by every reader
		if (this.indexes[readerNum] + amount > this.size) {
			// minIndex ends as the slowest reader's position; samples before it are needed by no
			// reader.
			int minIndex = this.capacity;
			for (int i = 0; i < nbReaders; i++) {
				if (indexes[i] < minIndex) {
					minIndex = indexes[i];
				}
			}

			// If a reader is still at 0, nothing moves, and the request may have to grow the
			// buffer instead.
			if (minIndex > 0) {
				for (int chan = 0; chan < nbChannels; chan++) {
					System.arraycopy(this.buffer[chan], minIndex, this.buffer[chan], 0, this.size - minIndex);
				}

				this.size -= minIndex;
				for (int i = 0; i < nbReaders; i++) {
					this.indexes[i] -= minIndex;
				}
			}
		}

		if (this.indexes[readerNum] + amount > this.capacity) {
			// Not enough room: read more and grow the buffer
			int remaining = Math.max(this.indexes[readerNum] + amount - this.size, this.capacity);

			float[][] toAdd = new float[nbChannels][remaining];
			int read = target.readSamples(toAdd);
			if (read > 0) {
				// The new arrays are exactly size + read long, so after growth capacity equals
				// size and no free space remains.
				float[][] newBuffer = new float[nbChannels][this.size + read];
				for (int chan = 0; chan < nbChannels; chan++) {
					System.arraycopy(this.buffer[chan], 0, newBuffer[chan], 0, this.size);
					System.arraycopy(toAdd[chan], 0, newBuffer[chan], this.size, read);
				}
				this.buffer = newBuffer;
				this.capacity = newBuffer[0].length;
				this.size += read;
			}
		} else if (this.indexes[readerNum] + amount > this.size) {
			// Fill the free space at the end of the buffer
			int remaining = this.capacity - this.size;

			List<float[]> freeList = null;
			if (GlobalSettings.preventGc.get()) {
				// The flag may be set on this thread and not on the one that built the fork.
				if (this.pool == null) {
					this.pool = new BufferPool();
				}
				// Arrays of length remaining are taken from the pool's list for that length and
				// handed back after the copy.
				freeList = this.pool.getFreeList(remaining);
				for (int chan = 0; chan < nbChannels; chan++) {
					this.toAdd[chan] = BufferPool.removeOrCreate(freeList, remaining);
				}
			} else {
				for (int chan = 0; chan < nbChannels; chan++) {
					this.toAdd[chan] = new float[remaining];
				}
			}

			// read may fall short of remaining; only the first read samples are copied.
			int read = target.readSamples(this.toAdd);
			if (read > 0) {
				for (int chan = 0; chan < nbChannels; chan++) {
					System.arraycopy(this.toAdd[chan], 0, this.buffer[chan], this.size, read);
				}
				this.size += read;
			}

			if (GlobalSettings.preventGc.get()) {
				for (int chan = 0; chan < nbChannels; chan++) {
					// Returning the arrays and nulling the field keeps a pooled array out of two
					// places at once.
					freeList.add(this.toAdd[chan]);
					this.toAdd[chan] = null;
				}
			}
		}

		// Near the end of data the request is cut to what is buffered, e.g. 200 left of 512 asked
		// gives 200.
		if (this.indexes[readerNum] + amount > this.size) {
			amount = this.size - this.indexes[readerNum];
		}
		for (int chan = 0; chan < nbChannels; chan++) {
			System.arraycopy(this.buffer[chan], this.indexes[readerNum], output[chan], 0, amount);
		}
		this.indexes[readerNum] += amount;

		return amount;
	}

	/**
	 * close does nothing, so closing one reader neither stops the others nor closes the target.
	 */
	class ReaderSource implements IMultiChanAudioSource {
		private final int readerNum;

		public ReaderSource(final int readerNum) {
			this.readerNum = readerNum;
		}

		@Override
		public AudioStreamFormat getAudioFormat() {
			return target.getAudioFormat();
		}

		@Override
		public int readSamples(final float[][] output) {
			return MultiChanAudioSourceFork.this.readSamples(this.readerNum, output);
		}

		@Override
		public void close() {
		}
	}
}
