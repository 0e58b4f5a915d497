/**
 * Stand-in for the client of the SMS billing service: not the real service.
 * No SMS can be sent here, so it answers unpaid (2, failure) unless a test's
 * own call sets paid.
 */
final class Messages
{
   static String[] texts = { "本机无法发送短信,", "未能激活." };

   // set only by a test's own call
   static boolean paid = false;


   byte lookupPlain(byte id)
   {
      return paid ? (byte)0 : (byte)2;
   }


   byte lookupKeyed(byte id)
   {
      return lookupPlain(id);
   }
}
