/*
 * Runs the game screen. It shows a menu over a generated background level, plays the levels of
 * asset pack 1 in order, and returns to the menu after the last one. The GameEngine reports
 * failure, success and time back through the LevelStateListener methods, which show the status,
 * the retry or next button and the clock. A checkbox keeps the sound setting in Paper storage
 * under "sound", true by default. The SoundPool builder is static, so EditorActivity builds its
 * pool the same way; each activity releases its own pool in onDestroy.
 */
package de.elvevio.android.coolmachines;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import de.elvevio.android.coolmachines.model.LevelPack;
import de.elvevio.android.gameengine.SoundMap;

import io.paperdb.Paper;

/**
 * The game: a menu over turning gears, then the levels of pack 1.
 */
public class MainActivity extends Activity implements LevelStateListener {
    private static final String MENU = "menu";
    private static final int MENU_GEARS_PROBABILITY = 30;
    /**
     * At most five sounds of the pool play at the same time.
     */
    private static final int MAX_STREAMS = 5;

    private SoundPool soundPool;
    private GameEngine engine;
    private GameView gameView;
    private TextView lore, status, time;
    private View menu, hud, retry, next;
    private LevelPack levelPack;
    /**
     * Position in levelPack.levelList of the level being played; it has meaning only after play.
     */
    private int levelIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Paper.init(this);
        setContentView(R.layout.activity_main);
        soundPool = createSoundPool(this);
        engine = new GameEngine(this, this, soundPool);
        gameView = findViewById(R.id.gameView);
        gameView.setEngine(engine);
        lore = findViewById(R.id.lore);
        status = findViewById(R.id.status);
        time = findViewById(R.id.time);
        menu = findViewById(R.id.menu);
        hud = findViewById(R.id.hud);
        retry = findViewById(R.id.retry);
        next = findViewById(R.id.next);
        CheckBox sound = findViewById(R.id.sound);
        // The box shows the stored setting, true while nothing is stored yet, and each change is
        // written back at once.
        sound.setChecked(Paper.book().read("sound", true));
        sound.setOnCheckedChangeListener((button, checked) -> Paper.book().write("sound", checked));
        showMenu();
    }

    /**
     * a SoundPool holding every raw sound, since levels name their sounds by resource name
     */
    static SoundPool createSoundPool(Context context) {
        // Each call builds a new pool that its caller must release; SoundMap keys its id table by
        // this pool, so sounds must be played with this very pool.
        SoundPool soundPool = new SoundPool.Builder().setMaxStreams(MAX_STREAMS)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build()).build();
        SoundMap.loadAll(context, soundPool, R.raw.class);
        return soundPool;
    }

    private void showMenu() {
        // The menu is itself a level that the engine builds under the id "menu", so it runs behind
        // the menu views.
        engine.createLevel(GenericLevelPackBuilder.buildMenuBackground(MENU, MENU_GEARS_PROBABILITY), MENU);
        // The view's background follows the one named by the level just created.
        gameView.setBackgroundName(engine.getCurrentBackground());
        hud.setVisibility(View.GONE);
        menu.setVisibility(View.VISIBLE);
    }

    public void play(View view) {
        // The pack is read from the assets again on each play, and play always starts at its first
        // level.
        levelPack = LevelPackLoader.loadLevelPack(getAssets(), "1");
        levelIndex = 0;
        startLevel();
    }

    private void startLevel() {
        // The level is created by id from the pack, so retry rebuilds the current level from the
        // start.
        engine.createLevel(levelPack, levelPack.levelList.get(levelIndex).id);
        gameView.setBackgroundName(engine.getCurrentBackground());
        lore.setText(engine.getLore());
        // Status, retry and next are reset, so an earlier result does not show over the new level.
        status.setText("");
        retry.setVisibility(View.GONE);
        next.setVisibility(View.GONE);
        menu.setVisibility(View.GONE);
        hud.setVisibility(View.VISIBLE);
    }

    public void retry(View view) {
        startLevel();
    }

    public void next(View view) {
        // After the last level the menu returns: with three levels, next from index 2 makes 3,
        // which is not below 3.
        levelIndex++;
        if (levelIndex < levelPack.levelList.size()) {
            startLevel();
        } else {
            showMenu();
        }
    }

    public void openEditor(View view) {
        startActivity(new Intent(this, EditorActivity.class));
    }

    @Override
    public void onLevelFailed() {
        // The views are changed through runOnUiThread, so this works whichever thread the engine
        // reports from.
        runOnUiThread(() -> {
            status.setText(R.string.failed);
            retry.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void onLevelSolved(int points) {
        status.setText(getString(R.string.solved, points));
        next.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTime(long millis) {
        // Milliseconds are shown as seconds: 12345 becomes 12.345 before the time string formats
        // it.
        runOnUiThread(() -> time.setText(getString(R.string.time, millis / 1000f)));
    }

    @Override
    public void onTestFinished() {
        // only the editor makes test runs
    }

    @Override
    protected void onResume() {
        super.onResume();
        gameView.resume();
    }

    @Override
    protected void onPause() {
        gameView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The render thread is joined before the engine is finished and the pool released, so no
        // frame uses them afterwards.
        gameView.pause();
        engine.finish();
        soundPool.release();
        super.onDestroy();
    }
}
