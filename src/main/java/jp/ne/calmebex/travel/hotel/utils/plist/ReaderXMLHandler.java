/*
 * A SAX handler that builds a property list into maps, lists, strings, numbers, dates, byte arrays
 * and booleans. Three stacks move in step: open elements, collections under construction, and
 * dictionary keys waiting for values. The innermost open container's kind decides where set() puts
 * each finished value. A flag forces a key before every value inside a dictionary. No state is
 * ever reset, so each parse needs a new instance, as PlistParser creates.
 */
package jp.ne.calmebex.travel.hotel.utils.plist;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ReaderXMLHandler extends DefaultHandler {

	private Object root;
	/**
	 * Reads dates such as yyyy-MM-ddTHH:mm:ssZ as UTC.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	{ dateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); }

	private List<Element> elementStack = new ArrayList<Element>();
	private List<Object> containerStack = new ArrayList<Object>();
	private Element currentContainerElement = null;
	private StringBuilder buffer = new StringBuilder();

	private List<String> keyStack = new ArrayList<String>();
	/**
	 * True while the next child of the current dictionary must be a key.
	 */
	private boolean isKeyRequire = false;

	public Object getRoot() {
		return root;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		Element element;
		try {
			// Names match case-insensitively, and an unknown name turns into an error.
			element = Element.valueOf(localName.toUpperCase());
		} catch( IllegalArgumentException e ) {
			element = null;
		}
		if( element == null ) {
			throw newException("illegal element:" + localName);
		}
		if( element == Element.PLIST ) {
			if( currentContainerElement != null ) {
				throw newException("found root element:" + localName);
			}
		}
		else {
			if( currentContainerElement == null ) {
				throw newException("no container:" + localName);
			}
			// A value may open only directly inside a container, so an integer opened inside a
			// string is rejected because the top of the stack is STRING.
			if( currentContainerElement != peek(elementStack) ) {
				throw newException(peek(elementStack) + " is not container:" + localName);
			}
		}
		push(elementStack, element);

		switch( element ) {
		case ARRAY:{
			currentContainerElement = element;
			push(containerStack, new ArrayList<Object>());
			break;
		}
		case DICT:{
			currentContainerElement = element;
			push(containerStack, new HashMap<String, Object>());

			isKeyRequire = true;
			break;
		}
		case PLIST:{
			currentContainerElement = element;
			break;
		}
		// Falls through to the default case, so an allowed key also clears the text buffer.
		case KEY: {
			if (!isKeyRequire) {
				throw newException("illegal key position");
			}
		}
		default:
			buffer.setLength(0);
			break;
		}
	}


	@Override
	public void characters(char[] ch, int start, int length)  throws SAXException {
		// Text is collected only inside leaf elements, so whitespace between a container's
		// children is dropped.
		if( currentContainerElement != peek(elementStack) ) {
			buffer.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The closing element is removed first, so a later peek sees its parent.
		Element element = pop(elementStack);
		switch( element ) {
		case PLIST:
			break;
		case DATE: {
			try {
				set(dateFormat.parse(getValue()));
			} catch (ParseException e) {
				throw newException(e);
			}
			break;
		}
		case DICT:
		case ARRAY: {
			// Restoring the parent before set() stores the finished collection in it; an inner
			// array closing inside a dict goes back to DICT and is stored under the pending key.
			currentContainerElement = peek(elementStack);
			set(pop(containerStack));
			break;
		}
		case DATA:{
			try {
				set(Base64.decode(getValue()));
			} catch (IOException e) {
				throw newException(e);
			}
			break;
		}
		case INTEGER: {
			// Numbers that fit an int become Integer, so 42 gives an Integer and 3000000000 gives
			// a Long; non-numeric text throws NumberFormatException.
			Long value = Long.valueOf(getValue());
			if( value == value.intValue() ) {
				set(value.intValue());
			}
			else {
				set(value);
			}
			break;
		}
		case KEY: {
			push(keyStack, getValue());
			break;
		}
		case REAL:{
			set(Double.valueOf(getValue()));
			break;
		}
		case STRING:{
			set(getValue());
			break;
		}
		case FALSE: {
			set(Boolean.FALSE);
			break;
		}
		case TRUE:{
			set(Boolean.TRUE);
			break;
		}
		default:{
			throw newException("illegal element:" + element);
		}
		}
		// A key must be followed by a value, and after any value a dict needs another key.
		if( element == Element.KEY ) {
			isKeyRequire = false;
		}
		else {
			isKeyRequire = (currentContainerElement == Element.DICT );
		}
	}


	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
		// The DTD comes from a class-path resource beside this class instead of the network.
		return new InputSource(this.getClass().getResourceAsStream("PropertyList-1.0.dtd"));
	}

	private String getValue() {
		return buffer.toString().trim();
	}

	/**
	 * In a dictionary, this uses up the pending key.
	 */
	private void set(Object value) throws SAXException {
		switch( currentContainerElement ) {
		case ARRAY:{
			List<Object> list = (List<Object>) peek(containerStack);
			list.add(value);
			break;
		}
		case PLIST:{
			root = value;
			break;
		}
		case DICT:{
			String key = pop(keyStack);
			Map<String, Object> dict = (Map<String, Object>) peek(containerStack);
			dict.put(key, value);
			break;
		}
		default:
			throw newException("illegal container:" + currentContainerElement);
		}
	}

	private <T> T push(List<T> stack, T value) {
		stack.add(value);
		return value;
	}

	private <T> T pop(List<T> stack) {
		// On an empty stack this throws IndexOutOfBoundsException.
		return stack.remove(stack.size() - 1);
	}

	private <T> T peek(List<T> stack) {
		return stack.get(stack.size() - 1);
	}

	/**
	 * The wrapped PlistParseException is what PlistParser unwraps and rethrows.
	 */
	private SAXException newException(String message) {
		return new SAXException(new PlistParseException(message));
	}

	private SAXException newException(Throwable t) {
		return new SAXException(new PlistParseException(t));
	}

	private enum Element{
		PLIST,
		ARRAY,
		DICT,
		KEY,
		STRING,
		DATA,
		DATE,
		TRUE,
		FALSE,
		REAL,
		INTEGER
	}

}
