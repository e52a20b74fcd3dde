package mygame;

import static org.junit.jupiter.api.Assertions.*;

import com.jme3.font.BitmapText;
import com.jme3.system.AppSettings;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

/**
 * Job 6 with a fair of 100 posters, more than random spots 17.5 apart can hold in its room; started
 * as FairTest starts its fair, in a JVM of its own.
 */
public class CrowdedFairTest {
    @Test
    void job6EveryPosterOfALargeFairIsBuilt() throws Exception {
        File dir = Files.createTempDirectory("crowd").toFile();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "slide.png"));
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[1600]), new AudioFormat(8000, 16, 1, true, false), 800),
                AudioFileFormat.Type.WAVE, new File(dir, "clip.wav"));
        ArrayList<Poster> posters = new ArrayList<>();
        for (int id = 1; id <= 100; id++) {
            posters.add(new Poster(id, dir.toURI() + "slide.png", dir.toURI() + "clip.wav"));
        }
        Main app = new Main();
        app.setPosterList(posters);
        app.setSettings(new AppSettings(true));
        app.setShowSettings(false);
        app.start();
        // A load that never ends holds the render thread, and this task then times out.
        long end = System.currentTimeMillis() + 60000;
        while (!app.enqueue(() -> ((BitmapText) app.getGuiNode().getChild(0)).getText().isEmpty()).get(30, TimeUnit.SECONDS)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
        assertTrue(app.enqueue(() -> IntStream.rangeClosed(1, 100).allMatch(id -> app.getRootNode().getChild("s" + id) != null))
                .get(30, TimeUnit.SECONDS));
    }
}
