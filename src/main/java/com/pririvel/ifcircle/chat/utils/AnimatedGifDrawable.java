/*
 * Decodes a whole GIF from a stream into AnimationDrawable frames, then advances the frames itself
 * by posting a Runnable to a main-thread Handler and calling the listener after each switch. The
 * constructor buffers the stream and hands the bytes to GifReader. GifReader walks the blocks,
 * composites each image onto one shared canvas, and adds a full-size snapshot through
 * addBitmapFrame. Values read from a graphic control extension apply to the next image only and
 * are then reset. Malformed data or a stream with no frames makes the constructor throw
 * IOException.
 */
package com.pririvel.ifcircle.chat.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

/**
 * 动态表情：构造时读完整个GIF流并解出每一帧（连同各帧的停留时间），
 * 之后在主线程上按帧切换，每切一帧回调一次UpdateListener.update()，由调用者刷新所在的TextView。
 * 流里解不出任何一帧时抛出IOException，调用者改用静态的png。
 */
public class AnimatedGifDrawable extends AnimationDrawable {

	public interface UpdateListener {
		void update();
	}

	private UpdateListener mListener;
	/**
	 * Frame index kept here because frames are switched by hand with selectDrawable rather than by
	 * AnimationDrawable's own run loop.
	 */
	private int mCurrentIndex = 0;
	/**
	 * Bound to the main looper, so frame switches and listener calls happen on the UI thread
	 * whichever thread built the drawable.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private Runnable mNextFrame = new Runnable() {
		@Override
		public void run() {
			// Wraps with modulo, for example index 4 of 5 frames goes to 0, then reposts itself
			// with the delay of the frame just shown.
			mCurrentIndex = (mCurrentIndex + 1) % getNumberOfFrames();
			selectDrawable(mCurrentIndex);
			if (mListener != null) {
				mListener.update();
			}
			mHandler.postDelayed(this, getDuration(mCurrentIndex));
		}
	};

	public AnimatedGifDrawable(InputStream source, UpdateListener listener) throws IOException {
		mListener = listener;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = source.read(buf)) != -1) {
			bos.write(buf, 0, len);
		}
		new GifReader(bos.toByteArray()).read();
		// An empty GIF, or one holding only extensions, yields no frames.
		if (getNumberOfFrames() == 0) {
			throw new IOException("no gif frame");
		}
		// Every frame is a full logical-screen bitmap, so the first frame's size gives the bounds
		// of the whole animation.
		Bitmap first = ((BitmapDrawable) getFrame(0)).getBitmap();
		setBounds(0, 0, first.getWidth(), first.getHeight());
		selectDrawable(0);
		// A single-frame GIF is shown statically and never schedules mNextFrame.
		if (getNumberOfFrames() > 1) {
			mHandler.postDelayed(mNextFrame, getDuration(0));
		}
	}

	/**
	 * Each frame is a separate ARGB_8888 bitmap of width*height*4 bytes, for example 100x100 with
	 * 10 frames is 400,000 bytes.
	 */
	private void addBitmapFrame(int[] pixels, int width, int height, int delay) {
		Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		BitmapDrawable frame = new BitmapDrawable(bitmap);
		frame.setBounds(0, 0, width, height);
		addFrame(frame, delay);
	}

	/** GIF解码：逐块读出每帧，LZW解压后按处置方式叠到画布上 */
	private class GifReader {
		private byte[] data;
		private int pos;
		private int width, height;
		/**
		 * canvas is the composited logical screen carried from frame to frame; saved is a copy
		 * taken before drawing when the disposal method is 3, so that the next frame can start
		 * from it.
		 */
		private int[] canvas, saved;
		// 图形控制扩展：处置方式、延时（毫秒）、透明色
		private int dispose, delay, transIndex = -1;

		GifReader(byte[] data) {
			this.data = data;
		}

		/**
		 * Reading past the end throws IOException, so truncated data surfaces as the constructor's
		 * IOException rather than an index error.
		 */
		private int u8() throws IOException {
			if (pos >= data.length) {
				throw new IOException("gif truncated");
			}
			return data[pos++] & 0xff;
		}

		private int u16() throws IOException {
			// Little-endian: the low byte comes first.
			return u8() | (u8() << 8);
		}

		private int[] colorTable(int size) throws IOException {
			int[] table = new int[size];
			for (int i = 0; i < size; i++) {
				// Each RGB triplet becomes an opaque ARGB colour.
				table[i] = 0xff000000 | (u8() << 16) | (u8() << 8) | u8();
			}
			return table;
		}

		private void skipBlocks() throws IOException {
			int n;
			// Skips data sub-blocks until the zero terminator; pos may jump past the end, in which
			// case the next u8 throws.
			while ((n = u8()) != 0) {
				pos += n;
			}
		}

		void read() throws IOException {
			// 13 bytes is the 6-byte header plus the 7-byte logical screen descriptor; only the
			// "GIF" part of the signature is checked.
			if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
				throw new IOException("not a gif");
			}
			pos = 6;
			width = u16();
			height = u16();
			int packed = u8();
			// Skips the background colour index and pixel aspect ratio bytes.
			pos += 2;
			// Table size is 2 << n, so n = 7 gives 256 entries and n = 0 gives 2.
			int[] global = (packed & 0x80) != 0 ? colorTable(2 << (packed & 7)) : null;
			canvas = new int[width * height];
			while (pos < data.length) {
				int block = u8();
				if (block == 0x21) {
					int label = u8();
					if (label == 0xf9) {
						// Skips the block-size byte; the remaining terminator is consumed by
						// skipBlocks after this branch.
						u8();
						int flags = u8();
						dispose = (flags >> 2) & 7;
						// The delay is stored in hundredths of a second, so 5 becomes 50 ms.
						delay = u16() * 10;
						int index = u8();
						transIndex = (flags & 1) != 0 ? index : -1;
					}
					skipBlocks();
				} else if (block == 0x2c) {
					readImage(global);
				} else {
					break;// 0x3b 结束，或无法识别的块
				}
			}
		}

		private void readImage(int[] global) throws IOException {
			// Position and size of this image within the logical screen.
			int ix = u16(), iy = u16(), iw = u16(), ih = u16();
			int packed = u8();
			// A local colour table overrides the global one for this image only.
			int[] table = (packed & 0x80) != 0 ? colorTable(2 << (packed & 7)) : global;
			boolean interlace = (packed & 0x40) != 0;
			int minCodeSize = u8();
			ByteArrayOutputStream lzw = new ByteArrayOutputStream();
			int n;
			while ((n = u8()) != 0) {
				// Math.min keeps the copy inside the array; pos still advances by n, so a short
				// block makes the next u8 throw.
				lzw.write(data, pos, Math.min(n, data.length - pos));
				pos += n;
			}
			// Checked only after the image data has been consumed.
			if (table == null) {
				throw new IOException("gif without colour table");
			}
			// Exactly iw*ih indices are requested; any the data does not supply stay 0.
			byte[] indices = decodeLzw(lzw.toByteArray(), minCodeSize, iw * ih);
			if (dispose == 3) {
				// Snapshot taken before this image is drawn, so restoring it undoes this frame's
				// pixels.
				saved = canvas.clone();
			}
			for (int row = 0; row < ih; row++) {
				int y = iy + (interlace ? interlacedRow(row, ih) : row);
				// Pixels falling outside the logical screen are clipped instead of written.
				if (y >= height) {
					continue;
				}
				for (int col = 0; col < iw; col++) {
					int x = ix + col;
					int index = indices[row * iw + col] & 0xff;
					// Transparent and out-of-table indices leave the previous canvas pixel
					// visible.
					if (x < width && index != transIndex && index < table.length) {
						canvas[y * width + x] = table[index];
					}
				}
			}
			// 浏览器的惯例：过小的延时按100毫秒算
			addBitmapFrame(canvas.clone(), width, height, delay < 20 ? 100 : delay);
			// 为下一帧处理本帧的处置方式
			if (dispose == 2) {
				// Disposal 2 clears only this image's rectangle to 0, which is fully transparent.
				for (int y = iy; y < Math.min(iy + ih, height); y++) {
					for (int x = ix; x < Math.min(ix + iw, width); x++) {
						canvas[y * width + x] = 0;
					}
				}
			} else if (dispose == 3 && saved != null) {
				canvas = saved;
			}
			// Reset so that an image without its own control extension does not inherit these
			// values.
			dispose = 0;
			delay = 0;
			transIndex = -1;
		}

		/** 交错存储的第row行在图中的实际行号 */
		private int interlacedRow(int row, int ih) {
			// The four interlace passes start at rows 0, 4, 2, 1 with steps 8, 8, 4, 2. For ih =
			// 10, stored rows map to 0, 8 | 4 | 2, 6 | 1, 3, 5, 7, 9, so stored row 3 returns 2.
			int[] starts = { 0, 4, 2, 1 };
			int[] steps = { 8, 8, 4, 2 };
			for (int pass = 0; pass < 4; pass++) {
				// Rows in this pass, rounded up: with ih = 10, pass 0 has (10 + 7) / 8 = 2.
				int count = (ih - starts[pass] + steps[pass] - 1) / steps[pass];
				if (row < count) {
					return starts[pass] + row * steps[pass];
				}
				row -= count;
			}
			// Reached only when row is ih or more.
			return 0;
		}

		private byte[] decodeLzw(byte[] in, int minCodeSize, int count) {
			byte[] out = new byte[count];
			// With minCodeSize 2, the codes 0–3 are literal indices, 4 clears, 5 ends, new entries
			// start at 6, and codes start 3 bits wide.
			int clear = 1 << minCodeSize;
			int end = clear + 1;
			// Each table entry is its prefix code plus one last byte; the stack holds one expanded
			// string in reverse, up to 4096 bytes plus the extra first byte.
			short[] prefix = new short[4096];
			byte[] suffix = new byte[4096];
			byte[] stack = new byte[4097];
			for (int i = 0; i < clear; i++) {
				suffix[i] = (byte) i;
			}
			int codeSize = minCodeSize + 1, codeMask = (1 << codeSize) - 1;
			int available = clear + 2, old = -1, first = 0;
			int bits = 0, datum = 0, n = 0;
			for (int i = 0; i < in.length && n < count; i++) {
				// Bytes are packed least-significant-bit first, and codes are taken from the low
				// bits of datum.
				datum |= (in[i] & 0xff) << bits;
				bits += 8;
				while (bits >= codeSize && n < count) {
					int code = datum & codeMask;
					datum >>= codeSize;
					bits -= codeSize;
					if (code == clear) {
						codeSize = minCodeSize + 1;
						codeMask = (1 << codeSize) - 1;
						available = clear + 2;
						old = -1;
						continue;
					}
					// An end code or a code beyond the next free slot stops decoding and returns
					// the pixels decoded so far.
					if (code == end || code > available) {
						return out;
					}
					if (old == -1) {
						// The first code after a clear has no previous string, so it is emitted
						// directly.
						out[n++] = suffix[code];
						old = first = code;
						continue;
					}
					int current = code;
					int top = 0;
					// A code equal to the next free slot is the previous string plus its own first
					// byte, so that byte is stacked and the walk starts from old.
					if (code == available) {
						stack[top++] = (byte) first;
						code = old;
					}
					while (code > clear) {
						stack[top++] = suffix[code];
						code = prefix[code];
					}
					first = suffix[code] & 0xff;
					stack[top++] = (byte) first;
					// Once 4096 entries exist, the table is frozen and codes stay 12 bits wide.
					if (available < 4096) {
						prefix[available] = (short) old;
						suffix[available] = (byte) first;
						available++;
						// The width grows when available reaches the mask plus one; for example,
						// at 8 with mask 7, codeSize becomes 4 and the mask becomes 15.
						if ((available & codeMask) == 0 && available < 4096) {
							codeSize++;
							codeMask += available;
						}
					}
					old = current;
					while (top > 0 && n < count) {
						out[n++] = stack[--top];
					}
				}
			}
			return out;
		}
	}
}
