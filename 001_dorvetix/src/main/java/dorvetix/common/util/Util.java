/*
 * Byte-level input helpers; readLine reads one byte at a time up to the LF, so nothing past the
 * line is consumed.
 */
package dorvetix.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Util
{
    /**
     * 读取一行（不含 CRLF）；流结束且没有数据时返回 null
     */
    public static byte[] readLine( InputStream in ) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int c;
        while( ( c = in.read() ) != -1 )
        {
            if( c == '\n' )
                break;
            bos.write( c );
        }
        // A last line without LF is still returned; an empty line yields an empty array, not null.
        if( c == -1 && bos.size() == 0 )
            return null;
        byte[] bs = bos.toByteArray();
        int len = bs.length;
        // Only one trailing CR is dropped: "ab\r\n" gives "ab", and "ab" alone stays as it is.
        if( len > 0 && bs[len - 1] == '\r' )
        {
            byte[] line = new byte[len - 1];
            System.arraycopy( bs, 0, line, 0, len - 1 );
            return line;
        }
        return bs;
    }
}
