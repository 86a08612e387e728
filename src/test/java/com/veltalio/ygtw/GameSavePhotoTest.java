/*
 * Calls jniSavePhoto on files in a fresh temporary directory and judges each save by Robolectric's
 * content resolver inserts, its broadcasts and the game's toasts. A missing file and a text file
 * named .png must save nothing, and the text file must keep its bytes. A real PNG must be
 * rewritten in place as JPEG, inserted into the external images collection, announced with a media
 * scan broadcast and followed by the success toast. Native graphics mode lets Bitmap produce real
 * encoded bytes.
 */
package com.veltalio.ygtw;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** jniSavePhoto: the game's screenshot goes to the gallery as a JPEG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameSavePhotoTest {
    private final GameHost host = new GameHost().startBackend();
    private File dir;

    @Before
    public void setUp() throws Exception {
        // A new directory for each test, so files from one test never meet another's.
        dir = Files.createTempDirectory("shots").toFile();
        host.startGame();
        assertTrue(host.awaitGameLog("Do sdk init success."));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void save(String filename) {
        // The directory goes with a trailing slash and the file name goes apart, e.g.
        // "path":"/tmp/shots1/" with "filename":"shot.png". The one-second pump lets the save
        // finish before the checks run.
        AppActivity.jniSavePhoto("{\"path\":\"" + dir.getAbsolutePath() + "/\",\"filename\":\"" + filename + "\"}");
        host.pump(1000);
    }

    private boolean saved() {
        Application app = RuntimeEnvironment.getApplication();
        // Either sign counts as a save, an insert into the content resolver or the success toast,
        // so the negative checks also catch a save that got only part way.
        return !shadowOf(app.getContentResolver()).getInsertStatements().isEmpty()
                || host.toasts().contains("已保存到系統相冊");
    }

    @Test
    public void theImageIsStoredAsJpegInTheGalleryAndAMissingOrUndecodableFileSavesNothing() throws Exception {
        save("none.png");
        assertFalse(saved());
        File text = new File(dir, "notes.png");
        Files.write(text.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
        save("notes.png");
        assertFalse(saved());
        assertEquals("not an image", new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8));

        File shot = new File(dir, "shot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        save("shot.png");
        byte[] head = new byte[2];
        System.arraycopy(Files.readAllBytes(shot.toPath()), 0, head, 0, 2);
        // FF D8 is the JPEG start-of-image marker, so the file written as PNG above has been
        // replaced by JPEG data.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, head);
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(app.getContentResolver()).getInsertStatements().get(0).getUri());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The last broadcast is the one sent for this save, and it must ask the media scanner for
        // the file's own path as a file URI.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file://" + shot.getAbsolutePath(), scan.getDataString());
        assertTrue(host.toasts().contains("已保存到系統相冊"));
    }
}
