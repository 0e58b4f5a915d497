/**
 * Asks the billing service to activate the game.
 */
final class ActivationThread
    extends Thread
{
   private PuzzleCanvas owner;


   ActivationThread(PuzzleCanvas owner)
   {
      this.owner=owner;
   }

   public final void run()
   {
      owner.updateActivation();
   }
}
