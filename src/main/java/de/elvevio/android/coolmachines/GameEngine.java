/*
 * Runs one puzzle level: a LevelBuilder fills a Box2D world, update steps it and draws it to an
 * Android Canvas, and touch, zoom and contact callbacks drive it. createLevel has to run first,
 * because update and the touch handlers iterate the bodies it stores. Touches start, continue and
 * finish drags or rotations of machines, or trigger buttons, whose activation spreads along cable
 * connections. Contacts reported inside world.step are handed to the UI thread, where they change
 * goals, sounds, particles and tutorial steps and report success or failure to the
 * LevelStateListener. Forces requested by triggered functions wait in worldActions until update
 * has finished its physics substeps.
 */
package de.elvevio.android.coolmachines;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.text.TextUtils;
import android.util.Log;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.QueryCallback;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;

import de.elvevio.android.coolmachines.machines.Ball;
import de.elvevio.android.coolmachines.machines.Box;
import de.elvevio.android.coolmachines.machines.Button;
import de.elvevio.android.coolmachines.machines.Cable;
import de.elvevio.android.coolmachines.machines.Cannon;
import de.elvevio.android.coolmachines.machines.Lamp;
import de.elvevio.android.coolmachines.machines.Machine;
import de.elvevio.android.coolmachines.machines.Machinist;
import de.elvevio.android.coolmachines.machines.PluggableMachine;
import de.elvevio.android.coolmachines.machines.Sensor;
import de.elvevio.android.coolmachines.model.ActivationEffect;
import de.elvevio.android.coolmachines.model.ActiveEffect;
import de.elvevio.android.coolmachines.model.BodyData;
import de.elvevio.android.coolmachines.model.CableConnection;
import de.elvevio.android.coolmachines.model.Level;
import de.elvevio.android.coolmachines.model.LevelPack;
import de.elvevio.android.coolmachines.model.TutorialStep;
import de.elvevio.android.gameengine.BitmapCache;
import de.elvevio.android.gameengine.CachingBitmapRenderer;
import de.elvevio.android.gameengine.ParticleSystem;
import de.elvevio.android.gameengine.SoundMap;
import de.elvevio.android.gameengine.TouchListener;
import de.elvevio.android.gameengine.ZoomListener;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Physics/Drawing/Controls Engine for the game
 * <p/>
 * locks on this for thread safety
 */
public class GameEngine implements TouchListener, ContactListener, ZoomListener {

    /**
     * Negative so that bodies fall towards lower y; buildLevel replaces it with the level's own
     * gravity, negated the same way.
     */
    public static final float GRAVITY = -9.81f;
    /**
     * Meters per screen pixel when the canvas is exactly WORLD_WIDTH by WORLD_HEIGHT pixels;
     * setSize divides it by how much larger or smaller the real canvas is.
     */
    private static final float BASE_SCALE = 0.1f;

    /**
     * Reference canvas size in pixels, used only to derive drawScale; it does not limit where
     * bodies may be.
     */
    public static final float WORLD_WIDTH = 2000f;
    public static final float WORLD_HEIGHT = 1100f;

    private final static float ANGLE_INDICATOR_LENGTH = 2f; // meters
    /**
     * Upper cap for the relative contact speed computed in beginContact for ball and box contacts;
     * the capped value only decides, together with BOUNCE_MIN_FOR_SOUND, whether a sound plays.
     */
    public static final int BOUNCE_CLAMP_VOLUME = 10;
    public static final float BOUNCE_MIN_FOR_SOUND = 2f;
    /**
     * Shared by ball and box contact sounds, so a ball bounce also silences the next box sound for
     * this long.
     */
    private static final long NEXT_CONTACT_SOUND_MIN_DELAY_MS = 300;
    private static final int VELOCITY_ITERATIONS = 8;
    private static final int POSITION_ITERATIONS = 5;
    /**
     * update runs WORLD_SPEED_FACTOR times WORLD_SUBSTEPS world steps per frame, each of delta /
     * WORLD_SUBSTEPS seconds, so simulated time runs WORLD_SPEED_FACTOR times faster than the
     * frame clock.
     */
    private static final float WORLD_SUBSTEPS = 5f;
    private static final float WORLD_SPEED_FACTOR = 3f;
    /**
     * Length in seconds of one tutorial image animation cycle; tutorialAnim wraps around at this
     * value.
     */
    private static final float TUTORIAL_SPEED_DIV = 2f;
    /**
     * Capacity of worldActions; update empties the queue once per frame.
     */
    private static final int MAX_ACTIONS = 100;
    /**
     * Size of the rotation ring in world units times ten; setSize turns it into a square pixel
     * rect centered on the origin, so the ring can be drawn around the rotated body after
     * translating the canvas.
     */
    private static final float RING_SIZE = 600;

    private Activity activity;
    protected World world;
    /**
     * Bodies of the current level as returned by the LevelBuilder; null until the first buildLevel
     * succeeds. Drawing, touch lookup and machine activation all iterate this collection.
     */
    protected Collection<Body> bodies;

    /**
     * Machine drawn with the renderer's active flag in both drawing passes of update.
     */
    protected Machine activeMachine;
    /**
     * Machine currently moved by the finger; set in startDraggingMachine only when the machine is
     * moveable, and cleared by finishDraggingMachine or clearWorld.
     */
    private Machine draggedMachine;
    private Machine rotatedMachine;
    /**
     * Last screen position of the dragging finger; continueDraggingMachine moves the body by the
     * difference to the new position, and onMove stores the new position only after all bodies of
     * the machine have moved, so each body gets the same offset.
     */
    protected float dragLastX;
    protected float dragLastY;

    private float volume = 1f;

    private RectF rotatingRingRectF = new RectF();
    private Rect rotatingRingRect = new Rect();
    private final Bitmap rotatingRingBitmap;

    /**
     * World meters per screen pixel, recomputed by setSize whenever the canvas size changes.
     * Screen x is worldX / drawScale and screen y is height - worldY / drawScale, because the
     * canvas y axis points down while the world y axis points up.
     */
    protected float drawScale = 0;
    /**
     * Distinct solver machines that have hit a goal; because it is a set, repeated hits by the
     * same solver count once towards the goal's solver count.
     */
    private Collection<Machine> solvedGoals = new HashSet<>();
    /**
     * Level score computed by the LevelBuilder, handed to the listener when the level is solved.
     */
    private int score;
    private Machine goal;
    /**
     * Once true, beginContact ignores further contacts, update stops reporting elapsed time, and
     * the out-of-range failure check is skipped.
     */
    private boolean solved;
    /** Set when the solver leaves the level area, so that an attempt fails once. */
    private boolean failed;
    private Paint debugPaint;
    /**
     * Timed effects such as powerup, with room for ten entries; update removes expired ones every
     * frame, and findActiveEffect also checks expiry, so a stale entry never counts.
     */
    private Queue<ActiveEffect> activeEffects = new ArrayBlockingQueue<>(10);
    private Random rnd = new Random();

    /**
     * Machines that cables can plug into; an empty set until updateMachineSets runs.
     */
    protected Set<Machine> pluggableMachines = Collections.emptySet();
    /**
     * Links between a plug's machine id and a cable's from id, matched case-insensitively and in
     * both directions when triggering.
     */
    protected Set<CableConnection> connections = Collections.emptySet();
    /**
     * Time in milliseconds before which no further ball or box contact sound plays.
     */
    private long earliestNextContactSound = 0;
    private String lore;
    /**
     * Tutorial steps of the level in file order; each trigger handler scans the whole list, so the
     * last matching step becomes active.
     */
    private List<TutorialStep> tutorialSteps;
    private TutorialStep activeTutorialStep;
    private Vector2 tutPos;
    /**
     * Seconds into the current tutorial animation cycle, kept at or below TUTORIAL_SPEED_DIV.
     */
    private float tutorialAnim;
    private Machine solver;
    private Collection<ParticleSystem> particleSystems = new HashSet<>();
    /**
     * Time of the last onTime report; buildLevel sets it to 0, so the first frame of a level
     * reports at once.
     */
    private long lastSentTime;

    /**
     * Body rotation when the current drag or rotation started; finishRotatingMachine compares the
     * final angle with it to decide whether a real rotation happened.
     */
    protected float previousAngle;
    private String currentBackground;
    /**
     * Body rotation that the finger's angle change is added to; it is captured again on the first
     * rotation move after each touch.
     */
    protected float initialRotation;
    private boolean drawOutlines;

    /**
     * Scale factor for bitmaps in the first drawing pass while no powerup effect runs on their
     * machine.
     */
    private float defaultOverscale = 1f;
    /**
     * A lamp shatters when the other machine's density times the relative contact speed exceeds
     * this value.
     */
    private static final float SHATTER_LAMP_MIN_IMPULSE = 20f;

    /**
     * Body changes requested outside world.step; update runs them after its substeps, so they
     * never happen during a step.
     */
    private Queue<Runnable> worldActions = new ArrayBlockingQueue<>(MAX_ACTIONS);
    /**
     * Bodies whose machine resolves to a Button; touching one of them in onStartDrag triggers it.
     */
    protected Set<Body> buttonBodies = Collections.emptySet();
    /**
     * Milliseconds spent on the last frame's physics steps and queued actions; drawingTicks holds
     * the drawing time of the same frame.
     */
    private long worldCalcTicks;
    private long drawingTicks;

    private CachingBitmapRenderer cachingBitmapRenderer;
    private BitmapCache bitmapCache;
    protected LevelStateListener levelStateListener;
    private SoundPool soundPool;
    private float accumulator;
    /**
     * Wall clock time when the current level was built; update reports the elapsed time from it.
     */
    private long levelStart;

    /**
     * Creates the world with default gravity and registers this engine as its contact listener.
     * The rotation ring bitmap has to be in the cache, because its size is read at once to set the
     * source rect.
     */
    public GameEngine(Activity a, LevelStateListener levelStateListener, SoundPool sp) {
        activity = a;
        this.levelStateListener = levelStateListener;

        world = new World(new Vector2(0, GRAVITY), false);
        world.setContactListener(this);

        bitmapCache = new BitmapCache(a, BuildConfig.APPLICATION_ID);
        cachingBitmapRenderer = new CachingBitmapRenderer(bitmapCache);

        this.soundPool = sp;

        rotatingRingBitmap = bitmapCache.findCachedBitmap("rotation_ring");
        rotatingRingRect.set(0, 0, rotatingRingBitmap.getWidth()-1, rotatingRingBitmap.getHeight()-1);
    }

    /**
     * removes all previous bodies etc from world
     */
    protected void clearWorld() {
        // Destroying every body also removes the joints attached to it. Drag, rotation, goal,
        // solver and success state are reset, the bitmap cache is emptied and particle systems are
        // stopped, so none of them carry over to the next level.
        Log.i(getClass().getSimpleName(), "clearing world");

        final Array<Body> bodies = new Array<Body>();
        world.getBodies(bodies);
        for (final Body body : bodies) {
            world.destroyBody(body);
        }
        bitmapCache.clear();
        draggedMachine = null;
        rotatedMachine = null;
        goal = null;
        solver = null;
        solved = false;
        failed = false;
        connections = new HashSet<>();
        tutorialAnim=0;
        accumulator  = 0;
        solvedGoals.clear();
        // Stopped systems no longer move their particles, so they are dropped with the level.
        for (ParticleSystem ps : particleSystems) {
            ps.stop();
        }
        particleSystems.clear();
    }

    /**
     * creates a new level and fills it with bodies
     *
     * @param levelPack
     * @param levelName
     */
    public synchronized void createLevel(LevelPack levelPack, String levelName) {
        // Clearing happens inside the engine lock, so update never draws a half-replaced world;
        // construction is handed to buildLevel with a builder for the named level of the pack.
        clearWorld();
        Log.i(getClass().getSimpleName(), "creating level " + levelName);
        buildLevel(levelName, new DefaultLevelBuilder(levelPack, levelName));
    }

    /**
     * Fills bodies from the builder, then takes gravity, background, score, lore and tutorial
     * steps from the built Level. An exception is logged and swallowed, so fields assigned before
     * the failure keep their new values and later ones keep the old. The level's gravity is
     * negated, so a value of 9.81 pulls bodies down.
     */
    protected void buildLevel(String levelName, LevelBuilder levelBuilder) {
        try {
            bodies = levelBuilder.createLevel(world);
            Level l = levelBuilder.getLevel();
            world.setGravity(new Vector2(0, -l.gravity));
            currentBackground = l.background;
            updateMachineSets(l);

            // plug cables into the machines they are configured to be connected to
            Set<Machine> cables = Stream.of(l.machines).filter(m -> m instanceof Cable).collect(Collectors.toSet());
            // Each cable with a non-empty target id is plugged in now, which also records a
            // CableConnection, so buttons work through preconfigured cables from the start.
            for (Machine m : cables) {
                Cable cable = (Cable)m;
                String toMachineId = cable.getTo();
                if (!TextUtils.isEmpty(toMachineId)) {
                    plugCableIntoPlug(cable, toMachineId);
                }
            }
            score = levelBuilder.calcScore();
            lore = l.lore;
            // Several steps may have the start trigger, and the loop keeps the last one. With
            // none, no tutorial image shows until another trigger activates a step.
            activeTutorialStep = null;
            if (l.tutorialSteps != null) {
                tutorialSteps = l.tutorialSteps;
            } else {
                tutorialSteps = new ArrayList<>();
            }
            for (TutorialStep s : tutorialSteps) {
                if("start".equalsIgnoreCase(s.trigger)) {
                    activeTutorialStep = s;
                }
            }

            // The timer starts after construction, so building time is not counted in the reported
            // level time.
            levelStart = System.currentTimeMillis();
            lastSentTime = 0;
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "exception during level creation for level " + levelName, e);
        }
    }

    /**
     * Recomputes the lookup sets from the level's machines and from the bodies already stored, so
     * it has to run after bodies is assigned. If several machines are solvers or goals, the last
     * one found wins; a machine that is both counts only as solver because of the else-if.
     */
    protected void updateMachineSets(Level level) {
        pluggableMachines = Stream.of(level.machines).filter(m -> m instanceof PluggableMachine).collect(Collectors.toSet());
        buttonBodies = new HashSet<>();

        for (Machine m : level.machines) {
            if (m.isSolver()) {
                solver = m;
                Log.d(getClass().getSimpleName(), "we have a solver: " + solver);
            } else if (m.isGoal()) {
                goal = m;
                Log.d(getClass().getSimpleName(), "we have a goal: " + goal);
            }
        }

        // getMachine lifts a child body to its parent, so a body whose parent is a Button is
        // collected too.
        for(Body body:bodies){
            if(getMachine(body)instanceof Button){
                buttonBodies.add(body);
            }
        }

        Log.d(getClass().getSimpleName(), "we have " + buttonBodies.size() + " buttonBodies");

        Log.d(getClass().getSimpleName(), "we have " + pluggableMachines.size() + " pluggableMachines");
    }


    /**
     * Every pluggable machine whose id matches case-insensitively receives the cable, so a
     * duplicate id leads to several plugs and several connections. Without a match nothing
     * happens.
     */
    private void plugCableIntoPlug(Cable c, String id) {
        // find machine with that id
        for (Machine m : pluggableMachines) {
            if (id.equalsIgnoreCase(m.getId())) {
                Log.d(getClass().getSimpleName(), "plugging " + c + " into " + m);
                c.plugInto((PluggableMachine) m, getBody(m));

                // The connection stores the plug's id and the cable's from id; triggerSensor
                // follows connections in both directions, so triggering either end reaches the
                // other.
                connections.add(new CableConnection(m.getId(), c.getFrom()));
            }
        }
    }


    /***
     * draws the current world state to create one frame
     *
     * @param canvas
     * @param delta time in seconds
     */
    public void update(Canvas canvas, float delta) {
        // Physics and drawing share one lock, so touch handlers and contact reactions, which also
        // lock the engine, never run in between. The order matters: world steps come before queued
        // worldActions, which come before expired effects are pruned and before drawing, so the
        // frame shows the state after all of them.
        synchronized (GameEngine.this) {
            cachingBitmapRenderer.step(delta);

            if (debugPaint == null) {
                debugPaint = new Paint();
                debugPaint.setStyle(Paint.Style.STROKE);
                debugPaint.setColor(Color.RED);
                debugPaint.setStrokeWidth(3f);
            }

            long before = System.currentTimeMillis();

            // every 100ms, inform listener
            final long SEND_RATE = 100;
            // Reports elapsed level time at most every 100 ms and not after solving. Example:
            // levelStart at 10000 and a frame at 10350 report 350.
            if (levelStateListener != null && !solved && before > lastSentTime + SEND_RATE) {
                levelStateListener.onTime(before - levelStart);
                lastSentTime = before;
            }

            // several world substeps per frame
            int times = (int)(WORLD_SPEED_FACTOR*WORLD_SUBSTEPS);
            for(int j=0;j<times;j++) {
                world.step(delta/WORLD_SUBSTEPS, VELOCITY_ITERATIONS, POSITION_ITERATIONS);
            }

            // run the worldActions queued by touch etc to prevent world clashes
            while(!worldActions.isEmpty()) {
                Log.d(getClass().getSimpleName(), "running a worldAction...");
                worldActions.poll().run();
            }

            worldCalcTicks = System.currentTimeMillis() - before;

            Iterator<ActiveEffect> it = activeEffects.iterator();
            while (it.hasNext()) {
                ActiveEffect e = it.next();
                if (!e.isStillActive()) {
                    Log.d(getClass().getSimpleName(), "removing outdated effect from machine " + e.getMachine());
                    it.remove();
                }
            }


            // drawScale changes only when the canvas size changes; it has to be current before any
            // world-to-screen conversion below.
            setSize(canvas.getWidth(), canvas.getHeight());

            long beforeDrawing = System.currentTimeMillis();

            // draw the machines that can neither be moved nor rotated
            for (Body body : bodies) {
                final BodyData data = (BodyData) body.getUserData();
                if (!(data.isMoveable() || data.isRotatable())) {
                    Machine m = getMachine(body);

                    // the level fails when the solver leaves the level area
                    Vector2 pos = body.getPosition();
                    // The failure check runs once per attempt and not once any goal has been hit.
                    // It fires when the solver is left of or below the world origin, or further
                    // right than 1.1 canvas widths. Example: width 1000 and drawScale 0.2 fail
                    // above x = 220 meters, which is screen x 1100.
                    if (m.isSolver() && !solved && !failed && solvedGoals.isEmpty()) {
                        if (pos.x < 0 || pos.y < 0 || (pos.x / drawScale) > (width * 1.1f)) {
                            failed = true;
                            playSoundIfOn(R.raw.failure);
                            Log.i(getClass().getSimpleName(), "solver is outside of level range");
                            onLevelFailed();
                        }

                    }

                    // A machine's regular effect may return the name of a raw sound resource,
                    // resolved by name when it plays.
                    String soundEffect = m.doRegularEffect();
                    if (!TextUtils.isEmpty(soundEffect)) {
                        Log.i(getClass().getSimpleName(),
                                "machine "+m+" did effect causing sound " + soundEffect);
                        playSoundIfOn(activity.getResources()
                                .getIdentifier(soundEffect, "raw", BuildConfig.APPLICATION_ID));
                    }

                    // A body linked to a previous body is joined to it by a line with the
                    // configured color and width, drawn before the body's bitmap so the bitmap
                    // covers the line end.
                    if (data.getPrevBody() != null && data.getLineWidth() > 0) {
                        final Body prevBody = data.getPrevBody();
                        Vector2 prev = prevBody.getPosition();
                        cachingBitmapRenderer.drawLine(canvas, prev, pos, drawScale, data.getLineColor(), data.getLineWidth());
                    }

                    String bitmapName = data.getBitmapName();
                    if (!TextUtils.isEmpty(bitmapName)) {
                        // With variants, a random suffix is chosen every frame. Example: 3
                        // variants pick one of name_v0, name_v1 and name_v2 each time, so the
                        // image switches between them.
                        if(data.getBitmapVariants()>0){
                            bitmapName += "_v"+rnd.nextInt(data.getBitmapVariants());
                        }
                        float overscale = defaultOverscale;
                        // A running powerup makes the bitmap shake in size: overscale is drawn
                        // anew every frame from 1.0 up to just below 1.1.
                        if(findActiveEffect(m, ActivationEffect.powerup)) {
                            float shakeSize = 0.1f;
                            overscale = shakeSize * rnd.nextFloat()+1;
                        }
                        RectF r = cachingBitmapRenderer.drawBitmap(canvas, pos.x, pos.y, body.getAngle(), drawScale, overscale, false, bitmapName, false, (m == draggedMachine), m == activeMachine, m.getAlpha());
                        // The renderer returns the drawn screen rect, which is kept in the body
                        // data; a null result leaves the previous rect in place.
                        if (r != null) {
                            data.getRectF().set(r);
                        }
                    }
                }
            }

            // draw controllers and other moving elements on top
            for (Body body : bodies) {
                final BodyData bodyData = (BodyData) body.getUserData();
                if (bodyData.isMoveable() || bodyData.isRotatable()) {
                    Machine m = getMachine(body);
                    Vector2 pos = body.getPosition();
                    String bitmapName = bodyData.getBitmapName();
                    if(bodyData.getBitmapVariants()>0){
                        bitmapName += "_v"+rnd.nextInt(bodyData.getBitmapVariants());
                    }
                    RectF r = cachingBitmapRenderer.drawBitmap(canvas, pos.x, pos.y, body.getAngle(), drawScale, 1f, true, bitmapName,  bodyData.getMachine() instanceof Ball || bodyData.getMachine() instanceof Cable, (m == draggedMachine), m == activeMachine, m.getAlpha());
                    if (r != null) {
                        bodyData.getRectF().set(r);
                    }

                    // The rotation ring is drawn around the body being rotated: the canvas is
                    // moved to the body's screen position and rotated by the body angle, negated
                    // because the screen y axis is flipped. rotatingRingRectF is centered on the
                    // origin, so the ring is centered on the body.
                    if(rotatedMachine == m) {
                        canvas.save();
                        canvas.translate(pos.x/drawScale, canvas.getHeight()-pos.y/drawScale);
                        canvas.rotate(-body.getAngle()* MathUtils.radiansToDegrees);
                        canvas.drawBitmap(rotatingRingBitmap, rotatingRingRect, rotatingRingRectF, CachingBitmapRenderer.getPaint());
                        canvas.restore();
                    }

                }
            }


            // When enabled, debug outlines of fixtures and revolute joints are drawn over the
            // bitmaps.
            if (drawOutlines) {
                for (Body body : bodies) {
                    drawDebugShape(canvas, body);
                }

                Array<Joint> joints = new Array<>();
                world.getJoints(joints);
                for (Joint j : joints) {
                    drawDebugJoint(canvas, j);
                }
            }

            // tutorial step: image moving from-to
            if (activeTutorialStep != null && !TextUtils.isEmpty(activeTutorialStep.image)) {
                String imageName = "tutorial_" + activeTutorialStep.image;
                tutorialAnim += delta;
                while(tutorialAnim> TUTORIAL_SPEED_DIV) {
                    tutorialAnim-= TUTORIAL_SPEED_DIV;
                }

                // slow down at beginning and end, 2 seconds duration
                float alpha = tutorialAnim/TUTORIAL_SPEED_DIV;
                alpha = (float)((Math.atan(alpha*3-1.5) / 2+0.5)*alpha);

                // tutPos is created once and reused for both images on every later frame.
                if(tutPos==null){
                    tutPos = new Vector2();
                }
                tutPos.set(activeTutorialStep.fromX+(activeTutorialStep.toX-activeTutorialStep.fromX)*alpha, activeTutorialStep.fromY+(activeTutorialStep.toY-activeTutorialStep.fromY)*alpha);
                cachingBitmapRenderer.drawBitmap(canvas, tutPos.x, tutPos.y, 0, drawScale, 1.0f, false, imageName, false, false, false, 255);

                if (!TextUtils.isEmpty(activeTutorialStep.image2)) {
                    imageName = "tutorial_" + activeTutorialStep.image2;
                    tutPos.set(activeTutorialStep.fromX2+(activeTutorialStep.toX2-activeTutorialStep.fromX2)*alpha, activeTutorialStep.fromY2+(activeTutorialStep.toY2-activeTutorialStep.fromY2)*alpha);
                    cachingBitmapRenderer.drawBitmap(canvas, tutPos.x, tutPos.y, 0, drawScale, 1.0f, false, imageName, false, false, false, 255);
                }
            }

            // Particle systems are only drawn here; clearWorld and onLevelFailed remove them.
            for(ParticleSystem ps: particleSystems) {
                ps.drawParticles(canvas);
            }
            drawingTicks = (System.currentTimeMillis() - beforeDrawing);
        }
    }

    /**
     * Clears particles before telling the listener. It is called from the out-of-range check in
     * update and from the poison function; only the former sets failed.
     */
    protected void onLevelFailed() {
        particleSystems.clear();
        levelStateListener.onLevelFailed();
    }

    /**
     * Only revolute joints get a green line from body A through both anchors to body B; other
     * joint types draw an empty path.
     */
    private void drawDebugJoint(Canvas canvas, Joint j) {
        Vector2 pos1 = j.getBodyA().getTransform().getPosition();
        Vector2 pos2 = j.getBodyB().getTransform().getPosition();
        Vector2 anchor1 = j.getAnchorA();
        Vector2 anchor2 = j.getAnchorB();
        final Path path = new Path();
        switch (j.getType()) {
            case RevoluteJoint:
                path.moveTo(pos1.x / drawScale, canvas.getHeight() - pos1.y / drawScale);
                path.lineTo(anchor1.x / drawScale, canvas.getHeight() - anchor1.y / drawScale);
                path.lineTo(anchor2.x / drawScale, canvas.getHeight() - anchor2.y / drawScale);
                path.lineTo(pos2.x / drawScale, canvas.getHeight() - pos2.y / drawScale);
                break;
            default:
                break;
        }
        debugPaint.setColor(Color.GREEN);
        canvas.drawPath(path, debugPaint);
    }

    /**
     * Draws every fixture in red: polygons through their vertices in world space, with the first
     * vertex repeated to close the outline, and circles around the body's world center. For each
     * fixture a yellow line of ANGLE_INDICATOR_LENGTH meters shows the body angle.
     */
    private void drawDebugShape(Canvas canvas, Body body) {
        for (Fixture fixt : body.getFixtureList()) {
            final Shape shape = fixt.getShape();
            if (shape instanceof PolygonShape) {
                PolygonShape polygonShape = (PolygonShape) shape;

                final Path path = new Path();
                for (int i = 0; i < polygonShape.getVertexCount(); i++) {
                    Vector2 v = new Vector2();
                    polygonShape.getVertex(i, v);
                    Vector2 vec = body.getWorldPoint(v);
                    if (i == 0) {
                        path.moveTo(vec.x / drawScale, canvas.getHeight() - vec.y / drawScale);
                    } else {
                        path.lineTo(vec.x / drawScale, canvas.getHeight() - vec.y / drawScale);
                    }
                }
                // close the polygon
                Vector2 v = new Vector2();
                polygonShape.getVertex(0, v);
                Vector2 vec = body.getWorldPoint(v);
                path.lineTo(vec.x / drawScale, canvas.getHeight() - vec.y / drawScale);

                debugPaint.setColor(Color.RED);
                canvas.drawPath(path, debugPaint);

            } else if (shape instanceof CircleShape) {
                canvas.drawCircle(body.getWorldCenter().x / drawScale, canvas.getHeight() - body.getWorldCenter().y / drawScale, ((CircleShape) shape).getRadius() / drawScale, debugPaint);
            }
            // line into the direction the body's transform is pointing
            debugPaint.setColor(Color.YELLOW);
            final Path path = new Path();
            Vector2 pos = body.getWorldCenter();
            path.moveTo(pos.x / drawScale, canvas.getHeight() - pos.y / drawScale);
            Vector2 end = pos.add(new Vector2(MathUtils.cos(body.getAngle()) * ANGLE_INDICATOR_LENGTH, MathUtils.sin(body.getAngle()) * ANGLE_INDICATOR_LENGTH));
            path.lineTo(end.x / drawScale, canvas.getHeight() - end.y / drawScale);
            canvas.drawPath(path, debugPaint);
        }
    }

    /**
     * Convert a body's center of mass to screen pixels with the current drawScale and height; used
     * to place shatter particles.
     */
    private float bodyWorldToScreenX(Body body){
        return body.getWorldCenter().x/drawScale;
    }
    private float bodyWorldToScreenY(Body body){
        return height- body.getWorldCenter().y/drawScale;
    }

    private int width;
    protected int height;

    /**
     * drawScale averages how far the canvas is from the reference size. Example: 1000 x 550 pixels
     * gives (0.5 + 0.5) / 2 = 0.5, so drawScale = 0.1 / 0.5 = 0.2 meters per pixel; at 2000 x 1100
     * it is 0.1. The ring rect extends 600 / drawScale / 20 pixels from its center, 300 pixels at
     * drawScale 0.1.
     */
    private void setSize(int width, int height) {
        if (width != this.width || height != this.height) {
            this.width = width;
            this.height = height;
            drawScale = BASE_SCALE / ((width / WORLD_WIDTH + height / WORLD_HEIGHT) / 2);

            Log.i(getClass().getSimpleName(), "drawScale=" + drawScale);

            rotatingRingRectF.set(-RING_SIZE/drawScale/10/2,-RING_SIZE/drawScale/10/2,RING_SIZE/drawScale/10/2,RING_SIZE/drawScale/10/2);
        }
    }

    /**
     * Package-visible accessor for the current meters-per-pixel factor.
     */
    float getDrawScale() {
        return drawScale;
    }


    /**
     * With a body, matching tutorial steps are activated, then a machine with a function runs it
     * and stops, otherwise machine.activate runs and a change ends processing there. Only when
     * there is no body, or activate changed nothing, does the trigger spread to every machine at
     * the other end of a cable connection. The result tells whether anything changed, which
     * onStartDrag uses to stop its query.
     */
    private synchronized boolean triggerSensor(Body body, Machine machine, float screenX, float screenY) {
        Log.i(getClass().getSimpleName(), "triggering " + machine);
        if (isSoundOn()) {
            if (machine instanceof Button) {
                playSoundIfOn(R.raw.use_switch);
            }
            if (machine instanceof Sensor) {
                playSoundIfOn(R.raw.use_switch);
            }
        }

        boolean changed = false;
        // only on start-contact
        if (body != null) {
            for(TutorialStep s: tutorialSteps) {
                if("trigger".equalsIgnoreCase(s.trigger)&&machine.getId().equalsIgnoreCase(s.triggerId)){
                    activeTutorialStep=s;
                }
            }

            // A function name replaces normal activation entirely; cables attached to the machine
            // are not followed.
            if (!TextUtils.isEmpty(machine.getFunction())) {
                triggerFunction(machine.getFunction());
                return true;
            }

            changed |= machine.activate(world, body, bodies);
            if (changed) {
                if(machine instanceof Cannon && isSoundOn()) {
                    playSoundIfOn(R.raw.cannon);
                }
                return true;
            }
        }
        // Both directions are checked, so a connection works whichever end is triggered; each
        // match activates the plugged machine by id.
        for (CableConnection c : connections) {
            if (c.from.equalsIgnoreCase(machine.getId())) {
                changed |= activatePluggedMachineById(c.to);
            }
            if (c.to.equalsIgnoreCase(machine.getId())) {
                changed |= activatePluggedMachineById(c.from);
            }
        }
        return changed;
    }

    /**
     * True when the machine's id appears at either end of any connection; isMovable uses it to
     * keep plugged machines in place.
     */
    private boolean hasPlugInIt(Machine machine) {
        // find if it has a cable plugged into it or if its a cable plugged into it
        for (CableConnection c : connections) {
            if (c.from.equalsIgnoreCase(machine.getId())||c.to.equalsIgnoreCase(machine.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dispatches named level functions. Forces are queued in worldActions and applied by update
     * after its next substeps, outside any world step. Unknown names do nothing. SPEED_FACTOR and
     * MACHINE_ID are shared across the cases, and each case sets them before use.
     */
    private void triggerFunction(String function) {
        Log.i(getClass().getSimpleName(), "triggered function: " + function);
        final float Y_OFFSET_DIV = 1.5f;
        switch(function) {
            case "launch":
                String MACHINE_ID="missile";
                final float Y_SCALE_FACTOR = 1f;

                float SPEED_FACTOR = 2000000f;
                final double NIL = 0.1;

                for (final Body body : bodies) {
                    Machine m = getMachine(body);
                    // Only a body with id missile that is nearly at rest, speed below 0.1, is
                    // launched, so a missile already moving is not pushed again.
                    if (m != null && MACHINE_ID.equals(m.getId()) && body.getLinearVelocity().len()<NIL) {
                        Log.i(getClass().getSimpleName(), "apply missile impulse to " + m);
                        playSoundIfOn(R.raw.cannon);

                        final Vector2 bodyPos = new Vector2(body.getWorldCenter());
                        // The direction is the body's local up axis rotated by its angle,
                        // converted from radians to the degrees that Vector2.rotate takes. The
                        // exhaust point is moved back from the center by width / 1.5 along that
                        // axis.
                        Vector2 dir = new Vector2(0, Y_SCALE_FACTOR).rotate(body.getAngle()*180f/3.141f);
                        bodyPos.sub(new Vector2(dir).scl(m.getW()/Y_OFFSET_DIV));
                        final Vector2 vel = new Vector2(dir).scl(SPEED_FACTOR);
                        worldActions.add(()-> {body.applyForceToCenter(vel, true);});

                        // dir itself is scaled here, after vel was copied from it, so the force is
                        // unaffected; the particles fly opposite to the force at ten times the
                        // unit direction.
                        final Vector2 vel2 = dir.scl(-10);
                        startThrottleParticleSystem(Math.round(bodyPos.x / drawScale), Math.round(height - bodyPos.y / drawScale), vel2.x, vel2.y);
                    }
                }
                break;
            case "poison":
                playSoundIfOn(R.raw.poison);
                onLevelFailed();
                break;
            case "emergencyOff":
                // Stops the spinning of every body but leaves linear motion as it is.
                for (final Body body : bodies) {
                    body.setAngularVelocity(0);
                }
                break;
            case "throttle":
                MACHINE_ID="orbitmouse_right";

                for (final Body body : bodies) {
                    Machine m = getMachine(body);
                    if (m != null && MACHINE_ID.equals(m.getId())) {
                        Log.i(getClass().getSimpleName(), "apply throttle impulse to " + m);
                        playSoundIfOn(R.raw.throttle);

                        final Vector2 bodyPos = new Vector2(body.getWorldCenter());
                        // Same as launch but along the body's local x axis, with a smaller force
                        // and no rest check.
                        Vector2 dir = new Vector2(1, 0).rotate(body.getAngle()*180f/3.141f);
                        bodyPos.sub(new Vector2(dir).scl(m.getW()/Y_OFFSET_DIV));
                        SPEED_FACTOR = 20000;
                        final Vector2 vel = new Vector2(dir).scl(SPEED_FACTOR);
                        worldActions.add(()-> {body.applyForceToCenter(vel, true);});

                        final Vector2 vel2 = dir.scl(-10);
                        startThrottleParticleSystem(Math.round(bodyPos.x / drawScale), Math.round(height - bodyPos.y / drawScale), vel2.x, vel2.y);
                    }
                }
                break;
            case "open_door":

                SPEED_FACTOR = 80000;

                for (final Body body : bodies) {
                    Machine m = getMachine(body);
                    // Every machine whose id starts with door_ is pushed in the direction of its
                    // suffix; a door id without one of the four suffixes gets a zero force.
                    if (m.getId().startsWith("door_")) {
                        float x = 0;
                        float y = 0;
                        if (m.getId().endsWith("_up")) {
                            x = 0;
                            y = 1;
                        } else if (m.getId().endsWith("_down")) {
                            x = 0;
                            y = -1;
                        } else if (m.getId().endsWith("_left")) {
                            x = -1;
                            y = 0;
                        } else if (m.getId().endsWith("_right")) {
                            x = 1;
                            y = 0;
                        }
                        final Vector2 dir = new Vector2(x, y);
                        Log.i(getClass().getSimpleName(), "apply door impulse " + dir + " to " + m);
                        final Vector2 vel = new Vector2(dir).scl(SPEED_FACTOR);
                        worldActions.add(()-> {body.applyForceToCenter(vel, true);});
                    }
                }

                break;
        }
    }

    /**
     * Activates the first pluggable machine with a matching id: plays its activation sound if one
     * is named, starts its timed effect unless the same effect already runs on it, and returns
     * what activate reports. The effect ends after its duration in seconds, for example 5 gives
     * now + 5000 ms. An unknown id returns false.
     */
    private boolean activatePluggedMachineById(String machineId) {
        for (Machine m : pluggableMachines) {
            if (machineId.equalsIgnoreCase(m.getId())) {
                Log.i(getClass().getSimpleName(), "activating plugged machine " + machineId);
                if (!TextUtils.isEmpty(m.getActivationSoundEffect())) {
                    playSoundIfOn(activity.getResources().getIdentifier(m.getActivationSoundEffect(), "raw", BuildConfig.APPLICATION_ID));
                }

                if (m.getEffect() != null && !findActiveEffect(m, m.getEffect())) {
                    Log.i(getClass().getSimpleName(), "adding effect " + m.getEffect() + " to machine " + m);
                    activeEffects.add(new ActiveEffect(m.getEffectDurationSeconds() * 1000 + System.currentTimeMillis(), m.getEffect(), m));
                }

                return m.activate(world, getBody(m), bodies);
            }
        }
        return false;
    }


    /**
     * Returns the first body belonging to the machine, or null when there is none; getBodies
     * returns all of them.
     */
    private Body getBody(Machine machine) {
        for (Body b : bodies) {
            if (belongsToMachine(machine, b)) {
                return b;
            }
        }
        return null;
    }

    protected Collection<Body> getBodies(Machine machine) {
        return Stream.of(bodies).filter(b -> belongsToMachine(machine, b)).collect(Collectors.toSet());
    }

    /**
     * if the body is directly associated with that machine (direct machine or parent machine of body)
     *
     * @param machine
     * @param body
     * @return
     */
    private boolean belongsToMachine(Machine machine, Body body) {
        // getMachine already maps a child body to its parent, so the machine is compared with that
        // resolved machine and with the resolved machine's own parent.
        Machine m = getMachine(body);
        if (m == machine) {
            return true;
        }

        return m.getParent() == machine;
    }


    /**
     * Resolves a body to the machine that owns it, using the parent when there is one, so all
     * bodies of a compound machine act as one machine for dragging, triggering and contacts.
     */
    protected static Machine getMachine(Body body) {
        Machine m = ((BodyData) body.getUserData()).getMachine();
        return m.getParent() != null ? m.getParent() : m;
    }

    // -- touch handling

    /**
     * reset dragged machine, we are not rotating a machine at the begin of rotations
     *
     * @param machine
     * @param lastX
     * @param lastY
     * @param moveable
     * @param rotatable
     */
    protected void startDraggingMachine(Machine machine, float lastX, float lastY, boolean moveable, boolean rotatable) {
        // A moveable machine that asks for it is deactivated with zeroed velocity while dragged,
        // so physics does not fight the finger. A plugged cable that may not be unplugged is not
        // picked up. Drag and rotation targets are set here, the starting angle is stored, and
        // rotationFingerStart = 0 makes the first rotation move capture the finger angle.
        if (moveable) {
            if (machine.deactivateDuringDragging()) {
                activateMachine(machine, false);
            }
        }

        if (machine instanceof Cable) {
            Cable cable = (Cable) machine;
            if (cable.isPlugged() && !cable.canUnplug) {
                return;
            }
        }

        machine.onStartDrag();

        draggedMachine = moveable ? machine : null;
        rotatedMachine = rotatable?machine:null;
        previousAngle = initialRotation = getBody(machine).getTransform().getRotation();
        rotationFingerStart = 0;
        dragLastX = lastX;
        dragLastY = lastY;
        Log.d(getClass().getSimpleName(), "start dragging " + machine.getId() + ", moveable="+moveable+", rot="+rotatable+" angle=" + initialRotation);
    }

    /**
     * Finger angle around the body's center at the first rotation move, or 0 while none is
     * captured.
     */
    protected float rotationFingerStart;


    /**
     * Turns physics on or off for every body of the machine and clears their velocities, so a
     * dropped machine starts at rest.
     */
    private synchronized void activateMachine(Machine machine, boolean active) {
        for (Body body : bodies) {
            if (getMachine(body) == machine) {
                body.setActive(active);
                body.setLinearVelocity(new Vector2(0, 0));
                body.setAngularVelocity(0);
            }
        }
    }

    /**
     * Only button 0 can start drags or trigger buttons; other buttons return false.
     */
    @Override
    public boolean onTouchDown(final float screenX, final float screenY, int button) {
        if (button == 0) {
            Log.i(getClass().getSimpleName(), "touch at " + screenX + "," + screenY);
            return onStartDrag(screenX, screenY);
        }
        return false;
    }

    /**
     * Result slot for the query callback in onStartDrag, which cannot assign local variables of
     * the enclosing method.
     */
    private boolean lastStartDragResult;

    /**
     * Queries fixtures in a small square around the touch, converted to world units with y
     * flipped. Example: drawScale 0.1 gives r = 1, so the box spans the touch point plus or minus
     * 1 pixel, 0.1 meters in the world. The first moveable or rotatable fixture starts a drag and
     * ends the query; any other fixture lets it continue.
     */
    private synchronized boolean onStartDrag(final float screenX, final float screenY) {
        float r = 10 * drawScale;
        Log.d(getClass().getSimpleName(), "onStartDrag at " + screenX + "/" + screenY+", world bodycount "+world.getBodyCount());
        lastStartDragResult = false;
        world.QueryAABB(new QueryCallback() {
            @Override
            public boolean reportFixture(Fixture fixture) {
                BodyData data = (BodyData)fixture.getBody().getUserData();
                Machine machine = getMachine(fixture.getBody());

                // A body counts as moveable by its data flag, or when its machine allows moving it
                // and no cable is plugged into it.
                boolean moveable = data.isMoveable() || isMovable(fixture.getBody(), machine);
                boolean rotatable = data.isRotatable();
                if (moveable || rotatable) {
                    Log.d(GameEngine.this.getClass().getSimpleName(), "machine " +machine+" is: "+(moveable ? "movable" : "") + " " + (rotatable ? "rotatable" : ""));
                    startDraggingMachine(machine, screenX, screenY, moveable, rotatable);
                    lastStartDragResult = true;
                    return false; // dragged machine found
                }

                if(buttonBodies.contains(fixture.getBody())) {
                    lastStartDragResult = true;
                    // touching a button triggers it; stop the query if it changed something
                    return !triggerSensor(fixture.getBody(), machine, screenX, screenY);
                }
                return true;
            }
        }, (screenX - r) * drawScale, (height - (screenY + r)) * drawScale, (screenX + r) * drawScale, (height - (screenY - r)) * drawScale);

        return lastStartDragResult;
    }

    /**
     * Button 0 moves the dragged machine's bodies and rotates those bodies of the rotated machine
     * that are not movable; button 1 only rotates the first body of the rotated machine. Returns
     * false in every case.
     */
    @Override
    public boolean onMove(float screenX, float screenY, int button) {
        if (button == 0) {
            for (final Body body : bodies) {
                Machine m = getMachine(body);
                if (m == draggedMachine) {
                    if (isMovable(body, draggedMachine)) {
                        continueDraggingMachine(screenX, screenY, body);
                    }
                }
                if(m == rotatedMachine) {
                    if (!m.isMovable(body)) {
                        Log.v(getClass().getSimpleName(), "rotating " + rotatedMachine+", start angle: "+initialRotation);
                        continueRotatingMachine(screenX, screenY, body);
                    }
                }
            }
            dragLastX = screenX;
            dragLastY = screenY;
        } else if (button == 1) {
            for (Body body : bodies) {
                if(getMachine(body) == rotatedMachine){
                    Log.v(getClass().getSimpleName(), "rotating " + rotatedMachine+", start angle: "+initialRotation);
                    continueRotatingMachine(screenX, screenY, body);
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Plugged machines stay fixed; otherwise the machine decides per body.
     */
    protected boolean isMovable(Body body, Machine machine) {
        if(hasPlugInIt(machine)) {
            return false;
        }
        return machine.isMovable(body);
    }

    /**
     * Moves the body by the finger movement since the last event, in world units with y inverted.
     * Example: drawScale 0.1 and the finger 10 pixels right and 5 pixels up gives +1 m in x and
     * +0.5 m in y. A dragged cable near a plug is dropped and plugged in at once, which ends the
     * drag.
     */
    private synchronized void continueDraggingMachine(float screenX, float screenY, Body body) {

        Vector2 v = body.getPosition();
        v.add((screenX - dragLastX) * drawScale, (dragLastY - screenY) * drawScale);
        body.setTransform(v, body.getAngle());

        if (draggedMachine instanceof Cable) {
            Cable cable = (Cable) draggedMachine;

            PluggableMachine m = findPlug(cable, screenX, screenY);
            if (m != null) {
                playSoundIfOn(R.raw.plug);
                finishDraggingMachine(cable, screenX, screenY);
                plugCableIntoPlug(cable, m.getId());
            }
        }
    }


    /**
     * The body angle follows the finger's angle around the body center relative to where the
     * finger started. Example: finger start pi/2 with initialRotation 0 and the finger now at pi
     * give angle pi/2. The machine may refuse an angle, and then the body keeps its current one.
     */
    private synchronized void continueRotatingMachine(float screenX, float screenY, Body body) {
        final Vector2 position = body.getPosition();
        Vector2 v = calcTouchVector(screenX, screenY, body);

        if (rotationFingerStart == 0) {
            rotationFingerStart = MathUtils.atan2(v.y, v.x);
            initialRotation = body.getTransform().getRotation();
            Log.d(getClass().getSimpleName(), "rotation start for "+rotatedMachine+": " + rotationFingerStart+", initialRotation="+initialRotation);
        }
        float angle = MathUtils.atan2(v.y, v.x) + initialRotation - rotationFingerStart;
        if (rotatedMachine.rotationAllowed(angle)) {
            Log.v(getClass().getSimpleName(), "rotation of "+rotatedMachine+": " + angle+", vec="+v);
            body.setTransform(position, angle);
        } else {
            Log.d(getClass().getSimpleName(), "rotation of "+rotatedMachine+" not allowed: " + angle+", vec="+v);
        }
    }

    /**
     * Vector from the body's center of mass to the touch point, in world meters.
     */
    private Vector2 calcTouchVector(float screenX, float screenY, Body body) {
        Vector2 pos = body.getWorldCenter();
        Vector2 v = new Vector2(screenX * drawScale, (height - screenY) * drawScale);
        v.sub(pos);
        return v;
    }

    /**
     * Returns the first pluggable machine, in set iteration order, whose plug position lies within
     * twice its width times drawScale of the touch point in world units; otherwise null.
     */
    private PluggableMachine findPlug(Cable cable, float screenX, float screenY) {
        // find nearby spot to insert cable
        for (Machine m : pluggableMachines) {
            PluggableMachine pm = (PluggableMachine) m;
            final Vector2 dragPos = new Vector2(screenX * drawScale, (height - screenY) * drawScale);
            final Vector2 plugPos = new Vector2(pm.plugPos);
            float dist = plugPos.sub(dragPos).len();
            Log.d(getClass().getSimpleName(), "machine " + pm + " has plug pos " + plugPos + ", drag pos " + dragPos + ", dist " + dist);
            if (dist <= pm.getW() * drawScale * 2) {
                return pm;
            }
        }
        return null;
    }

    /**
     * Zooming in, a scale above 1, activates the last tutorial step with the zoomed trigger.
     */
    @Override
    public void onZoomed(float scale) {
        if(scale > 1) {
                for(TutorialStep s: tutorialSteps) {
                    if("zoomed".equalsIgnoreCase(s.trigger)){
                        activeTutorialStep=s;
                    }
                }

        }
    }

    /**
     * Lifting button 0 finishes the drag and the rotation. Lifting button 1 during a rotation only
     * resets the captured finger angle, so the next move starts a new relative rotation from the
     * body's current angle.
     */
    @Override
    public boolean onTouchUp(final float screenX, final float screenY, int button) {
        if (button == 0) {
            if (draggedMachine != null) {
                Log.d(getClass().getSimpleName(), "finished dragging " + draggedMachine.getId() + " at " + screenX + ";" + screenY);
                finishDraggingMachine(draggedMachine, screenX, screenY);
            }
            if(rotatedMachine != null){
                Body b = getBody(rotatedMachine);
                finishRotatingMachine(rotatedMachine, b.getAngle());
            }

            return rotatedMachine!= null || draggedMachine!=null;
        }
        else if (button == 1 && rotatedMachine != null) {
            rotationFingerStart = 0;
            return true;
        }

        return false;
    }

    /**
     * Only a change of more than one degree from the start counts. Example: 0.05 rad is about 2.9
     * degrees, so matching rotated tutorial steps activate and the machine gets its new angle in
     * degrees. The rotation state is cleared either way.
     */
    protected void finishRotatingMachine(Machine machine, float angle) {
        double effectiveRotation = Math.abs(angle-previousAngle)*180f/Math.PI;
        if(effectiveRotation > 1) {
            for(TutorialStep s: tutorialSteps) {
                if("rotated".equalsIgnoreCase(s.trigger)
                && machine.getId().equalsIgnoreCase(s.triggerId)){
                    activeTutorialStep=s;
                }
            }

            machine.onEndRotate((float)(180f*angle/Math.PI));
        }
        Log.d(getClass().getSimpleName(), "finish rotating "+machine+" at angle "+angle+" with total effective rotation "+effectiveRotation);
        rotatedMachine = null;
        rotationFingerStart=0;
    }

    /**
     * Reactivates a machine that was deactivated while dragged, passes it the drop point in world
     * units, and activates the last matching dragged tutorial step.
     */
    protected void finishDraggingMachine(Machine machine, float screenX, float screenY) {
        if (machine.deactivateDuringDragging()) {
            activateMachine(machine, true);
        }

        machine.onEndDrag(screenX * drawScale, (height - screenY) * drawScale);

        for(TutorialStep s: tutorialSteps) {
            if("dragged".equalsIgnoreCase(s.trigger)
            && machine.getId().equalsIgnoreCase(s.triggerId)){
                activeTutorialStep=s;
            }
        }
        draggedMachine = null;
    }
    // -- physics handling

    @Override
    public void beginContact(Contact contact) {
        // The solved check reads the state during the step; a reaction posted just before solving
        // may still run afterwards.
        if (solved) {
            Log.v(getClass().getSimpleName(), "already solved, ignoring contact");
            return;
        }
        final Body body1 = contact.getFixtureA().getBody();
        final Body body2 = contact.getFixtureB().getBody();

        final Machine m1 = getMachine(body1);
        final Machine m2 = getMachine(body2);

        Log.v(getClass().getSimpleName(), "contact: machines " + m1.getId() + " and " + m2.getId());

        // beginContact is called from inside world.step, where the world must not be changed, so
        // every reaction is posted to the UI thread. Those reactions may run after the step and
        // then read body positions and velocities as they are at that time, not at the moment of
        // contact. They run under the engine lock, as update does, because they change the goals,
        // particles and tutorial state that update reads.
        activity.runOnUiThread(()-> {
                synchronized (GameEngine.this) {
                    // A goal is solved once the number of distinct solvers that hit it reaches the
                    // goal's solver count. Example: count 2 needs two different solvers; the same
                    // solver hitting twice stays at one.
                    if (m1.isSolver() && m2.isGoal() || m2.isSolver() && m1.isGoal()) {
                        Log.i(getClass().getSimpleName(), "a solver has hit a goal");
                        solvedGoals.add(m1.isSolver() ? m1 : m2);
                        if ((m1.isGoal() ? m1.getSolverCount() : m2.getSolverCount()) <= solvedGoals.size()) {
                            solvedSuccess();
                        }
                    } else if (m1.isSensor()) {
                        handleSensorTouch(m1, m2);
                    } else if (m2.isSensor()) {
                        handleSensorTouch(m2, m1);
                    } else {
                        if (m1 instanceof Ball || m2 instanceof Ball) {
                            // "impulse" here is the relative speed of the two bodies, capped at
                            // BOUNCE_CLAMP_VOLUME. A sound plays above BOUNCE_MIN_FOR_SOUND and at
                            // most once per 300 ms. The box sound shares the same timer.
                            float impulse = body1.getLinearVelocity().sub(body2.getLinearVelocity()).len();
                            if (impulse > BOUNCE_CLAMP_VOLUME) impulse = BOUNCE_CLAMP_VOLUME;
                            Log.v(getClass().getSimpleName(), "contact speed=" + impulse);
                            if (impulse > BOUNCE_MIN_FOR_SOUND && System.currentTimeMillis() > earliestNextContactSound) {
                                playSoundIfOn(R.raw.ponk);
                                earliestNextContactSound = System.currentTimeMillis() + NEXT_CONTACT_SOUND_MIN_DELAY_MS;
                            }

                            // only steps from the active tutorial step onwards can be activated
                            boolean after=false;
                            Machine mOther =m1 instanceof Ball?m2:m1;
                            for(TutorialStep s: tutorialSteps) {
                                if(s == activeTutorialStep) {
                                    after=true;
                                }
                                if("ball".equalsIgnoreCase(s.trigger)
                                && mOther.getId().equalsIgnoreCase(s.triggerId)
                                && after){
                                    activeTutorialStep=s;
                                }
                            }
                        }
                    }

                    // Box, cannon, lamp and machinist checks run apart from the branches above, so
                    // one contact can cause several reactions.
                    if (m1 instanceof Box || m2 instanceof Box) {
                        float impulse = body1.getLinearVelocity().sub(body2.getLinearVelocity()).len();
                        if (impulse > BOUNCE_CLAMP_VOLUME) impulse = BOUNCE_CLAMP_VOLUME;
                        Log.v(getClass().getSimpleName(), "contact speed box/box=" + impulse);
                        if (impulse > BOUNCE_MIN_FOR_SOUND && System.currentTimeMillis() > earliestNextContactSound) {
                            playSoundIfOn(R.raw.woodbox);
                            earliestNextContactSound = System.currentTimeMillis() + NEXT_CONTACT_SOUND_MIN_DELAY_MS;
                        }
                    }

                    if (m1 instanceof Cannon || m2 instanceof Cannon) {
                        Machine cannon = m1 instanceof Cannon?m1:m2;
                        Machine other =m1 instanceof Cannon?m2:m1;
                        // A cannon fires when the machine with id torch touches it from the left
                        // with real contact points; the midpoint of both bodies is passed as the
                        // trigger position.
                        if(other.getId().equalsIgnoreCase("torch")) {
                            if (contact.getWorldManifold().getNumberOfContactPoints() > 0) {
                                Log.v(getClass().getSimpleName(), "torch cannon contact ");
                                if (getBody(other).getWorldCenter().x < getBody(cannon).getWorldCenter().x) {
                                    triggerSensor(getBody(other), cannon, (getBody(other).getWorldCenter().x + getBody(cannon).getWorldCenter().x) / 2f,(getBody(other).getWorldCenter().y + getBody(cannon).getWorldCenter().y) / 2f);
                                }
                            }
                        }
                    }

                    if (m1 instanceof Lamp || m2 instanceof Lamp) {
                        float impulse = body1.getLinearVelocity().sub(body2.getLinearVelocity()).len();
                        Lamp lamp = m1 instanceof Lamp? (Lamp)m1:(Lamp) m2;
                        Machine other = m1 instanceof Lamp? m2:m1;
                        Log.v(getClass().getSimpleName(), "contact impulse lamp="+other.getDensity()*impulse);

                        // A lamp shatters once when density times relative speed exceeds the
                        // threshold. Example: density 2 at speed 12 gives 24, above 20. Shards fly
                        // opposite to the other body's velocity. If the lamp reports success both
                        // now and before, the level is solved.
                        if (!lamp.isShattered() && other.getDensity()*impulse > SHATTER_LAMP_MIN_IMPULSE) {
                            Log.v(getClass().getSimpleName(), "lamp is shattered: "+lamp);
                            lamp.shatter();
                            playSoundIfOn(R.raw.shatter);

                            startShatterParticleSystem(Math.round(bodyWorldToScreenX(getBody(lamp))), Math.round(bodyWorldToScreenY(getBody(lamp))), -getBody(other).getLinearVelocity().x, -getBody(other).getLinearVelocity().y);

                            if(lamp.isSuccessStatus() && lamp.isPreviousStatusSuccess()) {
                                solvedSuccess();
                            }
                        }
                    }

                    if (m1 instanceof Machinist || m2 instanceof Machinist) {
                        float impulse = body1.getLinearVelocity().sub(body2.getLinearVelocity()).len();
                        Machinist machinist = m1 instanceof Machinist? (Machinist)m1:(Machinist) m2;
                        Machine other = m1 instanceof Machinist? m2:m1;
                        Log.v(getClass().getSimpleName(), "contact impulse machinist="+other.getDensity()*impulse);

                        // Same rule as for the lamp, with the threshold taken from the machinist;
                        // a dead machinist is not hit again.
                        if (other.getDensity()*impulse > machinist.getShatterImpactThreshold() && !machinist.isDead()) {
                            Log.v(getClass().getSimpleName(), "machinist is shattered: "+machinist);
                            playSoundIfOn(R.raw.poison);
                            machinist.setDead(true);
                        }
                    }
                }
            }
        );
    }

    /**
     * Marks the level solved before notifying, so update and beginContact stop reporting time and
     * handling contacts.
     */
    protected void solvedSuccess() {
        solved = true;
        playSoundIfOn(R.raw.success);
        onLevelSolved();
        startSuccessParticleSystem();
    }

    /**
     * Reads the sound setting on every call, so a changed setting applies to the next sound.
     */
    private void playSoundIfOn(int resourceId) {
        if(!isSoundOn()) {
            return;
        }
        SoundMap.play(soundPool, resourceId, volume);
    }

    @Override
    public void endContact(Contact contact) {
        // no effect
    }

    /**
     * Runs inside world.step before each contact is resolved. Each machine may adjust the contact
     * first; a running powerup then multiplies the restitution, and when both machines have one,
     * the second machine's value is set last and wins.
     */
    @Override
    public void preSolve(Contact contact, Manifold oldManifold) {
        final Body b1 = contact.getFixtureA().getBody();
        final Body b2 = contact.getFixtureB().getBody();
        Machine m1 = getMachine(b1);
        Machine m2 = getMachine(b2);

        if (m1 == null || m2 == null) {
            // ignore contacts of bodies without a machine
            return;
        }

        m1.onPreSolve(contact);
        m2.onPreSolve(contact);

        if (findActiveEffect(m1, ActivationEffect.powerup)) {
            contact.setRestitution(m1.getRestitution() * m1.getEffectFactor());
        }
        if (findActiveEffect(m2, ActivationEffect.powerup)) {
            contact.setRestitution(m2.getRestitution() * m2.getEffectFactor());
        }
    }

    /**
     * Linear scan; an entry counts only for the same machine instance and the same effect, and
     * only while not expired.
     */
    private boolean findActiveEffect(Machine machine, ActivationEffect effect) {
        for (ActiveEffect e : activeEffects) {
            if (e.isStillActive() && e.getMachine() == machine && e.getEffect() == effect) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void postSolve(Contact contact, ContactImpulse impulse) {
        // no effect
    }

    /**
     * Reports the score computed by the level builder.
     */
    protected void onLevelSolved() {
        levelStateListener.onLevelSolved(score);
    }



    /**
     * Celebration particles whose scale follows drawScale and whose sizes follow the canvas width,
     * so they look alike on different screens; started and added to the set that update draws.
     */
    private void startSuccessParticleSystem() {
        ParticleSystem ps = new ParticleSystem(drawScale * 10f);
        ps.setMaxParticles(13);
        ps.setRandomStartV(width/6);
        ps.setEmitterY(height*4/5);
        ps.setGravityY(-80);
        ps.setParticlesPerInterval(1);
        ps.setSize(width/20);
        ps.setFading(3); // slower fading
        ps.setRandomSize(width/40);
        ps.setColor1(activity.getResources().getColor(R.color.gold));
        ps.setColor2(activity.getResources().getColor(R.color.white));
        ps.setType(ParticleSystem.ParticleType.DRAWABLE);
        ps.setDrawable((BitmapDrawable)activity.getResources().getDrawable(R.drawable.level_solved_particle));

        ps.start();
        particleSystems.add(ps);
    }

    /**
     * Emits up to 50 particles around the lamp's screen position; the start velocity is the given
     * vector times 20 plus random scatter, under strong gravity.
     */
    private void startShatterParticleSystem(int startX, int startY, float bouncex, float bouncey) {
        ParticleSystem ps = new ParticleSystem(drawScale * 3f);
        ps.setMaxParticles(50);

        Log.d(getClass().getSimpleName(), "shatter particles startspeed " + bouncex + "/" + bouncey);
        // base velocity from impact
        ps.setStartVX(bouncex * 20f);
        ps.setStartVY(bouncey * 20f);

        // scatter randomly
        ps.setRandomStartV(width/2);
        ps.setRandomVRot(90);
        ps.setEmitterX(startX);
        ps.setEmitterY(startY);
        ps.setRandomX(width/30);
        ps.setRandomY(height/30);
        ps.setGravityY(5000);
        ps.setParticlesPerInterval(25);
        ps.setSize(width/60);
        ps.setRandomSize(width/60);

        ps.setType(ParticleSystem.ParticleType.DRAWABLE);
        ps.setDrawable((BitmapDrawable)activity.getResources().getDrawable(R.drawable.shatter_particle));

        ps.start();
        particleSystems.add(ps);
    }


    /**
     * Exhaust particles for launch and throttle, emitted at the exhaust point with a short
     * lifetime and no gravity; the vertical start speed is damped far more than the horizontal
     * one.
     */
    private void startThrottleParticleSystem(int startX, int startY, float bouncex, float bouncey) {
        ParticleSystem ps = new ParticleSystem(drawScale * 3f);
        ps.setMaxParticles(20);

        Log.d(getClass().getSimpleName(), "throttle particles startspeed " + bouncex + "/" + bouncey);
        // base velocity from impact
        ps.setStartVX(bouncex * 5f);
        ps.setStartVY(bouncey * 0.01f);

        // scatter randomly
        ps.setRandomStartV(width/50);
        ps.setRandomVRot(0);
        ps.setEmitterX(startX);
        ps.setEmitterY(startY);
        ps.setRandomX(width/50);
        ps.setRandomY(height/50);
        ps.setGravityY(0);
        ps.setParticlesPerInterval(5);
        ps.setSize(width/10);
        ps.setRandomSize(width/60);
        ps.setLifetime(200);

        ps.setType(ParticleSystem.ParticleType.DRAWABLE);
        ps.setDrawable((BitmapDrawable)activity.getResources().getDrawable(R.drawable.throttle_particle));

        ps.start();
        particleSystems.add(ps);
    }


    /**
     * A sensor without a trigger id reacts to any machine; with one, only to the machine whose id
     * matches case-insensitively. When the triggering machine's body is found, the sensor itself
     * is activated; otherwise only its cable links are followed.
     */
    private void handleSensorTouch(Machine sensor, Machine triggeringMachine) {
        if (sensor.getTrigger() == null || sensor.getTrigger().length() == 0 ||
                sensor.getTrigger().equalsIgnoreCase(triggeringMachine.getId())) {
            // found a sensor, activate!
            Log.d(getClass().getSimpleName(), "sensor activation trigger by " + triggeringMachine.getId());
            triggerSensor(getBody(triggeringMachine), sensor, 0, 0);
        }
    }


    public String getCurrentBackground() {
        return currentBackground;
    }

    /**
     * clean up and get rid of ram
     */
    public synchronized void finish() {
        // Releases the renderer's resources, then clears the world under the engine lock.
        cachingBitmapRenderer.cleanup();
        clearWorld();
    }

    public String getLore() {
        return lore;
    }

    /**
     * Stored under the Paper key sound; an absent value means sound is on.
     */
    private boolean isSoundOn() {
        return Paper.book().read("sound", true);
    }

    /**
     * Returns the value calculated during last step, or 0 if it hasn't been drawn yet.
     * @return
     */
    public long getWorldCalcTicks() {
        return worldCalcTicks;
    }

    /**
     * Returns the value calculated by last step, or 0 if it hasn't been drawn yet.
     * @return
     */
    public long getDrawingTicks() {
        return drawingTicks;
    }

    public float getDefaultOverscale(){
        return defaultOverscale;
    }

    public void setDefaultOverscale(float scale){
        this.defaultOverscale = scale;
    }

    public void setDrawOutlines(boolean enabled) {
        this.drawOutlines = enabled;
    }

    public long getLevelStart() {
        return levelStart;
    }
}
