/*
 * Saves and loads single levels as JSON at the Uri in an Intent's data, through the context's
 * content resolver, and converts levels to and from JSON strings. Reading uses LevelPackLoader's
 * Gson so that each machine comes back as its registered subtype.
 */
package de.elvevio.android.coolmachines;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;

import de.elvevio.android.coolmachines.model.Level;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

public class LevelEditorIO {
    private Context context;

    public LevelEditorIO(Context context) {
        this.context = context;
    }
    public void saveLevel(Intent data, Level level) {
        Uri uri = data.getData();
        // Failures are only logged, so the caller is not told that the save failed.
        try {
            Gson gson = new Gson();
            String json = gson.toJson(level);

            OutputStream os = context.getContentResolver().openOutputStream(uri);

            PrintWriter pw = new PrintWriter(os);
            pw.write(json);
            // PrintWriter buffers its output, so it must be flushed before the underlying stream
            // is closed.
            pw.flush();
            os.close();
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(),"could not save",e);
        }
    }
    public Level loadLevel(Intent data) {
        Gson gson = LevelPackLoader.getGson();
        try (InputStream is = context.getContentResolver().openInputStream(data.getData())) {
            InputStreamReader isr = new InputStreamReader(is);
            return gson.fromJson(isr,Level.class);
        } catch (IOException e) {
            Log.e(this.getClass().getSimpleName(),"could not save",e);
            return null;
        }
    }

    public static String serializeLevel( Level level) {
        Gson gson = new Gson();
        return gson.toJson(level);
    }

    public static Level deserializeLevel(String json) {
        return LevelPackLoader.getGson().fromJson(json, Level.class);
    }

}
