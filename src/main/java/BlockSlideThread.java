/**
 * Slides the chosen star to the marked cell, lets the board settle,
 * then checks whether the stage is cleared.
 */
final class BlockSlideThread
    extends Thread
{
   private PuzzleCanvas owner;


   BlockSlideThread(PuzzleCanvas owner)
   {
      this.owner=owner;
   }

   public final void run()
   {
      int col = PuzzleCanvas.getCursorCol(owner);
      int row = PuzzleCanvas.getCursorRow(owner);
      PuzzleCanvas.runSettle(owner);
      PuzzleCanvas.setCursorCol(owner, col);
      PuzzleCanvas.setCursorRow(owner, row);
      PuzzleCanvas.checkStageClear(owner);
   }
}
