/*
 * Loads indexed-color graphics from resources and draws one animation frame at a time. The byte
 * constructor decodes a tile map; renderFrame then calls decodeBlock for each 8 by 8 block and
 * re-renders the frame into pixels every time the frame changes. The String-only constructor
 * unpacks a 1-, 2- or 4-bit image once and selects frames by moving offset through pixels. The
 * image constructor loads an Image and selects frames by clipping. The frame methods update frame
 * and then either re-render or move offset, and draw paints the result through GameScreen's
 * graphics.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class TileMap {
    private short[][] palette = null;       //the palette, colors in the palette are encoded as 
                                            //a 16 bit signed short
    private byte[] patterns = null;         //the tile patterns that make up the image
    private byte[] mapData = null;          //information on the structure of the map 
                                            //blocks contains info on tiles and flipping
                                            //must be the same length as 2 bytes for each block in the map
    public int mapHeight;                   //dimensions of map in blocks
    public int mapWidth;
    byte blockHeight;                     //dimensions of a block in pixels
    byte blockWidth;
    int blockRow;                         //for rendering, the row and column being rendered
    int mapCol;
    int blockCol;
    int bitDepth;                         //must be 2 or 4
    int mapRow;
    /**
     * Row length of pixels in entries; set to the frame width so each block row lands one
     * frame-width further down.
     */
    int rowStride;                        
    /**
     * Set only by the tile-map loader; when true, every frame change re-decodes the frame instead
     * of moving offset.
     */
    public boolean prerendered = false;     //whether or not the tilemap has been loaded
    /**
     * Packed pixel bytes, held only while the String-only constructor unpacks them.
     */
    byte[] packedTiles;
    /**
     * Colors for the packed image, indexed by the 1-, 2- or 4-bit pixel values.
     */
    short[] colorPalette;
    Image image;
    public boolean usesImage = false;
    private int reserved;
    /**
     * Output buffer of 16-bit colors passed to drawPixels; in tile-map mode it holds one frame, in
     * packed mode every frame.
     */
    private short[] pixels = null;
    
    /**
     * During tile-map loading it holds the number of colors per palette; afterwards it is 1,
     * meaning frames sit side by side, while 0 would mean frames stacked vertically.
     */
    public int stackMode = 1;
    /**
     * Current frame; the non-prerendered paths use it to compute offset.
     */
    public int frame;
    public int frameCount;
    
    public int screenX = 0;
    public int screenY = 0;
    public int tileWidth;
    public int tileHeight;
    public int pixelWidth;
    /**
     * Start index in pixels of the drawn frame.
     */
    public int offset;
    /**
     * Non-zero to draw; int because the image constructor stores a caller value here.
     */
    public int visible = 1;
    /**
     * Passed to drawPixels with each pixel draw.
     */
    public int alpha = 0;
    

    //This code can act in two modes - tilemap, or image. If act in tilemap mode, use
    //  advanceFrame or renderFrame to display them.

    public byte [] tilePalettes = null;
    /**
     * Shared by every instance: each read call fills one of these, and the read helpers decode it
     * straight away.
     */
    private static byte[] twoByteBuf = new byte[2];
    private static byte[] oneByteBuf = new byte[1];
    public static boolean enabled;
    
    /**
     * mapRow and mapCol select the entry in mapData, and blockRow and blockCol select where it
     * lands in the output; renderFrame sets all four before each call. The copy loops use 8, so
     * blocks must be 8 by 8.
     */
    public void decodeBlock () {        
        int[][] eightPixels = new int [blockHeight][blockWidth];    //8x8 4-bits per pixel drawn row by row
        int[][] pixels      = new int [blockHeight][blockWidth];    //8x8 4-bits per pixel drawn column by column
        int[]   pixelBlock  = new int [bitDepth];                   //a block of row data                    
        // Output index of the block's top-left pixel; with rowStride 32, blockRow 1 and blockCol 2
        // it is 8 * 32 + 16 = 272.
        int dataOffset      = (blockRow * blockHeight) * rowStride + 
                                blockCol * blockWidth;              //the offset into the drawing array for the pixels being drawn
        // Each map entry takes two bytes.
        int    mapOffset    = (mapRow * mapWidth + mapCol) * 2;     //offset into the map data
        // Bits 1 to 7 of the second byte give the flip code, and bit 0 is the ninth bit of the
        // tile number, so bytes 5 and 3 mean tile 261 flipped horizontally.
        int    flipped      = unsignedByte(mapData[mapOffset + 1]) >> 1;    //how the tile is flipped
        int    tileOffset   = unsignedByte(mapData[mapOffset]) + (mapData[mapOffset + 1]&1) * 256;
                                                                    //offset into the patterns to decode
        byte   paletteRow   = tilePalettes[tileOffset];             //the palette to use for the tile    
        // Patterns take 16 bytes per tile at 2 bits per pixel and 32 bytes at 4, the same sizes
        // load reads.
        int    offset       = tileOffset << ((bitDepth == 2) ? 4 : 5); //offset into the patterns array
        for (int y = 0; y < blockHeight; y++) {
            // 2-bit rows are two bytes of four pixels each, most significant pair first: shifts 6,
            // 4, 2, 0.
            if (bitDepth == 2) {
                pixelBlock[0] = unsignedByte(patterns[offset]);
                pixelBlock[1] = unsignedByte(patterns[offset+1]);
                offset        = offset + 2;
                for (int x = 0; x < 4; x++) {
                    eightPixels[y][x] = (pixelBlock[0] >> 6-x * 2) &0x3;
                    eightPixels[y][x+4] = (pixelBlock[1] >> 6-x * 2) & 0x3;
                }
            }
            else {
                // 4-bit rows are four bytes of two pixels each, high nibble first: shifts 4 and 0.
                for (int x = 0; x < 4; x++) {
                    pixelBlock[x] = unsignedByte(patterns[x+offset]);
                }
                offset        = offset + 4;
                for (int x = 0; x < 2; x++) {
                    eightPixels[y][x]   = (pixelBlock[0] >> 4-x * 4) &0xF;
                    eightPixels[y][x+2] = (pixelBlock[1] >> 4-x * 4) &0xF;
                    eightPixels[y][x+4] = (pixelBlock[2] >> 4-x * 4) &0xF;
                    eightPixels[y][x+6] = (pixelBlock[3] >> 4-x * 4) &0xF;
              } 
            }
        }
        int i, j;    
        //if the block is flipped, copy the pattern into the pixels array in different orientations
        switch (flipped) {
            // Flip codes above 7 match no case and leave the zero-filled local array, so such a
            // block is painted in entry 0 of its palette.
            case 1: //flip horizontal
                for (i = 0; i < 8; i++) {
                    for (j = 0; j < 8; j++) {
                        pixels[i][j] = eightPixels[i][7-j];
                    }
                }
                break;             
            case 2: //flip vertical
                   for (i = 0; i < 8; i++) {
                    for (j = 0; j < 8; j++) {
                        pixels[i][j] = eightPixels[7-i][j];
                    }
                }
                break;  
            case 3: //flip both
                for (i = 0; i < 8; i++) {
                 for (j = 0; j < 8; j++) {
                     pixels[i][j] = eightPixels[7-i][7-j];
                  }
               }
               break;  
            case 4: //rotate 90 clockwise
                for (i = 0; i < 8; i++) {
                    for (j = 0; j < 8; j++) {
                        pixels[i][j] = eightPixels[7-j][i];                        
            }
        }               
                break;
            case 5: //transpose
                for (i = 0; i < 8; i++) {
                    for (j = 0; j < 8; j++) {
                        pixels[i][j] = eightPixels[j][i];
                    }
                }
                break;
            case 6: //transpose along the other diagonal
                 for (i = 0; i < 8; i++) {
                    for (j = 0; j < 8; j++) {
                        pixels[i][j] = eightPixels[7-j][7-i];
                    }
                }
                break;
            case 7: //rotate 90 counterclockwise
                for (i = 0; i < 8; i++) {
                    for (j = 0; j < 8; j++) {
                        pixels[i][j] = eightPixels[j][7-i];
                    }
                }
                break;
        }       
        // The local pixels array shadows the field, so output goes through this.pixels; each pass
        // writes one 8-pixel row and then moves one output row down.
        for (int i2 = 0; i2 < 8; i2++) {
            for (int j2 = 0; j2 < 8; j2++) {
                if (flipped == 0) {                 //if no flipping necessary, write pixels directly
                    this.pixels[dataOffset + j2] = palette[paletteRow][eightPixels[i2][j2]];
                }
                else {
                    this.pixels[dataOffset + j2] = palette[paletteRow][pixels[i2][j2]];
                }
            }
            
            dataOffset += rowStride;
         }   
    }    
    /**
     * Tile-map mode: x is the number of frames laid side by side across the map.
     */
    public TileMap (String filename, byte x) {
        load(filename, x);
    }
    
    /**
     * Header order: palette-size byte, palette-count byte, two-byte tile count, block width and
     * height bytes, two-byte map width and height, then the palettes, the patterns, one palette
     * row per tile and two bytes per map block. Each field is read into a static buffer and
     * decoded right after.
     */
    public void load (String filename, byte dup) {
        try {
            int i, j;
            //load the tilemap
            InputStream selectedStream = getClass().getResourceAsStream(filename);
            selectedStream.read(oneByteBuf);
                              
            // 4 colors per palette selects 2 bits per pixel; any other value selects 4.
            stackMode       = readByte();

            selectedStream.read(oneByteBuf);
            byte numPalettes    = readByte();

            selectedStream.read(twoByteBuf);
            int numTiles        = readInt();
            
            selectedStream.read(oneByteBuf);
            blockWidth          = readByte();

            selectedStream.read(oneByteBuf);
            blockHeight         = readByte();

            selectedStream.read(twoByteBuf);
            mapWidth            = readInt();

            selectedStream.read(twoByteBuf);
            mapHeight           = readInt();

            // Colors are 16-bit values stored low byte first.
            palette = new short [numPalettes][stackMode];
            for (i = 0; i < numPalettes; i++) {
                for (j = 0; j < stackMode; j++) {                    
                    selectedStream.read(twoByteBuf);
                    palette[i][j] = readShort();

                }
            }

            //load the pixel patterns that make up the tiles
            patterns = new byte [numTiles << ((stackMode == 4) ? 4 : 5)];

            selectedStream.read(patterns);

            //load the palette index of each tile
            tilePalettes              = new byte [ numTiles ];
            selectedStream.read  ( tilePalettes );

            //load the tiles that make up the image
            mapData = new byte [mapWidth * mapHeight * 2];
            selectedStream.read(mapData);

            selectedStream.close();
                                                                                                                                                                                                         
        } catch (Exception ex) {
        }
        try {             
            // Runs even if reading failed, using whatever fields were set.
            bitDepth = (stackMode == 4) ? 2 : 4;
                
            
            // Assumes 8-pixel block rows.
            tileHeight        = mapHeight << 3;
            frameCount          = dup;        

            // Frames split the map width evenly: a 12-block map of 8-pixel blocks with 3 frames
            // gives 32-pixel frames. A dup of 0 throws here and is caught below.
            tileWidth         = (mapWidth * blockWidth) / frameCount;
            // Holds one frame only; each frame change re-decodes into it.
            pixels              = new short[tileWidth * tileHeight];
            rowStride           = tileWidth;
            pixelWidth          = tileWidth;
            offset              = 0;
            // Frames stay side by side, but prerendered makes setFrame re-render rather than use
            // offset.
            stackMode           = 1;
            prerendered         = true;
            // Decodes frame 0 so the buffer can be drawn right after loading.
            setFrame    (0);
            visible         = 1;
        } catch (Exception ex) {
           System.out.println("bg load error " + ex);
        }
        System.gc();
    }
    /**
     * Packed-image mode reads, in order: a color count (2, 4 or 16, giving 1, 2 or 4 bits per
     * pixel), the palette, frame width and height bytes, a two-byte row width, a frame count and a
     * two-byte data length. It then unpacks all frames at once into pixels. Errors are swallowed,
     * so a bad resource leaves the buffer unfilled or absent.
     */
    public TileMap (String filename) {   
        try {
            int i, j;
            //load the image
            InputStream selectedStream = getClass().getResourceAsStream(filename);
            System.gc();
            selectedStream.read(oneByteBuf);
            byte colorSize = readByte();
            
            selectedStream.read(oneByteBuf);            
            byte length = readByte();
            
            colorPalette = new short [length];
            for (j = 0; j < length; j++) {                
                selectedStream.read(twoByteBuf);
                colorPalette[j] = readShort();                                                                         
            }  
                       

            selectedStream.read(oneByteBuf);
            tileWidth = unsignedByte(readByte());

            selectedStream.read(oneByteBuf);
            tileHeight = unsignedByte(readByte());                                                                                                                                                


            selectedStream.read(twoByteBuf);
            pixelWidth = readInt();                         

            selectedStream.read(oneByteBuf);
            frameCount  = unsignedByte(readByte());
                      
            
            selectedStream.read(twoByteBuf);  
            int numBytes        = readInt();
            try {
                packedTiles = new byte [ numBytes ];        
            } catch (Exception ex2) {
            }
            selectedStream.read(packedTiles);
            selectedStream.close();
                                              
            // Bytes per packed row, derived from the data length: 128 bytes over 16 rows gives 8.
            int stride          = ( numBytes ) / tileHeight;

            pixels              = new short [ pixelWidth * tileHeight ];                                 

            for (j = 0; j < tileHeight; j++) {   
                
                // One bit per pixel, with the leftmost pixel in the top bit.
                if (colorSize == 2) {             
                    for (int i2 = 0; i2 < (pixelWidth >> 3); i2 ++) { 
                        int row = unsignedByte(packedTiles[ j * stride + i2]);
                        for (int bit = 0; bit < 8; bit++) {                     
                            pixels[j * pixelWidth + (i2 << 3) + bit] = colorPalette[(row >> (7-bit)) & 1];
                        }
                    }
                }
                else if (colorSize == 4){
                    // Two bits per pixel, four to a byte: a 32-pixel row reads 8 bytes.
                    for (int i2 = 0; i2 < (pixelWidth >> 2); i2 ++) { 
                        int row = unsignedByte(packedTiles[ j * stride + i2]);
                        for (int bit = 0; bit < 4; bit++) {                     
                            pixels[j * pixelWidth + (i2 << 2) + bit] = colorPalette[(row >> (6-bit*2)) & 3];
                        }                    
                    }                    
                } else if (colorSize == 16){
                    // Four bits per pixel, high nibble first.
                    for (int i2 = 0; i2 < (pixelWidth >> 1); i2 ++) { 
                        int row = unsignedByte(packedTiles[ j * stride + i2]);
                        for (int bit = 0; bit < 2; bit++) {                     
                            pixels[j * pixelWidth + (i2 << 1) + bit] = colorPalette[(row >> (4-4*bit)) & 0xF];
                        }   
                    }   
                }                                     
            }         
            // The packed bytes are dropped once unpacked; only pixels and colorPalette remain.
            packedTiles = null;                                                                                                                            
            palette = null;
        } catch (Exception ex) {
        }                 
      
        // With stackMode 1, setFrame steps offset by tileWidth, so frames sit side by side in each
        // pixelWidth-wide row.
        offset          = 0;                          //the amount of data to add to the displayed image
        stackMode       = 1;
        setFrame (0);
        visible = 1;
        System.gc();        
    }    
    /**
     * Frame numbers out of range reset to 0. The frame's first map column is tileWidth * frame /
     * blockWidth, so with 32-pixel frames of 8-pixel blocks, frame 2 starts at column 8.
     */
    public void renderFrame ( int frameNumber ) {
        frame = frameNumber;
        offset = 0;
        if ( frame >= frameCount ) {
            frame       = 0;
        }
        int columns = tileWidth * frame / blockWidth;                       //first map column of the frame
        blockCol    = 0;            
        mapCol      = columns;
        blockRow    = 0;
        mapRow      = 0;
        for (int y = 0; y < tileHeight/blockHeight; y ++) {
            for (int x = 0; x < tileWidth/blockWidth; x++) {
                decodeBlock();
                mapCol++;
                blockCol ++;           
            }  
            blockRow++;
            mapRow++;
            // The map column returns to the frame's first column, while the output column restarts
            // at 0.
            mapCol = columns;
            blockCol = 0;
        }
    }
    /**
     * Prerendered maps re-decode the frame; otherwise only offset moves, and numbers at or past
     * frameCount reset to frame 0.
     */
    public void setFrame (int frameNumber) {
        if (prerendered) {
            renderFrame(frameNumber);
            return;
        }
        if (frameNumber >= frameCount) {
            frame       = 0;
            offset      = 0;
            return;
        }
        frame           = frameNumber;
        
        // Stacked frames each span tileWidth * tileHeight entries; side-by-side frames differ by
        // tileWidth.
        if (stackMode == 0) {
            offset          = tileWidth * tileHeight * frame;                    
        }
        else {
            offset          = tileWidth * frame;
        }
        return;        
    }
    /**
     * Returns the raw counter, which is not wrapped; only the rendered frame wraps, so from frame
     * 0 with 3 frames, a step of -1 renders (-1 % 3 + 3) % 3 = 2. Outside prerendered mode, offset
     * follows the unwrapped count.
     */
    public int advanceFrame (int framesToAdvance) {
        frame += framesToAdvance;
        if (prerendered) {
            renderFrame((frame % frameCount + frameCount) % frameCount);
            return frame;
        }
        if (stackMode == 0) {
            offset          = tileWidth * tileHeight * frame;                    
        }
        else {
            offset          = tileWidth * frame;
        }
        return frame;
    }
    /**
     * Returns false when the count wraps to 0; in prerendered mode renderFrame does the wrap, so
     * frame != 0 reports it.
     */
    public boolean nextFrame () {
        frame++;
        if (prerendered) {
            renderFrame(frame);
            return frame != 0;
        }
        if (frame >= frameCount) {
            frame   = 0;
            offset  = 0;
            return false;
        }
        else if (stackMode == 0) {
            offset          = tileWidth * tileHeight * frame;          
                      
        }
        else {
            offset          = tileWidth * frame;
        }
        return true;
        
    }                    
    public int previousFrame () {
        return advanceFrame (-1);        
    }
    
    /**
     * Lets a caller move the drawn window to any start index without changing frame.
     */
    public void setOffset (int o) {
        offset = o;
    }
    public int getOffset () {
        return offset;
    }
    
    public void setPosition(int x, int y) {
        this.screenX = x;
        screenY = y;
    }
    
    /** Creates a new instance of TileMap */
    public TileMap(String filename, int frameWidth, int mapHeight, boolean data) {
        // Image mode: frames are frameWidth-wide slices of the image, and the mapHeight argument
        // is stored as visible, so 0 starts the map hidden. If the image fails to load, the
        // constructor returns with usesImage false.
        try {
            image = Image.createImage("/" + filename);
        } catch (Exception ex) {
            return;
        }
        usesImage       = true;
        tileWidth       = frameWidth;
        tileHeight      = image.getHeight();
        visible         = mapHeight;
        frameCount      = image.getWidth() / frameWidth;
        setFrame        ( 0 );
    }
    
    /**
     * Draws nothing while visible is 0; exceptions are swallowed, so a failed draw is silent.
     */
    public void draw () {     
        try {
            if (visible == 0) {
                return;
            }
            if (usesImage) {
                // Subtracting the current translation makes the move absolute, so the current
                // frame's slice lands at screenX, screenY. With tileWidth 16, frame 2 and screenX
                // 10, the image starts at x -22 and the clip from 32 to 48 appears on screen at 10
                // to 26.
                GameScreen.graphics.translate(screenX - GameScreen.graphics.getTranslateX() - frame * tileWidth, screenY - GameScreen.graphics.getTranslateY()  );
                GameScreen.graphics.setClip(frame * tileWidth, 0, tileWidth, tileHeight);            
                GameScreen.graphics.drawImage(image, 0, 0, 0);
                // Restores translation to 0 and the clip to the full screen for later drawing.
                GameScreen.graphics.translate(-GameScreen.graphics.getTranslateX(), -GameScreen.graphics.getTranslateY()  );              
                GameScreen.graphics.setClip(0, 0, GameScreen.screenW, GameScreen.screenH);
            }
            else {
                // offset chooses the start index in pixels and pixelWidth the row length, so one
                // buffer can hold several frames side by side.
                GameScreen.gfx.drawPixels(pixels, true, offset,  pixelWidth, screenX, screenY, tileWidth, tileHeight, alpha, 4444);
            }          
        } catch (Exception err) {           
        }
               
    }
    
    public void setVisible (boolean x) {
        visible = x ? 1 : 0;
    }
    public void setAlpha (int alpha) {
        this.alpha = alpha;        
    }
    public boolean isVisible () {
        return visible != 0;
    }
    public void update () {
        
    }
    
    /**
     * Returns the byte last read into the shared buffer, so each read must come immediately before
     * its decode.
     */
    private byte readByte () {
        return oneByteBuf[0];
    }
    /**
     * Little-endian: bytes 0x34 and 0x12 give 0x1234; the high byte keeps its sign, so values from
     * 0x8000 up come out negative.
     */
    private short readShort () {
        short u1 = (twoByteBuf[0] < 0) ? (short) ((127 & twoByteBuf[0]) + 128) : twoByteBuf[0];
        short u2 = (short) (twoByteBuf[1] << 8);
        return (short) (u1 | u2);
    }
    /**
     * Unsigned little-endian, 0 to 65535: bytes 0xFF and 0xFF give 65535.
     */
    private int readInt () {
        int u1 = (twoByteBuf[0] < 0) ? (127 & twoByteBuf[0]) + 128 : twoByteBuf[0];
        int u2 = (twoByteBuf[1] < 0) ? ((twoByteBuf[1] & 0xFF) << 8 ) : (twoByteBuf[1] << 8 );
        return u1 | u2;
    }
    /**
     * Same as x & 0xFF: -1 gives 127 + 128 = 255.
     */
    private int unsignedByte (byte x) {
        int bigX = x;
        if (x < 0) bigX = (127 & x) + 128;
        return bigX;
    }


}
