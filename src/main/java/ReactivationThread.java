/**
 * Asks the billing service again, to revive.
 */
final class ReactivationThread
    extends Thread
{
   private PuzzleCanvas owner;


   ReactivationThread(PuzzleCanvas owner)
   {
      this.owner=owner;
   }

   public final void run()
   {
      owner.updateActivation();
   }
}
