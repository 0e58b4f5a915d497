/*
 * Pauses the owner canvas on screen 20, walks its loli sprite in at (97, 265) through eight frames
 * of the left sequence, then fills the owner's grid from the resource map<level>.dat. Last it
 * resets the timer, sets direction 3, switches to screen 30 and unpauses. All game state goes
 * through PuzzleCanvas's static accessors on the owner.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.game.Sprite;

/**
 * Shows the intro of a level, loads its map and starts play.
 */
final class LevelStarterThread
    extends Thread
{
   private PuzzleCanvas owner;


   LevelStarterThread(PuzzleCanvas owner)
   {
      this.owner=owner;
   }

   public final void run()
   {
      PuzzleCanvas.setPaused(owner, true);
      PuzzleCanvas.setScreen(owner, 20);

      // the girl walks in, then stands
      PuzzleCanvas.setLoliXAt(owner, 97);
      PuzzleCanvas.setLoliYAt(owner, 265);
      Sprite loli = PuzzleCanvas.getLoli(owner);
      loli.setPosition(PuzzleCanvas.getLoliX(owner), PuzzleCanvas.getLoliY(owner));
      loli.setFrameSequence(PuzzleCanvas.getFrameSeqLeft(owner));
      // Eight frames at 100 ms each take about 0.8 s; an interrupt only cuts that one frame's wait
      // short.
      for (int i = 0; i < 8; i++)
      {
         loli.nextFrame();
         try
         {
            Thread.sleep(100L);
         }
         catch (InterruptedException ex)
         {
         }
      }
      loli.setFrameSequence(PuzzleCanvas.getFrameSeqThree(owner));

      // the level's map: 100 bytes, row by row
      byte[][] grid = PuzzleCanvas.getGrid(owner);
      InputStream is = PuzzleCanvas.openResource(getClass(), "/map" + PuzzleCanvas.getLevel(owner) + ".dat");
      try
      {
         DataInputStream dis = new DataInputStream(is);
         // Each row is filled in full before the next, so the file must hold at least as many
         // bytes as all rows together; a shorter file throws EOFException, which the catch prints,
         // and the rows not yet read keep their old bytes.
         for (int i = 0; i < grid.length; i++)
         {
            dis.readFully(grid[i]);
         }
         dis.close();
      }
      catch (IOException ex)
      {
         ex.printStackTrace();
      }

      // Unpausing comes after the map and timer are ready, so play starts on the new board.
      PuzzleCanvas.resetTimer(owner);
      PuzzleCanvas.setDirection(owner, 3);
      PuzzleCanvas.setScreen(owner, 30);
      PuzzleCanvas.setPaused(owner, false);
   }
}
