import javax.microedition.io.Connection;

/**
 * Connection for file names that start with "sms".
 */
final class XConnection
    implements Connection
{
   public void close()
   {
   }
}
