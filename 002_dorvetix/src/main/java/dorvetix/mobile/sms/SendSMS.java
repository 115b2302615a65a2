/*
 * Sends SMS text through native code. The Java side encodes the text as UTF-16, strips the byte
 * order mark and swaps each byte pair. It then passes the bytes, with serial port, baud rate,
 * service centre and recipient, to the native Send. main loads the libraries and runs this path
 * three times.
 */
package dorvetix.mobile.sms;

public class SendSMS {
   /**
    * Has no Java body; a library providing it must be loaded with System.load before any call.
    */
   public native int Send(String port,int baudrate,String smsc, String to, byte[] msg);

   // Swaps each pair of adjacent bytes (byte order of UTF-16 units)
   public static void exchangebs(byte[] bs)
   {
	    int len = bs.length;
	    // With an odd length the last byte has no partner and stays where it is; e.g. 5 bytes give
	    // 2 swaps.
	    int iIndex = len/2;
	    int iCurIndex = 0;
	    byte bTemp=0;
	    try
	    {
		    for(int i=0; i<iIndex; i++)
		    {
		    	iCurIndex = i*2;
		    	bTemp = bs[iCurIndex];
		    	bs[iCurIndex] = bs[iCurIndex+1];
		    	bs[iCurIndex+1] = bTemp;
		    }

	    }catch(Exception e)
	    {
	    	e.printStackTrace();
	    }

   }

  public static void main(String[] argc)
  {
  	 try{
       System.load("e:\\jdmail\\libgnokii.dll");
       System.load("e:\\jdmail\\SendSMS.dll");
       SendSMS ss = new SendSMS();

       String str="\u4e2d\u65875";

       // The "unicode" charset yields big-endian UTF-16 behind a byte order mark, so the swap
       // below turns the units little-endian.
       byte[] bs = str.getBytes("unicode");

       // skip the 2-byte byte order mark
       int ilen = bs.length-2;

       for(int k=0;k<3;k++)
       {
	       if(ilen>0)
	       {
	   	    // A fresh copy on each pass keeps bs unswapped, so all three sends carry the same
	   	    // bytes; swapping bs in place would flip the order back on every second pass.
	   	    byte[] bst = new byte[ilen];

		    System.arraycopy(bs,2,bst,0,ilen);
		    exchangebs(bst);
	   	    int i = ss.Send("com7:",115200,"+8613800200500","+8613000000000",bst);
   	    	    i = 9;
	       }
       }
     }catch(Exception e){
    	 	 e.printStackTrace();
     }

  }

}
