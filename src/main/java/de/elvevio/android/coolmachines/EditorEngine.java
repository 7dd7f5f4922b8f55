/*
 * Runs the game engine as a level editor. createLevel builds the bodies for an editable Level, and
 * the Level model and the physics world are kept in step as machines are added from templates,
 * dragged, rotated or deleted. While editing, the bodies of unfixed machines are made kinematic so
 * they stay where they are placed, and every body can be dragged and rotated. In a test run the
 * engine's own movability rules apply, and both failure and success end the test through the
 * listener on the UI thread. Drag and rotation results are written back into the Machine fields.
 */
package de.elvevio.android.coolmachines;

import android.app.Activity;
import android.media.SoundPool;
import android.util.Log;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.World;

import de.elvevio.android.coolmachines.machines.Ball;
import de.elvevio.android.coolmachines.machines.Machine;
import de.elvevio.android.coolmachines.model.Level;
import de.elvevio.android.gameengine.BitmapCache;
import de.elvevio.android.gameengine.CachingBitmapRenderer;

import java.util.Collection;

public class EditorEngine extends GameEngine {

    /**
     * Lowercase id prefixes whose machines stay movable in makeLevelPlayable; every other machine
     * is made immovable.
     */
    private static final String[] MOVEABLE_TEXTURES = {"plank_", "woodbox_", "weight", "torch"};
    /**
     * Lowercase id prefixes whose machines are made not fixed in makeLevelPlayable, along with
     * every Ball.
     */
    private static final String[] NOT_FIXED_TEXTURES = {"woodbox_", "weight", "torch"};
    private final Activity activity;

    public EditorEngine(final Activity activity, SoundPool sound, LevelStateListener levelStateListener) {
        super(activity, null, sound);
        this.activity = activity;
        // The world has the engine's GRAVITY on y, and the false argument turns Box2D body
        // sleeping off.
        world = new World(new Vector2(0, GRAVITY), false);
        world.setContactListener(this);
        bitmapCache = new BitmapCache(activity, BuildConfig.APPLICATION_ID);
        cachingBitmapRenderer = new CachingBitmapRenderer(bitmapCache);
        this.levelStateListener = levelStateListener;
    }

    private Level editLevel;
    private DefaultLevelBuilder levelBuilder;
    private final BitmapCache bitmapCache;
    private boolean isTesting;
    private final CachingBitmapRenderer cachingBitmapRenderer;

    /**
     * clear and create level
     * @param level
     * @param isTesting whether the level is prepared for a test run
     */
    public synchronized void createLevel(Level level, boolean isTesting) {
        Log.i(getClass().getSimpleName(), "editing level " + level.id);
        editLevel = level;
        levelBuilder = new DefaultLevelBuilder(level);
        this.isTesting = isTesting;
        // Runs under the same lock as the other synchronized edit methods, so adding or deleting a
        // machine cannot interleave with a rebuild.
        prepareLevel();
    }

    protected void prepareLevel() {
        Log.i(getClass().getSimpleName(), "preparing level "+editLevel.id+(isTesting ? "for test":""));
        // Clearing first lets createLevel be called again, for example to switch between editing
        // and testing, and start from an empty world.
        clearWorld();
        buildLevel(editLevel.id,levelBuilder);
        // Must run after buildLevel, because it looks up the bodies just created for each machine.
        // Only while editing: in a test run unfixed machines fall.
        if (!isTesting) makeUnfixedBodiesKinematic();
    }


    /**
     * In Box2D, kinematic bodies are not moved by gravity or collisions, so unfixed machines keep
     * their edited position. It walks every machine in the level, so a call after an add also
     * reapplies the change to earlier machines.
     */
    private void makeUnfixedBodiesKinematic() {
        for (Machine machine : editLevel.machines) {
            if (!machine.isFixed()) {
                for (Body body : getBodies(machine)) {
                    body.setType(BodyDef.BodyType.KinematicBody);
                }
            }
        }
        Log.i(getClass().getSimpleName(),"world has "+world.getBodyCount()+" bodies");
    }

    /**
     * create bodies for and add machine
     * @param machine
     */
    public synchronized void addMachineFromTemplate(Machine machine) {
        Log.i(getClass().getSimpleName(), "adding machine from template: "+machine.getId());
        // The machine goes into the level model first so it becomes part of the edited level; its
        // bodies are appended to the engine's shared body list.
        editLevel.machines.add(machine);
        levelBuilder.createBodiesForMachine(world,bodies,machine);
        makeUnfixedBodiesKinematic();

    }

    @Override
    protected boolean isMovable(Body body, Machine machine) {
        // While editing, any body may be picked up; only test runs defer to the game's rules.
        if (!isTesting) return true;
        return super.isMovable(body,machine);
    }

    private float dragStartX, dragStartY;

    @Override
    protected void startDraggingMachine(final Machine machine, float x, float y, boolean moveable, boolean rotatable) {
        // Always moveable and rotatable, whatever the machine says, so any machine can be dragged
        // and turned in the editor.
        super.startDraggingMachine(machine, x, y, true, true);
        // Remembered so that finishDraggingMachine can turn the finger's total movement into a
        // change of position.
        dragStartX = x;
        dragStartY = y;
        Log.i(getClass().getSimpleName(), "start dragging " + machine.getId() + " at " + x + "," + y +", machine at "+machine.getX()+","+machine.getY());
        // Marks this machine as the one deleteActiveMachine removes.
        activeMachine = machine;
    }

    @Override
    protected void finishDraggingMachine(Machine machine, float x, float y) {
        super.finishDraggingMachine(machine,x, y);
        float mx = machine.getX();
        // The screen delta times drawScale gives the model offset, with y reversed: a drag from
        // (100,200) to (150,180) with drawScale 0.1 adds 5 to x and 2 to y.
        mx += (x-dragStartX)*drawScale;

        float my = machine.getY();
        my += (dragStartY-y)*drawScale;
        machine.setX(mx);
        machine.setY(my);
        Log.i(this.getClass().getSimpleName(), "finished dragging "+machine.getId()+ " at "+ x +","+y+", machine at "+machine.getX()+","+machine.getY());
    }

    @Override
    protected void finishRotatingMachine(Machine machine, float angle) {
        super.finishRotatingMachine(machine,angle);
        // angle is taken as radians and stored as degrees, e.g. PI/2 becomes 90.
        machine.setAngle((float) (angle*180f/Math.PI));
    }

    /**
     * ensure we can solve the level
     */
    public void makeLevelPlayable() {
        // Only ever clears the movable and fixed flags and never sets them, so a second call
        // changes nothing more. Ids are matched case-insensitively: "WoodBox_1" stays movable and
        // becomes unfixed.
        for (Machine machine : editLevel.machines) {
            if (!shouldBeMovable(machine)) {
                // make not movable
                Log.i(getClass().getSimpleName(), "making not movable for test: "+machine.getId());
                machine.setMovable(false);
            }
            if (!shouldBeFixed(machine)) {
                Log.i(getClass().getSimpleName(), "making not fixed for test: "+machine.getId());
                machine.setFixed(false);
            }

        }
    }
    private static boolean shouldBeFixed(Machine machine) {
        if (machine instanceof Ball) return false;
        for (String texturePrefix : NOT_FIXED_TEXTURES) {
            if (machine.getId().toLowerCase().startsWith(texturePrefix)) return false;
        }
        return true;
    }


    private static boolean shouldBeMovable(Machine machine) {
        for (String texturePrefix : MOVEABLE_TEXTURES) {
            if (machine.getId().toLowerCase().startsWith(texturePrefix)) return true;
        }
        return false;
    }

    @Override
    protected void onLevelFailed() {
        // Both outcomes only end the test; the callback is posted to the UI thread so the listener
        // may update views.
        activity.runOnUiThread(() -> levelStateListener.onTestFinished());
    }

    @Override
    protected void onLevelSolved() {
        activity.runOnUiThread(() -> levelStateListener.onTestFinished());
    }

    public synchronized void deleteActiveMachine() {
        // There is nothing to delete when no machine has been dragged since the last delete.
        if (activeMachine == null) return;
        // The bodies are looked up first, then dropped from the engine's list and destroyed in the
        // world, so they leave both the tracked list and the simulation.
        Collection<Body> bodiesToRemove = getBodies(activeMachine);
        bodies.removeAll(bodiesToRemove);
        for (Body body : bodiesToRemove) {
            world.destroyBody(body);
        }
        editLevel.machines.remove(activeMachine);
        activeMachine = null;
    }
}
