/*
 * Drives the running sketch from JUnit. start() launches it once and hooks Tasks.draw into its
 * frame loop. on() queues a callable, which the animation thread runs after a later draw, and
 * blocks the test thread until it finishes or 60 seconds pass. key(), frames() and startRound()
 * are built on on(), and most reads of sketch state go through it, so they happen between frames.
 * Reflection helpers reach private fields such as players, time and accelerations. All tests share
 * the one sketch, so most reset it with BACKSPACE or startRound() before checking.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PImage;
import processing.core.PVector;

/**
 * Runs the sketch as game.main does, in a window (Xvfb in CI), and gives it keys and checks on its
 * animation thread, one task a frame, right after its draw().
 */
public class GameTest {

  static game sketch;
  /**
   * The test thread adds and the animation thread polls, so the queue must be concurrent. Only one
   * task runs per frame, so n queued calls take at least n frames.
   */
  static final ConcurrentLinkedQueue<FutureTask<?>> tasks = new ConcurrentLinkedQueue<>();

  public static class Tasks {
    public void draw() {
      // poll() gives null on an empty queue, so frames with nothing pending just pass.
      FutureTask<?> t = tasks.poll();
      if (t != null) {
        t.run();
      }
    }
  }

  @BeforeClass
  public static void start() {
    sketch = new game();
    // Registered before runSketch starts the animation thread, so PApplet calls Tasks.draw after
    // the sketch's own draw from the first frame on.
    sketch.registerMethod("draw", new Tasks());
    PApplet.runSketch(new String[] { "game" }, sketch);
  }

  static <T> T on(Callable<T> c) throws Exception {
    FutureTask<T> t = new FutureTask<>(c);
    tasks.add(t);
    try {
      // A TimeoutException after 60 seconds fails the test instead of hanging it.
      return t.get(60, TimeUnit.SECONDS);
    } catch (ExecutionException e) {
      // Unwraps the cause so an AssertionError thrown inside a task reaches JUnit as itself. Since
      // Callable.call throws only Exception, any other cause is an Exception.
      if (e.getCause() instanceof Error) {
        throw (Error)e.getCause();
      }
      throw (Exception)e.getCause();
    }
  }

  static void frames(int n) throws Exception {
    for (int i = 0; i < n; i++) {
      // Each empty task holds the test thread for one frame, so frames(5) lets five draws pass.
      on(() -> null);
    }
  }

  static void key(int code, boolean press) throws Exception {
    on(() -> {
      // keyCode is set first because the handlers read it. Letters such as 'D' arrive here as
      // their char codes.
      sketch.keyCode = code;
      if (press) {
        sketch.keyPressed();
      } else {
        sketch.keyReleased();
      }
      return null;
    });
  }

  /**
   * Starts a round with the keys, then sets two balls side by side, one a player, so that the round
   * does not end by itself while a test runs.
   */
  static void startRound() throws Exception {
    // BACKSPACE ends whatever phase is on, the first ENTER reaches the starting phase, and the
    // second starts play, as enterStartsRoundAndBackspaceEndsAnyPhase checks.
    key(PConstants.BACKSPACE, true);
    key(PConstants.ENTER, true);
    key(PConstants.ENTER, true);
    on(() -> balls(ball(player(0), 0.5f, 0.25f), ball(player(1), 0.5f, 0.75f)));
  }

  static Field declared(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  static Object field(Object o, String name) throws Exception {
    return declared(o, name).get(o);
  }

  /** Sets the last frame's length, which the ball physics scale by, to 1/30 s as at 30 fps. */
  static void frameTime() throws Exception {
    // The new time_old is time minus about 33.3 ms, so the next physics step sees one 1/30 s
    // frame.
    declared(sketch, "time_old").setFloat(sketch, (float)field(sketch, "time") - 1000f / 30f);
  }

  static game.Player player(int i) throws Exception {
    return ((game.Player[])field(sketch, "players"))[i];
  }

  static game.Ball ball(game.Player p, float x, float y) {
    // Ball is an inner class of game, so it must be created through the sketch instance.
    game.Ball b = sketch.new Ball(sketch.board, p);
    b.place(x, y, 0f);
    return b;
  }

  static ArrayList balls(game.Ball... bs) {
    // Replaces the sketch's list rather than clearing it, and returns it so on() has a value to
    // hand back.
    sketch.balls = new ArrayList();
    for (game.Ball b : bs) {
      sketch.balls.add(b);
    }
    return sketch.balls;
  }

  @Test
  public void startsAndFliesOverToHitEnter() throws Exception {
    assertEquals(1280, (int)on(() -> sketch.width));
    assertEquals(720, (int)on(() -> sketch.height));
    assertNotNull(sketch.font);
    key(PConstants.BACKSPACE, true);
    assertFalse(on(() -> sketch.starting_game || sketch.playing));
    long end = System.currentTimeMillis() + 60000;
    // Each pass waits one frame inside on(), so this polls once a frame for up to 60 seconds.
    while (!on(() -> sketch.starting_game) && System.currentTimeMillis() < end) {
    }
    assertTrue(on(() -> sketch.starting_game && !sketch.playing));
    assertTrue((float)on(() -> field(sketch, "bg_grey")) > 0.5f);
  }

  @Test
  public void enterStartsRoundAndBackspaceEndsAnyPhase() throws Exception {
    int p1 = on(() -> player(0).points()), p2 = on(() -> player(1).points());
    key(PConstants.BACKSPACE, true);
    key(PConstants.ENTER, true);
    assertTrue(on(() -> sketch.starting_game && sketch.balls.isEmpty()));
    key(PConstants.ENTER, true);
    assertTrue(on(() -> sketch.playing && !sketch.starting_game));
    int[] owned = on(() -> {
      int[] n = new int[2];
      for (Object b : sketch.balls) {
        n[((game.Ball)b).player().ID() - 1]++;
      }
      return n;
    });
    // ID() counts from 1, hence the -1. Each player is expected to start a round with six balls.
    assertArrayEquals(new int[] { 6, 6 }, owned);

    // Backspace while playing, in the idle flyover, and at "HIT ENTER".
    int[] enters = { 0, 0, 1 };
    for (int k : enters) {
      for (int i = 0; i < k; i++) {
        key(PConstants.ENTER, true);
      }
      game.GameBoard old = sketch.board;
      key(PConstants.BACKSPACE, true);
      assertTrue(on(() -> !sketch.playing && !sketch.starting_game && sketch.balls.isEmpty()));
      // Every BACKSPACE must build a fresh board.
      assertNotSame(old, sketch.board);
    }
    // Points must not change, since ending a phase with BACKSPACE scores nothing.
    assertEquals(p1, (int)on(() -> player(0).points()));
    assertEquals(p2, (int)on(() -> player(1).points()));
  }

  @Test
  public void playerKeysSteerOnlyTheirOwnCursor() throws Exception {
    startRound();
    key(PConstants.RIGHT, true);
    frames(5);
    assertTrue(on(() -> (float)field(player(0), "x")) > 0f);
    assertEquals(0f, on(() -> (float)field(player(1), "x")), 0f);
    key('D', true);
    frames(5);
    assertTrue(on(() -> (float)field(player(1), "x")) > 0f);

    // LEFT while RIGHT is held: the last pressed wins.
    key(PConstants.LEFT, true);
    // RIGHT is still held, yet the net x is -1 rather than 0.
    assertEquals(-1f, on(() -> pushed(player(0)).x), 0f);

    // A held UP outlasts the other player's keys.
    key(PConstants.UP, true);
    key('W', true);
    key('W', false);
    assertTrue(on(() -> pushed(player(0)).y) < 0f);

    key(PConstants.UP, false);
    key(PConstants.LEFT, false);
    key(PConstants.RIGHT, false);
    key('D', false);
    assertEquals(0f, on(() -> pushed(player(0)).mag() + pushed(player(1)).mag()), 0f);
  }

  /** The sum of the player's held key directions. */
  static PVector pushed(game.Player p) throws Exception {
    PVector sum = new PVector();
    // Held keys each fill a slot, so the sum is the net direction.
    for (PVector slot : (PVector[])field(p, "accelerations")) {
      sum.add(slot);
    }
    return sum;
  }

  @Test
  public void forcePointsAreKeptThreeAtMostAndPushNearBallsAway() throws Exception {
    startRound();
    // ENTER gives player 0 a force point and space gives one to player 1.
    key(PConstants.ENTER, true);
    key(' ', true);
    Object first = on(() -> player(0).forcePoints().get(0));
    assertEquals(1, (int)on(() -> player(1).forcePoints().size()));
    for (int i = 0; i < 3; i++) {
      key(PConstants.ENTER, true);
    }
    // After three more ENTERs player 0 has four points in total, yet only three are kept and the
    // first is gone.
    assertEquals(3, (int)on(() -> player(0).forcePoints().size()));
    assertFalse(on(() -> player(0).forcePoints().contains(first)));

    ArrayList[] pushes = on(() -> {
      game.Ball near = ball(player(1), 0.5f, 0.1f);
      game.Ball far = ball(player(1), 0.55f, 0.5f);
      balls(near, far);
      // Dragging a force point at the board's centre must push only the ball at y 0.1, toward
      // smaller y, and leave the one at (0.55, 0.5) untouched.
      sketch.new ForcePoint(0.5f, 0.5f, -1, player(0)).drag();
      return new ArrayList[] { (ArrayList)field(near, "player_forces"), (ArrayList)field(far, "player_forces") };
    });
    assertEquals(1, pushes[0].size());
    assertTrue(((PVector)pushes[0].get(0)).y < 0f);
    assertEquals(0, pushes[1].size());
  }

  @Test
  public void ballsRollDownCollideAndStayOnTheBoard() throws Exception {
    startRound();
    // On the goal blocks the board follows the plain guideline, downhill all the way.
    float[] r = on(() -> {
      game.Ball rolling = ball(player(0), 0.992f, 0.2f);
      game.Ball a = ball(player(0), 0.995f, 0.3f);
      game.Ball b = ball(player(1), 0.995f, 0.395f);
      game.Ball side = ball(player(1), 0.993f, 0.95f);
      game.Ball end = ball(player(1), 1f, 0.75f);
      balls(rolling, a, b, side, end);
      side.velocity().y = 1000f;
      end.velocity().x = 1000f;
      // a rolls across into b, which it just touches: a goes on slower, b faster, and they part.
      a.velocity().y = 20f;
      // Fixes the step length before the first update, so the speeds below come from one 1/30 s
      // step.
      frameTime();
      sketch.updateAndMoveBalls();
      float a_speed = a.velocity().y, b_speed = b.velocity().y;
      for (int i = 1; i < 10; i++) {
        sketch.updateAndMoveBalls();
      }
      return new float[] { rolling.coords()[0], distance(a, b), side.coords()[1], end.coords()[0], a_speed, b_speed };
    });
    assertTrue(r[0] > 0.992f);
    assertTrue(r[1] > 20f);
    // After one step, a must have slowed below 96% of its 20 but still move forward, and b must
    // now be faster than a.
    assertTrue(r[4] > 0f && r[4] < 20f * 0.96f);
    assertTrue(r[5] > r[4]);
    // Even when pushed at 1000, side stays at or below 0.95 and end at or below 0.999.
    assertTrue(r[2] <= 0.95f);
    assertTrue(r[3] <= 0.999f);
  }

  static float distance(game.Ball a, game.Ball b) {
    float[] pa = sketch.board.getCoords(a.coords()[0], a.coords()[1]);
    float[] pb = sketch.board.getCoords(b.coords()[0], b.coords()[1]);
    // Measures in the board's 3D coordinates from getCoords, not in board fractions. Hence the
    // check that a and b end more than 20 apart.
    return PApplet.dist(pa[0], pa[1], pa[2], pb[0], pb[1], pb[2]);
  }

  @Test
  public void ballsFarBehindDropOutAndTheLastOwnerScores() throws Exception {
    startRound();
    int p1 = on(() -> player(0).points()), p2 = on(() -> player(1).points());
    on(() -> balls(ball(player(0), 0.5f, 0.5f), ball(player(1), 0.45f, 0.5f), ball(player(1), 0.35f, 0.5f)));
    // The ball at 0.35 is dropped and the round goes on with two balls.
    assertEquals(2, (int)on(() -> sketch.balls.size()));
    assertTrue(on(() -> sketch.playing));

    game.GameBoard old = sketch.board;
    on(() -> balls(ball(player(0), 0.5f, 0.5f), ball(player(0), 0.48f, 0.5f), ball(player(1), 0.3f, 0.5f)));
    // Once player 1's only ball at 0.3 is dropped, player 0's two balls are left. The round ends
    // and player 0 gains 2.
    assertTrue(on(() -> !sketch.playing && !sketch.starting_game && sketch.balls.isEmpty()));
    assertNotSame(old, sketch.board);
    assertEquals(p1 + 2, (int)on(() -> player(0).points()));
    assertEquals(p2, (int)on(() -> player(1).points()));
    startRound();
    // Starting a new round keeps the earned points.
    assertEquals(p1 + 2, (int)on(() -> player(0).points()));
  }

  @Test
  public void drawingWindowFollowsTheLeader() throws Exception {
    startRound();
    on(() -> balls(ball(player(0), 0.5f, 0.5f), ball(player(0), 0.45f, 0.5f), ball(player(1), 0.46f, 0.5f)));
    float[] da = on(() -> sketch.drawing_area_coords());
    // With the leader at 0.5 and the last ball at 0.45, the window must span 0.4 to 0.6, give or
    // take 0.002.
    assertEquals(0.4f, da[0], 0.002f);
    assertEquals(0.6f, da[1], 0.002f);
    on(() -> balls());
    da = on(() -> sketch.drawing_area_coords());
    // With no balls the window covers the whole board.
    assertArrayEquals(new float[] { 0f, 1f }, da, 0f);
  }

  @Test
  public void forcesDyeTheBoardAndTheDyeDriftsAndFades() throws Exception {
    key(PConstants.BACKSPACE, true);
    on(() -> {
      sketch.board.addForce(0.3f, 0.5f, 0.01f, 0f);
      return null;
    });
    float[] first = on(() -> {
      PImage img = sketch.board.fluidImg();
      MSAFluidSolver2D fluid = sketch.board.fluidSolver();
      int at = img.pixels[fluid.getIndexForNormalizedPosition(0.3f, 0.5f)];
      int away = img.pixels[fluid.getIndexForNormalizedPosition(0.8f, 0.5f)];
      // Dye makes pixels darker, so the pixel at the force point must be less bright than one far
      // away.
      assertTrue(brightness(at) < brightness(away));
      return dye(fluid);
    });
    frames(20);
    float[] later = on(() -> dye(sketch.board.fluidSolver()));
    // The force points in +x, so the dye's mean column must move right while fading lowers its
    // total.
    assertTrue(later[1] > first[1]);
    assertTrue(later[0] < first[0]);
  }

  static int brightness(int c) {
    // Adds the red, green and blue bytes of an ARGB int, giving 0 to 765.
    return (c >> 16 & 255) + (c >> 8 & 255) + (c & 255);
  }

  /** Total dye and its mean column. */
  static float[] dye(MSAFluidSolver2D fluid) {
    float sum = 0f, sum_x = 0f;
    for (int i = 0; i < fluid.getNumCells(); i++) {
      float d = fluid.r[i] + fluid.g[i] + fluid.b[i];
      sum += d;
      // Cells are stored row by row, so i % width is the column.
      sum_x += d * (i % fluid.getWidth());
    }
    // With no dye at all the mean is 0/0, which is NaN.
    return new float[] { sum, sum_x / sum };
  }

  @Test
  public void onlyTheLastBlocksAreGoalBlocks() throws Exception {
    game.GameBoard board = on(() -> sketch.board);
    for (int i = 0; i < 2000; i++) {
      // Checks all 2000 blocks: exactly 1981 through 1999 must be goal blocks.
      assertEquals("block " + i, i >= 1981, board.blockAt(i).isGoal());
    }
    assertSame(board.blockAt(1981), board.finishStarts());
    assertSame(board.blockAt(1999), board.finishEnds());
  }
}
