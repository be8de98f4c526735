/*
 * Plays an Ogg Theora video as a material by decoding frames into separate Y, U and V Pixmaps and
 * uploading them as three textures. Construction scans the whole file once to read the headers and
 * a start time for every frame, then drops that decoder. request or requestPosition sets
 * baseFrame; fetchFrame, run by the background FrameLoader or on the calling thread, decodes
 * baseFrame onward into readyPixmaps; show uploads slot 0, and bind samples the textures. Decoder
 * state is guarded by the object's monitor and the frame queues by the readyPixmaps monitor.
 * Decoding only moves forward, so an earlier frame means reopening the file from the start.
 */
package sengine.graphics2d.jheora;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.FloatArray;

import com.fluendo.jheora.Comment;
import com.fluendo.jheora.Info;
import com.fluendo.jheora.State;
import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;

import java.io.InputStream;

import sengine.File;
import sengine.GarbageCollector;
import sengine.Processor;
import sengine.Sys;
import sengine.graphics2d.Material;
import sengine.graphics2d.MaterialInstance;
import sengine.graphics2d.Shader;
import sengine.graphics2d.TextureUtils;
import sengine.mass.MassSerializable;
import sengine.utils.Config;

/**
 * Theora video material.  This performs a semi-synchronous double-buffered background read and decode.
 */
public class TheoraMaterial
	extends Material
	implements GarbageCollector.Collectible, MassSerializable
{
	/**
	 * Sampler uniform names the shader must declare; bind points them at texture units 0, 1 and 2.
	 */
	public static final String u_planeY = "u_planeY";
	public static final String u_planeU = "u_planeU";
	public static final String u_planeV = "u_planeV";

	/**
	 * Most recent time in seconds that this material expires.  -1 means it is unbound from GC.
	 */
	private float expireTime = -1.0f;

	public final String filename;

	public final Shader shader;

	public final Texture.TextureFilter minFilter;
	public final Texture.TextureFilter magFilter;
	public final Texture.TextureWrap uWrap;
	public final Texture.TextureWrap vWrap;

	/**
	 * Dimensions of this video.
	 */
	public final int width;
	public final int height;
	/**
	 * Height divided by width, so a 1280x720 video gives 0.5625.
	 */
	public final float length;

	/**
	 * Start time in seconds of each frame, indexed by frame number; duration is the start time of
	 * the last frame.
	 */
	public final float[] timestamps;
	public final int totalFrames;
	public final float duration;

	/**
	 * The stream, sync, stream and codec objects below are created lazily by readFrame and all
	 * dropped together by resetDecoder.
	 */
	private InputStream input = null;

	private SyncState syncState = null;
	private StreamState streamState = null;
	private Info info = null;
	private Comment comment = null;
	private State state = null;
	private YUVBuffer yuvBuffer = null;

	/**
	 * Counts packets seen by decodePackets; 3 or more means the headers are parsed and data
	 * packets can be decoded.
	 */
	private int headerCount = 0;

	/**
	 * Frame the caller last asked for; ready slot n holds frame baseFrame + n.
	 */
	private int baseFrame = 0;

	/**
	 * Do not mess with these buffers, internal read-back state.
	 */
	private Pixmap pendingY = null;
	private Pixmap pendingU = null;
	private Pixmap pendingV = null;
	/**
	 * Raised by decodePackets once the pending planes hold the target frame, and checked by
	 * fetchFrame after each readFrame.
	 */
	private boolean frameDecoded = false;

	private final Page page = new Page();
	private final Packet packet = new Packet();

	private final FrameLoader loader = new FrameLoader();

	/**
	 * Copied from MAX_FORWARD_FRAMES when the instance is built, so changing the static later only
	 * affects new materials.
	 */
	private final int forwardFrames = MAX_FORWARD_FRAMES;

	/**
	 * Frames with a Pixmap entry are available and actively being referenced.  Arrays are { Y, U, V, Y, U, V, Y, U, V...}.
	 */
	private final Pixmap[] readyPixmaps = new Pixmap[forwardFrames * 3];

	/**
	 * Number of leading triples in readyPixmaps that count as ready; show may briefly null slot 0
	 * while uploading it.
	 */
	private int readyPixmapCount = 0;

	/**
	 * One extra decoded frame outside the ready queue, shown by show when the base frame is not
	 * ready yet; prevFrame is -1 when empty.
	 */
	private Pixmap prevY = null;
	private Pixmap prevU = null;
	private Pixmap prevV = null;

	private int prevFrame = -1;

	/**
	 * Spare planes that are not referenced anymore, reused as decode buffers.
	 */
	private final Pixmap[] freePixmaps = new Pixmap[(forwardFrames + 2)*3];

	/**
	 * Number of triples in freePixmaps; recycleFrame disposes planes instead of storing them once
	 * this reaches forwardFrames + 2.
	 */
	private int freePixmapCount = 0;


	/**
	 * Textures for the {Y,U,V} planes.
	 */
	private Texture textureY = null;
	private Texture textureU = null;
	private Texture textureV = null;

	/**
	 * Index of the last data packet consumed by the decoder, -1 before the first.
	 */
	private int decodedFrame = -1;

	/**
	 * Set when reading fails; clear, get and requestNow also raise it for a while to stop frames
	 * being pushed or the loader being started.
	 */
	private boolean readFailed = false;

	/**
	 * Frame currently held by the textures, so show can skip uploading it again.
	 */
	private int shownFrame = -1;


	/***************************************************************************
	REFLECTION
	***************************************************************************/

	@MassSerializable.MassConstructor
	public TheoraMaterial(int depthFunc, boolean depthMask, int faceCullingMode, int srcBlendFunc, int destBlendFunc,
								String filename, Shader shader,
								Texture.TextureFilter minFilter, Texture.TextureFilter magFilter,
								Texture.TextureWrap uWrap, Texture.TextureWrap vWrap,
								int width, int height, float[] timestamps)
	{
		// Used when deserializing: the stored size and timestamps stand in for the file scan, and
		// the decoder is only opened on the first readFrame.
		super(depthFunc, depthMask, faceCullingMode, srcBlendFunc, destBlendFunc);
		this.filename = filename;

		this.shader = shader;

		this.minFilter = minFilter;
		this.magFilter = magFilter;
		this.uWrap = uWrap;
		this.vWrap = vWrap;

		this.width = width;
		this.height = height;
		this.length = (float)height / width;

		this.timestamps = timestamps;
		this.totalFrames = timestamps.length;
		this.duration = timestamps[totalFrames-1];
	}

	public TheoraMaterial(String filename)
	{
		// Settings come from the config file named after the video, as in CompileConfig.load.
		this(filename, CompileConfig.load(filename));
	}

	public TheoraMaterial(String filename, CompileConfig config)
	{
		super(config.depthFunc, config.depthMask, config.faceCullingMode, config.srcBlendFunc, config.destBlendFunc);
		this.filename = filename;

		this.shader = config.shader;

		this.minFilter = config.minFilter;
		this.magFilter = config.magFilter;
		this.uWrap = config.uWrap;
		this.vWrap = config.vWrap;

		// readTimestamps leaves info filled in, so the size below must be read before resetDecoder
		// clears it.
		this.timestamps = readTimestamps();
		this.totalFrames = timestamps.length;
		this.duration = timestamps[totalFrames-1];

		this.width = info.width;
		this.height = info.height;

		this.length = (float)height / width;

		// Closes the scan's stream so playback reopens the file and decodes from frame 0.
		resetDecoder();

		if (VERBOSE) { Sys.info("TheoraMaterial", "Metadata for " + filename + ": " + width + "x" + height + " with " + totalFrames + " frames for " + duration + " seconds"); }
	}


	/***************************************************************************
	NON REFLECTION
	***************************************************************************/

	/**
	 * Read and decode up to the next requested frame's pixel data.  Does not affect readyPixmaps.
	 */
	private synchronized void readFrame(int frameNumber)
	{
		try
		{
			// Opens the stream on first use; otherwise, once headers are parsed, packets already
			// buffered in the stream state are tried before any more pages are read.
			if (input == null)
			{
				input = File.open(filename, true, true).read(READ_BUFFER_SIZE);

				syncState = new SyncState();
			}
			else if (headerCount >= 3 && decodePackets(frameNumber))
			{
				return;
			}

			// pageout returns 0 when it needs more bytes, -1 when it skipped unsynced data, and
			// otherwise hands over a page whose packets are then decoded.
			while (true)
			{
				int result = syncState.pageout(page);

				if (result == 0)
				{
					int index = syncState.buffer(READ_BUFFER_SIZE);

					int bytes = input.read(syncState.data, index, READ_BUFFER_SIZE);
					if (bytes < 0)
					{
						// Any exception ends up in the catch below, which marks the material as
						// failed.
						throw new RuntimeException("Unexpected end of file while reading frame-" + frameNumber + " " + decodedFrame + " " + totalFrames);
					}

					syncState.wrote(bytes);
				}
				else if (result != -1)
				{
					int serialNumber = page.serialno();

					// The first page seen fixes the stream serial number; pagein returns -1 for a
					// page from another stream.
					if (streamState == null)
					{
						streamState = new StreamState();
						streamState.init(serialNumber);
						streamState.reset();
					}

					if (streamState.pagein(page) == -1)
					{
						throw new RuntimeException("Error reading page, or there are multiple streams");
					}

					if (decodePackets(frameNumber))
					{
						return;
					}
				}
			}
		}
		catch (Throwable e)
		{
			// Set under the readyPixmaps lock because fetchFrame, clear and load read it under
			// that lock.
			synchronized (readyPixmaps) { readFailed = true; }
			Sys.error("TheoraMaterial", "Theora read from " + filename + " failed for frame-" + frameNumber, e);
		}
	}

	/**
	 * Puts planes back into slot 0 only if index is still the base frame and the slot is empty;
	 * otherwise they go to the free list or are disposed.
	 */
	private void queueFrame(int index, Pixmap y, Pixmap u, Pixmap v)
	{
		synchronized (readyPixmaps)
		{
			if (baseFrame == index && readyPixmaps[0] == null)
			{
				readyPixmaps[0] = y;
				readyPixmaps[1] = u;
				readyPixmaps[2] = v;

				if (readyPixmapCount == 0)
				{
					readyPixmapCount++;
				}
			}
			else
			{
				recycleFrame(y, u, v);
			}
		}
	}

	private void recycleFrame(Pixmap y, Pixmap u, Pixmap v)
	{
		synchronized (readyPixmaps)
		{
			// dispose when the free list is full
			if (freePixmapCount == forwardFrames + 2)
			{
				y.dispose();
				u.dispose();
				v.dispose();
			}
			else
			{
				int index = freePixmapCount * 3;

				freePixmaps[index++] = y;
				freePixmaps[index++] = u;
				freePixmaps[index++] = v;

				freePixmapCount++;
			}
		}
	}

	/**
	* Decode packet data between reading pages and pushing buffers.
	* @param frameNumber Frame to decode to.  Earlier frames are faster to decode.
	* @return True if a frame packet was consumed, false if more pages are required.
	*/
	private boolean decodePackets(int frameNumber)
	{
		// Packets 0 to 2 are the three Theora headers; any later packet is one video frame,
		// counted by decodedFrame.
		int result = 0;

		while (true)
		{
			result = streamState.packetout(packet);

			if (result == 0)
			{
				return false;
			}

			if (result == -1)
			{
				continue;
			}

			if (headerCount >= 3)
			{
				break;
			}

			if (info == null)
			{
				// A Theora header packet starts with a type byte followed by "theora", so byte 1
				// is 't'.
				if (packet.packet_base[packet.packet + 1] == 't')
				{
					info = new Info();
					comment = new Comment();
					state = new State();
					yuvBuffer = new YUVBuffer();
				}
				else
				{
					throw new RuntimeException("Found non-theora stream");
				}
			}

			if (info.decodeHeader(comment, packet) < 0)
			{
				throw new RuntimeException("Failed to parse theora header");
			}

			// The third header completes info, so the decoder state is set up from it here.
			if (headerCount == 2)
			{
				state.decodeInit(info);

				if (VERBOSE) { Sys.info("TheoraMaterial", "Decoded theora header for " + filename); }
			}

			headerCount++;
		}

		headerCount++;
		decodedFrame++;

		// Packets earlier than one forced keyframe interval before the target are skipped without
		// decoding. From that point every packet is decoded, since inter frames are predicted from
		// the frame before them.
		int decodeStart = frameNumber - (int)info.keyframe_frequency_force;

		if (decodedFrame >= decodeStart)
		{
			boolean reachedTarget = false;

			if (decodedFrame >= frameNumber)
			{
				reachedTarget = true;
			}

			if (state.decodePacketin(packet) != 0)
			{
				throw new RuntimeException("Error reading theora packet");
			}

			if (reachedTarget)
			{
				// The pending planes are lent to yuvBuffer, and whatever planes it holds
				// afterwards are taken back as the pending frame.
				state.decodeYUVout(yuvBuffer);

				yuvBuffer.planeY = pendingY;
				yuvBuffer.planeU = pendingU;
				yuvBuffer.planeV = pendingV;

				yuvBuffer.prepareRGBData();

				pendingY = yuvBuffer.planeY;
				pendingU = yuvBuffer.planeU;
				pendingV = yuvBuffer.planeV;

				yuvBuffer.planeY = null;
				yuvBuffer.planeU = null;
				yuvBuffer.planeV = null;

				frameDecoded = true;

				return true;
			}
		}

		// frame is fast forwarded past
		return true;
	}

	/**
	 * Read metadata required for offset seeking.
	 */
	private float[] readTimestamps()
	{
		// Reads the file to its end with its own header count, adding one entry per data packet,
		// or -1 when the packet has no granule position.
		FloatArray timestamps = new FloatArray();

		// read metadata
		try
		{
			int result = 0;

			int headers = 0;

			input = File.open(filename, true, true).read(READ_BUFFER_SIZE);
			syncState = new SyncState();

			while (true)
			{
				int index = syncState.buffer(READ_BUFFER_SIZE);

				int bytes = input.read(syncState.data, index, READ_BUFFER_SIZE);
				if (bytes < 0)
				{
					break;
				}

				syncState.wrote(bytes);

				while ((result = syncState.pageout(page)) != 0)
				{
					if (result != -1)
					{
						int serialNumber = page.serialno();

						if (streamState == null)
						{
							streamState = new StreamState();
							streamState.init(serialNumber);
							streamState.reset();
						}

						if (streamState.pagein(page) == -1)
						{
							throw new RuntimeException("Error reading page, or there are multiple streams");
						}

						while ((result = streamState.packetout(packet)) != 0)
						{
							if (result == -1)
							{
								continue;
							}

							if (headers < 3)
							{
								if (info == null)
								{
									if (packet.packet_base[packet.packet + 1] == 't')
									{
										info = new Info();
										comment = new Comment();
									}
									else
									{
										throw new RuntimeException("Found non-theora stream");
									}
								}

								if (info.decodeHeader(comment, packet) < 0)
								{
									throw new RuntimeException("Failed to parse theora header");
								}

								headers++;
							}
							else
							{
								headers++;

								float timestamp = -1;

								if (packet.granulepos != -1)
								{
									// A granule position packs the last keyframe index above
									// keyframe_granule_shift and the frames since it below, counted
									// from 1 (stream version 3.2.1). With shift 6, 643 splits into 10
									// and 3, the 13th frame, index 12, which at 30/1 fps starts at
									// 0.4 seconds.
									long granuleframe = packet.granulepos >> info.keyframe_granule_shift;
									long granuleoffset = packet.granulepos - (granuleframe << info.keyframe_granule_shift);
									timestamp = (float)((granuleframe + granuleoffset - 1) * ((double)info.fps_denominator / info.fps_numerator));
								}

								timestamps.add(timestamp);
							}
						}
					}
				}
			}
		}
		catch (Throwable e)
		{
			// Closes the stream and clears the partial header state before the error is passed on
			// to the constructor.
			resetDecoder();
			throw new RuntimeException("Failed to read metadata for " + filename, e);
		}

		if (timestamps.size < 2)
		{
			resetDecoder();
			throw new RuntimeException("Failed to calculate timestamps");
		}

		// Frame 0 always starts at zero, which also gives the gap filling below a known value to
		// start from.
		timestamps.set(0, 0);

		// clean end time (always present)
		{
			float time = timestamps.get(timestamps.size - 1);

			if (time == -1)
			{
				// Walks back to the last known time and adds one frame time per frame after it; at
				// 30 fps, index 7 at 0.5 s with 10 entries gives 0.5 + 2/30 s for index 9.
				for (int i = timestamps.size - 2; i >= 0; i--)
				{
					time = timestamps.get(i);

					if (time != -1)
					{
						int decodableFrames = timestamps.size - i - 1;
						timestamps.set(timestamps.size - 1, time + (decodableFrames * ((float)info.fps_denominator / info.fps_numerator)));
						break;
					}
				}
			}
		}

		// clean other missing times (can occur in small files)
		{
			for (int i = 0; i < timestamps.size; i++)
			{
				if (timestamps.get(i) == -1)
				{
					// average
					int next = i + 1;

					float time = -1;

					for (; next < timestamps.size; next++)
					{
						time = timestamps.get(next);

						if (time != -1)
						{
							break;
						}
					}

					// Spreads the gap evenly between the known neighbours; with 0.1 s at index 3
					// and 0.2 s at index 6, step is 0.1/3 and indices 4 and 5 get about 0.133 and
					// 0.167.
					int decodableFrames = next - i + 1;
					float step = (time - timestamps.get(i - 1)) / decodableFrames;

					for (; i < next; i++)
					{
						timestamps.set(i, timestamps.get(i - 1) + step);
					}
				}
			}
		}

		return timestamps.toArray();
	}

	/**
	 * Synchronized on the object, so it waits for a decode in progress; ready frames go to the
	 * free list so their planes are reused after the restart.
	 */
	private synchronized void resetDecoder()
	{
		if (input != null)
		{
			try
			{
				input.close();
			}
			catch (Throwable e)
			{
			}
		}

		input = null;

		syncState = null;
		streamState = null;
		info = null;
		comment = null;
		state = null;
		yuvBuffer = null;

		headerCount = 0;

		decodedFrame = -1;

		synchronized (readyPixmaps)
		{
			int index;
			int ready;


			// move all ready pixmaps to the free list
			ready = 0;

			index = freePixmapCount * 3;

			for (int i = 0; i < readyPixmapCount; i++)
			{
				Pixmap y = readyPixmaps[ready];
				Pixmap u = readyPixmaps[ready + 1];
				Pixmap v = readyPixmaps[ready + 2];

				readyPixmaps[ready] = null;
				readyPixmaps[ready + 1] = null;
				readyPixmaps[ready + 2] = null;

				if (y != null)
				{
					// recycle
					freePixmaps[index++] = y;
					freePixmaps[index++] = u;
					freePixmaps[index++] = v;

					freePixmapCount++;
				}

				ready += 3;
			}
			readyPixmapCount = 0;
		}
	}

	/**
	* Decodes the next missing forward frame into readyPixmaps.
	* @return True if more forward frames are still needed.
	*/
	private synchronized boolean fetchFrame()
	{
		boolean recurse = false;

		int frameNumber;

		int toComplete;

		synchronized (readyPixmaps)
		{
			// With 105 frames, baseFrame 100 and 10 forward frames, only 5 frames can still be
			// queued.
			toComplete = totalFrames - baseFrame;
			toComplete = toComplete > forwardFrames ? forwardFrames : toComplete;

			if (readFailed || readyPixmapCount >= toComplete)
			{
				readyPixmaps.notify();

				return recurse;
			}

			frameNumber = baseFrame + readyPixmapCount;

			// The decoder cannot go back, so a target before the last decoded frame restarts from
			// the file start.
			if (frameNumber < decodedFrame)
			{
				if (VERBOSE) { Sys.info("TheoraMaterial", "Seeking backwards " + baseFrame + " " + decodedFrame); }

				resetDecoder();
			}

			// load our next decode buffer
			{
				int bufferIndex;

				if (freePixmapCount > 0)
				{
					bufferIndex = (freePixmapCount - 1) * 3;

					pendingY = freePixmaps[bufferIndex];
					pendingU = freePixmaps[bufferIndex + 1];
					pendingV = freePixmaps[bufferIndex + 2];

					freePixmaps[bufferIndex] = null;
					freePixmaps[bufferIndex + 1] = null;
					freePixmaps[bufferIndex + 2] = null;

					freePixmapCount--;
				}
			}
		}

		while (true)
		{
			frameDecoded = false;
			// Runs outside the readyPixmaps lock; the monitor on the object, held by fetchFrame,
			// keeps other decoders out.
			readFrame(frameNumber);

			synchronized (readyPixmaps)
			{
				// With no free buffer the pending planes stay null until the decode supplies them,
				// so null here after a failed read means there is nothing to hand back.
				if (pendingY == null)
				{
					// catastrophic failure
					if (readFailed)
					{
						if (VERBOSE) { Sys.error("TheoraMaterial", "Read failed and no working frames in fetchFrame()"); }

						readyPixmaps.notify();

						break;
					}
				}
				else
				{
					if (frameDecoded)
					{
						int ready = 0;

						// Recomputed because request may have moved baseFrame or trimmed the queue
						// while the frame was decoding.
						frameNumber = baseFrame + readyPixmapCount;

						if (frameNumber == decodedFrame)
						{
							// pixmap collection complete
							ready = readyPixmapCount * 3;

							readyPixmaps[ready++] = pendingY;
							readyPixmaps[ready++] = pendingU;
							readyPixmaps[ready++] = pendingV;

							readyPixmapCount++;

							pendingY = null;
							pendingU = null;
							pendingV = null;

							frameDecoded = false;

							if (readyPixmapCount < toComplete)
							{
								recurse = true;
							}
							else
							{
								readyPixmaps.notify();
							}

							break;
						}

						// The decoded frame is not the one needed now; it is kept as prevFrame so
						// show has something earlier to display.
						if (prevFrame != -1)
						{
							// recycle previous decode planes
							recycleFrame(prevY, prevU, prevV);
						}

						prevY = pendingY;
						prevU = pendingU;
						prevV = pendingV;
						prevFrame = decodedFrame;

						pendingY = null;
						pendingU = null;
						pendingV = null;

						toComplete = totalFrames - baseFrame;
						toComplete = toComplete > forwardFrames ? forwardFrames : toComplete;

						if (readFailed || readyPixmapCount >= toComplete)
						{
							readyPixmaps.notify();

							break;
						}

						// load our next decode buffer
						{
							int bufferIndex;

							if (freePixmapCount > 0)
							{
								bufferIndex = (freePixmapCount - 1) * 3;

								pendingY = freePixmaps[bufferIndex];
								pendingU = freePixmaps[bufferIndex + 1];
								pendingV = freePixmaps[bufferIndex + 2];

								freePixmaps[bufferIndex] = null;
								freePixmaps[bufferIndex + 1] = null;
								freePixmaps[bufferIndex + 2] = null;

								freePixmapCount--;
							}
						}

						// If request moved the target behind the decoder meanwhile, decoding
						// restarts from the file start.
						if (frameNumber < decodedFrame)
						{
							if (VERBOSE) { Sys.info("TheoraMaterial", "Seeking backwards while decoding " + baseFrame + " " + decodedFrame); }

							resetDecoder();
						}
					}

					// Returns the working planes to the free list so they are not lost when
					// reading stops.
					if (readFailed)
					{
						int freeIndex = freePixmapCount * 3;

						// recycle original planes
						freePixmaps[freeIndex++] = pendingY;
						freePixmaps[freeIndex++] = pendingU;
						freePixmaps[freeIndex++] = pendingV;

						freePixmapCount++;

						pendingY = null;
						pendingU = null;
						pendingV = null;

						frameDecoded = false;

						if (VERBOSE) { Sys.error("TheoraMaterial", "Read failed but returned working planes in fetchFrame()"); }

						readyPixmaps.notify();

						break;
					}
				}
			}
		}

		return recurse;
	}

	/**
	 * An expireTime of -1 means the material is not registered, so the first touch registers it;
	 * every touch pushes expiry GC_TIME seconds ahead.
	 */
	private void touch()
	{
		if (expireTime == -1)
		{
			GarbageCollector.add(this);
		}

		expireTime = Sys.getTime() + GC_TIME;
	}


	/***************************************************************************
	OVERRIDES
	***************************************************************************/

	@Override
	public Shader bind()
	{
		// Returns null, binding nothing, until some frame has been uploaded.
		Shader boundShader = null;

		show();

		if (textureY != null)
		{
			boundShader = this.shader;

			textureV.bind(2);
			textureU.bind(1);
			textureY.bind(0);

			ShaderProgram program = shader.bind();
			program.setUniformi(u_planeV, 2);
			program.setUniformi(u_planeU, 1);
			program.setUniformi(u_planeY, 0);
		}

		return boundShader;
	}

	/**
	 * Raising readFailed makes fetchFrame stop at its next check and notify; if the loader is
	 * running this waits for that notify before tearing down the planes and textures.
	 */
	public void clear()
	{
		boolean readFailed;

		synchronized (readyPixmaps)
		{
			readFailed = this.readFailed;

			// prevent pushes to the ready queue
			this.readFailed = true;

			if (loader.isRunning())
			{
				try
				{
					readyPixmaps.wait();
				}
				catch (InterruptedException ex)
				{
				}
			}
		}

		// Runs outside the queue lock because it takes the object's monitor, which a running
		// fetchFrame holds.
		resetDecoder();

		synchronized (readyPixmaps)
		{
			// Restores the previous flag, so a read failure stays in place.
			this.readFailed = readFailed;

			for (int j = 0; j < readyPixmaps.length; j++)
			{
				Pixmap pixmap = readyPixmaps[j];

				if (pixmap != null)
				{
					pixmap.dispose();
					readyPixmaps[j] = null;
				}
			}
			readyPixmapCount = 0;

			for (int j = 0; j < freePixmaps.length; j++)
			{
				Pixmap pixmap = freePixmaps[j];

				if (pixmap != null)
				{
					pixmap.dispose();
					freePixmaps[j] = null;
				}
			}

			freePixmapCount = 0;

			baseFrame = 0;

			if (prevFrame != -1)
			{
				prevY.dispose();
				prevU.dispose();
				prevV.dispose();

				prevY = null;
				prevU = null;
				prevV = null;
			}

			prevFrame = -1;
		}

		if (textureY != null)
		{
			textureY.dispose();
			textureU.dispose();
			textureV.dispose();

			textureY = null;
			textureU = null;
			textureV = null;
		}

		shownFrame = -1;
	}

	@Override
	public void ensureLoaded()
	{
		if (!show())
		{
			fetchFrame();

			show();
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		clear();

		super.finalize();
	}

	/**
	 * Decodes the requested frame in the calling thread and converts it to an RGB image.
	 * @return The frame as an RGB888 Pixmap, or null if it could not be decoded.
	 */
	public Pixmap get(int frame)
	{
		Pixmap y;
		Pixmap u;
		Pixmap v;

		synchronized (this)
		{
			synchronized (readyPixmaps)
			{
				boolean readFailed = this.readFailed;

				// readFailed is raised during request so load does not start the background
				// loader. It is restored before fetchFrame so this thread does the decoding.
				this.readFailed = true;

				request(frame);

				this.readFailed = readFailed;

				fetchFrame();

				// fetchFrame returns without decoding when readFailed is set, which leaves the
				// queue empty.
				if (readyPixmapCount == 0)
				{
					if (VERBOSE) { Sys.error("TheoraMaterial", "fetchFrame() did not fill for get(" + frame + ")"); }
					return null;
				}

				y = readyPixmaps[0];
				u = readyPixmaps[1];
				v = readyPixmaps[2];

				// prevent disposal when recycling
				readyPixmaps[0] = null;
				readyPixmaps[1] = null;
				readyPixmaps[2] = null;
			}
		}

		Pixmap image = null;

		{
			// Chroma is read at half the coordinates, so each U and V sample covers a 2x2 block of
			// luma pixels.
			int width = y.getWidth();
			int height = y.getHeight();

			image = new Pixmap(width, height, Pixmap.Format.RGB888);

			for (int i = 0; i < height; i++)
			{
				for (int j = 0; j < width; j++)
				{
					int Yv = y.getPixel(j, i) & 0xFF;
					int Uv = u.getPixel(j / 2, i / 2) & 0xFF;
					int Vv = v.getPixel(j / 2, i / 2) & 0xFF;

					int B, G, R;

					Yv -= 16;

					Uv -= 128;
					Vv -= 128;

					if (Yv < 0)
					{
						Yv = 0;
					}

					// Channels are then kept in 1/1024 units and clamped to 0 to 262143, so
					// shifting right by 10 yields 0 to 255; Y 235 with U and V at 128 gives 219 *
					// 1192 = 261048, which becomes 254 in every channel.
					Yv *= 1192;

					R = (Yv + Vv * 1634);
					G = (Yv - Vv * 833 - Uv * 400);
					B = (Yv + Uv * 2066);

					if (R < 0)
					{
						R = 0;
					}
					else if (R > 262143)
					{
						R = 262143;
					}

					if (G < 0)
					{
						G = 0;
					}
					else if (G > 262143)
					{
						G = 262143;
					}

					if (B < 0)
					{
						B = 0;
					}
					else if (B > 262143)
					{
						B = 262143;
					}

					// Packs R, G and B into bits 31-24, 23-16 and 15-8 with full alpha, each taken
					// as the clamped value shifted right by 10.
					image.drawPixel(j, i, ((B >> 10) & 0xFF) << 8 | (((G >> 2) & 0xFF00) >> 8) << 16 | (((R << 6) & 0xFF0000) >> 16) << 24 | 0xff);
				}
			}
		}

		// Returns the planes to slot 0 if the base frame has not moved, so a later show can still
		// upload them.
		queueFrame(frame, y, u, v);

		return image;
	}

	@Override
	public float getLength()
	{
		return length;
	}

	@Override
	public void initialize(MaterialInstance instance)
	{
	}

	@Override
	public boolean isLoaded()
	{
		return textureY != null;
	}

	@Override
	public void load()
	{
		// With a single forward frame, show decodes synchronously instead and no loader is
		// started.
		if (forwardFrames > 1)
		{
			synchronized (readyPixmaps)
			{
				int toComplete = totalFrames - baseFrame;
				toComplete = toComplete > forwardFrames ? forwardFrames : toComplete;

				if (!readFailed && readyPixmapCount < toComplete)
				{
					if (!loader.isRunning())
					{
						loader.reset();
						loader.start();
					}
				}
			}
		}
	}

	@Override
	public Object[] mass()
	{
		// Values are in the same order as the MassConstructor parameters, so deserializing skips
		// the file scan.
		return new Object[] { depthFunc, depthMask, faceCullingMode, srcBlendFunc, destBlendFunc, filename, shader, minFilter, magFilter, uWrap, vWrap, width, height, timestamps };
	}

	@Override
	public boolean performGC(boolean force)
	{
		// Clears once GC_TIME seconds pass without touch, or when forced; resetting expireTime
		// lets the next touch register it again.
		if (Sys.getTime() >= expireTime || force)
		{
			clear();
			expireTime = -1;

			return true;
		}

		return false;
	}

	public void request(int frame)
	{
		// Out-of-range frames are clamped to the first or last frame.
		if (frame < 0)
		{
			frame = 0;
		}
		else if (frame >= totalFrames)
		{
			frame = totalFrames - 1;
		}

		touch();


		synchronized (readyPixmaps)
		{
			// Ready frames from frame on are kept and moved to the front, so slot n still holds
			// frame + n.
			int ready = 0;

			int slot = 0;

			for (int i = 0; i < readyPixmapCount; i++)
			{
				Pixmap y = readyPixmaps[slot];
				Pixmap u = readyPixmaps[slot + 1];
				Pixmap v = readyPixmaps[slot + 2];

				if (y != null)
				{
					// prevent disposal
					readyPixmaps[slot] = null;
					readyPixmaps[slot + 1] = null;
					readyPixmaps[slot + 2] = null;

					int frameNumber = baseFrame + i;

					// For example, with frames 10, 11 and 12 ready and request(11), frame 10
					// becomes prevFrame and frames 11 and 12 move to slots 0 and 1.
					if (frameNumber == frame + ready / 3)
					{
						readyPixmaps[ready++] = y;
						readyPixmaps[ready++] = u;
						readyPixmaps[ready++] = v;
					}
					else
					{
						// contain one previous buffer for additional seeking opportunities
						if (prevFrame != -1)
						{
							recycleFrame(prevY, prevU, prevV);
						}

						prevY = y;
						prevU = u;
						prevV = v;
						prevFrame = frameNumber;
					}
				}

				slot += 3;
			}

			readyPixmapCount = ready / 3;

			baseFrame = frame;

			// Starts the background loader if the new base frame still needs frames.
			load();
		}
	}

	/**
	 * Preemptively grab a frame in the calling thread.  Will still load other frames in the background.
	 */
	public void requestNow(int frame)
	{
		synchronized (this)
		{
			synchronized (readyPixmaps)
			{
				boolean readFailed = this.readFailed;

				this.readFailed = true;

				// With readFailed raised, load does not start the loader here, so only the single
				// fetchFrame below decodes; a later load or request starts background loading.
				request(frame);

				this.readFailed = readFailed;

				fetchFrame();
			}
		}
	}

	public void requestPosition(float time)
	{
		if (time < 0)
		{
			time = 0;
		}
		else if (time > duration)
		{
			time = duration;
		}

		synchronized (readyPixmaps)
		{
			// Searches from the current base frame in the direction of time for the last frame
			// whose start time is not after it.
			float currentTimestamp = timestamps[baseFrame];
			int frame = baseFrame;

			if (time != currentTimestamp)
			{
				if (time > currentTimestamp)
				{
					while ((frame + 1) < totalFrames)
					{
						if (timestamps[frame + 1] > time)
						{
							break;
						}

						frame++;
					}
				}
				else
				{
					for (int i = baseFrame - 1; i >= 0; i--)
					{
						if (timestamps[i] <= time)
						{
							frame = i;
							break;
						}
					}
				}

				if (frame != baseFrame)
				{
					request(frame);
				}
			}
		}
	}

	/**
	 * Uploads the base frame, or else the last decoded earlier frame, to the plane textures.
	 * @return True if a frame is shown, false if none are ready.
	 */
	public boolean show()
	{
		Pixmap y = null;
		Pixmap u = null;
		Pixmap v = null;

		int frameNumber = -1;

		boolean useBuffer = false;

		touch();

		synchronized (readyPixmaps)
		{
			// The base frame is already in the textures, so nothing is uploaded.
			if (shownFrame == baseFrame)
			{
				return true;
			}

			if (forwardFrames == 1 && readyPixmapCount == 0)
			{
				fetchFrame();
			}

			if (readyPixmapCount != 0)
			{
				int ready = 0;

				y = readyPixmaps[ready++];
				u = readyPixmaps[ready++];
				v = readyPixmaps[ready++];

				if (y != null)
				{
					// Slot 0 is emptied while uploading outside the lock, so request cannot hand
					// these planes to another slot or the free list meanwhile.
					readyPixmaps[0] = null;
					readyPixmaps[1] = null;
					readyPixmaps[2] = null;

					frameNumber = baseFrame;

					shownFrame = frameNumber;
				}
			}

			if (frameNumber == -1)
			{
				if (prevFrame != -1)
				{
					y = prevY;
					u = prevU;
					v = prevV;

					frameNumber = prevFrame;
					// shownFrame then differs from baseFrame, so the next show tries again for the
					// base frame.
					shownFrame = frameNumber;

					prevFrame = -1;

					useBuffer = true;
				}
				else
				{
					return false;
				}
			}
		}

		if (textureY == null)
		{
			textureY = new TextureUtils.ManualTexture();
			textureY.bind();
			// The first upload sizes each texture from its plane; later frames overwrite the same
			// storage with glTexSubImage2D.
			Gdx.gl.glTexImage2D(GL20.GL_TEXTURE_2D, 0, y.getGLInternalFormat(), y.getWidth(), y.getHeight(), 0, y.getGLFormat(), y.getGLType(), y.getPixels());
			textureY.setFilter(minFilter, magFilter);
			textureY.setWrap(uWrap, vWrap);

			textureU = new TextureUtils.ManualTexture();
			textureU.bind();
			Gdx.gl.glTexImage2D(GL20.GL_TEXTURE_2D, 0, u.getGLInternalFormat(), u.getWidth(), u.getHeight(), 0, u.getGLFormat(), u.getGLType(), u.getPixels());
			textureU.setFilter(minFilter, magFilter);
			textureU.setWrap(uWrap, vWrap);

			textureV = new TextureUtils.ManualTexture();
			textureV.bind();
			Gdx.gl.glTexImage2D(GL20.GL_TEXTURE_2D, 0, v.getGLInternalFormat(), v.getWidth(), v.getHeight(), 0, v.getGLFormat(), v.getGLType(), v.getPixels());
			textureV.setFilter(minFilter, magFilter);
			textureV.setWrap(uWrap, vWrap);
		}
		else
		{
			textureY.bind();
			Gdx.gl.glTexSubImage2D(GL20.GL_TEXTURE_2D, 0, 0, 0, y.getWidth(), y.getHeight(), y.getGLFormat(), y.getGLType(), y.getPixels());

			textureU.bind();
			Gdx.gl.glTexSubImage2D(GL20.GL_TEXTURE_2D, 0, 0, 0, u.getWidth(), u.getHeight(), u.getGLFormat(), u.getGLType(), u.getPixels());

			textureV.bind();
			Gdx.gl.glTexSubImage2D(GL20.GL_TEXTURE_2D, 0, 0, 0, v.getWidth(), v.getHeight(), v.getGLFormat(), v.getGLType(), v.getPixels());
		}

		if (useBuffer)
		{
			// The previous frame is consumed once shown, while the base frame goes back to slot 0
			// through queueFrame.
			recycleFrame(y, u, v);
		}
		else
		{
			queueFrame(frameNumber, y, u, v);
		}

		return true;
	}

	@Override
	public void unbind()
	{
	}


	/***************************************************************************
	INNER CLASS(ES)
	***************************************************************************/

	private class FrameLoader extends Processor.Task
	{
		FrameLoader()
		{
			super(true, true, false, true);
		}

		@Override
		protected void process()
		{
			// decode until no more forward frames are needed
			while (true)
			{
				// fetchFrame returns true only after appending a frame while the queue is still
				// short of toComplete.
				if (!fetchFrame())
				{
					break;
				}
			}
		}
	}

	/**
	 * Defaults that Config.load can override from the file named by the video path plus
	 * CFG_EXTENSION.
	 */
	public static class CompileConfig
	{
		public int depthFunc = GL20.GL_ALWAYS;
		public boolean depthMask = false;
		public int faceCullingMode = GL20.GL_NEVER;
		public int srcBlendFunc = GL20.GL_ONE;
		public int destBlendFunc = GL20.GL_ZERO;

		public Shader shader = Shader.load(DEFAULT_SHADER);

		public Texture.TextureFilter minFilter = Texture.TextureFilter.Linear;
		public Texture.TextureFilter magFilter = Texture.TextureFilter.Linear;
		public Texture.TextureWrap uWrap = Texture.TextureWrap.ClampToEdge;
		public Texture.TextureWrap vWrap = Texture.TextureWrap.ClampToEdge;

		public static CompileConfig load(String filename)
		{
			CompileConfig config = new CompileConfig();

			Config.load(filename + CFG_EXTENSION, false).apply(config);

			return config;
		}
	}

	public static class Type extends sengine.graphics2d.Material.Type
	{
		public Type() { super("TheoraMaterial"); }

		@Override
		protected Material create(String path)
		{
			CompileConfig config = CompileConfig.load(path);

			return new TheoraMaterial(path, config);
		}
	}


	/***************************************************************************
	STATIC
	***************************************************************************/

	public static final String CFG_EXTENSION = ".TheoraMaterial";

	public static boolean VERBOSE = true;

	/**
	 * Bytes requested from the input for each read into the Ogg sync buffer.
	 */
	public static int READ_BUFFER_SIZE = 8192;

	/**
	 * Seconds after the last touch before performGC releases the decoder, planes and textures.
	 */
	public static float GC_TIME = 8.f;

	/**
	 * Maximum number of frames to keep in memory and request ahead.
	 */
	public static int MAX_FORWARD_FRAMES = 10;

	public static String DEFAULT_SHADER = "shaders/TheoraMaterial.glsl";

}
