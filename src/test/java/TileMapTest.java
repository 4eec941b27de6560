/*
 * Tests TileMap's picture formats by writing small picture files into the class path root, drawing
 * each one onto a grey 16 x 4 image, and comparing the read-back pixels with the expected colours.
 * The packed and tile formats draw through GameScreen.gfx, which the draw helper points at that
 * image. The image form draws through GameScreen.graphics. Frame changes and wrap-around are
 * checked between draws of the same TileMap.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.nokia.mid.ui.DirectUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Both picture formats, their frames, and drawing them mirrored. */
public class TileMapTest {
    /**
     * CLEAR is the grey that draw fills first, so a see-through pixel reads back as CLEAR.
     */
    private static final int RED = 0xFF0000, WHITE = 0xFFFFFF, BLACK = 0, CLEAR = 0x808080;

    static {
        Phone.pixel(0, 0);
    }

    /** Writes a picture where the game's classes find their resources. */
    private static void resource(String name, int... bytes) throws Exception {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < data.length; i++) {
            // The cast keeps the low 8 bits, so 0xFF becomes -1 and is written as the byte 0xFF.
            data[i] = (byte) bytes[i];
        }
        // The class path root must be a directory, since new File(URI) rejects a URI that is not a
        // file URI, such as a jar entry.
        try (FileOutputStream out = new FileOutputStream(new File(new File(TileMapTest.class.getResource("/").toURI()), name))) {
            out.write(data);
        }
    }

    /** Draws the picture on grey and reads back the first pixels of its first rows. */
    private static int[][] draw(TileMap picture, int width, int rows) {
        // At 16 x 4, a read can cover at most 16 pixels a row and 4 rows.
        Image image = Image.createImage(16, 4);
        Graphics g = image.getGraphics();
        g.setColor(0x808080);
        g.fillRect(0, 0, 16, 4);
        // A fresh DirectGraphics over this image is set for every draw, so each picture lands on
        // its own grey image.
        GameScreen.gfx = DirectUtils.getDirectGraphics(g);
        // The position is reset to 0, 0 so the picture's first pixel is the one read at index 0.
        picture.setPosition(0, 0);
        picture.draw();
        int[][] seen = new int[rows][width];
        int[] rgb = new int[16 * 4];
        image.getRGB(rgb, 0, 16, 0, 0, 16, 4);
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < width; x++) {
                // The scan length is 16, so row 1, column 3 is at index 19. The mask drops the
                // alpha byte so values compare with the RGB constants.
                seen[y][x] = rgb[y * 16 + x] & 0xFFFFFF;
            }
        }
        return seen;
    }

    @Test
    public void packedPicturesDecodeOneTwoAndFourBitsAPixelFrameByFrame() throws Exception {
        // 2 colours, black and white; two frames 8 x 2 side by side
        resource("p2", 2, 2, 0x00, 0xF0, 0xFF, 0xFF, 8, 2, 16, 0, 2, 4, 0, 0xC1, 0x0F, 0x00, 0xFF);
        TileMap picture = new TileMap("p2");
        assertArrayEquals(new int[][] { { WHITE, WHITE, BLACK, BLACK, BLACK, BLACK, BLACK, WHITE }, { BLACK, BLACK, BLACK, BLACK, BLACK, BLACK, BLACK, BLACK } },
                draw(picture, 8, 2));
        picture.setFrame(1);
        assertArrayEquals(new int[][] { { BLACK, BLACK, BLACK, BLACK, WHITE, WHITE, WHITE, WHITE } }, draw(picture, 8, 1));
        // 8192 is 0x2000, the bit DirectGraphics.drawPixels takes as a horizontal flip, and the
        // expected row is the previous one reversed.
        picture.setAlpha(8192);
        assertArrayEquals(new int[][] { { WHITE, WHITE, WHITE, WHITE, BLACK, BLACK, BLACK, BLACK } }, draw(picture, 8, 1));

        // 4 colours: see-through, red, black, white
        resource("p4", 4, 4, 0x00, 0x00, 0x00, 0xFF, 0x00, 0xF0, 0xFF, 0xFF, 4, 1, 4, 0, 1, 1, 0, 0x1B);
        // The first pixel is see-through and leaves the grey fill.
        assertArrayEquals(new int[][] { { CLEAR, RED, BLACK, WHITE } }, draw(new TileMap("p4"), 4, 1));

        // 16 colours, four bits a pixel: red, black, white
        resource("p16", 16, 3, 0x00, 0xFF, 0x00, 0xF0, 0xFF, 0xFF, 4, 1, 4, 0, 1, 2, 0, 0x21, 0x02);
        assertArrayEquals(new int[][] { { WHITE, BLACK, RED, WHITE } }, draw(new TileMap("p16"), 4, 1));
    }

    @Test
    public void tileMapsDecodeFlippedTilesWithTheirPalettesAndSplitIntoFrames() throws Exception {
        // two 8 x 8 tiles of 2 bits a pixel: tile 0, mirrored on the map, red then black in palette 0;
        // tile 1 colour 3 of palette 1, white
        int[] file = new int[12 + 16 + 32 + 2 + 4];
        int[] head = { 4, 2, 2, 0, 8, 8, 2, 0, 1, 0, 0x00, 0x00, 0x00, 0xFF, 0x00, 0xF0, 0xFF, 0xFF,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0xFF, 0xFF };
        System.arraycopy(head, 0, file, 0, head.length);
        for (int row = 0; row < 8; row++) {
            // Each tile row is 2 bytes, because 8 pixels at 2 bits take 16 bits. Tile 1's rows
            // start 16 bytes after tile 0's, at 42.
            file[26 + row * 2] = 0x55;
            file[27 + row * 2] = 0xAA;
            file[42 + row * 2] = 0xFF;
            file[43 + row * 2] = 0xFF;
        }
        int[] tail = { 0, 1, 0, 2, 1, 0 };
        System.arraycopy(tail, 0, file, 58, tail.length);
        resource("tm", file);

        int[] mirroredTile = { BLACK, BLACK, BLACK, BLACK, RED, RED, RED, RED };
        // With 1 the whole map is a single frame 16 pixels wide: tile 0 mirrored, then tile 1.
        int[][] whole = draw(new TileMap("tm", (byte) 1), 16, 1);
        assertArrayEquals(mirroredTile, java.util.Arrays.copyOf(whole[0], 8));
        assertArrayEquals(new int[] { WHITE, WHITE, WHITE, WHITE, WHITE, WHITE, WHITE, WHITE }, java.util.Arrays.copyOfRange(whole[0], 8, 16));

        // With 2 the same map splits into two frames 8 pixels wide, which the draws below show as
        // tile 0 mirrored and then tile 1.
        TileMap frames = new TileMap("tm", (byte) 2);
        assertArrayEquals(new int[][] { mirroredTile }, draw(frames, 8, 1));
        frames.setFrame(1);
        int[] white = { WHITE, WHITE, WHITE, WHITE, WHITE, WHITE, WHITE, WHITE };
        assertArrayEquals(new int[][] { white }, draw(frames, 8, 1));
        // The frame goes 1, 0, then wraps back to 1, then forward past the end to 0.
        frames.previousFrame();
        assertArrayEquals(new int[][] { mirroredTile }, draw(frames, 8, 1));
        frames.previousFrame();
        assertArrayEquals("back past the first frame", new int[][] { white }, draw(frames, 8, 1));
        frames.nextFrame();
        assertArrayEquals("on past the last frame", new int[][] { mirroredTile }, draw(frames, 8, 1));

        // sixteen colours a palette, 4 bits a pixel: 32 bytes a tile; the map shows tile 1, white
        file = new int[10 + 32 + 64 + 2 + 2];
        int[] head16 = { 16, 1, 2, 0, 8, 8, 1, 0, 1, 0, 0x00, 0x00, 0x00, 0xFF, 0xFF, 0xFF };
        System.arraycopy(head16, 0, file, 0, head16.length);
        for (int i = 0; i < 32; i++) {
            // Tile 0's 32 bytes start at 42 and tile 1's at 74.
            file[42 + i] = 0x11;
            file[74 + i] = 0x22;
        }
        file[108] = 1;
        resource("tm16", file);
        assertArrayEquals(new int[][] { white }, draw(new TileMap("tm16", (byte) 1), 8, 1));
    }

    @Test
    public void anImagePictureDrawsWhereItStandsAndLeavesTheClipWholeAndAMissingOneDrawsNothing() {
        Phone.midlet();
        Image image = Image.createImage(16, 4);
        Graphics g = image.getGraphics();
        // The image form draws through the plain Graphics, not a DirectGraphics.
        GameScreen.graphics = g;
        TileMap title = new TileMap("t", 96, 1, true);
        title.setPosition(4, 2);
        title.draw();
        // A picture without a resource must draw without throwing and leave the image unchanged.
        new TileMap("none", 8, 1, true).draw();
        int[] rgb = new int[16 * 4];
        image.getRGB(rgb, 0, 16, 0, 0, 16, 4);
        // Row 2, column 4 is index 2 * 16 + 4 = 36, the picture's top-left pixel when it is drawn
        // at 4, 2.
        assertEquals(0x662200, rgb[2 * 16 + 4] & 0xFFFFFF);
        // A new mutable MIDP image starts white, so index 0, left of the picture, shows it was not
        // painted.
        assertEquals(WHITE, rgb[0] & 0xFFFFFF);
        assertArrayEquals("the clip is the screen's again", new int[] { 0, 0 }, new int[] { g.getClipX(), g.getClipY() });
    }
}
