/*
 * Checked error for a failed property-list parse. The handler wraps it in a SAXException, and
 * PlistParser unwraps it again for the caller.
 */
package jp.ne.calmebex.travel.hotel.utils.plist;

public class PlistParseException extends Exception {

	public PlistParseException() {
	}
	
	public PlistParseException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	public PlistParseException(String detailMessage) {
		super(detailMessage);
	}
	
	public PlistParseException(Throwable throwable) {
		super(throwable);
	}

}
