/*
 * A standalone main that formats a number and splits an address line, discarding both results. It
 * then prints the milliseconds taken to append 1000 five-byte chunks to the package's ByteBuffer
 * and to a java.nio buffer.
 */
package dorvetix.util;

import java.text.DecimalFormat;

public class UtilTest {
 
    public static void main(String[] args) {   	
        DecimalFormat form= new DecimalFormat("#.##");    
        form.format(563.554);   
        String strLine = "\"tester\" <tester@mail.example>";
        strLine.split("[\\s\"@<>]+");
        
        byte[] bs=null;        
        long lStart_1=System.currentTimeMillis();
        ByteBuffer mail_bb=new ByteBuffer();
        for (int i=0;i<1000;i++)
        {
            mail_bb.append("sssss".getBytes());
        }
        bs=mail_bb.getBuffer();
        long lEnd_1=System.currentTimeMillis();
        lEnd_1-=lStart_1;
        System.out.println(new StringBuffer("StringTokenizer spent time:").append(lEnd_1).toString());        

        
        lStart_1=System.currentTimeMillis();
        // A capacity of 10240 holds 1000 × 5 = 5000 bytes, so put never runs out of room.
        java.nio.ByteBuffer nio_bb=java.nio.ByteBuffer.allocate(10240);                
        for (int i=0;i<1000;i++)
        {
            nio_bb.put("sssss".getBytes());
        }
        bs=nio_bb.array();
        lEnd_1=System.currentTimeMillis();
        lEnd_1-=lStart_1;
        System.out.println(new StringBuffer("nio spent time:").append(lEnd_1).toString());        

		int i=0;
        try{
            String str="xx";        	
            // substring(5) on a two-character string throws IndexOutOfBoundsException, so the
            // catch runs and then finally; i ends at 9 either way.
            str=str.substring(5);
        }
        catch (IndexOutOfBoundsException e)
        {
            i=0;
            i=9;
        }
        finally
        {
            i=0;
            i=9;            
        }
    }
}
