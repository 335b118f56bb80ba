import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one SMS text message when run; the outcome is only logged.
 */
public final class SmsSender implements Runnable
{
	private final String url;
	private final String message;

	public SmsSender(String number, String message)
	{
		StringBuffer buf = new StringBuffer();

		if (number != null)
		{
			// Keep only digits and a leading plus sign
			for (int ii = 0; ii < number.length(); ii++)
			{
				// Only a plus sign in the first position is kept; other non-digit characters are
				// dropped.
				if (Character.isDigit(number.charAt(ii)) || number.charAt(ii) == '+' && ii == 0)
				{
					buf.append(number.charAt(ii));
				}
			}
		}

		this.url = TextUtils.concat2("sms://", buf.toString());
		this.message = message;
	}

	public final void run()
	{
		MessageConnection connection = null;

		try
		{
			connection = (MessageConnection)Connector.open(url);
			TextMessage txt = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
			txt.setPayloadText(message);
			connection.send(txt);

			AppCanvas.log("SMS", Settings.getLangString(71), 3);
		}
		catch (Throwable t)
		{
			AppCanvas.log("SMS", Settings.getLangString(55), 1);
		}
		finally
		{
			// The connection is closed on both success and failure.
			Settings.closeQuietly(connection);
		}
	}
}
