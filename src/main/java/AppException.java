/**
 * Checked exception with an optional message.
 */
public final class AppException extends Exception
{
	public AppException()
	{
		super();
	}


	public AppException(String s)
	{
		super(s);
	}
}
