/*
 * Runs a 2D particle effect. After start, one low-priority background thread calls moveParticles
 * and then emitParticles every 50 ms, while drawParticles renders the particles onto a Canvas from
 * the caller's thread. Both threads share the particle queue, a ConcurrentLinkedQueue, so
 * iteration and removal can overlap without ConcurrentModificationException. Configuration comes
 * from the setters or the fireworks and confetti presets, and sizes and stroke widths are
 * multiplied by the constructor's scale.
 */
package de.elvevio.android.gameengine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.util.Iterator;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class ParticleSystem {

	/**
	 * Tick length in ms; movement, gravity and life are all scaled by it, so each tick moves a
	 * particle by v * 0.05 units.
	 */
	private static final int INTERVAL_MS = 50;
	private static final int MAX_CONCURRENT_PARTICLES = 256;
	
	private int color1 = 0xffffffff;
	private int color2 = 0xff0000ff;
	private ParticleType type = ParticleType.CONFETTI;
	private int emitterX = -1;
	private int emitterY = -1;
	private int randomX = 1;
	private int randomY = 1;
	private float startVX = 0;
	private float startVY = -40;
	private int randomStartV = 32;
	private int gravityY = 10;
	private int lifetime = 7500;
	private int randomLifetime = 1000;
	private int size = 4;
	private int randomSize = 2;
	private int particlesPerInterval = 1;
	/**
	 * Caps the total ever emitted, not the number alive; count is never reset, so with the default
	 * 0 nothing is emitted until a preset or setMaxParticles raises it.
	 */
	private int maxParticles = 0;
	/**
	 * Percent of alpha removed per tick, compounded: 12 leaves 0.88^n, about 0.28 after 10 ticks
	 * (0.5 s).
	 */
	private int fading = 0;
	private BitmapDrawable drawable;
	private Rect drawableRect;
	private int startVRot = 0;
	private int randomVRot = 0;

	private class Particle {
		float x,y;
		float vx,vy;
		int vrot;
		float alpha = 1;
		float size;
		int color;
		int angle;
		long lifetime;
		long life;
	}
	
	private Random rnd = new Random();
	private ScheduledExecutorService executorService;
	private Runnable runnable;
	private int count;
	private Paint paint;
	private float scale;
	private Queue<Particle> particles;

	private static final float CONFETTI_STROKE_WIDTH = 3.f;
	private static final float POINT_SIZE = 3.f;

	public ParticleSystem(float scale) {
		this.scale = scale;
		init();
	}

	private void init() {
		particles = new ConcurrentLinkedQueue<Particle>();

		executorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {

			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r);
				thread.setPriority(Thread.MIN_PRIORITY);
				return thread;
			}			
		});

		runnable = new Runnable() {			
			@Override
			public void run() {
				// The catch keeps the schedule alive, since an exception escaping a
				// scheduleAtFixedRate task cancels its later runs; because moving comes first, a
				// new particle is not advanced until the next tick.
				try {
				    moveParticles();
                    emitParticles();
                } catch (Exception e) {
				    Log.e(getClass().getSimpleName(), "Exception", e);
                }
			}
		};		
		
		paint = new Paint();
		paint.setAntiAlias(true);
	}
	
	/**
	 * Preset: no gravity or base velocity, speeds spread by up to ±1599, and 256 point particles
	 * emitted in four ticks of 64, each fading 12% per tick.
	 */
	public void fireworks() {
		setGravityY(0);
		setStartVX(0);
		setStartVY(0);
		setRandomStartV(1600);
		setType(ParticleType.POINT);
		setMaxParticles(256);
		setParticlesPerInterval(64);
		setFading(12);
	}

	/**
	 * Preset: gravity 10 and an upward start speed of -40 with up to ±31 spread, emitted in
	 * batches of 64 up to 1024 in total, pausing whenever 256 or more are alive.
	 */
	public void confetti() {
		setGravityY(10);
		setStartVX(0);
		setStartVY(-40);
		setParticlesPerInterval(64);
		setFading(0);
		setRandomStartV(32);
		setMaxParticles(1024);
		setType(ParticleType.CONFETTI);		
	}
	
	
	private void emitParticles() {		
		
		// Both caps are checked once before the batch, so a full batch can overshoot them; for
		// example, 255 alive plus 64 gives 319.
		if (count >= maxParticles) return;
		if (particles.size() >= MAX_CONCURRENT_PARTICLES) return;
		
		for (int i = 0; i < particlesPerInterval; i++) {
			Particle pt = new Particle();
			pt.x = emitterX + rnd.nextInt(randomX+1) * (rnd.nextBoolean() ? 1 : -1);
			pt.y = emitterY + rnd.nextInt(randomY+1) * (rnd.nextBoolean() ? 1 : -1);
			// Random.nextInt needs a positive bound, so randomStartV, randomLifetime and
			// randomSize must be above 0 or this batch throws.
			pt.vx = startVX + rnd.nextInt(randomStartV) * (rnd.nextBoolean() ? 1 : -1);
			pt.vy = startVY + rnd.nextInt(randomStartV) * (rnd.nextBoolean() ? 1 : -1);
			pt.vrot = startVRot + rnd.nextInt(randomVRot+1) * (rnd.nextBoolean() ? 1 : -1);
			pt.lifetime = lifetime + rnd.nextInt(randomLifetime) * (rnd.nextBoolean() ? 1 : -1);
			pt.size = (size + rnd.nextInt(randomSize) * (rnd.nextBoolean() ? 1 : -1)) * scale;
			pt.color = rnd.nextBoolean() ? color1 : color2;
			particles.add(pt);
			Log.v(getClass().getSimpleName(), "emitted a particle at " + pt.x + "/" + pt.y + " with speed " + pt.vx + "/" + pt.vy + " total=" + particles.size());
			count++;
		}
	}

	private void moveParticles() {
		// check ALL particles
		Iterator<Particle> it = particles.iterator();
		while (it.hasNext()) {
			Particle pt = it.next();
			// Removal happens on the first tick where life exceeds lifetime; for example, a
			// lifetime of 7500 dies at life 7550, on tick 151.
			pt.life += INTERVAL_MS;
			if (pt.life > pt.lifetime) {
				// particle dies
				it.remove();
				Log.v(getClass().getSimpleName(), "a particle died at " + pt.x + "/" + pt.y + " total=" + particles.size());
				continue;
			}
			
			// move, apply gravity, fade and rotate
			pt.x+=pt.vx * INTERVAL_MS * 0.001f;
			pt.y+=pt.vy * INTERVAL_MS * 0.001f;
			// Gravity changes vy after the position step; at 10 it adds 0.5 per tick, so a
			// particle starting at vy -40 stops rising after 80 ticks (4 s).
			pt.vy+=gravityY * 0.001f * INTERVAL_MS;
			pt.alpha *= 1f - fading * 0.01f;
			pt.angle += pt.vrot;
		}		
	}

	public void start() {
		// Clears earlier particles but not count, so previously emitted ones still use up
		// maxParticles; the first tick runs INTERVAL_MS after this call.
		particles.clear();
		executorService.scheduleAtFixedRate(runnable, INTERVAL_MS, INTERVAL_MS, TimeUnit.MILLISECONDS);
		Log.d(getClass().getSimpleName(), "starting particles");
	}
	
	public void stop() {
		Log.d(getClass().getSimpleName(), "stopping particles");
		// After shutdown the executor accepts no new tasks, so start cannot be reused after stop.
		executorService.shutdown();
	}

	public void drawParticles(Canvas canvas) {
		if (canvas.getWidth() == 0 || canvas.getHeight() == 0) return;
		
		// initialize emitter positions
		if (emitterX < 0) emitterX = canvas.getWidth()/2;
		// The centre is set only on the first non-empty draw, so particles emitted before then
		// start around (-1, -1).
		if (emitterY < 0) emitterY = canvas.getHeight()/2;
		
		// iterate and draw all particles
		Iterator<Particle> it = particles.iterator();
		while (it.hasNext()) {
			Particle pt = it.next();
			// setColor also resets alpha from the color, so the setAlpha calls below must follow
			// it; confetti keeps the color's own alpha and ignores fading.
			paint.setColor(pt.color);
			canvas.save();
			canvas.translate(pt.x, pt.y);
			canvas.rotate(-pt.angle);
			if (type.equals(ParticleType.CONFETTI)) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(CONFETTI_STROKE_WIDTH * scale);
				// The diagonal is re-picked at random on every draw, so a confetti line can flip
				// direction from frame to frame.
				canvas.drawLine(0, 0, pt.size * (rnd.nextBoolean() ? 1 : -1), pt.size * (rnd.nextBoolean() ? 1 : -1), paint);
			}
			if (type.equals(ParticleType.POINT)) {
				paint.setStyle(Paint.Style.FILL);
				paint.setAlpha(Math.round(pt.alpha * 255));
				canvas.drawCircle(0, 0, POINT_SIZE * scale, paint);
			}
			if (type.equals(ParticleType.DRAWABLE)) {
				paint.setStyle(Paint.Style.FILL);
				paint.setAlpha(Math.round(pt.alpha * 255));
				int ptSize = Math.round(pt.size);
				// Integer halving drops remainders: a ptSize of 5 gives a 4-wide rect from -2 to
				// 2.
				RectF rect = new RectF(-ptSize/2, -ptSize/2, ptSize/2, ptSize/2);
				canvas.drawBitmap(drawable.getBitmap(), drawableRect, rect, paint);
			}
			canvas.restore();
		}
	}


	public void setColor1(int color1) {
		this.color1 = color1;
	}


	public void setColor2(int color2) {
		this.color2 = color2;
	}


	public void setType(ParticleType type) {
		this.type = type;
	}


	public void setEmitterX(int emitterX) {
		this.emitterX = emitterX;
	}


	public void setEmitterY(int emitterY) {
		this.emitterY = emitterY;
	}


	public void setStartVX(float startVX) {
		this.startVX = startVX;
	}


	public void setStartVY(float startVY) {
		this.startVY = startVY;
	}


	public void setRandomStartV(int randomStartV) {
		this.randomStartV = randomStartV;
	}


	public void setGravityY(int gravityY) {
		this.gravityY = gravityY;
	}


	public void setLifetime(int lifetime) {
		this.lifetime = lifetime;
	}


	public void setRandomLifetime(int randomLifetime) {
		this.randomLifetime = randomLifetime;
	}


	public void setParticlesPerInterval(int particlesPerInterval) {
		this.particlesPerInterval = particlesPerInterval;
	}


	public void setSize(int size) {
		this.size = size;
	}

	public void setRandomSize(int randomSize) {
		this.randomSize = randomSize;
	}

	public void setMaxParticles(int count) {
		this.maxParticles = count;
	}

	public void setFading(int fading) {
		this.fading = fading;
	}

	public void setDrawable(BitmapDrawable drawable) {
		this.drawable = drawable;
		this.drawableRect = new Rect(0, 0, drawable.getBitmap().getWidth(), drawable.getBitmap().getHeight());		
	}

	public void setStartVRot(int startVRot) {
		this.startVRot = startVRot;
	}

	public void setRandomVRot(int randomVRot) {
		this.randomVRot = randomVRot;
	}

	public void setRandomX(int randomX) {
		this.randomX = randomX;
	}
	
	public void setRandomY(int randomY) {
		this.randomY = randomY;
	}

	public enum ParticleType {
		POINT, CONFETTI, FLAME, DRAWABLE 
	}

}
