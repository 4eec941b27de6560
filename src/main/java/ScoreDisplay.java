/**
 * Draws a two-digit number from frames of the packed image f. setScore splits the value into tens
 * and ones, and drawScore shows frame digit plus one at x 44 and then x 48 on row 1. Until
 * setScore runs, both digits are 0. reset reloads the image and release drops it.
 */
public class ScoreDisplay {
    TileMap sprite              = null;
    int     score, tens, ones;
    
    public ScoreDisplay ( int score ) {        
        reset ( score );
    }
    public void release () {
        if ( sprite != null) {
            sprite.update();
        }
        sprite = null;
        System.gc();
    }
    public void reset ( int score ) {
        this.score      = score;
        sprite          = new TileMap ( "f" );
        sprite.setVisible ( true );
        sprite.setFrame ( 1 );
    }
    public void setScore (int score) {
        this.score = score;
        tens = score / 10;
        ones = score % 10;        
    }
    public void drawScore () {
        sprite.setFrame ( tens + 1);
        sprite.setPosition ( 44, 1);
        sprite.draw();
        sprite.setFrame ( ones + 1  );
        sprite.setPosition ( 48, 1);
        sprite.draw();
    }
}
