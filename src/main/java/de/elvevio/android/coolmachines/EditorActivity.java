/*
 * Runs the level editor screen. It builds an empty level with id "editor", hands it to an
 * EditorEngine drawn by the GameView, and fills a palette from the machines of the first level of
 * the "templates" pack. Palette clicks and the delete and test buttons go to the engine. The save
 * and load buttons open system document pickers, whose results go through LevelEditorIO. Each
 * change of mode rebuilds the kept level with createLevel, passing true only for a test run. The
 * activity owns the SoundPool and the render thread and stops and releases both in onDestroy.
 */
package de.elvevio.android.coolmachines;

import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;

import de.elvevio.android.coolmachines.machines.Machine;
import de.elvevio.android.coolmachines.model.Level;

import io.paperdb.Paper;

/**
 * The level editor: machines from the palette are placed, moved, turned and deleted, the level is
 * test-run, saved and loaded.
 */
public class EditorActivity extends Activity implements LevelStateListener {
    /**
     * onActivityResult uses these request codes to tell a finished save picker from a finished
     * load picker, so the two must differ.
     */
    static final int SAVE_REQUEST = 1;
    static final int LOAD_REQUEST = 2;
    /**
     * MIME type given to both document pickers, so only JSON documents are offered and created.
     */
    private static final String JSON = "application/json";

    private SoundPool soundPool;
    private EditorEngine engine;
    private GameView gameView;
    private Level level;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paper storage is initialised before the engine and the loaders are created.
        Paper.init(this);
        setContentView(R.layout.activity_editor);
        soundPool = MainActivity.createSoundPool(this);
        engine = new EditorEngine(this, soundPool, this);
        gameView = findViewById(R.id.gameView);
        gameView.setEngine(engine);
        // A fresh, empty level; the false flag builds it for editing, not as a test run.
        level = new Level();
        level.id = "editor";
        engine.createLevel(level, false);

        // The array order is the palette order, so a clicked position indexes the template
        // directly.
        Machine[] templates = LevelPackLoader.loadLevelPack(getAssets(), "templates").levelList.get(0).machines.toArray(new Machine[0]);
        ListView palette = findViewById(R.id.palette);
        palette.setAdapter(new MachineAdapter(this, R.layout.machine_item, templates));
        // the engine puts the very instance into the level, so each choice adds a fresh copy
        palette.setOnItemClickListener((parent, view, position, id) -> engine.addMachineFromTemplate(
                LevelPackLoader.getGson().fromJson(new Gson().toJson(templates[position]), Machine.class)));
    }

    /**
     * Bound to the delete button; the engine removes its selected machine.
     */
    public void delete(View view) {
        engine.deleteActiveMachine();
    }

    /**
     * The edited level is first made playable, then built with true to start a test run, which the
     * engine ends by calling onTestFinished.
     */
    public void test(View view) {
        engine.makeLevelPlayable();
        engine.createLevel(level, true);
    }

    @Override
    public void onTestFinished() {
        // Rebuilds the kept level object in edit mode, ending the test run.
        engine.createLevel(level, false);
    }

    /**
     * Suggests the level id plus ".json" as the document's name; the chosen location comes back in
     * onActivityResult under SAVE_REQUEST.
     */
    public void save(View view) {
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(JSON).putExtra(Intent.EXTRA_TITLE, level.id + ".json"), SAVE_REQUEST);
    }

    public void load(View view) {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(JSON), LOAD_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or a result without data, changes nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == SAVE_REQUEST) {
            new LevelEditorIO(this).saveLevel(data, level);
        } else if (requestCode == LOAD_REQUEST) {
            // A null load result leaves both the field and the engine's level as they were; only a
            // loaded level replaces the field and is rebuilt for editing.
            Level loaded = new LevelEditorIO(this).loadLevel(data);
            if (loaded != null) {
                level = loaded;
                engine.createLevel(level, false);
            }
        }
    }

    @Override
    public void onLevelFailed() {
        // the editor engine ends a test run through onTestFinished
    }

    @Override
    public void onLevelSolved(int points) {
        // the editor engine ends a test run through onTestFinished
    }

    @Override
    public void onTime(long millis) {
        // the editor shows no time
    }

    @Override
    protected void onResume() {
        super.onResume();
        gameView.resume();
    }

    @Override
    protected void onPause() {
        // The render thread is stopped before the activity pauses, so no frame is drawn while
        // paused.
        gameView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The render thread is joined first, so no frame can use the engine or the pool after they
        // are finished and released.
        gameView.pause();
        engine.finish();
        soundPool.release();
        super.onDestroy();
    }
}
