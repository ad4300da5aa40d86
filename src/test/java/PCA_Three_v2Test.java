/*
 * Runs the real sketch in its own window and drives it only through queued mouse presses and
 * drags, so that its handlers run on the animation thread, and then reads its fields to check the
 * results. Every helper ends by waiting for frames, so each event is handled before the next is
 * posted or any state is read. The per-test setup returns the sketch to paused, automatic mode
 * with every iteration shown. Tests without an order run between the start test and the three
 * ordered tests that run last.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import processing.core.PApplet;
import processing.core.PConstants;
import processing.event.MouseEvent;

/**
 * Starts the real sketch in its window and drives it with mouse events at its own buttons and
 * handles, so that mousePressed() and mouseDragged() run on the animation thread as for a user.
 * The weight tests leave a one- or two-colour lattice and Exit ends the sketch, so they run last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PCA_Three_v2Test {

  /**
   * Written on the animation thread when the sketch exits and polled from the test thread, so it
   * must be volatile for the write to be seen.
   */
  static volatile boolean exited;
  static PCA_Three_v2 sketch;

  @BeforeAll
  static void start() {
    // Overrides exitActual so that an exit only records itself in exited, which the last test
    // waits for.
    sketch = new PCA_Three_v2() {
      @Override
      public void exitActual() { exited = true; }
    };
    PApplet.runSketch(new String[] {"PCA_Three_v2"}, sketch);
    // Waiting past frame two means setup() has finished and drawing has started before any event
    // is posted.
    waitFor(() -> sketch.frameCount > 2);
  }

  /**
   * Tests share one sketch, so each starts from the same mode: paused, evolution not on click, and
   * single iteration. A button is clicked only when its flag is in the wrong state, because each
   * button toggles.
   */
  @BeforeEach
  void pauseInAutomaticEveryIterationMode() {
    if (sketch.ready_to_run) click(sketch.RB1);
    if (sketch.evolution_on_click) click(sketch.B_evolution_on_click);
    if (!sketch.single_iteration) click(sketch.B_display_frequency);
  }

  @Test
  @Order(1)
  void startShowsTheLatticeSeededFromTheWeightsAndTheMenu() {
    assertEquals(853, sketch.width);
    assertEquals(533, sketch.height);
    assertNotNull(sketch.S_lambda, "setup() ran to its end");
    assertEquals(3, sketch.N);
    assertFalse(sketch.ready_to_run);
    int[] counts = new int[3];
    int[][] cells = lattice();
    assertEquals(40, cells.length);
    for (int[] column : cells) {
      assertEquals(40, column.length);
      for (int cell : column) counts[cell]++;
    }
    // 40 × 40 gives 1600 cells, and an even seed puts about 533 in each colour. The bounds 400 and
    // 670 allow for random spread.
    for (int count : counts) assertTrue(count > 400 && count < 670, Arrays.toString(counts));
  }

  @Test
  void runEvolvesTheLatticeAndPauseStopsIt() {
    northOnlyWithoutNoise();
    int[][] before = lattice();
    click(sketch.RB1);
    assertTrue(sketch.ready_to_run);
    click(sketch.RB1);
    assertFalse(sketch.ready_to_run);
    int[][] paused = lattice();
    // With North only, each step moves the rows down by one. A positive shift shows that at least
    // one step ran between Run and Pause.
    assertTrue(rowsShifted(before, paused) > 0);
    frames(5);
    assertArrayEquals(paused, lattice());
  }

  @Test
  void setStopsTheRunAndReseeds() {
    click(sketch.RB1);
    click(sketch.RBinit);
    assertFalse(sketch.ready_to_run);
    int[][] stopped = lattice();
    frames(5);
    assertArrayEquals(stopped, lattice());
    click(sketch.RBinit);
    // A second Set must reseed again, so the lattice changes even while nothing is running.
    assertFalse(Arrays.deepEquals(stopped, lattice()));
  }

  @Test
  void evolutionOnClickTakesOneStepPerRunPress() {
    northOnlyWithoutNoise();
    click(sketch.B_evolution_on_click);
    int[][] before = lattice();
    step();
    assertEquals(1, rowsShifted(before, lattice()));
  }

  @Test
  void everyOtherIterationTakesTwoStepsPerPass() {
    northOnlyWithoutNoise();
    click(sketch.B_evolution_on_click);
    click(sketch.B_display_frequency);
    int[][] before = lattice();
    step();
    // With display frequency toggled off single iteration, one Run press in click mode applies two
    // steps, so the rows move down by two.
    assertEquals(2, rowsShifted(before, lattice()));
  }

  @Test
  void pickerTogglesSquaresAndDoneSetsTheNeighbourhoodAndReseeds() {
    // Starts from East only. North is then turned on, and the centre is clicked twice so that it
    // ends unselected. Done should leave North (0, -1) and East (1, 0), with N = 2.
    pick(new int[] {4, 3});
    click(sketch.B_change_neighbourhood);
    assertTrue(sketch.neighbourhood_mode);
    clickSquare(3, 2);
    clickSquare(3, 3);
    clickSquare(3, 3);
    int[][] before = lattice();
    click(sketch.B_change_neighbourhood);
    assertFalse(sketch.neighbourhood_mode);
    assertEquals(2, sketch.N);
    assertArrayEquals(new int[] {0, 1}, Arrays.copyOf(sketch.neighbours_x, 2));
    assertArrayEquals(new int[] {-1, 0}, Arrays.copyOf(sketch.neighbours_y, 2));
    assertFalse(Arrays.deepEquals(before, lattice()));
  }

  @Test
  void frameRateSliderSetsTheEvolutionFrequency() {
    setSlider(sketch.B_framerate, 40); // 1 + floor(40 / 4.02) = 10 a second
    assertFalse(sketch.slider_mode);
    assertEquals(10, sketch.update_frequency);
    assertEquals(5, sketch.update_ratio);
    click(sketch.B_lambda);
    click(sketch.B_framerate); // closes the lambda slider and keeps its own value
    assertEquals(10, sketch.update_frequency);
  }

  @Test
  void lambdaSliderSnapsToHundredthsAndSetsLambda() {
    setSlider(sketch.B_lambda, 200); // floor(200 / 3.98) = 50 steps of 0.01
    assertEquals(0.5f, sketch.lambda);
    click(sketch.B_framerate);
    click(sketch.B_lambda);
    assertEquals(0.5f, sketch.lambda);
  }

  @Test
  void networkSizeTakesWidthThenHeightThenBuildsTheLattice() {
    click(sketch.B_set_network_size);
    // The drag is 77 px along the track: 1 + floor(77 / 4.02) = 1 + 19 = 20 columns. The next
    // press takes the height.
    slideTo(trackStart() + 77); // width 1 + floor(77 / 4.02) = 20
    click(sketch.B_set_network_size);
    slideTo(trackStart() + 37); // height 10
    click(sketch.B_set_network_size);
    assertFalse(sketch.slider_mode);
    assertEquals(20, sketch.w);
    assertEquals(10, sketch.h);
    assertEquals(26, sketch.scx);
    assertEquals(53, sketch.scy);
    // Opening another slider and pressing the size button twice without dragging must leave 20 ×
    // 10 in place.
    click(sketch.B_lambda);
    click(sketch.B_set_network_size);
    click(sketch.B_set_network_size);
    assertEquals(20, sketch.w);
    assertEquals(10, sketch.h);
    int[][] cells = lattice();
    assertEquals(20, cells.length);
    assertEquals(10, cells[0].length);
    assertTrue(Arrays.stream(cells).flatMapToInt(Arrays::stream).distinct().count() > 1, "reseeded");
  }

  @Test
  void aboutShowsAndHidesItsText() {
    clickAbout();
    assertTrue(sketch.about_mode);
    clickAbout();
    assertFalse(sketch.about_mode);
  }

  /**
   * A press away from every control reseeds. While About or a slider is open, the same press must
   * leave the lattice as it was.
   */
  @Test
  void clickElsewhereReseedsUnlessASliderOrAboutIsOpen() {
    int[][] before = lattice();
    click(400, 300);
    int[][] reseeded = lattice();
    assertFalse(Arrays.deepEquals(before, reseeded));
    clickAbout();
    click(400, 300);
    clickAbout();
    click(sketch.B_lambda);
    click(400, 300);
    click(sketch.B_lambda);
    assertArrayEquals(reseeded, lattice());
  }

  @Test
  void evolveTakesAStrictMajorityAcrossTheEdgesAndATieKeepsTheCell() {
    setSlider(sketch.B_lambda, 0);
    pick(new int[] {3, 3}, new int[] {3, 2}, new int[] {4, 3}); // Self, North, East
    click(sketch.B_evolution_on_click);
    int[][] cells = sketch.S.network;
    int last = sketch.w - 1, bottom = sketch.h - 1;
    for (int[] column : cells) Arrays.fill(column, 1);
    cells[2][2] = 0; cells[2][1] = 2; cells[3][2] = 2; // red outvotes the blue cell
    cells[6][2] = 0; cells[6][1] = 2; // blue, red, yellow: a tie
    cells[last][0] = 0; cells[last][bottom] = 2; cells[0][0] = 2; // north and east wrap round
    step();
    assertEquals(2, sketch.S.network[2][2]);
    assertEquals(0, sketch.S.network[6][2]);
    assertEquals(2, sketch.S.network[last][0]);
  }

  @Test
  void noiseAtLambdaOneMovesEveryCellToEitherOtherColour() {
    // Self only means any change must come from noise. At the track's end, lambda is 1, so every
    // cell must change. Counts of +1 mod 3 that are strictly between 0 and all show that both
    // other colours occur.
    setSlider(sketch.B_lambda, trackEnd() - trackStart());
    pick(new int[] {3, 3}); // Self only: without noise every cell keeps its colour
    click(sketch.B_evolution_on_click);
    int[][] before = lattice();
    step();
    int[][] after = lattice();
    int plusOne = 0, cells = 0;
    for (int i = 0; i < after.length; i++) {
      for (int j = 0; j < after[i].length; j++, cells++) {
        assertNotEquals(before[i][j], after[i][j]);
        if (after[i][j] == (before[i][j] + 1) % 3) plusOne++;
      }
    }
    assertTrue(plusOne > 0 && plusOne < cells, plusOne + " of " + cells);
  }

  @Test
  void sliderIgnoresDragsOffTheHandleOrOutsideTheTrack() {
    click(sketch.B_lambda);
    slideTo(trackStart());
    // The drag to +200 lands far from the handle, and the drag to -10 falls before the track. Both
    // must be ignored, so xpos stays 0 and lambda stays 0.
    drag(trackStart() + 200);
    drag(trackStart() - 10);
    assertEquals(0, sketch.Slidey.xpos);
    click(sketch.B_lambda);
    assertEquals(0f, sketch.lambda);
  }

  @Test
  @Order(Integer.MAX_VALUE - 2)
  void weightOnRedReseedsAndCapsBlue() {
    // With red at its maximum of 1, blue is capped at 1 − 1 = 0. Reopening through another slider
    // keeps the value, and the reseeded lattice is all red.
    setSlider(sketch.B_initial_weight_on_red, trackEnd() - trackStart());
    assertEquals(1f, sketch.weight_red);
    assertEquals(0f, sketch.weight_blue);
    click(sketch.B_framerate);
    click(sketch.B_initial_weight_on_red);
    assertEquals(1f, sketch.weight_red);
    for (int[] column : lattice()) for (int cell : column) assertEquals(2, cell);
  }

  @Test
  @Order(Integer.MAX_VALUE - 1)
  void weightOnBlueIsBoundedByOneLessRedAndReseeds() {
    setSlider(sketch.B_initial_weight_on_red, 200); // red 0.5
    // With red at 0.5, the largest blue is 0.5. Red and blue then fill the lattice, so no yellow
    // is seeded.
    setSlider(sketch.B_initial_weight_on_blue, trackEnd() - trackStart());
    assertEquals(0.5f, sketch.weight_blue);
    click(sketch.B_framerate);
    click(sketch.B_initial_weight_on_blue);
    assertEquals(0.5f, sketch.weight_blue);
    int[] counts = new int[3];
    for (int[] column : lattice()) for (int cell : column) counts[cell]++;
    assertEquals(0, counts[1], "no room is left for yellow");
    assertTrue(counts[0] > 0, "blue is seeded");
  }

  @Test
  @Order(Integer.MAX_VALUE)
  void exitEndsTheProgram() {
    // Only a press is posted here, since the sketch may stop drawing and frames() would then time
    // out.
    press(sketch.RB2.x, sketch.RB2.y);
    waitFor(() -> exited);
  }

  /** North only and lambda 0: each step moves every row of the lattice down by one. */
  static void northOnlyWithoutNoise() {
    setSlider(sketch.B_lambda, 0);
    pick(new int[] {3, 2});
  }

  /** Opens the picker, selects exactly the given {column, row} squares, and applies them. */
  static void pick(int[]... squares) {
    click(sketch.B_change_neighbourhood);
    boolean[][] wanted = new boolean[7][7];
    for (int[] square : squares) wanted[square[0]][square[1]] = true;
    for (int i = 0; i < 7; i++) {
      for (int j = 0; j < 7; j++) {
        if ((sketch.nNet.network[i][j] == 1) != wanted[i][j]) clickSquare(i, j);
      }
    }
    click(sketch.B_change_neighbourhood);
  }

  static void clickSquare(int column, int row) {
    // Aims at the centre of the square, found from the picker's left offset shift and the square
    // sizes scnx and scny.
    click(sketch.shift + column * sketch.scnx + sketch.scnx / 2, row * sketch.scny + sketch.scny / 2);
  }

  /** Opens the slider of a button, moves its handle to offset px along the track, and applies it. */
  static void setSlider(PCA_Three_v2.RectButton button, int offset) {
    click(button);
    slideTo(trackStart() + offset);
    click(button);
  }

  /** Drags the open slider's handle in steps short enough that it stays under the mouse. */
  static void slideTo(int x) {
    // The handle's screen x is the track start plus xpos. Steps of at most 40 px keep each drag
    // close enough to the handle to be accepted, and the loop ends exactly on x.
    int at = trackStart() + sketch.Slidey.xpos;
    while (at != x) {
      at += Math.max(-40, Math.min(40, x - at));
      drag(at);
    }
  }

  /**
   * The track runs from 1/8 to 7/8 of a width of 5 * appw / 8 past shift. The integer division is
   * done left to right, as in the sketch's own layout.
   */
  static int trackStart() { return sketch.shift + 5 * sketch.appw / 8 / 8; }

  static int trackEnd() { return sketch.shift + 5 * sketch.appw / 8 * 7 / 8; }

  /** One press of Run in click mode: waits until the step is taken and running stops. */
  static void step() {
    click(sketch.RB1);
    // In click mode, the sketch clears ready_to_run once it has taken its step, so this wait marks
    // the end of the step.
    waitFor(() -> !sketch.ready_to_run);
  }

  static void clickAbout() {
    click(sketch.B_about_x + sketch.B_about_width / 2, sketch.B_about_y + sketch.B_about_height / 2);
  }

  static void click(PCA_Three_v2.RoundButton button) { click(button.x, button.y); }

  static void click(PCA_Three_v2.RectButton button) {
    click(button.x + button.width / 2, button.y + button.height / 2);
  }

  static void click(int x, int y) {
    press(x, y);
    frames(3);
  }

  static void press(int x, int y) { post(MouseEvent.PRESS, x, y); }

  static void drag(int x) {
    // Every drag is posted at the same height, apph * 11 / 12, so only x has to be given.
    post(MouseEvent.DRAG, x, sketch.apph * 11 / 12);
    frames(3);
  }

  static void post(int action, int x, int y) {
    // postEvent queues the event, and the sketch dispatches it on its animation thread, so the
    // caller must wait for frames before the effect is visible.
    sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, PConstants.LEFT, 1));
  }

  static void frames(int count) {
    // The target is taken before waiting, so the call always waits for count new frames, whatever
    // frame is current.
    int target = sketch.frameCount + count;
    waitFor(() -> sketch.frameCount >= target);
  }

  static void waitFor(BooleanSupplier condition) {
    // Polls every 5 ms and fails after 20 s instead of hanging. An interrupt becomes an assertion
    // failure.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  static int[][] lattice() {
    // A deep copy is needed because evolution writes into S.network in place, which would make a
    // saved reference change along with the sketch.
    int[][] cells = new int[sketch.S.x][];
    for (int i = 0; i < cells.length; i++) cells[i] = sketch.S.network[i].clone();
    return cells;
  }

  /** The k in 0..h-1 for which after is before moved down by k rows, or -1 if there is none. */
  static int rowsShifted(int[][] before, int[][] after) {
    int rows = before[0].length;
    for (int k = 0; k < rows; k++) {
      boolean match = true;
      for (int i = 0; i < before.length && match; i++) {
        for (int j = 0; j < rows && match; j++) match = after[i][j] == before[i][Math.floorMod(j - k, rows)];
      }
      if (match) return k;
    }
    return -1;
  }
}
