package dorvetix.web;

/**
 * Thrown by MultipartRequest when an uploaded file is larger than the allowed size.
 */
public class UploadMoreException extends Exception
{
	public UploadMoreException()
	{
	}

	/**
	 * MultipartRequest passes the size-limit message from commons-fileupload here.
	 */
	public UploadMoreException(String s)
	{
		super(s);
	}
}
