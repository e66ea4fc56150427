/*
 * GLSurfaceView renderer that draws camera frames as a texture on a full-screen quad through a
 * RenderPipeline. Frames arrive from another thread via updateFrame, which queues a GL-thread task
 * to upload the bytes and, when the width changes, recompute quad and texture coordinates;
 * pipeline swaps go through the same queue. Each onDrawFrame clears, runs queued tasks, draws,
 * runs after-draw tasks and, if setSnapshotPath armed it, writes the view to a JPEG. Each queue is
 * locked on itself, so other threads can add tasks while the GL thread drains.
 */
package com.dalrorio.render;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FrameRenderer implements GLSurfaceView.Renderer {
	private RenderPipeline pipeline;

	private int viewWidth;
	private int viewHeight;

	private int frameWidth;
	private int frameHeight;

	/**
	 * pendingTasks run before each draw and afterDrawTasks after it; each is guarded by
	 * synchronizing on the queue itself.
	 */
	private final Queue<Runnable> pendingTasks;
	private final Queue<Runnable> afterDrawTasks;

	/**
	 * Notified each time the surface size changes, for any thread waiting on it.
	 */
	private final Object frameLock = new Object();

	/**
	 * Clip-space corners, two floats per vertex, ordered bottom-left, bottom-right, top-left,
	 * top-right.
	 */
	public static final float QUAD_VERTICES[] = {
		-1.0f, -1.0f, // bottom left
		+1.0f, -1.0f, // bottom right
		-1.0f, +1.0f, // top left
		+1.0f, +1.0f, // top right
	};

	private final FloatBuffer vertexBuffer;
	private final FloatBuffer textureBuffer;

	private int textureId = -1;

	private float clearRed = 0;
	private float clearGreen = 0;
	private float clearBlue = 0;

	private ByteBuffer frameBuffer;

	private Rotation rotation;
	private boolean cropToFill;
	private boolean flipHorizontal;
	private boolean flipVertical;

	private String snapshotPath;
	private boolean snapshotPending;

	public FrameRenderer(RenderPipeline pipeline) {
		this.pipeline = pipeline;
		pendingTasks = new LinkedList<Runnable>();
		afterDrawTasks = new LinkedList<Runnable>();

        // Direct, native-order buffers as GL vertex pointers need; 4 bytes per float, so 8 floats
        // take 32 bytes.
        vertexBuffer = ByteBuffer.allocateDirect(QUAD_VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(QUAD_VERTICES).position(0);

		textureBuffer = ByteBuffer.allocateDirect(TextureCoords.COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

		// Fills both buffers once; they are recomputed when the surface size or frame width
		// becomes known.
		setOrientation(Rotation.NORMAL, false, false);
	}

	private void drainQueue(Queue<Runnable> queue) {
		// The lock is held while tasks run, so enqueue calls from other threads wait until the
		// drain ends.
		synchronized (queue) {
			while(!queue.isEmpty()) {
				queue.poll().run();
			}
		}
	}

	private void saveSnapshot() {
		if(snapshotPending) {
			File file = new File(snapshotPath);
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.e("TEST", "file not found");
				return;
			}
					
			// Reads the whole viewport as RGBA at 4 bytes per pixel, e.g. 1080x1920 reads 8294400
			// bytes; it runs on the GL thread right after drawing.
			ByteBuffer glBuffer = ByteBuffer.allocateDirect(viewWidth*viewHeight*4);
			GLES20.glReadPixels(0, 0, viewWidth, viewHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, glBuffer);

			// Cleared once the file is open, so each setSnapshotPath call writes one frame.
			snapshotPending = false;
			Bitmap bmp = Bitmap.createBitmap(viewWidth,viewHeight, Bitmap.Config.ARGB_8888);
			bmp.copyPixelsFromBuffer(glBuffer);
			Matrix matrix = new Matrix();
			// glReadPixels returns rows bottom-up; rotating 180 degrees about the centre after a
			// horizontal mirror amounts to a vertical flip, so the saved image is upright.
			matrix.setRotate(180,viewWidth/2,viewHeight/2);
			matrix.preScale(-1.0f, 1.0f);
			Bitmap upright = Bitmap.createBitmap(bmp, 0, 0, viewWidth, viewHeight, matrix, true);
			upright.compress(Bitmap.CompressFormat.JPEG, 80, fos);

			try {
				fos.flush();
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			bmp.recycle();
			upright.recycle();
		}
	}

	private void updateCoordinates() {
		float outputWidth = viewWidth;
		float outputHeight = viewHeight;
		// At 90 or 270 degrees the frame is shown sideways, so output width and height swap.
		if(rotation == Rotation.ROTATION_270 || rotation == Rotation.ROTATION_90) {
			outputWidth = viewHeight;
			outputHeight = viewWidth;
		}

		float ratioWidth = outputWidth / frameWidth;
		float ratioHeight = outputHeight / frameHeight;

		int scaledWidth;
		int scaledHeight;
		// Crop mode applies the larger ratio to both axes, keeping the aspect and overflowing one
		// axis, e.g. a 640x480 frame in 1080x1080 gives ratios 1.6875 and 2.25, so 1440x1080.
		if(cropToFill) {
			float max = Math.max(ratioWidth, ratioHeight);
			scaledWidth = Math.round(frameWidth * max);
			scaledHeight = Math.round(frameHeight * max);
		} else {
			// Each axis uses its own ratio, so the scaled size equals the output size and both
			// scales are 1, stretching the frame to fill.
			scaledWidth = Math.round(frameWidth * ratioWidth);
			scaledHeight = Math.round(frameHeight * ratioHeight);
		}

		float textureVertices[] = TextureCoords.getCoords(rotation, flipHorizontal, flipVertical);
		float scaleX = scaledWidth / outputWidth;
		float scaleY = scaledHeight / outputHeight;

		float vertices[] = {
			QUAD_VERTICES[0] / scaleY, QUAD_VERTICES[1] / scaleX,
			QUAD_VERTICES[2] / scaleY, QUAD_VERTICES[3] / scaleX,
			QUAD_VERTICES[4] / scaleY, QUAD_VERTICES[5] / scaleX,
			QUAD_VERTICES[6] / scaleY, QUAD_VERTICES[7] / scaleX,
		};

		// clear resets position and limit before put, and position(0) rewinds so GL reads from the
		// start.
		vertexBuffer.clear();
		vertexBuffer.put(vertices).position(0);
		textureBuffer.clear();
		textureBuffer.put(textureVertices).position(0);
	}

	public RenderPipeline getPipeline() {
		return pipeline;
	}

	public void setPipeline(final RenderPipeline next) {
		// Runs on the GL thread at the next frame, where the context is current; the old pipeline
		// is released before the new one is initialised.
		enqueue(new Runnable() {
			@Override
			public void run() {
				RenderPipeline prev = pipeline;
				pipeline = next;
				if(prev != null) {
					prev.release();
				}
				pipeline.init();
				GLES20.glUseProgram(pipeline.getProgram());
				pipeline.setSize(viewWidth, viewHeight);
			}
		});
	}

	public void setRotation(Rotation rotation) {
		this.rotation = rotation;
		updateCoordinates();
	}

	public void setOrientation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
		this.flipHorizontal = flipHorizontal;
		this.flipVertical = flipVertical;
		setRotation(rotation);
	}

	protected void enqueue(Runnable task) {
		synchronized(pendingTasks) {
			pendingTasks.add(task);
		}
	}

	public void setSnapshotPath(String snapshotPath) {
		this.snapshotPath = snapshotPath;
		// Stays armed until the next drawn frame writes the file in saveSnapshot.
		this.snapshotPending = true;
	}

	public void updateFrame(byte[] frame, final int width, final int height) {
		// wrap shares the caller's array rather than copying it. When tasks are still pending no
		// new one is queued, but the queued upload reads frameBuffer when it runs, so it takes the
		// newest frame.
		frameBuffer = ByteBuffer.wrap(frame);
		if(pendingTasks.isEmpty()) {
			enqueue(new Runnable() {
					@Override
					public void run() {
						textureId = TextureUploader.upload(frameBuffer, width, height, textureId);
						// Size and coordinates refresh only when the width differs from the last
						// one, e.g. a first frame 640 wide against the initial 0.
						if(frameWidth != width) {
							frameWidth = width;
							frameHeight = height;
							updateCoordinates();
						}
					}
				});
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Queued tasks run after the clear and before the draw, so an upload or pipeline swap
		// shows in this frame; the snapshot is read last.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		drainQueue(pendingTasks);
		pipeline.draw(textureId, vertexBuffer, textureBuffer);
		drainQueue(afterDrawTasks);
		saveSnapshot();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		viewWidth = width;
		viewHeight = height;
		GLES20.glViewport(0, 0, width, height);
		// The program is made current before setSize; coordinates are then recomputed for the new
		// view size.
		GLES20.glUseProgram(pipeline.getProgram());
		pipeline.setSize(width, height);
		updateCoordinates();
		synchronized (frameLock) {
			// Wakes any thread waiting on frameLock for the surface size.
			frameLock.notifyAll();
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Opaque black from the zero colour fields; the depth test is off because only one flat
		// quad is drawn.
		GLES20.glClearColor(clearRed, clearGreen, clearBlue, 1);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		pipeline.init();
	}
}
