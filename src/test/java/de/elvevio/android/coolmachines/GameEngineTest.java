/*
 * Checks the GameEngine and the ParticleSystem under Robolectric with native graphics, drawing
 * into an 800 by 440 bitmap. dropBall builds a level of three machines and steps it 240 times at
 * 1/60 s, idling the main looper after each frame. The tests then read body positions, drawn
 * rectangles, pixels and played sounds. Another test emits one drawable particle and checks its
 * pixels, and one turns sound off through the menu checkbox before the ball is dropped. Paper
 * storage is wiped after each test, so the sound setting does not carry over.
 */
package de.elvevio.android.coolmachines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.widget.CheckBox;

import com.badlogic.gdx.physics.box2d.Body;

import de.elvevio.android.coolmachines.machines.Ball;
import de.elvevio.android.coolmachines.machines.Box;
import de.elvevio.android.coolmachines.machines.Machine;
import de.elvevio.android.coolmachines.model.BodyData;
import de.elvevio.android.coolmachines.model.Level;
import de.elvevio.android.coolmachines.model.LevelPack;
import de.elvevio.android.gameengine.ParticleSystem;

import io.paperdb.Paper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameEngineTest {

    private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    /**
     * The engine plays through a pool built for the test, so the shadow of this pool records what
     * was played.
     */
    private final SoundPool soundPool = MainActivity.createSoundPool(activity);
    private final GameEngine engine = new GameEngine(activity, activity, soundPool);
    private final Ball ball = new Ball();
    private final Box post = new Box();
    /**
     * The canvas target; its 440 px height is the one that y is mirrored against in the asserts.
     */
    private final Bitmap bitmap = Bitmap.createBitmap(800, 440, Bitmap.Config.ARGB_8888);

    /** a ball dropped onto a box, beside a thin post, for four seconds of frames */
    private void dropBall() {
        Level level = new Level();
        level.id = "drop";
        ball.setTexture("ball");
        // 6 world units wide, matching 60 px art at 10 px per world unit.
        ball.setW(6);
        ball.setX(50);
        ball.setY(40);
        Box box = new Box();
        box.setTexture("nothing");
        box.setW(40);
        box.setH(4);
        box.setX(50);
        box.setY(10);
        level.machines.add(ball);
        level.machines.add(box);
        post.setTexture("black");
        // A thin post to the side of the fall, at x 80 against the ball's x 50.
        post.setW(0.4f);
        post.setH(2);
        post.setX(80);
        post.setY(30);
        level.machines.add(post);
        engine.createLevel(LevelPack.forTesting(level), "drop");

        Canvas canvas = new Canvas(bitmap);
        // 240 frames of 1/60 s make four seconds, enough for the ball to fall from 40 and come to
        // rest.
        for (int i = 0; i < 240; i++) {
            engine.update(canvas, 1 / 60f);
            // Runs what was posted to the main thread during this frame before the next one.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aLevelIsSteppedDrawnAndHeard() {
        dropBall();
        Body ballBody = null, boxBody = null;
        // Bodies are matched to machines through their BodyData: the ball by identity, and the
        // body that is neither ball nor post is the box.
        for (Body body : engine.bodies) {
            Machine machine = ((BodyData) body.getUserData()).getMachine();
            if (machine == ball) ballBody = body;
            else if (machine != post) boxBody = body;
        }
        float scale = engine.getDrawScale();
        RectF ballRect = ((BodyData) ballBody.getUserData()).getRectF();
        // the ball fell onto the box, and its 60 px art is drawn there, 6 world units wide
        assertEquals(15, ballBody.getPosition().y, 0.5);
        assertEquals(6 / scale, ballRect.width(), 1);
        assertEquals(50 / scale, ballRect.centerX(), 1);
        // Screen y mirrors world y against the 440 px bitmap, as the renderer does.
        assertEquals(440 - 15 / scale, ballRect.centerY(), 1);
        assertEquals(Color.rgb(220, 40, 40), bitmap.getPixel((int) ballRect.centerX(), (int) ballRect.centerY()));
        // there is no art named nothing_400x40: the box draws nothing
        assertTrue(((BodyData) boxBody.getUserData()).getRectF().isEmpty());
        // 0 is a fully transparent pixel, so nothing was drawn at world (40, 10) on the box.
        assertEquals(0, bitmap.getPixel(Math.round(40 / scale), Math.round(440 - 10 / scale)));
        // a box 0.4 by 2 draws its art black_4x20
        assertEquals(30, Color.red(bitmap.getPixel(Math.round(80 / scale), Math.round(440 - 30 / scale))), 2);
        // the ball hit the box fast enough to be heard
        assertTrue(shadowOf(soundPool).wasResourcePlayed(R.raw.ponk));
    }

    @Test
    public void aDrawableParticleDrawsOnlyItsBitmap() throws InterruptedException {
        ParticleSystem particles = new ParticleSystem(10);
        particles.setType(ParticleSystem.ParticleType.DRAWABLE);
        particles.setDrawable((BitmapDrawable) activity.getResources().getDrawable(R.drawable.shatter_particle));
        particles.setMaxParticles(1);
        particles.setRandomStartV(1);
        particles.setStartVY(0);
        particles.setGravityY(0);
        particles.setEmitterX(100);
        particles.setEmitterY(100);
        particles.start();
        // The test waits half a second of real time between start and drawing, so a particle
        // exists when drawn.
        Thread.sleep(500);
        particles.drawParticles(new Canvas(bitmap));
        particles.stop();
        // one particle, 30 to 50 px wide, about (100, 100), and nothing drawn beyond it
        assertEquals(Color.rgb(40, 200, 210), bitmap.getPixel(100, 100));
        // x 128 lies past the right edge of a particle at most 50 px wide centred near x 100, so
        // it must stay empty.
        assertEquals(0, bitmap.getPixel(128, 100));
    }

    @After
    public void forgetTheSettings() {
        // Stored settings are removed, so sound switched off in one test does not silence the
        // others.
        Paper.book().destroy();
    }

    @Test
    public void theMenusSoundSettingSilencesTheGame() {
        ((CheckBox) activity.findViewById(R.id.sound)).setChecked(false);
        // The same fall that the first test hears must now play no ponk.
        dropBall();
        assertFalse(shadowOf(soundPool).wasResourcePlayed(R.raw.ponk));
    }
}
