/*
 * Drives the editor under Robolectric, opening it the way a player does, through the main screen's
 * editor button. Helpers add palette machines by id and answer the save or load button's document
 * request with a temporary file, so the saved JSON can be read back and parsed with LevelEditorIO.
 * The tests edit through the Host helper's frames and gestures. They then check the order and
 * placement of machines in the saved document, that loading brings a saved level back, that a
 * cable can be dragged after a reload, and that a test run goes back to editing.
 */
package de.elvevio.android.coolmachines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;

import de.elvevio.android.coolmachines.machines.Machine;
import de.elvevio.android.coolmachines.model.Level;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Native graphics mode draws for real, so the drawn pixels can be checked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorActivityTest {
    private EditorActivity editor;
    private Host host;
    private ListView palette;

    @Before
    public void openEditorFromMenu() {
        MainActivity game = Robolectric.setupActivity(MainActivity.class);
        game.findViewById(R.id.editor).performClick();
        // The editor is built with the intent that the menu button started, not with a bare one.
        editor = Robolectric.buildActivity(EditorActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        host = new Host(editor);
        palette = editor.findViewById(R.id.palette);
    }

    /**
     * Clicks every palette entry whose machine has each id, id by id in the given order; an id
     * missing from the palette adds nothing.
     */
    private void add(String... ids) {
        for (String id : ids) {
            for (int i = 0; i < palette.getCount(); i++) {
                if (((Machine) palette.getItemAtPosition(i)).getId().equals(id)) {
                    palette.performItemClick(null, i, i);
                }
            }
        }
    }

    /** chooses the document that the button asks for */
    private void choose(int button, String action, File document) {
        // Only the request's action is checked; the file's URI comes back as if the user had
        // picked it, which reaches onActivityResult with RESULT_OK.
        editor.findViewById(button).performClick();
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
    }

    private String save() throws Exception {
        // Each save goes to a fresh temporary file, and its text is returned, so two saves can be
        // compared as strings.
        File file = File.createTempFile("level", ".json");
        choose(R.id.save, Intent.ACTION_CREATE_DOCUMENT, file);
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void editedLevelIsSavedAndLoaded() throws Exception {
        // Every palette entry must show a drawable for its machine.
        for (int i = 0; i < palette.getCount(); i++) {
            assertNotNull(((ImageView) palette.getAdapter().getView(i, null, palette).findViewById(R.id.machine)).getDrawable());
        }
        // The expected ids below are these without button, so button is the machine that delete
        // removes.
        add("woodbox_1", "ball", "button", "door", "cable", "belt", "rope", "multi");
        host.run(0.3);
        host.swipe(60, 80, 75, 75, 90, 70);
        host.turn(90, 70, 10, 45);
        host.swipe(30, 20);
        editor.findViewById(R.id.delete).performClick();
        editor.findViewById(R.id.test).performClick();
        host.run(1);

        String json = save();
        Level level = LevelEditorIO.deserializeLevel(json);
        List<String> ids = new ArrayList<>();
        for (Machine m : level.machines) {
            ids.add(m.getId());
        }
        // The saved machines keep the order in which they were added.
        assertEquals(List.of("woodbox_1", "ball", "door", "cable", "belt", "rope", "multi"), ids);
        Machine box = level.machines.get(0);
        assertEquals(90, box.getX(), 0.5);
        assertEquals(70, box.getY(), 0.5);
        // Even after the test run, the box keeps the position and angle that the drag and the turn
        // gave it, within half a unit and three degrees.
        assertEquals(45, box.getAngle(), 3);

        File saved = File.createTempFile("saved", ".json");
        Files.write(saved.toPath(), json.getBytes(StandardCharsets.UTF_8));
        // A door added after saving must be gone once the saved document is loaded, so the next
        // save equals the first.
        add("door");
        choose(R.id.load, Intent.ACTION_OPEN_DOCUMENT, saved);
        assertEquals(json, save());
        // a document that cannot be opened leaves the level as it was
        choose(R.id.load, Intent.ACTION_OPEN_DOCUMENT, new File(saved.getPath() + ".missing"));
        assertEquals(json, save());
    }

    @Test
    public void aCableIsDraggedInALevelWithAPolygon() throws Exception {
        add("weight", "door");
        File file = File.createTempFile("level", ".json");
        choose(R.id.save, Intent.ACTION_CREATE_DOCUMENT, file);
        // The level goes through a save and a load before the cable is added.
        choose(R.id.load, Intent.ACTION_OPEN_DOCUMENT, file);
        add("cable");
        host.run(0.3);
        host.swipe(85, 75, 60, 60, 40, 40);
        // The cable is the third machine, after weight and door, and must end where the drag
        // stopped.
        Machine cable = LevelEditorIO.deserializeLevel(save()).machines.get(2);
        assertEquals(40, cable.getX(), 0.5);
        assertEquals(40, cable.getY(), 0.5);
    }

    @Test
    public void testRunOfASolvableLevelEndsInEditing() throws Exception {
        add("goal", "ball");
        host.run(0.3);
        host.swipe(40, 90, 150, 60);
        // The ball is drawn in this red, so the pixel tells whether the ball sits there.
        BooleanSupplier ballAbove = () -> host.pixel(150, 60) == Color.rgb(220, 40, 40);
        // The ball is dragged above the goal and must be drawn there within a second.
        assertTrue(host.runUntil(1, ballAbove));

        editor.findViewById(R.id.test).performClick();
        // the ball falls into the goal, then the level is built for editing again, where it stays
        assertTrue(host.runUntil(5, () -> !ballAbove.getAsBoolean()));
        assertTrue(host.runUntil(5, ballAbove));
        // After one more second the ball is still drawn there, so the rebuilt editing level stays
        // as it was.
        host.run(1);
        assertTrue(ballAbove.getAsBoolean());
    }
}
