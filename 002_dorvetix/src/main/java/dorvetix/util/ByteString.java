package dorvetix.util;

public class ByteString
{
}
