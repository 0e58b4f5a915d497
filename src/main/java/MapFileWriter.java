/*
 * Saves the owner's grid to a fixed file on a separate thread. run opens a read-write connection,
 * creates the file if it is missing, writes each grid cell as one byte, and then closes the stream
 * and the connection. An IOException is printed, not rethrown.
 */
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class MapFileWriter
    extends Thread
{
   private PuzzleCanvas owner;


   MapFileWriter(PuzzleCanvas owner)
   {
      this.owner=owner;

   }

   public final void run()
   {
      String fileName =
          "file:///root1/map1.dat";
      FileConnection fconn = null;
      OutputStream os = null;
      try
      {

         // hole dateikonnection
         XConnection xConn = new XConnection();
         Connection conn = null;
         if (fileName.startsWith("sms"))
         {
            conn = xConn;
         }
         else
         {
            conn = Connector.open(fileName, Connector.READ_WRITE);
         }
         fconn = (FileConnection) conn;

         // create file
        if(!fconn.exists())
        {
            fconn.create();
        }

        // öffne Datei zum Schreiben

         os = fconn.openOutputStream();
         // Rows are written in order and each row left to right, so a 2x3 grid gives six bytes in
         // row-major order.
         for (int i = 0; i <PuzzleCanvas.getGrid(owner).length; i++)
            {
               for (int j = 0; j <PuzzleCanvas.getGrid(owner)[i].length; j++)
                  {
                  // OutputStream.write keeps only the low eight bits, so each cell becomes exactly
                  // one byte.
                  os.write(PuzzleCanvas.getGrid(owner)[i][j]);
                  os.flush();
               }
            }

      }
      catch (IOException ex)
      {
         ex.printStackTrace();
      }
      finally
      {
         //follow the chain of resource disposition
         // begin with the outer most streams

         try
         {
            // The stream is closed before the connection that opened it. Either may be null if
            // opening failed.
            if (os != null)
            {
               os.close();
            }

            if (fconn != null)
            {
               fconn.close();
            }
         }
         catch (IOException ex)
         {
            ex.printStackTrace();

         }

      }

   }

}
