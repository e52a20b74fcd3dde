/*
 * Builds a fair of three posters in a temporary folder and starts Main once for the whole class.
 * Two posters get a solid 64x32 PNG slide and a four-second 440 Hz WAV clip, each pair in its own
 * numbered folder. The third points at files that were never written and sits between them in the
 * list. Every read of jME state goes through onFair, which queues a callable on the render thread
 * and waits for its result. The tests share the running app and the robot, so each test reads
 * slide spots and camera positions afresh instead of relying on values from another test.
 */
package mygame;

import static org.junit.jupiter.api.Assertions.*;

import com.jme3.audio.AudioNode;
import com.jme3.audio.AudioSource;
import com.jme3.bounding.BoundingBox;
import com.jme3.bullet.BulletAppState;
import com.jme3.bullet.objects.PhysicsCharacter;
import com.jme3.font.BitmapText;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.system.AppSettings;
import com.jme3.texture.Texture;
import com.jme3.texture.image.ImageRaster;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 6-9: one fair of two posters whose files have the same names in two folders, and between
 * them a third whose files are missing, started as main starts it but with the settings dialog
 * skipped, in a real window (Xvfb, Mesa) with OpenAL's null device; keys come from java.awt.Robot.
 * The fair is left running, since Main.destroy would end the JVM; Surefire ends that JVM after this
 * class (one JVM a class, see pom.xml).
 */
public class FairTest {
    /**
     * Slide colour by poster index. Both files are named slide.png, so job6 tells which file each
     * slide got by comparing the loaded texture's first pixel with these colours.
     */
    static final Color[] SLIDE_COLORS = {new Color(200, 30, 40), new Color(20, 160, 60)};
    /**
     * Distinct sample rates let job6 tell which of the two same-named clip.wav files each audio
     * node loaded.
     */
    static final int[] CLIP_RATES = {8000, 11025};
    static Main app;
    static Robot robot;
    static String loadingText;

    @BeforeAll
    static void startFair() throws Exception {
        File dir = Files.createTempDirectory("fair").toFile();
        ArrayList<Poster> posters = new ArrayList<>();
        // File.toURI of an existing directory ends in a slash, so appending "1/slide.png" gives a
        // valid file URI inside the folder.
        String base = dir.toURI().toString();
        for (int i = 0; i < 2; i++) {
            File folder = new File(dir, "" + (i + 1));
            folder.mkdir();
            BufferedImage slide = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
            Graphics g = slide.getGraphics();
            g.setColor(SLIDE_COLORS[i]);
            g.fillRect(0, 0, 64, 32);
            ImageIO.write(slide, "png", new File(folder, "slide.png"));
            // Four seconds of a 16-bit mono tone, long enough to be still playing when looked at.
            int rate = CLIP_RATES[i];
            // Four seconds of mono 16-bit samples at two bytes each; at 8000 Hz that is 32000
            // samples and 64000 bytes.
            byte[] pcm = new byte[rate * 4 * 2];
            for (int s = 0; s < rate * 4; s++) {
                // An amplitude of 8000 stays well inside the short range of -32768 to 32767.
                short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * s / rate));
                // Low byte first, matching the little-endian format (bigEndian false) declared
                // below.
                pcm[2 * s] = (byte) v;
                pcm[2 * s + 1] = (byte) (v >> 8);
            }
            AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
            // The length is counted in frames, and one frame is one 16-bit sample, so rate * 4
            // covers the whole array.
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, rate * 4),
                    AudioFileFormat.Type.WAVE, new File(folder, "clip.wav"));
            posters.add(new Poster(i + 1, base + (i + 1) + "/slide.png", base + (i + 1) + "/clip.wav"));
        }
        // Inserting at index 1 makes the order 1, 3, 2, so poster 2 comes after the poster whose
        // files fail to load and still has to be built.
        posters.add(1, new Poster(3, base + "3/slide.png", base + "3/clip.wav"));
        app = new Main();
        app.setPosterList(posters);
        AppSettings settings = new AppSettings(true);
        settings.setResolution(800, 600);
        app.setSettings(settings);
        app.setShowSettings(false);
        app.start();
        // The first queued task runs on the first frame, well before the 50th builds the posters.
        loadingText = onFair(() -> ((BitmapText) app.getGuiNode().getChild(0)).getText());
        robot = new Robot();
        // Fifty milliseconds between robot events, on top of the explicit delays in press.
        robot.setAutoDelay(50);
        // The loading text is cleared once the posters are built, so an empty label marks the end
        // of loading.
        waitFor(() -> ((BitmapText) app.getGuiNode().getChild(0)).getText().isEmpty());
    }

    /** Runs the task on the render thread, as the program's own enqueued tasks run. */
    static <T> T onFair(Callable<T> task) throws Exception {
        // If the render thread is stuck, get throws TimeoutException after 20 seconds and the test
        // fails instead of hanging.
        return app.enqueue(task).get(20, TimeUnit.SECONDS);
    }

    /**
     * Polls the condition on the render thread every 100 ms and fails after 20 seconds.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!onFair(condition)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }

    /**
     * Holds the key for the given time so the held key moves the player. The 300 ms after release
     * lets frames handle the release before the next read.
     */
    static void press(int key, int millis) {
        robot.keyPress(key);
        robot.delay(millis);
        robot.keyRelease(key);
        robot.delay(300);
    }

    static List<Vector3f> slideSpots() throws Exception {
        // The translations are cloned because getLocalTranslation returns the spatial's own
        // vector, which a later move would change under the copy kept by the test.
        return onFair(() -> List.of(app.getRootNode().getChild("s1").getLocalTranslation().clone(),
                app.getRootNode().getChild("s2").getLocalTranslation().clone()));
    }

    static AudioSource.Status status(String clip) throws Exception {
        return onFair(() -> ((AudioNode) app.getRootNode().getChild(clip)).getStatus());
    }

    @Test
    void job6RoomAndOnePosterEachAfterLoading() throws Exception {
        // The count includes the poster without files, since the text is read before any loading
        // is done.
        assertEquals("LOADING 3 FILES FROM DATABASE ...", loadingText);
        assertEquals("", onFair(() -> ((BitmapText) app.getGuiNode().getChild(0)).getText()));
        // Three posters keep the room at its smallest half-width, 36.
        assertEquals(36f, onFair(() -> ((BoundingBox) app.getRootNode().getChild("Floor").getWorldBound()).getXExtent()));
        for (int i = 0; i < 2; i++) {
            int id = i + 1;
            Node slide = onFair(() -> (Node) app.getRootNode().getChild("s" + id));
            Geometry face = (Geometry) slide.getChild("s" + id);
            Texture texture = (Texture) face.getMaterial().getParam("ColorMap").getValue();
            // ImageRaster gives channels as floats from 0 to 1, and the float Color constructor
            // scales them back to 0-255 to compare with the source colour.
            ColorRGBA pixel = ImageRaster.create(texture.getImage()).getPixel(0, 0);
            assertEquals(SLIDE_COLORS[i].getRGB(), new Color(pixel.r, pixel.g, pixel.b).getRGB());
            assertEquals(2, slide.getChildren().stream().filter(s -> s.getName().equals("no")).count());
            AudioNode clip = onFair(() -> (AudioNode) app.getRootNode().getChild("a" + id));
            assertEquals(CLIP_RATES[i], clip.getAudioData().getSampleRate());
        }
        List<Vector3f> spots = slideSpots();
        // 17.5 is the least distance the program keeps between slides.
        assertTrue(spots.get(0).distance(spots.get(1)) >= 17.5f);
    }

    @Test
    void job7WalkAndJump() throws Exception {
        Vector3f before = onFair(() -> app.getCamera().getLocation().clone());
        press(KeyEvent.VK_W, 700);
        Vector3f after = onFair(() -> app.getCamera().getLocation().clone());
        // Only horizontal movement counts, so a change in camera height cannot pass or fail the
        // walk check.
        assertTrue(new Vector3f(after.x - before.x, 0, after.z - before.z).length() > 1f, before + " -> " + after);
        robot.keyPress(KeyEvent.VK_SPACE);
        robot.keyRelease(KeyEvent.VK_SPACE);
        float top = after.y;
        // Ten samples about 50 ms apart catch the top of the jump. A single read after the jump
        // could land on the way down.
        for (int i = 0; i < 10; i++) {
            top = Math.max(top, onFair(() -> app.getCamera().getLocation().y));
            Thread.sleep(50);
        }
        assertTrue(top > after.y + 1f, after.y + " -> " + top);
    }

    /** Puts the body 9 in front of the slide and turns the view to the slide's centre. */
    static void lookAtSlide(String name) throws Exception {
        onFair(() -> {
            Spatial slide = app.getRootNode().getChild(name);
            Vector3f centre = slide.getWorldTranslation();
            Vector3f normal = slide.getWorldRotation().mult(Vector3f.UNIT_Z);
            Vector3f spot = centre.add(normal.mult(9));
            // Of the two spots 9 units in front of and behind the slide, this keeps the one nearer
            // the world origin.
            if (spot.length() > centre.add(normal.mult(-9)).length()) {
                spot = centre.add(normal.mult(-9));
            }
            // The first character in the physics space is taken as the player's body.
            PhysicsCharacter player = app.getStateManager().getState(BulletAppState.class)
                    .getPhysicsSpace().getCharacterList().iterator().next();
            player.setPhysicsLocation(spot);
            app.getCamera().setLocation(spot);
            app.getCamera().lookAt(centre, Vector3f.UNIT_Y);
            return spot;
        });
        // Gives a few frames time to run with the new view before a key is pressed.
        Thread.sleep(200);
    }

    @Test
    void job8EnterPlaysTheClipOfTheSlideInView() throws Exception {
        lookAtSlide("s1");
        press(KeyEvent.VK_ENTER, 100);
        assertEquals(AudioSource.Status.Playing, status("a1"));
        lookAtSlide("s2");
        press(KeyEvent.VK_ENTER, 100);
        assertEquals(AudioSource.Status.Playing, status("a2"));
        // Playing the second clip stops the first, so only one clip plays at a time.
        assertEquals(AudioSource.Status.Stopped, status("a1"));
    }

    @Test
    void job9RebuildsTheSlidesAtNewSpots() throws Exception {
        List<Vector3f> before = slideSpots();
        press(KeyEvent.VK_R, 100);
        List<Vector3f> after = slideSpots();
        for (int i = 0; i < 2; i++) {
            // Every slide must move, not just one of them.
            assertNotEquals(before.get(i), after.get(i));
        }
        assertTrue(after.get(0).distance(after.get(1)) >= 17.5f);
        // The clip of poster 2 still exists after the rebuild.
        assertNotNull(onFair(() -> app.getRootNode().getChild("a2")));
    }
}
