/*
 * Runs a two-player downhill ball race as a Processing sketch. Twelve balls, dealt alternately to
 * two keyboard players, roll down a long randomly bent track. Each player steers a marker and
 * drops force points that push nearby balls and stir a fluid solver whose dye is textured onto the
 * track. Each frame, draw runs either the attract sweep (showBoard) or drawGame; drawGame computes
 * the visible window from the leading ball, advances the clock, runs the four ball passes in
 * updateAndMoveBalls, prunes stragglers in checkBalls and renders. The inner classes share the
 * applet's balls list, board, players and drawing_coords. Play moves from the sweep to
 * starting_game (ENTER or the sweep's end), then to playing (ENTER again deals the balls), and
 * endGame returns to the sweep with a new board while scores are kept.
 */
import com.sun.opengl.util.BufferUtil;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.media.opengl.GL;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PVector;

/**
 * Holds the game state that every inner class reaches through the enclosing instance: board,
 * players, balls and the visible window; Processing calls settings, setup, draw and the key
 * handlers on it.
 */
public class game extends PApplet {

  /**
   * Replaced by a new board, with a new random track and fresh fluid, each time endGame runs.
   */
  public GameBoard board;
  /**
   * When true, each ball also draws one line per collision impulse it received this frame.
   */
  public boolean FORCE_DEBUG = false;
  /**
   * Game phases: both false is the attract sweep, starting_game waits for ENTER to deal balls, and
   * playing runs the race; keyPressed and showBoard advance them and endGame clears both.
   */
  public boolean playing, starting_game;

  /**
   * Balls dealt when play starts, alternating between the players, so six each with two players.
   */
  private static final int MAX_BALLS = 12;

  public PFont font;

  /**
   * Background level: showBoard raises it by 0.01 per frame until it reaches 1, ENTER in the sweep
   * jumps it to 1, and endGame puts it back to 0.
   */
  private float bg_grey = 0.0f;

  /**
   * millis() at the latest drawGame frame; together with time_old it gives timeDelta.
   */
  private float time;

  private float time_old;

  private Player[] players;

  /**
   * Fraction of the board the attract camera looks at; it starts at 1, the far end, and falls by
   * 0.01 per frame.
   */
  private float show_board_x;

  /**
   * Visible window [start, end] as board fractions, rebuilt by calcDrawingArea at the top of each
   * drawGame frame and read by force points and players; it is null until the first such frame.
   */
  private float[] drawing_coords;

  /**
   * Balls more than this fraction of the board (1000 world units on the 10000-unit board) behind
   * the leader are removed by checkBalls.
   */
  private static final float max_ingame_dist = 0.1f;

  /**
   * Length in world units of the visible window; the board is five times this, and player and
   * fluid positions are scaled by it.
   */
  public static final float max_len_to_draw = 2000.0f;
  
  public void settings() {
    size(1280, 720, OPENGL);
  }

  public void setup() {
    board = new GameBoard();
    font = loadFont("Bauhaus93-48.vlw");
    // The shared ball list stays empty until ENTER deals the balls at the end of the starting
    // phase.
    balls = new ArrayList();
    frameRate(30);
    // Seeds the clock, so the first timeDelta is measured from startup.
    time = millis();
    background(0);

    Player p1 = null, p2 = null;
    // Player throws only for an ID outside 0..MAX_PLAYERS, which IDs 1 and 2 do not hit;
    // checkBalls relies on these 1-based IDs to index its flag array.
    try {
      p1 = new Player(1, 0.0f, 0.5f);
      p2 = new Player(2, 0.0f, 0.5f);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // players.length is MAX_PLAYERS (2); the deal in keyPressed and every per-player loop use that
    // length, so both slots must be filled.
    players = new Player[Player.MAX_PLAYERS];
    players[0] = p1;
    players[1] = p2;
    playing = false;
    starting_game = false;
    show_board_x = 1.0f;
    
    // Tiny initial push at the fluid's top-left corner; any positive dx or dy passes the speed
    // check in addForce.
    board.addForce(0.0f, 0.0f, 0.0001f, 0.0001f);
  }

  /**
   * Releasing a key clears the matching acceleration slot. A key outside a player's set leaves
   * their vector zero, and their slots are left alone.
   */
  public void keyReleased() {
    if (playing) {
      PVector direction = new PVector(0.0f, 0.0f, 0.0f);
      if (keyCode == LEFT) {
        direction.add(new PVector(-1f, 0f, 0f));
      }
      if (keyCode == UP) {
        
        direction.add(new PVector(0f, -1f, 0f));
      }
      if (keyCode == RIGHT) {
        direction.add(new PVector(1f, 0f, 0f));
      }
      if (keyCode == DOWN) {
        direction.add(new PVector(0f, 1f, 0f));
      }
      direction.normalize();
      players[0].removeAcceleration(direction);
      
      PVector direction2 = new PVector(0.0f, 0.0f, 0.0f);
      if (keyCode == 'A') {
        direction2.add(new PVector(-1f, 0f, 0f));
      }
      if (keyCode == 'W') {
        direction2.add(new PVector(0f, -1f, 0f));
      }
      if (keyCode == 'D') {
        direction2.add(new PVector(1f, 0f, 0f));
      }
      if (keyCode == 'S') {
        direction2.add(new PVector(0f, 1f, 0f));
      }
      direction2.normalize();
      players[1].removeAcceleration(direction2);
    }
  }

  public void keyPressed() {

    // BACKSPACE aborts the round without scoring; afterwards both phase flags are false, and the
    // checks below do nothing for this key.
    if (keyCode == BACKSPACE) {
      endGame(false);
    }

    // The phases are tested in the order starting, idle, playing, so a single ENTER advances by
    // only one phase.
    if (starting_game) {
      if (keyCode == ENTER) {
        // i % players.length deals alternately: even i goes to players[0] and odd i to players[1].
        for (int i = 0; i < MAX_BALLS; i++) {
          addBall(players[i % players.length]);
        }
        starting_game = false;
        playing = true;
      }
    } else if (!playing) {
      if (keyCode == ENTER) {
        // Skips the rest of the sweep: the background goes straight to full, and the next frame
        // draws the game in its starting phase.
        bg_grey = 1.0f;
        starting_game = true;
        playing = false;
      }
    } else if (playing) {

      // Arrows steer players[0] and WASD steers players[1]. One keyCode arrives per event, so at
      // most one test adds, and the result is a unit axis vector. A key belonging to one player
      // yields a zero vector for the other, which addAcceleration ignores.
      PVector direction = new PVector(0.0f, 0.0f, 0.0f);
      if (keyCode == LEFT) {
        direction.add(new PVector(-1f, 0f, 0f));
      }
      if (keyCode == UP) {
        
        direction.add(new PVector(0f, -1f, 0f));
      }
      if (keyCode == RIGHT) {
        direction.add(new PVector(1f, 0f, 0f));
      }
      if (keyCode == DOWN) {
        direction.add(new PVector(0f, 1f, 0f));
      }
      direction.normalize();
      players[0].addAcceleration(direction);
      // ENTER also produced a zero vector above, so for players[0] it only drops a force point at
      // the marker's current spot.
      if (keyCode == ENTER) {
        players[0].addForcePoint();
      }
      
      PVector direction2 = new PVector(0.0f, 0.0f, 0.0f);
      if (keyCode == 'A') {
        direction2.add(new PVector(-1f, 0f, 0f));
      }
      if (keyCode == 'W') {
        direction2.add(new PVector(0f, -1f, 0f));
      }
      if (keyCode == 'D') {
        direction2.add(new PVector(1f, 0f, 0f));
      }
      if (keyCode == 'S') {
        direction2.add(new PVector(0f, 1f, 0f));
      }
      direction2.normalize();
      players[1].addAcceleration(direction2);
      // Space likewise leaves players[1]'s steering alone and only drops a force point.
      if (keyCode == ' ') {
        players[1].addForcePoint();
      }
    }
  }

  /**
   * New balls start at the top of the track with a random y; the Ball constructor clamps them
   * inside the edges.
   */
  private void addBall(Player p) {
    balls.add(new Ball(board, p));
  }
  
  
  /**
   * Flattens every player's force points into one new list, players in order and each player's
   * oldest first; the players' own lists are not changed.
   */
  public ArrayList forcePoints() {
    ArrayList vr = new ArrayList();
    for (int i = 0; i < players.length; i++) {
      ArrayList parr = players[i].forcePoints();
      if (parr != null) {
        for (int k = 0; k < parr.size(); k++) {
          vr.add(parr.get(k));
        }
      }
    }
    return vr;
  }

  /**
   * Returns 100000 when there are no balls; every ball is created with radius 10.
   */
  public float smallestBallRadius() {
    float min = 100000.0f;
    for (int i = 0; i < balls.size(); i++) {
      float a = ((Ball)balls.get(i)).radius();
      if (a < min) {
        min = a;
      }
    }
    return min;
  }

  /**
   * Returns -1 when there are no balls; checkCollisions adds this to its own radius to size its
   * search.
   */
  public float biggestBallRadius() {
    float max = -1f;
    for (int i = 0; i < balls.size(); i++) {
      float a = ((Ball)balls.get(i)).radius();
      if (a > max) {
        max = a;
      }
    }
    return max;
  }

  /**
   * Seconds between the last two drawGame frames; frames 33 ms apart give 0.033. Both ball physics
   * and player movement scale by it.
   */
  public float timeDelta() {
    return (time - time_old) / 1000f;
  }

  /**
   * Four passes over all balls, and each depends on the one before. updateVelocity clears the
   * per-frame lists, registers each ball on its block and applies gravity. checkCollisions then
   * reads those block registries. The force points queue their pushes, and move finally applies
   * impacts and pushes and advances positions. Moving any ball before every collision is found
   * would change the positions the later checks see.
   */
  public void updateAndMoveBalls() {

    for (int i = 0; i < balls.size(); i++) {
      ((Ball)balls.get(i)).updateVelocity();
    }

    for (int i = 0; i < balls.size(); i++) {
      ((Ball)balls.get(i)).checkCollisions();
    }
    
    ArrayList forcePoints = forcePoints();
    for (int i = 0; i < forcePoints.size(); i++) {
      ((ForcePoint)forcePoints.get(i)).drag();
    }

    for (int i = 0; i < balls.size(); i++) {
      ((Ball)balls.get(i)).move();
    }
  }

  /**
   * The leader is the ball with the largest x, the one furthest down the track; on a tie the
   * earlier ball in the list is kept.
   */
  public Ball firstBall() {
    if (balls.size() < 1) {
      return null;
    }
    Ball fb = null;
    for (int i = 0; i < balls.size(); i++) {
      Ball curr = (Ball)balls.get(i);
      if (fb == null || curr.coords()[0] > fb.coords()[0]) {
        fb = curr;
      }
    }
    return fb;
  }

  /**
   * Rear-most ball of player p (smallest x), or null when p has none.
   */
  public Ball lastBallForPlayer(Player p) {
    if (balls.size() < 1) {
      return null;
    }
    Ball lb = null;
    for (int i = 0; i < balls.size(); i++) {
      Ball curr = (Ball)balls.get(i);
      if (curr.player() == p) {
        if (lb == null || curr.coords()[0] < lb.coords()[0]) {
          lb = curr;
        }
      }
    }
    return lb;
  }

  /**
   * Raises the background by 0.01 per unit of a.
   */
  public void dimBG(int a) {
    bg_grey += a * 0.01f;
  }

  /**
   * Clears the screen with bg_grey, then draws either the game (starting or playing) or the
   * attract sweep.
   */
  public void draw() {
    background(bg_grey);


    if (playing || starting_game) {
      drawGame();
    } else {
      showBoard();
    }
  }

  /**
   * Attract sweep: draws the whole board and moves a camera from the far end back toward the
   * start, from 1.0 down past 0.1 in steps of 0.01 (about 90 frames), then switches to the
   * starting phase.
   */
  private void showBoard() {
    if (bg_grey < 1.0f) {
      dimBG(1);
    }
    lights();
    board.draw(0f, 1f);
    int side = -1;
    // World point on the board's centre line at the current sweep fraction.
    float[] bc = board.getCoords(show_board_x, 0.5f);
    // Unit vector from the origin toward the far end, scaled to the sweep distance; its z gives
    // the height used for both the eye and the target.
    PVector t = new PVector(board.endCoords()[0], board.endCoords()[1], board.endCoords()[2]);
    t.normalize();
    t.mult(show_board_x * board.boardlen());
    // Eye x lies between the board's midpoint and the target, pulled toward the midpoint by 1/1.6.
    // At the far end (bc[0] = 10000) it is 5000 + 5000 / 1.6 = 8125.
    float nx = (board.boardlen() / 2.0f) + ((bc[0] - (board.boardlen() / 2.0f)) / 1.6f);
    float ny = t.z;


    // Eye 1000 units out on y, looking at the centre line, with -z as up.
    camera(nx, 1000.0f, ny,
            bc[0], bc[1], ny,
            0.0f, 0.0f, -1.0f);


    show_board_x += (0.01f) * side;
    if (show_board_x < 0.1f) {
      starting_game = true;
    }
  }

  /**
   * Score text placed relative to the point setCamera translated to, halfway between the eye and
   * the target.
   */
  private void drawHUD() {
    pushMatrix();
    fill(1f, 0f, 0f, 0.4f);
    rotateZ(radians(-33));
    rotateX(radians(-33));
    textFont(font, 64);
    text(players[0].points() + " - " + players[1].points(), 300.0f, -200.0f, 0.0f);
    popMatrix();
  }

  /**
   * The window comes from the previous frame's positions. time_old and time must advance before
   * updateAndMoveBalls so that timeDelta covers this frame.
   */
  private void drawGame() {
    calcDrawingArea();
    float[] da = drawing_area_coords();
    time_old = time;
    time = millis();

    updateAndMoveBalls();

    // May end the round, which replaces the board and balls and resets the players partway through
    // this frame.
    checkBalls();

    colorMode(RGB);
    
    // In the starting phase no balls have been dealt yet, so only the board and this prompt show.
    if (starting_game) {
      pushMatrix();
      translate(-40f, 240f, 0f);
      fill(1f, 0f, 0f, 0.4f);
      rotateZ(radians(270f));
      rotateX(radians(-45f));
      textFont(font, 64);
      text("HIT ENTER", 0f, 0f, 0f);
      popMatrix();
    }


    spotLight(255.0f, 255.0f, 255.0f,
            10.0f, 50.0f, 140.0f,
            -1.0f, 0.0f, -1.0f,
            PI, 1.0f);

    // Players move only while playing; their positions are window fractions, mapped through da
    // when drawn.
    if (playing) {
      for (int i = 0; i < players.length; i++) {
        players[i].move();
        players[i].draw(da[0], da[1]);
      }

      ArrayList forcePoints = forcePoints();
      for (int i = 0; i < forcePoints.size(); i++) {
        ((ForcePoint)forcePoints.get(i)).draw();
      }
    }

    // Replaces the spotlight above with the default lights for the balls and the board.
    noLights();
    lights();

    noStroke();

    for (int i = 0; i < balls.size(); i++) {
      ((Ball)balls.get(i)).draw();
    }
    // The fluid texture is stretched over exactly this window, which matches the mapping used by
    // addFluid and Player.move.
    board.draw(da[0], da[1]);

    setCamera(da[0], da[1]);
  }

  /**
   * Window of track to show, as board fractions [s, e] of width max_len_to_draw / boardlen = 0.2.
   * e sits 0.1 ahead of the leader, s starts at the leader's rear-most teammate, and s is then
   * shifted so that e - s is 0.2. Example: leader at 0.5 and teammate at 0.45 give e = 0.6, s =
   * 0.45 and width 0.15, so s moves back to 0.4 and the window is [0.4, 0.6]. With no balls the
   * window is [0, 1].
   */
  private void calcDrawingArea() {
    Ball f = firstBall();
    float s = 0.0f, e = 1.0f;

    if (f != null) {
      // 1000 world units ahead of the leader, which is 0.1 of the 10000-unit board.
      e =  (f.coords()[0] + (1000.0f / board.boardlen()));
    }

    if (f != null) {
      Ball l = lastBallForPlayer(f.player());
      if (l != null && l != f) {
        s = l.coords()[0];
      }
    }
    // currse is taken before e and s are clamped, so the shift uses the unclamped width.
    if (balls.size() > 0) {
      float so = max_len_to_draw / board.boardlen();
      float currse = e - s;
      if (e > 1.0f) {
        e = 1.0f;
      }
      if (s < 0.0f) {
        s = 0.0f;
      }
      if (currse < so) {
        s = s - ((abs(so - currse)));
      } else if (currse > so) {
        s += (abs(so - currse));
      }
      // A window that runs past the start slides forward by the overshoot. A lone leader at 0.05
      // gives e = 0.15 and s = 0, then s = -0.05, and finally e = 0.2 and s = 0.
      if (s < 0.0f) {
        e += abs(s);
        s = 0.0f;
      }
      if (e > 1.0f) {
        s -= abs(e);
        e = 1.0f;
      }
    }

    float[] vr = new float[2];
    vr[0] = s;
    vr[1] = e;
    drawing_coords = vr;
  }

  /**
   * Returns the stored array itself, not a copy; the callers shown only read it.
   */
  public float[] drawing_area_coords() {
    return drawing_coords;
  }

  /**
   * In the starting phase the camera targets a point one tenth of the way to the board's end, from
   * 1000 units further out in x and z. In play it targets the middle of [s, e], 100 units back
   * along x and at the track's height there, and views it from 400, 600 and 1100 units away. The
   * HUD is then drawn halfway along the line of sight.
   */
  private void setCamera(float s, float e) {

    float ex, ey, ez;
    float cx, cy, cz;
    
    if (starting_game) {
      float[] lastbl = board.endCoords();
      float sca = 0.1f;
      ex = 1000.0f + sca*lastbl[0];
      ey = 500f;
      ez = 1000.0f + sca*lastbl[2];
      cx = sca*lastbl[0];
      cy = sca*lastbl[1];
      cz = sca*lastbl[2];

    } else {

      // Midpoint of the window; [0.4, 0.6] gives 0.5, so cx = 0.5 × 10000 - 100 = 4900.
      float cs = s + ((e - s) / 2.0f);

      cx = cs*board.boardlen() - 100.0f;
      cy = 0f;
      cz = (board.getCoords(cs, 0f))[2];


      ex = cx + 400.0f;
      ey = 600f;
      ez = cz + 1100f;
    }

    camera(ex, ey, ez,
            cx, cy, cz,
            0.0f, 0.0f, -1.0f);

    pushMatrix();
    translate(ex, ey, ez);
    PVector v = new PVector(cx - ex,
                            cy - ey,
                            cz - ez);
    v.mult(0.5f);


    // Places the HUD at the midpoint between the eye and the target.
    translate(v.x, v.y, v.z);

    if (playing) 
      drawHUD();
    
    popMatrix();
  }

  private void cleanOldForces() {
  }

  /**
   * pick_winner gives the owner of balls.get(0) as many points as there are balls left. checkBalls
   * asks for this only once fewer than two players own balls, and it never prunes the leader, so
   * the list is non-empty and every ball in it belongs to the winner. Player scores survive the
   * reset, while the board, balls and force points are rebuilt.
   */
  private void endGame(boolean pick_winner) {
    if (pick_winner) {
      // Assign points to the winning player.
      int sz = balls.size();
      Ball b = (Ball)balls.get(0);
      b.player().addPoints(sz);
    }

    // Reset game
    balls = new ArrayList();

    board = new GameBoard();

    for (int i = 0; i < players.length; i++) {
      players[i].reset(0f, 0.5f);
    }


    // Restarts the sweep from the far end; with both flags false, the next draw calls showBoard.
    show_board_x = 1.0f;


    playing = false;
    starting_game = false;
    bg_grey = 0f;
  }

  /**
   * Prunes balls that fell behind, then ends the round with a winner when fewer than two players
   * still own balls. Example: with the leader at 0.5, a ball at 0.39 is 0.11 behind and removed,
   * while one at 0.41 stays.
   */
  private void checkBalls() {
    Ball f = firstBall();
    if (f == null) {
      return;
    }

    for (int i = 0; i < balls.size(); i++) {
      Ball b = (Ball)balls.get(i);
      if (b.coords()[0] < f.coords()[0] - max_ingame_dist) {
        // Removing by object and then stepping i back stops the scan from skipping the element
        // that shifts into slot i.
        balls.remove(b);
        i--;
      }
    }

    // IDs are 1-based, so ID - 1 indexes this per-player flag array, which shadows the playing
    // field inside this method.
    boolean[] playing = new boolean[players.length];
    for (int i = 0; i < playing.length; i++) {
      playing[i] = false;
    }

    for (int i = 0; i < balls.size(); i++) {
      Ball b = (Ball)balls.get(i);
      playing[b.player().ID() - 1] = true;
    }

    int sum = 0;
    for (int i = 0; i < playing.length; i++) {
      if (playing[i]) {
        sum++;
      }
    }

    if (sum < 2) {
      // fewer than two players still have balls on the board: the game ends
      endGame(true);
    }
  }
  /**
   * A point fixed on the track that, each frame, pushes every ball within max_affect_range world
   * units of it and stirs the fluid beside that ball.
   */
  class ForcePoint {

    private float x;  // Xcoord of forcePoint
    private float y;  // Ycoord of forcePoint
    private int push_direction; // +1 for pull, -1 for push
    private Player player; // player that owns this forcePoints
    /**
     * Reach in world units, measured between board positions converted by getCoords.
     */
    private float max_affect_range = 200.0f;

    public ForcePoint(float x, float y, int push, Player player) {
      this.x = x;
      this.y = y;
      this.push_direction = push;
      this.player = player;
    }

    /**
     * Works in world coordinates: v runs from the ball to this point, and with push_direction -1
     * the force t points away from it. Before squaring, |t| = (2000 - d) / 2000, so a ball 100
     * units away gets 0.95, then 0.95² × 15 ≈ 13.5 is queued as a push. The unsquared t drives the
     * fluid.
     */
    public void drag() {
      float[] coords = board.getCoords(x, y);
      PVector fp_coords = new PVector(coords[0], coords[1], coords[2]);

      for (int i = 0; i < balls.size(); i++) {
        Ball ball = (Ball)balls.get(i);
        float[] bc = ball.coords();
        float[] bs = board.getCoords(bc[0], bc[1]);
        PVector ball_coords = new PVector(bs[0], bs[1], bs[2]);
        PVector v = fp_coords.get();
        v.sub(ball_coords);
        if (abs(v.mag()) < max_affect_range) {
          PVector t = v.get();
          t.normalize();
          t.mult(push_direction);
          t.mult(abs(max_len_to_draw - abs(v.mag()))/max_len_to_draw);
          addFluid(ball, t);
          // Multiplying a vector by its own length squares that length.
          t.mult(abs(t.mag()));
          t.mult(15f);
          // Queued, not applied yet: Ball.move adds it to that frame's velocity update and then
          // drops it.
          ball.addForce(t);
        }
      }
    }
    
    /**
     * Maps the ball into the fluid grid. Its horizontal place is its distance past the window's
     * start divided by the 2000-unit window; its vertical place is its y. The force is scaled to
     * 3%. A ball at world x 5200 with the window starting at 4000 lands at 0.6.
     */
    private void addFluid(Ball b, PVector f) {
      float bc[] = b.coords();
      float[] rw = board.getCoords(bc[0], bc[1]);
      float[] ic = drawing_area_coords();
      // Only element 0 is used, and getCoords' x output depends only on its first argument, so
      // passing ic[1] as y has no effect on it.
      float[] strw = board.getCoords(ic[0], ic[1]);
      float prc = (rw[0] - strw[0])/max_len_to_draw;
      board.addForce(prc, bc[1], f.x*0.03f, f.y*0.03f);
    }

    public Player player() {
      return player;
    }

    /**
     * Marker 8 by 8 world units centred on the point and lifted 0.1 above the surface; the x
     * offsets are clamped so getCoords stays within [0, 1].
     */
    public void draw() {
      float off = 4f;
      pushMatrix();
      fill(0, 255, 0);
      beginShape();
      // The player's colour replaces the green fill set above.
      player.setFill();
      float nx = x - (off / board.boardlen());
      if (nx < 0) {
        nx = 0.0f;
      }

      float coords[] = board.getCoords(nx, y);
      vertex(coords[0], coords[1] + off, coords[2]+0.1f);
      vertex(coords[0], coords[1] - off, coords[2]+0.1f);

      nx = x + (off / board.boardlen());
      if (nx > 1.0f) {
        nx = 1.0f;
      }

      float coords1[] = board.getCoords(nx, y);
      vertex(coords1[0], coords1[1] - off, coords1[2]+0.1f);
      vertex(coords1[0], coords1[1] + off, coords1[2]+0.1f);
      endShape();
      popMatrix();
    }
  }


  /*
     A GameBoard is made of Block objects.
   */
  class GameBoard {
    /**
     * Track length in world units: 5 × 2000 = 10000.
     */
    private float length;
    /**
     * 10000 / 5 = 2000 blocks.
     */
    private int blocks_num;
    private static final int BLOCK_RESOLUTION = 5;
    /**
     * Mean downhill direction, (1, 0, -1.6) normalised to about (0.53, 0, -0.85); the blocks
     * wander around it in z.
     */
    private PVector guideline;
    /* The array of blocks. Used to easily determine where the ball
       bounces given a certain position, thus given a ball. */
    private Block[] blocks;
    /**
     * Fluid grid columns; the rows follow the screen shape, 120 × 720 / 1280 truncated to 67.
     */
    private final float FLUID_WIDTH = 120;
    float invWidth, invHeight;    // inverse of screen dimensions
    /**
     * aspectRatio2 weights dy in addForce's speed check.
     */
    private float aspectRatio, aspectRatio2;
    private MSAFluidSolver2D fluidSolver;
    private ParticleSystem particleSystem;
    private PImage imgFluid;
    private boolean drawFluid = true;

    /**
     * Builds the track and then the fluid, so each new board gets a fresh random track.
     */
    public GameBoard() {
      length = max_len_to_draw * 5f;
      blocks_num = (int)length / BLOCK_RESOLUTION;
      guideline = new PVector(1f, 0f, -1.6f);
      guideline.normalize();

      initBlocks();
      initFluid();
    }

    public PVector guideline() {
      return guideline;
    }

    public MSAFluidSolver2D fluidSolver() {
      return fluidSolver;
    }

    /*
       Return the x coordinate of the last Block
       */
    public float boardlen() {
      return length;
    }

    /**
     * World coordinates of the centre line at the far end.
     */
    public float[] endCoords() {
      return getCoords(1f, 0.5f);
    }

    /**
     * Lookup by index, returning null outside the array.
     */
    public Block blockAt(int x) {
      if (x < 0 || x >= blocks.length) {
        return null;
      }
      return blocks[x];
    }

    // returns -1 if the coordinate is out of range
    public int blockIndexAt(float at) {
      // Maps [0, 1] onto the indices 0..n-1 by truncation: 0.5 gives (int)(0.5 × 1999) = 999, and
      // 1 gives 1999.
      if ((blocks.length > 0) && (at >= 0) && (at <= 1)) {
        return (int)(at*(blocks.length - 1));
      } else {
        return -1;
      }
    }

    /**
     * Uses the same mapping as blockIndexAt and returns null for positions outside [0, 1].
     */
    public Block blockAt(float at) {
      if (blockIndexAt(at) < 0) {
        return null;
      }
      return blocks[(int)(at*(blocks.length - 1))];
    }

    /*
       Converts x from being in [0,1] into [0,boardlen].
       */
    public float[] getCoords(float x, float y) {
      float _x = x * length;
      Block b = blockAt(x);
      float[] sc = b.startCoords();
      float inside_x = _x - sc[0];
      float _z = sc[2] + b.z(inside_x);
      float _y = sc[1] + y * b.getWidth();
      float[] r = new float[3];
      r[0] = _x;
      r[1] = _y;
      r[2] = _z;
      return r;
    }

    /**
     * Reads the applet's screen size, so settings must already have run.
     */
    private void initFluid() {
      invWidth = 1.0f / width;
      invHeight = 1.0f / height;
      aspectRatio = width * invHeight;
      aspectRatio2 = aspectRatio * aspectRatio;

      fluidSolver = new MSAFluidSolver2D((int)(FLUID_WIDTH), (int)(FLUID_WIDTH * height / width));
      fluidSolver.enableRGB(true).setFadeSpeed(0.03f).setDeltaT(0.5f).setVisc(0.0001f);

      // One ARGB pixel per fluid cell; draw copies the dye into it each frame, and the blocks
      // texture themselves with it.
      imgFluid = createImage(fluidSolver.getWidth(), fluidSolver.getHeight(), ARGB);

      particleSystem = new ParticleSystem();
    }

    /**
     * Lays blocks end to end. Each x start sits on a fixed 5-unit grid, while each y and z start
     * is where the previous block's scaled direction ended, so neighbouring quads meet in height.
     * z_offset steps by 0.1 in its current direction and reverses past ±2 or on a 5% chance per
     * block. No direction has a y part, so min_y stays 0.
     */
    private void initBlocks() {
      float min_y = 0f, min_z = 0f;
      blocks = new Block[blocks_num];
      float max_offset = 2f;
      float z_offset = 0f;
      int offset_dir = -1;
      for (int i = 0; i < blocks_num; i++) {
        PVector curr = new PVector(0f, 0f, z_offset);
        curr.add(guideline);
        curr.normalize();
        // Blocks in the final 1% of the track (blocks_num - i < 20, the last 19 blocks) are goal
        // blocks and follow the plain guideline.
        boolean is_goal = ((float)(blocks_num - i) / blocks_num < 0.01f);
        if (is_goal) {
          // Stores the board's guideline object itself, not a copy.
          curr = guideline;
        }
        Block nb = new Block(this, BLOCK_RESOLUTION, 200f, curr, i*BLOCK_RESOLUTION, min_y, min_z, is_goal);
        blocks[i] = nb;

        z_offset += 0.1f * offset_dir;
        boolean past_max_offset = (z_offset > max_offset) || (z_offset < (-1f * max_offset));
        if (past_max_offset) {
          offset_dir *= -1;
        } else {
          if (random(0f, 1f) > 0.95f) {
            offset_dir *= -1;
          }
        }

        PVector scaled = nb.directionScaled();
        min_y += scaled.y;
        min_z += scaled.z;
      }
    }
    
    /**
     * First goal block, where the Finish label goes; null if there is none.
     */
    public Block finishStarts() {
      for (int i = 0; i < blocks.length; i++) {
        if (blocks[i].isGoal) {
          return blocks[i];
        }
      }
      return null;
    }
    
    /**
     * Last block, which gets the tunnel's end wall.
     */
    public Block finishEnds() {
      return blocks[blocks.length - 1];
    }

    public PImage fluidImg() {
      return imgFluid;
    }

    /**
     * Steps the fluid and the particles, refreshes the fluid texture, then draws the blocks from
     * the start index to the end index. Each block gets the slice of the texture that matches its
     * place in that range, so the whole image spans the drawn stretch. Called with the window in
     * play and with [0, 1] in the sweep, so the fluid steps once per draw call in either case.
     */
    public void draw(float start, float end) {


      if (start < 0.0f) {
        start = 0.0f;
      }
      if (end > 1.0f) {
        end = 1.0f;
      }

      fluidSolver.update();
      particleSystem.updateAndDraw();

      imgFluid.loadPixels();
      for (int i = 0; i < fluidSolver.getNumCells(); i++) {
        int dye_mult = 20;
        // Dye is inverted and amplified: a cell with r = 0.01 gives 1 - 0.2 = 0.8.
        int solid_col = color((1.0f - fluidSolver.r[i]*dye_mult), (1.0f - fluidSolver.g[i]*dye_mult), (1.0f - fluidSolver.b[i]*dye_mult), 0.6f);
        imgFluid.pixels[i] = solid_col;
      }
      imgFluid.updatePixels();

      stroke(255, 255, 255);
      int b_range = blockIndexAt(end) - blockIndexAt(start);
      for (int i = blockIndexAt(start); i <= blockIndexAt(end); i++) {
        pushMatrix();
        Block b = blocks[i];
        translate(b.startCoords()[0], b.startCoords()[1], b.startCoords()[2]);
        fill(255f, 255f, 255f, 1f);

        // u runs from (i - first) / range to (i + 1 - first) / range; block 3 of a 400-block range
        // spans 0.0075 to 0.01.
        b.draw((float)(i - blockIndexAt(start)) / b_range, (float)((i + 1) - blockIndexAt(start)) / b_range);

        // Label above the first goal block, drawn in that block's local frame.
        if (blocks[i] == finishStarts()) {
          pushMatrix();
          fill(1f,0f,0f,0.4f);
          translate(80.0f, 0.0f, 0.0f);
          rotateZ(radians(270f));
          rotateX(radians(-45f));
          textFont(font, 64);
          text("Finish", 0f, 0f, 0f);
          popMatrix(); 

        }
        PVector scaled = blocks[i].directionScaled();
        translate(BLOCK_RESOLUTION, scaled.y, scaled.z);
        popMatrix();
      }
    }

    /**
     * Injects dye and velocity into the fluid at normalised (x, y), clamped to [0, 1]; speed only
     * gates the call, so any non-zero push counts. The hue cycles with position and frameCount: x
     * = y = 0.5 at frame 100 gives (180 + 100) mod 360 = 280. Ten particles spawn at the matching
     * screen pixel in the inverse colour.
     */
    public void addForce(float x, float y, float dx, float dy) {
      float speed = dx * dx + dy * dy * aspectRatio2;    // balance the x and y components of speed with the screen aspect ratio
      if (speed > 0) {
        if (x < 0) {
          x = 0;
        } else if (x > 1) {
          x = 1;
        }
        if (y < 0) {
          y = 0;
        } else if (y > 1) {
          y = 1;
        }
        
        float colorMult = 5.0f;
        float velocityMult = 30.0f;
        
        int index = fluidSolver.getIndexForNormalizedPosition(x, y);

        // HSB is used only to build the colour; the mode ends as RGB with range 1, so red, green
        // and blue below read 0..1.
        colorMode(HSB, 360, 1, 1);
        float hue = ((x + y) * 180 + frameCount) % 360;
        int drawColor = color(hue, 1, 1);
        colorMode(RGB, 1);

        fluidSolver.rOld[index] += red(drawColor) * colorMult;
        fluidSolver.gOld[index] += green(drawColor) * colorMult;
        fluidSolver.bOld[index] += blue(drawColor) * colorMult;
        
        particleSystem.addParticles(x * width, y * height, 10, 1-red(drawColor), 1-green(drawColor), 1-blue(drawColor));
        
        
        // The old velocity fields take dx and dy × 30, so dx = 0.1 adds 3.
        fluidSolver.uOld[index] += dx * velocityMult;
        fluidSolver.vOld[index] += dy * velocityMult;
      }
    }
  }

  /* A block represents a portion of the board.
     The block has a direction vector and a length equal to the
     resolution. */
  class Block {
    /**
     * Unit vector the block runs along: the guideline plus a z tilt, normalised.
     */
    private PVector direction;
    /**
     * Run along the direction: BLOCK_RESOLUTION, 5 units.
     */
    private float length;
    /**
     * Across-track extent in world units, 200 for every block that initBlocks builds.
     */
    private float width;
    // The starting coords in the 3D space of the block
    private float start_x;
    private float start_y;
    private float start_z;
    private GameBoard board;
    private boolean isGoal = false;
    /**
     * Balls that Ball.updateVelocity registered on this block; checkCollisions reads the list, and
     * draw replaces it with an empty one.
     */
    private ArrayList balls;

    /*
       starting_x is the x where starts the Block in (0,board.boardlen())
       */
    public Block(GameBoard board, float resolution, float width, PVector direction, float starting_x, 
                 float starting_y, float starting_z, boolean isGoal) {
      this.length = resolution;
      this.width = width;
      this.direction = direction;
      this.start_x = starting_x;
      this.start_y = starting_y;
      this.start_z = starting_z;
      this.board = board;
      this.isGoal = isGoal;
      balls = new ArrayList();
    }

    /**
     * Surface normal. For d = (dx, 0, dz), -(Y × d) is (-dz, 0, dx), so the guideline (0.53, 0,
     * -0.85) gives (0.85, 0, 0.53), which tilts forward and up.
     */
    public PVector normal() {
      PVector y_axis = new PVector(0f, 1f, 0f);
      PVector r = y_axis.cross(direction);
      r.mult(-1f);
      r.normalize();
      return r;
    }

    public void addBall(Ball b) {
      balls.add(b);
    }

    public ArrayList getBalls() {
      return balls;
    }

    /**
     * New vector for the block's full run; initBlocks adds it up to find the next block's start
     * height.
     */
    public PVector directionScaled() {
      PVector d = new PVector(direction.x, direction.y, direction.z);
      d.mult(length);
      return d;
    }

    public PVector directionNormalized() {
      PVector d = new PVector(direction.x, direction.y, direction.z);
      d.normalize();
      return d;
    }

    /**
     * Height gained after x units along the direction: direction.z × x.
     */
    public float z(float x) {
      PVector copy_dir = new PVector(direction.x, direction.y, direction.z);
      copy_dir.mult(x);
      return copy_dir.z;
    }

    /**
     * Draws in local space, after the caller has translated to startCoords. It draws one textured
     * quad from 0 to length, rising to z(length), with u from start to end and v across the width.
     * Goal blocks are tinted red and boxed by a tunnel 40 units high: walls along both edges, a
     * roof, and an end wall on the last block. Clearing balls empties this block's per-frame
     * registry before the next physics pass refills it.
     */
    public void draw(float start, float end) {
      balls = new ArrayList();
      float z_end = z(length);
      PImage img = board.fluidImg();
      // NORMAL texture mode makes the u and v arguments fractions of the image.
      game.this.textureMode(NORMAL);
      game.this.tint(255f, 255f, 255f);
      game.this.noStroke();
      if (isGoal()) {
        game.this.tint(255f, 0f, 0f);
      }
      game.this.beginShape();
      texture(img);
      game.this.vertex(0f, 0f, 0f, start, 0f);
      game.this.vertex(0f, width, 0f, start, 1f);
      game.this.vertex(length, width, z_end, end, 1f);
      game.this.vertex(length, 0f, z_end, end, 0f);
      game.this.endShape();
      game.this.fill(1f, 0f, 0f, 0.2f);

      //makes tunnels around goal blocks
      if (isGoal) {
        // Height of the tunnel above the track surface.
        float additional_z = 40f;

        beginShape(QUADS);
        vertex(0f, 0f, 0f);  // bottom
        vertex(0f, 0f, additional_z);
        vertex(length, 0f, additional_z + z_end);
        vertex(length, 0f, z_end);

        vertex(0f, width, 0f);  // upper
        vertex(0f, width, additional_z);
        vertex(length, width, additional_z + z_end);
        vertex(length, width, z_end);


        vertex(0f, 0f, additional_z);
        vertex(0f, width, additional_z);
        vertex(length, width, additional_z + z_end);
        vertex(length, 0f, additional_z + z_end);
        
        if (this == board.finishEnds()) {
          vertex(length, 0f, z_end);
          vertex(length, 0f, additional_z + z_end);
          vertex(length, width, additional_z + z_end);
          vertex(length, width, z_end);
        }

        endShape();
      }
    }

    public boolean isGoal() {
      return isGoal;
    }

    public float getWidth() {
      return width;
    }

    public float getLength() {
      return length;
    }

    public float[] startCoords() {
      float[] r = new float[3];
      r[0] = start_x;
      r[1] = start_y;
      r[2] = start_z;
      return r;
    }
  }
  
  /**
   * Particle whose speed follows the fluid velocity at its screen position; alpha doubles as its
   * life, and 0 marks the slot as free.
   */
  class Particle {

    /**
     * Fraction of the last frame's speed that is kept.
     */
    final static float MOMENTUM = 0.5f;
    /**
     * Scale from fluid velocity to pixels.
     */
    final static float FLUID_FORCE = 0.6f;
    float x, y;
    float vx, vy;
    float radius; // particle's size
    float alpha;
    float mass;
    float r, g, b;

    public Particle() {
    }

    /**
     * Reuses a slot: resets position, speed and colour, and draws a random alpha (0.3 to 1) and
     * mass (0.1 to 1).
     */
    public void init(float x, float y, float r, float g, float b) {
      this.x = x;
      this.y = y;
      vx = 0;
      vy = 0;
      radius = 5;
      alpha = random(0.3f, 1);
      mass = random(0.1f, 1);

      this.r = r;
      this.g = g;
      this.b = b;
    }

    public void update() {
      if (alpha == 0) return;

      // Converts the pixel position to the fluid's normalised coordinates through the inverse
      // screen size.
      int fluidIndex = board.fluidSolver().getIndexForNormalizedPosition(x * board.invWidth, y * board.invHeight);

      // parameters that can be tweaked
      vx = board.fluidSolver().u[fluidIndex] * width * mass * FLUID_FORCE + vx * MOMENTUM;
      vy = board.fluidSolver().v[fluidIndex] * height * mass * FLUID_FORCE + vy * MOMENTUM;

      x += vx;
      y += vy;

      // bounce off the edges
      if (x < 0) {
        x = 0;
        vx *= -1;
      } 
      else if (x > width) {
        x = width;
        vx *= -1;
      }
      if (y < 0) {
        y = 0;
        vy *= -1;
      } 
      else if (y > height) {
        y = height;
        vy *= -1;
      }

      // bounce in random direction if stuck in corner
      if (vx*vx + vy*vy < 1) {
        vx = random(-1, 1);
        vy = random(-1, 1);
      }

      // Alpha decays by 1% per update and is cut to 0 below 0.01, so even a particle starting near
      // 1 is gone within about 459 updates (0.99^459 ≈ 0.0099).
      alpha *= 0.99f;
      if (alpha < 0.01f) {
        alpha = 0;
      }
    }

    public void draw() {
    }
  }
  
  boolean renderUsingVA = true;
  /**
   * Blends a screen-sized quad of colour (r, g, b) over the frame, with alpha equal to speed,
   * through the GL context passed in.
   */
  public void fadeToColor(GL gl, float r, float g, float b, float speed) {
    gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
    gl.glColor4f( r, g, b, speed); 
    gl.glBegin(GL.GL_QUADS);
    gl.glVertex2f(0, 0);
    gl.glVertex2f(width, 0);
    gl.glVertex2f(width, height);
    gl.glVertex2f(0, height);
    gl.glEnd();
  }

  /**
   * Fixed pool of 6000 particles used as a ring: addParticle reuses the slot at curIndex, which
   * overwrites the oldest particle once the pool has wrapped.
   */
  class ParticleSystem {

    FloatBuffer posArray;
    FloatBuffer colArray;
    final static int maxParticles = 6000;
    Particle[] particles = new Particle[maxParticles];
    int curIndex;

    public ParticleSystem() {
      for (int i=0; i<maxParticles; i++) particles[i] = new Particle();
      curIndex = 0;
      posArray = BufferUtil.newFloatBuffer(maxParticles * 4);
      colArray = BufferUtil.newFloatBuffer(maxParticles * 6);
    }

    /**
     * Steps each live particle, one whose alpha is above 0.
     */
    public void updateAndDraw() {
      for (int i=0; i<maxParticles; i++) {
        if (particles[i].alpha > 0) {
          particles[i].update();
          particles[i].draw();
        }
      }
    }

    /**
     * Spawns count particles within ±30 pixels of (x, y). Even-numbered ones are white and odd
     * ones take the given colour, so addForce's 10 give 5 of each.
     */
    public void addParticles(float x, float y, int count, float rm, float gm, float bm) {
      for (int i=0; i<count; i++) {
        float rr = rm;
        float rg = gm;
        float rb = bm;
        if (i % 2 == 0) {
          rr = 1.0f;
          rg = 1.0f;
          rb = 1.0f;
        }
        addParticle(x + random(-30, 30), y + random(-30, 30), rr, rg, rb);
      }
    }

    public void addParticle(float x, float y, float r, float g, float b) {
      particles[curIndex].init(x, y, r, g, b);

      curIndex++;
      if (curIndex >= maxParticles) {
        curIndex = 0;
      }
    }
  }
  
  /**
   * Keyboard-driven marker: x is a fraction of the visible window and y a fraction of the track
   * width. Four direction slots hold the pushes of held keys, and move integrates them with
   * friction.
   */
  class Player {

    public final static int MAX_PLAYERS = 2;
    /**
     * Each frame, friction removes 5% of the speed.
     */
    private final static float FRICTION = 0.05f;  // (1/20)
    /**
     * Cap on the accumulated motion vector before friction is applied.
     */
    private final static float MAX_SPEED = 50.0f;
    private int ID;   // Unique ID for this Player
    private float x;  // x position in [0,1]
    private float y;  // y position in [0,1] across the block width
    /**
     * Accumulated motion vector: move adds the held slots to it each frame and moves the player by
     * it.
     */
    private PVector acceleration;
    /**
     * Four held-key pushes indexed LEFT, UP, RIGHT, DOWN; addAcceleration fills a slot and clears
     * its opposite, and removeAcceleration clears one slot.
     */
    private PVector[] accelerations;
    private ArrayList force_points;
    /**
     * Beyond this count, the oldest force point is dropped.
     */
    private int max_force_points = 3;
    /**
     * Score; reset leaves it alone, so it carries across rounds.
     */
    private int points;
    private static final int LEFT = 0;
    private static final int UP = 1;
    private static final int RIGHT = 2;
    private static final int DOWN = 3;

    /**
     * Accepts IDs 0 to MAX_PLAYERS; the sketch uses 1 and 2, which checkBalls turns into indices 0
     * and 1.
     */
    public Player(int ID, float x, float y) throws Exception {
      if (ID < 0 || ID > MAX_PLAYERS) {
        throw new Exception("Player ID not possible");
      }

      this.ID = ID;
      reset(x, y);
      points = 0;
    }

    public int ID() {
      return ID;
    }

    /**
     * Clamps the start position to [0, 1], stops all motion and drops the force points; points are
     * kept.
     */
    public void reset(float x, float y) {
      if (x < 0) {
        x = 0;
      } else if (x > 1) {
        x = 1;
      }

      if (y < 0) {
        y = 0;
      } else if (y > 1) {
        y = 1;
      }

      this.x = x;
      this.y = y;
      acceleration = new PVector(0f, 0f, 0f);
      accelerations = new PVector[4];
      force_points = new ArrayList();
      for (int i = 0; i < accelerations.length; i++) {
        accelerations[i] = new PVector(0f, 0f, 0f);
      }
    }

    public void addPoints(int p) {
      points += p;
    }

    public int points() {
      return points;
    }

    private int getOppositeDirection(int dir) {
      if (dir == LEFT) {
        return RIGHT;
      }
      if (dir == RIGHT) {
        return LEFT;
      }
      if (dir == UP) {
        return DOWN;
      }
      return UP;
    }

    /**
     * Maps a key direction to a slot. Screen-down (y > 0) goes to the UP slot and zero goes to
     * DOWN. getOppositeDirection pairs the slots the same way, so only consistency matters. A zero
     * vector comes from the other player's key, so add and remove leave the slots alone for it.
     */
    private int direction(PVector d) {
      if (d.x < 0) {
        return LEFT;
      }
      if (d.x > 0) {
        return RIGHT;
      }
      if (d.y > 0) {
        return UP;
      }
      return DOWN;
    }

    public void removeAcceleration(PVector acc) {
      if (acc.mag() == 0) {
        return;
      }
      int dir = direction(acc);
      accelerations[dir] = new PVector(0f, 0f, 0f);
    }

    /**
     * Doubles y before storing it, which changes the vector passed in and makes vertical steering
     * twice as strong. Pressing one way cancels a held opposite key.
     */
    public void addAcceleration(PVector acc) {
      if (acc.mag() == 0) {
        return;
      }
      int dir = direction(acc);
      acc.y *= 2f;
      accelerations[dir] = acc;
      accelerations[getOppositeDirection(dir)] = new PVector(0f, 0f, 0f);
    }

    /**
     * Each frame, adds all held slots to the motion vector, caps it at 50, subtracts 5% of its
     * length as friction, and moves by it × timeDelta × 10. Holding RIGHT alone settles where a =
     * (a + 1) × 0.95, which is a = 19. At 30 fps that is 19 × 0.33 ≈ 6.3 units, or 6.3 / 2000 ≈
     * 0.0032 of the window per frame. Vertical keys settle at 38 because of the doubled y.
     */
    public void move() {
      // Only the block's width is read, and every block from initBlocks is 200 wide.
      Block block = board.blockAt(x);

      PVector all_accels = new PVector(0.0f, 0.0f, 0.0f);
      for (int i = 0; i < accelerations.length; i++) {
        all_accels.add(accelerations[i]);
      }
      acceleration.add(all_accels);

      PVector friction = acceleration.get();
      // normalize leaves a zero vector at zero, so there is no friction at rest.
      friction.normalize();
      // reverse it so that it opposes the motion
      friction.mult(-1f);

      if (game.abs(acceleration.mag()) > MAX_SPEED) {
        acceleration.normalize();
        acceleration.mult(MAX_SPEED);
      }
      friction.mult(FRICTION * game.abs(acceleration.mag()));
      acceleration.add(friction);

      PVector velocity = acceleration.get();
      velocity.mult(timeDelta() * 10f);
      // x is divided by the 2000-unit window because it is a window fraction, and y by the
      // 200-unit width.
      x += velocity.x / max_len_to_draw;
      y += velocity.y / block.getWidth();
      checkBoundaries();
      // Stirs the fluid at the player's spot, opposite to its motion; a window fraction for x
      // matches the fluid's window mapping.
      board.addForce(x, y, -0.01f * (acceleration.x), -0.01f * (acceleration.y) );
    }

    /**
     * Reaching an edge clamps the coordinate and zeroes that axis of motion, so held keys do not
     * build up speed against the wall.
     */
    private void checkBoundaries() {
      if (x < 0) {
        x = 0.0f;
        acceleration.x = 0f;
      } else if (x > 1.0f) {
        x = 1.0f;
        acceleration.x = 0f;
      }

      if (y < 0) {
        y = 0.0f;
        acceleration.y = 0f;
      } else if (y > 1.0f) {
        y = 1.0f;
        acceleration.y = 0f;
      }
    }

    public void setFill() {

      // ID 1 gets the green-leaning fill, and any other ID the red-leaning one.
      if (ID() == 1) {
        game.this.fill(0.4f, 0.6f, 0.3f, 0.8f);
      } else {
        game.this.fill(0.6f, 0.4f, 0.3f, 0.8f);
      }
    }

    /**
     * Converts the window-relative x to a board fraction: window [0.4, 0.6] and x = 0.25 give 0.4
     * + 0.2 × 0.25 = 0.45. It reads drawing_coords, so drawGame must already have computed it.
     */
    public void addForcePoint() {
      // Calc x coords according to the drawing area
      float []da = drawing_area_coords();
      float fx = da[0] + ((da[1] - da[0]) * this.x);
      ForcePoint fp = new ForcePoint(fx, this.y, -1, this);
      if (force_points.size() >= max_force_points) {
        force_points.remove(0);
      }
      force_points.add(fp);
    }

    public ArrayList forcePoints() {
      return force_points;
    }

    /**
     * Maps the window fraction x into [sx, ex] and draws an 8 by 8 marker one unit above the
     * surface, in the player's colour.
     */
    public void draw(float sx, float ex) {
      float off = 4f;
      float x = sx + ((ex - sx) * this.x);
      pushMatrix();
      stroke(0);
      strokeWeight(1);
      fill(1f, 0f, 0f);
      beginShape();
      game.this.noLights();
      setFill();

      // Left point
      float nx = x - (off / board.boardlen());
      if (nx < 0) {
        nx = 0.0f;
      }

      float coords[] = board.getCoords(nx, y);
      vertex(coords[0], coords[1] + off, coords[2]+1);
      vertex(coords[0], coords[1] - off, coords[2]+1);

      // Right point
      nx = x + (off / board.boardlen());
      if (nx > 1.0f) {
        nx = 1.0f;
      }

      float coords1[] = board.getCoords(nx, y);
      vertex(coords1[0], coords1[1] - off, coords1[2]+1);
      vertex(coords1[0], coords1[1] + off, coords1[2]+1);
      endShape();
      popMatrix();
    }
  }
  /**
   * Rolling ball owned by a player. x and y are board fractions (along and across the track) that
   * getCoords turns into world positions, and velocity is in world units.
   */
  class Ball {
    private float x, y, z; // coords in (0,1) : X
    /**
     * Every ball weighs 0.8, which the collision arithmetic below assumes.
     */
    private float mass = 0.8f;
    private float radius;
    /**
     * Force gathered for the next updateVelocityVector; it is cleared each time it is applied.
     */
    private PVector forceSum;
    private PVector acceleration, velocity;
    private GameBoard board;
    /* The balls it hit in this step */
    private ArrayList collided_with;

    // Used for storing collisions results.  e.g. screen bounds, other rocks
    private ArrayList impacts;   
    // Used to store pushing forces
    private ArrayList player_forces;
    private Player player;
    private int points;

    public Ball(GameBoard board, Player p) {
      this.board = board;
      forceSum = new PVector(0f, 0f, 0f);
      player_forces = new ArrayList();
      acceleration = new PVector(0f, 0f, 0f);
      velocity = new PVector(0f, 0f, 0f);
      radius = 10f;
      // Starts at x = 0, which place pushes to 10 / 10000 = 0.001 so the whole ball sits on the
      // board.
      place(0.0f, random(0.0f, 1.0f), 0.0f);
      this.player = p;
      points = 0;
    }

    public Player player() {
      return player;
    }

    /**
     * Clamps so the ball's radius stays on the board: x within [0.001, 0.999] and y within [0.05,
     * 0.95] for radius 10 on a 200-wide block. z is stored without clamping.
     */
    public void place(float x, float y, float z) {
      this.x = x;
      this.y = y;
      this.z = z;

      if (this.x < 0) {
        this.x = 0.0f;
      } else if (this.x > 1.0f) {
        this.x = 1.0f;
      }

      // The block lookup needs x in [0, 1], hence the clamp just above.
      Block block = board.blockAt(this.x);
      if ( this.x + (radius / board.boardlen()) > 1) {
        this.x = 1.0f - (radius / board.boardlen());
      } else if (this.x - (radius / board.boardlen()) < 0) {
        this.x = radius / board.boardlen();
      }

      if (this.y + (radius / block.getWidth()) > 1) {
        this.y = 1.0f - (radius / block.getWidth());
      } else if (this.y - (radius / block.getWidth()) < 0) {
        this.y = radius / block.getWidth();
      }
    }

    public float radius() {
      return radius;
    }

    public PVector velocity() {
      return velocity;
    }

    /**
     * Records an impulse from with_ball; collided_with stops the pair from being handled twice in
     * one frame.
     */
    public void addCollision(PVector f, Ball with_ball) {
      collided_with.add(with_ball);
      impacts.add(f);
    }

    /**
     * Queued push from a force point, applied once by the next updateVelocityVector in move.
     */
    public void addForce(PVector f) {
      player_forces.add(f);
    }

    /**
     * Applies forceSum as v += F / m × dt, then clears the sum and the queued pushes. F.x = 6.66
     * with dt = 1/30 adds 6.66 / 0.8 / 30 ≈ 0.28.
     */
    private void updateVelocityVector() {
      PVector dacc = forceSum.get();
      dacc.div(mass());
      dacc.mult(timeDelta());
      velocity.add(dacc);
      forceSum = new PVector(0f, 0f, 0f);
      player_forces = new ArrayList();
    }

    /**
     * First pass each frame: fresh impact lists, registration on the block under the ball for
     * checkCollisions, then gravity plus the surface normal force. With the plain guideline and
     * 9.81 × 0.8 = 7.85, the sum is about (7.85 × 0.85, 0, -7.85 + 7.85 × 0.53) ≈ (6.66, 0,
     * -3.69), so a downhill block speeds the ball along +x.
     */
    public void updateVelocity() {
      collided_with = new ArrayList();
      impacts = new ArrayList();

      // Reset the forces vector
      forceSum = new PVector(0f, 0f, 0f);

      Block on_block = board.blockAt(x);
      on_block.addBall(this);

      PVector down = on_block.normal();
      PVector g = new PVector(0f, 0f, -1f);
      g.mult(9.81f * mass);
      down.mult(9.81f * mass);
      forceSum.add(g);
      forceSum.add(down);
      updateVelocityVector();

      acceleration = new PVector(0f, 0f, 0f);
    }

    /**
     * Searches the blocks within this radius plus the biggest radius (20 units, ±0.002 of the
     * board, about four blocks each way) for balls whose centres are closer than their two radii.
     * Each hit pushes this ball by distance × j and the other ball the opposite way. Both balls
     * record each other, so the pair is not processed again this frame.
     */
    public void checkCollisions() {
      float sphere_occupied = radius() + biggestBallRadius();

      float beg = x - (sphere_occupied / board.boardlen());
      float end = x + (sphere_occupied / board.boardlen());

      if (beg < 0.0f) {
        beg = 0f;
      }
      if (end > 1.0f) {
        end = 1.0f;
      }

      int beg_block = board.blockIndexAt(beg);
      int end_block = board.blockIndexAt(end);
      for (int i = beg_block; i <= end_block; i++) {
        ArrayList nearer_balls = board.blockAt(i).getBalls();
        if (nearer_balls.size() > 1) {
          for (int k = 0; k < nearer_balls.size(); k++) {
            Ball curr = (Ball)nearer_balls.get(k);

            if ((curr != this) && (!collided_with.contains(curr))) {
              float coords[] = curr.coords();
              float bc[] = board.getCoords(coords[0], coords[1]);
              float a_coords[] = board.getCoords(x, y);

              PVector pos = new PVector(a_coords[0], a_coords[1], a_coords[2]);
              PVector pos_curr = new PVector(bc[0], bc[1], bc[2]);

              PVector distance = pos.get();
              distance.sub(pos_curr);
              float abs_dist = abs(distance.mag());

              // Overlap test between world centres: 15 units apart with radii 10 and 10 counts as
              // colliding.
              boolean colliding = abs_dist - (radius + curr.radius()) < 0;

              if (colliding) {
                PVector mine_velocity = velocity();
                PVector curr_velocity = curr.velocity();

                // Speed along the line between the centres; below zero while the balls close in.
                PVector normal = distance.get();
                normal.normalize();
                PVector velocity_diff = mine_velocity.get();
                velocity_diff.sub(curr_velocity);

                float e = 1.8f;   // elasticity factor
                // With both masses at 0.8 the denominator is 2.5, so j = 0.72 × the closing speed,
                // and 0 for balls moving apart. response points from curr toward this ball.
                float j = (-1f * e * min(0f, velocity_diff.dot(normal))) / ((1f / mass()) + (1f / curr.mass()));

                PVector response = distance.get(); 
                response.mult(j);      

                addCollision(response, curr);
                PVector neg_response = response.get();
                neg_response.mult(-1f);
                curr.addCollision(neg_response, this);
              }
            }
          }
        }
      }
    }

    public float mass() {
      return mass;
    }

    /**
     * Last pass each frame: keeps the ball inside the side edges, turning any outward y speed into
     * an opposing impact. It then applies impacts and queued pushes, stops motion into either end
     * of the track, damps, and moves. Damping is 0.96 per frame, times 0.7 / n when there are n
     * impacts, so one impact leaves 0.96 × 0.7 ≈ 0.67 of the speed.
     */
    public void move() {
      Block on_block = board.blockAt(x);

      // Check bounds
      if (y + (radius / on_block.getWidth()) > 1) {
        // Push down 
        if (velocity.y > 0) {
          // Impact equal to minus the outward speed, so the velocity update below pushes the ball
          // back in.
          PVector bpush = new PVector(0f, velocity.y * -1, 0f);
          impacts.add(bpush);
        }
        this.y = 1.0f - (radius / on_block.getWidth());
      } else if (y - (radius / on_block.getWidth()) < 0) {
        // Push up
        if (velocity.y < 0) {
          PVector bpush = new PVector(0f, velocity.y * -1, 0f);
          impacts.add(bpush);
        }
        this.y = radius / on_block.getWidth();
      }

      for (int i = 0; i < impacts.size(); i++) {
        PVector accel = (PVector)impacts.get(i);
        accel.div(mass());
        forceSum.add(accel);
      }

      for (int i = 0; i < player_forces.size(); i++) {
        PVector accel = (PVector)player_forces.get(i);
        forceSum.add(accel);
      }

      updateVelocityVector();

      // Check front & behind
      if (x + (radius() / board.boardlen()) >= 1) {
        // Cancels x and z speed at either end instead of bouncing.
        if (velocity.x > 0) {
          PVector bpush = new PVector(velocity.x * -1, 0f, velocity.z*-1);
          velocity.add(bpush);
        }
      } else if (x - (radius() / board.boardlen()) < 0) {
        if (velocity.x < 0) {
          PVector bpush = new PVector(velocity.x * -1, 0f, velocity.z*-1);
          velocity.add(bpush);
        }
      }


      // Stabilize the rock to avoid endless bounces...
      velocity.mult(0.96f);
      if (impacts.size() > 0) {
        velocity.mult((1f / impacts.size()) * 0.7f);
      }

      // Turns world-unit velocity back into fractions: 10000 units per board length and 200
      // across.
      x += velocity.x / board.boardlen();
      y += velocity.y / on_block.getWidth();
      z += velocity.z;

      // Re-applies the radius limits after the move.
      place(x, y, z);
    }

    public float[] coords() {
      float r[] = new float[3];
      r[0] = x;
      r[1] = y;
      r[2] = z;
      return r;
    }

    /**
     * Draws a sphere centred 12 units above the track surface at the ball's world point.
     */
    public void draw() {
      colorMode(RGB);
      player().setFill();
      game.this.strokeWeight(1.5f);
      game.this.stroke(0f, 0f, 0f, 0.1f);

      float rc[] = board.getCoords(x, y);
      pushMatrix();
      translate(rc[0], rc[1], rc[2] + 12f);
      sphere(radius);
      popMatrix();
      game.this.stroke(1f, 0f, 0f, 1f);

      // Debug lines from the ball along each impact divided by mass, at twice its length.
      if (game.this.FORCE_DEBUG) {
        for (int i = 0; i < impacts.size(); i++) {

          PVector currforce = (PVector)impacts.get(i);
          currforce.div(mass());
          beginShape();
          vertex(rc[0], rc[1], rc[2]);
          vertex(rc[0] + currforce.x* 2, rc[1] + currforce.y * 2, rc[2] + currforce.z*2);
          endShape();
        }
      }
      game.this.stroke(0);
    }

    /**
     * True when the block under the ball belongs to the goal stretch.
     */
    public boolean inGoal() {
      return board.blockAt(x).isGoal();
    }
  }

  /**
   * Shared ball list read by the physics passes, the force points and the drawing code; setup and
   * endGame each replace it with a new list.
   */
  public ArrayList balls;

  static public void main(String args[]) {
    // Starts the sketch class game in present mode with the given surround and stop-button
    // colours.
    PApplet.main(new String[] { "--present", "--bgcolor=#666666", "--stop-color=#cccccc", "game" });
  }
}
