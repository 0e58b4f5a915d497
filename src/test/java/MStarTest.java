import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays MStar as MicroEmulator runs it: started once with its splash, then keys
 * on the canvas that the phone's display shows. The steps run in order, each one
 * going on from the screen the step before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MStarTest
{
   /**
    * Key codes as passed to keyPressed: negative values for the two soft keys, the four directions
    * and fire.
    */
   static final int SOFT_LEFT = -6;
   static final int SOFT_RIGHT = -7;
   static final int UP = -1;
   static final int DOWN = -2;
   static final int LEFT = -3;
   static final int RIGHT = -4;
   static final int FIRE = -5;

   // a solution for each level: row, column of a star and the column it slides to
   static final String[] SOLUTIONS = {
      "825", "827", "712 824", "712 824 826", "756 857", "667 765 834", "687 687 836 836",
      "747 723 867", "687 723 754 776 787", "745 735 736 857", "687 713 754 786 826",
      "678 745 762 715 712 775", "735 762 612 612 725 856", "634 524 645 786 748 735 845",
      "623 654 734 664 724 764", "653 653 652 654 767 812", "534 612 747 746 736 726",
      "523 634 623 734 652 756 746 736 724", "512 734 737 624 625 613 845 846",
      "345 543 612 643 643 856 856 857" };

   /**
    * Both are set once by startGame: splash is the first displayable shown, canvas the next one
    * that differs from it.
    */
   static Object splash;
   static Object canvas;


   @BeforeClass
   public static void startGame() throws Exception
   {
      // Creates the root1 directory that the FileSystem implementation serves, which step14's file
      // write goes under.
      new File(System.getProperty("user.home"), ".microemulator/filesystem/root1").mkdirs();
      Headless.main(new String[] { "--resizableDevice", "240", "320",
         "--impl", "org.microemu.cldc.file.FileSystem", "MStarMidlet" });
      // The canvas is taken as the first current displayable that is a different object from the
      // splash.
      waitFor("the splash", () -> display().getCurrent() != null);
      splash = display().getCurrent();
      waitFor("the game canvas", () -> display().getCurrent() != splash);
      canvas = display().getCurrent();
   }


   @Test
   public void step01StartShowsTheSplashThenTheMenuWithItsMusic() throws Exception
   {
      assertNull(get(splash, "midlet"));
      // The splash and the game canvas are two instances of one class, and only the canvas carries
      // the game's fields read below.
      assertSame(canvas.getClass(), splash.getClass());
      assertEquals(2048L, get(canvas, "clock"));
      assertEquals(10, get("screen"));
      assertEquals(0, get("state"));
      assertNotNull(get("player"));
      assertEquals(true, get("musicStarted"));
   }


   @Test
   public void step02MainMenuCyclesItsFiveEntriesAndFireOpensOne() throws Exception
   {
      // Five DOWNs from index 0 wrap from 4 back to 0, and UP from 0 goes to 4, so the index runs
      // modulo 5.
      int[] down = { 1, 2, 3, 4, 0 };
      for (int i = 0; i < down.length; i++)
      {
         press(DOWN);
         assertEquals(down[i], get("menuIndex"));
      }
      press(UP);
      assertEquals(4, get("menuIndex"));
      press(UP);
      assertEquals(3, get("menuIndex"));
      press(FIRE);
      assertEquals(70, get("screen"));
      press(SOFT_RIGHT);
      assertEquals(10, get("screen"));
      // Three UPs from 3 bring the index to 0, where the next step starts.
      press(UP, UP, UP);
      assertEquals(0, get("menuIndex"));
   }


   @Test
   public void step03StartUnactivatedAsksTheBillingServiceWhichAnswersUnpaid() throws Exception
   {
      // With no record in pay46, fire on entry 0 sets state 1 instead of starting play; the left
      // soft key then asks Messages, which answers unpaid while paid is false, giving state 5 with
      // Messages.texts as the state's text.
      press(FIRE);
      assertEquals(1, get("state"));
      press(SOFT_RIGHT);
      assertEquals(0, get("state"));
      press(FIRE, SOFT_LEFT);
      assertEquals(5, get("state"));
      assertSame(messages("texts").get(null), get("stateMessages"));
      assertEquals(0, records("pay46"));
      press(SOFT_RIGHT);
      assertEquals(0, get("state"));
      assertEquals(10, get("screen"));
   }


   @Test
   public void step04PaidActivationIsRecordedAndStartsLevelOneThenLaterStartsGoStraightThere() throws Exception
   {
      // paid is the static field of Messages as the game's class loader holds it; the finally puts
      // it back so later billing calls answer unpaid again.
      messages("paid").setBoolean(null, true);
      try
      {
         press(FIRE, SOFT_LEFT);
      }
      finally
      {
         messages("paid").setBoolean(null, false);
      }
      // A paid answer gives state 3, adds one record to pay46 and starts level one with three
      // lives, score 0 and 1800 in timeLeft.
      assertEquals(3, get("state"));
      assertEquals(1, records("pay46"));
      assertPlaying(1);
      assertEquals(3, get("lives"));
      assertEquals(0, get("score"));
      assertEquals(1800, get("timeLeft"));
      // back from the thanks screen opens the pause overlay, which the right soft key closes
      press(SOFT_RIGHT);
      press(SOFT_RIGHT);
      assertEquals(0, get("state"));
      assertEquals(false, get("pauseOpen"));

      // back to the menu, and start again: no activation prompt
      press(SOFT_LEFT, UP, FIRE);
      assertEquals(10, get("screen"));
      // With a record now in pay46, starting play from the main menu sets no billing state and
      // loads level one straight away.
      press(DOWN, FIRE);
      assertEquals(0, get("state"));
      assertPlaying(1);
   }


   @Test
   public void step05PlayClearsLevelOneAndTheNextLevelAddsTheTimeLeft() throws Exception
   {
      // Level one's stars lie on row 8; fire on column 2 picks a star and writes 8s in cells of
      // its row, and fire on column 5 slides it there, clearing the level.
      moveTo(8, 2);
      press(FIRE);
      assertEquals("#828882..#", row(8));
      moveTo(8, 5);
      int timeLeft = (Integer) get("timeLeft");
      press(FIRE);
      assertPlaying(2);
      int score = (Integer) get("score");
      // The score after the clear is about a tenth of the time left, with up to 4 less for ticks
      // between the read and the clear: with timeLeft 1750 it must be from 171 to 175.
      assertTrue(score + " for " + timeLeft, score <= timeLeft / 10 && score > timeLeft / 10 - 5);
      assertEquals(3, get("lives"));
   }


   @Test
   public void step06MarksStopAtAWallOverAGapOverTheSameColourAndGoWithTheNextStar() throws Exception
   {
      board("#.2......#",
            "#3##.#####");
      // The 2 marks column 1, stopping at the wall, and columns 3 and 4, stopping on column 4
      // because row 8 below it is empty.
      moveTo(7, 2);
      press(FIRE);
      assertEquals("#8288....#", row(7));
      board("#..1...2.#",
            "#..#1.#..#");
      // The 1 marks column 2, over an empty cell, and column 4, over a 1 of its own colour, and
      // stops at both.
      moveTo(7, 3);
      press(FIRE);
      assertEquals("#.818..2.#", row(7));
      // Firing on another star drops the first star's marks; the 2's marks stop at columns 5 and
      // 8, each over an empty cell.
      moveTo(7, 7);
      press(FIRE);
      assertEquals("#..1.8828#", row(7));
   }


   @Test
   public void step07SlideFallClearBesideAndBelowThenStarsAboveFallAndOneStarLeftStays() throws Exception
   {
      board("#1.......#",
            "###.5...2#",
            "#.1.1..2##");
      // 1 slides over the wall, falls into the gap between two 1s: all three go, the 5 on one falls
      moveTo(6, 1);
      press(FIRE);
      moveTo(6, 3);
      press(FIRE);
      assertEquals("#........#", row(6));
      assertEquals("###.....2#", row(7));
      assertEquals("#...5..2##", row(8));
      // 2 lands on a 2: both go, and the one star left does not clear the level
      moveTo(7, 8);
      press(FIRE);
      moveTo(7, 7);
      press(FIRE);
      assertEquals("###......#", row(7));
      assertEquals("#...5...##", row(8));
      assertEquals(2, get("level"));
      assertEquals(30, get("screen"));

      // a star slides from under a high stack: the board settles at once, and no key gets in before
      board("#..656565#", "#..565656#", "#..656565#", "#..565656#", "#..656565#",
            "#..565656#", "#..656565#", "#..565656#", "#.2343434#");
      moveTo(8, 2);
      press(FIRE);
      moveTo(8, 1);
      // The slide runs on its own thread; this loop polls every millisecond until that thread
      // ends, noting when busy first turns true and when it later turns false again.
      long start = System.currentTimeMillis();
      key(FIRE);
      boolean shut = false;
      long opened = 0;
      while (!noGameThread())
      {
         if ((Boolean) get("busy"))
         {
            shut = true;
         }
         else if (shut && opened == 0)
         {
            opened = System.currentTimeMillis();
         }
         Thread.sleep(1);
      }
      long end = System.currentTimeMillis();
      // Slide and settle must end within 400 ms of the key, and busy may turn false at most 30 ms
      // before the thread ends; opened stays 0 if busy never dropped while the thread ran.
      assertTrue(end - start + " ms", end - start < 400);
      assertTrue("keys let in " + (end - opened) + " ms early", opened == 0 || end - opened < 30);
      assertEquals("#2.343434#", row(8));
   }


   @Test
   public void step08LivesRunOutThenTheRevivePromptAsksAgainOrEndsTheGame() throws Exception
   {
      // A timeLeft of 1 runs out within a tick, costing a life and reloading the same level's map.
      int level = (Integer) get("level");
      set("timeLeft", 1);
      waitFor("a life lost to the timer", () -> (Integer) get("lives") == 2 && showsMap(level));
      // With no keys, press only waits for the game's threads, here the reload.
      press();
      assertPlaying(level);
      // The pause overlay's left soft key takes one more life, 2 to 1, and restarts the level.
      press(SOFT_RIGHT);
      assertEquals(true, get("pauseOpen"));
      press(SOFT_LEFT);
      assertEquals(1, get("lives"));
      assertPlaying(level);

      set("lives", 0);
      // With lives at 0 the same keys give state 1 instead of a restart; its left soft key asks
      // Messages, which answers unpaid, so state becomes 5 and lives drop to -1.
      press(SOFT_RIGHT, SOFT_LEFT);
      assertEquals(1, get("state"));
      press(SOFT_LEFT);
      assertEquals(5, get("state"));
      assertEquals(-1, get("lives"));

      // the revive prompt again, and this time no revive: the game ends
      set("state", 1);
      // Declining the prompt with the right soft key gives screen 60 with lives reset to 3, and
      // one more right soft key returns to the main menu at index 0.
      press(SOFT_RIGHT);
      assertEquals(60, get("screen"));
      assertEquals(3, get("lives"));
      press(SOFT_RIGHT);
      assertEquals(10, get("screen"));
      assertEquals(0, get("menuIndex"));
   }


   @Test
   public void step09InGameMenuOpensHelpSettingsAndGoesBackToTheMenuSavingTheScore() throws Exception
   {
      press(FIRE);
      assertPlaying(1);
      press(SOFT_LEFT);
      assertEquals(true, get("menuOpen"));
      assertEquals(true, get("paused"));
      // The in-game menu keeps its index between openings: DOWN and fire reach help on screen 90,
      // the next DOWN and fire settings on 100, and two more DOWNs the entry that closes the menu
      // and unpauses.
      press(DOWN, FIRE);
      assertEquals(90, get("screen"));
      press(SOFT_RIGHT);
      assertEquals(30, get("screen"));
      set("score", 4321);
      press(DOWN, FIRE);
      assertEquals(100, get("screen"));
      press(SOFT_RIGHT);
      assertEquals(30, get("screen"));
      // leaving settings keeps the running game's score out of the table
      assertEquals(4321, get("score"));
      assertTrue(Arrays.toString(scores()), Arrays.stream(scores()).noneMatch(score -> score == 4321));
      press(DOWN, DOWN, FIRE);
      assertEquals(false, get("menuOpen"));
      assertEquals(false, get("paused"));
      // Reopening the menu and going UP one entry reaches the one that quits to the main menu,
      // which must then store the score 123 in loliscore record 1.
      press(SOFT_LEFT, UP);
      set("score", 123);
      press(FIRE);
      assertEquals(10, get("screen"));
      assertTrue(Arrays.toString(scores()), Arrays.stream(scores()).anyMatch(score -> score == 123));
   }


   @Test
   public void step10HelpOpensFromTheMenuAndGoesBack() throws Exception
   {
      press(DOWN, DOWN);
      press(FIRE);
      assertEquals(90, get("screen"));
      assertNotNull(get("helpImage"));
      press(SOFT_RIGHT);
      assertEquals(10, get("screen"));
   }


   @Test
   public void step11SettingsSwitchMusicAndSetTheVolumeAndKeepThem() throws Exception
   {
      press(DOWN, FIRE);
      assertEquals(100, get("screen"));
      // UP picks the music row, where RIGHT turns music off and stops it and LEFT turns it on
      // again; DOWN picks the volume row.
      press(UP, RIGHT);
      assertEquals(false, get("musicOn"));
      assertEquals(false, get("musicStarted"));
      press(LEFT);
      assertEquals(true, get("musicOn"));
      assertEquals(true, get("musicStarted"));
      press(DOWN, RIGHT, RIGHT);
      assertEquals(5, get("volumeStep"));
      // Five LEFTs from 5 end at 1, not 0, so the volume step does not go below 1.
      press(LEFT, LEFT, LEFT, LEFT, LEFT);
      assertEquals(1, get("volumeStep"));
      // the volume goes to the track that plays now, not to the first one
      assertSame(get("player"), get(get("volumeControl"), "this$0"));
      // Music is turned off again before leaving; loliscore record 3 then holds that flag, false,
      // then the volume step 1 as an int.
      press(UP, RIGHT, SOFT_RIGHT);
      assertEquals(10, get("screen"));
      DataInputStream options = record("loliscore", 3);
      assertEquals(false, options.readBoolean());
      assertEquals(1, options.readInt());
   }


   @Test
   public void step12HighScoresShowTheTopFiveKept() throws Exception
   {
      press(DOWN, FIRE);
      assertEquals(70, get("screen"));
      // scores reads five ints from loliscore record 1; the screen's scores array must equal them
      // and run from highest to lowest.
      int[] scores = scores();
      assertArrayEquals(scores, (int[]) get("scores"));
      for (int i = 1; i < scores.length; i++)
      {
         assertTrue(Arrays.toString(scores), scores[i - 1] >= scores[i]);
      }
      press(SOFT_RIGHT);
      assertEquals(10, get("screen"));
   }


   @Test
   public void step13StageSelectStartsAnUnlockedStage() throws Exception
   {
      // no menu entry leads here: the menu index is set as the game's code would
      set("menuIndex", 7);
      press(FIRE);
      assertEquals(110, get("screen"));
      press(DOWN);
      // DOWN sets stagePage to 1, and fire then starts level 2.
      assertEquals(1, get("stagePage"));
      press(FIRE);
      assertPlaying(2);
   }


   @Test
   public void step14SaveTheBoardWritesItsHundredBytesToAFile() throws Exception
   {
      // The old file is deleted first so a leftover one cannot pass; the right soft key on screen
      // 80 must write level 2's freshly loaded map, byte for byte the map2.dat resource, as
      // map1.dat.
      File file = new File(System.getProperty("user.home"), ".microemulator/filesystem/root1/map1.dat");
      file.delete();
      // no key leads to the save screen: it is set
      set("screen", 80);
      press(SOFT_RIGHT);
      assertArrayEquals(level(2), Files.readAllBytes(file.toPath()));
      press(SOFT_LEFT);
      assertEquals(30, get("screen"));
      press(SOFT_LEFT, UP, FIRE);
      assertEquals(10, get("screen"));
   }


   @Test
   public void step15EveryLevelClearsThenTheTrialEnds() throws Exception
   {
      // Play starts at level one; each cleared level must load the next, and after the last of the
      // twenty solutions the game shows screen 50.
      press(DOWN, FIRE);
      for (int level = 1; level <= SOLUTIONS.length; level++)
      {
         assertPlaying(level);
         String[] moves = SOLUTIONS[level - 1].split(" ");
         for (int i = 0; i < moves.length; i++)
         {
            // Each move is three digits: for "825" the cursor goes to row 8, column 2, fire picks
            // the star, then column 5 on the same row and fire slides it.
            moveTo(moves[i].charAt(0) - '0', moves[i].charAt(1) - '0');
            press(FIRE);
            moveTo(moves[i].charAt(0) - '0', moves[i].charAt(2) - '0');
            press(FIRE);
         }
      }
      assertEquals(50, get("screen"));
      press(SOFT_RIGHT);
      assertEquals(10, get("screen"));
   }


   @Test
   public void step16ExitEndsTheGame() throws Exception
   {
      press(UP);
      assertEquals(4, get("menuIndex"));
      // The key goes to the display directly rather than through press, and the step waits until
      // the current MIDlet is gone or is no longer MStarMidlet.
      display().keyPressed(FIRE);
      waitFor("the game to end", () -> MIDletBridge.getCurrentMIDlet() == null
         || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MStarMidlet"));
   }


   // ---- helpers

   /** Checks that the level is in play with its map just loaded. */
   static void assertPlaying(int level) throws Exception
   {
      // Requires screen 30, play unpaused, the given level, and a grid still equal to that level's
      // map, so it holds only before any move.
      assertEquals(30, get("screen"));
      assertEquals(false, get("paused"));
      assertEquals(level, get("level"));
      assertTrue(showsMap(level));
   }

   static boolean showsMap(int level)
   {
      byte[][] grid = (byte[][]) get("grid");
      byte[] map = level(level);
      // Byte i of the map belongs to row i / 10, column i % 10: byte 37 is row 3, column 7.
      for (int i = 0; i < 100; i++)
      {
         if (grid[i / 10][i % 10] != map[i])
         {
            return false;
         }
      }
      return true;
   }

   static byte[] level(int level)
   {
      // The map comes from the test's own class path; a resource shorter than 100 bytes fails with
      // an AssertionError.
      try (InputStream in = MStarTest.class.getResourceAsStream("/map" + level + ".dat"))
      {
         byte[] map = new byte[100];
         new DataInputStream(in).readFully(map);
         return map;
      }
      catch (java.io.IOException e)
      {
         throw new AssertionError(e);
      }
   }

   /** Lays a board: the rows given are the lowest ones above the floor. */
   static void board(String... rows) throws Exception
   {
      // Only rows 0 to 8 are rewritten, so row 9 stays as the game left it; with two rows given,
      // rows 0 to 6 become empty between walls and the two fill rows 7 and 8. '#' writes 7, '.'
      // writes 0, a digit its own value.
      byte[][] grid = (byte[][]) get("grid");
      for (int r = 0; r < 9; r++)
      {
         String row = r < 9 - rows.length ? "#........#" : rows[r - 9 + rows.length];
         for (int c = 0; c < 10; c++)
         {
            char ch = row.charAt(c);
            grid[r][c] = (byte) (ch == '#' ? 7 : ch == '.' ? 0 : ch - '0');
         }
      }
   }

   static String row(int r) throws Exception
   {
      byte[] cells = ((byte[][]) get("grid"))[r];
      StringBuilder row = new StringBuilder();
      for (int c = 0; c < cells.length; c++)
      {
         // The reverse of board's coding, so a row's text can be compared with the strings used
         // there.
         row.append(cells[c] == 7 ? '#' : cells[c] == 0 ? '.' : (char) ('0' + cells[c]));
      }
      return row.toString();
   }

   static void moveTo(int row, int col) throws Exception
   {
      // At most ten presses per axis, one cell each; the asserts then fail if the cursor did not
      // arrive.
      for (int i = 0; i < 10 && (Integer) get("cursorRow") != row; i++)
      {
         press((Integer) get("cursorRow") < row ? DOWN : UP);
      }
      for (int i = 0; i < 10 && (Integer) get("cursorCol") != col; i++)
      {
         press((Integer) get("cursorCol") < col ? RIGHT : LEFT);
      }
      assertEquals(row, get("cursorRow"));
      assertEquals(col, get("cursorCol"));
   }

   /** Presses the keys one by one; each waits for what it started. */
   static void press(int... keys) throws Exception
   {
      // Each key is followed by a wait until no game thread runs, so the next key sees the state
      // that thread left.
      for (int i = 0; i < keys.length; i++)
      {
         key(keys[i]);
         waitFor("the game's threads", MStarTest::noGameThread);
      }
      if (keys.length == 0)
      {
         waitFor("the game's threads", MStarTest::noGameThread);
      }
   }

   /** Presses a key and waits until the game has taken it, not for the threads it started. */
   static void key(int key) throws Exception
   {
      // The countdown is queued with callSerially on the display after the key, so its release
      // shows the key was taken; ten seconds is the limit.
      display().keyPressed(key);
      CountDownLatch done = new CountDownLatch(1);
      display().getDisplay().callSerially(done::countDown);
      assertTrue(done.await(10, TimeUnit.SECONDS));
   }

   /** True when no thread of the game's own classes (level start, slide, billing, file) runs. */
   static boolean noGameThread()
   {
      // Walks up to the root group to see every thread, and counts a thread as the game's when its
      // class has the canvas's class loader; the 10 extra slots leave room for threads started
      // between activeCount and enumerate.
      ThreadGroup group = Thread.currentThread().getThreadGroup();
      while (group.getParent() != null)
      {
         group = group.getParent();
      }
      Thread[] threads = new Thread[group.activeCount() + 10];
      for (int i = group.enumerate(threads) - 1; i >= 0; i--)
      {
         if (threads[i].getClass().getClassLoader() == canvas.getClass().getClassLoader())
         {
            return false;
         }
      }
      return true;
   }

   static void waitFor(String what, BooleanSupplier condition) throws Exception
   {
      // Polls every 20 ms and fails with the label once 30 s have passed.
      long end = System.currentTimeMillis() + 30000;
      while (!condition.getAsBoolean())
      {
         assertTrue("waiting for " + what, System.currentTimeMillis() < end);
         Thread.sleep(20);
      }
   }

   static DisplayAccess display()
   {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   /** A field of the billing stand-in that the game itself loaded. */
   static Field messages(String name) throws Exception
   {
      // Loading through the canvas's class loader, not the test's, gives the static fields that
      // the game's own calls read.
      Field field = Class.forName("Messages", true, canvas.getClass().getClassLoader()).getDeclaredField(name);
      field.setAccessible(true);
      return field;
   }

   static int records(String store) throws Exception
   {
      // Opening with create true means a store that does not exist yet counts as 0 records.
      RecordStore rs = RecordStore.openRecordStore(store, true);
      int n = rs.getNumRecords();
      rs.closeRecordStore();
      return n;
   }

   static DataInputStream record(String store, int id) throws Exception
   {
      // With create false the store must already exist; the record's bytes are taken before the
      // store is closed.
      RecordStore rs = RecordStore.openRecordStore(store, false);
      byte[] data = rs.getRecord(id);
      rs.closeRecordStore();
      return new DataInputStream(new ByteArrayInputStream(data));
   }

   static int[] scores() throws Exception
   {
      DataInputStream in = record("loliscore", 1);
      int[] scores = new int[5];
      for (int i = 0; i < 5; i++)
      {
         scores[i] = in.readInt();
      }
      return scores;
   }

   static Object get(String name)
   {
      return get(canvas, name);
   }

   static Object get(Object target, String name)
   {
      try
      {
         Field field = target.getClass().getDeclaredField(name);
         field.setAccessible(true);
         Object value = field.get(target);
         // Byte fields come back as Integer so assertEquals with int literals compares equal
         // values; any other type is returned as the field holds it.
         return value instanceof Byte ? Integer.valueOf((Byte) value) : value;
      }
      catch (ReflectiveOperationException e)
      {
         throw new AssertionError(e);
      }
   }

   static void set(String name, int value) throws Exception
   {
      Field field = canvas.getClass().getDeclaredField(name);
      field.setAccessible(true);
      // Byte fields get the value cast, so anything outside -128 to 127 wraps; every other field
      // is written as an int.
      if (field.getType() == byte.class)
      {
         field.setByte(canvas, (byte) value);
      }
      else
      {
         field.setInt(canvas, value);
      }
   }
}
